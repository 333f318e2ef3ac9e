/*
 * Shows a chat with Maia. On creation it reads the stored user id and requests the history; each
 * send shows the user's text at once, posts it, and appends the reply if one comes back. The
 * history loader, the send callback and addMessageToChat all change the same messages list that
 * the adapter displays, so each change is followed by an adapter notification. Retrofit's enqueue
 * callbacks run on Android's main thread, so they can touch the list and views directly.
 */
package com.example.apihealthapp

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MaiaChatActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: ChatAdapter
    private val messages = mutableListOf<Message>()
    private var currentUserId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maia_chat)

        val prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE)
        // With no stored id this stays 0, and 0 is still sent in both requests.
        currentUserId = prefs.getInt("MY_USER_ID", 0)

        recycler = findViewById(R.id.recyclerChat)
        val etMessage = findViewById<EditText>(R.id.etMessage)
        val btnSend = findViewById<Button>(R.id.btnSend)

        adapter = ChatAdapter(messages)
        // stackFromEnd keeps short conversations anchored to the bottom, next to the input box.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter

        // Cargar mensajes guardados del usuario
        loadChatHistory()

        btnSend.setOnClickListener {
            val text = etMessage.text.toString().trim()
            // Blank or whitespace-only input sends nothing.
            if (text.isNotEmpty()) {
                // Añadir mensaje del usuario visualmente
                addMessageToChat(text, true)
                etMessage.text.clear()

                // Enviar a la API
                val body = JsonObject().apply {
                    addProperty("user_id", currentUserId)
                    addProperty("message", text)
                }

                ApiClient.instance.chatMaia(body).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        val json = response.body()
                        // An error response has a null body, so nothing is added.
                        if (json != null && json.has("reply") && !json.get("reply").isJsonNull) {
                            addMessageToChat(json.get("reply").asString, false)
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("MAIA_CHAT", "Fallo al enviar mensaje: ${t.message}")
                    }
                })
            }
        }
    }

    // Descarga el historial
    private fun loadChatHistory() {
        ApiClient.instance.getMaiaHistory(currentUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val json = response.body()
                if (json != null && json.has("messages")) {
                    val msgsArray = json.getAsJsonArray("messages")

                    // Si el historial está vacío, el primer mensaje que sale es el de bienvenida
                    if (msgsArray.size() == 0) {
                        addMessageToChat("¡Hola! Soy Maia 🐝. Tu asistente de ApiHealth. ¿En qué te ayudo?", false)
                    } else {
                        // Si no está vacío, cargamos todo lo que hemos hablado, antes de lo que
                        // se haya escrito mientras cargaba
                        var at = 0
                        // Inserting at an increasing index keeps the server's order and places
                        // history before anything sent while it loaded; with history [a, b] and
                        // "hola" already sent, the list becomes [a, b, hola].
                        for (msgElement in msgsArray) {
                            val msgObj = msgElement.asJsonObject
                            val text = msgObj.get("text").asString
                            val isSentByUser = msgObj.get("isSentByUser").asBoolean
                            messages.add(at++, Message(text, isSentByUser, if (isSentByUser) "" else "Maia"))
                        }
                        // The whole list is refreshed because the inserted items shift the
                        // positions of messages already on screen.
                        adapter.notifyDataSetChanged()
                        if (messages.isNotEmpty()) recycler.scrollToPosition(messages.size - 1)
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.e("MAIA_HISTORY", "Fallo al cargar historial: ${t.message}")
                // On a network failure the greeting is still shown, with a note that the history
                // is missing.
                addMessageToChat("¡Hola! Soy Maia 🐝. (No pude cargar tu historial)", false)
            }
        })
    }

    // Añade un mensaje al chat y desplaza la lista al final
    fun addMessageToChat(text: String, isUser: Boolean) {
        // Uses the same sender labels as the history loader: "Maia" for replies and an empty name
        // for the user.
        messages.add(Message(text, isUser, if (isUser) "" else "Maia"))
        adapter.notifyItemInserted(messages.size - 1)
        recycler.scrollToPosition(messages.size - 1)
    }
}
