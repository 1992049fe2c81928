/*
 * Keeps the latest 300 log lines in a lock-guarded deque, dropping the oldest first. Each add or
 * clear bumps revision, so readers can poll it and call text() only after a change.
 */
package com.j4m.vpn

/**
 * Shared ring buffer of app and libbox log lines.
 */
object LogBus {
    private const val MAX_LINES = 300
    private val lines = ArrayDeque<String>()
    @Volatile
    var revision: Long = 0
        private set

    fun add(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
            revision++
        }
    }

    fun text(): String = synchronized(lines) { lines.joinToString("\n") }

    fun clear() {
        synchronized(lines) {
            lines.clear()
            revision++
        }
    }
}
