/*
 * Displays a crash log received in the launching intent and lets the user share it as plain text
 * or close the app.
 */
package com.example.apihealthapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows the stack trace that ApiHealthApplication's crash handler passes as CRASH_LOG. */
class CrashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crash)

        // A missing extra shows an empty log instead of failing.
        val errorLog = intent.getStringExtra("CRASH_LOG") ?: ""
        findViewById<TextView>(R.id.tvErrorLog).text = errorLog

        findViewById<Button>(R.id.btnShareError).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, errorLog)
            }
            startActivity(Intent.createChooser(shareIntent, "Compartir error"))
        }

        // finishAffinity closes this activity together with every activity below it in the same
        // task.
        findViewById<Button>(R.id.btnCloseApp).setOnClickListener { finishAffinity() }
    }
}
