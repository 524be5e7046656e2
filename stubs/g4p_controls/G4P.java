// Stand-in for the G4P GUI library (package g4p_controls), which no registry serves: only the
// members that DroneSpec2_18 calls, written from those calls.
package g4p_controls;

import processing.core.PConstants;

// Global settings of the controls.
public class G4P {
  public static final int SCROLLBARS_NONE = 0;
  public static final int INTEGER = 0;
  public static final int DECIMAL = 1;

  static boolean messages = true;
  static int colorScheme = 0;
  static int cursor = PConstants.ARROW;

  // when enabled, a handler that cannot be found is reported
  public static void messagesEnabled(boolean enable) {
    messages = enable;
  }

  // the scheme number picks the hue of the panels' title bars
  public static void setGlobalColorScheme(int scheme) {
    colorScheme = scheme;
  }

  // the mouse cursor that every control sets on its sketch
  public static void setCursor(int kind) {
    cursor = kind;
  }

  static int accent() {
    return java.awt.Color.HSBtoRGB(colorScheme / 16f, 0.45f, 0.85f);
  }
}
