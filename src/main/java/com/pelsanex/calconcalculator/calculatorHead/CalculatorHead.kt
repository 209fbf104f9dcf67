/*
 * Shows a draggable round button in a system overlay window and reports taps, dismissal and drag
 * state to a HeadListener. onTouch moves the window directly while a finger drags it. On release
 * it either dismisses, reports a tap, or animates the head to a screen edge through animateTo.
 * Each animation frame goes through updatePosition, which splits a position between window
 * coordinates and view translation so the head can sit partly off-screen. snapX and snapY hold the
 * resting spot that a collapsed head returns to, and destroy removes the window and recycles the
 * velocity tracker.
 */
package com.pelsanex.calconcalculator.calculatorHead

import android.animation.Animator
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import com.pelsanex.calconcalculator.utils.DpConverter
import com.pelsanex.significant_figures_calculator.R
import kotlin.math.abs

class CalculatorHead (context: Context, private val windowManager: WindowManager,  private val listener: HeadListener)
    :
    View.OnTouchListener {
    /**
     * The expanded flag picks onTapExpanded over onTap. setDragging receives false on every move
     * and true when an expanded head is released after a drag.
     */
    interface HeadListener{
        fun onDismiss()
        fun onTap()
        fun onTapExpanded()
        fun setDragging(dragging: Boolean)
    }


    private val headView: ImageView
    private val layoutParams: WindowManager.LayoutParams
    private val screenWidth: Int by lazy {
        context.resources.displayMetrics.widthPixels
    }
    private val screenHeight: Int by lazy {
        context.resources.displayMetrics.heightPixels
    }
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var touchStartX: Float = 0.0f
    private var touchStartY: Float = 0.0f
    private var animator: ValueAnimator? = null

    private val velocityTracker: VelocityTracker

    /**
     * Starts with five sixths of a 58dp head visible at the right edge, 30dp down, and is replaced
     * after each drag of a collapsed head.
     */
    private var snapX: Int
    private var snapY: Int
    private var touchDownTime: Long = 0
    private var expanded: Boolean = false

    init {
        this.headView = ImageView(context).apply {
            setImageResource(R.drawable.bubble_button)
            setOnTouchListener(this@CalculatorHead)
        }

        // The size is 58dp in pixels; for example, a density of 2.0 gives a 116 px square window.
        val headSize = (58 * context.resources.displayMetrics.density).toInt()

        layoutParams = WindowManager.LayoutParams(
            headSize,
            headSize,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Anchoring at top-left makes layoutParams.x and y measured from the same origin as
            // the raw touch coordinates.
            gravity = Gravity.TOP or Gravity.START
        }

        windowManager.addView(this.headView, layoutParams)
        velocityTracker = VelocityTracker.obtain()

        snapX = screenWidth - DpConverter.dpToPx(58) * 5 / 6
        snapY = DpConverter.dpToPx(30)
    }

    /**
     * Expanding parks the head near the top-right corner, and collapsing animates it back to the
     * stored snap position.
     */
    fun setExpanded(expanded: Boolean) {
        if (expanded)
            snapToEdge()
        else
            animateTo(snapX, snapY)
        this.expanded = expanded

    }

    private fun snapToEdge() {
        // With a 116 px head on a 1080 px screen the target is x = 1080 - 174 = 906 and y = 58.
        val y = (headView.width * 0.5).toInt()
        val x = screenWidth - (headView.width * 1.5).toInt()

        // The top-right corner, half a head down.
        animateTo(x, y)

    }

    private fun animateTo(endX: Int, endY: Int) {
        val startX = layoutParams.x
        val startY = layoutParams.y

        val evaluator = FloatEvaluator()

        // Cancelling first keeps a single animator writing the position; its cancel callback nulls
        // the field before the new one is assigned.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            // The overshoot runs past the target and settles back, so frames can land beyond the
            // screen edges.
            interpolator = OvershootInterpolator(3.0f)

            addUpdateListener { animation ->
                val x = evaluator.evaluate(animation.animatedValue as Float, startX, endX).toInt()
                val y = evaluator.evaluate(animation.animatedValue as Float, startY, endY).toInt()
                updatePosition(x, y)

            }
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // A null animator tells ACTION_MOVE that no animation is currently running.
                    animator = null
                }

                override fun onAnimationCancel(animation: Animator?) {
                    animator = null
                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })

            start()
        }
    }

    // Positions past the screen edges are shown by translating the view instead of moving the window.
    private fun updatePosition(x: Int, y: Int) {
        // For example, x = -20 keeps the window at 0 and shifts the view 20 px left. With a width
        // of 116, a screen of 1080 and x = 1000, the window sits at 964 and the view shifts 36 px
        // right.
        if (x < 0) {
            headView.translationX = x.toFloat()
            layoutParams.x = 0
        } else {
            if (headView.width + x > screenWidth) {
                headView.translationX = (x + headView.width - screenWidth).toFloat()
                layoutParams.x = screenWidth - headView.width
            } else {
                headView.translationX = 0f
                layoutParams.x = x
            }
        }
        layoutParams.y = y
        // Exceptions are printed and swallowed, so a failed update does not stop the animation or
        // touch handling.
        try {
            windowManager.updateViewLayout(headView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    fun destroy() {
        windowManager.removeView(headView)
        velocityTracker.recycle()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Later positions are offsets of the raw finger position from these starting
                // values.
                initialX = layoutParams.x
                initialY = layoutParams.y
                touchStartX = event.rawX
                touchStartY = event.rawY
                touchDownTime = System.currentTimeMillis()
                // Clearing the tracker makes its samples cover only this gesture.
                velocityTracker.clear()
                velocityTracker.addMovement(event)
            }

            MotionEvent.ACTION_UP -> {
                val x = initialX + (event.rawX - touchStartX).toInt()
                val y = initialY + (event.rawY - touchStartY).toInt()

                // The bottom-middle area of the screen acts as the dismiss zone.
                if (y > screenHeight * 2 / 3 && x > screenWidth / 3 && x < screenWidth * 2 / 3) {
                    listener.onDismiss()
                } else {
                    val moveTime = System.currentTimeMillis() - touchDownTime
                    // A tap means under 300 ms, with less than 20 px of horizontal and 10 px of
                    // vertical movement.
                    if (moveTime < 300 && abs(event.rawX - touchStartX) < 20 && abs(event.rawY - touchStartY) < 10) {
                        if (expanded)
                            listener.onTapExpanded()
                        else
                            listener.onTap()
                    } else {
                        if (!expanded) {
                            Log.d("Calculator head", "Velocity was: ${velocityTracker.xVelocity}")

                            val endX: Int
                            // With a 116 px head, a release on the right half targets 1080 - 96 =
                            // 984, and one on the left half targets -19, hiding a sixth of the
                            // head.
                            if (x > screenWidth / 2) {
                                endX = screenWidth - headView.width * 5 / 6
                            } else {
                                endX = -headView.width * 1 / 6
                            }
                            animateTo(endX, layoutParams.y)
                            // The target is stored rather than the current position, so
                            // setExpanded(false) returns the head to this edge.
                            snapX = endX
                            snapY = layoutParams.y
                        } else {
                            // Dragging an expanded head and releasing it sends it back to the
                            // corner.
                            listener.setDragging(true)
                            snapToEdge()
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker.addMovement(event)
                val x = initialX + (event.rawX - touchStartX).toInt()
                val y = initialY + (event.rawY - touchStartY).toInt()

                listener.setDragging(false)
                if (y > screenHeight * 2 / 3 && x > screenWidth / 3 && x < screenWidth * 2 / 3) {
                    // Entering the dismiss zone pulls the head to bottom centre once; further
                    // moves inside the zone are ignored while that runs.
                    if (animator == null) {
                        animateTo(
                            screenWidth / 2 - headView.width / 2,
                            screenHeight - headView.width * 2
                        )
                    }
                } else {
                    // Leaving the zone cancels any pull so the head follows the finger again.
                    animator?.cancel()
                    updatePosition(x, y)
                }
            }

            else -> return false
        }
        // Down, up and move events are consumed; other actions fall through unhandled.
        return true
    }
}
