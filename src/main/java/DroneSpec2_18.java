import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import g4p_controls.G4P;
import g4p_controls.GAlign;
import g4p_controls.GButton;
import g4p_controls.GCheckbox;
import g4p_controls.GCustomSlider;
import g4p_controls.GEvent;
import g4p_controls.GLabel;
import g4p_controls.GPanel;
import g4p_controls.GTextArea;
import g4p_controls.GTextField;

import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DecimalFormat;

import processing.core.PApplet;
import processing.core.PFont;
import processing.net.Client;
import processing.serial.Serial;

/**
 * The whole sketch is one PApplet subclass, so every field below is shared by the animation thread
 * running draw(), the G4P event callbacks and serialEvent on the serial thread.
 */
public class DroneSpec2_18 extends PApplet {

Client client;
Minim minim;  
/**
 * Sound played from the start each time a full AIR spectrum line arrives in serialEvent.
 */
AudioPlayer done;


PFont fo;
// just for sound

boolean automatic_optimization = false;
/**
 * When true, draw() starts a new burst of repeat measurements each time global_timer has passed.
 */
boolean interval_mode = false;
/**
 * Integration time in microseconds: button13 accepts 10 to 10000000 and shows it divided by
 * 1000000 as seconds, and sts_get_spectrum waits integration_time/1000 milliseconds for it.
 */
int integration_time=1000;
int interval=0;
/**
 * millis() deadline of the next interval burst; 0 at start, so the first burst begins on the first
 * frame after interval mode is switched on.
 */
long global_timer=0;
/**
 * When true, each interval burst first raises the integration time by 100000 µs on both devices.
 */
boolean automatic_dc=false;
// just for simple interval and automatic dc 
// purposes, NOT the field server


String inputString=""; 
boolean stringComplete = false;
/**
 * millis() of the last accepted TRG line; further triggers within 1700 ms of it are ignored.
 */
long last_TRG = 0;

/**
 * Port of the AIR unit, opened at 57600 baud by button10; its bytes arrive through serialEvent.
 */
Serial STS_AIR;
Serial STS_GND;
boolean STS_AIR_connected=false;
boolean STS_GND_connected=false;
/**
 * Colour of the AIR status square drawn in draw(): red at start and after a timeout, green after
 * an echo reply.
 */
int air_alive_red = 255;
int air_alive_green = 0;
/**
 * millis() of the last ping or AIR spectrum; draw() sends the next ping 10 s after it.
 */
long air_alive_timer = 0;
/**
 * Pings sent since the last echo or spectrum; draw() declares an AIR timeout once it exceeds 1.
 */
int ping_number = 0;
// more field server stuff


int[] spectrum = new int[1024];

/**
 * Fifty values parsed from each AIR spectrum line and plotted in the upper graph.
 */
int[] spectrum_AIR = new int [50];
/**
 * Fifty GND values taken from every 20th pixel (0, 20, ..., 980) of the 1024-pixel spectrum array.
 */
int[] spectrum_GND = new int [50];
/**
 * AIR/GND ratio times 1000 times draft_crosscalibration, recomputed by serialEvent for each AIR
 * spectrum once a GND spectrum exists.
 */
int[] reflection_draft = new int [50];
// Spectrometer results
int spectrum_number = 0;
/**
 * Per-point factors from the first line of draft_crosscalibration.csv; serialEvent indexes its
 * first 50 entries.
 */
float[] draft_crosscalibration = new float[50];
// spectrum stuff

String basename = "";
/**
 * File name of the current measurement when a basename is set, e.g. "field007-02".
 */
String current_name;
/**
 * Measurements per burst and per waypoint, kept between 1 and 99 by textfield5 and between 1 and
 * 20 by slider1.
 */
int repeat = 1;
/**
 * Waypoint number and repeat number used for names; current_repeat wraps to 1 and current_point
 * advances after repeat measurements.
 */
int current_point = 1;
int current_repeat = 1;
/**
 * Measurements still to start in the current burst; draw() counts it down, and serialEvent refills
 * it on TRG.
 */
int remaining_averages = 0;
/**
 * True while a measurement is in flight; serialEvent clears it when an AIR spectrum arrives and
 * averages remain.
 */
boolean spectrometer_active = false;
//measurement stuff
// basename = use empty string date_time_stamp
//; otherwise use filename

String wavelength_AIR = "";
String wavelength_GND = "";
// wavelength

String[] dc_cor_AIR = new String[4];
String[] dc_cor_GND = new String[4];

String display_GND = "GND";
String display_AIR = "AIR";
String display_reflection = "REFLECTION ";
/**
 * Name of the last saved GND file, shown right-aligned under the graphs.
 */
String display_last_save = "";
// building the information display


boolean cam_active = false;
/**
 * Name last sent to the camera server with the "s" command, equal to the saved file name.
 */
String image_name = "";
// camera stuff


int computer_speed = 0;

GPanel panel1;
GButton button1;
GTextField textfield2;
GTextField textfield3;
GTextField textfield4;
GLabel label3;
GTextField textfield5;
GCustomSlider custom_slider1;
GCheckbox checkbox2;
GCheckbox checkbox3;
GLabel label4;
GTextField textfield6;
GCustomSlider custom_slider2;
GTextArea textarea1;
GLabel label2;
GButton button8;
GCheckbox checkbox1;
GPanel panel2;
GButton button7;
GButton button2;
GButton button9;
GButton button11;
GButton button14;
GTextArea textarea2;
GPanel panel3;
GButton button10;
GButton button3;
GLabel label1;
GButton button4;
GButton button12;
GLabel label5;
GButton button5;
GButton button6;
GLabel label6;
GButton button13;
GTextField textfield1;
GTextArea textarea4;

/**
 * Steps run once: GUI creation, a speed test, a start log, fonts and sound, the serial port list,
 * config values, then the calibration files that the graphs and post-processing read.
 */
public void setup(){
  size(480, 308, JAVA2D);
  createGUI();
  customGUI();
  
  // busy loop to estimate the speed of this computer
  long old_time = millis();
  long dummy = 0;
  while (dummy < 20000000)
    {
      dummy++;
    }
computer_speed = PApplet.parseInt(millis()-old_time);
println("computer speed: " + computer_speed);
      
 String[] sys_output = new String[4];
 sys_output[0]="DroneSpec2_18";
 // zeit_file gives a stamp of the form yyyyMMdd_HHmmss plus one digit, also used for measurement
 // names.
 sys_output[1]="Started at: " + zeit_file();
 sys_output[2]="Computer speed: " + computer_speed;
 sys_output[3]="Operating system: " + System.getProperty("os.name");
 // Written to data/start_log.txt, replacing the log of the previous start.
 saveStrings("data/start_log.txt", sys_output);
 
 fo = createFont("Arial", 10);
 textFont(fo); 
  
  
// The sound file must exist in data/, since done.play is called for each AIR spectrum.
minim = new Minim(this);
done = minim.loadFile ("data/done.wav",512);

// Lists every serial port the system reports so the user can pick the names to type into the port
// fields.
textarea4.setText("Start at " + zeit() + '\n' + "Com Ports:" + '\n');
String[] portlist = Serial.list();
  for (int i = 0; i<portlist.length; i++)
  {
    textarea4.setText(textarea4.getText() + portlist[i] + "; ");
  }
  
// config.txt needs at least four lines: AIR port, GND port, repeats and interval in seconds; the
// handlers below rewrite single lines of it in place.
String[] conf = loadStrings("data/config.txt");
println(conf);
textfield3.setText(conf[0]);
textfield2.setText(conf[1]);
textfield5.setText(conf[2]);
// repeat and interval are set from the file directly, without the 1..99 clamp that textfield5
// applies.
repeat=PApplet.parseInt(conf[2]);
textfield6.setText(conf[3]);
interval=PApplet.parseInt(conf[3]);

// The first line of each sample file is the semicolon-separated wavelength list, kept as text and
// split by the build_list methods.
wavelength_GND = loadStrings("calibration/sample_gnd.csv")[0];
wavelength_AIR = loadStrings("calibration/sample_air.csv")[0];

dc_cor_AIR = loadStrings("calibration/air_dc.csv");
dc_cor_GND = loadStrings("calibration/gnd_dc.csv");


// Only the first line of the draft cross-calibration file is used, split on ';' into floats.
draft_crosscalibration=convertStringArraytoFloatArray(split(loadStrings("calibration/draft_crosscalibration.csv")[0], ";"));

}

/**
 * Called each frame by Processing: redraws both graphs and the status texts, then handles the AIR
 * heartbeat, the interval timer and the start of the next measurement, in that order.
 */
public void draw(){
  background(255);
textAlign(LEFT);
strokeWeight(2);
  
// Upper box: AIR spectrum scaled to 0..17000 DN in a 324 by 140 pixel area at (150, 18).
graph(150, 18, 324, 140, spectrum_AIR, 17000);
  
if (STS_GND_connected == true)  
  {
// The GND spectrum is overlaid in grey in the same box, and only after the GND unit connected.
graph_gnd(150, 18, 324, 140, spectrum_GND, 17000);
  }

// Lower box: reflection values scaled to 0..1500.
graph(150, 162, 324, 140, reflection_draft, 1500);

strokeWeight(1);  
// Reference line at y 208: a reflection value of 1000 maps to 302 - 1000*140/1500 ≈ 208.7, so the
// line marks a ratio of 1 with factor 1.
line(150,208,474,208);

fill(200);
text(display_GND,154,156);

fill(255);
text(display_AIR,154 + 122,156);
text("TIME " + zeit(), 154 + 242,156);
text(display_reflection, 154, 156 + 18);

textAlign(RIGHT);
text(display_last_save, 154+314,174);

// Small square beside the AIR label shows AIR liveness: green after an echo, red at start and
// after a timeout.
fill(air_alive_red,air_alive_green,0);
rect(154+111,149,6,6);

// controlling the field server timeout
if (STS_AIR_connected == true && air_alive_timer + 10000 < millis() ) 
  {
   STS_AIR.write("c" + '\n');
      air_alive_timer=millis();
      ping_number=ping_number+1;
    println("echo?");
  }
  
// With no reply, the first ping makes the count 1 and the next one, 10 s later, makes it 2, so
// about 20 s of silence turn the square red; the count then restarts.
if (ping_number > 1)
  {
    air_alive_red = 255;
    air_alive_green = 0;
    textarea4.setText(zeit() + "\n" + " AIR Timeout");
    ping_number = 0;
  }

// stuff for Interval Mode  
if (interval_mode == true && global_timer < millis()) 
  {
    // Next deadline counts from now, e.g. interval 30 puts it 30000 ms ahead, so a slow burst does
    // not make bursts overlap.
    global_timer = millis()+(interval*1000); 
    
    if (automatic_dc == true)
      { 
        
        // Steps the integration time by 100000 µs and wraps: 1900000 becomes 2000000, which is
        // above 1900001 and so restarts at 100000, giving 20 steps of 100000 to 2000000.
        if (integration_time > 1900001) integration_time = 0;
        integration_time=integration_time+100000;
        if (STS_GND_connected == true) sts_set_it(STS_GND, integration_time);
        
        // Both devices get the new time: GND through the binary command, AIR as the text "I <µs>".
        if (STS_AIR_connected == true) STS_AIR.write("I " + str(integration_time) + '\n');
        // Pauses the draw thread 200 ms after the new time is sent, before the burst is armed.
        delay(200);
        textfield1.setText(str(integration_time));
        textarea4.setText(zeit() + " "+ textfield1.getText()+'\n'+" IT Time set to: "+integration_time+'\n');
      } // end if auto_dc
 
   // Arms a burst: repeat measurements, with the flag cleared so the block below starts the first
   // one in this same frame.
   remaining_averages = repeat;
   spectrometer_active = false;
  
  }
  
// Runs one measurement per frame while averages remain. spectrometer_active blocks the next one
// until the AIR spectrum arrives and clears the flag. The serial thread sets both as well, so they
// change under the sketch's lock, and the count goes down before the measurement starts.
if (remaining_averages > 0 && spectrometer_active == false)
  {
    
      synchronized (this) { spectrometer_active = true;
      remaining_averages = remaining_averages - 1; }
      button5_click1(button5, GEvent.CLICKED);
      // click the "Measure" button
      textarea4.setText(zeit() + '\n' + "Measuring..." + '\n' + " Remaining spectra: " + str(remaining_averages));
       
  }

}

/**
 * Called on the serial library's thread whenever a byte is waiting; each call reads one byte from
 * the AIR port and acts only when that byte ends a line.
 */
public void serialEvent(Serial myPort) 
{ 

// Only the AIR port is handled here; the GND port is read directly by the sts_ methods after each
// command.
if (myPort == STS_AIR) 
{
    // get the new byte:
     char inChar = (char)STS_AIR.read();
    // add it to the inputString:
     inputString += inChar;
    // if the incoming character is a newline, process the complete line:
    if (inChar == '\n') {
      stringComplete = true;
      
      
      inputString.trim();
  
  
    // A TRG line from the AIR unit starts a burst of repeat measurements, the same as an interval
    // tick, unless one was accepted in the last 1700 ms.
    if (inputString.startsWith("TRG") && last_TRG < millis() - 1700)
  {
    last_TRG = millis();
    // Changed under the sketch lock, like the block in draw(), because this runs on the serial
    // thread.
    synchronized (this) { remaining_averages = repeat;
    spectrometer_active = false; }
    textarea4.setText(zeit() + '\n' + "AIR Trigger");
  }
  
  
    // Lines longer than 50 characters are taken as AIR spectra; all shorter lines fall through to
    // the command checks below.
    if (inputString.length() > 50)
  {
    String [] integers = split(inputString, ";");

    // All fields except the last three are parsed, so the line must have at most 53 fields to fit
    // the 50-slot spectrum_AIR array.
    for(int i = 0; i < (integers.length-3); i++)
    {
    spectrum_AIR[i] = PApplet.parseInt(integers[i]);
    }
    done.play(0);
    // Replaced with a marker so the "IT=" and "echo" checks below cannot match the numeric text.
    inputString = "spec received";
    
    display_AIR = "AIR" + " "+ zeit();
    // Cleared only while averages remain, so after the last spectrum of a burst the flag stays
    // true until the next burst resets it.
    synchronized (this) { if (remaining_averages > 0) spectrometer_active = false; }
    // A spectrum counts as a sign of life, so it postpones the next ping and clears unanswered
    // pings.
    air_alive_timer=millis();
    ping_number=0;
    
    
    //reflection
    if (spectrum_GND[1] > 0)
    {
      for (int i = 0; i < 50; i++)   
      {
      // Example: AIR 500, GND 1000 and factor 1.0 give 1000*0.5*1.0 = 500; float division keeps
      // the fraction before the final int conversion.
      reflection_draft[i]=PApplet.parseInt(1000 * PApplet.parseFloat(spectrum_AIR[i]) / PApplet.parseFloat(spectrum_GND[i])* draft_crosscalibration[i]);
      
      }
    
    display_reflection = "REFLECTION " + zeit();
  
    }
    
    
  }
  
  

  
  // AIR acknowledges an integration-time change with a line starting "IT="; the note is put on top
  // of the log.
  if (inputString.startsWith("IT="))
  {
    textarea4.setText( "AIR IT ok" + '\n' + textarea4.getText() );
  }
  
  // The AIR reply to the "c" ping: status goes green and the unanswered-ping count resets.
  if (inputString.startsWith("echo"))
  {
    air_alive_red = 0;
    air_alive_green = 255;
    ping_number =0;
    println("echo!");
  }
  
    // Clears the buffer so the next line starts empty.
    stringComplete = false;
    inputString = "";

  } // end new line if
}

}


/**
 * Hook called right after createGUI in setup for extra widget settings; it currently sets nothing.
 */
public void customGUI(){

}



// draws the data as a line graph in a box, scaled to max_DN
public void graph(float x, float y, float w, float h, int[] d, float max_DN){

// set colors
stroke(255);
// The box is drawn filled black with a white outline, and the data line also uses the white
// stroke.
fill(0);

//draw box 
rect(x-1, y, w, h);

// draw data
     for (int i = 1; i < d.length; i++)
     {
       // Clipping writes into the caller's array, so a value above max_DN is stored back as
       // max_DN, e.g. 18000 becomes 17000 in spectrum_AIR.
       if (d[i] > max_DN) 
         {d[i] = PApplet.parseInt(max_DN);}

// x advances w/d.length per point, e.g. 324/50 = 6.48 px, while y maps 0 DN to the bottom edge y+h
// and max_DN to the top edge y.
line(x + ((i-1)*(w/d.length)), y+h-(d[i-1]*(h/max_DN)), x + (i*(w/d.length)), y+h-(d[i]*(h/max_DN)));

     }
}

/**
 * Plots like graph but draws no box, so the curve lies over the AIR box already drawn; it also
 * clips the caller's array in place.
 */
public void graph_gnd(float x, float y, float w, float h, int[] d, float max_DN){

 
// Grey stroke tells the GND curve apart from the white AIR curve.
stroke(200);  
  
 fill(0); 

       for (int i = 1; i < d.length; i++)
       {
         if (d[i] > max_DN) 
           {d[i] = PApplet.parseInt(max_DN);}
  
  line(x + ((i-1)*(w/d.length)), y+h-(d[i-1]*(h/max_DN)), x + (i*(w/d.length)), y+h-(d[i]*(h/max_DN)));
  
       }
  }

/**
 * Releases the sound player and the Minim engine before Processing shuts the sketch down.
 */
public void stop() {
  done.close();
  minim.stop();

  super.stop();
}

// just a possibility to build in keyboard hotkeys
public void keyReleased(){
 
   // Function keys come as CODED with the real key in keyCode; every coded key's code is printed.
   if (key == CODED)
 {
   // F2 acts like the Measure button.
   if (keyCode == KeyEvent.VK_F2)
   {
         button5_click1(button5, GEvent.CLICKED);
   }
   // Prints the key code of each coded key released, including F2.
   println(keyCode);
 }
}

// writes the start of the message header for the STS spectrometer at the GND station
public void sts_header(Serial port)
{
// Every GND command frame is this 8-byte header, four command bytes written by the caller,
// sts_middle, five more caller bytes and sts_footer, 64 bytes in all.
port.write(193); //0xc1
port.write(192); //0xc0
port.write(0x00);
port.write(0x10);
port.write(0x00);
port.write(0x00);
port.write(0x00);
port.write(0x00);
}

// writes the middle of the message header for the STS spectrometer at the GND station
public void sts_middle(Serial port)
{
// Eleven fixed bytes written between the two groups of caller bytes.
port.write(0);
port.write(0);
port.write(0);
port.write(0);
port.write(0x00);
port.write(0x00);
port.write(0x00);
port.write(0x00);
port.write(0x00);
port.write(0x00);
port.write(0x00);
}

// writes the end of the message for the STS spectrometer at the GND station
public void sts_footer(Serial port)
{
// Footer of 36 fixed bytes: 12 bytes, one byte of value 20, 19 zero bytes and four closing bytes;
// together with the rest this makes each frame 64 bytes.
port.write(0x00);
port.write(0x00);
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00); 
port.write(0x00);
// This byte is written as 20 decimal.
port.write(20); 

port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0);
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
port.write(0); 
// The four closing bytes are written as decimal values; the hex shown beside them is the same
// number.
port.write(197); //0xc5
port.write(196); //0xc4
port.write(195); //0xc3
port.write(194); //0xc2

}

// Commands the STS Spectrometer at the GND station to send a spectrum,
// waits according to the integration time and reads it into spectrum[]
public void sts_get_spectrum(Serial STS) { 
  
  // read_bytes holds one low and one high byte; data counts every byte read from the reply.
  int[] read_bytes = new int[2];
  int data = 0;
  
  // Frame layout: header, four command bytes, middle, five zero payload bytes, footer.
  sts_header(STS);
    STS.write(0x00);
    STS.write(0x10);
   
    STS.write(0x10);
    STS.write(0x00);
  
  sts_middle(STS);
  STS.write(0); STS.write(0); STS.write(0); STS.write(0); STS.write(0); 
  
  sts_footer(STS);
  
  // Waits for the exposure plus margin: e.g. integration time 100000 µs and computer_speed 40 give
  // 100 + 280 + 40 = 420 ms.
  delay (integration_time / 1000 + 280 + computer_speed);
  
  // Reads only what has arrived by then; if the reply is short, the later entries of spectrum keep
  // their earlier values.
  while (STS.available() > 0) 
                 {  read_bytes[(data % 2)] = STS.read(); 
                 // Bytes 0 to 43 are skipped, and each later odd index completes a low/high pair:
                 // byte 45 fills spectrum[0], byte 2091 fills spectrum[(2091-44)/2] =
                 // spectrum[1023].
                 if ((data > 43) && (data < 2092) && ((data % 2) == 1)) spectrum[(data -44)/2] = get2Bytes(read_bytes);
                 data = data + 1;                                 
                 }  
}

// sets the baud rate of the STS spectrometer at the GND station;
// the 32 bit value is sent as four bytes
public void sts_set_baudrate(Serial STS, int baudrate_new) {  
  byte ByteBaudrate0 = 0;
  byte ByteBaudrate1 = 0;
  byte ByteBaudrate2 = 0;
  byte ByteBaudrate3 = 0;
  
  sts_header(STS);
    STS.write(0x10);
    STS.write(0x08);
   
    STS.write(0x00);
    STS.write(0x00);
  
  sts_middle(STS);
  // The payload is a length byte of 4 followed by the rate, filling the five payload bytes of the
  // frame.
  STS.write(4); //data length in byte (here: four Bytes)

  //Rearrangement of data (32 Bit value) to four 8 Bit values
  //(to split data set to write it in output buffer)
  ByteBaudrate0 = PApplet.parseByte((baudrate_new >> 0) & 0xFF);
  // Low byte first: 115200 is 0x0001C200, so the bytes go out as 0x00, 0xC2, 0x01, 0x00.
  ByteBaudrate1 = PApplet.parseByte((baudrate_new >> 8) & 0xFF);
  ByteBaudrate2 = PApplet.parseByte((baudrate_new >> 16) & 0xFF);
  ByteBaudrate3 = PApplet.parseByte((baudrate_new >> 24) & 0xFF);
  
  //Write four values (one Byte each) in output buffer
  STS.write(ByteBaudrate0);
  STS.write(ByteBaudrate1);
  STS.write(ByteBaudrate2);
  STS.write(ByteBaudrate3);

  sts_footer(STS);
}

// resets the STS spectrometer at the GND station
public void sts_reset(Serial STS) {  
  
  // Reset frame: the four command bytes and the five payload bytes are all zero.
  sts_header(STS);
    STS.write(0);
    STS.write(0);
   
    STS.write(0);
    STS.write(0);
  
  sts_middle(STS);
  STS.write(0); STS.write(0); STS.write(0); STS.write(0); STS.write(0); 

  sts_footer(STS);
}

// sets the integration time of the STS spectrometer at the GND station;
// the 32 bit value is sent as four bytes
public void sts_set_it(Serial STS, int it_new) 
{  
  // Stored first, so sts_get_spectrum waits for this new time even if the device ignores the
  // command.
  integration_time = it_new;
  byte ByteIt0 = 0;
  byte ByteIt1 = 0;
  byte ByteIt2 = 0;
  byte ByteIt3 = 0;
  
  sts_header(STS);
    STS.write(0x10);  //0x10
    STS.write(0x00);  //0x00
   
    // Command bytes for setting the integration time; the value follows as a four-byte payload.
    STS.write(0x11);  //0x11
    STS.write(0x00);  //0x00
  
  sts_middle(STS);
  // Length byte of 4 before the value, as in sts_set_baudrate.
  STS.write(4); //data length in byte (here: four Bytes)

  //Rearrangement of data (32 Bit value) to four 8 Bit values
  //(to split data set to write it in output buffer)
  ByteIt0 = PApplet.parseByte(it_new >> 0 & 0xFF);
  // Low byte first: 100000 µs is 0x000186A0, sent as 0xA0, 0x86, 0x01, 0x00.
  ByteIt1 = PApplet.parseByte(it_new >> 8 & 0xFF);
  ByteIt2 = PApplet.parseByte(it_new >> 16 & 0xFF);
  ByteIt3 = PApplet.parseByte(it_new >> 24 & 0xFF);
  
  //Write four values (one Byte each) in output buffer
  STS.write(ByteIt0);
  STS.write(ByteIt1);
  STS.write(ByteIt2);
  STS.write(ByteIt3);

  sts_footer(STS);
}

// queries the temperature sensors and returns one byte of the reply
public int sts_get_temp_sensors(Serial STS) {  
  
  sts_header(STS);
    STS.write(0x00);
    STS.write(0x00);
   
    STS.write(0x40);
    STS.write(0x00);
  
  sts_middle(STS);
  STS.write(0); STS.write(0); STS.write(0); STS.write(0); STS.write(0); 
 
 sts_footer(STS);
  
  // Spins up to 100000 loop turns waiting for the first reply byte; the wait therefore depends on
  // machine speed, not on a clock.
  long wait_timer =0;
  while (STS.available() == 0 && wait_timer < 100000)
    {
    wait_timer++;
    }
  
  delay (1);
  int c=0;
  int temp = 0;
  // Each pass reads one byte; on the pass where c is 23 a second byte is read and kept, so temp is
  // the reply's 25th byte, and 0 when the reply is shorter.
  while (STS.available() > 0)
  {
    STS.read();
    // The kept byte counts as read, so the counter and the byte position no longer match after
    // this pass.
    if (c==23) temp=STS.read();
    c=c+1;
  }
   
  return temp;      
}

// reads the temperature of the given sensor of the STS spectrometer at the GND station;
// the float value is taken from the reply
public float sts_get_temp(Serial STS, int sensor) {  
  
  sts_header(STS);
    STS.write(0x01);
    STS.write(0x00);
   
    STS.write(0x40);
    STS.write(0x00);
  
  sts_middle(STS);
  // Payload: length 1, then the low byte of the sensor number and three zero bytes.
  STS.write(1); STS.write(PApplet.parseByte(sensor >> 0 & 0xFF)); STS.write(0); STS.write(0); STS.write(0); 
 
 sts_footer(STS);
  
  // Waits 32 ms, then reads whatever part of the reply has arrived.
  delay (32);
  
  float temp = 0;
  int counter = 0;
  // Passes 0 to 22 read bytes 0 to 22; pass 23 reads byte 23 and then bytes 24 to 27 as the float,
  // and the counter jumps to 27 so no later pass decodes again; a short reply leaves 0.
  while (STS.available() > 0) 
                 {  
                    STS.read();
                      if ((counter > 22) && (counter < 27)){
                          // The four bytes are passed in the order received and decoded low byte
                          // first by byteArrayToFloat.
                          temp=byteArrayToFloat(new byte [] { PApplet.parseByte(STS.read()), PApplet.parseByte(STS.read()), PApplet.parseByte(STS.read()), PApplet.parseByte(STS.read())});
                          counter=counter+3;
                      }//end if
                      counter=counter+1;
 
                 }  
   
  return temp;      
}

//converting Bytes from STS Spectrometers to usable values in this Application
public int get2Bytes(int[] in_byte)
{
  int twobyte = 0;
  // Low byte first: 0x34 then 0x12 give 0x1234 = 4660; the inputs are 0..255 from Serial.read, so
  // no sign mask is needed.
  twobyte = in_byte[0] | (in_byte[1] << 8);
  return twobyte; 
}


//Used for returning floats from different STS commands (little endian)
public float byteArrayToFloat(byte[] b) {
    
    int size = 4;    
    int intBits = 0;
    // Starts at shift 24 for b[3], so b[3] is the most significant byte and b[0] the least.
    int shift = (size - 1) * 8; 
    int pos = size - 1;
    int mask = 0xFF;
    
    for(int i = 0; i <= pos; i++) {    
        // The mask drops the sign extension of negative bytes; e.g. {0x00, 0x00, 0x80, 0x3F}
        // builds 0x3F800000.
        intBits |=  (b[pos - i] & mask) << shift;
        shift = shift - 8;
    }    
    // Reinterprets the bits as an IEEE float, so 0x3F800000 gives 1.0.
    return Float.intBitsToFloat(intBits);
}


public void panel1_Click1(GPanel source, GEvent event) { //_CODE_:panel1:678139:
  println("panel1 - GPanel event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:panel1:678139:

public void button1_click1(GButton source, GEvent event) { //_CODE_:button1:498415:
  println("button1 - GButton event occured " + System.currentTimeMillis()%10000000 );
  String[] configupdate = loadStrings("data/config.txt");
  configupdate[0]=textfield3.getText();
  saveStrings("data/config.txt",configupdate);
  textarea1.setText("AIR COM Port set to:" + '\n' + textfield3.getText());  
} //_CODE_:button1:498415:

public void textfield2_change1(GTextField source, GEvent event) { //_CODE_:textfield2:702860:
  println("textfield2 - GTextField event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:textfield2:702860:

public void textfield3_change1(GTextField source, GEvent event) { //_CODE_:textfield3:319761:
  println("textfield3 - GTextField event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:textfield3:319761:

public void textfield4_change1(GTextField source, GEvent event) { //_CODE_:textfield4:993322:
  println("textfield4 - GTextField event occured " + System.currentTimeMillis()%10000000 );
  // An empty basename makes the measure handler name files by time stamp instead of waypoint and
  // repeat.
  basename = textfield4.getText();
  textarea1.setText("Basename set to:" + '\n' + textfield4.getText()+'\n' + "[leave empty for timestamp]");
  if(basename.equals("")) textarea1.setText("Basename set to:" + '\n' + "Date_Time_Stamp"+'\n' + "[leave empty for timestamp]");
} //_CODE_:textfield4:993322:

public void textfield5_change1(GTextField source, GEvent event) { //_CODE_:textfield5:285469:
  println("textfield5 - GTextField event occured " + System.currentTimeMillis()%10000000 );
  repeat = PApplet.parseInt(textfield5.getText());
  // Clamped to 1..99: e.g. 150 is shown and stored as 99, and 0 as 1.
  if (repeat > 99) 
  {
  repeat = 99;
  textfield5.setText(str(repeat));
  }
  if (repeat < 1) 
  {
  repeat = 1;
  textfield5.setText(str(repeat));
  }
  String[] conf = loadStrings("data/config.txt");
  conf[2]=str(repeat);
  saveStrings("data/config.txt",conf);
  textarea1.setText("Repeats per Waypoint set to: " + '\n' +textfield5.getText());
} //_CODE_:textfield5:285469:

public void custom_slider1_change1(GCustomSlider source, GEvent event) { //_CODE_:custom_slider1:356349:
  println("custom_slider1 - GCustomSlider event occured " + System.currentTimeMillis()%10000000 );
  // The slider runs 1..20, so its value needs no clamping before it becomes repeat.
  textfield5.setText(str(custom_slider1.getValueI()));
  String[] conf = loadStrings("data/config.txt");
  conf[2]=textfield5.getText();
  saveStrings("data/config.txt",conf);
  repeat = PApplet.parseInt(textfield5.getText());
  textarea1.setText("Repeats per Waypoint set to: " + '\n' +textfield5.getText());
  
} //_CODE_:custom_slider1:356349:

public void checkbox2_clicked1(GCheckbox source, GEvent event) { //_CODE_:checkbox2:985181:
  println("checkbox2 - GCheckbox event occured " + System.currentTimeMillis()%10000000 );
  // Stores the flag and shows a note; the flag is not read by other code in this sketch.
  automatic_optimization = checkbox2.isSelected();
  println(automatic_optimization);
  textarea1.setText("If set, the system will try to" + '\n' + "optimize IT between waypoints" + '\n' +"not yet implemented");
} //_CODE_:checkbox2:985181:

public void checkbox3_clicked1(GCheckbox source, GEvent event) { //_CODE_:checkbox3:529316:
  println("checkbox3 - GCheckbox event occured " + System.currentTimeMillis()%10000000 );
  interval_mode = checkbox3.isSelected();
  println(interval_mode);
  // Switching on arms nothing here; draw() starts a burst once global_timer has passed, which for
  // a first start is the next frame.
  if (interval_mode == true) 
  {
    textarea1.setText("Interval Mode started" + '\n' + "Interval = " + textfield6.getText() + " s");
  }
  else
  {
    textarea1.setText("Interval Mode off");
  }
} //_CODE_:checkbox3:529316:

public void textfield6_change1(GTextField source, GEvent event) { //_CODE_:textfield6:502888:
  println("textfield6 - GTextField event occured " + System.currentTimeMillis()%10000000 );
  String[] conf = loadStrings("data/config.txt");
  conf[3]=textfield6.getText();
  saveStrings("data/config.txt",conf);
  textarea1.setText("Interval between automatic" + '\n' + "measurements set to: " + '\n' + textfield6.getText() + " seconds");
  // Taken without a range check, unlike the slider, which limits it to 1..600 s.
  interval = PApplet.parseInt(textfield6.getText());
} //_CODE_:textfield6:502888:

public void custom_slider2_change1(GCustomSlider source, GEvent event) { //_CODE_:custom_slider2:923386:
  println("custom_slider2 - GCustomSlider event occured " + System.currentTimeMillis()%10000000 );
  textfield6.setText(str(custom_slider2.getValueI()));
  String[] conf = loadStrings("data/config.txt");
  conf[3]=textfield6.getText();
  interval = PApplet.parseInt(textfield6.getText());
  saveStrings("data/config.txt",conf);
  textarea1.setText("Interval between automatic" + '\n' + "measurements set to: " + '\n' + textfield6.getText() + " seconds");
} //_CODE_:custom_slider2:923386:

public void textarea1_change1(GTextArea source, GEvent event) { //_CODE_:textarea1:287656:
  println("textarea1 - GTextArea event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:textarea1:287656:

public void button8_click1(GButton source, GEvent event) { //_CODE_:button8:577155:
  println("button8 - GButton event occured " + System.currentTimeMillis()%10000000 );
  String[] configupdate = loadStrings("data/config.txt");
  configupdate[1]=textfield2.getText();
  saveStrings("data/config.txt",configupdate);
  textarea1.setText("GND COM Port set to:" + '\n' + textfield2.getText());
} //_CODE_:button8:577155:

public void checkbox1_clicked1(GCheckbox source, GEvent event) { //_CODE_:checkbox1:916284:
  println("checkbox1 - GCheckbox event occured " + System.currentTimeMillis()%10000000 );  
  if (checkbox1.isSelected() ) 
  {
   
  try {

      // Opens a TCP connection to a camera server on this machine at port 12345 and announces
      // itself with "tconnected"; any exception leaves cam_active false.
      client = new Client(this, "127.0.0.1", 12345); // IP and port of the server 
      cam_active = true;
      client.write("tconnected");
      textarea1.setText("Activate Camera " + '\n' + "Check if connected");
  }
  
  catch (Exception e1)
  {
    cam_active = false;
    textarea1.setText("Camera Server " + '\n' + "not available");
  }
  }
  else 
  {
    // Unticking sends "tdisconnected" and closes the connection; this expects that the box was
    // ticked before so client exists.
    client.write("tdisconnected");
    client.stop();
    textarea1.setText ("Stop Camera");
    cam_active = false;
    
  }
} //_CODE_:checkbox1:916284:

public void panel2_Click1(GPanel source, GEvent event) { //_CODE_:panel2:315859:
  println("panel2 - GPanel event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:panel2:315859:

public void button7_click1(GButton source, GEvent event) { //_CODE_:button7:428731:
  println("button7 - GButton event occured " + System.currentTimeMillis()%10000000 );
  // merge_specs returns the number of matches written into merged/.
  textarea4.setText(str(merge_specs())+" spectra merged");
  textarea2.setText("Output of the merged files in /merged/");
} //_CODE_:button7:428731:

public void button2_click1(GButton source, GEvent event) { //_CODE_:button2:290522:
  println("button2 - GButton event occured " + System.currentTimeMillis()%10000000 );
  // The count goes only to the console, not to the status area.
  println(str(build_list_refl())+" files processed");
} //_CODE_:button2:290522:

public void button9_click1(GButton source, GEvent event) { //_CODE_:button9:247764:
  println("button9 - GButton event occured " + System.currentTimeMillis()%10000000 );
  textarea4.setText( str(build_list_SM())+" spectra processed"+'\n'+"SM+DC corrected");
  textarea2.setText ("List saved in"+'\n'+"/output_list/");
} //_CODE_:button9:247764:

public void button11_click1(GButton source, GEvent event) { //_CODE_:button11:978719:
  println("button11 - GButton event occured " + System.currentTimeMillis()%10000000 );
  textarea4.setText(str(build_list_DN())+" spectra processed");
  textarea2.setText ("List saved in"+'\n'+"/output_list/");
} //_CODE_:button11:978719:

public void button14_click1(GButton source, GEvent event) { //_CODE_:button14:541244:
  println("button14 - GButton event occured " + System.currentTimeMillis()%10000000 );
  textarea2.setText ("List saved in"+'\n'+"/output_list/");
  println(str(build_list_radio())+"files processed");
} //_CODE_:button14:541244:

public void textarea2_change1(GTextArea source, GEvent event) { //_CODE_:textarea2:286300:
  println("textarea2 - GTextArea event occured " + System.currentTimeMillis()%10000000 );
  // Typed commands: the exact text "temp GND" reads GND sensor 0 and shows it, so the GND port
  // must be open.
  if (textarea2.getText().equals("temp GND"))
  {
  textarea4.setText(zeit() + ": " + "STS GND" + '\n' + sts_get_temp(STS_GND, 0));
  textarea2.setText("GND Temp measured");
  }
  
  // The exact text "DC" starts interval mode with automatic dark-current stepping every 3 s.
  if (textarea2.getText().equals("DC"))
  {
  textarea4.setText(zeit() + ": " + "STS GND" + '\n' + sts_get_temp(STS_GND, 0));
  textarea2.setText("Interval mode for Automatic DC estimation");
  // Setting the fields directly does not tick checkbox3, so its box does not show that interval
  // mode is on.
  interval_mode = true;
  automatic_dc = true;
  interval = 3;
  }
  
} //_CODE_:textarea2:286300:

public void panel3_Click1(GPanel source, GEvent event) { //_CODE_:panel3:497460:
  println("panel3 - GPanel event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:panel3:497460:

public void button10_click1(GButton source, GEvent event) { //_CODE_:button10:539631:
  println("button10 - GButton event occured " + System.currentTimeMillis()%10000000 );
  textarea4.setText("Trying to connect" + '\n' + "If AIR is not green"+ '\n' + "check COM port");
  // Opens the AIR port at 57600 baud with the name typed in textfield3.
  STS_AIR=new Serial(this,textfield3.getText(), 57600);
  // Sends the current integration time, then a "c" ping; the status square turns green only when
  // the echo comes back.
  STS_AIR.write("I " + str(integration_time) + '\n');  
  STS_AIR.write("c" + '\n');
  // Marked connected at once, without waiting for a reply.
  STS_AIR_connected=true;                   
} //_CODE_:button10:539631:

public void button3_click1(GButton source, GEvent event) { //_CODE_:button3:500882:
  println("button3 - GButton event occured " + System.currentTimeMillis()%10000000 );
  // The error text is set first and stays unless the temperature check below succeeds.
  textarea4.setText("Error on connect:" + '\n'+" "+textfield2.getText() + '\n' + " check COM port");
  // Opens at 9600 baud, tells the device to switch to 115200, closes and reopens at 115200; this
  // sequence expects the device to start at 9600.
  STS_GND = new Serial(this, textfield2.getText(), 9600);
  // The command is written at the old rate, so it must go out before the port is reopened.
  sts_set_baudrate(STS_GND,115200);
  STS_GND.stop();
  STS_GND = new Serial(this, textfield2.getText(), 115200);  
  sts_set_it(STS_GND, integration_time);
  
// A temperature reply other than 0 is taken as proof the link works; otherwise STS_GND_connected
// stays false.
float temp = sts_get_temp(STS_GND, 0);

if (!(temp==0))
  {
    // Shows at most five characters of the value, e.g. 23.456789 becomes "23.45".
    textarea4.setText(zeit()+'\n'+textfield2.getText()+" connected "+'\n'+"Temperature="+str(temp).substring(0, min(5, str(temp).length()))+" °C");
    STS_GND_connected=true;
    
  }

} //_CODE_:button3:500882:

public void button4_click1(GButton source, GEvent event) { //_CODE_:button4:576961:
  println("button4 - GButton event occured " + System.currentTimeMillis()%10000000 );
  // Sends "S" to the AIR unit; the reply comes back through serialEvent.
  if (STS_AIR_connected == true)
  STS_AIR.write("S" + '\n');
  else
  {
   textarea4.setText("AIR not connected"); 
  }

} //_CODE_:button4:576961:

public void button12_click1(GButton source, GEvent event) { //_CODE_:button12:108321:
  println("button12 - GButton event occured " + System.currentTimeMillis()%10000000 );
  if (STS_GND_connected == true)
  {
  
  sts_get_spectrum (STS_GND); 
  byte help = 0;
  // Takes every 20th pixel, 0 to 980, into 50 entries; the byte counter reaches only 49, within
  // its range.
  for (int i=0; i<1000; i = i+20)
  {
  spectrum_GND[help]=spectrum[i];
  help++;
  }
  textarea4.setText(zeit() + ":" + '\n' + "GND spectrum acquired");
  display_GND = "GND" + " "+ zeit();
  }
  else
    textarea4.setText("GND not connected");

} //_CODE_:button12:108321:

public void button5_click1(GButton source, GEvent event) { //_CODE_:button5:999611:
  println("button5 - GButton event occured " + System.currentTimeMillis()%10000000 );
  
  // Start time of the handler; the elapsed milliseconds are printed at the end.
  long tm_snap=millis();
  
  
  String zeit_datei = zeit_file();
 
  
  // With a basename set, the name is basename + three-digit point + "-" + two-digit repeat, e.g.
  // "field", 7, 2 give "field007-02".
  if (!textfield4.getText().equals("")) 
  {
    String temp1 = str(current_point);
    String temp2 = str(current_repeat);
    // The second check runs after the first, so values below 10 get two leading zeros and 10..99
    // get one.
    if (current_point < 100) temp1 = "0" + str(current_point);
    if (current_point < 10) temp1 = "00" + str(current_point);
    if (current_repeat < 10) temp2 = "0" + str(current_repeat);
    current_name = basename + temp1 + "-" + temp2;
    // Counters advance even if nothing is connected; with repeat 3 the names go 001-01, 001-02,
    // 001-03, 002-01.
    current_repeat++;
    if (current_repeat > repeat) 
    {
      current_repeat = 1;
      current_point++;
    }
  }
  
  // With neither device connected only a message is shown; the camera step below still runs.
  if (STS_AIR_connected == false && STS_GND_connected == false) 
              {textarea4.setText("No spectrometer connected" + '\n'+"measurements make no sense"+'\n'+"try something else!");}
  else
  {
    
    
    // GND file lines: 0 header, 1 GND wavelengths, 2 the 1024 GND values, each followed by ';'.
    String[] saveme = new String [3];
    saveme [0] = zeit_datei; 
    saveme [1] = wavelength_GND; 
    saveme [2] = "";
    
    //  START GET AIR DATA
     if (STS_AIR_connected == true) 
     {
       
  // Asks the AIR unit to measure with the same stamp; merge_specs later matches the first 15
  // characters of this stamp against SPEC.CSV.
  STS_AIR.write("m " + zeit_datei + "\n");
  
    }
//  END GET AIR DATA

//  START GET STS250GND DATA
    if (STS_GND_connected == true)
    {
  
  // Blocks this thread for the exposure wait; when called from draw() the frame stalls until it
  // returns.
  sts_get_spectrum(STS_GND);
  // All 1024 pixels are saved, while only 50 of them are plotted.
  for(int i = 0; i < 1024; i++){
    saveme [2] = saveme [2]+str(spectrum[i])+";";
    }
   
    byte b = 0; 
  // Same every-20th-pixel sampling as button12.
  for (int i=0; i<1000; i = i+20)
  {
  spectrum_GND[b]=spectrum[i];
  b++;
  } 
  
  
  
  // Split on ';' the header becomes field 0 stamp, 2 temperature, 4 integration time and 6
  // spectrum number, which the build_list methods read.
  saveme [0] = saveme [0] + "; temp=;"+str(abs(sts_get_temp(STS_GND, 0)))+ ";IT = ;"+str(integration_time)+";spec num=;"+str(spectrum_number);
  // Counts saved GND spectra since start; it is not reset between bursts.
  spectrum_number=spectrum_number+1;
  
    
  display_GND = "GND" + " "+ zeit();
     // File goes to measurements/ either under the waypoint name or as spectrum_<stamp>.csv.
     if (!textfield4.getText().equals("")) 
     {saveStrings("measurements/"+current_name+".csv",saveme);
        println(current_name+".csv"+" - done");  
        display_last_save = current_name;}
        else {saveStrings("measurements/spectrum_"+zeit_datei+".csv",saveme); 
        println("spectrum_"+zeit_datei+".csv"+" - done");
        display_last_save = "spectrum_"+zeit_datei;}}
  
//  END GET STS250GND DATA

    
  }
  
  String name = zeit_datei;
  // The camera gets the same name as the saved file, sent as "s" followed by the name.
  if (cam_active == true)
  {
  
    if (!textfield4.getText().equals("")) {
    name=current_name;
    }
  image_name = name;
  client.write("s"+name);
  }
  
  // Prints the handler's duration in milliseconds.
  println(millis()-tm_snap);

} //_CODE_:button5:999611:

public void button6_click1(GButton source, GEvent event) { //_CODE_:button6:130814:
  println("button6 - GButton event occured " + System.currentTimeMillis()%10000000 );
  if (STS_GND_connected == true)
  {
    // optimise_it drives only the GND unit and then copies the result to AIR.
    optimise_it();
  }
  else
  {
    textarea4.setText ("GND is not connected" + '\n' + " and quite useful" + '\n' + " for optimiziation" + '\n' + "in fact it´s" + '\n' + "doing the whole job");
  }

} //_CODE_:button6:130814:

public void button13_click1(GButton source, GEvent event) { //_CODE_:button13:388343:
  println("button13 - GButton event occured " + System.currentTimeMillis()%10000000 );
  integration_time = PApplet.parseInt(textfield1.getText());
  // Outside 10..10000000 µs the time falls back to 1000 and the field shows it; otherwise the
  // value is shown in µs and s.
  if (integration_time < 10 || integration_time > 10000000)
  {
    integration_time = 1000;
    textfield1.setText(str(integration_time));
    textarea4.setText("IT out of range" + '\n' + "10µs-10s");
  }
  else
  {
    textarea4.setText("IT = " + integration_time + " µs" + '\n' + "IT = " + PApplet.parseFloat(integration_time)/1000000 + " s");
  }
  println(integration_time);
  // Each connected device receives the checked value: GND as a binary frame, AIR as "I <µs>".
  if (STS_GND_connected == true) sts_set_it(STS_GND, integration_time);
  if (STS_AIR_connected == true) STS_AIR.write("I " + str(integration_time) + '\n');

} //_CODE_:button13:388343:

public void textfield1_change1(GTextField source, GEvent event) { //_CODE_:textfield1:537137:
  println("textfield1 - GTextField event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:textfield1:537137:

public void textarea4_change1(GTextArea source, GEvent event) { //_CODE_:textarea4:585971:
  println("textarea4 - GTextArea event occured " + System.currentTimeMillis()%10000000 );
} //_CODE_:textarea4:585971:



// Create all the GUI controls. 
public void createGUI(){
  // Builds three panels; each control's position is given relative to the panel it is added to.
  G4P.messagesEnabled(false);
  G4P.setGlobalColorScheme(8);
  G4P.setCursor(ARROW);
  if(frame != null)
    frame.setTitle("Sketch Window");
  // Config panel at x 144 opens collapsed over the graphs.
  panel1 = new GPanel(this, 144, 0, 200, 308, " Config                  ");
  panel1.setCollapsed(true);
  panel1.setDraggable(false);
  panel1.setText(" Config                  ");
  panel1.setTextBold();
  panel1.setOpaque(true);
  panel1.addEventHandler(this, "panel1_Click1");
  button1 = new GButton(this, 8, 24, 40, 24);
  button1.setText("AIR");
  button1.addEventHandler(this, "button1_click1");
  textfield2 = new GTextField(this, 144, 24, 56, 24, G4P.SCROLLBARS_NONE);
  textfield2.setText("COM5");
  textfield2.setOpaque(true);
  textfield2.addEventHandler(this, "textfield2_change1");
  textfield3 = new GTextField(this, 48, 24, 56, 24, G4P.SCROLLBARS_NONE);
  textfield3.setText("COM6");
  textfield3.setOpaque(true);
  textfield3.addEventHandler(this, "textfield3_change1");
  textfield4 = new GTextField(this, 8, 64, 192, 24, G4P.SCROLLBARS_NONE);
  textfield4.setOpaque(true);
  textfield4.addEventHandler(this, "textfield4_change1");
  label3 = new GLabel(this, 8, 88, 80, 20);
  label3.setText("Repeats");
  label3.setTextAlign(GAlign.LEFT, GAlign.TOP);
  label3.setOpaque(false);
  textfield5 = new GTextField(this, 8, 104, 56, 24, G4P.SCROLLBARS_NONE);
  textfield5.setText("1");
  textfield5.setOpaque(true);
  textfield5.addEventHandler(this, "textfield5_change1");
  custom_slider1 = new GCustomSlider(this, 72, 104, 128, 24, "grey_blue");
  // Start value 1, range 1 to 20 for repeats.
  custom_slider1.setLimits(1.0f, 1.0f, 20.0f);
  custom_slider1.setNbrTicks(5);
  custom_slider1.setShowTicks(true);
  custom_slider1.setNumberFormat(G4P.INTEGER, 0);
  custom_slider1.setOpaque(false);
  custom_slider1.addEventHandler(this, "custom_slider1_change1");
  checkbox2 = new GCheckbox(this, 8, 156, 168, 16);
  checkbox2.setIconAlign(GAlign.RIGHT, GAlign.MIDDLE);
  checkbox2.setText("Automatic  Optimization");
  checkbox2.setTextAlign(GAlign.LEFT, GAlign.MIDDLE);
  checkbox2.setOpaque(false);
  checkbox2.addEventHandler(this, "checkbox2_clicked1");
  checkbox3 = new GCheckbox(this, 8, 176, 168, 16);
  checkbox3.setIconAlign(GAlign.RIGHT, GAlign.MIDDLE);
  checkbox3.setText("Activate Interval Mode");
  checkbox3.setTextAlign(GAlign.LEFT, GAlign.MIDDLE);
  checkbox3.setOpaque(false);
  checkbox3.addEventHandler(this, "checkbox3_clicked1");
  label4 = new GLabel(this, 8, 200, 80, 20);
  label4.setText("Interval[s]");
  label4.setTextAlign(GAlign.LEFT, GAlign.MIDDLE);
  label4.setOpaque(false);
  textfield6 = new GTextField(this, 8, 216, 56, 24, G4P.SCROLLBARS_NONE);
  textfield6.setOpaque(true);
  textfield6.addEventHandler(this, "textfield6_change1");
  custom_slider2 = new GCustomSlider(this, 72, 216, 128, 24, "grey_blue");
  // Start value 1, range 1 to 600 seconds for the interval.
  custom_slider2.setLimits(1.0f, 1.0f, 600.0f);
  custom_slider2.setNbrTicks(5);
  custom_slider2.setShowTicks(true);
  custom_slider2.setNumberFormat(G4P.DECIMAL, 2);
  custom_slider2.setOpaque(false);
  custom_slider2.addEventHandler(this, "custom_slider2_change1");
  // Status text of the config panel; textarea4 in the measure panel is the main log.
  textarea1 = new GTextArea(this, 0, 244, 200, 64, 0);
  textarea1.setText("no");
  textarea1.setDefaultText("no");
  textarea1.setOpaque(true);
  textarea1.addEventHandler(this, "textarea1_change1");
  label2 = new GLabel(this, 8, 48, 80, 20);
  label2.setText("Basename");
  label2.setTextAlign(GAlign.LEFT, GAlign.MIDDLE);
  label2.setOpaque(false);
  button8 = new GButton(this, 104, 24, 40, 24);
  button8.setText("GND");
  button8.addEventHandler(this, "button8_click1");
  checkbox1 = new GCheckbox(this, 8, 136, 168, 16);
  checkbox1.setIconAlign(GAlign.RIGHT, GAlign.MIDDLE);
  checkbox1.setText("Connect Camera");
  checkbox1.setTextAlign(GAlign.LEFT, GAlign.MIDDLE);
  checkbox1.setOpaque(false);
  checkbox1.addEventHandler(this, "checkbox1_clicked1");
  panel1.addControl(button1);
  panel1.addControl(textfield2);
  panel1.addControl(textfield3);
  panel1.addControl(textfield4);
  panel1.addControl(label3);
  panel1.addControl(textfield5);
  panel1.addControl(custom_slider1);
  panel1.addControl(checkbox2);
  panel1.addControl(checkbox3);
  panel1.addControl(label4);
  panel1.addControl(textfield6);
  panel1.addControl(custom_slider2);
  panel1.addControl(textarea1);
  panel1.addControl(label2);
  panel1.addControl(button8);
  panel1.addControl(checkbox1);
  panel2 = new GPanel(this, 344, 0, 136, 280, " Process ");
  panel2.setCollapsed(true);
  panel2.setDraggable(false);
  panel2.setText(" Process ");
  panel2.setTextBold();
  panel2.setOpaque(true);
  panel2.addEventHandler(this, "panel2_Click1");
  button7 = new GButton(this, 7, 29, 120, 32);
  button7.setText("Merge Spectra");
  button7.addEventHandler(this, "button7_click1");
  button2 = new GButton(this, 8, 72, 120, 32);
  button2.setText("To Reflection");
  button2.addEventHandler(this, "button2_click1");
  button9 = new GButton(this, 8, 112, 120, 32);
  button9.setText("To DC corrected DN");
  button9.addEventHandler(this, "button9_click1");
  button11 = new GButton(this, 8, 152, 120, 32);
  button11.setText("To DN");
  button11.addEventHandler(this, "button11_click1");
  button14 = new GButton(this, 8, 192, 120, 32);
  button14.setText("To Radiance");
  button14.addEventHandler(this, "button14_click1");
  textarea2 = new GTextArea(this, 0, 232, 136, 48, 0);
  textarea2.setOpaque(true);
  textarea2.addEventHandler(this, "textarea2_change1");
  panel2.addControl(button7);
  panel2.addControl(button2);
  panel2.addControl(button9);
  panel2.addControl(button11);
  panel2.addControl(button14);
  panel2.addControl(textarea2);
  // The measure panel on the left cannot be collapsed, so its buttons stay visible.
  panel3 = new GPanel(this, 0, 0, 144, 312, "Measure");
  panel3.setCollapsible(false);
  panel3.setDraggable(false);
  panel3.setText("Measure");
  panel3.setTextBold();
  panel3.setOpaque(true);
  panel3.addEventHandler(this, "panel3_Click1");
  button10 = new GButton(this, 0, 40, 64, 24);
  button10.setText("COM AIR");
  button10.addEventHandler(this, "button10_click1");
  button3 = new GButton(this, 72, 40, 72, 24);
  button3.setText("COM GND");
  button3.addEventHandler(this, "button3_click1");
  label1 = new GLabel(this, -16, 24, 80, 20);
  label1.setText("Connect");
  label1.setOpaque(false);
  button4 = new GButton(this, 0, 88, 64, 24);
  button4.setText("AIR");
  button4.addEventHandler(this, "button4_click1");
  button12 = new GButton(this, 72, 88, 72, 24);
  button12.setText("GND");
  button12.addEventHandler(this, "button12_click1");
  label5 = new GLabel(this, -16, 72, 80, 20);
  label5.setText("Measure");
  label5.setOpaque(false);
  button5 = new GButton(this, 0, 120, 144, 32);
  button5.setText("Measure & Save [F2]");
  button5.addEventHandler(this, "button5_click1");
  button6 = new GButton(this, 0, 176, 144, 32);
  button6.setText("Optimize");
  button6.addEventHandler(this, "button6_click1");
  label6 = new GLabel(this, 0, 160, 112, 16);
  label6.setText("Integration Time");
  label6.setTextAlign(GAlign.LEFT, GAlign.MIDDLE);
  label6.setOpaque(false);
  button13 = new GButton(this, 0, 216, 56, 24);
  button13.setText("Set IT");
  button13.addEventHandler(this, "button13_click1");
  textfield1 = new GTextField(this, 56, 216, 88, 24, G4P.SCROLLBARS_NONE);
  textfield1.setText("1000");
  textfield1.setOpaque(true);
  textfield1.addEventHandler(this, "textfield1_change1");
  // Main status log written by measurement, connection and serial code.
  textarea4 = new GTextArea(this, 0, 248, 144, 60, 0);
  textarea4.setOpaque(true);
  textarea4.addEventHandler(this, "textarea4_change1");
  panel3.addControl(button10);
  panel3.addControl(button3);
  panel3.addControl(label1);
  panel3.addControl(button4);
  panel3.addControl(button12);
  panel3.addControl(label5);
  panel3.addControl(button5);
  panel3.addControl(button6);
  panel3.addControl(label6);
  panel3.addControl(button13);
  panel3.addControl(textfield1);
  panel3.addControl(textarea4);
}

/**
 * Pairs each GND file in measurements/ with its AIR entry in SPEC.CSV and writes six-line files to
 * merged/, returning the number of pairs written.
 */
public int merge_specs(){
 int RETURN_NUMBER = 0; 
 
 String processing_folder = sketchPath +"/measurements/";
 String[] gnd_header = new String[4];
 String[] merged_spec = new String[6];
 // Placeholder lines; every written file has all six replaced.
 merged_spec[0] = "1;";
 merged_spec[1] = "2;";
 merged_spec[2] = "3;";
 merged_spec[3] = "4;"; 
 merged_spec[4] = "5"; 
 merged_spec[5] = "6"; 
 
 // SPEC.CSV is expected to hold an AIR header line starting with a 15-character stamp followed by
 // a line of AIR values.
 String[] sample_list = loadStrings("measurements/SPEC.CSV");
 
 // Directory order decides which file is handled first.
 String[] filenames = listFileNames(processing_folder);
 
 
 String time_air = "null";
 for (int a = 0; a < filenames.length; a++)
 {
   
   // The extension check ignores case, but the exclusion of SPEC.CSV matches that exact spelling
   // only.
   if (filenames[a].toLowerCase().endsWith(".csv") && !filenames[a].equals("SPEC.CSV"))
   {
     String[] gnd_file = loadStrings("measurements/"+filenames[a]);
     println(filenames[a] +" loaded");
     gnd_header = split(gnd_file[0], ";");
     
     // A GND header's first field is a 16-character zeit_file stamp: 8 date digits, "_", 6 time
     // digits and 1 extra digit.
     if (gnd_header[0].length()==16)
     {
     // The first 15 characters drop the extra digit, so GND and AIR match to the second.
     String time_gnd = gnd_file[0].substring(0, 15);
     println(time_gnd);
     
     // Every line is tried; a line shorter than 15 characters throws and is given an empty stamp
     // so it cannot match.
     for (int b = 0; b < sample_list.length; b++)
       { try {time_air = sample_list[b].substring(0, 15);}
       catch (Exception e)
         {println("Exception at line: " + str(b)); time_air = "";}     
         
         if (time_gnd.equals(time_air))
         {
          println("merging: " + time_air + " at line: " + str(b));
          merged_spec[0] = gnd_file[0];
          merged_spec[1] = "WL;"+wavelength_GND;
          merged_spec[2] = "GND DN;" + gnd_file[2];
          merged_spec[3] = sample_list[b];
          merged_spec[4] = "WL;"+wavelength_AIR;
          // The AIR values are the line after the matched header, so a match on the last line
          // would index past the array.
          merged_spec[5] = "AIR DN;" + sample_list[b+1];
          // Written under the GND file's name; a second match for the same file overwrites the
          // first, yet both are counted.
          saveStrings("merged"+"/"+filenames[a], merged_spec);
          
          
       
       
          // Counts matches, not distinct files.
          RETURN_NUMBER++;
          
           
         }
        
       }
     
     }
     
   }
 
 }
 return RETURN_NUMBER;
}

/**
 * Builds transposed tables of raw DN from merged/: rows are five info fields then one per
 * wavelength, and each merged file adds one column to both tables.
 */
public int build_list_DN()
{
  int RETURN_NUMBER = 0;

  String processing_folder = sketchPath +"/merged/";

  String[] AIR_wavelength = split(wavelength_AIR, ';');
  String[] GND_wavelength = split(wavelength_GND, ';');
  // Five rows for Name, Time, IT, temperature and spectrum number before the wavelength rows.
  String[] raw_list_GND = new String[GND_wavelength.length+5];
  String[] raw_list_AIR = new String[AIR_wavelength.length+5];
  
  raw_list_GND[0]="Name"; 
  raw_list_GND[1]="Time"; 
  raw_list_GND[2]="IT"; 
  raw_list_GND[3]="GND Temp";
  raw_list_GND[4]="Spec Num";  
  
  raw_list_AIR[0]="Name";
  raw_list_AIR[1]="Time";
  raw_list_AIR[2]="IT";
  raw_list_AIR[3]="Air Temp";
  raw_list_AIR[4]="Spec Num";
  
  // Loops over the GND wavelength count for both tables, so the AIR list must have at least as
  // many entries.
  for (int a = 0; a < GND_wavelength.length; a++)
  {
    raw_list_GND[a+5]=GND_wavelength[a]; 
    raw_list_AIR[a+5]=AIR_wavelength[a];
  }
  
  String[] filenames = listFileNames(processing_folder);
  for (int a = 0; a < filenames.length; a++)
  {
    if (filenames[a].toLowerCase().endsWith(".csv"))
    {
      RETURN_NUMBER++;
      
      println(filenames[a]);
      String[] spectrum = loadStrings(processing_folder+filenames[a]);
  
  String[] spec_GND = split(spectrum[2], ';');
  String[] spec_AIR = split(spectrum[5], ';');
  String[] spec_INFO_GND = split(spectrum[0], ';');
  String[] spec_INFO_AIR = split(spectrum[3], ';');
  
  raw_list_GND[0]=raw_list_GND[0]+';'+filenames[a];
  raw_list_AIR[0]=raw_list_AIR[0]+';'+filenames[a];
  // Header fields 0, 4, 2 and 6 are stamp, integration time, temperature and spectrum number, as
  // written by the measure handler.
  raw_list_GND[1]=raw_list_GND[1]+';'+spec_INFO_GND[0];
  raw_list_AIR[1]=raw_list_AIR[1]+';'+spec_INFO_AIR[0];
  raw_list_GND[2]=raw_list_GND[2]+';'+spec_INFO_GND[4];
  raw_list_AIR[2]=raw_list_AIR[2]+';'+spec_INFO_AIR[4];
  raw_list_GND[3]=raw_list_GND[3]+';'+spec_INFO_GND[2];
  raw_list_AIR[3]=raw_list_AIR[3]+';'+spec_INFO_AIR[2];
  raw_list_GND[4]=raw_list_GND[4]+';'+spec_INFO_GND[6];
  raw_list_AIR[4]=raw_list_AIR[4]+';'+spec_INFO_AIR[6];
   
  // Row b holds field b-4: row 5 gets field 1, the first pixel.
  for (int b = 5; b < AIR_wavelength.length+5; b++)
  {

    
    raw_list_GND[b]=raw_list_GND[b]+';'+spec_GND[b-4];
    raw_list_AIR[b]=raw_list_AIR[b]+';'+spec_AIR[b-4];
    
  }
    }
  }
  
// Each file name reads the clock again, so the two stamps can differ.
saveStrings("output_list/ground_rawDN_"+zeit_file()+".csv", raw_list_GND);
saveStrings("output_list/air_rawDN_"+zeit_file()+".csv", raw_list_AIR);

return RETURN_NUMBER;
}

/**
 * Like build_list_DN, but subtracts dark current from both spectra and resamples AIR onto the GND
 * wavelengths, so both tables share the GND wavelength rows.
 */
public int build_list_SM()
{
  int RETURN_NUMBER = 0;

  String processing_folder = sketchPath +"/merged/";

  String[] AIR_wavelength = split(wavelength_AIR, ';');
  float[] AIR_wavelength_f = convertStringArraytoFloatArray(AIR_wavelength);
  
  String[] GND_wavelength = split(wavelength_GND, ';');
  float[] GND_wavelength_f = convertStringArraytoFloatArray(GND_wavelength);
  
  String[] raw_list_GND = new String[GND_wavelength.length+5];
  String[] raw_list_AIR = new String[AIR_wavelength.length+5];
  
  raw_list_GND[0]="Name"; 
  raw_list_GND[1]="Time"; 
  raw_list_GND[2]="IT"; 
  raw_list_GND[3]="GND Temp";
  raw_list_GND[4]="Spec Num";  
  
  raw_list_AIR[0]="Name";
  raw_list_AIR[1]="Time";
  raw_list_AIR[2]="IT";
  raw_list_AIR[3]="Air Temp";
  raw_list_AIR[4]="Spec Num";
  
  for (int a = 0; a < GND_wavelength.length; a++)
  {
    raw_list_GND[a+5]=GND_wavelength[a]; 
    // AIR rows are labelled with GND wavelengths because its values are resampled onto them.
    raw_list_AIR[a+5]=GND_wavelength[a];
  }
  
  
  
  
  String[] filenames = listFileNames(processing_folder);
  for (int a = 0; a < filenames.length; a++)
  {
    if (filenames[a].toLowerCase().endsWith(".csv"))
    {
      RETURN_NUMBER++;
    
      println(filenames[a]);
      String[] spectrum = loadStrings(processing_folder+filenames[a]);
  
  String[] spec_GND = split(spectrum[2], ';');
  String[] spec_AIR = split(spectrum[5], ';');
  
  // Fields are the label, 1024 values and an empty field after the final ';', so length-2 leaves
  // 1024.
  float[] spec_AIR_corrected_f = new float[spec_AIR.length-2];
  float[] spec_GND_corrected_f = new float[spec_GND.length-2];
  
  
  
  String[] spec_INFO_GND = split(spectrum[0], ';');
  String[] spec_INFO_AIR = split(spectrum[3], ';');
  
  // Temperature and integration time come from header fields 2 and 4 of each spectrum.
  float temp_gnd = PApplet.parseFloat(spec_INFO_GND[2]);
  float temp_air = PApplet.parseFloat(spec_INFO_AIR[2]);
  int int_time_gnd = PApplet.parseInt(spec_INFO_GND[4]);
  int int_time_air = PApplet.parseInt(spec_INFO_AIR[4]);
  // Pixels 1..1024 of the split line go to indexes 0..1023.
  for (int b = 1; b < 1025; b++)
  {
    
    spec_AIR_corrected_f[b-1] = dc_correction(b-1,PApplet.parseFloat(spec_AIR[b]),temp_air, int_time_air, dc_cor_AIR);
    spec_GND_corrected_f[b-1] = dc_correction(b-1,PApplet.parseFloat(spec_GND[b]),temp_gnd, int_time_gnd, dc_cor_GND);
           
  }
  
  // resample the AIR spectrum to the GND wavelengths
  Spline ( AIR_wavelength_f, spec_AIR_corrected_f);
  
  for (int b = 1; b < 1025; b++)
  {
    
    // GND wavelengths outside the AIR range come back as 0 from spline_value.
    spec_AIR[b] = str(spline_value(GND_wavelength_f[b-1]));
    spec_GND[b] = str(spec_GND_corrected_f[b-1]);
    
  }
  
  raw_list_GND[0]=raw_list_GND[0]+';'+filenames[a];
  raw_list_AIR[0]=raw_list_AIR[0]+';'+filenames[a];
  raw_list_GND[1]=raw_list_GND[1]+';'+spec_INFO_GND[0];
  raw_list_AIR[1]=raw_list_AIR[1]+';'+spec_INFO_AIR[0];
  raw_list_GND[2]=raw_list_GND[2]+';'+spec_INFO_GND[4];
  raw_list_AIR[2]=raw_list_AIR[2]+';'+spec_INFO_AIR[4];
  raw_list_GND[3]=raw_list_GND[3]+';'+spec_INFO_GND[2];
  raw_list_AIR[3]=raw_list_AIR[3]+';'+spec_INFO_AIR[2];
  raw_list_GND[4]=raw_list_GND[4]+';'+spec_INFO_GND[6];
  raw_list_AIR[4]=raw_list_AIR[4]+';'+spec_INFO_AIR[6];
   
  for (int b = 5; b < AIR_wavelength.length+5; b++)
  {

    
    raw_list_GND[b]=raw_list_GND[b]+';'+spec_GND[b-4];
    raw_list_AIR[b]=raw_list_AIR[b]+';'+spec_AIR[b-4];
    
  }
    }
  }
  
// Corrected tables go to output_list/ with their own stamps.
saveStrings("output_list/ground_corDN_"+zeit_file()+".csv", raw_list_GND);
saveStrings("output_list/air_corDN_"+zeit_file()+".csv", raw_list_AIR);

return RETURN_NUMBER;
}

// dark current: quadratic in temperature, scaled by the integration time, plus an offset of 1500 DN
public float dc_correction(int A, float sample, float temp, int int_time, String parameters[] )
{
// Coefficients are per pixel A, so each row must have at least A+1 fields.
float dc = 0;

  // Rows 1, 2 and 3 of the file hold the constant, linear and quadratic terms; row 0 is not read
  // here.
  String[] dc_a = split(parameters[1], ";");
  String[] dc_b = split(parameters[2], ";");
  String[] dc_c = split(parameters[3], ";");
  
  
// Example: a = 0.001, b = c = 0 and integration time 100000 give 100, plus 1500 makes 1600
// subtracted from the sample.
dc = ( PApplet.parseFloat(dc_a[A]) + PApplet.parseFloat(dc_b[A]) * temp + PApplet.parseFloat(dc_c[A]) * temp * temp ) * int_time;
dc = 1500 + dc;

return sample-dc;
}

/**
 * Builds one table of reflectance from merged/: dark-corrected AIR resampled to GND wavelengths,
 * divided by dark-corrected GND and scaled per pixel.
 */
public int build_list_refl()
{
  int RETURN_NUMBER = 0;

  String processing_folder = sketchPath +"/merged/";

  String[] AIR_wavelength = split(wavelength_AIR, ';');
  float[] AIR_wavelength_f = convertStringArraytoFloatArray(AIR_wavelength);
  
  String[] GND_wavelength = split(wavelength_GND, ';');
  float[] GND_wavelength_f = convertStringArraytoFloatArray(GND_wavelength);


  // The factors come from the second line of crosscalibration.csv.
  float[] cross_calibration = convertStringArraytoFloatArray (split( loadStrings("calibration/crosscalibration.csv")[1], ';'));
  
  // Three info rows (Name, Time, IT) before the wavelength rows.
  String[] raw_list_GND = new String[GND_wavelength.length+3];
   
  
  raw_list_GND[0]="Name"; 
  raw_list_GND[1]="Time"; 
  raw_list_GND[2]="IT"; 
  
  for (int a = 0; a < GND_wavelength.length; a++)
  {
    raw_list_GND[a+3]=GND_wavelength[a]; 
  }
  
  String[] filenames = listFileNames(processing_folder);
  for (int a = 0; a < filenames.length; a++)
  {
    if (filenames[a].toLowerCase().endsWith(".csv"))
    {
      RETURN_NUMBER++;
      
      println(filenames[a]);
      String[] spectrum = loadStrings(processing_folder+filenames[a]);
  
  String[] spec_GND = split(spectrum[2], ';');
  String[] spec_AIR = split(spectrum[5], ';');
  
  float[] spec_AIR_corrected_f = new float[spec_AIR.length-2];
  float[] spec_GND_corrected_f = new float[spec_GND.length-2];
  
  
  
  String[] spec_INFO_GND = split(spectrum[0], ';');
  String[] spec_INFO_AIR = split(spectrum[3], ';');
  
  float temp_gnd = PApplet.parseFloat(spec_INFO_GND[2]);
  float temp_air = PApplet.parseFloat(spec_INFO_AIR[2]);
  int int_time_gnd = PApplet.parseInt(spec_INFO_GND[4]);
  int int_time_air = PApplet.parseInt(spec_INFO_AIR[4]);
  for (int b = 1; b < 1025; b++)
  {
    
    spec_AIR_corrected_f[b-1] = dc_correction(b-1,PApplet.parseFloat(spec_AIR[b]),temp_air, int_time_air, dc_cor_AIR);
    spec_GND_corrected_f[b-1] = dc_correction(b-1,PApplet.parseFloat(spec_GND[b]),temp_gnd, int_time_gnd, dc_cor_GND);
           
  }
  
  Spline ( AIR_wavelength_f, spec_AIR_corrected_f);
  
  for (int b = 1; b < 1025; b++)
  {
    
    // Example: resampled AIR 600, GND 1200 and factor 1.0 give 0.5; a GND value of exactly 0
    // yields an infinite or NaN float.
    spec_AIR[b] = str(   (spline_value(GND_wavelength_f[b-1]) / spec_GND_corrected_f[b-1] )    * cross_calibration[b-1]   );
    
  }
  
  raw_list_GND[0]=raw_list_GND[0]+';'+filenames[a];
  raw_list_GND[1]=raw_list_GND[1]+';'+spec_INFO_GND[0];
  raw_list_GND[2]=raw_list_GND[2]+';'+spec_INFO_GND[4];
   
  // Row b holds field b-2, so row 3 gets the first pixel.
  for (int b = 3; b < AIR_wavelength.length+3; b++)
  {
    raw_list_GND[b]=raw_list_GND[b]+';'+spec_AIR[b-2];
  }
    }
  }
  
saveStrings("output_list/Refl_"+zeit_file()+".csv", raw_list_GND);

return RETURN_NUMBER;
}

/**
 * Builds radiance tables from merged/: dark-corrected DN divided by the per-pixel radiometric
 * factor times the integration time, AIR after resampling onto GND wavelengths.
 */
public int build_list_radio()
{
  int RETURN_NUMBER = 0;

  String processing_folder = sketchPath +"/merged/";

  String[] AIR_wavelength = split(wavelength_AIR, ';');
  float[] AIR_wavelength_f = convertStringArraytoFloatArray(AIR_wavelength);
  
  String[] GND_wavelength = split(wavelength_GND, ';');
  float[] GND_wavelength_f = convertStringArraytoFloatArray(GND_wavelength);


  // Factors come from the second line of each radiometric file and are indexed by GND pixel.
  float[] AIR_radiometric_cal = convertStringArraytoFloatArray(split(loadStrings("calibration/radiometric_AIR.csv")[1], ';'));
  float[] GND_radiometric_cal = convertStringArraytoFloatArray(split(loadStrings("calibration/radiometric_GND.csv")[1], ';'));
  

  String[] raw_list_GND = new String[GND_wavelength.length+5];
  String[] raw_list_AIR = new String[AIR_wavelength.length+5];
  
  raw_list_GND[0]="Name"; 
  raw_list_GND[1]="Time"; 
  raw_list_GND[2]="IT"; 
  raw_list_GND[3]="GND Temp";
  raw_list_GND[4]="Spec Num";  
  
  raw_list_AIR[0]="Name";
  raw_list_AIR[1]="Time";
  raw_list_AIR[2]="IT";
  raw_list_AIR[3]="Air Temp";
  raw_list_AIR[4]="Spec Num";
  
  for (int a = 0; a < GND_wavelength.length; a++)
  {
    raw_list_GND[a+5]=GND_wavelength[a]; 
    raw_list_AIR[a+5]=GND_wavelength[a];
  }
  
  
  
  
  String[] filenames = listFileNames(processing_folder);
  for (int a = 0; a < filenames.length; a++)
  {
    if (filenames[a].toLowerCase().endsWith(".csv"))
    {
      RETURN_NUMBER++;
    
      println(filenames[a]);
      String[] spectrum = loadStrings(processing_folder+filenames[a]);
  
  String[] spec_GND = split(spectrum[2], ';');
  String[] spec_AIR = split(spectrum[5], ';');
  
  float[] spec_AIR_corrected_f = new float[spec_AIR.length-2];
  float[] spec_GND_corrected_f = new float[spec_GND.length-2];
  
  
  
  String[] spec_INFO_GND = split(spectrum[0], ';');
  String[] spec_INFO_AIR = split(spectrum[3], ';');
  
  float temp_gnd = PApplet.parseFloat(spec_INFO_GND[2]);
  float temp_air = PApplet.parseFloat(spec_INFO_AIR[2]);
  int int_time_gnd = PApplet.parseInt(spec_INFO_GND[4]);
  int int_time_air = PApplet.parseInt(spec_INFO_AIR[4]);
  
  for (int b = 1; b < 1025; b++)
  {
    
    spec_AIR_corrected_f[b-1] = dc_correction(b-1,PApplet.parseFloat(spec_AIR[b]),temp_air, int_time_air, dc_cor_AIR);
    spec_GND_corrected_f[b-1] = dc_correction(b-1,PApplet.parseFloat(spec_GND[b]),temp_gnd, int_time_gnd, dc_cor_GND);
           
  }
  
  Spline ( AIR_wavelength_f, spec_AIR_corrected_f);
  
  for (int b = 1; b < 1025; b++)
  {
    
      // Example: 2000 DN, factor 0.02 and integration time 100000 give 2000 / 2000 = 1.0.
      spec_AIR[b] = str(spline_value(GND_wavelength_f[b-1]) / (AIR_radiometric_cal[b-1]*int_time_air));
      spec_GND[b] = str(spec_GND_corrected_f[b-1] / (GND_radiometric_cal[b-1]*int_time_gnd));
  }
  
  raw_list_GND[0]=raw_list_GND[0]+';'+filenames[a];
  raw_list_AIR[0]=raw_list_AIR[0]+';'+filenames[a];
  raw_list_GND[1]=raw_list_GND[1]+';'+spec_INFO_GND[0];
  raw_list_AIR[1]=raw_list_AIR[1]+';'+spec_INFO_AIR[0];
  raw_list_GND[2]=raw_list_GND[2]+';'+spec_INFO_GND[4];
  raw_list_AIR[2]=raw_list_AIR[2]+';'+spec_INFO_AIR[4];
  raw_list_GND[3]=raw_list_GND[3]+';'+spec_INFO_GND[2];
  raw_list_AIR[3]=raw_list_AIR[3]+';'+spec_INFO_AIR[2];
  raw_list_GND[4]=raw_list_GND[4]+';'+spec_INFO_GND[6];
  raw_list_AIR[4]=raw_list_AIR[4]+';'+spec_INFO_AIR[6];
   
  for (int b = 5; b < AIR_wavelength.length+5; b++)
  {

    
    raw_list_GND[b]=raw_list_GND[b]+';'+spec_GND[b-4];
    raw_list_AIR[b]=raw_list_AIR[b]+';'+spec_AIR[b-4];
    
  }
    }
  }
  
saveStrings("output_list/ground_radiometric_"+zeit_file()+".csv", raw_list_GND);
saveStrings("output_list/air_radiometric_"+zeit_file()+".csv", raw_list_AIR);

return RETURN_NUMBER;
}

/**
 * Spline state shared by Spline, spline_value and integrate; last_interval caches the interval of
 * the last lookup so nearby lookups scan little.
 */
int n, last_interval; 
/**
 * Knots x and values f, with b, c, d the linear, quadratic and cubic coefficients of each
 * interval.
 */
float[] x, f, b, c, d;
/**
 * uniform is true when all knot spacings match the first; integrate then takes its shortcut.
 */
boolean uniform, debug;

// builds a cubic spline through the points (tx, ty); the coefficients are kept in b, c and d
public void Spline ( float tx[], float ty[])
{
// Used only for the debug printout.
DecimalFormat formatter = new DecimalFormat("00.00000");
int sorted = 1;

    uniform = true;
    debug = false;

    last_interval = 0;
    n = tx.length;
    // Three or fewer points return here before the arrays are rebuilt.
    if(n <= 3)
    {
        System.out.println( "not enough points to build spline, n=" + n);
        return;
    }
    
    if(n != ty.length)
    {
        System.out.println( "not same number of x and f(x)");
        return;
    }
    
    x = new float [n];
    f = new float [n];
    b = new float [n];
    c = new float [n];
    d = new float [n];
    for(int i=0;i<n;i++)
    {
        x[i] = tx[i];
        f[i] = ty[i];
        if(debug) System.out.println ("Spline data x[" +i+ "]=" + x[i] + ", f[]=" + f[i]);
        // Any descending step marks the data unsorted; dHeapSort then orders x and moves f along
        // with it.
        if((i>=1)&&(x[i]<x[i-1])) sorted=0;
    }
    if(sorted==0)
    {
        if(debug) System.out.println( "sorting");
        dHeapSort(x,f);
    }
    
    
    // For now b holds interval widths, c the secant slopes and d the diagonal of the tridiagonal
    // system.
    b[0] = x[1]-x[0];
    c[0]  = (f[1]-f[0])/b[0];  //c[0] is first slope
    if(n==2)
        {     //get here if only two values
        b[0] = c[0];     //if only two, this results in straight line between the points!
        c[0] = 0.0f;
        d[0] = 0.0f;
        b[1] = b[0];
        c[1] = 0.0f;
        return;
        }
    // Diagonal entries are 2 times the sum of neighbouring widths, with single widths at both
    // ends.
    d[0] = 2.0f * b[0];
    for(int i=1;i<n-1;i++)
    {
        b[i] = x[i+1]-x[i];
        // Spacing counts as uniform within a relative difference of 0.00001 from the first width.
        if( abs(b[i]-b[0])/b[0] > 0.00001f ) uniform = false;
        c[i]  = (f[i+1]-f[i])/b[i];

        d[i] = 2.0f*(b[i] + b[i-1]);
    }
    d[n-1] = 2.0f * b[n-2];
    
    // End slopes are estimated from the first four and last four points and give the boundary
    // conditions.
    float b1 = c[0] - b[0] * (c[1] - c[0])   / (b[0] + b[1]);             //first knot
    if(n>3)b1 += b[0]*((b[0]+b[1])*(c[2] - c[1])  / (b[1] + b[2]) - c[1] + c[0]) / (x[3] - x[0]);
    
    // Mirror of the first-knot estimate at the far end.
    float nm = c[n-2] + b[n-2] * (c[n-2] - c[n-3]) / (b[n-3] + b[n-2]);   //nth knot
    if(n>3) nm += b[n-2] * (c[n-2] - c[n-3] - (b[n-3] + b[n-2])*(c[n-3] - c[n-4]) / (b[n-3] + b[n-4])) / (x[n-1] - x[n-4]);

    // Right-hand side: 3 times the change of slope at each knot, using the estimated slopes at
    // both ends.
    c[n-1] = 3.0f * (nm-c[n-2]);
    for(int i=n-2;i>0;i--) c[i] = 3.0f * (c[i] - c[i-1]);
    c[0] = 3.0f * (c[0] - b1);
    
    // Forward elimination of the tridiagonal system.
    for(int i=1; i<n; i++) 
        {
        float a = b[i-1]/d[i-1];
        d[i] = d[i] - a * b[i-1];
        c[i] = c[i] - a * c[i-1];
        }
    // Back substitution leaves c[i], the quadratic coefficient at each knot.
    c[n-1] = c[n-1] / d[n-1];
    for(int i=n-2; i>=0; i--) 
        c[i] = (c[i] - b[i]*c[i+1]) / d[i];
    float h = x[1]-x[0];
    // d[i] = (c[i+1]-c[i])/(3h) and b[i] = secant - h(2c[i]+c[i+1])/3 complete each cubic piece.
    for(int i=0; i<n-1; i++)   
        {
        h = x[i+1]-x[i];
        d[i] = (c[i+1] - c[i]) / (3.0f * h);
        b[i] = (f[i+1] - f[i]) / h - h*(c[i] + h*d[i]);
        }
    // The last b is the derivative of the last piece at its right end.
    b[n-1] = b[n-2] + h*(2.0f*c[n-2] + h * 3.0f*d[n-2]);
    if (debug) System.out.println( "spline coefficients");
    for(int i=0;i<n;i++)
        {
        if(debug)System.out.println(
                "i=" + i + 
                        ", b[i]=" + formatter.format(b[i]) + 
                        ", c[i]=" + formatter.format(c[i]) + 
                        ", d[i]=" + formatter.format(d[i])
        );
        }
} 


/**
 * Evaluates the spline built by the last Spline call at t; Spline must have run first.
 */
public float spline_value(float t)
{
    float val;
    if(n <= 1)
    {
        System.out.println( "not enough points to compute value");
        return 0;
    }
    // Search starts at the last interval, so ascending lookups such as the GND wavelength loop
    // scan only a step or two each.
    int interval = last_interval;
    if(t < x[0])
    {
        System.out.println( "requested point below Spline region");
        return 0;
    }
    if(t > x[n-1])
    {
        System.out.println( "requested point above Spline region");
        return 0;
    }
    // Points in the last interval skip the search.
    if(t > x[n-2] )
    {
        interval = n-2;     //if off end of table, use last interval
    }
    else if(t >= x[last_interval])
    {
        // Forward scan ends at the first knot above t; the interval is the one before it.
        for(int i=last_interval;i<n;i++)
        {
            if(t < x[i] ) {interval = i-1; break;}
            interval = i;
        }
    }
    else
    {
        // Backward scan steps down until x[i] is no longer above t.
        for(int i=last_interval;t < x[i];i--)
        {
            interval = i-1;
        }
    }
    
    last_interval = interval;
    if(debug)System.out.println ("interval=" +interval+ 
            ", x[interval]=" + x[interval]+ ", t="+ t);

    // Horner form of f + b·dt + c·dt² + d·dt³ within the chosen interval.
    float dt = t - x[interval];
    val = f[interval] + 
            dt*(
                    b[interval] + 
                    dt*(
                            c[interval] + 
                            dt*(
                                    d[interval]
                               )
                       )
            );
    return val;
}

/**
 * Integrates the spline over its whole range from the stored coefficients.
 */
public float integrate()
{
    if(n <= 3)
    {
        System.out.println("not enough data to integrate");
        return 0;
    }
    float val;
    
    // Uneven spacing sums the exact integral of each piece.
    if(uniform != true)
    {
        if(debug) System.out.println ("non uniform spacing integration");
        float sum = 0;
        for(int i=0;i<n-1;i++)
        {
            float dx = x[i+1]-x[i];
            // Integral of f + b t + c t² + d t³ from 0 to dx: f·dx + b·dx²/2 + c·dx³/3 + d·dx⁴/4.
            sum += (f[i] + (b[i]/2.0f+(c[i]/3.0f+dx*d[i]/4.0f)*dx)*dx)*dx;
        }
        return sum;
    }
    
    float sumd = 0;
    float sumc = 0; 
    float sumb = 0;
    float sumf = 0;
    for(int i=0;i<n;i++)
    {
        sumd = sumd + d[i];
        sumc = sumc + c[i];
        sumb = sumb + b[i];
        sumf = sumf + f[i];
    }
    float dx = x[1]-x[0];
    // Equal spacing factors dx out of the summed coefficients.
    val = (sumf + (sumb/2.0f + (sumc/3.0f + dx*sumd/4.0f)*dx)*dx)*dx;
    if(debug) System.out.println(
            "suma=" + sumd + ", sumb=" + sumc + ",\n sumc=" + sumb + ", sumd=" + sumf
    );
    return val;
}




// sorts a ascending and moves the entries of b along
public void dHeapSort(float[] a, float[] b)
{
    // Heap sort that swaps b whenever a is swapped, so x and f stay paired.
    int count;
    int i;
    float temp;
    
    count = a.length;
    // Index of the last node with a child; heapify runs from it down to the root.
    i = (count - 2) / 2;
    
    if(count <=1) return;
    // After this loop the largest a is at index 0.
    while (i >= 0)
    {
        dremake_heap(a, b, i--, count - 1);
    }

    // Moves the maximum to the end, together with its b.
    temp = a[0];
    a[0] = a[count - 1];
    a[count - 1] = temp;
    
    temp = b[0];
    b[0] = b[count - 1];
    b[count - 1] = temp;
    
    i = count - 2;
    // Each pass restores the heap on a[0..i] and moves its maximum to position i.
    while (i > 0)
    {
        dremake_heap(a,b, 0, i);
        temp = a[0];
        a[0] = a[i];
        a[i] = temp;
        
        temp = b[0];
        b[0] = b[i];
        b[i] = temp;
        
        i = i - 1;
    }
}

/**
 * Sift-down on a[0..count], count being the last index included, swapping b along.
 */
public void dremake_heap(float[] a, float[] b, int i, int count)
{
    int root;
    int child;
    int maxchild;
    int maxroot;
    float temp;

    root = i;
    // Nodes past (count-1)/2 have no child within range.
    maxroot = (count - 1) / 2;
    while (root <= maxroot)
    {
        child = root * 2 + 1;
        // When the left child is the last index there is no right child to compare, e.g. count 4,
        // root 1: children 3 and 4, but count 3 leaves only 3.
        if (child == count)
        {
            maxchild = child;
        }
        else if (a[child] > a[child+1])
        {
            maxchild = child;
        }
        else
        {
            maxchild = child + 1;
        }
        // Larger child swaps up and the search continues from its place; otherwise the heap holds
        // and the method returns.
        if (a[maxchild] > a[root])
        {
            temp = a[maxchild];
            a[maxchild] = a[root];
            a[root] = temp;

            temp = b[maxchild];
            b[maxchild] = b[root];
            b[root] = temp;

            root = maxchild;
        }
        else
        {
            return;
        }
    }
}

/**
 * Clock time as zero-padded HH:mm:ss, e.g. 9:05:03 becomes "09:05:03".
 */
public String zeit()
{
  String zeit = "";
  // Each field calls the clock separately, so a second can tick between them.
  if (hour() < 10)
  zeit = "0" + str(hour()) + ":" ;
  else
  zeit = str(hour()) + ":" ;
  if (minute() < 10)
  zeit = zeit + "0" + str(minute()) + ":";
  else
  zeit = zeit + str(minute()) + ":";
  if (second() < 10)
  zeit = zeit + "0" + str(second());
  else
  zeit = zeit + str(second());

  return zeit;
}

/**
 * Stamp of the form yyyyMMdd_HHmmss plus one digit, 16 characters, used in file names and matched
 * by merge_specs.
 */
public String zeit_file()
{
  String zeit_datum = "";
  // Year is taken as is; month and day get a leading zero below 10.
  zeit_datum = str(year());
  if (month() < 10)
  zeit_datum = zeit_datum + "0" + str(month());
  else
  zeit_datum = zeit_datum + str(month());
  if (day() < 10)
  zeit_datum = zeit_datum + "0" + str(day()) + "_";
  else
  zeit_datum = zeit_datum + str(day())+ "_";

  if (hour() < 10)
  zeit_datum = zeit_datum + "0" + str(hour());
  else
  zeit_datum = zeit_datum + str(hour());
  if (minute() < 10)
  zeit_datum = zeit_datum + "0" + str(minute());
  else
  zeit_datum = zeit_datum + str(minute());
  if (second() < 10)
  zeit_datum = zeit_datum + "0" + str(second());
  else
  zeit_datum = zeit_datum + str(second());
  // The extra digit comes from millis(), the milliseconds since the sketch started, not from the
  // clock.
  String millis = "";
  millis = nf(millis(), 3);
  // nf pads to at least three digits, and the last three are kept, e.g. 123456 gives "456" and 57
  // gives "057".
  millis=millis.substring(millis.length ()-3, millis.length());
  // Keeps the first of those three, the hundreds digit: "456" gives "4".
  millis=millis.substring(0, 1);
  
  zeit_datum = zeit_datum + millis;
 
  
  return zeit_datum;
}

// doubles the integration time until the peak reaches 8000 DN,
// then extrapolates the IT for a peak of 13000 DN
public void optimise_it()
{
  // peak_value_low keeps the last peak below 8000 as the lower point of the slope.
  float peak_value = 0;
  float peak_value_low = 0;
  // Doubled before the first try, so measurement starts at 32000 µs.
  float it =16000;
  float slope=0;
  int it_optimal = 0;
  // Doubles until the peak reaches 8000 DN or the time reaches 8000000 µs.
  while (peak_value < 8000 && it < 8000000)
  {
    it=it*2;
    
  // sts_set_it also updates integration_time, so each spectrum waits for the new exposure.
  sts_set_it(STS_GND, PApplet.parseInt(it));
  sts_get_spectrum (STS_GND);
  
  peak_value = 0;
  for(int i = 0; i < spectrum.length; i++)
      if(peak_value < spectrum[i])
          peak_value = spectrum[i];
           
  println("IT time is: " + it);
  println("peak is: " + peak_value);
  
  // Only peaks below 8000 are kept, so when the loop ends by reaching 8000 the two values differ.
  if (peak_value < 8000) peak_value_low = peak_value;
    
  }
   println("last peak is: " + peak_value_low);
   // Slope in DN per µs over the last doubling, e.g. 5000 at 64000 and 10000 at 128000 give
   // 5000/64000 = 0.078125.
   slope = (peak_value-peak_value_low)/(it-it/2);
   // Time for a 13000 DN peak with no offset: 13000/0.078125 = 166400 µs; if the first try already
   // reaches 8000, the lower point is 0, e.g. 9000 at 32000 gives 23111.
   it_optimal = PApplet.parseInt(13000/slope);
   println("it slope is: " + slope);
   println("optimised it is: " + it_optimal);
   textfield1.setText(str(it_optimal));
   integration_time = it_optimal;
   
   // Equal peaks mean the 8000 DN target was not reached before the time limit, so the time falls
   // back to 1000 µs.
   if(peak_value == peak_value_low)
   {
     textarea4.setText(zeit() + '\n' + "no optimal IT was found" + '\n' + "set manually or check system");
     textfield1.setText(str(1000));
     integration_time = 1000;
     sts_set_it(STS_GND, integration_time);
    if (STS_AIR_connected == true) STS_AIR.write("I " + str(integration_time) + '\n');  
   }
   else
   {
     textarea4.setText("IT = " + integration_time + " µs" + '\n' + "IT = " + PApplet.parseFloat(integration_time)/1000000 + " s");
     if (STS_GND_connected == true) sts_set_it(STS_GND, integration_time);
     if (STS_AIR_connected == true) STS_AIR.write("I " + str(integration_time) + '\n');  
     println("IT = " + str(integration_time));
   }
}

/**
 * Converts each string with Processing's parseFloat, one output entry per input.
 */
public float[] convertStringArraytoFloatArray(String [] in)
{
float[] values = new float [in.length];
    
    for (int i = 0; i < in.length; i++)
   {
    values[i] = PApplet.parseFloat(in[i]);   
   }
   return values;
}

/**
 * Returns the entry names of a folder, in the order File.list gives them, or an empty array if the
 * path is not a directory.
 */
public String[] listFileNames(String dir)
{
File file = new File(dir);
// A missing folder yields no names, so the callers process nothing and return 0.
if (file.isDirectory())
  {
String names[] = file.list();
return names;
}
  else
    {
   
    return new String[0];
    }
} 

/**
 * Starts the sketch by class name and passes any command-line arguments on to Processing.
 */
public static void main(String[] args) {
  String[] processingArgs = {"DroneSpec2_18"};
  if (args != null) {
    PApplet.main(concat(processingArgs, args));
  } else {
    PApplet.main(processingArgs);
  }
}

}
