// Stand-in for the G4P GUI library (package g4p_controls): what all controls share. Each control
// registers with its sketch, draws itself after the sketch's draw() and calls the handler named in
// addEventHandler when the user acts on it.
package g4p_controls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public abstract class GControl {
  static GControl focus;
  static PFont font, boldFont;

  final PApplet app;
  final float x, y, w, h;
  GPanel parent;
  String text = "";
  boolean bold, opaque;
  GAlign textH = GAlign.CENTER, textV = GAlign.MIDDLE;
  Object handlerObject;
  Method handler;

  GControl(PApplet app, float x, float y, float w, float h) {
    this.app = app;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    if (font == null) {
      font = app.createFont("SansSerif", 12);
      boldFont = app.createFont("SansSerif.bold", 12);
    }
    app.cursor(G4P.cursor);
    app.registerMethod("draw", this);
    app.registerMethod("mouseEvent", this);
    app.registerMethod("keyEvent", this);
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setTextBold() {
    bold = true;
  }

  public void setTextAlign(GAlign horizontal, GAlign vertical) {
    textH = horizontal;
    textV = vertical;
  }

  public void setOpaque(boolean opaque) {
    this.opaque = opaque;
  }

  public void addEventHandler(Object object, String methodName) {
    try {
      handler = object.getClass().getMethod(methodName, getClass(), GEvent.class);
      handlerObject = object;
    }
    catch (NoSuchMethodException e) {
      if (G4P.messages) System.err.println("No handler public void " + methodName + "(" + getClass().getSimpleName() + ", GEvent)");
    }
  }

  // calls the handler; what it throws is printed and the program goes on
  void fire(GEvent event) {
    if (handler == null) return;
    try {
      handler.invoke(handlerObject, this, event);
    }
    catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  float left() {
    return parent == null ? x : parent.left() + x;
  }

  float top() {
    return parent == null ? y : parent.top() + y;
  }

  // a control in a panel is shown and operated only while the panel is expanded
  boolean shown() {
    return parent == null || (!parent.collapsed && parent.shown());
  }

  boolean over(MouseEvent e, float width, float height) {
    return e.getX() >= left() && e.getX() < left() + width && e.getY() >= top() && e.getY() < top() + height;
  }

  public void draw() {
    if (!shown()) return;
    app.pushStyle();
    app.strokeWeight(1);
    app.textFont(bold ? boldFont : font);
    if (filled()) {
      app.noStroke();
      app.fill(235);
      app.rect(left(), top(), w, h);
    }
    paint(left(), top());
    app.popStyle();
  }

  // whether the control's box gets its background
  boolean filled() {
    return opaque;
  }

  abstract void paint(float left, float top);

  // one line of text, placed in the box by the text alignment
  void caption(String s, float left, float top, float width, float height) {
    app.fill(0);
    app.textAlign(textH.mode, textV.mode);
    float tx = textH == GAlign.LEFT ? left + 3 : textH == GAlign.RIGHT ? left + width - 3 : left + width / 2;
    app.text(s, tx, textV == GAlign.TOP ? top + 2 : top + height / 2);
  }

  public void mouseEvent(MouseEvent e) {
    if (shown()) mouse(e);
  }

  void mouse(MouseEvent e) {
  }

  public void keyEvent(KeyEvent e) {
  }
}
