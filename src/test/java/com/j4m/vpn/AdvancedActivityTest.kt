/*
 * Robolectric tests of the advanced screen and of LogBus. The config editor starts from
 * DEFAULT_CONFIG when nothing is stored. Saving stores the trimmed text and shows a toast, and the
 * toolbar's back arrow finishes the activity. The log view picks up new LogBus lines while the
 * screen is shown. LogBus keeps only the newest 300 lines.
 */
package com.j4m.vpn

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdvancedActivityTest {

    /**
     * ConfigStore(app) opens the same SharedPreferences file that the activity writes, so saved
     * values can be read back here.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun editorSavesTheTrimmedConfigAndTheBackArrowCloses() {
        val activity = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        val editor = activity.findViewById<EditText>(R.id.configInput)
        assertEquals(ConfigStore.DEFAULT_CONFIG, editor.text.toString())

        // The leading spaces and trailing newline must be gone from the stored value.
        editor.setText("  {\"inbounds\": []}\n")
        activity.findViewById<View>(R.id.saveConfigButton).performClick()
        assertEquals("{\"inbounds\": []}", ConfigStore(app).getConfigJson())
        assertEquals(app.getString(R.string.config_saved), ShadowToast.getTextOfLatestToast())
        // The saved config is what makes a fresh MainActivity open on its main group instead of
        // onboarding.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainGroup).visibility)

        // The navigation arrow has no id in the app's layout, so it is found as the toolbar's
        // first ImageButton child.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logIsRedrawnWhileTheScreenIsVisible() {
        // LogBus is shared by every test in the process, so earlier lines are cleared first.
        LogBus.clear()
        LogBus.add("first line")
        val activity = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        val log = activity.findViewById<TextView>(R.id.logText)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("first line", log.text.toString())

        LogBus.add("second line")
        // Advancing the main looper's clock by 500 ms must be enough for the view to show the line
        // added after the first draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("first line\nsecond line", log.text.toString())
    }

    @Test
    fun logKeepsTheNewest300Lines() {
        LogBus.clear()
        repeat(301) { LogBus.add("line $it") }
        val lines = LogBus.text().lines()
        assertEquals(300, lines.size)
        assertEquals("line 1", lines.first())
    }
}
