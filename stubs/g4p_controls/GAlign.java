// Stand-in for the G4P GUI library (package g4p_controls): text and icon alignment.
package g4p_controls;

import processing.core.PConstants;

public enum GAlign {
  LEFT(PConstants.LEFT), RIGHT(PConstants.RIGHT), CENTER(PConstants.CENTER),
  TOP(PConstants.TOP), MIDDLE(PConstants.CENTER);

  final int mode;

  GAlign(int mode) {
    this.mode = mode;
  }
}
