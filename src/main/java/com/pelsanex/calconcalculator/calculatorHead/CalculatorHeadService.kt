/*
 * Owns one CalculatorHead for the service's life and serves as its listener. The head is built in
 * onCreate and destroyed in onDestroy, and a dismiss gesture stops the service, which leads to
 * that teardown. Taps flip the head between collapsed and expanded.
 */
package com.pelsanex.calconcalculator.calculatorHead

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.WindowManager

// Keeps the floating head alive over other apps and answers its gestures.
class CalculatorHeadService : Service(), CalculatorHead.HeadListener {
    private lateinit var calculatorHead: CalculatorHead

    override fun onCreate() {
        super.onCreate()
        calculatorHead = CalculatorHead(this, getSystemService(WINDOW_SERVICE) as WindowManager, this)
    }

    override fun onDestroy() {
        calculatorHead.destroy()
        super.onDestroy()
    }

    /**
     * Only started, never bound: binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDismiss() = stopSelf()

    override fun onTap() = calculatorHead.setExpanded(true)

    override fun onTapExpanded() = calculatorHead.setExpanded(false)

    // No calculator panel lives in these files, so there is nothing to move or hide.
    override fun setDragging(dragging: Boolean) {
    }
}
