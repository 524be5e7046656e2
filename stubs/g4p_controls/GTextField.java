// Stand-in for the G4P GUI library (package g4p_controls): an editable line of text. A click gives
// it the keyboard; each edit sends CHANGED, Enter sends ENTERED. setText sends nothing.
package g4p_controls;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Edits only at the text's end, by typed keys or Backspace, and ignores scrollbars, unlike G4P,
 * which has a movable cursor and can show a scrollbar.
 */
public class GTextField extends GControl {
  String defaultText = "";

  public GTextField(PApplet app, float x, float y, float w, float h, int scrollbars) {
    super(app, x, y, w, h);
    textH = GAlign.LEFT;
  }

  public void setDefaultText(String defaultText) {
    this.defaultText = defaultText;
  }

  void paint(float left, float top) {
    app.stroke(focus == this ? 0 : 150);
    app.fill(255);
    app.rect(left, top, w, h);
    boolean empty = text.length() == 0 && focus != this;
    app.clip(left, top, w, h);
    caption(empty ? defaultText : text + (focus == this ? "|" : ""), left, top, w, h);
    app.noClip();
  }

  void mouse(MouseEvent e) {
    if (e.getAction() != MouseEvent.PRESS) return;
    if (over(e, w, h)) focus = this;
    else if (focus == this) focus = null;
  }

  public void keyEvent(KeyEvent e) {
    if (focus != this || !shown() || e.getAction() != KeyEvent.PRESS) return;
    char key = e.getKey();
    if (key == PConstants.ENTER || key == PConstants.RETURN) {
      fire(GEvent.ENTERED);
      return;
    }
    if (key == PConstants.BACKSPACE && text.length() > 0) text = text.substring(0, text.length() - 1);
    else if (key >= ' ' && key != PConstants.DELETE && key != PConstants.CODED) text = text + key;
    else return;
    fire(GEvent.CHANGED);
  }
}
