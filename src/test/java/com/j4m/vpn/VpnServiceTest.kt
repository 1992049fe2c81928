/*
 * Robolectric tests of J4mVpnService driven from MainActivity. ShadowVpnServiceBuilder records
 * what the service adds to the VPN builder. Before each test, the libboxReady flag is cleared by
 * reflection, the recorded lists and LogBus are emptied, and consent is granted. Each intent the
 * activity starts is handed to one ServiceController per test, the way the OS would deliver it.
 * Service status is static, so after each test a still-connected service is disconnected.
 */
package com.j4m.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.j4m.vpn.J4mVpnService.Companion.Status
import com.j4m.vpn.stubs.ShadowVpnServiceBuilder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * This is null until the first delivery, and every later intent goes to the same service
     * instance.
     */
    private var service: ServiceController<J4mVpnService>? = null

    @Before
    fun freshProcessWithConsent() {
        // libbox is set up once per process; each test has new app directories, so a new process.
        J4mVpnService::class.java.getDeclaredField("libboxReady").apply { isAccessible = true }.setBoolean(null, false)
        // The builder's recorded lists are static and would otherwise keep the previous test's
        // values.
        ShadowVpnServiceBuilder.reset()
        ShadowVpnService.setPrepareResult(null)
        LogBus.clear()
    }

    @After
    fun disconnect() {
        // status is shared by all tests, so a leftover connection would break the next one.
        if (J4mVpnService.status == Status.CONNECTED) {
            deliver(Intent(app, J4mVpnService::class.java).setAction(J4mVpnService.ACTION_DISCONNECT))
            waitUntil { J4mVpnService.status == Status.DISCONNECTED }
        }
    }

    /** Taps Connect and hands the intent that MainActivity starts to the service, as the OS does. */
    private fun tapConnect() {
        activity.findViewById<View>(R.id.connectButton).performClick()
        deliver(shadowOf(app).nextStartedService)
    }

    private fun deliver(intent: Intent) {
        // The first intent builds and creates the service. Later intents reuse it, with
        // startCommand passing flags 0 and start id 1.
        val controller = service?.withIntent(intent)
            ?: Robolectric.buildService(J4mVpnService::class.java, intent).create()
        service = controller
        controller.startCommand(0, 1)
    }

    private fun startWithConfig(config: String) {
        ConfigStore(app).setConfigJson(config)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun connectBuildsTheTunFromTheConfig() {
        // One IPv4 and one IPv6 address, and only an IPv4 route_address.
        startWithConfig(
            """{"inbounds": [{"type": "tun", "address": ["172.19.0.1/30", "fdfe::1/126"],
                "auto_route": true, "route_address": ["10.0.0.0/8"]}]}""",
        )
        tapConnect()
        waitUntil { J4mVpnService.status == Status.CONNECTED }

        assertEquals(listOf("172.19.0.1/30", "fdfe::1/126"), ShadowVpnServiceBuilder.addresses)
        // The listed IPv4 route is used as given. With no IPv6 route_address, the test expects the
        // default route ::/0 for IPv6.
        assertEquals(listOf("10.0.0.0/8", "::/0"), ShadowVpnServiceBuilder.routes)
        // DNS is expected at the TUN's IPv4 address, without its prefix.
        assertEquals(listOf("172.19.0.1"), ShadowVpnServiceBuilder.dnsServers)
        // The app's own package is expected to be kept out of the tunnel.
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.disallowedApplications)
        waitUntil { text(R.id.statusText) == app.getString(R.string.status_connected) }
        assertEquals(
            app.getString(R.string.conn_protected) + "\n" + app.getString(R.string.conn_time, "0:00"),
            text(R.id.connInfo),
        )
        // 3,753,500 ms is 1 h 2 min 33.5 s, and the shown time drops the half second: "1:02:33".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_753_500))
        assertTrue(text(R.id.connInfo), text(R.id.connInfo).endsWith(app.getString(R.string.conn_time, "1:02:33")))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tapWhileConnectedOrARevokeDisconnects() {
        startWithConfig(ConfigStore.DEFAULT_CONFIG)
        tapConnect()
        waitUntil { J4mVpnService.status == Status.CONNECTED }

        // A second tap while connected must disconnect.
        tapConnect()
        waitUntil { text(R.id.statusText) == app.getString(R.string.status_disconnected) }
        assertEquals(app.getString(R.string.tap_to_connect), text(R.id.connInfo))

        tapConnect()
        waitUntil { J4mVpnService.status == Status.CONNECTED }
        // A revoke from the system must also end the connection.
        service!!.get().onRevoke()
        waitUntil { J4mVpnService.status == Status.DISCONNECTED }
    }

    @Test
    fun disconnectWhileConnectingClosesTheBoxOnceStartReturns() {
        startWithConfig(ConfigStore.DEFAULT_CONFIG)
        // libbox setup takes this lock, so holding it keeps the start from returning.
        synchronized(J4mVpnService::class.java) {
            tapConnect()
            assertEquals(Status.CONNECTING, J4mVpnService.status)
            // This second tap arrives while the start is still blocked, so the service must reach
            // DISCONNECTED before the start returns.
            tapConnect()
            waitUntil { J4mVpnService.status == Status.DISCONNECTED }
        }
        // Once the lock is released, the start returns and the box must then be closed. Status
        // must stay DISCONNECTED rather than turn CONNECTED.
        waitUntil { LogBus.text().endsWith("sing-box closed") }
        assertEquals(Status.DISCONNECTED, J4mVpnService.status)
    }

    @Test
    fun blankOrBrokenConfigEndsInError() {
        // A connect with nothing stored fails at once, with no looper work.
        deliver(Intent(app, J4mVpnService::class.java).setAction(J4mVpnService.ACTION_CONNECT))
        assertEquals(Status.ERROR, J4mVpnService.status)
        assertTrue(J4mVpnService.lastError!!.startsWith("No config set"))

        // Truncated JSON must fail while the config is decoded. The "stderr: " prefix shows that
        // libbox's error output is relayed into LogBus.
        startWithConfig("{\"inbounds\": [")
        tapConnect()
        waitUntil { J4mVpnService.status == Status.ERROR && text(R.id.statusText) == app.getString(R.string.status_error) }
        assertTrue(text(R.id.connInfo), text(R.id.connInfo).startsWith("decode config:"))
        assertTrue(LogBus.text(), LogBus.text().contains("stderr: decode config:"))
    }
}
