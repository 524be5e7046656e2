// Stand-in for the G4P GUI library (package g4p_controls): the events the controls send.
package g4p_controls;

public enum GEvent {
  /**
   * A subset of G4P's GEvent.
   */
  CLICKED, SELECTED, DESELECTED, VALUE_CHANGING, CHANGED, ENTERED, COLLAPSED, EXPANDED
}
