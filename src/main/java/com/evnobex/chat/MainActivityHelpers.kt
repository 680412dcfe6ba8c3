/*
 * Compares dotted version strings numerically, part by part, and builds six-character room ids
 * from uppercase letters and digits.
 */
package com.evnobex.chat

// --------- Helper functions ----------
fun isVersionOutdated(current: String, latest: String): Boolean {
    val c = current.split(".").map { it.toIntOrNull() ?: 0 }
    val l = latest.split(".").map { it.toIntOrNull() ?: 0 }
    // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0", and "1.2" is outdated
    // against "1.10" because 2 < 10.
    val maxLen = maxOf(c.size, l.size)
    for (i in 0 until maxLen) {
        val cv = c.getOrNull(i) ?: 0
        val lv = l.getOrNull(i) ?: 0
        if (cv < lv) return true
        if (cv > lv) return false
    }
    return false
}

fun generateRandomRoomId(): String =
    (1..6).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")
