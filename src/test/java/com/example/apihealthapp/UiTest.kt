package com.example.apihealthapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** AppTest with helpers for lists, texts and picked images. */
abstract class UiTest : AppTest() {

    /** The row at [i] after a layout pass. */
    fun RecyclerView.row(i: Int): View {
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY)); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A gallery Uri whose stream is a 20x10 PNG, as the picker would answer. */
    fun pickedImage(a: Activity): Uri {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return Uri.parse("content://media/external/images/media/7").also { shadowOf(a.contentResolver).registerInputStreamSupplier(it) { png.inputStream() } }
    }

    /** Width of the uploaded image stored at [path]. */
    fun uploadedWidth(path: String?) = backend.uploads[path]!!.let { BitmapFactory.decodeByteArray(it, 0, it.size).width }
}
