/*
 * Runs a sing-box tunnel as an Android VPN service, driven by CONNECT and DISCONNECT intents. A
 * connect sets the status to CONNECTING and puts up a foreground notification. It then reads the
 * stored config and, on an IO coroutine, sets libbox up once per process and creates and starts a
 * BoxService. The status, last error and connect time live in the companion, so other components
 * can read them or register listeners. The runId counter lets a start that finishes after a
 * disconnect close its own box instead of reporting CONNECTED. Progress and failures go both to
 * the Android log and to LogBus.
 */
package com.j4m.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.TunOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class J4mVpnService : VpnService() {

    companion object {
        private const val TAG = "J4mVpnService"

        const val ACTION_CONNECT = "com.j4m.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.j4m.vpn.DISCONNECT"

        private const val CHANNEL_ID = "j4m_vpn_status"
        private const val NOTIFICATION_ID = 1
        private const val STDERR_FILE = "stderr.log"

        enum class Status { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

        @Volatile var status: Status = Status.DISCONNECTED
            private set
        /**
         * Set by fail() just before ERROR is published, and cleared by any later move to a
         * non-ERROR status.
         */
        @Volatile var lastError: String? = null
            private set
        /** SystemClock.elapsedRealtime() when the tunnel last became CONNECTED. */
        @Volatile var connectedSinceMs = 0L
            private set

        /**
         * Guarded by its own monitor; being a set, adding the same lambda instance twice keeps one
         * entry.
         */
        private val listeners = mutableSetOf<(Status) -> Unit>()

        fun addStatusListener(l: (Status) -> Unit) {
            synchronized(listeners) { listeners.add(l) }
            // Called outside the lock with the current status, so a new listener learns the state
            // at once.
            l(status)
        }

        fun removeStatusListener(l: (Status) -> Unit) {
            synchronized(listeners) { listeners.remove(l) }
        }

        /**
         * Listeners run on the caller's thread over a copy taken under the lock, so one may add or
         * remove listeners while being notified.
         */
        private fun updateStatus(s: Status) {
            if (s != Status.ERROR) lastError = null
            if (s == Status.CONNECTED) connectedSinceMs = SystemClock.elapsedRealtime()
            status = s
            val snapshot = synchronized(listeners) { listeners.toList() }
            for (l in snapshot) l(s)
        }

        /**
         * Process-wide flag for the double-checked setup in ensureLibboxSetup().
         */
        @Volatile private var libboxReady = false
    }

    private var boxService: BoxService? = null
    private var tunFd: ParcelFileDescriptor? = null
    // Bumped by each start and each cleanup(), so a start that returns after a cleanup sees it.
    private var runId = 0
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope; the IO dispatcher keeps
     * blocking libbox calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any action other than DISCONNECT, including a null intent from a sticky restart, starts
        // the tunnel.
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopTunnel()
                return START_NOT_STICKY
            }
            else -> startTunnel()
        }
        return START_STICKY
    }

    private fun startTunnel() {
        // Ignores a repeated connect while one is active; from ERROR or DISCONNECTED a new attempt
        // proceeds.
        if (status == Status.CONNECTED || status == Status.CONNECTING) return
        updateStatus(Status.CONNECTING)
        // Goes foreground before the slow setup runs on the coroutine.
        startForeground(NOTIFICATION_ID, buildNotification("Connecting…"))

        val cfg = ConfigStore(this).getConfigJson()
        // A blank config fails at once; fail() runs cleanup(), which stops the service.
        if (cfg.isBlank()) {
            fail("No config set — paste a sing-box config first.", null)
            return
        }

        // Taken under the same monitor that cleanup() uses to bump runId.
        val run = synchronized(this) { ++runId }
        scope.launch {
            try {
                logLine("Setting up libbox…")
                ensureLibboxSetup()
                // Used only in the log line; "?" if the call throws.
                val ver = runCatching { Libbox.version() }.getOrDefault("?")
                logLine("Creating sing-box service (v$ver)…")
                val platform = BoxPlatformInterface(this@J4mVpnService)
                val box = Libbox.newService(cfg, platform)
                logLine("Starting tunnel…")
                box.start()
                // Storing the box and checking runId under one lock makes them atomic with
                // cleanup(). For example, start takes run = 1, a disconnect's cleanup() makes
                // runId 2, then start() returns: 1 != 2, so this cleanup() closes the new box.
                synchronized(this@J4mVpnService) {
                    boxService = box
                    // A disconnect during start() has already run cleanup(); this closes the box.
                    if (run != runId) {
                        cleanup()
                        return@launch
                    }
                    updateStatus(Status.CONNECTED)
                    updateNotification("Connected")
                }
                logLine("✔ Tunnel up.")
            } catch (t: Throwable) {
                // Falls back to the exception class name when there is no message.
                val msg = t.message ?: t.javaClass.simpleName
                fail(msg, t)
            }
        }
    }

    /**
     * Closes everything first, then records lastError and publishes ERROR, so listeners see ERROR
     * only after the box and TUN are closed.
     */
    private fun fail(msg: String, t: Throwable?) {
        Log.e(TAG, "Tunnel failed: $msg", t)
        logLine("ERROR: $msg")
        // Also surface the top of the java stack trace in the in-app log so it's
        // readable without adb.
        if (t != null) {
            // Only the first 12 lines of the trace are kept.
            val st = t.stackTraceToString().lineSequence().take(12).joinToString("\n")
            LogBus.add(st)
        }
        // Capture any native stderr output Go wrote to our file.
        dumpStderrTail()
        cleanup()
        lastError = msg
        updateNotification("Error: $msg")
        updateStatus(Status.ERROR)
    }

    private fun stopTunnel() {
        // Runs on the IO scope because closing the box can block.
        scope.launch {
            cleanup()
            updateStatus(Status.DISCONNECTED)
        }
    }

    @Synchronized
    private fun cleanup() {
        runId++
        try { boxService?.close() } catch (e: Throwable) { Log.w(TAG, "Error closing box", e) }
        boxService = null
        try { tunFd?.close() } catch (e: Throwable) { }
        tunFd = null
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Throwable) { }
        stopSelf()
    }

    private fun logLine(s: String) {
        Log.i(TAG, s)
        LogBus.add(s)
    }

    /** Append last lines of libbox/Go stderr.log into the log bus. */
    private fun dumpStderrTail() {
        try {
            val f = File(cacheDir, STDERR_FILE)
            if (f.exists() && f.length() > 0) {
                // Reads the whole file and keeps its last 15 lines; any I/O failure is ignored.
                val tail = f.readLines().takeLast(15)
                for (l in tail) LogBus.add("stderr: $l")
            }
        } catch (e: Throwable) { /* ignore */ }
    }

    // ---- TUN construction ----
    fun buildTunFromOptions(options: TunOptions): Int {
        // prepare() returns a consent intent when the user has not granted VPN permission, so
        // building stops with an IllegalStateException.
        if (prepare(this) != null) error("android: missing VPN permission")

        val builder = Builder()
            .setSession("J4M")
            .setMtu(options.mtu)

        // setMetered exists from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        val inet4 = options.inet4Address
        while (inet4.hasNext()) {
            val a = inet4.next()
            builder.addAddress(a.address(), a.prefix())
        }
        // Records whether any IPv6 address was added, so a default IPv6 route is added only when
        // the interface has one.
        var hasIpv6 = false
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val a = inet6.next()
            builder.addAddress(a.address(), a.prefix())
            hasIpv6 = true
        }
        // With auto-route, explicit routes are used when given, else a default route per family.
        // Package include and exclude lists apply only in this branch.
        if (options.getAutoRoute()) {
            val r4 = options.inet4RouteAddress
            if (r4.hasNext()) {
                while (r4.hasNext()) {
                    val a = r4.next()
                    builder.addRoute(a.address(), a.prefix())
                }
            } else {
                builder.addRoute("0.0.0.0", 0)
            }
            val r6 = options.inet6RouteAddress
            if (r6.hasNext()) {
                while (r6.hasNext()) {
                    val a = r6.next()
                    builder.addRoute(a.address(), a.prefix())
                }
            } else if (hasIpv6) {
                builder.addRoute("::", 0)
            }
            val includes = options.includePackage
            while (includes.hasNext()) {
                // runCatching skips packages the Builder rejects, such as ones not installed.
                runCatching { builder.addAllowedApplication(includes.next()) }
            }
            val excludes = options.excludePackage
            while (excludes.hasNext()) {
                runCatching { builder.addDisallowedApplication(excludes.next()) }
            }
        }

        // A null or throwing getter leaves the tunnel without a DNS server.
        val dns = runCatching { options.dnsServerAddress?.value }.getOrNull()
        if (dns != null) builder.addDnsServer(dns)

        // Keep this app's own traffic out of the tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }

        // The ParcelFileDescriptor is kept in tunFd so cleanup() can close it, and only its raw fd
        // number is returned.
        val pfd = builder.establish()
            ?: error("VpnService.Builder.establish() returned null (permission revoked?)")
        tunFd = pfd
        return pfd.fd
    }

    private fun buildNotification(text: String): Notification {
        ensureChannel()
        // Tapping the notification opens MainActivity.
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("J4M")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    private fun updateNotification(text: String) {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reuses NOTIFICATION_ID, so it replaces the foreground notification rather than adding
        // one.
        mgr.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onRevoke() {
        // Called when the system revokes the VPN, for example when another VPN starts.
        stopTunnel()
        super.onRevoke()
    }

    override fun onDestroy() {
        scope.cancel()
        // The cancel may drop a queued stopTunnel(), so the box and TUN are closed here as well.
        cleanup()
        // Only active states become DISCONNECTED; ERROR is kept so lastError stays readable.
        if (status == Status.CONNECTED || status == Status.CONNECTING) updateStatus(Status.DISCONNECTED)
        super.onDestroy()
    }

    // ---- helpers ----
    @Throws(Exception::class)
    private fun ensureLibboxSetup() {
        // Fast path without a lock; the volatile flag is checked again inside the lock.
        if (libboxReady) return
        synchronized(J4mVpnService::class.java) {
            if (!libboxReady) {
                // Redirect Go stderr to a file so dumpStderrTail() can show it.
                runCatching {
                    Libbox.redirectStderr(File(cacheDir, STDERR_FILE).absolutePath)
                }
                // The library is set up only once per process, so these paths come from the first
                // service instance that starts.
                Libbox.setMemoryLimit(true)
                val opts = SetupOptions().apply {
                    basePath = filesDir.absolutePath
                    workingPath = filesDir.absolutePath
                    tempPath = cacheDir.absolutePath
                    isTVOS = false
                    fixAndroidStack = true
                }
                Libbox.setup(opts)
                // Set only after setup() returns, so a throwing setup leaves it false and the next
                // start retries.
                libboxReady = true
            }
        }
    }
}
