package cn.zenrerel.quickcam.legacy

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun modeChoiceIsShownAndRemembered() {
        val first = Robolectric.setupActivity(MainActivity::class.java)
        first.findViewById<Button>(R.id.btnModeFull).performClick()
        val again = Robolectric.setupActivity(MainActivity::class.java)
        val full = again.findViewById<Button>(R.id.btnModeFull)
        assertSame(again.getDrawable(R.drawable.bg_btn_active)!!.constantState, full.background.constantState)
        assertEquals(Typeface.BOLD, full.typeface.style)
        assertEquals(Typeface.NORMAL, again.findViewById<Button>(R.id.btnModeCtrl).typeface?.style ?: Typeface.NORMAL)
        assertFalse(again.getSharedPreferences("legacy", Context.MODE_PRIVATE).getBoolean("controlOnly", true))
    }
}
