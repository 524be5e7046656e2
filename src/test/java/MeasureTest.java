/*
 * Checks the sketch's startup and the Measure panel. Each test starts the sketch in a temporary
 * folder, connects the AIR and GND device scripts through the port fields and buttons, then calls
 * the panel's handlers directly. Results are read from the sketch's fields, from textarea4, where
 * the handlers report, and from files under data and measurements. Work that goes through the AIR
 * link arrives later and is polled with await. GND readings are already there when the handler
 * returns. peak gives the index of the highest count, which several tests compare with fixed
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import g4p_controls.GEvent;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import processing.core.PApplet;

// Jobs of the Measure panel and the start, through the sketch's own handlers and the stand-ins.
public class MeasureTest extends SketchHarness {

  @Test
  public void startShowsTheWindowFilledFromTheSketchFolder() throws Exception {
    sketch();
    // The config is written between sketch() and run(), so setup reads these values instead of the
    // copied ones.
    Files.write(file("data/config.txt").toPath(), "/dev/a\n/dev/g\n3\n7\n".getBytes());
    run();
    assertEquals("Sketch Window", s.frame.getTitle());
    // The window is 480 by 308, checked as a product.
    assertEquals(480 * 308, s.width * s.height);
    assertEquals("/dev/a /dev/g 3 7", s.textfield3.getText() + " " + s.textfield2.getText() + " "
        + s.textfield5.getText() + " " + s.textfield6.getText());
    // 3 repeats and an interval of 7 from the config lines.
    assertEquals(3 * 7, s.repeat * s.interval);
    assertTrue(s.textarea4.getText().contains("Com Ports:"));
    List<String> log = lines("data/start_log.txt");
    assertEquals("DroneSpec2_18", log.get(0));
    assertTrue(log.get(3).startsWith("Operating system: "));
    // wavelength_AIR holds 1024 values separated by ';'.
    assertEquals(1024, PApplet.split(s.wavelength_AIR, ';').length);
    // This is as many entries as the coefficient array RulesTest passes to dc_correction: a header
    // line and three rows.
    assertEquals(4, s.dc_cor_GND.length);
  }

  @Test
  public void connectAirSetsTheItAndTimesOutWithoutEcho() throws Exception {
    start();
    Process air = connectAir();
    await(() -> s.textarea4.getText().startsWith("AIR IT ok"));
    // SIGSTOP freezes the AIR process, so it stops answering but its port stays open.
    new ProcessBuilder("kill", "-STOP", "" + air.pid()).start().waitFor();
    await(() -> {
      // On every poll the last-alive time is pushed back 20000, so the sketch sees a stale AIR
      // link without a real wait.
      s.air_alive_timer = -20000;
      return s.textarea4.getText().endsWith("AIR Timeout");
    });
    // A timeout sets the red component of the AIR indicator to 255.
    assertEquals(255, s.air_alive_red);
  }

  @Test
  public void connectGndReadsItsTemperature() throws Exception {
    start();
    connectGnd();
    String shown = s.textarea4.getText();
    assertTrue(shown.contains(dir + "/gnd connected \nTemperature="));
    float temp = Float.parseFloat(shown.substring(shown.indexOf('=') + 1, shown.indexOf(" °C")));
    // The temperature is parsed from between '=' and " °C" and must lie between 20 and 30.
    assertTrue(temp > 20 && temp < 30);
  }

  @Test
  public void airSpectrumDrawsTheAirGraph() throws Exception {
    start();
    s.button4_click1(s.button4, GEvent.CLICKED);
    assertEquals("AIR not connected", s.textarea4.getText());
    connectAir();
    s.button4_click1(s.button4, GEvent.CLICKED);
    // The label starts with "AIR " and the first two characters of zeit(), which shows it was
    // drawn from this measurement.
    await(() -> s.display_AIR.startsWith("AIR " + s.zeit().substring(0, 2)));
    // The highest drawn AIR value is at index 30.
    assertEquals(30, peak(s.spectrum_AIR));
    assertTrue(s.spectrum_AIR[0] >= 1500 && s.done.position() > 0);
  }

  @Test
  public void gndSpectrumReadsAllPixelsAndDrawsEveryTwentieth() throws Exception {
    start();
    s.button12_click1(s.button12, GEvent.CLICKED);
    assertEquals("GND not connected", s.textarea4.getText());
    connectGnd();
    s.button12_click1(s.button12, GEvent.CLICKED);
    assertTrue(s.display_GND.startsWith("GND "));
    // spectrum_GND keeps every 20th pixel of spectrum: element i is pixel 20·i, so the 50 drawn
    // values come from pixels 0 to 980.
    for (int i = 0; i < 50; i++) assertEquals(s.spectrum[20 * i], s.spectrum_GND[i]);
    assertEquals(600, peak(s.spectrum));
    // Every pixel count lies between 1500 and 16383 inclusive.
    for (int count : s.spectrum) assertTrue(count >= 1500 && count <= 16383);
  }

  @Test
  public void measureAndSaveWritesTheGndFileAndDrawsTheReflection() throws Exception {
    start();
    s.button5_click1(s.button5, GEvent.CLICKED);
    assertTrue(s.textarea4.getText().startsWith("No spectrometer connected"));
    connectGnd();
    connectAir();
    s.button12_click1(s.button12, GEvent.CLICKED);
    s.button5_click1(s.button5, GEvent.CLICKED);
    List<String> saved = lines("measurements/" + named("measurements", "spectrum_").get(0));
    // The header holds a time stamp, the temperature, IT 1000 and spectrum number 0.
    assertTrue(saved.get(0).matches("\\d{8}_\\d{7}; temp=;[\\d.]+;IT = ;1000;spec num=;0"));
    assertEquals(s.wavelength_GND, saved.get(1));
    String[] counts = PApplet.split(saved.get(2), ';');
    // The count line splits into 1025 fields, one more than the 1024 pixels.
    assertEquals(1025, counts.length);
    assertEquals(s.spectrum[600], Integer.parseInt(counts[600]));
    await(() -> s.display_reflection.length() > 11);
    // The reflection is 1000 times AIR over GND at drawn index 30, truncated to an int. For
    // example, AIR 3000 and GND 6000 give 500.
    assertEquals((int) (1000 * (float) s.spectrum_AIR[30] / s.spectrum_GND[30]), s.reflection_draft[30]);
  }

  @Test
  public void optimizeSetsTheExtrapolatedIt() throws Exception {
    start();
    s.button6_click1(s.button6, GEvent.CLICKED);
    assertTrue(s.textarea4.getText().startsWith("GND is not connected"));
    connectGnd();
    connectAir();
    s.button6_click1(s.button6, GEvent.CLICKED);
    // Optimizing writes the new IT into textfield1 and sends it to AIR, which confirms it.
    assertEquals("" + s.integration_time, s.textfield1.getText());
    await(() -> s.textarea4.getText().startsWith("AIR IT ok\nIT = " + s.integration_time + " µs"));
    s.sts_get_spectrum(s.STS_GND);
    int peak = s.spectrum[peak(s.spectrum)];
    s.sts_set_it(s.STS_GND, s.integration_time / 2);
    s.sts_get_spectrum(s.STS_GND);
    // Counts are taken as the offset plus a part proportional to IT, so halving IT removes half of
    // that part. A drop of 6500 ± 2 at the peak means the optimized peak sits 13000 above the
    // offset.
    assertEquals(13000 / 2, peak - s.spectrum[peak(s.spectrum)], 2);
  }

  @Test
  public void setItSendsTheItToBothStations() throws Exception {
    start();
    connectAir();
    s.textfield1.setText("5000");
    s.button13_click1(s.button13, GEvent.CLICKED);
    // 5000 µs is also shown as 0.005 s.
    await(() -> s.textarea4.getText().equals("AIR IT ok\nIT = 5000 µs\nIT = 0.005 s"));
    assertEquals(5000, s.integration_time);
  }

  @Test
  public void typedCommandsReadTheTemperatureAndStepTheIt() throws Exception {
    start();
    connectGnd();
    type(s.textarea2, "temp GND");
    // A typed command is replaced by its confirmation, and textarea4 gets the GND temperature.
    assertEquals("GND Temp measured", s.textarea2.getText());
    assertTrue(s.textarea4.getText().contains("STS GND\n2"));
    type(s.textarea2, "DC");
    // "DC" sets the interval to 3 and starts stepping IT; the first step shown is 101000.
    assertEquals(3, s.interval);
    await(() -> s.textfield1.getText().equals("101000"));
    s.integration_time = 1901000;
    s.global_timer = 0;
    // From 1901000, with global_timer reset to 0, the next value shown is 100000, so the stepping
    // wraps back.
    await(() -> s.textfield1.getText().equals("100000"));
  }

  /**
   * Returns the first index of the highest count: ties keep the lower index, and an empty array
   * gives 0.
   */
  static int peak(int[] counts) {
    int at = 0;
    for (int i = 0; i < counts.length; i++) if (counts[i] > counts[at]) at = i;
    return at;
  }
}
