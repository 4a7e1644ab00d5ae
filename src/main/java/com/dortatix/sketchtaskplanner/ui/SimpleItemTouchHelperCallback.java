/*
 * Lets an ItemTouchHelper drag ThumbsAdapter items in any direction, with swiping and long-press
 * starts turned off, so a drag begins only when ItemTouchHelper.startDrag is called. Each step of
 * a drag passes the two adapter positions to onItemMove. When the item is released, the holder's
 * onItemClear and the adapter's onItemMoveFinished run.
 */
package com.dortatix.sketchtaskplanner.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

  private final ThumbsAdapter mAdapter;

  public SimpleItemTouchHelperCallback(ThumbsAdapter adapter) {
    mAdapter = adapter;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return false;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // START and END let an item move sideways as well as vertically; the swipe flags are 0.
    return makeMovementFlags(
        ItemTouchHelper.UP | ItemTouchHelper.DOWN
            | ItemTouchHelper.START | ItemTouchHelper.END, 0);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    ThumbsAdapter adapter = (ThumbsAdapter) recyclerView.getAdapter();
    adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    // Returning true tells ItemTouchHelper the move took place, so it keeps tracking from the new
    // position.
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
  }


  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Only a non-idle state, such as a drag starting, notifies the holder. The return to idle is
    // handled in clearView.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      if (viewHolder instanceof ThumbsAdapter.ViewHolder2) {
        ((ThumbsAdapter.ViewHolder2) viewHolder).onItemSelected();
      }
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    // clearView runs once the interaction ends, and it is where the adapter's onItemMoveFinished
    // is reached.
    if (viewHolder instanceof ThumbsAdapter.ViewHolder2) {
      ((ThumbsAdapter.ViewHolder2) viewHolder).onItemClear();
    }
    ((ThumbsAdapter) recyclerView.getAdapter()).onItemMoveFinished();
  }
}
