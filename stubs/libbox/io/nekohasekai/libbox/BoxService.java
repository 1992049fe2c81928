// Stand-in for libbox (sing-box's Go library for Android), which no registry here serves.
// It opens the TUN that the config's tun inbound describes; nothing in it forwards traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            try {
                int fd = platform.openTun(new TunOptions(inbound));
                platform.writeLog("inbound/tun: started, fd " + fd);
            } catch (Exception e) {
                Libbox.writeStderr("start inbound/tun: " + e.getMessage());
                throw e;
            }
        }
        platform.writeLog("sing-box started");
    }

    public void close() {
        platform.writeLog("sing-box closed");
    }
}
