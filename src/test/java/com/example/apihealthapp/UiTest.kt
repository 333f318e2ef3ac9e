package com.example.apihealthapp

import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import org.junit.Before
import java.io.IOException

/** AppTest whose Picasso never leaves 127.0.0.1 (the app's image URLs name outside hosts), plus row lookup. */
abstract class UiTest : AppTest() {
    @Before
    fun offlineImages() {
        val p = Picasso.Builder(app).downloader(object : Downloader {
            override fun load(r: okhttp3.Request): okhttp3.Response = throw IOException("offline: ${r.url}")
            override fun shutdown() {}
        }).build()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, p)
    }

    /** The row at [i] after a layout pass. */
    fun RecyclerView.row(i: Int): View {
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY)); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
