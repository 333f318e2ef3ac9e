/*
 * Binds a list of forum posts into RecyclerView rows and turns row clicks into navigation, local
 * reaction toggles and server requests. onCreateViewHolder inflates a row and ViewHolder caches
 * its views. onBindViewHolder then fills the texts, badge, avatar and post image, and attaches
 * fresh click listeners that close over that row's ForumPost. Like and dislike clicks change the
 * post object in place, ask for a rebind of the row so counts and colours are redrawn from it, and
 * then post the reaction through ApiClient. Admins get a delete button whose confirmed request
 * removes the row once the server answers with success.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * posts is read by index when binding and searched by id when deleting; currentUserId goes into
 * every request body and to the comments sheet; userRole alone decides whether the delete button
 * appears.
 */
class ForumAdapter(
    private val posts: List<ForumPost>,
    private val currentUserId: Int,
    private val userRole: String
) : RecyclerView.Adapter<ForumAdapter.ViewHolder>() {


    /**
     * Prefix joined to avatar and post image paths after one leading slash is dropped, so a path
     * stored with or without that slash gives the same URL.
     */
    private val BASE_URL_IMG = "https://images.example/"
    // ---------------------------------------------------------------------------
    // 1. VIEW HOLDER (Inicialización de vistas)
    // ---------------------------------------------------------------------------
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once when the row is inflated and reused on every later bind of
         * this holder.
         */
        val tvAuthor: TextView = view.findViewById(R.id.tvAuthor)
        val imgAuthorBadge: ImageView = view.findViewById(R.id.imgAuthorBadge)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTitle: TextView = view.findViewById(R.id.tvPostTitle)
        val tvContent: TextView = view.findViewById(R.id.tvPostContent)
        val imgPost: ImageView = view.findViewById(R.id.imgPost)
        val imgAvatar: ImageView = view.findViewById(R.id.imgAvatar)
        val btnDelete: ImageView = view.findViewById(R.id.btnDeletePost) // Icono de Papelera

        val btnLike: LinearLayout = view.findViewById(R.id.btnLikeLayout)
        val tvLikeCount: TextView = view.findViewById(R.id.tvLikeCount)
        val btnDislike: LinearLayout = view.findViewById(R.id.btnDislikeLayout)
        val tvDislikeCount: TextView = view.findViewById(R.id.tvDislikeCount)
        val btnComment: LinearLayout = view.findViewById(R.id.btnCommentLayout)
        val tvCommentCount: TextView = view.findViewById(R.id.tvCommentCount)
    }

    // ---------------------------------------------------------------------------
    // 2. CREAR VISTA (Inflar el XML item_forum_post)
    // ---------------------------------------------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout params of the XML root are applied.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_forum_post, parent, false)
        return ViewHolder(view)
    }

    // ---------------------------------------------------------------------------
    // 3. BIND (Rellenar los datos y configurar clics)
    // ---------------------------------------------------------------------------
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This same ForumPost object is captured by the click listeners below, which change its
        // counters and flags in place.
        val post = posts[position]
        val context = holder.itemView.context

        // A. Datos principales
        holder.tvAuthor.text = post.username
        holder.tvDate.text = post.created_at
        holder.tvTitle.text = post.title
        holder.tvContent.text = post.content

        // B. Insignia del Autor
        if (post.selected_badge.isNotEmpty()) {
            // Both branches set visibility because a recycled holder may still show the badge of
            // the post it displayed before.
            holder.imgAuthorBadge.visibility = View.VISIBLE
            val resId = getBadgeDrawableLocal(post.selected_badge)
            holder.imgAuthorBadge.setImageResource(resId)
        } else {
            holder.imgAuthorBadge.visibility = View.GONE
        }

        // ---------------------------------------------------------------------
        // C. NAVEGACIÓN AL PERFIL (Clic en Nombre o Avatar)
        // ---------------------------------------------------------------------
        val goToProfile = View.OnClickListener {
            // When the clicked view's context is not an AppCompatActivity the cast yields null and
            // the click does nothing.
            val activity = it.context as? AppCompatActivity
            activity?.supportFragmentManager?.let { fm ->
                val fragment = ProfileFragment.newInstance(post.user_id)
                // Replacing the container and adding the transaction to the back stack lets the
                // back button return to the forum list.
                fm.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        holder.tvAuthor.setOnClickListener(goToProfile)
        holder.imgAvatar.setOnClickListener(goToProfile)

        // ---------------------------------------------------------------------
        // D. LÓGICA DE BORRADO (Solo Admin)
        // ---------------------------------------------------------------------
        if (userRole == "admin") {
            // The role must equal "admin" exactly, case included; every other value takes the else
            // branch, which also hides a button left visible on a recycled row.
            holder.btnDelete.visibility = View.VISIBLE

            holder.btnDelete.setOnClickListener {
                // Deletion runs only from the positive button, and "No" just dismisses the dialog;
                // the post id and context used are the ones captured at bind time.
                AlertDialog.Builder(context)
                    .setTitle("Eliminar publicación")
                    .setMessage("¿Estás seguro?")
                    .setPositiveButton("Sí") { _, _ ->
                        deletePost(post.id, context)
                    }
                    .setNegativeButton("No", null)
                    .show()
            }
        } else {
            // Si no es admin, ocultamos la basura
            holder.btnDelete.visibility = View.GONE
        }

        // ---------------------------------------------------------------------
        // E. INTERACCIONES (Likes, Dislikes, Comentarios)
        // ---------------------------------------------------------------------

        // Textos iniciales
        holder.tvLikeCount.text = "👍 ${post.likes}"
        holder.tvDislikeCount.text = "👎 ${post.dislikes}"
        holder.tvCommentCount.text = "💬 ${post.comments_count}"

        // --- LÓGICA VISUAL (GOLD & RED) ---

        // 1. Like
        if (post.is_liked) {
            // MODO ACTIVADO: ORO DIORAMA
            holder.tvLikeCount.setTextColor(Color.parseColor("#D6A94A")) // Dorado Diorama
        } else {
            // MODO DESACTIVADO: Gris normal
            holder.tvLikeCount.setTextColor(Color.parseColor("#4B4B4B")) // Gris Corcho
        }

// 2. Dislike
        if (post.is_disliked) {
            // MODO ACTIVADO: ROJO PEIONÍA
            holder.tvDislikeCount.setTextColor(Color.parseColor("#B33A2E")) // Rojo Peonía
        } else {
            // MODO DESACTIVADO: Gris normal
            holder.tvDislikeCount.setTextColor(Color.parseColor("#4B4B4B")) // Gris Corcho
        }
        // Avatar
        if (!post.user_avatar.isNullOrEmpty()) {
            // Example: a stored path "/uploads/a.png" becomes "uploads/a.png" before it is
            // appended to BASE_URL_IMG; only one leading slash is removed. The system icon shows
            // while loading and again if the load fails.
            var cleanAvatar = post.user_avatar
            if (cleanAvatar.startsWith("/")) {
                cleanAvatar = cleanAvatar.substring(1)
            }
            Picasso.get()
                .load(BASE_URL_IMG + cleanAvatar)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .into(holder.imgAvatar)
        } else {
            // With no stored avatar, an initials image is requested from the DiceBear service,
            // seeded with the username.
            val avatarUrl = "https://api.dicebear.com/9.x/initials/svg?seed=${post.username}"
            Picasso.get()
                .load(avatarUrl)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .into(holder.imgAvatar)
        }

        // Imagen del Post
        if (!post.image_path.isNullOrEmpty()) {
            // The image view is shown or hidden on every bind so a recycled row does not keep the
            // previous post's picture on screen.
            holder.imgPost.visibility = View.VISIBLE
            var cleanPath = post.image_path
            if (cleanPath.startsWith("/")) {
                cleanPath = cleanPath.substring(1)
            }
            val postImageUrl = BASE_URL_IMG + cleanPath
            Picasso.get().load(postImageUrl).into(holder.imgPost)
        } else {
            holder.imgPost.visibility = View.GONE
        }

        // Clics en los botones
        holder.btnLike.setOnClickListener {
            // Example: likes 5, dislikes 2, is_disliked true; a like click gives likes 6, is_liked
            // true, dislikes 1, is_disliked false. A second click on a liked post only takes the
            // like back, so a post is never liked and disliked at once.
            if (post.is_liked) {
                post.likes--
                post.is_liked = false
            } else {
                post.likes++
                post.is_liked = true
                if (post.is_disliked) { post.dislikes--; post.is_disliked = false }
            }
            // Rebinding the row redraws counts and colours from the changed post and replaces
            // these listeners; the request that follows carries the type "like" whether the like
            // was added or taken back.
            notifyItemChanged(holder.bindingAdapterPosition)
            sendReaction(post.id, "like")
        }

        // Mirror of the like handler: dislikes toggle, and adding a dislike clears an existing
        // like and lowers the like count by one.
        holder.btnDislike.setOnClickListener {
            if (post.is_disliked) {
                post.dislikes--
                post.is_disliked = false
            } else {
                post.dislikes++
                post.is_disliked = true
                if (post.is_liked) { post.likes--; post.is_liked = false }
            }
            notifyItemChanged(holder.bindingAdapterPosition)
            sendReaction(post.id, "dislike")
        }

        // Opens the comment sheet for this post with the current user's id; as with profile
        // navigation, nothing happens unless the row's context is an AppCompatActivity.
        holder.btnComment.setOnClickListener {
            val activity = context as? AppCompatActivity
            activity?.supportFragmentManager?.let {
                CommentsBottomSheet(post.id, currentUserId).show(it, "CommentsSheet")
            }
        }
    }

    // -----------------------------------------------------------------------
    // FUNCIÓN DE INSIGNIAS (clave de la insignia -> drawable local)
    // -----------------------------------------------------------------------
    private fun getBadgeDrawableLocal(key: String): Int {
        // Keys are matched exactly and any unlisted key falls back to the bienvenido drawable, so
        // the badge view always receives an existing resource.
        return when (key) {
            "bienvenido" -> R.drawable.bienvenido
            "apicola" -> R.drawable.apicola
            "cuatro" -> R.drawable.cuatro
            "bronce" -> R.drawable.bronce
            "hojuelas" -> R.drawable.hojuelas
            "zangano" -> R.drawable.zangano
            "dos" -> R.drawable.dos
            "oro" -> R.drawable.oro
            "rey" -> R.drawable.rey
            "uno" -> R.drawable.uno
            "diez" -> R.drawable.diez
            "luna" -> R.drawable.luna
            "pica" -> R.drawable.pica
            "tres" -> R.drawable.tres
            "cinco" -> R.drawable.cinco
            "jalea" -> R.drawable.jalea
            "mosca" -> R.drawable.mosca
            "pegar" -> R.drawable.pegar
            "plata" -> R.drawable.plata
            "medalla" -> R.drawable.medalla
            "creador" -> R.drawable.creador
            "destacado" -> R.drawable.destacado
            else -> R.drawable.bienvenido
        }
    }

    // ---------------------------------------------------------------------------
    // 4. MÉTODOS PRIVADOS (Lógica de Red)
    // ---------------------------------------------------------------------------

    private fun sendReaction(postId: Int, type: String) {
        // Request body holds the current user, the post and the reaction type, which the click
        // handlers pass as "like" or "dislike".
        val json = JsonObject().apply {
            addProperty("user_id", currentUserId)
            addProperty("post_id", postId)
            addProperty("type", type)
        }
        // enqueue runs the call asynchronously; both callbacks are empty, so the response is not
        // read and the counts on screen stay as the local toggle set them.
        ApiClient.instance.reactToPost(json).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }
        })
    }

    /**
     * Reached only after the admin confirms the dialog; the context is kept for the toasts shown
     * from the callbacks.
     */
    private fun deletePost(postId: Int, context: Context) {
        val json = JsonObject().apply {
            addProperty("post_id", postId)
            addProperty("user_id", currentUserId)
        }

        // Retrofit delivers these callbacks on the Android main thread, which lets them show
        // toasts and notify the adapter directly.
        ApiClient.instance.deletePost(json).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Any non-2xx status, including a refusal by the server, ends in the error toast
                // below and leaves the list as it was.
                if (response.isSuccessful) {
                    Toast.makeText(context, "Publicación eliminada", Toast.LENGTH_SHORT).show()

                    // Truco: Modificamos la lista original para que desaparezca visualmente
                    // Si la lista no es mutable, solo se refresca el adaptador
                    // The row is found by id, as rows below an earlier deletion have moved up.
                    val position = posts.indexOfFirst { it.id == postId }
                    (posts as? MutableList)?.removeAt(position)
                        ?.also { notifyItemRemoved(position) }
                        ?: notifyDataSetChanged()

                } else {
                    Toast.makeText(context, "No tienes permiso o error al borrar", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // On a connection failure only the toast is shown; the post stays in the list.
                Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Reads the list size live, so a removal made in deletePost is already counted when
     * RecyclerView handles notifyItemRemoved.
     */
    override fun getItemCount(): Int = posts.size
}
