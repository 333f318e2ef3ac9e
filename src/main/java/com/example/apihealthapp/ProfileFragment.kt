/*
 * Shows a user's public profile, either the signed-in user's or another user's, plus a dialog
 * listing their followers. The profile id arrives as a fragment argument through newInstance and
 * falls back to the stored own id. That own id is also sent as the viewer when loading, and it
 * decides whether the edit button appears. The profile is fetched in onResume instead of at view
 * creation, and tapping a follower replaces this screen with that follower's profile on the back
 * stack.
 */
package com.example.apihealthapp

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : Fragment() {

    companion object {
        /**
         * Passing the id in arguments rather than a constructor lets the fragment manager recreate
         * the fragment with the same id.
         */
        fun newInstance(userId: Int) = ProfileFragment().apply {
            arguments = Bundle().apply { putInt("USER_ID", userId) }
        }
    }

    private val BASE_URL_IMG = "https://media-host.example/"
    private var profileId = 0
    private var myId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        myId = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getInt("MY_USER_ID", 0)
        // Without arguments, or without USER_ID in them, the profile shown is the user's own.
        profileId = arguments?.getInt("USER_ID", myId) ?: myId

        // Solo el propio perfil se puede editar
        if (profileId == myId) {
            val btnEdit = view.findViewById<View>(R.id.btnGoToEdit)
            btnEdit.visibility = View.VISIBLE
            btnEdit.setOnClickListener { startActivity(Intent(requireContext(), EditProfileActivity::class.java)) }
        }
        view.findViewById<View>(R.id.layoutFollowersClick).setOnClickListener { showFollowers() }
        return view
    }

    // Reloaded on every return, so the data saved in EditProfileActivity shows.
    override fun onResume() {
        super.onResume()
        loadProfile()
    }

    /**
     * Turns absent keys and JSON nulls into an empty string, so every field below can be set
     * without null checks; numeric values come back as their text.
     */
    private fun text(user: JsonObject, key: String) =
        if (user.has(key) && !user.get(key).isJsonNull) user.get(key).asString else ""

    private fun loadProfile() {
        ApiClient.instance.getUserProfileWithViewer(profileId, myId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val json = response.body()
                val v = view
                // v is checked because an answer can arrive after the view is destroyed while the
                // fragment is still added, for example when it sits on the back stack.
                if (!isAdded || v == null || json == null || json.get("status")?.asString != "success") return
                val user = json.getAsJsonObject("user")

                // An empty full name falls back to the username.
                v.findViewById<TextView>(R.id.tvPublicName).text = text(user, "nombre_completo").ifEmpty { text(user, "username") }
                v.findViewById<TextView>(R.id.tvUsernameProfile).text = "@${text(user, "username")}"
                v.findViewById<TextView>(R.id.tvRole).text = text(user, "role")
                v.findViewById<TextView>(R.id.tvProfession).text = text(user, "profesion")
                v.findViewById<TextView>(R.id.tvAboutMe).text = text(user, "sobre_mi")
                v.findViewById<TextView>(R.id.tvPublicPhone).text = text(user, "telefono_publico")
                v.findViewById<TextView>(R.id.tvPublicEmail).text = text(user, "email_publico")
                // Shows 0 when the count is missing or null.
                v.findViewById<TextView>(R.id.tvFollowersCount).text = text(user, "followers_count").ifEmpty { "0" }

                val avatar = v.findViewById<ImageView>(R.id.imgProfileAvatar)
                val avatarPath = text(user, "avatar_path")
                // The placeholder and error image are the same default picture, so a failed
                // download looks the same as having no avatar.
                if (avatarPath.isEmpty()) avatar.setImageResource(R.drawable.usuario)
                else Picasso.get().load(BASE_URL_IMG + avatarPath).placeholder(R.drawable.usuario).error(R.drawable.usuario).into(avatar)
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds a new dialog on each tap. The progress bar stays until an answer or failure arrives,
     * and an answer without a followers array leaves the list empty.
     */
    private fun showFollowers() {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_followers_list)
        val rvFollowers = dialog.findViewById<RecyclerView>(R.id.rvFollowers)
        val pbFollowers = dialog.findViewById<ProgressBar>(R.id.pbFollowers)
        rvFollowers.layoutManager = LinearLayoutManager(requireContext())

        ApiClient.instance.getFollowers(profileId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                pbFollowers.visibility = View.GONE
                val arr = response.body()?.getAsJsonArray("followers") ?: return
                // Clicking a follower passes its id, which closes the dialog and opens that
                // profile in the activity's container on the back stack, so Back returns here.
                rvFollowers.adapter = FollowersAdapter(arr.map { it.asJsonObject }) { id ->
                    dialog.dismiss()
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, newInstance(id))
                        .addToBackStack(null)
                        .commit()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                pbFollowers.visibility = View.GONE
            }
        })
        dialog.show()
        // Sets the dialog to 95% of the screen width, for example 1026 px on a 1080 px screen, and
        // lets its height follow the content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.95).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
