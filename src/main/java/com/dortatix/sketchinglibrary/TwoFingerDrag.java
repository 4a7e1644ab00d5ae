package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells one-finger gestures from two-finger ones. The first events of a gesture are held back
 * until the finger has moved past the touch slop, the tap timeout has passed, or the finger is
 * lifted; from then on the gesture goes to onOneFinger. A second finger that comes down while
 * the events are held back makes it a two-finger gesture instead: the held events and all the
 * rest, up to the last finger lifted, go to onTwoFingers.
 */
public class TwoFingerDrag {

    public interface Listener {
        void onOneFinger(MotionEvent event);

        void onTwoFingers(MotionEvent event);
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_UNDECIDED = 1;
    private static final int STATE_ONE_FINGER = 2;
    private static final int STATE_TWO_FINGERS = 3;

    private final Listener listener;
    private final int touchSlop;
    private final long decideTimeout;
    private final List<MotionEvent> heldEvents = new ArrayList<>();
    private int state = STATE_NONE;
    private float downX;
    private float downY;

    public TwoFingerDrag(Context context, Listener listener) {
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        decideTimeout = ViewConfiguration.getTapTimeout();
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dropHeldEvents();
                state = STATE_UNDECIDED;
                downX = event.getX();
                downY = event.getY();
                heldEvents.add(MotionEvent.obtain(event));
                return;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (state == STATE_UNDECIDED) {
                    state = STATE_TWO_FINGERS;
                    releaseHeldEvents();
                }
                if (state == STATE_TWO_FINGERS) listener.onTwoFingers(event);
                return;
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_UNDECIDED) {
                    heldEvents.add(MotionEvent.obtain(event));
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop
                            || event.getEventTime() - event.getDownTime() > decideTimeout) {
                        state = STATE_ONE_FINGER;
                        releaseHeldEvents();
                    }
                    return;
                }
                dispatch(event);
                return;
            case MotionEvent.ACTION_CANCEL:
                // A gesture cancelled before it was decided leaves no trace.
                if (state == STATE_UNDECIDED) {
                    dropHeldEvents();
                    state = STATE_NONE;
                    return;
                }
                dispatch(event);
                state = STATE_NONE;
                return;
            case MotionEvent.ACTION_UP:
                if (state == STATE_UNDECIDED) {
                    state = STATE_ONE_FINGER;
                    releaseHeldEvents();
                }
                dispatch(event);
                state = STATE_NONE;
                return;
            default:
                // Other pointers going up matter only to a two-finger gesture.
                if (state == STATE_TWO_FINGERS) listener.onTwoFingers(event);
        }
    }

    private void dispatch(MotionEvent event) {
        if (state == STATE_ONE_FINGER) listener.onOneFinger(event);
        else if (state == STATE_TWO_FINGERS) listener.onTwoFingers(event);
    }

    private void releaseHeldEvents() {
        for (MotionEvent held : heldEvents) dispatch(held);
        dropHeldEvents();
    }

    private void dropHeldEvents() {
        for (MotionEvent held : heldEvents) held.recycle();
        heldEvents.clear();
    }
}
