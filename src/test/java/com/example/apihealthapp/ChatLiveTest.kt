/*
 * Exercises the live chat tab: accepting or declining its rules dialog, reading and sending
 * messages, receiving messages another user posts, and what a session with no stored id can do.
 * Messages from other users are sent straight through ApiClient, and advance lets the chat's
 * polling timer fire so they appear. Each step compares the screen with what the backend stores.
 */
package com.example.apihealthapp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class ChatLiveTest : AppTest() {

    private fun openChat(a: DashboardActivity) {
        // Setting the selected item runs the dashboard's listener, just as a tap would.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_live_chat
        waitUntil("chat") { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is ChatLiveFragment }
    }

    private fun rulesDialog(): android.app.Dialog {
        // Waits for a showing dialog that contains the accept button, so an earlier, unrelated
        // dialog does not match.
        waitUntil("rules") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.btnAcceptRules) != null } == true }
        return ShadowDialog.getLatestDialog()
    }

    /** The row's side (true = sent, on the right), sender name and text. */
    private fun row(rv: RecyclerView, i: Int, count: Int): Triple<Boolean, String, String> {
        val v = rv.row(i, count)
        val sent = v.findViewById<View>(R.id.layout_sent).visibility == View.VISIBLE
        // Exactly one of the two layouts must be visible in each row.
        assertEquals(!sent, v.findViewById<View>(R.id.layout_receive).visibility == View.VISIBLE)
        return if (sent) Triple(true, v.text(R.id.tvUserNameChat), v.text(R.id.text_sent)) else Triple(false, v.text(R.id.tvSenderNameReceive), v.text(R.id.text_receive))
    }

    @Test
    fun acceptRulesThenTalk() {
        val a = launchDashboard(2, "apicultor", "apicultor")
        openChat(a)
        val dialog = rulesDialog()
        click(dialog.findViewById(R.id.btnAcceptRules))
        waitUntil("rules closed") { !dialog.isShowing }
        assertEquals(1, synchronized(backend.lock) { backend.users.first { it.id == 2 }.chatRulesAccepted })

        val rv = a.screen<RecyclerView>(R.id.recyclerLiveChat)
        assertEquals(Triple(false, "admin", "¡Bienvenidos al chat en vivo de ApiHealth! 🐝"), row(rv, 0, 3))
        assertEquals(Triple(false, "maria", "Buenos días, ¿alguien más con colmenas en Mendoza?"), row(rv, 1, 3))

        val field = a.findViewById<EditText>(R.id.etLiveMessage)
        field.setText("Hola a todos")
        click(a.findViewById(R.id.btnSendLive))
        // Your own message appears on the right, under the display name the backend holds for user
        // 2 rather than the login username.
        assertEquals(Triple(true, "Ana Colmenares", "Hola a todos"), row(rv, 3, 4))
        assertEquals("", field.text.toString())
        assertEquals(2, synchronized(backend.lock) { backend.chatMessages.last().userId })

        // A message from another user goes in through the API on this thread, and advance(3) then
        // lets the polling pick it up.
        ApiClient.instance.sendLiveMessage(3, "maria", "¡Hola Ana!").execute()
        advance(3)
        assertEquals(Triple(false, "maria", "¡Hola Ana!"), row(rv, 4, 5))

        // Leaving the app briefly and coming back: the chat keeps receiving.
        controller.pause().stop().restart().start().resume()
        ApiClient.instance.sendLiveMessage(3, "maria", "¿Sigues ahí?").execute()
        advance(3)
        assertEquals(Triple(false, "maria", "¿Sigues ahí?"), row(rv, 5, 6))
    }

    @Test
    fun declineLeavesAndNoIdCannotSend() {
        val a = launchDashboard(2, "apicultor", "apicultor")
        click(a.findViewById(R.id.btnNavInbox))
        openChat(a)
        // Declining the rules returns to the previous screen, which is why the inbox is opened
        // first.
        click(rulesDialog().findViewById(R.id.btnDeclineRules))
        waitUntil("back to inbox") { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is InboxFragment }
        assertEquals(0, synchronized(backend.lock) { backend.users.first { it.id == 2 }.chatRulesAccepted })

        // With the session cleared and no intent extra, the new dashboard's user id falls back to
        // 0.
        prefs.edit().clear().commit()
        val b = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        openChat(b)
        val rv = b.screen<RecyclerView>(R.id.recyclerLiveChat)
        assertEquals(Triple(false, "Sistema", "Identifícate para participar en el chat. 🐝"), row(rv, 0, 1))
        click(b.findViewById(R.id.btnEmojiToggle))
        b.findViewById<EditText>(R.id.etLiveMessage).setText("Hola")
        click(b.findViewById(R.id.btnSendLive))
        advance(3)
        // Sending without an id keeps the text in the field, adds no row and stores nothing on the
        // backend.
        assertEquals("Hola", b.findViewById<EditText>(R.id.etLiveMessage).text.toString())
        assertEquals(1, rv.adapter!!.itemCount)
        assertFalse(synchronized(backend.lock) { backend.chatMessages.any { it.messageContent == "Hola" } })
    }
}
