/*
 * Lists education articles as cards with a title, an introduction and an image loaded through
 * Picasso, and passes the tapped article to onClick. The image URL is a fixed host followed by the
 * article's card path.
 */
package com.example.apihealthapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class EduAdapter(
    private val articles: List<EduArticle>,
    private val onClick: (EduArticle) -> Unit
) : RecyclerView.Adapter<EduAdapter.ViewHolder>() {

    private val BASE_URL_IMG = "https://content-host.example/"

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgArticle: ImageView = view.findViewById(R.id.imgArticle)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvIntro: TextView = view.findViewById(R.id.tvIntro)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_edu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val art = articles[position]
        holder.tvTitle.text = art.title
        holder.tvIntro.text = art.introduction

        // Strips a leading ./ and then a leading /, so both ./img/a.jpg and /img/a.jpg become
        // img/a.jpg and join the host, which already ends in a slash, without doubling it.
        val path = art.card_image_path?.removePrefix("./")?.removePrefix("/")
        // A null or empty path shows the gallery icon directly, which also replaces any image left
        // in a recycled row.
        if (path.isNullOrEmpty()) {
            holder.imgArticle.setImageResource(android.R.drawable.ic_menu_gallery)
        } else {
            Picasso.get().load(BASE_URL_IMG + path).placeholder(android.R.drawable.ic_menu_gallery).into(holder.imgArticle)
        }
        holder.itemView.setOnClickListener { onClick(art) }
    }

    override fun getItemCount(): Int = articles.size
}
