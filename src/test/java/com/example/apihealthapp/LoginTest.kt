/*
 * Tests MainActivity, the entry screen. It covers the light and night logos, the animated halo,
 * and the permission request and daily work scheduled at start. It also covers manual login,
 * Google sign-in for known, new, cancelled and empty results, and the website links. Google
 * sign-in is answered by finding the started sign-in intent and feeding a result back to the
 * activity. A login counts as successful when the screen finishes, the newest started intent names
 * DashboardActivity with the user id, and the session is saved in shared preferences.
 */
package com.example.apihealthapp

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.work.WorkManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginTest : AppTest() {

    private fun main() = launch() as MainActivity

    /** The newest activity the screen started (drains the older ones, e.g. the permission request). */
    private fun Activity.started(): Intent = generateSequence { shadowOf(this).nextStartedActivity }.last()

    private fun MainActivity.openedDashboard(id: Int) {
        // The dashboard intent is read only after the login screen finishes, so the last started
        // activity is the dashboard.
        waitUntil("dashboard") { isFinishing }
        val next = started()
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        assertEquals(id, next.getIntExtra("USER_ID", -1))
    }

    private fun assertSession(id: Int, name: String, role: String) {
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false))
        // The saved id, name and role are compared as one list, so a failure shows all three.
        assertEquals(listOf(id, name, role), listOf(prefs.getInt("MY_USER_ID", -1), prefs.getString("MY_USERNAME", null), prefs.getString("MY_ROLE", null)))
    }

    /**
     * Returns the resource id the logo drawable was created from, which tells which logo is shown.
     */
    private fun logo(a: MainActivity) = shadowOf(a.findViewById<ImageView>(R.id.imgLogo).drawable).createdFromResId

    /** Answers the Google sign-in screen the app opened. */
    private fun MainActivity.google(result: Intent, code: Int = Activity.RESULT_OK) {
        click(findViewById(R.id.btnGoogle))
        // Any earlier starts are skipped up to the sign-in intent.
        val signIn = generateSequence { shadowOf(this).nextStartedActivity }.first { it.action == "com.google.android.gms.auth.SIGN_IN" }
        // The result is delivered against the sign-in intent itself, so the activity sees it as
        // the answer to its own request.
        shadowOf(this).receiveResult(signIn, code, result)
    }

    /**
     * The tests vary only the email to pick an account the backend knows or a new one.
     */
    private fun account(email: String) = Intent().putExtra("email", email).putExtra("displayName", "Nueva Apicultora")

    @Test
    fun loginScreenOpensWithLightLogoHaloPermissionsAndDailyReminders() {
        // Unpaused, Robolectric plays the halo (its repeats capped to one) to the end while the screen is shown.
        ShadowChoreographer.setPaused(true)
        val a = main()
        // titulo_black is the logo in the default theme, while the night test expects titulo.
        assertEquals(R.drawable.titulo_black, logo(a))
        assertTrue(a.findViewById<View>(R.id.generativeSplash) is GenerativeSplashView && a.findViewById<View>(R.id.generativeSplash).isShown)
        val halo = a.findViewById<View>(R.id.viewLogoHalo)
        // Ten steps of 100 ms advance the main looper by one second. That is enough for the halo
        // to grow past 1.01 and fade below 0.79.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue("halo breathes", halo.scaleX > 1.01f && halo.alpha < 0.79f)
        // The Bluetooth and notification permissions are requested together when the screen
        // starts.
        assertEquals(setOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toSet())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ApiHealthNotifications").get()
        // Exactly one unit of the daily reminder work is enqueued under its unique name.
        assertEquals(1, work.size)
        assertTrue(work[0].tags.contains(NotificationWorker::class.java.name))
    }

    @Test
    @Config(qualifiers = "+night")
    fun nightModeShowsLightLogo() = assertEquals(R.drawable.titulo, logo(main()))

    @Test
    fun manualLoginWarnsRejectsAndSignsIn() {
        val a = main()
        val user = a.findViewById<EditText>(R.id.etUser)
        val pass = a.findViewById<EditText>(R.id.etPass)
        user.setText("maria")
        click(a.findViewById(R.id.btnLogin))
        // A missing password is caught before any login request.
        waitForToast("Por favor completa todos los campos")
        pass.setText("mal")
        click(a.findViewById(R.id.btnLogin))
        waitForToast("🚫 Usuario o contraseña incorrectos")
        // A rejected login neither closes the screen nor saves a user id.
        assertFalse(a.isFinishing || prefs.contains("MY_USER_ID"))
        // The user name is given with surrounding spaces, and the login still succeeds, so they
        // must be trimmed.
        user.setText(" maria ")
        pass.setText("abeja123")
        click(a.findViewById(R.id.btnLogin))
        a.openedDashboard(3)
        assertSession(3, "maria", "general")
    }

    @Test
    fun googleSignInWithKnownAccountOpensDashboard() {
        val a = main()
        a.google(account("maria@apihealth.example"))
        a.openedDashboard(3)
        assertSession(3, "maria", "general")
    }

    @Test
    fun googleSignInWithNewAccountCompletesRegistration() {
        val a = main()
        a.google(account("nueva@correo.example"))
        // A new email opens a registration dialog instead of the dashboard.
        waitUntil("registration dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog()
        val register = d.findViewById<Button>(R.id.btnDialogRegistrar)
        d.findViewById<EditText>(R.id.etDialogUsername).setText("nueva")
        click(register)
        waitForToast("Usuario y RUT son obligatorios")
        d.findViewById<EditText>(R.id.etDialogRut).setText("9.876.543-2")
        d.findViewById<EditText>(R.id.etDialogDireccion).setText("Calle 1")
        click(register)
        waitForToast("Debes aceptar los términos y condiciones")
        click(d.findViewById(R.id.tvTerminosLink))
        // The terms link opens the terms page through ACTION_VIEW while the dialog stays up.
        assertEquals(Intent.ACTION_VIEW to "https://vitalsite.example/terms_cond", a.started().let { it.action to it.dataString })
        d.findViewById<CheckBox>(R.id.cbTerminos).isChecked = true
        // A name that differs from an existing one only in case is refused as taken.
        d.findViewById<EditText>(R.id.etDialogUsername).setText("Maria")
        click(register)
        waitForToast("El nombre de usuario ya existe")
        // After the duplicate error the dialog stays open and the button stays enabled, so the
        // user can retry.
        assertTrue(d.isShowing && register.isEnabled)
        d.findViewById<EditText>(R.id.etDialogUsername).setText("nueva")
        click(register)
        // The new account gets id 5, the next after the four existing users.
        a.openedDashboard(5)
        assertFalse(d.isShowing)
        assertSession(5, "nueva", "general")
        val u = backend.users.single { it.id == 5 }
        // The email and full name come from the Google account, and the rest from the dialog
        // fields.
        assertEquals(listOf("nueva", "nueva@correo.example", "Nueva Apicultora", "9.876.543-2", "Calle 1"),
            listOf(u.username, u.email, u.nombreCompleto, u.rut, u.direccionEnvio))
    }

    @Test
    fun googleSignInWithoutAccountOrCancelledStaysOnLogin() {
        val a = main()
        a.google(account("maria@apihealth.example"), Activity.RESULT_CANCELED)
        // A cancelled sign-in shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount())
        a.google(Intent())
        // An OK result with no account extras is treated as a failure and shown as an error toast.
        waitForToast("Error de Google (Código: 12501)")
        assertFalse(a.isFinishing || prefs.contains("MY_USER_ID"))
    }

    @Test
    fun savedSessionSkipsLogin() {
        login(2, "apicultor", "apicultor")
        // With a saved session, launch goes straight to the dashboard with the stored id.
        val d = launch()
        assertTrue(d is DashboardActivity)
        assertEquals(2, d.intent.getIntExtra("USER_ID", -1))
    }

    @Test
    fun forgotPasswordAndRegisterOpenTheWebsite() {
        val a = main()
        click(a.findViewById(R.id.tvForgotPassword))
        // Both links open the website through a started intent rather than a screen of the app.
        assertEquals("https://www.vitalsite.example/forgot-password", a.started().dataString)
        click(a.findViewById(R.id.layoutRegister))
        val reg = a.started()
        assertEquals(Intent.ACTION_VIEW to "https://www.vitalsite.example/register", reg.action to reg.dataString)
    }
}
