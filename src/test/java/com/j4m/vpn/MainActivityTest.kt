/*
 * Robolectric tests of MainActivity's first screens, its share and settings buttons, and its
 * report of the previous run. start() builds a new activity each time, so each call re-reads the
 * stored config. The last test fills the two files the activity reads at start, and checks that
 * their text reaches LogBus and that both files are cleared.
 */
package com.j4m.vpn

import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so the screen is shown as it
     * would be at launch.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startShowsOnboardingUntilAConfigIsStored() {
        val onboarding = start()
        assertEquals(View.VISIBLE, onboarding.findViewById<View>(R.id.onboardingGroup).visibility)
        assertEquals(View.GONE, onboarding.findViewById<View>(R.id.mainGroup).visibility)

        // With a config stored, the next start must show the main group instead of onboarding.
        ConfigStore(app).setConfigJson(ConfigStore.DEFAULT_CONFIG)
        val main = start()
        assertEquals(View.GONE, main.findViewById<View>(R.id.onboardingGroup).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainGroup).visibility)
    }

    @Test
    fun shareAppOpensTheChooserWithTheShareMessage() {
        val activity = start()
        activity.findViewById<View>(R.id.shareAppButton).performClick()

        // The button opens a chooser, and the send intent carries the message.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(app.getString(R.string.share_app_message), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsOpensTheAdvancedScreen() {
        val activity = start()
        activity.findViewById<View>(R.id.settingsButton).performClick()

        assertEquals(
            AdvancedActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className,
        )
    }

    @Test
    fun previousRunsCrashAndStderrGoIntoTheLogAndAreCleared() {
        LogBus.clear()
        // A stderr.log in cacheDir plays the native error output of the previous run.
        val stderr = File(app.cacheDir, "stderr.log")
        stderr.writeText("first\nlast native line\n")
        // The uncaught exception reaches J4mApplication's handler, which writes java_crash.log.
        // join() waits for that write before the check.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val crash = File(app.filesDir, "java_crash.log")
        assertTrue(crash.exists())

        start()
        // The report is not finished within start(), so the test polls until the crash file has
        // been deleted.
        waitUntil { !crash.exists() }
        val log = LogBus.text()
        assertTrue(log, log.contains("── previous run: native stderr ──\nfirst\nlast native line"))
        assertTrue(log, log.contains("── previous run: java crash ──\njava.lang.IllegalStateException: boom"))
        // Length 0 means stderr.log was left empty or removed, so its lines are not reported
        // again.
        assertEquals(0L, stderr.length())
    }
}
