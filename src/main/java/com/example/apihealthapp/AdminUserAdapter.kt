/*
 * Binds a fixed list of UserAdmin records to rows of the item_user_admin layout, one row per
 * entry, and hands a row's user to the caller's onChangeRole or onDelete callback when its
 * edit-role or delete button is tapped. The adapter never changes the list itself, so whatever a
 * callback does to the data, the caller has to refresh or replace the adapter to show it.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AdminUserAdapter(
    private val users: List<UserAdmin>,
    private val onChangeRole: (UserAdmin) -> Unit,
    private val onDelete: (UserAdmin) -> Unit
) : RecyclerView.Adapter<AdminUserAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvUsername: TextView = view.findViewById(R.id.tvUsername)
        val tvEmail: TextView = view.findViewById(R.id.tvPublicEmail)
        val tvRole: TextView = view.findViewById(R.id.tvRole)
        val btnEditRole: View = view.findViewById(R.id.btnEditRole)
        val btnDelete: View = view.findViewById(R.id.btnDeleteUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_admin, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.tvUsername.text = user.username
        holder.tvEmail.text = user.email
        holder.tvRole.text = user.role
        // The listeners are set again on every bind, so a recycled row reports the user now at its
        // position, not the one it showed before.
        holder.btnEditRole.setOnClickListener { onChangeRole(user) }
        holder.btnDelete.setOnClickListener { onDelete(user) }
    }

    override fun getItemCount(): Int = users.size
}
