/*
 * Covers the education section of the dashboard: a general user reading and sharing an article,
 * and an admin publishing one with a photo. openEdu selects the section through the bottom
 * navigation and waits until the list adapter holds as many rows as the backend has articles. The
 * publishing test checks that a missing photo and a blank content give the same warning. It then
 * follows the new article into the list and the backend. Finally it publishes a second article
 * while leaving the screen, and waits until the backend stores it.
 */
package com.example.apihealthapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class EduTest : AppTest() {

    private fun openEdu(id: Int, name: String, role: String): Pair<DashboardActivity, RecyclerView> {
        val a = launchDashboard(id, name, role)
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_edu
        val rv = a.screen<RecyclerView>(R.id.recyclerEdu)
        // The list fills asynchronously, so row lookups start only once its count matches the
        // backend's article count.
        waitUntil("articles") { rv.adapter!!.itemCount == backend.articles.size }
        return a to rv
    }

    @Test
    fun listOpensDetailAndShares() {
        val (a, rv) = openEdu(3, "maria", "general")
        // For a non-admin the create button is hidden and carries no label.
        assertEquals(View.GONE, a.findViewById<View>(R.id.fabCreateEdu).visibility)
        assertEquals(null, a.findViewById<View>(R.id.fabCreateEdu).word())
        assertEquals("Calendario apícola de primavera", rv.row(0).text(R.id.tvTitle))
        assertEquals("La varroa es el principal enemigo de la colmena moderna.", rv.row(1).text(R.id.tvIntro))

        // Tapping a row opens a dialog with that article's full detail.
        click(rv.row(1))
        val d = ShadowDialog.getLatestDialog()
        val root = d.window!!.decorView
        assertEquals("Control integrado de Varroa destructor", root.text(R.id.tvDetailTitle))
        // The author line combines the article's author and its publication timestamp in one text.
        assertEquals("Por Equipo ApiHealth | Publicado: 2025-01-02 09:00:00", root.text(R.id.tvDetailAuthor))
        assertTrue(root.text(R.id.tvDetailContent).startsWith("Mide la infestación"))

        click(d.findViewById(R.id.fabActionDetail))
        // Intents started earlier are skipped up to the first chooser.
        val chooser = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real send intent, whose text must contain the article title in
        // asterisks.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("*Control integrado de Varroa destructor*"))
    }

    @Test
    fun adminPublishesWithPhoto() {
        val (a, rv) = openEdu(1, "admin", "admin")
        assertEquals("Nuevo", a.screen<View>(R.id.fabCreateEdu).word())
        click(a.findViewById(R.id.fabCreateEdu))
        val d = ShadowDialog.getLatestDialog() as Dialog
        // Every rejected publish shows the same warning. Resetting the toasts after each call lets
        // the next call wait for a fresh one.
        val warn = { click(d.findViewById(R.id.btnPublishEdu)); waitForToast("El título, el contenido y LA FOTOGRAFÍA son obligatorios."); ShadowToast.reset() }
        d.findViewById<EditText>(R.id.etEduTitle).setText("Polen")
        d.findViewById<EditText>(R.id.etEduContent).setText("Trampas de polen.")
        // Title and content are set but no photo has been chosen yet, so publishing must be
        // refused.
        warn()

        val uri = pickedImage(a)
        click(d.findViewById(R.id.btnPickImage))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // With the photo chosen, content made of a single space is still refused, so whitespace
        // counts as empty.
        d.findViewById<EditText>(R.id.etEduContent).setText(" ")
        warn()
        d.findViewById<EditText>(R.id.etEduContent).setText("Trampas de polen.")
        click(d.findViewById(R.id.btnPublishEdu))

        // Starting from the two listed articles, a successful publish makes three rows, with the
        // new article on top.
        waitUntil("new article listed") { rv.adapter!!.itemCount == 3 }
        assertEquals("Polen", rv.row(0).text(R.id.tvTitle))
        val art = synchronized(backend.lock) { backend.articles.single { it.title == "Polen" } }
        assertEquals("admin", art.author)
        // The admin's username becomes the author, and the width check on the stored card image
        // shows the photo was uploaded.
        assertEquals(20, uploadedWidth(art.cardImagePath))

        // Leaving before the answer arrives: the article is stored and the gone screen shows nothing.
        click(a.findViewById(R.id.fabCreateEdu))
        val d2 = ShadowDialog.getLatestDialog() as Dialog
        d2.findViewById<EditText>(R.id.etEduTitle).setText("Cera")
        d2.findViewById<EditText>(R.id.etEduContent).setText("Fundir opérculos.")
        click(d2.findViewById(R.id.btnPickImage))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Back is pressed straight after publishing, so the answer arrives when the screen is
        // already gone.
        d2.findViewById<View>(R.id.btnPublishEdu).performClick()
        a.onBackPressed()
        waitUntil("stored") { synchronized(backend.lock) { backend.articles.any { it.title == "Cera" } } }
        // Pending work is allowed to finish, so the late answer reaches the departed screen within
        // this test.
        settle()
    }
}
