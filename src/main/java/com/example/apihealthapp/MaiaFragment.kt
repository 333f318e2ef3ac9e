/*
 * Runs a chat screen with an assistant called Maia: it reads the stored user id, shows the
 * conversation in a list and exchanges messages with a server through ApiClient. When an id is
 * stored, the user's profile is fetched first so that history rows and new rows carry the user's
 * display name and avatar. The history is loaded after that call ends, whether or not it
 * succeeded. Every row lives in the shared messages list, which the adapter reads directly, so
 * each change to it is followed by an adapter notification.
 */
package com.example.apihealthapp

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MaiaFragment : Fragment() {

    private lateinit var adapter: ChatAdapter
    /**
     * Handed to ChatAdapter by reference: the fragment changes this list and then tells the
     * adapter, never the other way round.
     */
    private val messages = mutableListOf<Message>()
    /**
     * 0 means no identified user, and only a value above 0 starts the profile and history calls.
     */
    private var currentUserId = 0
    private var recycler: RecyclerView? = null
    private var etMessage: EditText? = null
    private var btnSend: MaterialButton? = null

    /**
     * Defaults until the profile arrives; a Message copies these at creation, so rows added
     * earlier keep the defaults.
     */
    private var myName = "Yo"
    private var myAvatar = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_maia, container, false)

        try {
            // The same preferences file is read by NotificationWorker.
            val prefs = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
            currentUserId = prefs.getInt("MY_USER_ID", 0)

            recycler = view.findViewById(R.id.recyclerChat)
            etMessage = view.findViewById(R.id.etMessage)
            btnSend = view.findViewById(R.id.btnSend)

            // A view made again (back from another screen) starts empty; the history fills it.
            messages.clear()
            adapter = ChatAdapter(messages)
            recycler?.let {
                val layoutManager = LinearLayoutManager(context)
                // Keeps a short conversation at the bottom of the list, next to the input.
                layoutManager.stackFromEnd = true
                it.layoutManager = layoutManager
            }
            recycler?.adapter = adapter

            if (currentUserId > 0) {
                fetchMyUserDataAndLoadChat()
            } else {
                addMessage("Identifícate para conversar conmigo. 🐝", false)
            }

            btnSend?.setOnClickListener {
                // Trimming makes whitespace-only input count as empty, so nothing is sent.
                val texto = etMessage?.text.toString().trim()
                if (texto.isNotEmpty()) {
                    handleUserMessage(texto)
                }
            }
        } catch (e: Exception) {
            // Any exception during setup only shows a toast; the inflated view is still returned.
            Toast.makeText(context, "Error en Maia: ${e.message}", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    private fun fetchMyUserDataAndLoadChat() {
        ApiClient.instance.getUserProfile(currentUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The profile is applied only when the body's status is "success"; any other
                // answer leaves the defaults in place.
                if (response.body()?.has("status") == true && response.body()?.get("status")?.asString == "success") {
                    val userObj = response.body()!!.get("user").asJsonObject

                    val serverNombre = if(userObj.has("nombre_completo") && !userObj.get("nombre_completo").isJsonNull) userObj.get("nombre_completo").asString else ""
                    // Example: nombre_completo null and username "abeja1" gives myName "abeja1";
                    // if both are missing, myName stays "Yo".
                    val serverUsername = if(userObj.has("username") && !userObj.get("username").isJsonNull) userObj.get("username").asString else "Yo"

                    myName = if (serverNombre.isNotEmpty()) serverNombre else serverUsername
                    myAvatar = if(userObj.has("avatar_path") && !userObj.get("avatar_path").isJsonNull) userObj.get("avatar_path").asString else ""

                    Log.d("MAIA_DEBUG", "Datos obtenidos para el chat: $myName | $myAvatar")
                }
                // History is loaded on both paths, so the chat fills even when the profile call
                // fails.
                loadChatHistory()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.e("MAIA_DEBUG", "Error de red al traer perfil: ${t.message}")
                loadChatHistory()
            }
        })
    }

    private fun loadChatHistory() {
        ApiClient.instance.getMaiaHistory(currentUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The reply can arrive after the fragment has left its activity; touching the
                // adapter then is skipped.
                if (!isAdded) return
                if (response.body() != null) {
                    // A body without a "messages" array ends here with nothing added.
                    val jsonArray = response.body()?.getAsJsonArray("messages") ?: return

                    // History goes before any message added while it was loading.
                    var at = 0
                    for (element in jsonArray) {
                        val obj = element.asJsonObject
                        val text = obj.get("text").asString
                        val isSentByUser = obj.get("isSentByUser").asBoolean

                        if (isSentByUser) {
                            // History rows use the name and avatar known when the history arrives.
                            messages.add(at++, Message(text, true, myName, myAvatar))
                        } else {
                            messages.add(at++, Message(text, false, "Maia", "maia_avatar"))
                        }
                    }
                    // A full refresh is needed because the history went in before the rows shown.
                    adapter.notifyDataSetChanged()
                    if (messages.isNotEmpty()) recycler?.scrollToPosition(messages.size - 1)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.e("MAIA_DEBUG", "Fallo al cargar historial: ${t.message}")
            }
        })
    }

    private fun handleUserMessage(text: String) {
        addMessage(text, true)
        // Cleared after the row is added, since the text was already read into the argument.
        etMessage?.text?.clear()

        val body = JsonObject().apply {
            // The server gets the user id and the raw trimmed text; with no identified user, the
            // id sent is 0.
            addProperty("user_id", currentUserId)
            addProperty("message", text)
        }

        ApiClient.instance.chatMaia(body).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (!isAdded) return
                if (response.isSuccessful) {
                    // A missing "reply" field shows "...". An unsuccessful HTTP status adds
                    // nothing.
                    val respuestaMaia = response.body()?.get("reply")?.asString ?: "..."
                    // The reply is appended at the end, so it appears after any rows added while
                    // the request was open.
                    addMessage(respuestaMaia, false)
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // A network failure shows an error row from Maia, but only while the fragment is
                // still attached.
                if (isAdded) addMessage("Maia no pudo conectar con el servidor.", false)
            }
        })
    }

    /**
     * Appends one row for either side: user rows take the current name and avatar, Maia rows a
     * fixed name and avatar key.
     */
    private fun addMessage(text: String, isUser: Boolean) {
        if (isUser) {
            messages.add(Message(text, true, myName, myAvatar))
        } else {
            messages.add(Message(text, false, "Maia", "maia_avatar"))
        }

        // Notified at once: a layout pass before a deferred notify would count the item twice.
        adapter.notifyItemInserted(messages.size - 1)
        // Scrolls so the newest row is visible.
        recycler?.scrollToPosition(messages.size - 1)
    }
}
