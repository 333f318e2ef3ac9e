/*
 * Shows the signed-in user's private-message inbox and opens a polled chat dialog for each sender,
 * all through JSON calls on ApiClient. onCreateView reads the user id from preferences, registers
 * the notification channel, then calls loadInbox, which fills an InboxAdapter. Tapping a row marks
 * it read and calls openChatThread. That method builds a dialog, loads the history through
 * fetchThread into a ChatThreadAdapter, and re-polls every 3 seconds until the dialog is
 * dismissed, which reloads the inbox. currentUserId is shared by every request and decides which
 * side each chat bubble is drawn on.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InboxFragment : Fragment() {
    /**
     * Prefix joined to the relative avatar paths the server returns, so Picasso gets a full URL.
     */
    private val BASE_URL = "https://backend.example/"
    /**
     * Once a channel with this id exists on a device, later createNotificationChannel calls cannot
     * change its sound or importance, only its name and description.
     */
    private val CHANNEL_ID = "canal_zumbido_v1" 

    private lateinit var rvInbox: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Stays 0 when the preference is missing, and requests are then sent with id 0.
     */
    private var currentUserId: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_inbox, container, false)
        // Read before loadInbox runs, because every request in this class sends this id.
        currentUserId = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getInt("MY_USER_ID", 0)
        rvInbox = view.findViewById(R.id.rvInbox)
        tvEmpty = view.findViewById(R.id.tvEmptyInbox)
        rvInbox.layoutManager = LinearLayoutManager(context)

        // The channel is registered before the first load, and calling it again with the same id
        // updates the existing channel rather than adding one.
        createNotificationChannel()
        loadInbox()
        return view
    }

    /**
     * Also called after a chat dialog closes and after a conversation is deleted, so it rebuilds
     * the list from scratch each time.
     */
    fun loadInbox() {
        ApiClient.instance.getInbox(currentUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // The isAdded check keeps a late response from touching views after the fragment
                // is detached. A body whose status is not "success" is ignored without any
                // message.
                if (isAdded && response.body() != null && response.body()!!.get("status").asString == "success") {
                    val arr = response.body()!!.get("messages").asJsonArray
                    // An empty messages array swaps the list for the empty-state text, and the two
                    // views are always toggled together.
                    if (arr.size() == 0) {
                        tvEmpty.visibility = View.VISIBLE
                        rvInbox.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rvInbox.visibility = View.VISIBLE
                        // A fresh adapter is set on every load, so there is no diffing against the
                        // previous list.
                        rvInbox.adapter = InboxAdapter(arr)
                    }
                    (activity as? DashboardActivity)?.checkUnreadMessages()
                }
            }
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                // Network failures show a toast only while the fragment is still attached.
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Plays a short sound for a new or sent chat message, and is separate from the notification
     * channel's sound.
     */
    fun playBeeSound() {
        try {
            // The raw resource is looked up by name at runtime, and getIdentifier returns 0 when
            // no such resource exists.
            val resId = resources.getIdentifier("bee_buzz", "raw", requireContext().packageName)

            if (resId != 0) {
                val mp = android.media.MediaPlayer.create(requireContext(), resId)
                // Each call creates its own player and frees it when playback ends, so overlapping
                // calls play at the same time.
                mp.setOnCompletionListener { it.release() }
                mp.start()
            } else {
                Log.e("SOUND_ERROR", "No se encontró el archivo bee_buzz.mp3 en la carpeta res/raw")
            }
        } catch (e: Exception) {
            // Any error from creating or starting the player is only printed and never reaches the
            // caller.
            e.printStackTrace()
        }
    }

    private fun createNotificationChannel() {
        // Points at the raw resource zumbido through an android.resource URI, which the channel
        // plays for its notifications.
        val soundUri = Uri.parse("android.resource://" + requireContext().packageName + "/" + R.raw.zumbido)
        val audioAttributes = android.media.AudioAttributes.Builder()
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // IMPORTANCE_HIGH together with sound, lights and vibration makes notifications on this
        // channel as intrusive as the platform allows.
        val channelBee = NotificationChannel(CHANNEL_ID, "Mensajes ApiHealth", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Notificaciones de nuevos mensajes con zumbido"
            setSound(soundUri, audioAttributes)
            enableLights(true)
            lightColor = Color.YELLOW
            enableVibration(true)
        }
        val manager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channelBee)
    }

    // --- CHAT ENGINE ---
    private fun openChatThread(otherId: Int, otherName: String, otherAvatar: String) {
        // Returns without doing anything when the fragment has no context, for example after it is
        // detached.
        if (context == null) return

        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_reply_message, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val dialog = builder.create()
        // A transparent window lets the custom layout's own background and corners show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(true)

        val tvHeader = dialogView.findViewById<TextView>(R.id.tvReplyHeader)
        val rvHistory = dialogView.findViewById<RecyclerView>(R.id.rvChatHistory)
        val etReply = dialogView.findViewById<EditText>(R.id.etReplyText)
        val btnSend = dialogView.findViewById<Button>(R.id.btnSendReply)
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancelReply)

        tvHeader.text = otherName
        rvHistory.layoutManager = LinearLayoutManager(requireContext())

        // --- MONITOR DE CHAT EN TIEMPO REAL (CADA 3 SEGUNDOS) ---
        val handler = Handler(Looper.getMainLooper())
        // Shared by the runnable and the dismiss listener, so dismissing flips it and any pending
        // run stops re-posting.
        var isPolling = true
        val chatUpdater = object : Runnable {
            override fun run() {
                // The updater re-posts itself every 3000 ms, but only while the dialog is still
                // showing and the fragment is attached (a destroyed screen never dismisses it).
                if (isPolling && dialog.isShowing && isAdded) {
                    // Polls pass false, so sound on a poll comes only from fetchThread's check for
                    // a new message from the other user.
                    fetchThread(otherId, rvHistory, otherAvatar, dialog, false)
                    handler.postDelayed(this, 3000)
                }
            }
        }

        // CARGA INICIAL CON ZUMBIDO
        fetchThread(otherId, rvHistory, otherAvatar, dialog, true)
        // The first poll runs 3 s after the initial load. Later polls are re-posted from inside
        // run.
        handler.postDelayed(chatUpdater, 3000)

        // Dismissal stops the polling loop and reloads the inbox so read markers and rows reflect
        // the chat just closed.
        dialog.setOnDismissListener {
            isPolling = false
            handler.removeCallbacks(chatUpdater)
            loadInbox()
        }

        btnSend.setOnClickListener {
            val txt = etReply.text.toString().trim()
            if (txt.isNotEmpty()) {
                // Disabled while the request is in flight to block duplicate sends, and re-enabled
                // in both the response and failure callbacks.
                btnSend.isEnabled = false
                ApiClient.instance.sendPrivateMessage(currentUserId, otherId, txt).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        btnSend.isEnabled = true

                        if (response.isSuccessful) {
                            // Verificamos el cuerpo: la respuesta puede ser exitosa pero sin status "success"
                            val body = response.body()
                            if (body != null && body.get("status").asString == "success") {
                                etReply.setText("")
                                // The sound also plays for the sender's own message. The refresh
                                // that follows adds no second sound, because the newest entry's
                                // sender_id equals currentUserId.
                                playBeeSound()
                                // Refrescar el chat para que aparezca el mensaje enviado
                                fetchThread(otherId, rvHistory, otherAvatar, dialog, false)
                            } else {
                                // Si el backend devolvió un mensaje de error en el JSON
                                val msg = body?.get("message")?.asString ?: "Error al enviar"
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // MANEJO DE BANEOS O ERRORES DE SERVIDOR
                            try {
                                // The error body is read once as a string. If it is not JSON, the
                                // parse throws and the catch shows only the HTTP code.
                                val errorBody = response.errorBody()?.string()
                                val errorJson = com.google.gson.JsonParser().parse(errorBody).asJsonObject
                                val msg = if (errorJson.has("message")) errorJson.get("message").asString else "Acción no permitida."
                                Toast.makeText(context, "🚫 $msg", Toast.LENGTH_LONG).show()
                            } catch (e: Exception) {
                                // Reached when the error body is missing or cannot be parsed as a
                                // JSON object.
                                Toast.makeText(context, "Error de baneo: ${response.code()}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        btnSend.isEnabled = true
                        Toast.makeText(context, "Error de red", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * The first successful call creates the adapter. Later calls only append when the server
     * returns more entries than are shown. For example, with 5 shown and 7 returned, rows 5 and 6
     * are inserted and the list scrolls to 6. Equal or shorter histories are ignored, so removed
     * messages stay visible until the dialog is reopened.
     */
    private fun fetchThread(otherId: Int, rvHistory: RecyclerView, otherAvatar: String, dialog: AlertDialog, withSound: Boolean = false) {
        ApiClient.instance.getConversation(currentUserId, otherId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.body() != null && response.body()!!.get("status").asString == "success") {
                    val arr = response.body()!!.getAsJsonArray("history")

                    if (rvHistory.adapter == null) {
                        rvHistory.adapter = ChatThreadAdapter(arr, otherId, otherAvatar, dialog)
                        if (arr.size() > 0) {
                            rvHistory.scrollToPosition(arr.size() - 1) // SCROLL AL FINAL
                            // The opening sound plays only when withSound is true and the history
                            // is not empty.
                            if (withSound) playBeeSound() // ZUMBIDO SOLO AL ABRIR
                        }
                    } else {
                        val ad = rvHistory.adapter as ChatThreadAdapter
                        if (arr.size() > ad.itemCount) {
                            ad.updateData(arr)
                            rvHistory.scrollToPosition(arr.size() - 1) // SCROLL PARA NUEVO MENSAJE
                            // SONIDO SOLO SI EL QUE HABLA ES EL OTRO
                            val lastMsg = arr.get(arr.size() - 1).asJsonObject
                            // The sound plays only if the newest message came from the other user,
                            // judged by sender_id against currentUserId.
                            if (lastMsg.get("sender_id").asInt != currentUserId) {
                                playBeeSound()
                            }
                        }
                    }
                }
            }
            // Failures are dropped, and the next scheduled poll simply tries again while polling
            // is still on.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {}
        })
    }

    /**
     * Declared inner so bubbles can read currentUserId and BASE_URL from the fragment.
     * parentDialog is kept so the avatar tap can close the chat.
     */
    inner class ChatThreadAdapter(
        private var history: JsonArray,
        private val otherId: Int,
        private val otherAvatar: String,
        private val parentDialog: AlertDialog
    ) : RecyclerView.Adapter<ChatThreadAdapter.ChatVH>() {

        /**
         * Growth is reported as an insertion at the old end. For example, going from 3 to 5
         * entries calls notifyItemRangeInserted(3, 2). Any other change redraws everything.
         */
        fun updateData(newHistory: JsonArray) {
            val oldSize = history.size()
            history = newHistory
            if (newHistory.size() > oldSize) {
                notifyItemRangeInserted(oldSize, newHistory.size() - oldSize)
            } else {
                notifyDataSetChanged()
            }
        }

        inner class ChatVH(v: View) : RecyclerView.ViewHolder(v) {
            val txt: TextView = itemView.findViewById(R.id.text_message)
            val container: LinearLayout = itemView.findViewById(R.id.bubble_container)
            val imgAvatar: ImageView = itemView.findViewById(R.id.imgChatAvatar)
            val cardAvatar: View = itemView.findViewById(R.id.cardChatAvatar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatVH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_bubble, parent, false)
            return ChatVH(view)
        }

        override fun onBindViewHolder(holder: ChatVH, position: Int) {
            val obj = history.get(position).asJsonObject
            // Decides the alignment, colors and avatar for this bubble.
            val isMe = obj.get("sender_id").asInt == currentUserId

            holder.txt.text = obj.get("message_text").asString

            // --- ANIMACIÓN DE APARICIÓN DE LA BURBUJA ---
            val context = holder.itemView.context
            // The animation starts on every bind, so recycled rows animate again when scrolled
            // back into view.
            val animAppear = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.bubble_appear)
            holder.itemView.startAnimation(animAppear)

            if (isMe) {
                holder.container.gravity = Gravity.END
                holder.txt.setBackgroundResource(R.drawable.bg_bubble_sent)
                holder.txt.setTextColor(Color.BLACK)
                // Each branch sets gravity, background, text color and avatar visibility, because
                // recycled holders keep whatever the previous row left.
                holder.cardAvatar.visibility = View.GONE
            } else {
                holder.container.gravity = Gravity.START
                holder.txt.setBackgroundResource(R.drawable.bg_bubble_received)
                holder.txt.setTextColor(Color.WHITE)
                holder.cardAvatar.visibility = View.VISIBLE
                // Every received bubble uses the same otherAvatar, since the thread holds only
                // this user and one other.
                Picasso.get().load(BASE_URL + otherAvatar).placeholder(android.R.drawable.sym_def_app_icon).into(holder.imgAvatar)

                holder.cardAvatar.setOnClickListener { // Navegación directa al perfil
                    // Dismissing first fires the dialog's dismiss listener, which stops polling
                    // and reloads the inbox before the profile replaces this screen.
                    parentDialog.dismiss()
                    // If the view's context is not an AppCompatActivity, the safe calls make the
                    // tap do nothing after the dialog closes.
                    val act = it.context as? androidx.appcompat.app.AppCompatActivity
                    act?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragment_container, ProfileFragment.newInstance(otherId))
                        ?.addToBackStack(null)?.commit()
                }
            }
        }
        /**
         * Reads the size of the current history, so it follows the array swapped in by updateData.
         */
        override fun getItemCount() = history.size()
    }

    /**
     * Binds one inbox row per JSON message object, and its click and delete handlers call back
     * into the fragment's chat and reload code.
     */
    inner class InboxAdapter(private val data: JsonArray) : RecyclerView.Adapter<InboxAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = itemView.findViewById(R.id.imgSenderAvatar)
            val name: TextView = itemView.findViewById(R.id.tvSenderName)
            val msg: TextView = itemView.findViewById(R.id.text_receive)
            val date: TextView = itemView.findViewById(R.id.tvMessageDate)
            val layout: LinearLayout = itemView.findViewById(R.id.layout_receive)
            val indicator: View = itemView.findViewById(R.id.viewUnreadIndicator)
            val btnDelete: ImageButton = itemView.findViewById(R.id.btnDeleteMessage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_message, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val obj = data.get(position).asJsonObject
            val msgId = obj.get("id").asInt
            val senderId = obj.get("sender_id").asInt
            val senderName = obj.get("sender_name").asString
            // A JSON-null avatar falls back to a default relative path. A missing key would fail
            // at get.
            val senderAvatar = if(!obj.get("sender_avatar").isJsonNull) obj.get("sender_avatar").asString else "default/avatar.png"
            // A row without an is_read key is treated as already read.
            val isRead = if (obj.has("is_read")) obj.get("is_read").asBoolean else true

            holder.name.text = senderName
            holder.msg.text = obj.get("message_text").asString

            val rawDate = obj.get("created_at").asString
            // Takes characters 11 to 15, i.e. the HH:mm part of a "yyyy-MM-dd HH:mm:ss" string.
            // Strings shorter than 16 characters are shown as they are.
            holder.date.text = if (rawDate.length >= 16) rawDate.substring(11, 16) else rawDate

            // Both branches set background, typeface and indicator, because recycled rows must not
            // keep the previous row's unread look.
            if (!isRead) {
                holder.layout.setBackgroundColor(Color.parseColor("#1e293b"))
                holder.name.setTypeface(null, Typeface.BOLD)
                holder.indicator.visibility = View.VISIBLE
            } else {
                holder.layout.setBackgroundColor(Color.parseColor("#475569"))
                holder.name.setTypeface(null, Typeface.NORMAL)
                holder.indicator.visibility = View.GONE
            }

            Picasso.get().load(BASE_URL + senderAvatar).placeholder(android.R.drawable.sym_def_app_icon).into(holder.img)

            // The read request is sent only for unread rows, and the chat opens at once without
            // waiting for it.
            holder.itemView.setOnClickListener {
                if (!isRead) {
                    ApiClient.instance.markMessageRead(msgId).enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                            // Changes the bound JsonObject in place so the rebind of this position
                            // draws the row as read. The position used is the one captured when
                            // the row was bound.
                            obj.addProperty("is_read", true)
                            notifyItemChanged(position)
                            (activity as? DashboardActivity)?.checkUnreadMessages()
                        }
                        override fun onFailure(call: Call<JsonObject?>, t: Throwable) {}
                    })
                }
                // Opens the chat with the sender of this row, so replies go to senderId.
                openChatThread(senderId, senderName, senderAvatar)
            }

            // --- LÓGICA PARA ELIMINAR LA CONVERSACIÓN CON DIÁLOGO PERSONALIZADO ---
            holder.btnDelete.setOnClickListener {
                // Builds a confirmation dialog from the clicked view's context, with a transparent
                // window like the chat dialog.
                val ctx = it.context
                val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_confirm_delete, null)
                val builder = AlertDialog.Builder(ctx)
                builder.setView(dialogView)
                val dialog = builder.create()
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCanceledOnTouchOutside(true)

                val tvMessage = dialogView.findViewById<TextView>(R.id.tvDeleteMessage)
                val btnCancel = dialogView.findViewById<Button>(R.id.btnCancelDelete)
                val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirmDelete)

                tvMessage.text = "¿Deseas eliminar todo el historial de chat con $senderName?"

                btnCancel.setOnClickListener { dialog.dismiss() }

                btnConfirm.setOnClickListener {
                    // Disables both the row's delete button and the confirm button until the
                    // request ends. The row button is re-enabled only on failure, because success
                    // reloads the whole list.
                    holder.btnDelete.isEnabled = false
                    btnConfirm.isEnabled = false // Bloqueamos para evitar taps dobles
                    btnConfirm.text = "Borrando..."

                    // Deletes the whole conversation between currentUserId and this sender, not
                    // just the message on this row.
                    ApiClient.instance.deleteConversation(currentUserId, senderId)
                        .enqueue(object : Callback<JsonObject> {
                            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                                // The confirmation dialog closes in every outcome before the
                                // result toast appears.
                                dialog.dismiss()
                                // Verificamos tanto el código de respuesta como el contenido "success"
                                if (response.isSuccessful && response.body()?.get("status")?.asString == "success") {
                                    Toast.makeText(ctx, "Conversación eliminada 🗑️", Toast.LENGTH_SHORT).show()
                                    // Qualified with the fragment, because this code runs inside a
                                    // Callback inside the inner adapter. The reload replaces this
                                    // adapter.
                                    this@InboxFragment.loadInbox()
                                } else {
                                    // Si el servidor mandó un mensaje de error, lo mostramos aquí
                                    val errorMsg = response.body()?.get("message")?.asString ?: "Respuesta inesperada del servidor"
                                    Toast.makeText(ctx, "Fallo: $errorMsg", Toast.LENGTH_LONG).show()
                                    holder.btnDelete.isEnabled = true
                                }
                            }
                            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                                dialog.dismiss()
                                Toast.makeText(ctx, "Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
                                // Lets the user try again after a network failure.
                                holder.btnDelete.isEnabled = true
                            }
                        })
                }
                dialog.show()
            }
        }
        /**
         * Row count is the size of the array given when the adapter was built, and it never
         * changes while this adapter is in use.
         */
        override fun getItemCount() = data.size()
    }
}
