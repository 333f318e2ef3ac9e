/*
 * Walks an administrator through the admin screen against the backend: listing users, changing one
 * role, deleting a user and clearing the chat. After each step it checks both the rows shown and
 * the data the backend stores.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class AdminTest : AppTest() {

    /**
     * Presses the positive button of the latest alert dialog, which the delete and clear-chat
     * actions show before they act.
     */
    private fun confirm() = click((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    @Test
    fun usersRolesDeletionAndChat() {
        val a = launchDashboard(1, "admin", "admin")
        click(a.screen(R.id.btnAdminMode))
        val rv = a.screen<RecyclerView>(R.id.recyclerUsers)
        waitUntil("users") { rv.adapter!!.itemCount == 4 }
        assertEquals(listOf("admin", "apicultor", "maria", "zangano"), (0..3).map { rv.row(it).text(R.id.tvUsername) })
        assertEquals(listOf("maria@apihealth.example", "general"), rv.row(2).let { listOf(it.text(R.id.tvPublicEmail), it.text(R.id.tvRole)) })

        click(rv.row(2).findViewById(R.id.btnEditRole))
        val roles = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView
        assertEquals("profesional", roles.adapter.getItem(3))
        // Item 3 is the role asserted just above, and the row must show it once the server
        // answers.
        roles.performItemClick(roles, 3, 3)
        waitUntil("role listed") { rv.row(2).text(R.id.tvRole) == "profesional" }
        // Reads under the backend's lock, since requests are served on other threads.
        assertEquals("profesional", synchronized(backend.lock) { backend.users.single { it.id == 3 }.role })

        click(rv.row(3).findViewById(R.id.btnDeleteUser))
        confirm()
        waitUntil("user removed") { rv.adapter!!.itemCount == 3 }
        assertEquals(listOf(1, 2, 3), synchronized(backend.lock) { backend.users.map { it.id } })

        click(a.findViewById(R.id.btnClearChat))
        confirm()
        waitForToast("Chat Limpiado")
        assertEquals(0, synchronized(backend.lock) { backend.chatMessages.size })
    }
}
