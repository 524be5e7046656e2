// Stand-in for the G4P GUI library (package g4p_controls): a panel with a title tab. It holds the
// controls added to it at positions relative to itself; a click on the tab collapses or expands it.
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GPanel extends GControl {
  static final float TAB = 20;
  boolean collapsed, collapsible = true;
  float tabWidth;

  public GPanel(PApplet app, float x, float y, float w, float h, String title) {
    super(app, x, y, w, h);
    text = title;
    tabWidth = w;
    textH = GAlign.LEFT;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed && collapsible;
  }

  public void setCollapsible(boolean collapsible) {
    this.collapsible = collapsible;
    if (!collapsible) collapsed = false;
  }

  // the stand-in's panels always stay where they are placed
  public void setDraggable(boolean draggable) {
  }

  public void addControl(GControl control) {
    control.parent = this;
  }

  // a collapsed panel shows its tab alone
  boolean filled() {
    return opaque && !collapsed;
  }

  void paint(float left, float top) {
    tabWidth = collapsed ? app.textWidth(text) + 10 : w;
    app.stroke(120);
    app.fill(G4P.accent());
    app.rect(left, top, tabWidth, TAB);
    caption(text, left, top, tabWidth, TAB);
  }

  void mouse(MouseEvent e) {
    if (e.getAction() == MouseEvent.PRESS && collapsible && over(e, tabWidth, TAB)) {
      collapsed = !collapsed;
      fire(collapsed ? GEvent.COLLAPSED : GEvent.EXPANDED);
    }
  }
}
