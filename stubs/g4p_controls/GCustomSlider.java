// Stand-in for the G4P GUI library (package g4p_controls): a horizontal slider, dragged with the
// mouse; its value stays within its limits. Skins are not drawn.
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GCustomSlider extends GControl {
  static final float END = 8;
  float value, min, max = 1;
  int ticks = 2, numberFormat = G4P.DECIMAL;
  boolean showTicks, dragging;

  /**
   * The skin argument is ignored in this stub, whereas G4P's slider draws with the named skin.
   */
  public GCustomSlider(PApplet app, float x, float y, float w, float h, String skin) {
    super(app, x, y, w, h);
  }

  public void setLimits(float value, float min, float max) {
    this.min = min;
    this.max = max;
    this.value = PApplet.constrain(value, min, max);
  }

  public void setNbrTicks(int ticks) {
    this.ticks = ticks;
  }

  public void setShowTicks(boolean showTicks) {
    this.showTicks = showTicks;
  }

  // an INTEGER slider moves in whole steps
  public void setNumberFormat(int numberFormat, int precision) {
    // The precision is ignored in this stub, whereas G4P uses it to format the value.
    this.numberFormat = numberFormat;
  }

  public int getValueI() {
    return Math.round(value);
  }

  void paint(float left, float top) {
    float mid = top + h / 2;
    app.stroke(90);
    app.line(left + END, mid, left + w - END, mid);
    for (int i = 0; showTicks && i < ticks; i++) {
      float tx = left + END + i * (w - 2 * END) / (ticks - 1);
      app.line(tx, mid + 4, tx, mid + 8);
    }
    app.fill(G4P.accent());
    app.ellipse(left + END + (value - min) / (max - min) * (w - 2 * END), mid, 10, 10);
  }

  void mouse(MouseEvent e) {
    if (e.getAction() == MouseEvent.PRESS) dragging = over(e, w, h);
    if (e.getAction() == MouseEvent.RELEASE) dragging = false;
    if (!dragging || e.getAction() == MouseEvent.RELEASE) return;
    float v = min + PApplet.constrain((e.getX() - left() - END) / (w - 2 * END), 0, 1) * (max - min);
    if (numberFormat == G4P.INTEGER) v = Math.round(v);
    if (v == value) return;
    value = v;
    fire(GEvent.VALUE_CHANGING);
  }
}
