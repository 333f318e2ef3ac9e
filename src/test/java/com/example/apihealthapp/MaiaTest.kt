/*
 * Robolectric tests for the Maia assistant chat, opened as a fragment from the dashboard or as its
 * own activity, against the stub backend, whose state the tests edit directly. Helpers read each
 * recycler row as "name: text", type and send a message, and reopen the fragment until a new
 * instance is attached. The assertions then compare the visible rows with what the backend stored
 * or replied.
 */
package com.example.apihealthapp

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.backend.MaiaEntry

class MaiaTest : AppTest() {

    /** Every row as "name: text"; user lines are on the right (layout_sent). */
    private fun lines(rv: RecyclerView, count: Int): List<String> {
        return (0 until count).map { i ->
            val v = rv.row(i, count)
            // A row counts as the user's only when layout_sent is VISIBLE. Any other visibility
            // falls to the receive views, so a reply reads as "Maia AI: ...".
            if (v.findViewById<View>(R.id.layout_sent).visibility == View.VISIBLE) "${v.text(R.id.tvUserNameChat)}: ${v.text(R.id.text_sent)}"
            else "${v.text(R.id.tvSenderNameReceive)}: ${v.text(R.id.text_receive)}"
        }
    }

    private fun AppCompatActivity.send(text: String) {
        findViewById<EditText>(R.id.etMessage).setText(text)
        click(findViewById(R.id.btnSend))
    }

    private fun DashboardActivity.openMaia(): RecyclerView {
        val shown = { supportFragmentManager.findFragmentById(R.id.fragment_container) }
        val before = shown()
        click(findViewById(R.id.btnMaiaCenter))
        // The fragment is compared by identity with the one shown before the click, so reopening
        // Maia while it is already shown waits for a new MaiaFragment rather than returning the
        // old list.
        waitUntil("maia") { shown() is MaiaFragment && shown() !== before }
        return shown()!!.requireView().findViewById(R.id.recyclerChat)
    }

    /**
     * This is the expected start of a reply row: the sender label, then the prefix that the stub's
     * maiaReply puts before its tip.
     */
    private fun reply(msg: String) = "Maia AI: Maia: recibí tu mensaje \"$msg\". "

    @Test
    fun talksAndKeepsHistory() {
        // The seed is written under the lock that every request handler holds, so no handler reads
        // the map while it changes.
        synchronized(backend.lock) { backend.maiaHistory[2] = mutableListOf(MaiaEntry("Hola", true), MaiaEntry("¡Hola Ana!", false)) }
        val a = launchDashboard(2, "apicultor", "apicultor")
        var rv = a.openMaia()
        assertEquals(listOf("Ana Colmenares: Hola", "Maia AI: ¡Hola Ana!"), lines(rv, 2))

        a.send("¿Y la varroa?")
        // The returned list is discarded; the call reads the first exchange's four rows before the
        // second question is sent.
        lines(rv, 4)
        a.send("¿Cuándo cosecho miel?")
        val shown = lines(rv, 6)
        assertEquals("Ana Colmenares: ¿Y la varroa?", shown[2])
        assertEquals("Ana Colmenares: ¿Cuándo cosecho miel?", shown[4])
        // "¿Y la varroa?" lowercased contains "varroa", so the stub picks its varroa tip. The
        // honey reply below is checked only up to its prefix.
        assertTrue(shown[3], shown[3].startsWith(reply("¿Y la varroa?")) && "varroa" in shown[3].substringAfter("\". "))
        assertTrue(shown[5], shown[5].startsWith(reply("¿Cuándo cosecho miel?")))

        // The stub appended each message and its reply to user 2's history, so a new fragment must
        // show all six rows in order.
        rv = a.openMaia()
        assertEquals(shown, lines(rv, 6))
    }

    @Test
    fun offlineAndWithoutId() {
        val a = launchDashboard(2, "apicultor", "apicultor")
        backend.stop()
        val rv = a.openMaia()
        a.send("Hola")
        // Here the user's row is labelled Yo, while in the first test the same user's rows carry
        // the full name.
        assertEquals(listOf("Yo: Hola", "Maia AI: Maia no pudo conectar con el servidor."), lines(rv, 2))

        // commit writes synchronously, so the activity built next finds no stored id.
        prefs.edit().clear().commit()
        val b = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals(listOf("Maia AI: Identifícate para conversar conmigo. 🐝"), lines(b.openMaia(), 1))
    }

    @Test
    fun chatActivityGreetsRepliesAndReloads() {
        login(2, "apicultor", "apicultor")
        val intent = Intent(app, MaiaChatActivity::class.java)
        val a = Robolectric.buildActivity(MaiaChatActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerChat)
        assertEquals(listOf("Maia AI: ¡Hola! Soy Maia 🐝. Tu asistente de ApiHealth. ¿En qué te ayudo?"), lines(rv, 1))
        a.send("La reina")
        val shown = lines(rv, 3)
        assertEquals("Yo: La reina", shown[1])
        assertTrue(shown[2], shown[2].startsWith(reply("La reina")))

        val again = Robolectric.buildActivity(MaiaChatActivity::class.java, intent).setup().get()
        assertEquals(shown.drop(1), lines(again.findViewById(R.id.recyclerChat), 2))
    }
}
