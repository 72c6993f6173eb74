/*
 * Keys log lines uniquely even when the same line repeats.
 */
package com.belvetec.ang.ui.logcat

fun createLogcatEntries(logs: List<String>): List<LogcatEntry> {
    val seen = HashMap<String, Int>()
    return logs.asReversed().map { line ->
        val count = seen.getOrDefault(line, 0)
        seen[line] = count + 1
        // Counting runs from the end, so a, b, a gives keys 1:a, 0:b, 0:a.
        LogcatEntry("$count:$line", line)
    }.asReversed()
}
