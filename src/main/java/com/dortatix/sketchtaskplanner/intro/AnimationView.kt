/*
 * Plays linear animations of a Rive artboard on a canvas and turns touch gestures into browse
 * commands. The owner supplies an artboard with changeClip and then picks the "enter" or "exit"
 * animation. Each frame measures the time since the last frame, advances the animations and the
 * artboard by that amount, and requests another frame while isPlaying is true. The end of the
 * first animation and any taps or flings are reported through the two callback interfaces, which
 * must be set before frames or touches arrive.
 */
package com.dortatix.sketchtaskplanner.intro

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import app.rive.runtime.kotlin.AABB
import app.rive.runtime.kotlin.Alignment
import app.rive.runtime.kotlin.Artboard
import app.rive.runtime.kotlin.Fit
import app.rive.runtime.kotlin.LinearAnimationInstance
import app.rive.runtime.kotlin.Renderer

class AnimationView(c: Context, attrs: AttributeSet? = null) : View(c, attrs), GestureDetector.OnGestureListener {
    private lateinit var artboard: Artboard
    /**
     * Turning playback on resets lastTime, so the first new frame does not advance by the whole
     * paused gap. Turning it off, even when it is already off, rewinds every current animation to
     * time zero, and redraw then stops requesting frames.
     */
    var isPlaying = true
        set(value) {
            if (value != field) {
                field = value
                if (value) {
                    lastTime = System.currentTimeMillis()
                    invalidate()
                }
            }
            if (!value) {
                for (animationInstance: LinearAnimationInstance in animationInstances) {
                    animationInstance.time(0f)
                }
            }
        }
    var renderer: Renderer = Renderer()

    private val animationInstances = ArrayList<LinearAnimationInstance>()
    private var lastTime: Long = 0
    lateinit var targetBounds: AABB
    private val mDetector: GestureDetectorCompat = GestureDetectorCompat(c, this)
    lateinit var tapCallback: BrowseCallback
    lateinit var animationFinishedCallback: SimpleCallback
    /**
     * Makes the finished callback fire only once per animation; the enter and exit methods reset
     * it.
     */
    var animationFinished: Boolean = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastTime = System.currentTimeMillis()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        redraw(canvas)
    }

    fun redraw(canvas: Canvas) {
        // targetBounds must also be set by onSizeChanged before an artboard is drawn.
        if (!this::artboard.isInitialized) return

        // Calculate elapsed time for this frame.
        val currentTime = System.currentTimeMillis()
        // A gap of 16 ms gives an elapsed time of 0.016 seconds.
        val elapsed: Float = (currentTime - lastTime) / 1000.0f
        lastTime = currentTime

        renderer.setCanvas(canvas)
        renderer.align(Fit.CONTAIN, Alignment.CENTER, targetBounds, artboard.bounds())


        // Only first animator takes care of animation finished callback
        if (animationInstances.size > 0) {
            val animationInstance = animationInstances[0]
            // The time is scaled by 60 before it is compared with duration. For example, a time of
            // 2.5 gives 150, which counts as finished for any duration of 150 or less. The check
            // runs before this frame advances the animation.
            val time = animationInstance.time() * 60
            if (time >= animationInstance.animation.duration && !animationFinished) {
                animationFinished = true
                animationFinishedCallback.action()
            }
        }


        // Actually advance and apply the animation in the Rive Artboard.
        for (animationInstance: LinearAnimationInstance in animationInstances) {
            animationInstance.advance(elapsed)
            animationInstance.apply(artboard, 1f)
        }
        canvas.save()

        // Advance and draw the artboard.
        artboard.advance(elapsed)
        artboard.draw(renderer)
        canvas.restore()

        if (isPlaying)
            invalidate()
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        targetBounds = AABB(w, h)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (this::artboard.isInitialized)
            renderer.cleanup()
    }

    fun stopEverything() {
        animationInstances.clear()
        isPlaying = false
    }

    /**
     * Must run before the enter or exit methods, because they read the lateinit artboard. Old
     * instances come from the previous artboard and are dropped. lastTime is reset so the new clip
     * starts with no elapsed time.
     */
    fun changeClip(newArtboard: Artboard) {
        animationInstances.clear()
        artboard = newArtboard
        lastTime = System.currentTimeMillis()

        invalidate()
    }

    fun enterAnimationStart() {
        animationInstances.clear()
        animationInstances.add(
            LinearAnimationInstance(artboard.animation("enter"))
        )
        animationFinished = false
        isPlaying = true

        invalidate()
    }

    fun enterAnimationLoadEnd() {
        animationInstances.clear()
        val instance = LinearAnimationInstance(artboard.animation("enter"))
        // Because the check in redraw compares time() times 60 with duration, a clip loaded at its
        // end can report finished at once; the activity marks such steps finished beforehand.
        instance.time(instance.animation.duration) // set time to the end of the animation
        animationInstances.add(instance)
        animationFinished = false
        isPlaying = true

        invalidate()
    }

    fun exitAnimation() {
        animationInstances.clear()
        animationInstances.add(
            LinearAnimationInstance(artboard.animation("exit"))
        )
        animationFinished = false
        isPlaying = true

        invalidate()
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (mDetector.onTouchEvent(event)) true else super.onTouchEvent(event)
    }

    /**
     * Returning true claims the gesture, so the detector goes on to report taps and flings.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        tapCallback.forward()
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // velocityX is in pixels per second and is compared with the width in pixels. With a width
        // of 1080, a fling at 1500 calls back, a fling at -1500 calls fastForward, and slower
        // flings do neither.
        if (width < velocityX) {
            tapCallback.back()
        } else if (velocityX < -width) {
            tapCallback.fastForward()
        }
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }


    interface BrowseCallback {
        fun forward()
        fun fastForward()
        fun back()
    }
    interface SimpleCallback {
        fun action()
    }

}
