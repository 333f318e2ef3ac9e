package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import android.view.View

/**
 * Binds raw follower JSON objects; a click reports the follower's integer id.
 */
class FollowersAdapter(
    private val followers: List<JsonObject>,
    private val onItemClick: (userId: Int) -> Unit
) : RecyclerView.Adapter<FollowersAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAvatar: ImageView = view.findViewById(R.id.imgFollowerAvatar)
        val tvName: TextView     = view.findViewById(R.id.tvFollowerName)
        val tvUser: TextView     = view.findViewById(R.id.tvFollowerUsername)
        val tvFlag: TextView     = view.findViewById(R.id.tvFollowerFlag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_follower, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val u = followers[position]

        // Each field falls back when missing or JSON null; the display name falls back to the
        // username, which itself falls back to "unknown".
        val username    = if (u.has("username")       && !u["username"].isJsonNull)       u["username"].asString       else "unknown"
        val nombre      = if (u.has("nombre_completo") && !u["nombre_completo"].isJsonNull) u["nombre_completo"].asString else username
        val pais        = if (u.has("pais_origen")    && !u["pais_origen"].isJsonNull)    u["pais_origen"].asString    else ""
        val avatarPath  = if (u.has("avatar_path")    && !u["avatar_path"].isJsonNull)    u["avatar_path"].asString    else ""

        holder.tvName.text     = nombre
        holder.tvUser.text     = "@$username"

        // Extraer emoji de bandera del campo pais_origen
        val flagEmoji = when {
            pais.isEmpty()          -> "🏳️"
            // The flag is the last space-separated word, e.g. "España 🇪🇸" gives "🇪🇸"; text without
            // a space gets the white flag.
            pais.contains(" ")      -> pais.split(" ").last()
            else                    -> "🏳️"
        }
        // A two-letter flag is 4 UTF-16 units and holds no plain letter, so any longer last word,
        // or a short plain word such as "Rica" in "Costa Rica", shows the white flag instead.
        holder.tvFlag.text = if (flagEmoji.length <= 4 && flagEmoji.none { it.isLetter() }) flagEmoji else "🏳️"

        // Cargar avatar con Picasso
        if (avatarPath.isNotEmpty() && !avatarPath.contains("default")) {
            Picasso.get()
                .load("https://media-server.example/$avatarPath")
                .placeholder(R.drawable.usuario)
                .error(R.drawable.usuario)
                .into(holder.imgAvatar)
        } else {
            // Holders are recycled, so the image must be set here, and a previous follower's
            // pending load cancelled, or that follower's avatar stays or comes back.
            Picasso.get().cancelRequest(holder.imgAvatar)
            holder.imgAvatar.setImageResource(R.drawable.usuario)
        }

        // Clic en el item → notificar el id del usuario
        holder.itemView.setOnClickListener {
            // A missing id reads as 0, and 0 is never passed to onItemClick.
            val userId = if (u.has("id")) u["id"].asInt else 0
            if (userId != 0) onItemClick(userId)
        }
    }

    override fun getItemCount(): Int = followers.size
}
