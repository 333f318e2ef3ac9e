package com.example.apihealthapp

import android.app.Application
import android.content.Intent
import android.util.Log
import kotlin.system.exitProcess

class ApiHealthApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Aquí guardaremos el manejador "defecto" que teníamos
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Reemplazamos el manejador por el nuestro
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            // 1. Obtener el mensaje de error completo
            val errorLog = Log.getStackTraceString(throwable)

            // 2. Crear el intent para abrir nuestra pantalla de CrashActivity
            val intent = Intent(this, CrashActivity::class.java).apply {
                putExtra("CRASH_LOG", errorLog)
                // IMPORTANTE: Abrir en una tarea nueva y limpiar el resto
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            // 3. Iniciar la actividad
            startActivity(intent)

            // 4. Matar el proceso actual
            exitProcess(1)
        }
    }
}
