/*
 * Defines the codes passed with a sketch filename to sketchActionCallback. Type and ACTION_ values
 * share the low byte that MASK_ACTION selects, while BIT_NEW_REQUESTED sits above it. For example,
 * ACTION_SET_DUE | BIT_NEW_REQUESTED is 0x106 and masks back to 0x06.
 */
package com.dortatix.sketchtaskplanner.ui;

public interface SketchActionCallback {

  static final int TYPE_CLICK = 0x01; // normal click
  static final int TYPE_START_DRAG = 0x02; // start drag
  static final int TYPE_LINKED_ACTION = 0x03;
  static final int TYPE_LINKED_ACTION_REMOVE = 0x04;
  static final int TYPE_LINKED_ACTION_LAST_OPENED = 0x05;
  static final int TYPE_ADD_EMPTY_LINKED_TASK = 0x0D;


  static final int BIT_NEW_REQUESTED = 0x100;

  static final int MASK_ACTION = 0xFF;
  static final int ACTION_SET_DUE = 0x06;
  static final int ACTION_HIGHLIGHT = 0x07;
  static final int ACTION_DELETE_SKETCH = 0x08;
  static final int ACTION_CHANGE_STATUS = 0x09;
  static final int ACTION_DELETE_MULTIPLE_SKETCHES = 0x0A;
  static final int ACTION_CONFIRM = 0x0B;
  static final int ACTION_DISMISS = 0x0C;

  static final int CHANGE_STATUS_WITH_HIGHLIGHT = 0x0E;

  void sketchActionCallback(String sketchFilename, int action);
}
