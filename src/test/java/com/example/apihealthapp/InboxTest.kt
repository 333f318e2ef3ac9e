/*
 * Tests the inbox opened from the dashboard: unread styling, the reply dialog with its chat
 * history, deleting a conversation, a suspended user's reply and the empty state. Messages come
 * from the backend seed, and others are sent straight through ApiClient to act as the other user.
 * between() reads one pair's messages under the backend lock, in either direction. advance() lets
 * the open thread pick up new messages, and the last test checks that this stops once the activity
 * is destroyed.
 */
package com.example.apihealthapp

import android.app.Dialog
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InboxTest : AppTest() {

    private fun openInbox(id: Int, name: String): DashboardActivity {
        val a = launchDashboard(id, name, "general")
        click(a.findViewById(R.id.btnNavInbox))
        return a
    }

    /**
     * An unread conversation shows a bold sender name. A null typeface counts as not bold.
     */
    private fun View.bold() = findViewById<TextView>(R.id.tvSenderName).typeface?.style == Typeface.BOLD

    private fun between(a: Int, b: Int) = synchronized(backend.lock) {
        // Comparing sender and receiver as a set matches the pair in either direction.
        backend.privateMessages.filter { setOf(it.senderId, it.receiverId) == setOf(a, b) }
    }

    @Test
    fun readsRepliesAndFollowsAThread() {
        val a = openInbox(2, "apicultor")
        val badge = a.screen<TextView>(R.id.badgeUnreadMessages)
        val rv = a.screen<RecyclerView>(R.id.rvInbox)
        val maria = rv.row(0, 2)
        val admin = rv.row(1, 2)
        assertEquals(listOf("maria", "¿Probaste con ácido oxálico? A mí me funcionó muy bien.", "09:15"),
            listOf(maria.text(R.id.tvSenderName), maria.text(R.id.text_receive), maria.text(R.id.tvMessageDate)))
        // The conversation with unread messages is bold and shows the unread dot. The read one is
        // plain and has no dot.
        assertEquals(true, maria.bold())
        assertEquals(View.VISIBLE, maria.findViewById<View>(R.id.viewUnreadIndicator).visibility)
        assertEquals(listOf("admin", "11:00"), listOf(admin.text(R.id.tvSenderName), admin.text(R.id.tvMessageDate)))
        assertEquals(false, admin.bold())
        assertEquals(View.GONE, admin.findViewById<View>(R.id.viewUnreadIndicator).visibility)

        click(maria)
        // Opening the thread marks all its messages read in the backend. With nothing unread left,
        // the dashboard badge hides.
        waitUntil("#4 read, badge hidden") { between(2, 3).all { it.isRead } && badge.visibility == View.GONE }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("maria", dialog.findViewById<TextView>(R.id.tvReplyHeader).text)
        val history = dialog.findViewById<RecyclerView>(R.id.rvChatHistory)
        assertEquals("¡Hola María! Bien, aunque vi algo de varroa en una colmena.", history.row(1, 3).text(R.id.text_message))

        val field = dialog.findViewById<EditText>(R.id.etReplyText)
        field.setText("Sí, funcionó")
        click(dialog.findViewById(R.id.btnSendReply))
        // The sent reply appears at once as the last of four history items, and the field is
        // cleared.
        assertEquals("Sí, funcionó", history.row(3, 4).text(R.id.text_message))
        assertEquals("", field.text.toString())
        assertTrue(between(2, 3).any { it.senderId == 2 && it.messageText == "Sí, funcionó" })

        // A message sent as the other user through the API, followed by advancing the clock, lets
        // the open thread fetch it as the fifth item.
        ApiClient.instance.sendPrivateMessage(3, 2, "¡Genial!").execute()
        advance(3)
        val received = history.row(4, 5)
        assertEquals("¡Genial!", received.text(R.id.text_message))

        // Tapping the avatar of a received message closes the dialog and opens that sender's
        // profile with their id.
        click(received.findViewById(R.id.cardChatAvatar))
        assertTrue(!dialog.isShowing)
        val profile = a.supportFragmentManager.findFragmentById(R.id.fragment_container) as ProfileFragment
        assertEquals(3, profile.requireArguments().getInt("USER_ID"))
    }

    @Test
    fun deleteAsksFirstThenReloads() {
        val a = openInbox(2, "apicultor")
        val rv = a.screen<RecyclerView>(R.id.rvInbox)
        click(rv.row(0, 2).findViewById(R.id.btnDeleteMessage))
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvDeleteMessage).text.contains("maria"))
        // Three messages exist between the two users before the delete is confirmed, and none
        // after.
        assertEquals(3, between(2, 3).size)

        click(dialog.findViewById(R.id.btnConfirmDelete))
        waitForToast("Conversación eliminada")
        // The list reloads, and only the conversation with the admin remains.
        assertEquals("admin", rv.row(0, 1).text(R.id.tvSenderName))
        assertTrue(between(2, 3).isEmpty())
        waitUntil("badge hidden") { a.findViewById<View>(R.id.badgeUnreadMessages).visibility == View.GONE }
    }

    @Test
    fun bannedReplyAndEmptyInbox() {
        // A user with no conversations sees the empty label.
        assertEquals(View.VISIBLE, openInbox(1, "admin").screen<View>(R.id.tvEmptyInbox).visibility)

        // A message to the suspended user gives them one thread to answer.
        ApiClient.instance.sendPrivateMessage(3, 4, "Hola").execute()
        val a = openInbox(4, "zangano")
        click(a.screen<RecyclerView>(R.id.rvInbox).row(0, 1))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etReplyText).setText("Respuesta")
        click(dialog.findViewById(R.id.btnSendReply))
        waitForToast("🚫 Tu cuenta está suspendida")
        // The refused reply is not stored, so only the original message remains.
        assertEquals(1, between(3, 4).size)

        // Once the screen is gone the open thread stops polling, though its dialog was never dismissed.
        val history = dialog.findViewById<RecyclerView>(R.id.rvChatHistory)
        // The thread's single message must be listed before teardown, so the count checked at the
        // end refers to a loaded history.
        history.row(0, 1)
        controller.pause().stop().destroy()
        ApiClient.instance.sendPrivateMessage(3, 4, "¿Sigues ahí?").execute()
        advance(3)
        settle()
        assertEquals(1, history.adapter!!.itemCount)
    }
}
