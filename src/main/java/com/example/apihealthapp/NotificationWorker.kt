/*
 * A WorkManager worker that reads two timestamps from preferences on each run and posts reminders
 * through a high-importance channel with a custom sound. It always posts a general reminder, then
 * at most one inactivity alert based on days since last_connection, and an ApiBee reminder when
 * last_apibee is a week old. It resets last_apibee after posting that reminder. The channel is
 * created before any post so that the notifications have their channel.
 */
package com.example.apihealthapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        // A missing key defaults to now, giving a difference of 0 days, so a first run posts only
        // the general reminder.
        val lastConn = prefs.getLong("last_connection", System.currentTimeMillis())
        val lastApi = prefs.getLong("last_apibee", System.currentTimeMillis())
        val now = System.currentTimeMillis()

        // toDays truncates: 6 days 23 hours gives 6, which is not yet the weekly alert.
        val diffDays = TimeUnit.MILLISECONDS.toDays(now - lastConn)
        val diffApi = TimeUnit.MILLISECONDS.toDays(now - lastApi)

        createNotificationChannel()

        sendNotification(1, "Maia", "¡Hey! Recuerda que el monitoreo es un trabajo en equipo, debes acercarte a la colmena y abrir tu aplicación para verificar el estado de tus abejas.")

        // else-if means 7 or more days posts only id 2, and 3 to 6 days posts only id 3; fixed ids
        // make a new post replace the older one of the same kind.
        if (diffDays >= 7) {
            sendNotification(2, "¡Alerta Crítica ApiHealth!", "Ha pasado una semana completa sin actividad. La salud de tu colmena podría estar en riesgo. ¡Conéctate pronto!")
        } else if (diffDays >= 3) {
            sendNotification(3, "¡Hey! Te extrañamos", "Van muchas horas desconectado de tus abejas. Ellas dependen de tu supervisión constante. ¡Abre la app!")
        }

        if (diffApi >= 7) {
            sendNotification(4, "Recordatorio ApiBee", "Mis datos se borran cada semana para ser más eficientes. ¡Recuerda hacer un chequeo médico de tus colmenas hoy!")
            // Resetting here makes the next ApiBee reminder wait another 7 days; last_connection
            // is not written by this worker.
            prefs.edit().putLong("last_apibee", System.currentTimeMillis()).apply()
        }

        return Result.success()
    }

    private fun sendNotification(id: Int, title: String, message: String) {
        // Points at the raw sound resource packaged with the app.
        val soundUri = Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.notificacionmaia}")

        // This channel id must match the one created in createNotificationChannel, or the post has
        // no channel to go to.
        val builder = NotificationCompat.Builder(applicationContext, "APIHEALTH_CHANNEL_V2")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message)) // Muestra el texto completo si el mensaje es muy largo
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setAutoCancel(true)

        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(id, builder.build())
    }

    private fun createNotificationChannel() {
        // Creating a channel whose id already exists is allowed and does not change its sound or
        // importance, so running this on every run is harmless.
        val soundUri = Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.notificacionmaia}")

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION) // Sonido del sistema
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val channel = NotificationChannel(
            "APIHEALTH_CHANNEL_V2",
            "Alertas ApiHealth",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificaciones de mantenimiento y alertas de Maia"
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            enableLights(true)
            lightColor = Color.YELLOW
        }
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }
}
