// Stand-in for libbox (sing-box's Go library for Android), which no registry here serves.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private static volatile String stderrPath;

    private Libbox() {}

    public static void setup(SetupOptions options) {
        new File(options.workingPath).mkdirs();
        new File(options.tempPath).mkdirs();
    }

    /** The stand-in holds no buffers, so there is nothing to limit. */
    public static void setMemoryLimit(boolean enabled) {}

    public static String version() {
        return "stand-in";
    }

    /** From now on the library's error output is appended to the file at [path]. */
    public static void redirectStderr(String path) {
        stderrPath = path;
    }

    public static BoxService newService(String configJson, PlatformInterface platform) throws Exception {
        try {
            return new BoxService(new JSONObject(configJson), platform);
        } catch (JSONException e) {
            String message = "decode config: " + e.getMessage();
            writeStderr(message);
            throw new Exception(message);
        }
    }

    static void writeStderr(String line) {
        String path = stderrPath;
        if (path == null) return;
        try (FileWriter out = new FileWriter(path, true)) {
            out.write(line + "\n");
        } catch (IOException ignored) {
            // Like a closed stderr: the line is lost.
        }
    }
}
