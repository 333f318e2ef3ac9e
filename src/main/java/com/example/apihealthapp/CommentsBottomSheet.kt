/*
 * Shows a post's comments in a bottom sheet and lets the user add one. The sheet keeps its own
 * list of comment JSON objects, which the inner adapter reads directly. loadComments replaces that
 * list with the server's answer and refreshes the adapter. A successful post clears the input and
 * calls loadComments again, so the list is only filled from the server, never from the text just
 * typed. Callbacks check isAdded before touching views, because answers can arrive after the sheet
 * is closed.
 */
package com.example.apihealthapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * postId selects whose comments are fetched and posted to, and userId is sent as the author of new
 * comments.
 */
class CommentsBottomSheet(private val postId: Int, private val userId: Int) : BottomSheetDialogFragment() {

    private val comments = mutableListOf<JsonObject>()
    private lateinit var recycler: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_comments_sheet, container, false)
        recycler = view.findViewById(R.id.recyclerComments)
        val etComment = view.findViewById<EditText>(R.id.etNewComment)

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = CommentsAdapter()

        view.findViewById<View>(R.id.btnPostComment).setOnClickListener {
            val text = etComment.text.toString().trim()
            // Blank or whitespace-only input sends nothing.
            if (text.isEmpty()) return@setOnClickListener

            val body = JsonObject().apply {
                addProperty("post_id", postId)
                addProperty("user_id", userId)
                addProperty("comment", text)
            }
            ApiClient.instance.commentOnPost(body).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // A non-2xx answer leaves the text in the field and shows no message, so the
                    // user can send it again.
                    if (isAdded && response.isSuccessful) {
                        etComment.text.clear()
                        loadComments()
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
                }
            })
        }

        loadComments()
        return view
    }

    private fun loadComments() {
        ApiClient.instance.getPostComments(postId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A missing body or a body without a comments array returns quietly, and the list
                // keeps what it showed before.
                val arr = response.body()?.getAsJsonArray("comments") ?: return
                if (!isAdded) return
                comments.clear()
                // The list is cleared and refilled, so repeated loads never duplicate comments;
                // each element must be a JSON object, or asJsonObject throws.
                arr.forEach { comments.add(it.asJsonObject) }
                recycler.adapter?.notifyDataSetChanged()
                // Jumps to the last comment in the server's order, and the check avoids scrolling
                // to position -1 when there are none.
                if (comments.isNotEmpty()) recycler.scrollToPosition(comments.size - 1)
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    /**
     * An inner class so that it reads the sheet's comments list rather than holding a copy of its
     * own.
     */
    inner class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val user: TextView = v.findViewById(R.id.tvCommentUser)
            val body: TextView = v.findViewById(R.id.tvCommentBody)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Each comment needs username and comment keys, since a missing key makes get return
            // null and the bind fails.
            holder.user.text = comments[position].get("username").asString
            holder.body.text = comments[position].get("comment").asString
        }

        override fun getItemCount() = comments.size
    }
}
