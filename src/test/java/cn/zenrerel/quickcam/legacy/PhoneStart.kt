package cn.zenrerel.quickcam.legacy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity as the phone does, on the car's hotspot, and prints the texts
 * that its first screen shows. Run by the README's start command; surefire's default includes
 * leave it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test fun start() {
        Phone.onCarHotspot()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        println("== ${activity.title} ==")
        show(activity.findViewById<ViewFlipper>(R.id.flipper).currentView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println("${v.javaClass.simpleName}: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
