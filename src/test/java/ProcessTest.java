/*
 * Tests the Process panel's conversions on one measurement. The @Before method sets IT on both
 * stations, saves one GND spectrum and its AIR record in SPEC.CSV, and merges them. It also keeps
 * the wavelengths and counts, split on ';', for comparison. Each test presses one conversion
 * button and reads from output_list the first file, in sorted order, whose name has the given
 * prefix. Pixel K of that file is checked against values computed here from the raw fields, with
 * 1500 as the offset the expected values subtract.
 */
import static org.junit.Assert.assertEquals;

import g4p_controls.GEvent;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

// Jobs of the Process panel, on a spectrum that both stand-ins measured at IT and Merge joined.
public class ProcessTest extends SketchHarness {
  /**
   * K is pixel 512 of the 1024.
   */
  static final int IT = 200000, K = 512;
  String name;
  String[] gndWl, airWl, gnd, air;

  @Before
  public void measureAndMerge() throws Exception {
    start();
    connectGnd();
    connectAir();
    s.textfield1.setText("" + IT);
    s.button13_click1(s.button13, GEvent.CLICKED);
    await(() -> s.textarea4.getText().startsWith("AIR IT ok"));
    s.button5_click1(s.button5, GEvent.CLICKED);
    // SPEC.CSV holds a header line and a count line once the AIR record is written.
    await(() -> lines("measurements/SPEC.CSV").size() == 2);
    // Merge runs only after the AIR record exists.
    s.button7_click1(s.button7, GEvent.CLICKED);
    name = named("measurements", "spectrum_").get(0);
    gndWl = PApplet.split(s.wavelength_GND, ';');
    airWl = PApplet.split(s.wavelength_AIR, ';');
    gnd = PApplet.split(lines("measurements/" + name).get(2), ';');
    air = PApplet.split(lines("measurements/SPEC.CSV").get(1), ';');
  }

  @Test
  public void mergeJoinsTheGndFileWithItsAirRecord() throws Exception {
    assertEquals("1 spectra merged", s.textarea4.getText());
    List<String> merged = lines("merged/" + name);
    // Six lines: the GND header, wavelengths and counts, then the same three lines for AIR, with
    // the WL and DN rows prefixed.
    assertEquals(6, merged.size());
    assertEquals(lines("measurements/" + name).get(0), merged.get(0));
    assertEquals("WL;" + s.wavelength_GND, merged.get(1));
    assertEquals("GND DN;" + lines("measurements/" + name).get(2), merged.get(2));
    assertEquals(lines("measurements/SPEC.CSV").get(0), merged.get(3));
    assertEquals("WL;" + s.wavelength_AIR, merged.get(4));
    assertEquals("AIR DN;" + lines("measurements/SPEC.CSV").get(1), merged.get(5));
  }

  @Test
  public void toDnListsTheRawCounts() throws Exception {
    s.button11_click1(s.button11, GEvent.CLICKED);
    List<String> ground = list("ground_rawDN_"), air = list("air_rawDN_");
    // 1029 lines are 5 header lines plus 1024 pixels, so pixel K is on row 5 + K.
    assertEquals(1029, ground.size());
    assertEquals("Name;" + name, ground.get(0));
    assertEquals("IT;" + IT, air.get(2));
    assertEquals(gndWl[K] + ";" + gnd[K], ground.get(5 + K));
    assertEquals(airWl[K] + ";" + this.air[K], air.get(5 + K));
  }

  @Test
  public void toDcCorrectedDnRemovesTheDarkCurrentAndResamplesAir() throws Exception {
    s.button9_click1(s.button9, GEvent.CLICKED);
    // At this IT the test expects exactly the 1500 offset removed from the GND count.
    assertEquals(count(gnd) - 1500, value(list("ground_corDN_"), 5 + K), 0);
    // The corrected AIR listing is placed on the GND wavelengths.
    assertEquals(gndWl[K], list("air_corDN_").get(5 + K).split(";")[0]);
    // The AIR value must lie within 0.5 of the linear estimate from airAtGnd.
    assertEquals(airAtGnd(), value(list("air_corDN_"), 5 + K), 0.5);
  }

  @Test
  public void toReflectionDividesAirByGndTimesTheCrosscalibration() throws Exception {
    // The cross-calibration file is a header line, then 1024 factors of 2.
    Files.write(file("calibration/crosscalibration.csv").toPath(), ("h\n" + ones("2")).getBytes());
    s.button2_click1(s.button2, GEvent.CLICKED);
    List<String> refl = list("Refl_");
    // The Time row repeats the first 16 characters of the GND header.
    assertEquals("Time;" + lines("measurements/" + name).get(0).substring(0, 16), refl.get(1));
    // Reflection rows start at 3 + K. The value is the factor times corrected AIR over corrected
    // GND: with factor 2, AIR 3000 and GND 6000, it is 1.
    assertEquals(2 * airAtGnd() / (count(gnd) - 1500), value(refl, 3 + K), 1e-3);
  }

  @Test
  public void toRadianceDividesByCalibrationAndIt() throws Exception {
    Files.write(file("calibration/radiometric_GND.csv").toPath(), ("h\n" + ones("4")).getBytes());
    Files.write(file("calibration/radiometric_AIR.csv").toPath(), ("h\n" + ones("5")).getBytes());
    s.button14_click1(s.button14, GEvent.CLICKED);
    // Radiance is the corrected count over calibration times IT. With factor 4 and IT 200000, the
    // divisor is 800000.
    assertEquals((count(gnd) - 1500) / (4.0 * IT), value(list("ground_radiometric_"), 5 + K), 1e-6);
    assertEquals(airAtGnd() / (5.0 * IT), value(list("air_radiometric_"), 5 + K), 1e-6);
  }

  List<String> list(String prefix) throws Exception {
    // Takes the first file, in sorted order, whose name starts with prefix.
    return lines("output_list/" + named("output_list", prefix).get(0));
  }

  static double value(List<String> list, int row) {
    // Reads the second field of a row as a number.
    return Double.parseDouble(list.get(row).split(";")[1]);
  }

  static String ones(String factor) {
    // Writes 1024 copies of the factor joined by ';', ending with a newline.
    return String.join(";", java.util.Collections.nCopies(1024, factor)) + "\n";
  }

  int count(String[] counts) {
    return Integer.parseInt(counts[K]);
  }

  // the AIR counts less the 1500 offset, interpolated at GND wavelength K
  double airAtGnd() {
    double at = Double.parseDouble(gndWl[K]);
    int i = 0;
    while (Double.parseDouble(airWl[i + 1]) < at) i++;
    double x0 = Double.parseDouble(airWl[i]), x1 = Double.parseDouble(airWl[i + 1]);
    double y0 = Integer.parseInt(air[i]), y1 = Integer.parseInt(air[i + 1]);
    // For example, wavelengths 500 and 502, counts 3000 and 3100, and a GND wavelength of 501 give
    // 3050, less 1500, which is 1550.
    return y0 + (y1 - y0) * (at - x0) / (x1 - x0) - 1500;
  }
}
