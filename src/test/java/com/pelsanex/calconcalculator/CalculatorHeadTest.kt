/*
 * Drives the floating head end to end under Robolectric: the launcher activity starts the service,
 * synthetic touches go straight to the head's ImageView, and the main looper is advanced so glides
 * settle before positions are read. The later tests build a head around a recording listener and
 * check which listener calls a gesture makes. JUnit makes a new instance per test, so service,
 * calls and recordingHead never carry over.
 */
package com.pelsanex.calconcalculator

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.pelsanex.calconcalculator.calculatorHead.CalculatorHead
import com.pelsanex.calconcalculator.calculatorHead.CalculatorHeadService
import com.pelsanex.significant_figures_calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

// Robolectric's default screen: 320x470 px at density 1, so the head is 58 px square.
@RunWith(RobolectricTestRunner::class)
class CalculatorHeadTest {
    private lateinit var service: ServiceController<CalculatorHeadService>
    /**
     * A getter, so each read asks the application again; the service's head windows show up
     * through it.
     */
    private val windowManager get() =
        RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Only ImageView windows count as heads, so single() fails if no head or more than one is
     * added.
     */
    private val heads get() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<ImageView>()

    // Taps the launcher icon with overlays allowed and returns the head it shows.
    private fun start(): View {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is built from the intent MainActivity actually started and is only created,
        // never given a start command, so onCreate alone puts up the head.
        service = Robolectric.buildService(CalculatorHeadService::class.java, shadowOf(activity).nextStartedService).create()
        idle()
        return heads.single()
    }

    /**
     * Advances the main looper's clock, 400 ms by default; the tests read settled positions right
     * after it.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(head: View, action: Int, x: Int, y: Int) =
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    private fun tap(head: View) {
        touch(head, MotionEvent.ACTION_DOWN, 5, 5)
        touch(head, MotionEvent.ACTION_UP, 5, 5)
        idle()
    }

    // Moves the window to x, y (the finger goes down on the window's own corner).
    private fun drag(head: View, x: Int, y: Int, release: Boolean = true) {
        val params = head.layoutParams as WindowManager.LayoutParams
        touch(head, MotionEvent.ACTION_DOWN, params.x, params.y)
        touch(head, MotionEvent.ACTION_MOVE, x, y)
        if (release) touch(head, MotionEvent.ACTION_UP, x, y)
    }

    // Where the head shows: the window's x plus the view's translation, and the window's y.
    private fun place(head: View) = (head.layoutParams as WindowManager.LayoutParams).let {
        listOf(it.x + head.translationX.toInt(), it.y)
    }

    @Test
    fun startShowsHeadWhenOverlaysAllowed() {
        val head = start() as ImageView
        val params = head.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertEquals(listOf(58, 58), listOf(head.width, head.height))
        assertEquals(R.drawable.bubble_button, shadowOf(head.drawable).createdFromResId)
    }

    @Test
    fun startWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).nextStartedService)
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals("package:" + activity.packageName, asked.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapExpandsHeadToTopRightCorner() {
        val head = start()
        tap(head)
        // Expanded, the head shows at 233, 29, which is 87 px in from the right edge.
        assertEquals(listOf(320 - 87, 29), place(head))
    }

    @Test
    fun tapOnExpandedHeadCollapsesToRestingSpot() {
        val head = start()
        tap(head)
        tap(head)
        // Collapsing lands at 272, 30, leaving 10 of the head's 58 px past the right edge (272 +
        // 58 = 330).
        assertEquals(listOf(320 - 48, 30), place(head))
    }

    @Test
    fun dragMovesHeadAndReleaseSnapsToNearerEdgeWithOvershoot() {
        val head = start()
        drag(head, 300, 200, release = false)
        assertEquals(listOf(300, 200), place(head))
        // Since place adds translationX, the window itself stopped at 262 = 320 − 58, its last
        // fully visible x, and the 38 px translation carries the rest.
        assertEquals(38f, head.translationX)
        // Frames then run only as the clock moves, so the glide can be watched.
        ShadowChoreographer.setPaused(true)
        touch(head, MotionEvent.ACTION_UP, 300, 200)
        var farthest = 0
        // Twenty 20 ms steps cover 400 ms, and keeping the largest x catches any pass beyond the
        // resting spot.
        repeat(20) { idle(20); farthest = maxOf(farthest, place(head)[0]) }
        ShadowChoreographer.setPaused(false)
        // Passing 272 on the way is the overshoot; the end point keeps the dragged y of 200.
        assertTrue(farthest > 320 - 48)
        assertEquals(listOf(320 - 48, 200), place(head))
        tap(head)
        tap(head)
        // Expanding and collapsing again returns to 272, 200, so the resting spot follows the last
        // drag.
        assertEquals(listOf(320 - 48, 200), place(head))
    }

    @Test
    fun dragIntoBottomMiddleDismissesHead() {
        val head = start()
        drag(head, 150, 390, release = false)
        idle()
        // Held over the bottom middle, the head is pulled to 131, 354: its 29 px half-width puts
        // its centre on x 160.
        assertEquals(listOf(160 - 29, 470 - 116), place(head))
        touch(head, MotionEvent.ACTION_UP, 150, 390)
        // Robolectric only records stopSelf, so the test destroys the service itself before
        // checking the window is gone.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(heads.isEmpty())
    }

    @Test
    fun dragWhileExpandedSnapsBackToCorner() {
        val head = start()
        tap(head)
        drag(head, 133, 129, release = false)
        assertEquals(listOf(133, 129), place(head))
        touch(head, MotionEvent.ACTION_UP, 133, 129)
        idle()
        // Release sends it back to the expanded corner rather than snapping to an edge.
        assertEquals(listOf(320 - 87, 29), place(head))
    }

    // The rules the gestures rest on, seen by a listener that records what the head calls.
    private val calls = mutableListOf<String>()
    /**
     * Each listener call is appended to calls as a short string, in the order the head makes it.
     */
    private val recorder = object : CalculatorHead.HeadListener {
        override fun onDismiss() { calls += "dismiss" }
        override fun onTap() { calls += "tap" }
        override fun onTapExpanded() { calls += "tapExpanded" }
        override fun setDragging(dragging: Boolean) { calls += "dragging $dragging" }
    }

    private lateinit var recordingHead: CalculatorHead

    private fun recordedHead(): View {
        // Built on the application context with no service, so gestures reach only recorder.
        recordingHead = CalculatorHead(RuntimeEnvironment.getApplication(), windowManager, recorder)
        idle()
        return heads.single()
    }

    @Test
    fun tapIsShortAndSmall() {
        val head = recordedHead()
        // Each pair is an up point after a down at 0, 0; only 19, 9 counts as a tap, so 20 px
        // across or 10 px down already breaks one.
        for ((x, y) in listOf(19 to 9, 20 to 0, 0 to 10)) {
            touch(head, MotionEvent.ACTION_DOWN, 0, 0)
            touch(head, MotionEvent.ACTION_UP, x, y)
        }
        touch(head, MotionEvent.ACTION_DOWN, 0, 0)
        // A 300 ms hold at the same point must not count as a tap either.
        Thread.sleep(300)
        touch(head, MotionEvent.ACTION_UP, 0, 0)
        assertEquals(listOf("tap"), calls)
    }

    @Test
    fun releaseOnLeftHalfRestsPastLeftEdge() {
        val head = recordedHead()
        // Released at x 100, left of the middle at 160, the head rests at -9, 9 px past the left
        // edge.
        drag(head, 100, 50)
        idle()
        assertEquals(listOf(-9, 50), place(head))
    }

    @Test
    fun dismissZoneIsOnlyBottomMiddle() {
        val head = recordedHead()
        // Releases at x 100 or 220 on y 400, or at y 300 on x 150, all fall outside the zone that
        // 150, 390 falls in.
        for ((x, y) in listOf(100 to 400, 220 to 400, 150 to 300)) drag(head, x, y)
        assertFalse("dismiss" in calls)
    }

    @Test
    fun draggingExpandedHeadReportsDragThenRelease() {
        val head = recordedHead()
        recordingHead.setExpanded(true)
        idle()
        drag(head, 100, 100)
        // setExpanded makes no listener call; the drag and release report false first, then true,
        // and no tap.
        assertEquals(listOf("dragging false", "dragging true"), calls)
    }
}
