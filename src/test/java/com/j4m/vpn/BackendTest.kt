/*
 * Runs redeem and invite-a-friend flows against a Python invite backend that is started once for
 * the whole class. The backend hands out DEFAULT_CONFIG and accepts the invite codes friend1,
 * friend2 and friend3. Its URL is read from its first output line and published in the
 * j4m.backend.url property, and the app reaches the backend through that property. The backend
 * outlives each test, so a code redeemed in one test stays used in the others. For that reason
 * each test that completes a redeem uses its own code.
 */
package com.j4m.vpn

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Redeem and invite-a-friend against the invite backend's stand-in (stubs/invite_backend.py). */
@RunWith(RobolectricTestRunner::class)
class BackendTest {

    companion object {
        /**
         * Set in startBackend before any test runs.
         */
        private lateinit var backend: Process

        @BeforeClass @JvmStatic
        fun startBackend() {
            // The temporary file gives the backend the config it returns. Tests then expect each
            // redeem to yield exactly DEFAULT_CONFIG.
            val config = File.createTempFile("config", ".json").apply { writeText(ConfigStore.DEFAULT_CONFIG) }
            // The backend's error output is inherited, so its failures show in the test log.
            backend = ProcessBuilder(
                "python3", "stubs/invite_backend.py", "--port", "0", config.path, "friend1", "friend2", "friend3",
            ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val url = backend.inputStream.bufferedReader().readLine().substringAfter("listening on ")
            System.setProperty("j4m.backend.url", url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            // The property is cleared so that classes run later do not point at a stopped backend.
            System.clearProperty("j4m.backend.url")
            backend.destroy()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance per test, so each test gets its own activity. Because it
     * is lazy, it is built only after the test's own setup, such as storing a token.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun redeemOnScreen(input: String) {
        activity.findViewById<EditText>(R.id.inviteInput).setText(input)
        activity.findViewById<View>(R.id.redeemButton).performClick()
    }

    /**
     * After the warning dialog is accepted, the main looper is idled so the work posted by the
     * click runs.
     */
    private fun confirmInviteWarning() {
        activity.findViewById<View>(R.id.inviteFriendButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun redeemStatus() = activity.findViewById<TextView>(R.id.redeemStatus)

    @Test
    fun redeemStoresTheConfigAndConnects() {
        // A null prepare result means VPN consent is already granted, so connecting needs no
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        // The padding, the uppercase code, the trailing slash and the query must all reduce to
        // friend1.
        redeemOnScreen(" https://j4m.example/i/FRIEND1/?from=share ")
        waitUntil { activity.findViewById<View>(R.id.mainGroup).visibility == View.VISIBLE }

        val store = ConfigStore(app)
        assertEquals(ConfigStore.DEFAULT_CONFIG, store.getConfigJson())
        assertTrue(store.accountToken.isNotEmpty())
        assertEquals(J4mVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun usedCodeShowsTheServersError() {
        // friend2 is redeemed directly first, so the on-screen attempt hits a used code. The
        // server's message must then appear inside redeem_failed.
        BackendClient.redeem("friend2")
        redeemOnScreen("friend2")
        // The redeem button being enabled again marks the end of the attempt.
        waitUntil { activity.findViewById<View>(R.id.redeemButton).isEnabled }
        assertEquals(app.getString(R.string.redeem_failed, "invite already used"), redeemStatus().text.toString())
    }

    @Test
    fun redeemIgnoresABlankCodeAndNeedsAnActivatedBackend() {
        // A blank code must send nothing and leave the status hidden.
        redeemOnScreen("   ")
        assertEquals(View.GONE, redeemStatus().visibility)

        // clearProperty returns the old URL. The finally block restores it, so later tests still
        // reach the backend even if the redeem throws.
        val url = System.clearProperty("j4m.backend.url")
        try {
            redeemOnScreen("friend3")
        } finally {
            System.setProperty("j4m.backend.url", url)
        }
        assertEquals(app.getString(R.string.backend_not_activated), redeemStatus().text.toString())
    }

    @Test
    fun inviteAFriendMintsACodeToCopyAndShare() {
        // The token comes straight from BackendClient, which keeps this test independent of the
        // on-screen redeem.
        val redeemed = BackendClient.redeem("friend3")
        ConfigStore(app).setConfigJson(redeemed.configJson)
        ConfigStore(app).accountToken = redeemed.accountToken

        confirmInviteWarning()
        waitUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog()
        val code = sheet.findViewById<TextView>(R.id.inviteCodeText).text.toString()

        sheet.findViewById<View>(R.id.copyCodeButton).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        sheet.findViewById<View>(R.id.shareCodeButton).performClick()
        // The share button starts a chooser, and the send intent is carried in its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(app.getString(R.string.share_message, code), send.getStringExtra(Intent.EXTRA_TEXT))

        // The minted code must work on the server and return the same config.
        assertEquals(ConfigStore.DEFAULT_CONFIG, BackendClient.redeem(code).configJson)
    }

    @Test
    fun inviteAFriendNeedsATokenTheServerKnows() {
        // With no token stored, the test expects an immediate share_coming_soon toast and no
        // request.
        confirmInviteWarning()
        assertEquals(app.getString(R.string.share_coming_soon), ShadowToast.getTextOfLatestToast())

        // The server rejects a token it never issued, and its message must appear inside
        // share_failed.
        ConfigStore(app).accountToken = "forged"
        confirmInviteWarning()
        val failed = app.getString(R.string.share_failed, "unknown account token")
        waitUntil { ShadowToast.getTextOfLatestToast() == failed }
    }

    @Test
    fun sanitizeInviteReducesLinksToTheBareLowercaseCode() {
        // The last path segment is kept, the query and fragment are dropped, and the code is
        // lowercased.
        assertEquals("abc123", BackendClient.sanitizeInvite("https://j4m.example/invite/ABC123?ref=x#top"))
        assertEquals("abc123", BackendClient.sanitizeInvite("https://j4m.example/invite/abc123/"))
        assertEquals("abc123", BackendClient.sanitizeInvite("  ABC123  "))
        assertEquals("", BackendClient.sanitizeInvite("   "))
    }
}
