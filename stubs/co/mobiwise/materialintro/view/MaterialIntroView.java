// Stand-in for the outside library co.mobiwise.materialintro (MaterialIntroView), which no package
// registry serves. Written for this project from its callers (ui.Tutorial); not the library's code.
package co.mobiwise.materialintro.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * A one-step tutorial overlay added over the activity's decor view: a mask in the mask colour
 * with a hole around the target, a box with an icon and the info text, and an optional Skip
 * button. A touch dismisses it (anywhere with dismissOnTouch, on the target with performClick,
 * which then clicks the target). The listener is called once with the usage id, and a usage id
 * dismissed this way is remembered, so the step does not show again until
 * PreferencesManager.resetAll; nor does a step show twice at once. Skip closes it without remembering the id.
 */
public class MaterialIntroView extends FrameLayout {
    private static final int FOCUS_PADDING_DP = 8;
    private static final int MARGIN_DP = 16;

    private final Activity activity;
    private final PreferencesManager preferencesManager;

    private String usageId;
    private View target;
    private boolean performClick;
    private MaterialIntroListener listener;
    private MaterialIntroListener skipListener;
    private boolean dotAnimation;
    private boolean dismissOnTouch;
    private ShapeType shape = ShapeType.CIRCLE;
    private int maskColor = 0xB0000000;

    private final LinearLayout infoBox;
    private final ImageView iconView;
    private final TextView infoTextView;

    /** Focus area around the target, in this view's coordinates. */
    private final RectF focusRect = new RectF();
    private final Path maskPath = new Path();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator dotAnimator;
    private float dotPhase;
    private boolean closed;

    private MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        preferencesManager = new PreferencesManager(activity);
        setWillNotDraw(false);
        maskPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.WHITE);

        infoBox = new LinearLayout(activity);
        infoBox.setOrientation(LinearLayout.HORIZONTAL);
        infoBox.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(MARGIN_DP);
        infoBox.setPadding(padding, padding, padding, padding);
        GradientDrawable boxBackground = new GradientDrawable();
        boxBackground.setColor(Color.WHITE);
        boxBackground.setCornerRadius(dp(8));
        infoBox.setBackground(boxBackground);

        iconView = new ImageView(activity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        iconParams.setMarginEnd(padding);
        infoBox.addView(iconView, iconParams);

        infoTextView = new TextView(activity);
        infoTextView.setTextColor(Color.BLACK);
        infoTextView.setTextSize(16);
        infoBox.addView(infoTextView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LayoutParams boxParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.leftMargin = padding;
        boxParams.rightMargin = padding;
        addView(infoBox, boxParams);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void show() {
        if (preferencesManager.isDisplayed(usageId)) {
            return;
        }
        // A step asked for again while it is still showing is not shown twice.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decorView.getChildCount(); i++) {
            View shown = decorView.getChildAt(i);
            if (shown instanceof MaterialIntroView && usageId.equals(((MaterialIntroView) shown).usageId)) {
                return;
            }
        }
        if (skipListener != null) {
            Button skipButton = new Button(activity);
            skipButton.setText("Skip");
            skipButton.setOnClickListener(v -> close(skipListener, false, false));
            LayoutParams skipParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            skipParams.setMargins(dp(MARGIN_DP), dp(MARGIN_DP), dp(MARGIN_DP), dp(48));
            addView(skipButton, skipParams);
        }
        decorView.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (dotAnimation) {
            dotAnimator = ValueAnimator.ofFloat(0f, 1f);
            dotAnimator.setDuration(1000);
            dotAnimator.setRepeatCount(ValueAnimator.INFINITE);
            dotAnimator.setRepeatMode(ValueAnimator.REVERSE);
            dotAnimator.addUpdateListener(animation -> {
                dotPhase = (float) animation.getAnimatedValue();
                invalidate();
            });
            dotAnimator.start();
        }
    }

    /**
     * The focus covers the whole target (Focus.ALL), centred on it (FocusGravity.CENTER), plus
     * a small padding.
     */
    private void updateFocus() {
        int[] overlayLocation = new int[2];
        int[] targetLocation = new int[2];
        getLocationInWindow(overlayLocation);
        target.getLocationInWindow(targetLocation);
        float left = targetLocation[0] - overlayLocation[0];
        float top = targetLocation[1] - overlayLocation[1];
        focusRect.set(left, top, left + target.getWidth(), top + target.getHeight());
        float padding = dp(FOCUS_PADDING_DP);
        if (shape == ShapeType.CIRCLE) {
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + padding;
            float cx = focusRect.centerX();
            float cy = focusRect.centerY();
            focusRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        } else {
            focusRect.inset(-padding, -padding);
        }
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (shape == ShapeType.CIRCLE) {
            maskPath.addCircle(focusRect.centerX(), focusRect.centerY(), focusRect.width() / 2f,
                    Path.Direction.CW);
        } else {
            maskPath.addRoundRect(focusRect, padding, padding, Path.Direction.CW);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateFocus();
        // The info box goes below the focus when the target is in the upper half, else above it.
        int margin = dp(MARGIN_DP);
        int boxHeight = infoBox.getMeasuredHeight();
        int boxTop;
        if (focusRect.centerY() < getHeight() / 2f) {
            boxTop = (int) focusRect.bottom + margin;
        } else {
            boxTop = (int) focusRect.top - margin - boxHeight;
        }
        infoBox.layout(infoBox.getLeft(), boxTop, infoBox.getRight(), boxTop + boxHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        maskPaint.setColor(maskColor);
        canvas.drawPath(maskPath, maskPaint);
        if (dotAnimation) {
            float radius = dp(6) + dp(6) * dotPhase;
            dotPaint.setAlpha(Math.round(255 * (1f - 0.5f * dotPhase)));
            canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius, dotPaint);
        }
        super.dispatchDraw(canvas);
    }

    private boolean inFocus(float x, float y) {
        if (shape == ShapeType.CIRCLE) {
            float dx = x - focusRect.centerX();
            float dy = y - focusRect.centerY();
            float radius = focusRect.width() / 2f;
            return dx * dx + dy * dy <= radius * radius;
        }
        return focusRect.contains(x, y);
    }

    /**
     * Takes every touch, so nothing under the overlay reacts except through performClick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean onTarget = inFocus(event.getX(), event.getY());
            if (dismissOnTouch || (performClick && onTarget)) {
                close(listener, true, performClick && onTarget);
            }
        }
        return true;
    }

    /**
     * Closes the overlay once. remember stores the usage id before the listener runs, so a
     * listener that calls resetAll clears it too.
     */
    private void close(MaterialIntroListener closeListener, boolean remember, boolean clickTarget) {
        if (closed) {
            return;
        }
        closed = true;
        if (remember) {
            preferencesManager.setDisplayed(usageId);
        }
        if (dotAnimator != null) {
            dotAnimator.cancel();
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (clickTarget) {
            target.performClick();
        }
        if (closeListener != null) {
            closeListener.onIntroDone(usageId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dotAnimator != null) {
            dotAnimator.cancel();
        }
    }

    public static class Builder {
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            view = new MaterialIntroView(activity);
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public Builder setInfoText(String infoText) {
            view.infoTextView.setText(infoText);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public Builder enableDotAnimation(boolean dotAnimation) {
            view.dotAnimation = dotAnimation;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setShape(ShapeType shape) {
            view.shape = shape;
            return this;
        }

        public Builder setIcon(int iconRes) {
            view.iconView.setImageResource(iconRes);
            return this;
        }

        public Builder setMaskColor(int maskColor) {
            view.maskColor = maskColor;
            return this;
        }

        // The app asks only for CENTER, ALL and no fade, which is how every overlay is shown.
        public Builder setFocusGravity(FocusGravity focusGravity) {
            // This stub ignores the setting, so the hole is always centred on the target; the
            // library's FocusGravity also has LEFT and RIGHT, which shift the focus to that side
            // of the target.
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            // This stub ignores the setting, so the hole always takes in the whole target; in the
            // library Focus.MINIMUM and NORMAL give a smaller hole than ALL.
            return this;
        }

        public Builder enableFadeAnimation(boolean fadeAnimation) {
            // This stub ignores the setting, so the overlay appears at once; in the library, true
            // fades it in when it is shown.
            return this;
        }

        public Builder setSkipButton(MaterialIntroListener skipListener) {
            view.skipListener = skipListener;
            return this;
        }

        public void show() {
            view.show();
        }
    }
}
