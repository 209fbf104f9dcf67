/*
 * Multiplies dp by the system density and truncates: 23 dp at 2.5 gives 57 px.
 */
package com.pelsanex.calconcalculator.utils

import android.content.res.Resources

object DpConverter {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
