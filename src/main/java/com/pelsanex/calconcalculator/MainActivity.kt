/*
 * Launcher entry that decides once per creation, from the overlay permission, whether to start the
 * head's service or open the settings screen for this package.
 */
package com.pelsanex.calconcalculator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.pelsanex.calconcalculator.calculatorHead.CalculatorHeadService

// Shows no window: starts the head's service, or asks for the overlay permission first.
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Settings.canDrawOverlays(this))
            startService(Intent(this, CalculatorHeadService::class.java))
        else
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        // Finishes either way, so a newly granted permission needs another launch.
        finish()
    }
}
