// Stand-in for libbox (sing-box's Go library for Android), which no registry here serves.
package io.nekohasekai.libbox;

/** What the app hands to the service: the TUN it opens and the log lines it receives. */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void writeLog(String message);
}
