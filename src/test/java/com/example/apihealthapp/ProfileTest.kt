/*
 * Robolectric tests for a user's public profile, its followers dialog and FollowersAdapter. One
 * test goes from a forum post's author to the author's profile, checks its fields, the hidden edit
 * button and the avatar request, then opens the followers dialog and taps through to a follower.
 * The other holds Picasso's response behind a latch and checks what happens when a row is rebound
 * before its image arrives.
 */
package com.example.apihealthapp

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

class ProfileTest : AppTest() {

    @Test
    fun authorProfileAndFollowers() {
        val a = launchDashboard(3, "maria", "general")
        val forum = a.screen<RecyclerView>(R.id.recyclerForum)
        waitUntil("posts") { forum.adapter?.itemCount == 2 }
        click(a.findViewById(R.id.btnCatDudas))
        // Filtering by the Dudas category leaves one post, and its author is then tapped.
        waitUntil("dudas") { forum.adapter?.itemCount == 1 }
        click(forum.row(0).findViewById(R.id.tvAuthor))

        val p = a.findViewById<View>(R.id.fragment_container)
        waitUntil("profile") { p.findViewById<View>(R.id.tvPublicName)?.let { p.text(R.id.tvPublicName) } == "Ana Colmenares" }
        assertEquals(listOf("@apicultor", "apicultor", "Apicultora", "Cuido 40 colmenas en el valle del Maule y produzco miel de quillay.", "2"),
            listOf(R.id.tvUsernameProfile, R.id.tvRole, R.id.tvProfession, R.id.tvAboutMe, R.id.tvFollowersCount).map { p.text(it) })
        // The viewer, user 3, is not this profile's owner, so the edit button must be GONE.
        assertEquals(View.GONE, p.findViewById<View>(R.id.btnGoToEdit).visibility)
        waitUntil("avatar requested") { "https://media-host.example/uploads/avatars/ana.jpg" in imageUrls }

        click(a.findViewById(R.id.layoutFollowersClick))
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvFollowers)
        // The stub sorts followers by ascending id, which fixes the row order.
        waitUntil("followers") { rv.adapter?.itemCount == 2 }
        assertEquals(listOf("Administración ApiHealth", "@admin", "🇨🇱"), rv.row(0).let { r -> listOf(R.id.tvFollowerName, R.id.tvFollowerUsername, R.id.tvFollowerFlag).map { r.text(it) } })
        assertEquals("🇦🇷", rv.row(1).text(R.id.tvFollowerFlag))
        // The width must exceed 90% of the screen, for example more than 972 px on a 1080 px
        // screen.
        assertTrue("dialog as wide as the screen", ShadowDialog.getLatestDialog().window!!.decorView.width > a.resources.displayMetrics.widthPixels * 0.9)

        click(rv.row(0))
        waitUntil("follower's profile") { p.text(R.id.tvPublicName) == "Administración ApiHealth" }
    }

    @Test
    fun reboundFollowerRowKeepsItsOwnAvatar() {
        val answer = CountDownLatch(1)
        usePicasso { r ->
            answer.await()
            okhttp3.Response.Builder().request(r).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(png().toResponseBody()).build()
        }
        val withAvatar = JsonObject().apply { addProperty("username", "ana"); addProperty("avatar_path", "uploads/avatars/ana.jpg") }
        val adapter = FollowersAdapter(listOf(withAvatar, JsonObject().apply { addProperty("username", "luis") })) {}
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(app, R.style.Theme_ApiHealthApp)), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // This is whatever the second, avatar-less binding left. The late image for ana must not
        // replace it.
        val placeholder = holder.imgAvatar.drawable
        answer.countDown()
        settle()
        assertSame("the first follower's late avatar replaced the second's", placeholder, holder.imgAvatar.drawable)
    }
}
