import static org.junit.Assert.assertTrue;

import g4p_controls.GEvent;
import g4p_controls.GTextArea;
import g4p_controls.GTextField;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Starts the sketch as the program starts it, in a temporary copy of the sketch folder, and the
// device stand-ins of stubs/ that its jobs reach.
public abstract class SketchHarness {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  DroneSpec2_18 s;
  File dir;
  final List<Process> devices = new ArrayList<>();

  interface Condition { boolean holds() throws Exception; }

  // a sketch that is not started, with its sketch path at the temporary folder
  DroneSpec2_18 sketch() throws IOException {
    dir = folder.getRoot();
    for (String sub : new String[] {"data", "calibration"}) {
      new File(dir, sub).mkdirs();
      // data and calibration are copied from the working directory, so the tests must run from the
      // project root. A missing folder there makes listFiles return null.
      for (File f : new File(sub).listFiles()) Files.copy(f.toPath(), new File(dir, sub + "/" + f.getName()).toPath());
    }
    s = new DroneSpec2_18();
    // The sketch path is set before the sketch starts, so its files resolve inside the temporary
    // folder.
    s.sketchPath = dir.getPath();
    return s;
  }

  DroneSpec2_18 start() throws Exception {
    sketch();
    return run();
  }

  // starts the prepared sketch as the program does and waits for its first frames
  DroneSpec2_18 run() throws Exception {
    // From here the sketch runs on its own thread, while handlers called by the tests run on the
    // test thread.
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "DroneSpec2_18"}, s);
    // frameCount above 1 means setup() has finished and at least one draw() has run.
    await(() -> s.frameCount > 1);
    return s;
  }

  void await(Condition c) throws Exception {
    // A condition gets 20 s and is polled every 50 ms. An exception thrown by the condition ends
    // the wait.
    long end = System.currentTimeMillis() + 20000;
    while (!c.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  File file(String name) {
    return new File(dir, name);
  }

  List<String> lines(String name) throws IOException {
    // A missing file reads as empty, so a wait on its size can start before the file exists.
    return file(name).exists() ? Files.readAllLines(file(name).toPath()) : new ArrayList<>();
  }

  String text(String name) throws IOException {
    return file(name).exists() ? new String(Files.readAllBytes(file(name).toPath())) : "";
  }

  // the files of a folder whose names start with prefix
  List<String> named(String folder, String prefix) {
    List<String> names = new ArrayList<>();
    String[] all = file(folder).list();
    for (String n : all == null ? new String[0] : all)
      if (n.startsWith(prefix)) names.add(n);
    // Names are sorted, so get(0) is the first in name order, which is the earliest time stamp for
    // time-stamped names.
    java.util.Collections.sort(names);
    return names;
  }

  // starts a stand-in of stubs/ with its output in <script>.log, once it has printed its first line
  Process device(String script, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/" + script));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(file(script + ".log")).start();
    devices.add(p);
    // Waiting for the first output keeps the sketch from opening the port before the script is
    // running.
    await(() -> text(script + ".log").length() > 0);
    return p;
  }

  void send(Process device, String line) throws IOException {
    OutputStream in = device.getOutputStream();
    in.write((line + "\n").getBytes());
    in.flush();
  }

  Process connectAir() throws Exception {
    Process p = device("air_station.py", dir + "/air", dir + "/measurements/SPEC.CSV");
    s.textfield3.setText(dir + "/air");
    s.button10_click1(s.button10, GEvent.CLICKED);
    // A green value of 255 marks the AIR station as alive.
    await(() -> s.air_alive_green == 255);
    return p;
  }

  void connectGnd() throws Exception {
    device("gnd_spectrometer.py", dir + "/gnd");
    s.textfield2.setText(dir + "/gnd");
    s.button3_click1(s.button3, GEvent.CLICKED);
    assertTrue(s.STS_GND_connected);
  }

  void type(GTextField field, String text) {
    field.setText(text);
    // setText fires no change event, so the handler of the field is called here.
    if (field == s.textfield4) s.textfield4_change1(field, GEvent.CHANGED);
    if (field == s.textfield5) s.textfield5_change1(field, GEvent.CHANGED);
    if (field == s.textfield6) s.textfield6_change1(field, GEvent.CHANGED);
    if (field == s.textarea2) s.textarea2_change1((GTextArea) field, GEvent.CHANGED);
  }

  // a mouse click at the sketch's coordinates x, y, handled on the sketch's own thread
  void click(int x, int y) {
    // postEvent only queues the click, so callers must wait for its effect.
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.CLICK, 0, x, y, PApplet.LEFT, 1));
  }

  @After
  public void stopAll() {
    // Device scripts are killed so their ports and files are released before the next test.
    for (Process p : devices) p.destroyForcibly();
    if (s != null && s.frame != null) {
      s.dispose();
      s.frame.dispose();
    }
  }
}
