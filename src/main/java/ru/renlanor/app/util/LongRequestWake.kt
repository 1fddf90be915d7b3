/*
 * Holds a partial wake lock that keeps the CPU running during one long request and expires
 * automatically after two hours.
 */
package ru.renlanor.app.util

import android.content.Context
import android.os.PowerManager

/**
 * Удержание CPU на время длинного запроса (не дольше двух часов).
 */
object LongRequestWake {
    private const val MAX_MS = 2L * 60L * 60L * 1000L

    fun acquire(context: Context): PowerManager.WakeLock {
        val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RenlaNor:LongAIRequest").apply {
            // Not reference counted, so one release frees the lock however often acquire ran.
            setReferenceCounted(false)
            acquire(MAX_MS)
        }
    }

    fun release(lock: PowerManager.WakeLock?) {
        if (lock == null) return
        // Skips a lock that has already timed out or been released.
        if (lock.isHeld) {
            lock.release()
        }
    }
}
