// Stand-in for libbox (sing-box's Go library for Android), which no registry here serves.
package io.nekohasekai.libbox;

/** Directories and flags that {@link Libbox#setup} takes. */
public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean isTVOS;
    public boolean fixAndroidStack;
}
