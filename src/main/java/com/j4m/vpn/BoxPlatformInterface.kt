package com.j4m.vpn

import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions

/** What libbox gets from [J4mVpnService]: the TUN it builds, and the log for libbox's lines. */
class BoxPlatformInterface(private val service: J4mVpnService) : PlatformInterface {

    override fun openTun(options: TunOptions): Int = service.buildTunFromOptions(options)

    override fun writeLog(message: String) {
        LogBus.add(message)
    }
}
