/*
 * Shows the forum posts of one category at a time, chosen by three category buttons, with general
 * loaded first. Each load asks the server for that category on behalf of the stored user. On a
 * success status it builds a new ForumAdapter from the returned posts together with that user's id
 * and role.
 */
package com.example.apihealthapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForumFragment : Fragment() {

    private lateinit var recycler: RecyclerView
    private var userId = 0
    /**
     * Falls back to general when no role is stored; the value is handed to ForumAdapter with every
     * load.
     */
    private var userRole = "general"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_forum, container, false)

        // Read on every view creation, so coming back to the forum picks up the current session.
        requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).apply {
            userId = getInt("MY_USER_ID", 0)
            userRole = getString("MY_ROLE", "general") ?: "general"
        }

        recycler = view.findViewById(R.id.recyclerForum)
        recycler.layoutManager = LinearLayoutManager(context)

        view.findViewById<View>(R.id.btnCatGeneral).setOnClickListener { loadPosts("general") }
        view.findViewById<View>(R.id.btnCatDudas).setOnClickListener { loadPosts("dudas") }
        view.findViewById<View>(R.id.btnCatEnfermedades).setOnClickListener { loadPosts("enfermedades") }

        loadPosts("general")
        return view
    }

    private fun loadPosts(category: String) {
        ApiClient.instance.getForumPosts(category, userId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val json = response.body()
                // A non-success status, an empty body or an answer after the fragment is detached
                // is dropped without a message; only a transport failure shows a toast.
                if (!isAdded || json == null || json.get("status")?.asString != "success") return
                // A mutable list lets the adapter remove a deleted post in place.
                val type = object : TypeToken<MutableList<ForumPost>>() {}.type
                val posts: MutableList<ForumPost> = Gson().fromJson(json.getAsJsonArray("posts"), type)
                recycler.adapter = ForumAdapter(posts, userId, userRole)
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
