package com.example.apihealthapp

import android.app.NotificationManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.TimeUnit

class DailyReminderTest : AppTest() {

    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val day = TimeUnit.DAYS.toMillis(1)

    /** Waits until a run of the daily work has finished and returns the ids of the reminders shown. */
    private fun shown(): Set<Int> {
        waitUntil("reminder run") {
            nm.activeNotifications.any { it.id == 1 } && WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("ApiHealthNotifications").get().none { it.state == WorkInfo.State.RUNNING }
        }
        return nm.activeNotifications.map { it.id }.toSet()
    }

    /**
     * The next day's run: WorkManager's clock is the real one, so instead of waiting a day the
     * reminders are swiped away and the same periodic request as MainActivity's is scheduled anew.
     */
    private fun nextRun(): Set<Int> {
        nm.cancelAll()
        val request = PeriodicWorkRequestBuilder<NotificationWorker>(24, TimeUnit.HOURS).build()
        WorkManager.getInstance(app).enqueueUniquePeriodicWork("ApiHealthNotifications", ExistingPeriodicWorkPolicy.REPLACE, request)
        return shown()
    }

    @Test
    fun remindersFollowTheDaysAway() {
        launch()
        assertEquals(setOf(1), shown())

        val now = System.currentTimeMillis()
        prefs.edit().putLong("last_connection", now - 8 * day).putLong("last_apibee", now - 8 * day).commit()
        assertEquals(setOf(1, 2, 4), nextRun())
        assertEquals(System.currentTimeMillis().toDouble(), prefs.getLong("last_apibee", 0).toDouble(), 60_000.0)

        prefs.edit().putLong("last_connection", System.currentTimeMillis() - 4 * day).commit()
        assertEquals(setOf(1, 3), nextRun())
    }
}
