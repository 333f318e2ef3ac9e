package com.example.apihealthapp

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

class EditProfileTest : AppTest() {

    /**
     * Lookups go through the window's decor view so they reach every field of the form. The helper
     * returns only once the name field holds the expected name, which marks the profile data as
     * loaded.
     */
    private fun form(a: Activity, name: String): View {
        val f = a.window.decorView
        waitUntil("form filled") { f.text(R.id.etFullName) == name }
        return f
    }

    /**
     * Reads the spinner's selected item as text, including the flag emoji the country entries
     * carry.
     */
    private fun View.choice(id: Int) = findViewById<Spinner>(id).selectedItem.toString()

    @Test
    fun editFromOwnProfileSavesWithAvatar() {
        val a = launchDashboard(2, "apicultor", "apicultor")
        click(a.findViewById(R.id.btnNavProfile))
        click(a.screen(R.id.btnGoToEdit))
        val intent = generateSequence { shadowOf(a).nextStartedActivity }.first { it.component?.className == EditProfileActivity::class.java.name }
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().get()
        // Opened from the profile, the form is filled with the stored data of the user with id 2.
        val f = form(edit, "Ana Colmenares")
        assertEquals("Chile 🇨🇱", f.choice(R.id.spinnerCountry))
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.layoutRegionChile).visibility)
        assertEquals("Región del Maule", f.choice(R.id.spinnerRegion))
        assertEquals("Femenino", f.choice(R.id.spinnerSex))
        // The stored date arrives in year-month-day form, while the picker below writes
        // day/month/year, so both forms are checked.
        assertEquals("1990-05-14", f.text(R.id.tvBirthDate))

        click(f.findViewById(R.id.tvBirthDate))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1991, 0, 5); click(getButton(DialogInterface.BUTTON_POSITIVE)) }
        assertEquals("05/01/1991", f.text(R.id.tvBirthDate))
        // Position 0 of the sex spinner is saved as an empty string, as the backend check below
        // expects.
        f.findViewById<Spinner>(R.id.spinnerSex).setSelection(0)
        f.findViewById<EditText>(R.id.etFullName).setText("Ana C. Colmenares")
        click(f.findViewById(R.id.fabEditAvatar))
        val pick = shadowOf(edit).nextStartedActivityForResult
        // 1001 is the request code of the image pick. The result is delivered with that same
        // intent so the activity can match it to its request.
        assertEquals(1001, pick.requestCode)
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(pickedImage(edit)))
        click(f.findViewById(R.id.btnSaveProfile))

        waitUntil("saved and closed") { edit.isFinishing }
        val u = synchronized(backend.lock) { backend.users.single { it.id == 2 } }
        // The day/month/year date shown on screen is saved back as 1991-01-05.
        assertEquals(listOf("Ana C. Colmenares", "1991-01-05", "", "Chile 🇨🇱", "Región del Maule"),
            listOf(u.nombreCompleto, u.fechaNacimiento, u.sexo, u.paisOrigen, u.region))
        // A new avatar path, together with the width check on the stored file, shows that the
        // picked image was uploaded instead of the old path being kept.
        assertNotEquals("uploads/avatars/ana.jpg", u.avatarPath)
        assertEquals(20, uploadedWidth(u.avatarPath))

        // Back on the dashboard: the profile reloads in onResume.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a)
        // Pausing through the instrumentation and then calling performResume by reflection runs
        // the dashboard's onResume without recreating the activity.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, a, "performResume", from(Boolean::class.javaPrimitiveType, false), from(String::class.java, "back"))
        waitUntil("new name shown") { a.window.decorView.text(R.id.tvPublicName) == "Ana C. Colmenares" }
    }

    @Test
    fun countryOutsideChileAndRequiredFields() {
        login(3, "maria", "general")
        // Built with no intent extras, the screen edits the profile of the logged-in user.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val f = form(edit, "María Flores")
        assertEquals("Argentina 🇦🇷", f.choice(R.id.spinnerCountry))
        assertEquals(View.GONE, f.findViewById<View>(R.id.layoutRegionChile).visibility)
        for (id in listOf(R.id.etFullName, R.id.etAddress)) {
            val et = f.findViewById<EditText>(id)
            val old = et.text.toString()
            et.setText(" ")
            // Clearing earlier toasts makes the wait below match only the warning from this save.
            ShadowToast.reset()
            click(f.findViewById(R.id.btnSaveProfile))
            waitForToast("Nombre, Dirección y País no pueden estar vacíos.")
            // The old value is restored so each loop pass blanks exactly one required field.
            et.setText(old)
        }
        // Neither blank field allows the save to close the screen.
        assertFalse(edit.isFinishing)
    }
}
