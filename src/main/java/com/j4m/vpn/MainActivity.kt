/*
 * Drives the main VPN screen. It shows an onboarding group until `ConfigStore` holds a config,
 * then lets the user start or stop `J4mVpnService` with action intents. Invite codes are redeemed
 * and new ones minted through `BackendClient` on background daemon threads, and their results are
 * posted back to the UI thread. Status arrives from the service through a listener that is
 * registered in `onStart` and removed in `onStop`. Each update goes through `render`, which sets
 * the text and colours, the connected-time ticker and the pulse animation, so `connectedSinceMs`,
 * `connTick` and `pulseAnim` must stay in step across `render`, `onStart` and `onStop`. On
 * creation it also copies leftover crash logs from the previous run into `LogBus`.
 */
package com.j4m.vpn

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.j4m.vpn.databinding.ActivityMainBinding
import java.io.File
import java.util.Locale

/**
 * Main screen. Two jobs only:
 *   1. activation gate — redeem an invite code to fetch a real config from
 *      the backend before the user can connect,
 *   2. connect — prepare() the VPN consent dialog once, then hand off to
 *      [J4mVpnService].
 *
 * Everything technical stays in [AdvancedActivity], reachable through the
 * settings button.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in `onCreate` before any listener or status update can run; `connTick`, `render`
     * and the pulse code all read it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created in `onCreate`; the redeem worker thread writes the config and token through it, and
     * `refreshState` and `connect` read `isConfigured`.
     */
    private lateinit var configStore: ConfigStore

    /** elapsedRealtime() when the current session became CONNECTED, 0 otherwise. */
    private var connectedSinceMs = 0L

    /** Infinite breathing animation while CONNECTING; null otherwise. */
    private var pulseAnim: AnimatorSet? = null

    /**
     * Bound to the main looper so `connTick` runs on the UI thread, and so `render` and `onStop`
     * can cancel it with `removeCallbacks`.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Ticks the connected-time line once per second while CONNECTED. */
    private val connTick = object : Runnable {
        override fun run() {
            // When `connectedSinceMs` is 0 the tick returns without rescheduling, so zeroing it
            // stops the loop even if a post is still queued.
            if (connectedSinceMs == 0L) return
            // For example, 65,000 ms elapsed is shown through `formatDuration` as "1:05".
            val elapsed = SystemClock.elapsedRealtime() - connectedSinceMs
            binding.connInfo.text =
                getString(R.string.conn_protected) + "\n" +
                getString(R.string.conn_time, formatDuration(elapsed))
            // Reschedules itself every second; `render` removes pending callbacks before posting,
            // so only one chain runs at a time.
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered as a field initializer, which means before the activity starts, as the Activity
     * Result API requires. Only `RESULT_OK` from the consent dialog starts the service; any other
     * result is just logged.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startService(serviceIntent(J4mVpnService.ACTION_CONNECT))
        } else {
            LogBus.add("VPN permission was denied by the user.")
        }
    }

    /**
     * Kept in one field so the same instance is passed to `addStatusListener` and
     * `removeStatusListener`; `runOnUiThread` covers callbacks that arrive off the main thread.
     */
    private val statusListener: (J4mVpnService.Companion.Status) -> Unit = { status ->
        runOnUiThread { render(status) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        configStore = ConfigStore(this)

        binding.connectButton.setOnClickListener { onConnectClicked() }
        binding.redeemButton.setOnClickListener { onRedeemClicked() }
        binding.inviteFriendButton.setOnClickListener { onInviteFriendClicked() }
        binding.shareAppButton.setOnClickListener { onShareAppClicked() }
        binding.settingsButton.setOnClickListener { openAdvanced() }

        // Chooses onboarding or main group first, so the initial `render` paints into the visible
        // layout.
        refreshState()
        render(J4mVpnService.status)
        // Started once per creation, not per `onStart`, so each log file is only scanned when the
        // activity is built.
        surfacePreviousCrashAsync()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in `onStop`, so updates only arrive while the activity is
        // visible.
        J4mVpnService.addStatusListener(statusListener)
        // Re-read from the service each time the activity becomes visible.
        connectedSinceMs = 0L
        // Because `connectedSinceMs` was just zeroed, a CONNECTED status copies the start time
        // from the service rather than reusing a stale value.
        render(J4mVpnService.status)
    }

    override fun onStop() {
        super.onStop()
        J4mVpnService.removeStatusListener(statusListener)
        // The ticker and pulse stop while hidden; the `render` in the next `onStart` restarts
        // whichever one the current status needs.
        mainHandler.removeCallbacks(connTick)
        stopPulse()
    }

    /** Swap onboarding vs connected UI based on whether a real config is in place. */
    private fun refreshState() {
        // Exactly one of the two groups is visible at a time, chosen only by whether a config is
        // stored.
        val configured = configStore.isConfigured
        binding.onboardingGroup.visibility = if (configured) View.GONE else View.VISIBLE
        binding.mainGroup.visibility = if (configured) View.VISIBLE else View.GONE
    }

    private fun openAdvanced() {
        startActivity(Intent(this, AdvancedActivity::class.java))
    }

    private fun onConnectClicked() {
        // CONNECTING is treated like CONNECTED, so tapping during an attempt cancels it;
        // DISCONNECTED and ERROR both lead to a new connect.
        when (J4mVpnService.status) {
            J4mVpnService.Companion.Status.CONNECTED,
            J4mVpnService.Companion.Status.CONNECTING,
            -> startService(serviceIntent(J4mVpnService.ACTION_DISCONNECT))
            else -> connect()
        }
    }

    private fun connect() {
        // With no config, the screen falls back to onboarding instead of starting the service.
        if (!configStore.isConfigured) {
            refreshState()
            return
        }
        // Clears the log so it only holds entries from this attempt.
        LogBus.clear()
        LogBus.add("Connect requested.")
        // `prepare` returns a consent Intent when the user has not yet approved this app as the
        // VPN, and null once approval exists, so the dialog is only shown when needed.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startService(serviceIntent(J4mVpnService.ACTION_CONNECT))
        }
    }

    // --- activation gate --------------------------------------------------

    private fun onRedeemClicked() {
        if (!BackendClient.isActivated()) {
            showRedeemStatus(getString(R.string.backend_not_activated))
            return
        }
        // Trims the input; a null or blank field returns silently with no status message.
        val code = binding.inviteInput.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) return

        // Blocks double submits while the request runs; both the success and the failure branch
        // re-enable the button.
        binding.redeemButton.isEnabled = false
        showRedeemStatus(getString(R.string.redeeming))

        // The network call runs on a daemon thread, so it does not block the UI or keep the
        // process alive.
        Thread {
            runCatching { BackendClient.redeem(code) }
                .onSuccess { result ->
                    configStore.setConfigJson(result.configJson)
                    configStore.accountToken = result.accountToken
                    runOnUiThread {
                        binding.redeemButton.isEnabled = true
                        binding.redeemStatus.visibility = View.GONE
                        refreshState()
                        // Ready → connect immediately.
                        connect()
                    }
                }
                .onFailure { e ->
                    runOnUiThread {
                        binding.redeemButton.isEnabled = true
                        // Falls back to the word "error" when the exception has no message.
                        showRedeemStatus(getString(R.string.redeem_failed, e.message ?: "error"))
                    }
                }
        }.apply { isDaemon = true }.start()
    }

    private fun showRedeemStatus(text: String) {
        binding.redeemStatus.text = text
        binding.redeemStatus.visibility = View.VISIBLE
    }

    // --- share --------------------------------------------------------------

    /**
     * Invite a friend — shows the safety warning first. On confirm, mints an
     * invite code from the backend and shows it in a bottom sheet.
     */
    private fun onInviteFriendClicked() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.share_warning_title)
            .setMessage(R.string.share_warning_body)
            .setNegativeButton(R.string.share_warning_cancel, null)
            .setPositiveButton(R.string.share_warning_confirm) { _, _ -> mintInvite() }
            .show()
    }

    /** Mint → show the invite sheet. Gated on the backend being activated, like redeem. */
    private fun mintInvite() {
        // An inactive backend and a missing account token both show the same "coming soon" toast.
        if (!BackendClient.isActivated()) {
            Toast.makeText(this, R.string.share_coming_soon, Toast.LENGTH_LONG).show()
            return
        }
        // This token is only written by a successful redeem; an empty value means none is stored.
        val token = configStore.accountToken
        if (token.isEmpty()) {
            Toast.makeText(this, R.string.share_coming_soon, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(this, R.string.share_minting, Toast.LENGTH_SHORT).show()
        // Same daemon-thread pattern as redeem: the call runs off the UI thread and the sheet or
        // error toast is posted back to it.
        Thread {
            runCatching { BackendClient.mint(token) }
                .onSuccess { code ->
                    runOnUiThread { showInviteSheet(code) }
                }
                .onFailure { e ->
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            getString(R.string.share_failed, e.message ?: "error"),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
        }.apply { isDaemon = true }.start()
    }

    /** Bottom sheet with the minted invite code, plus copy and share buttons. */
    private fun showInviteSheet(code: String) {
        // Inflated without a parent, because `BottomSheetDialog.setContentView` supplies the
        // container.
        val sheetView = layoutInflater.inflate(R.layout.sheet_invite, null)
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(sheetView)

        sheetView.findViewById<TextView>(R.id.inviteCodeText).text = code
        sheetView.findViewById<View>(R.id.copyCodeButton).setOnClickListener {
            copyToClipboard(code)
            Toast.makeText(this, R.string.code_copied, Toast.LENGTH_SHORT).show()
        }
        sheetView.findViewById<View>(R.id.shareCodeButton).setOnClickListener {
            shareText(getString(R.string.share_message, code), getString(R.string.share_chooser))
        }
        sheet.show()
    }

    private fun copyToClipboard(text: String) {
        val clipboard =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label; the code itself is the clip text.
        clipboard.setPrimaryClip(ClipData.newPlainText("J4M invite", text))
    }

    /** Opens the OS share sheet with the share-app message. */
    private fun onShareAppClicked() {
        shareText(getString(R.string.share_app_message), getString(R.string.share_app_chooser))
    }

    private fun shareText(text: String, chooserTitle: String) {
        // Plain-text `ACTION_SEND` wrapped in a chooser, so the user picks the target app every
        // time.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(send, chooserTitle))
    }

    /**
     * Explicit intent to `J4mVpnService`; the action string tells the service whether to connect
     * or disconnect.
     */
    private fun serviceIntent(action: String): Intent =
        Intent(this, J4mVpnService::class.java).setAction(action)

    // --- pretty state -------------------------------------------------------

    private fun render(status: J4mVpnService.Companion.Status) {
        binding.statusText.text = when (status) {
            J4mVpnService.Companion.Status.CONNECTED -> getString(R.string.status_connected)
            J4mVpnService.Companion.Status.CONNECTING -> getString(R.string.status_connecting)
            J4mVpnService.Companion.Status.DISCONNECTED -> getString(R.string.status_disconnected)
            J4mVpnService.Companion.Status.ERROR -> getString(R.string.status_error)
        }

        // Pairs of (status text colour, accent colour). Only DISCONNECTED uses two different
        // colours: the idle colour for the text and the brand colour for the button, ring and
        // pulse.
        val (stateColorRes, accentColorRes) = when (status) {
            J4mVpnService.Companion.Status.CONNECTED -> R.color.status_connected to R.color.status_connected
            J4mVpnService.Companion.Status.CONNECTING -> R.color.status_connecting to R.color.status_connecting
            J4mVpnService.Companion.Status.ERROR -> R.color.status_error to R.color.status_error
            J4mVpnService.Companion.Status.DISCONNECTED -> R.color.status_idle to R.color.brand_primary
        }
        binding.statusText.setTextColor(ContextCompat.getColor(this, stateColorRes))
        val accent = ContextCompat.getColor(this, accentColorRes)
        binding.connectButton.setCardBackgroundColor(accent)
        binding.heroRing.backgroundTintList = ColorStateList.valueOf(accent)
        binding.heroPulse.backgroundTintList = ColorStateList.valueOf(accent)

        // Session info line.
        when (status) {
            J4mVpnService.Companion.Status.CONNECTED -> {
                binding.connInfo.visibility = View.VISIBLE
                // Keeps an existing start time, so repeated CONNECTED updates don't reset the
                // timer; the value comes from the service, so it survives activity recreation.
                if (connectedSinceMs == 0L) {
                    connectedSinceMs = J4mVpnService.connectedSinceMs
                }
                // Removing before posting prevents two tick chains from running when CONNECTED is
                // rendered more than once.
                mainHandler.removeCallbacks(connTick)
                mainHandler.post(connTick)
            }

            J4mVpnService.Companion.Status.CONNECTING -> {
                // Zeroing the start time here and in the two branches below makes any queued tick
                // exit, and forces a fresh read on the next CONNECTED.
                connectedSinceMs = 0L
                mainHandler.removeCallbacks(connTick)
                // Keep the subtitle slot's height but hide it while waiting.
                binding.connInfo.visibility = View.INVISIBLE
            }

            J4mVpnService.Companion.Status.ERROR -> {
                connectedSinceMs = 0L
                mainHandler.removeCallbacks(connTick)
                binding.connInfo.visibility = View.VISIBLE
                // Show the service's last error instead of a generic "Error" when available.
                binding.connInfo.text = J4mVpnService.lastError
                    ?: getString(R.string.status_error)
            }

            J4mVpnService.Companion.Status.DISCONNECTED -> {
                connectedSinceMs = 0L
                mainHandler.removeCallbacks(connTick)
                binding.connInfo.visibility = View.VISIBLE
                binding.connInfo.text = getString(R.string.tap_to_connect)
            }
        }

        // The pulse runs only while CONNECTING; every other status stops it and resets the ring.
        if (status == J4mVpnService.Companion.Status.CONNECTING) startPulse() else stopPulse()
    }

    // --- breathing pulse ring -----------------------------------------------

    private fun startPulse() {
        // Guards against stacking a second infinite animator when CONNECTING is rendered
        // repeatedly.
        if (pulseAnim != null) return
        val ring = binding.heroPulse
        val scaleX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 1.0f, 1.18f)
        val scaleY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 1.0f, 1.18f)
        // Each 1.4 s cycle grows the ring from 1.0 to 1.18 while it fades from 0.7 to 0, then
        // restarts from the start values.
        val alpha = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.7f, 0.0f)
        listOf(scaleX, scaleY, alpha).forEach {
            it.duration = 1400L
            it.repeatCount = ObjectAnimator.INFINITE
            it.repeatMode = ObjectAnimator.RESTART
        }
        pulseAnim = AnimatorSet().apply {
            playTogether(scaleX, scaleY, alpha)
            start()
        }
    }

    private fun stopPulse() {
        // Cancelling leaves the view at its mid-animation values, so scale and alpha are set back
        // to 1 explicitly below.
        pulseAnim?.cancel()
        pulseAnim = null
        binding.heroPulse.scaleX = 1f
        binding.heroPulse.scaleY = 1f
        binding.heroPulse.alpha = 1f
    }

    /** 0:42, 12:05, 1:02:33 — short session timer. */
    private fun formatDuration(ms: Long): String {
        // Integer division drops the milliseconds: 3,753,000 ms gives 3753 s, so h=1, m=2, s=33
        // and "1:02:33"; 42,000 ms gives "0:42".
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /**
     * Picks up the previous run's native stderr (`stderr.log` in `cacheDir`)
     * and java crash report (`java_crash.log` in `filesDir`) off the main
     * thread and surfaces them into LogBus. The stderr file is truncated and
     * the crash file deleted afterwards so the same crash isn't reported twice.
     */
    private fun surfacePreviousCrashAsync() {
        // The directories are read on the calling thread before the worker starts; the worker only
        // uses these captured `File` values.
        val cache = cacheDir
        val files = filesDir
        Thread {
            // Any I/O failure is swallowed by `runCatching`, so the scan stops without reporting
            // anything.
            runCatching {
                val stderrFile = File(cache, "stderr.log")
                // A missing or empty file is skipped, so a file truncated in an earlier run
                // produces no header.
                if (stderrFile.exists() && stderrFile.length() > 0L) {
                    LogBus.add("── previous run: native stderr ──")
                    // `MAX_CRASH_BYTES` only decides whether the note is added; the whole file is
                    // still read into memory before the last 40 lines are kept.
                    if (stderrFile.length() > MAX_CRASH_BYTES) {
                        LogBus.add("(stderr large; showing tail)")
                    }
                    // Tail: keep the last 40 lines rather than the very
                    // beginning — the crash is usually near the end.
                    stderrFile.useLines { lines ->
                        lines.toList().takeLast(40).forEach { LogBus.add(it) }
                    }
                    // The stderr file is emptied rather than deleted.
                    stderrFile.writeText("")
                }
                val javaCrash = File(files, "java_crash.log")
                if (javaCrash.exists() && javaCrash.length() > 0L) {
                    LogBus.add("── previous run: java crash ──")
                    javaCrash.useLines { lines ->
                        lines.take(20).forEach { LogBus.add(it) }
                    }
                    javaCrash.delete()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    companion object {
        /**
         * 256 × 1024 = 262,144 bytes; above this size the stderr tail note is logged.
         */
        private const val MAX_CRASH_BYTES = 256L * 1024
    }
}
