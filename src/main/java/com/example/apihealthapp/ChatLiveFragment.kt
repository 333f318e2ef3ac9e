/*
 * Runs a live chat screen that asks the server every 3 seconds for messages newer than the last
 * one shown and adds them to a RecyclerView list. When it opens, it reads the stored user id. With
 * a positive id, it first loads the user's profile to get a display name and avatar, may show a
 * rules dialog, and then starts the polling loop on the main-thread handler. Polling stops in
 * onPause and starts again in onResume, but only after the loop has run once. Sending posts the
 * text and then fetches straight away, so the new message shows up before the next tick.
 */
package com.example.apihealthapp

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.google.GoogleEmojiProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatLiveFragment : Fragment() {

    private lateinit var recycler: RecyclerView
    private lateinit var etMessage: EditText
    private lateinit var btnSend: Button
    private lateinit var btnEmojiToggle: ImageView
    /**
     * ChatAdapter is given this same list, so each add here must be followed by a notify call on
     * the adapter before the list is drawn again.
     */
    private val messages = ArrayList<Message>()
    private lateinit var adapter: ChatAdapter

    /**
     * 0 means no stored user. In that case the profile is never requested, polling never starts
     * and sends are dropped.
     */
    private var myUserId = 0
    /**
     * Highest message id shown so far. It is sent as the fetch argument and compared with each
     * incoming id, so any message at or below it is skipped. The first fetch sends 0.
     */
    private var lastMessageId = 0
    /**
     * Stays "Yo" if the profile call fails. It is used as the sender name and as the label on the
     * user's own messages.
     */
    private var myUsername: String = "Yo"
    private var myAvatar: String = ""

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays false until the loop first runs, so until then onResume cannot start polling. The
     * profile reply is the only thing that starts it.
     */
    private var pollingStarted = false
    private val updateRunnable = object : Runnable {
        override fun run() {
            // Once the fragment is detached, the runnable neither fetches nor schedules itself
            // again, so the loop ends.
            if (isAdded) {
                pollingStarted = true
                fetchNewMessages()
                // A second start (onResume and the profile's answer) joins this one loop.
                handler.removeCallbacks(this)
                // The fetch is asynchronous, so this delay counts from when the request is queued,
                // not from its reply. If two replies overlap, the id check in fetchNewMessages
                // drops the repeated messages.
                handler.postDelayed(this, 3000)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_live, container, false)
        val prefs = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        myUserId = prefs.getInt("MY_USER_ID", 0)
        recycler = view.findViewById(R.id.recyclerLiveChat)
        etMessage = view.findViewById(R.id.etLiveMessage)
        btnSend = view.findViewById(R.id.btnSendLive)
        btnEmojiToggle = view.findViewById(R.id.btnEmojiToggle)

        // Any exception from install is swallowed so the screen still opens.
        try {
            EmojiManager.install(GoogleEmojiProvider())
        } catch (e: Exception) {}

        // Configuración del Popup de Emojis
        val emojiPopup = EmojiPopup(view, etMessage)
        btnEmojiToggle.setOnClickListener { emojiPopup.toggle() }

        adapter = ChatAdapter(messages)
        val layoutManager = LinearLayoutManager(context)
        // Rows stack from the bottom, as in a chat, so a short history sits next to the input box.
        layoutManager.stackFromEnd = true
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter

        if (myUserId > 0) {
            fetchMyProfileAndStartChat()
        } else {
            // This message exists only on this device and is never sent to the server.
            addMessageToView("Identifícate para participar en el chat. 🐝", false, "Sistema", "")
        }

        btnSend.setOnClickListener {
            val text = etMessage.text.toString().trim()
            // Input is trimmed before sending, so "  hola " goes out as "hola", and text that is
            // only spaces is not sent.
            if (text.isNotEmpty()) sendMessageToServer(text)
        }

        return view
    }

    private fun fetchMyProfileAndStartChat() {
        // The user's own id is passed both as the profile to load and as the viewer.
        ApiClient.instance.getUserProfileWithViewer(myUserId, myUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (isAdded && context != null) {
                    val json = response.body()
                    if (json != null && json.has("status") && json.get("status").asString == "success") {
                        val user = json.get("user").asJsonObject

                        // A missing field counts as accepted (1). Only an explicit 0 shows the
                        // dialog.
                        val acceptedRules = if (user.has("chat_rules_accepted")) user.get("chat_rules_accepted").asInt else 1
                        if (acceptedRules == 0) {
                            showChatRulesDialog()
                        }

                        val serverNombre = if (user.has("nombre_completo") && !user.get("nombre_completo").isJsonNull) user.get("nombre_completo").asString else ""
                        val serverUsername = if (user.has("username") && !user.get("username").isJsonNull) user.get("username").asString else "Yo"

                        // The full name wins when it is not empty. Otherwise the username is used,
                        // and "Yo" if that is also missing.
                        myUsername = if (serverNombre.isNotEmpty()) serverNombre else serverUsername
                        myAvatar = if (user.has("avatar_path") && !user.get("avatar_path").isJsonNull) user.get("avatar_path").asString else ""
                    }
                    // Polling starts even when the reply has no usable profile. onFailure does the
                    // same, so the chat works with the default name.
                    handler.post(updateRunnable)
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (isAdded) handler.post(updateRunnable)
            }
        })
    }

    private fun showChatRulesDialog() {
        if (!isAdded || context == null) return
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_chat_rules)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside touches cannot close the dialog. Accept closes it only after a
        // successful server reply, and on a network failure it stays open with a toast.
        dialog.setCancelable(false)

        val btnAccept = dialog.findViewById<Button>(R.id.btnAcceptRules)
        val btnDecline = dialog.findViewById<Button>(R.id.btnDeclineRules)

        btnAccept.setOnClickListener {
            ApiClient.instance.acceptChatRules(myUserId).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (isAdded && context != null && response.isSuccessful) {
                        dialog.dismiss()
                        Toast.makeText(context, "¡Bienvenido a la comunidad!", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isAdded) Toast.makeText(context, "Error de conexión al aceptar reglas", Toast.LENGTH_SHORT).show()
                }
            })
        }

        btnDecline.setOnClickListener {
            dialog.dismiss()
            (activity as? DashboardActivity)?.onBackPressed()
        }

        dialog.show()
        // The size is set after show. The width is 95% of the screen, for example 1080 px becomes
        // 1026 px.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.95).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onPause() {
        super.onPause()
        // Only the scheduled ticks are removed. A request already queued still delivers its reply,
        // and that reply checks isAdded.
        handler.removeCallbacks(updateRunnable)
    }

    // Polling that onPause stopped starts again when the screen comes back.
    override fun onResume() {
        super.onResume()
        if (pollingStarted) handler.post(updateRunnable)
    }

    private fun fetchNewMessages() {
        ApiClient.instance.getLiveMessages(lastMessageId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (!isAdded) return
                val json = response.body()
                if (json != null && json.has("status") && json.get("status").asString == "success") {
                    val arr = json.getAsJsonArray("messages")
                    if (arr != null && arr.size() > 0) {
                        var addedAny = false
                        for (e in arr) {
                            val obj = e.asJsonObject
                            val currentId = obj.get("id").asInt
                            // For example, with lastMessageId at 10 and a reply with ids 11 and
                            // 12, both are added and the cursor moves to 12. A later reply that
                            // repeats id 12 is skipped.
                            if (currentId > lastMessageId) {
                                val uid = obj.get("user_id").asInt
                                val uname = obj.get("username").asString
                                val content = obj.get("message_content").asString
                                val userAvatar = if (obj.has("avatar_path") && !obj.get("avatar_path").isJsonNull) obj.get("avatar_path").asString else ""

                                // Own messages are found by matching the user id and are shown
                                // with the profile name and avatar rather than the values sent by
                                // the server.
                                val isMe = (uid == myUserId)

                                val finalName = if (isMe) myUsername else uname
                                val finalAvatar = if (isMe) myAvatar else userAvatar

                                messages.add(Message(content, isMe, finalName, finalAvatar))
                                lastMessageId = currentId
                                addedAny = true
                            }
                        }
                        if (addedAny) {
                            // The list is redrawn once per batch rather than once per message,
                            // then scrolls to the newest row.
                            adapter.notifyDataSetChanged()
                            recycler.scrollToPosition(messages.size - 1)
                        }
                    }
                }
            }
            // Errors are ignored here. The next tick tries again with the same lastMessageId.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }

    private fun sendMessageToServer(text: String) {
        if (myUserId <= 0) return
        ApiClient.instance.sendLiveMessage(myUserId, myUsername, text).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (isAdded && response.isSuccessful) {
                    // The input is cleared only on a successful reply, so after a failure the text
                    // stays for another try.
                    etMessage.text.clear()
                    // Fetches at once instead of adding the message locally, so the sent message
                    // appears with its server id and the cursor moves past it.
                    fetchNewMessages()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (isAdded) Toast.makeText(context, "Fallo al enviar", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun addMessageToView(text: String, isMe: Boolean, name: String, avatar: String) {
        messages.add(Message(text, isMe, name, avatar))
        // Only one row is added here, so a single-item insert notice is enough.
        adapter.notifyItemInserted(messages.size - 1)
        recycler.scrollToPosition(messages.size - 1)
    }
}
