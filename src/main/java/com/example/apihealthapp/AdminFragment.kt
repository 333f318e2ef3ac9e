/*
 * Shows an admin screen that lists users fetched from the server and lets the admin change a
 * user's role, delete a user or wipe the global chat. The role read from shared preferences in
 * onCreateView is kept in myRole and sent with every request, so it must be read before loadUsers
 * runs. The adapter shares usersList with the fragment: loadUsers clears and refills that list,
 * then notifies the adapter. Role changes and deletions reload the list after a successful HTTP
 * response, and connection failures show a toast only while the fragment is attached.
 */
package com.example.apihealthapp

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.apihealthapp.api.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdminFragment : Fragment() {
    /**
     * The adapter holds this same list instance, so it is changed in place and never reassigned.
     */
    private val usersList = mutableListOf<UserAdmin>()
    private lateinit var adapter: AdminUserAdapter
    private var myRole = "admin"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_admin, container, false)

        // Falls back to "admin" both when the key is missing and when the stored value is null.
        myRole = requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("MY_ROLE", "admin") ?: "admin"

        val recycler = v.findViewById<RecyclerView>(R.id.recyclerUsers)
        val btnClearChat = v.findViewById<Button>(R.id.btnClearChat)

        // The first lambda opens the role picker and the second asks before deleting.
        adapter = AdminUserAdapter(usersList, { user -> showChangeRoleDialog(user) }, { user -> confirmDelete(user) })
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // Runs after the adapter is assigned, because the response callback calls
        // adapter.notifyDataSetChanged.
        loadUsers()

        btnClearChat.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("¿ESTÁS SEGURO?")
                .setMessage("Esto borrará TODOS los mensajes del chat global.")
                .setPositiveButton("SÍ, BORRAR") { _, _ -> clearChat() }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        return v
    }

    fun loadUsers() {
        ApiClient.instance.getAllUsers(myRole).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                val body = response.body()
                // A null body or any other status leaves the current rows untouched.
                if (body != null && body["status"].asString == "success") {
                    // The list is cleared only after a success, so a failed reload keeps showing
                    // the old rows.
                    usersList.clear()
                    val array = body.getAsJsonArray("users")
                    for (element in array) {
                        val o = element.asJsonObject
                        // The JSON fields are passed by position into UserAdmin's constructor, so
                        // their order must match its parameters.
                        usersList.add(
                            UserAdmin(
                                o["id"].asInt,
                                o["username"].asString,
                                o["email"].asString,
                                o["role"].asString,
                                o["created_at"].asString
                            )
                        )
                    }
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                // isAdded stops a toast from being shown after the fragment is detached and
                // context is null.
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showChangeRoleDialog(user: UserAdmin) {
        // The tapped index maps into this array; for example, tapping the third item sends
        // "apicultor" as the new role.
        val roles = arrayOf("admin", "general", "apicultor", "profesional")
        AlertDialog.Builder(context)
            .setTitle("Cambiar rol a ${user.username}")
            .setItems(roles) { _, i -> updateRole(user.id, roles[i]) }
            .show()
    }

    private fun updateRole(id: Int, newRole: String) {
        val json = JsonObject()
        json.addProperty("admin_role", myRole)
        json.addProperty("target_user_id", id)
        json.addProperty("new_role", newRole)

        ApiClient.instance.updateUserRole(json).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // Any 2xx response reloads the list whatever the body says, and non-2xx responses
                // give no feedback.
                if (response.isSuccessful) {
                    loadUsers() // Recargar la lista
                }
            }
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun confirmDelete(user: UserAdmin) {
        AlertDialog.Builder(context)
            .setTitle("Eliminar Usuario")
            .setMessage("¿Eliminar a ${user.username}? No hay vuelta atrás.")
            .setPositiveButton("Eliminar") { _, _ ->
                val json = JsonObject()
                // The delete request is only built and sent after the admin confirms in the
                // dialog.
                json.addProperty("admin_role", myRole)
                json.addProperty("target_user_id", user.id)

                ApiClient.instance.deleteUser(json).enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        if (response.isSuccessful) {
                            loadUsers()
                        }
                    }
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun clearChat() {
        val json = JsonObject()
        json.addProperty("admin_role", myRole)
        ApiClient.instance.clearChatGlobal(json).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // Returns early when the fragment is detached, since the toast needs a context.
                if (!isAdded) return
                // Only the HTTP status decides which message is shown; the response body is not
                // read.
                val text = if (response.isSuccessful) "Chat Limpiado" else "No se pudo limpiar el chat"
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            }
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
