// Stand-in for the G4P GUI library (package g4p_controls): a text label.
package g4p_controls;

import processing.core.PApplet;

public class GLabel extends GControl {
  public GLabel(PApplet app, float x, float y, float w, float h) {
    super(app, x, y, w, h);
  }

  void paint(float left, float top) {
    caption(text, left, top, w, h);
  }
}
