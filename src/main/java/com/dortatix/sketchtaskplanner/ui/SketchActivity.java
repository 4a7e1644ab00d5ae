/*
 * Hosts a SketchFgm that edits one sketch. onCreate copies the intent's PARAM_ extras into the
 * fragment's arguments and locks the orientation. When the fragment reports an action through
 * sketchActionCallback, the activity returns the id and action code as RESULT_OK extras and
 * finishes. Back asks the fragment to confirm instead of closing.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;

public class SketchActivity extends AppCompatActivity implements SketchActionCallback {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_sketch);

    // pass the params to the fragment to set up the sketch to edit

    Intent i = getIntent();
    String dbSketch = i.getStringExtra("PARAM_IMG");
    byte[] dbStrokes = i.getByteArrayExtra("PARAM_STROKES");
    boolean editableSketchText = i.getBooleanExtra("PARAM_TEXT", false);
    String dbParentSketch = i.getStringExtra("PARAM_PARENT_IMG");

    // Only a tag lookup happens here, so the act_sketch layout must declare the fragment with the
    // tag "SketchFragment".
    SketchFgm sketchFgm = ((SketchFgm) getSupportFragmentManager()
        .findFragmentByTag("SketchFragment"));

    sketchFgm.setArguments(SketchFgm.fillSketchBundle(
        dbSketch, dbStrokes, editableSketchText, dbParentSketch));

    Utils.lockOrientation(this);
  }

  public void sketchActionCallback(String id, int action) {
    Intent i = new Intent();
    i.putExtra("PARAM_IMG", id);
    // Carries one of the SketchActionCallback codes back to the caller, possibly with
    // BIT_NEW_REQUESTED set.
    i.putExtra("PARAM_RETURN_ACTION", action);
    setResult(RESULT_OK, i);
    finish();
  }

  // Keys no view takes (arrows, + and -) pan and zoom the drawing.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    VectorDrawableView sketch1 = findViewById(R.id.sketch1);
    return sketch1.processKeymapping(event) || super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    SketchFgm sketchFgm = (SketchFgm) (getSupportFragmentManager().findFragmentByTag("SketchFragment"));
    // Back never finishes the activity directly; confirmSketch decides what happens.
    sketchFgm.confirmSketch();
  }
}
