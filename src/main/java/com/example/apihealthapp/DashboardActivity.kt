/*
 * Hosts the app's main screens in one fragment container, switches between them from the bottom
 * navigation and the header buttons, and shows a badge with the number of unread messages. The
 * user id comes from the launching intent, falling back to the stored session, and is used by the
 * profile screen, the hive report and the unread check. Every screen opened after the first goes
 * through openScreen and so onto the back stack.
 */
package com.example.apihealthapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity() {

    private lateinit var badgeUnread: TextView
    private var userId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_container)

        val prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        // An intent USER_ID takes precedence; without one the stored MY_USER_ID is used, and 0 if
        // neither exists.
        userId = intent.getIntExtra("USER_ID", prefs.getInt("MY_USER_ID", 0))
        badgeUnread = findViewById(R.id.badgeUnreadMessages)

        // El modo administrador solo se muestra al rol admin
        val btnAdmin = findViewById<View>(R.id.btnAdminMode)
        // A missing MY_ROLE reads as an empty string, which hides the button.
        btnAdmin.visibility = if (prefs.getString("MY_ROLE", "") == "admin") View.VISIBLE else View.GONE
        btnAdmin.setOnClickListener { openScreen(AdminFragment()) }

        findViewById<View>(R.id.btnNavInbox).setOnClickListener { openScreen(InboxFragment()) }
        findViewById<View>(R.id.btnNavProfile).setOnClickListener { openScreen(ProfileFragment.newInstance(userId)) }
        findViewById<View>(R.id.btnMaiaCenter).setOnClickListener { openScreen(MaiaFragment()) }

        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_forum -> openScreen(ForumFragment())
                R.id.nav_edu -> openScreen(EduFragment())
                R.id.nav_live_chat -> openScreen(ChatLiveFragment())
                // El reporte de la colmena se abre en su propia pantalla
                R.id.nav_dashboard -> startActivity(Intent(this, ApiBeeActivity::class.java).putExtra("USER_ID", userId))
            }
            // Returning false for the dashboard item keeps the current tab highlighted, because
            // that item opens a separate activity instead of a fragment in this container.
            item.itemId != R.id.nav_dashboard
        }

        // Se abre en el foro
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, ForumFragment()).commit()
        }
        checkUnreadMessages()
    }

    /** Each screen goes on the back stack, so going back returns to the screen before it. */
    private fun openScreen(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun checkUnreadMessages() {
        ApiClient.instance.checkUnreadMessages(userId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A missing body or unread_count counts as 0 and hides the badge, while a failed
                // request leaves the badge as it was.
                val count = response.body()?.get("unread_count")?.asInt ?: 0
                if (count > 0) {
                    badgeUnread.text = count.toString()
                    badgeUnread.visibility = View.VISIBLE
                } else {
                    badgeUnread.visibility = View.GONE
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }
}
