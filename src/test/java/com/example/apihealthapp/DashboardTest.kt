/*
 * Drives a signed-in user's dashboard through each entry and checks which fragment sits in
 * R.id.fragment_container after every step. The first test walks six entries and records each
 * fragment shown. It then checks that the report entry starts ApiBeeActivity without replacing the
 * fragment, and presses back once per recorded step, expecting the fragments to return in reverse
 * order. The second test checks that only the admin role gets a labelled admin button that opens
 * the admin panel.
 */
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
        // For a non-admin the admin button is hidden, and the word list below expects it to carry
        // no label either.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnAdminMode).visibility)
        val inbox = a.findViewById<View>(R.id.btnNavInbox).parent as View // its word sits under the badge's frame
        assertEquals(listOf(null, "Buzón", "Perfil", "Maia"),
            listOf(a.findViewById(R.id.btnAdminMode), inbox, a.findViewById(R.id.btnNavProfile), a.findViewById<View>(R.id.btnMaiaCenter)).map { it.word() })

        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val steps = listOf<Pair<() -> Unit, Class<*>>>(
            { click(a.findViewById(R.id.btnNavInbox)) } to InboxFragment::class.java,
            { click(a.findViewById(R.id.btnNavProfile)) } to ProfileFragment::class.java,
            { click(a.findViewById(R.id.btnMaiaCenter)) } to MaiaFragment::class.java,
            { nav.selectedItemId = R.id.nav_edu } to EduFragment::class.java,
            { nav.selectedItemId = R.id.nav_live_chat } to ChatLiveFragment::class.java,
            { nav.selectedItemId = R.id.nav_forum } to ForumFragment::class.java,
        )
        // The starting forum fragment is the first entry. After six steps the list holds seven
        // fragments, so the back loop runs for indices 5 down to 0.
        val seen = mutableListOf(a.shown()!!)
        for ((open, type) in steps) {
            open()
            // Fragment transactions may commit later, so each step waits for the expected type
            // before recording the fragment.
            waitUntil("$type") { type.isInstance(a.shown()) }
            seen += a.shown()!!
            if (type == ProfileFragment::class.java) assertEquals(2, seen.last().requireArguments().getInt("USER_ID"))
        }

        nav.selectedItemId = R.id.nav_dashboard
        // Intents without an explicit component are skipped, and the first one naming an activity
        // is taken.
        val report = generateSequence { shadowOf(a).nextStartedActivity }.first { it.component != null }
        assertEquals(ApiBeeActivity::class.java.name, report.component!!.className)
        assertEquals(2, report.getIntExtra("USER_ID", 0))
        // Opening the report must leave the previously shown fragment in place.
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
