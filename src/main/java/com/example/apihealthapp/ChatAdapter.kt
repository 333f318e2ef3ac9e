package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class ChatAdapter(private val messages: List<Message>) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    // URL base del servidor para rutas relativas
    private val BASE_URL = "https://colmena-app.example/"

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Elementos RECIBIDOS (MAIA u Otros Usuarios)
        val layoutReceive: LinearLayout = view.findViewById(R.id.layout_receive)
        val textReceive: TextView = view.findViewById(R.id.text_receive)
        val tvNameReceive: TextView = view.findViewById(R.id.tvSenderNameReceive)
        val imgReceive: ImageView = view.findViewById(R.id.imgAvatarMaia) // ID del XML item_message

        // Elementos ENVIADOS (Yo mismo)
        val layoutSent: LinearLayout = view.findViewById(R.id.layout_sent)
        val textSent: TextView = view.findViewById(R.id.text_sent)
        val tvNameSent: TextView = view.findViewById(R.id.tvUserNameChat)
        val imgSent: ImageView = view.findViewById(R.id.imgAvatarUser) // ID del XML item_message
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]

        if (message.isSentByUser) {
            // --- ES MÍO (DERECHA) ---
            holder.layoutSent.visibility = View.VISIBLE
            holder.layoutReceive.visibility = View.GONE

            holder.textSent.text = message.text
            holder.tvNameSent.text = if (message.username.isNotEmpty()) message.username else "Yo"

            loadPhoto(message.avatarUrl, holder.imgSent)

        } else {
            // --- ES DE OTRO (IZQUIERDA) ---
            holder.layoutReceive.visibility = View.VISIBLE
            holder.layoutSent.visibility = View.GONE

            holder.textReceive.text = message.text

            // DETECCIÓN MAIA
            val userLower = message.username.lowercase()
            val isMaia = userLower.contains("maia") || message.avatarUrl == "maia_avatar"

            if (isMaia) {
                holder.tvNameReceive.text = "Maia AI"
                holder.imgReceive.setImageResource(R.drawable.avatar)
            } else {
                holder.tvNameReceive.text = if (message.username.isNotEmpty()) message.username else "Apicultor"
                loadPhoto(message.avatarUrl, holder.imgReceive)
            }
        }
    }

    // Función auxiliar BLINDADA con REDIMENSIÓN
    private fun loadPhoto(url: String?, imageView: ImageView) {
        if (url.isNullOrEmpty() || url == "maia_avatar") {
            // Si no hay foto o es Maia (que ya maneja la suya aparte), limpiamos.
            // Si es Maia, la imagen ya se puso arriba. Aquí evitamos borrarla si es Maia.
            if (url != "maia_avatar") {
                imageView.setImageResource(android.R.drawable.sym_def_app_icon)
            }
            return
        }

        // Las rutas relativas se completan con BASE_URL
        val finalUrl = if (url.startsWith("http")) url else "${BASE_URL}$url"

        Picasso.get()
            .load(finalUrl)
            .placeholder(android.R.drawable.sym_def_app_icon)
            .error(android.R.drawable.sym_def_app_icon)
            // Fuerza a que sea de 120x120 px, centrada y cortada si es necesario
            .resize(120, 120)
            .centerCrop()
            .into(imageView)
    }

    override fun getItemCount(): Int = messages.size
}
