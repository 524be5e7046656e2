import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import g4p_controls.GEvent;

import org.junit.Test;

// Jobs of the Config panel and the AIR trigger, through the sketch's own handlers and controls.
public class ConfigTest extends SketchHarness {

  @Test
  public void portButtonsKeepThePortsInTheConfig() throws Exception {
    start();
    s.textfield3.setText("/dev/ttyAIR");
    s.button1_click1(s.button1, GEvent.CLICKED);
    s.textfield2.setText("/dev/ttyGND");
    s.button8_click1(s.button8, GEvent.CLICKED);
    // Each port button writes its own line, so the AIR port set first is still there after the GND
    // button rewrites the file.
    assertEquals("/dev/ttyAIR", lines("data/config.txt").get(0));
    assertEquals("/dev/ttyGND", lines("data/config.txt").get(1));
  }

  @Test
  public void basenameNamesTheSavedSpectra() throws Exception {
    start();
    connectGnd();
    type(s.textfield5, "2");
    type(s.textfield4, "base");
    for (int i = 0; i < 3; i++) s.button5_click1(s.button5, GEvent.CLICKED);
    // With 2 repeats, the first two saves are repeats 01 and 02 of point 001, and the third moves
    // on to point 002. named() sorts the names, so the order in the list is fixed.
    assertEquals("[base001-01.csv, base001-02.csv, base002-01.csv]", named("measurements", "base").toString());
    type(s.textfield4, "");
    s.button5_click1(s.button5, GEvent.CLICKED);
    // An empty basename falls back to spectrum_, then eight digits, an underscore, seven digits
    // and .csv.
    assertTrue(named("measurements", "spectrum_").get(0).matches("spectrum_\\d{8}_\\d{7}\\.csv"));
  }

  @Test
  public void repeatsFieldAndSliderSetTheRepeats() throws Exception {
    start();
    type(s.textfield5, "12");
    assertEquals(12, s.repeat);
    assertEquals("12", lines("data/config.txt").get(2));
    // setLimits only moves the value, here 7 within 1..20, without firing. The change handler is
    // therefore called by hand, as a drag would call it.
    s.custom_slider1.setLimits(7, 1, 20);
    s.custom_slider1_change1(s.custom_slider1, GEvent.VALUE_CHANGING);
    assertEquals(7, s.repeat);
    assertEquals("7", s.textfield5.getText());
    assertEquals("7", lines("data/config.txt").get(2));
  }

  @Test
  public void intervalModeMeasuresASeriesEveryInterval() throws Exception {
    start();
    connectGnd();
    connectAir();
    type(s.textfield5, "2");
    s.custom_slider2.setLimits(2, 1, 600);
    s.custom_slider2_change1(s.custom_slider2, GEvent.VALUE_CHANGING);
    assertEquals("2", lines("data/config.txt").get(3));
    s.panel1.setCollapsed(false);
    click(160, 184);
    // With 2 repeats, four files means at least two series have been saved without any further
    // click.
    await(() -> named("measurements", "spectrum_").size() >= 4);
    click(160, 184);
    // The second click on the same point stops the mode. Waiting for remaining_averages to reach 0
    // lets a series already running finish before the files are counted.
    await(() -> !s.interval_mode && s.remaining_averages == 0);
    int saved = named("measurements", "spectrum_").size();
    Thread.sleep(3000);
    // No file may appear during the three seconds after stopping.
    assertEquals(saved, named("measurements", "spectrum_").size());
  }

  @Test
  public void automaticOptimizationBoxOnlySetsTheFlag() throws Exception {
    start();
    s.panel1.setCollapsed(false);
    click(160, 164);
    await(() -> s.automatic_optimization);
    // Ticking the box sets only automatic_optimization; the sketch reports the rest as not yet
    // implemented in textarea1.
    assertTrue(s.textarea1.getText().endsWith("not yet implemented"));
  }

  @Test
  public void cameraTakesAPictureNamedAsTheSpectrum() throws Exception {
    start();
    // The camera script is running before the click so the sketch has something to connect to.
    device("camera_server.py");
    s.panel1.setCollapsed(false);
    click(160, 144);
    await(() -> text("camera_server.py.log").contains("status: connected"));
    type(s.textfield4, "cam");
    s.button5_click1(s.button5, GEvent.CLICKED);
    // The picture takes the same current name as the saved spectrum, cam001-01.
    await(() -> text("camera_server.py.log").contains("picture taken: cam001-01"));
    click(160, 144);
    await(() -> text("camera_server.py.log").contains("status: disconnected"));
    assertFalse(s.cam_active);
  }

  @Test
  public void airTriggerStartsASeriesOfRepeats() throws Exception {
    start();
    Process air = connectAir();
    type(s.textfield5, "3");
    // The trigger is sent only after 1800 ms of sketch time; the rate test in RulesTest shows AIR
    // triggers are limited to one every 1700 ms.
    await(() -> s.millis() > 1800);
    send(air, "TRG");
    await(() -> s.textarea4.getText().endsWith("Remaining spectra: 0") && s.display_AIR.length() > 3);
    // SPEC.CSV gets two lines per spectrum, so three repeats give six.
    await(() -> lines("measurements/SPEC.CSV").size() == 6);
  }
}
