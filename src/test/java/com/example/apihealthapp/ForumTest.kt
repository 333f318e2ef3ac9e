/*
 * Tests the forum list on the dashboard: post counters, author badges, delete buttons, category
 * filters, reactions, the comments sheet and deletion by an admin. forum() opens the dashboard for
 * a user and waits for the two posts of the general category. A reload is detected by the adapter
 * instance changing, so each category button must install a new adapter. Reactions and comments
 * are checked on screen right away, then, after a wait, in the backend under its lock.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class ForumTest : AppTest() {

    private fun forum(id: Int, name: String, role: String): Pair<DashboardActivity, RecyclerView> {
        val a = launchDashboard(id, name, role)
        val rv = a.screen<RecyclerView>(R.id.recyclerForum)
        waitUntil("posts") { rv.adapter?.itemCount == 2 }
        return a to rv
    }

    /**
     * Returns a row's like, dislike and comment labels in that order, each an emoji followed by a
     * number.
     */
    private fun RecyclerView.counts(i: Int) = row(i).run { listOf(text(R.id.tvLikeCount), text(R.id.tvDislikeCount), text(R.id.tvCommentCount)) }

    private fun reload(a: DashboardActivity, rv: RecyclerView, button: Int) {
        val old = rv.adapter
        click(a.findViewById(button))
        // The check compares identity because a reload replaces the adapter, and the old adapter
        // may hold the same item count.
        waitUntil("reload") { rv.adapter !== old }
    }

    /**
     * Reads under the backend lock because other threads may change the list. Null means the user
     * has no reaction on that post.
     */
    private fun reaction(user: Int, post: Int) = synchronized(backend.lock) { backend.reactions.find { it.userId == user && it.postId == post }?.type }

    @Test
    fun generalPostsWithCountsBadgesAndCategories() {
        val (a, rv) = forum(3, "maria", "general")
        // Row 0 has one like and one dislike, and row 1 has two likes and two comments. Only row
        // 0's author shows a badge.
        assertEquals(listOf("👍 1", "👎 1", "💬 0"), rv.counts(0))
        assertEquals(listOf("👍 2", "👎 0", "💬 2"), rv.counts(1))
        assertEquals(View.VISIBLE, rv.row(0).findViewById<View>(R.id.imgAuthorBadge).visibility)
        assertEquals(View.GONE, rv.row(1).findViewById<View>(R.id.imgAuthorBadge).visibility)
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.btnDeletePost).visibility)
        assertEquals(null, rv.row(0).findViewById<View>(R.id.btnDeletePost).word())
        // Each category button reloads the list, and the Enfermedades filter leaves a single post.
        reload(a, rv, R.id.btnCatDudas)
        assertEquals("¿Cada cuánto cambiar la reina?", rv.row(0).text(R.id.tvPostTitle))
        reload(a, rv, R.id.btnCatEnfermedades)
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("Manchas en los panales", rv.row(0).text(R.id.tvPostTitle))
    }

    @Test
    fun reactionsToggleAndServerKeepsThem() {
        val (a, rv) = forum(3, "maria", "general")
        // The counter changes on screen at once, before the server answers. The wait that follows
        // checks the stored reaction.
        click(rv.row(1).findViewById(R.id.btnLikeLayout))
        assertEquals("👍 3", rv.counts(1)[0])
        waitUntil("like stored") { reaction(3, 1) == "like" }
        // Switching from like to dislike moves one count each way: 3 likes become 2, and 0
        // dislikes become 1.
        click(rv.row(1).findViewById(R.id.btnDislikeLayout))
        assertEquals(listOf("👍 2", "👎 1"), rv.counts(1).take(2))
        waitUntil("dislike stored") { reaction(3, 1) == "dislike" }
        // Row 0 is post 2, which this user had already liked. Pressing like again removes it,
        // taking the count from 1 to 0 and clearing the stored reaction.
        click(rv.row(0).findViewById(R.id.btnLikeLayout))
        assertEquals("👍 0", rv.counts(0)[0])
        waitUntil("like cleared") { reaction(3, 2) == null }
        // After a fresh load from the server, the counts match what the screen showed, so every
        // change was stored.
        reload(a, rv, R.id.btnCatGeneral)
        assertEquals(listOf("👍 0", "👎 1"), rv.counts(0).take(2))
        assertEquals(listOf("👍 2", "👎 1"), rv.counts(1).take(2))
    }

    @Test
    fun commentsSheetListsAndAdds() {
        val (a, rv) = forum(3, "maria", "general")
        click(rv.row(1).findViewById(R.id.btnCommentLayout))
        val sheet = a.supportFragmentManager.findFragmentByTag("CommentsSheet")!!.requireView()
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerComments)
        waitUntil("comments") { list.adapter!!.itemCount == 2 }
        assertEquals("apicultor", list.row(0).text(R.id.tvCommentUser))
        assertEquals("Unos 15 kilos entre las tres 🍯", list.row(1).text(R.id.tvCommentBody))

        val et = sheet.findViewById<EditText>(R.id.etNewComment)
        // A whitespace-only comment must be ignored. The count of three below would fail if it had
        // been posted.
        et.setText("   ")
        click(sheet.findViewById(R.id.btnPostComment))
        et.setText("¡Qué buena cosecha!")
        click(sheet.findViewById(R.id.btnPostComment))
        waitUntil("comment listed") { list.adapter!!.itemCount == 3 }
        assertEquals("¡Qué buena cosecha!", list.row(2).text(R.id.tvCommentBody))
        assertEquals("", et.text.toString())
        val added = synchronized(backend.lock) { backend.comments.filter { it.postId == 1 && it.userId == 3 } }
        // Only the user's earlier comment and the new one exist for post 1, so the blank comment
        // never reached the backend.
        assertEquals(listOf("Unos 15 kilos entre las tres 🍯", "¡Qué buena cosecha!"), added.map { it.comment })
    }

    @Test
    fun adminDeletesPostsAndRowsStayInStep() {
        val (_, rv) = forum(1, "admin", "admin")
        // Each call checks that the top row shows a labelled delete button, confirms the alert and
        // waits until n rows remain.
        val delete = { n: Int ->
            val bin = rv.row(0).findViewById<View>(R.id.btnDeletePost)
            assertEquals(View.VISIBLE, bin.visibility)
            assertEquals("Eliminar", bin.word())
            click(bin)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("row removed") { rv.adapter!!.itemCount == n }
        }
        // Deleting the top post leaves one row, and that row's view now shows the other post.
        delete(1)
        // The post that moved up answers its own buttons (admin had liked post 1).
        click(rv.row(0).findViewById(R.id.btnLikeLayout))
        assertEquals("👍 1", rv.counts(0)[0])
        delete(0)
        // Posts 3 and 4, which the general list did not show, are left in place.
        assertEquals(listOf(3, 4), synchronized(backend.lock) { backend.posts.map { it.id } })
    }
}
