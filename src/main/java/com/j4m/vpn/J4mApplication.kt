package com.j4m.vpn

import android.app.Application
import java.io.File

/**
 * Writes the stack trace of an uncaught exception to `java_crash.log` in filesDir, which
 * MainActivity reports on the next start, then hands the exception on to the previous handler.
 */
class J4mApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { File(filesDir, "java_crash.log").writeText(e.stackTraceToString()) }
            previous?.uncaughtException(thread, e)
        }
    }
}
