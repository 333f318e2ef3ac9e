package com.example.apihealthapp

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardTest : AppTest() {

    private fun DashboardActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun eachEntryOpensItsScreenAndBackReturns() {
        val a = launchDashboard(2, "apicultor", "apicultor")
        assertEquals(ForumFragment::class.java, a.shown()!!.javaClass)
        assertEquals("1", a.screen<TextView>(R.id.badgeUnreadMessages).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnAdminMode).visibility)
        assertEquals(listOf(null, "Buzón", "Perfil", "Maia"), listOf(R.id.btnAdminMode, R.id.btnNavInbox, R.id.btnNavProfile, R.id.btnMaiaCenter)
            .map { a.findViewById<View>(it).let { b -> if (it == R.id.btnNavInbox) b.parent as View else b }.word() })

        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val steps = listOf<Pair<() -> Unit, Class<*>>>(
            { click(a.findViewById(R.id.btnNavInbox)) } to InboxFragment::class.java,
            { click(a.findViewById(R.id.btnNavProfile)) } to ProfileFragment::class.java,
            { click(a.findViewById(R.id.btnMaiaCenter)) } to MaiaFragment::class.java,
            { nav.selectedItemId = R.id.nav_edu } to EduFragment::class.java,
            { nav.selectedItemId = R.id.nav_live_chat } to ChatLiveFragment::class.java,
            { nav.selectedItemId = R.id.nav_forum } to ForumFragment::class.java,
        )
        val seen = mutableListOf(a.shown()!!)
        for ((open, type) in steps) {
            open()
            waitUntil("$type") { type.isInstance(a.shown()) }
            seen += a.shown()!!
            if (type == ProfileFragment::class.java) assertEquals(2, seen.last().requireArguments().getInt("USER_ID"))
        }

        nav.selectedItemId = R.id.nav_dashboard
        val report = generateSequence { shadowOf(a).nextStartedActivity }.first { it.component != null }
        assertEquals(ApiBeeActivity::class.java.name, report.component!!.className)
        assertEquals(2, report.getIntExtra("USER_ID", 0))
        assertEquals(seen.last(), a.shown())

        for (i in seen.size - 2 downTo 0) {
            a.onBackPressed()
            waitUntil("back to ${seen[i]}") { seen[i].javaClass.isInstance(a.shown()) }
        }
    }

    @Test
    fun adminModeOnlyForAdmin() {
        val a = launchDashboard(1, "admin", "admin")
        assertEquals("Admin", a.screen<View>(R.id.btnAdminMode).word())
        click(a.findViewById(R.id.btnAdminMode))
        waitUntil("admin panel") { a.shown() is AdminFragment }
    }
}
