/*
 * Checks two paths. The first is the default uncaught-exception handler, which must pass the stack
 * trace to CrashActivity and then exit. The second is the dashboard's report entry, which opens
 * ApiBeeActivity with a WebView aimed at the signed-in user's report. The crash test installs a
 * SecurityManager that turns the exit into an exception, so the whole flow runs inside one JVM.
 * The report helper builds the activity from whatever intent it is given and reads back the URL
 * its content loaded.
 */
package com.example.apihealthapp

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.Permission

class CrashAndHiveReportTest : AppTest() {

    /** Refuses System.exit, so the crash handler's exitProcess(1) throws instead of ending the test JVM. */
    private class NoExit : SecurityManager() {
        /**
         * Allowing every other permission check keeps the rest of the test working while this
         * manager is installed, including restoring the previous one.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    @Suppress("DEPRECATION")
    fun crashOpensCrashScreenThatSharesTheLog() {
        val before = System.getSecurityManager()
        // The handler is called directly, so its exit path runs on this thread. The finally block
        // restores the previous manager on any outcome, and a null result would mean no exit was
        // attempted.
        System.setSecurityManager(NoExit())
        val exit = try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("colmena rota"))
            null
        } catch (e: SecurityException) { e.message } finally { System.setSecurityManager(before) }
        assertEquals("exit 1", exit)

        val crash = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crash.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes the crash screen start a fresh task instead of stacking
        // on top of the failed one.
        assertTrue(crash.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val log = crash.getStringExtra("CRASH_LOG")!!
        // The log starts with the exception's toString and holds a frame from this test class,
        // which shows the full stack trace is passed on, not just the message.
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: colmena rota") && "at com.example.apihealthapp.CrashAndHiveReportTest" in log)

        val screen = Robolectric.buildActivity(CrashActivity::class.java, crash).setup().get()
        assertEquals(log, screen.findViewById<TextView>(R.id.tvErrorLog).text.toString())
        click(screen.findViewById(R.id.btnShareError))
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent, and that inner intent's text must be exactly
        // the log shown on screen.
        assertEquals(log, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        click(screen.findViewById(R.id.btnCloseApp))
        assertTrue(screen.isFinishing)
    }

    private fun report(intent: Intent): String? {
        val a = Robolectric.buildActivity(ApiBeeActivity::class.java, intent).setup().get()
        // The WebView is read as the first child of the content frame, so the screen must set it
        // as its whole content view. lastLoadedUrl stays null when nothing was loaded.
        return shadowOf(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl
    }

    @Test
    fun hiveReportLoadsTheUsersReport() {
        val dash = launchDashboard(2, "apicultor", "apicultor")
        dash.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_dashboard
        // last() drains every start and keeps the newest one, which must be the report screen.
        val open = generateSequence { shadowOf(dash).nextStartedActivity }.last()
        assertEquals(ApiBeeActivity::class.java.name, open.component?.className)
        assertEquals("https://colmena-app.example/ver_reporte_movil.php?uid=2", report(open))
        // Without a user id extra, the screen loads no page at all.
        assertNull(report(Intent(app, ApiBeeActivity::class.java)))
    }
}
