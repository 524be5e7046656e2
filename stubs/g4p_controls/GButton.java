// Stand-in for the G4P GUI library (package g4p_controls): a push button, CLICKED on release.
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GButton extends GControl {
  boolean pressed;

  public GButton(PApplet app, float x, float y, float w, float h) {
    super(app, x, y, w, h);
  }

  void paint(float left, float top) {
    app.stroke(90);
    app.fill(pressed ? 170 : 205);
    app.rect(left, top, w, h, 4);
    caption(text, left, top, w, h);
  }

  void mouse(MouseEvent e) {
    if (e.getAction() == MouseEvent.PRESS) pressed = over(e, w, h);
    if (e.getAction() == MouseEvent.RELEASE) {
      if (pressed && over(e, w, h)) fire(GEvent.CLICKED);
      pressed = false;
    }
  }
}
