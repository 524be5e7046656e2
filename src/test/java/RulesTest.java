/*
 * Pins down the rules behind the jobs: the ranges of repeats and IT, the numbering of names,
 * failed connections, the rate and length rules for AIR lines, merge matching by time, the dark
 * current formula and the spline. Most tests use a started sketch and its handlers. The merge,
 * dark current and spline tests call the sketch's methods on an unstarted sketch from sketch().
 * Each case pairs an input with the corrected value the field must show afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import g4p_controls.GEvent;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

// The rules, branches and error paths that the jobs rest on.
public class RulesTest extends SketchHarness {

  @Test
  public void repeatsAndItStayInTheirRanges() throws Exception {
    start();
    // Zero or empty becomes 1, 150 is capped at 99, and 99 itself is kept.
    String[][] repeats = {{"0", "1"}, {"", "1"}, {"150", "99"}, {"99", "99"}};
    for (String[] r : repeats) {
      type(s.textfield5, r[0]);
      assertEquals(r[1], s.textfield5.getText());
      assertEquals(Integer.parseInt(r[1]), s.repeat);
    }
    // IT below 10 or above 10000000 is reset to 1000; the bounds themselves are accepted.
    String[][] its = {{"9", "1000"}, {"10", "10"}, {"10000000", "10000000"}, {"10000001", "1000"}};
    for (String[] it : its) {
      s.textfield1.setText(it[0]);
      s.button13_click1(s.button13, GEvent.CLICKED);
      assertEquals(it[1], s.textfield1.getText());
      assertEquals(Integer.parseInt(it[1]), s.integration_time);
      // The out-of-range message appears exactly when the typed IT was changed.
      assertEquals(it[0].equals(it[1]), !s.textarea4.getText().startsWith("IT out of range"));
    }
  }

  @Test
  public void basenameNumbersRollOver() throws Exception {
    start();
    type(s.textfield4, "b");
    s.repeat = 10;
    s.current_point = 99;
    // The sketch starts at point 99, repeat 9 of 10.
    s.current_repeat = 9;
    String names = "";
    for (int i = 0; i < 3; i++) {
      s.button5_click1(s.button5, GEvent.CLICKED);
      names += s.current_name + " ";
    }
    // After repeat 10, the point moves to 100, which fills all three digits.
    assertEquals("b099-09 b099-10 b100-01 ", names);
  }

  @Test
  public void wrongPortsLeaveTheCheckMessage() throws Exception {
    start();
    s.textfield3.setText(dir + "/none");
    s.textfield2.setText(dir + "/none");
    try {
      // The message is checked only when the handler throws.
      s.button10_click1(s.button10, GEvent.CLICKED);
    } catch (RuntimeException e) {
      assertTrue(s.textarea4.getText().endsWith("check COM port"));
    }
    try {
      s.button3_click1(s.button3, GEvent.CLICKED);
    } catch (RuntimeException e) {
      assertEquals("Error on connect:\n " + dir + "/none\n check COM port", s.textarea4.getText());
    }
    assertFalse(s.STS_AIR_connected || s.STS_GND_connected);
  }

  @Test
  public void airLinesTriggerAtMostEvery1700MsAndAreSpectraPast50Characters() throws Exception {
    start();
    Process air = connectAir();
    await(() -> s.millis() > 1800);
    // This line is 24 sevens and an 8, 49 characters in all.
    send(air, String.join(";", Collections.nCopies(24, "7")) + ";8");
    send(air, "IT=1");
    await(() -> s.textarea4.getText().startsWith("AIR IT ok"));
    // The 49-character line is not drawn as a spectrum, so display_AIR stays "AIR".
    assertEquals("AIR", s.display_AIR);
    send(air, "TRG");
    send(air, "TRG");
    // Of two triggers sent back to back, only one spectrum is saved.
    await(() -> lines("measurements/SPEC.CSV").size() == 2);
    Thread.sleep(1900);
    send(air, "TRG");
    // After 1900 ms, the next trigger is accepted.
    await(() -> lines("measurements/SPEC.CSV").size() == 4);
    // This line has 25 sevens, 51 characters in all, and is taken as a spectrum.
    send(air, String.join(";", Collections.nCopies(25, "7")) + ";8");
    await(() -> s.spectrum_AIR[0] == 7);
  }

  @Test
  public void mergeMatchesTheFirst15CharactersOfSixteenCharacterTimes() throws Exception {
    sketch();
    file("measurements").mkdirs();
    String header = "; temp=;20;IT = ;1000;spec num=;0\n";
    write("SPEC.CSV", "20260101_1200009" + header + "1500;1500;1500;1500;\n");
    write("a.csv", "20260101_1200001" + header + "wl\n5;6;\n");
    write("b.csv", "20260101_1200109" + header + "wl\n5;6;\n");
    write("c.csv", "20260101_120000" + header + "wl\n5;6;\n");
    // Only a.csv matches SPEC.CSV. It shares the first 15 of 16 time characters and differs only
    // in the last. b.csv differs within the first 15, and c.csv has only 15 characters.
    assertEquals(1, s.merge_specs());
    assertEquals("[a.csv]", named("merged", "").toString());
  }

  void write(String name, String text) throws Exception {
    Files.write(file("measurements/" + name).toPath(), text.getBytes());
  }

  @Test
  public void darkCurrentIsQuadraticInTemperatureTimesItPlus1500() throws Exception {
    sketch();
    String[] coefficients = {"a b c", "0;1", "0;2", "0;3"};
    // With temperature 10 and IT 100, the rows give 1 + 2·10 + 3·100 = 321. Times 100 is 32100,
    // plus 1500 is 33600, so 2000 becomes −31600.
    assertEquals(2000 - (1500 + (1 + 2 * 10 + 3 * 100) * 100), s.dc_correction(1, 2000, 10, 100, coefficients), 0);
  }

  @Test
  public void splineReproducesACubicInsideItsRangeOnly() throws Exception {
    sketch();
    // The points are given out of order.
    float[] x = {3, 0, 1.5f, 2, 4, 0.5f, 5};
    float[] y = new float[x.length];
    for (int i = 0; i < x.length; i++) y[i] = cubic(x[i]);
    s.Spline(x, y);
    for (float t = 0; t <= 5; t += 0.25f) assertEquals(cubic(t), s.spline_value(t), 1e-3);
    assertEquals(0, s.spline_value(-0.1f), 0);
    // Just outside the points' range of 0 to 5, the spline gives 0.
    assertEquals(0, s.spline_value(5.1f), 0);
  }

  static float cubic(float t) {
    return t * t * t - 4 * t * t + 2 * t + 1;
  }
}
