// Stand-in for the G4P GUI library (package g4p_controls): editable text over several lines,
// wrapped to its width, edited as a text field is.
package g4p_controls;

import processing.core.PApplet;

/**
 * Enter starts no new line here, unlike G4P.
 */
public class GTextArea extends GTextField {
  public GTextArea(PApplet app, float x, float y, float w, float h, int scrollbars) {
    super(app, x, y, w, h, scrollbars);
    textV = GAlign.TOP;
  }

  void caption(String s, float left, float top, float width, float height) {
    app.fill(0);
    app.textAlign(textH.mode, textV.mode);
    app.text(s, left + 3, top + 2, width - 6, height - 4);
  }
}
