// Stand-in for the G4P GUI library (package g4p_controls): a check box; a click toggles it.
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GCheckbox extends GControl {
  static final float BOX = 12;
  boolean selected;
  GAlign iconH = GAlign.LEFT;

  public GCheckbox(PApplet app, float x, float y, float w, float h) {
    super(app, x, y, w, h);
    textH = GAlign.LEFT;
  }

  public void setIconAlign(GAlign horizontal, GAlign vertical) {
    // The vertical alignment is ignored in this stub, whereas G4P also applies it to the icon.
    iconH = horizontal;
  }

  public boolean isSelected() {
    return selected;
  }

  void paint(float left, float top) {
    float boxLeft = iconH == GAlign.RIGHT ? left + w - BOX - 2 : left + 2;
    float textLeft = iconH == GAlign.RIGHT ? left : left + BOX + 4;
    app.stroke(60);
    app.fill(255);
    app.rect(boxLeft, top + (h - BOX) / 2, BOX, BOX);
    if (selected) {
      app.line(boxLeft + 2, top + h / 2, boxLeft + 5, top + (h + BOX) / 2 - 2);
      app.line(boxLeft + 5, top + (h + BOX) / 2 - 2, boxLeft + BOX - 2, top + (h - BOX) / 2 + 2);
    }
    caption(text, textLeft, top, w - BOX - 4, h);
  }

  void mouse(MouseEvent e) {
    if (e.getAction() == MouseEvent.CLICK && over(e, w, h)) {
      selected = !selected;
      fire(selected ? GEvent.SELECTED : GEvent.DESELECTED);
    }
  }
}
