/*
 * Shows a list of educational articles fetched from the server, opens each one in a full-screen
 * detail dialog with a share action, and lets users whose stored role is "admin" publish new
 * articles with a required photo. onCreateView reads the user's id, role and name from shared
 * preferences, binds an adapter to the shared `articles` list and calls loadContent, which refills
 * that list and notifies the adapter. Creating goes showCreateDialog, then the pickImg launcher
 * (which sets selectedUri and the preview), then uploadArticle. uploadArticle shrinks the photo
 * through getFileFromUri, sends a multipart request and reloads the list on success.
 */
package com.example.apihealthapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.apihealthapp.api.ApiClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EduFragment : Fragment() {

    private lateinit var adapter: EduAdapter
    private lateinit var fabAdd: ImageView
    /**
     * The adapter keeps this exact list reference, so loadContent clears and refills it in place
     * rather than assigning a new list.
     */
    private val articles = mutableListOf<EduArticle>()
    /**
     * These defaults apply when preferences lack the keys; only a role exactly equal to "admin"
     * shows the create button, and userId is sent as the author id in uploads.
     */
    private var userId = 0; private var userRole = "general"
    private var myUsername = "Admin"
    /**
     * Relative image paths from the server are appended here after one leading "./" or "/" is
     * stripped.
     */
    private val BASE_URL_IMG = "https://content-host.example/"

    // Variables Modal Crear
    private var selectedUri: Uri? = null
    /**
     * Kept as a field so the close and save listeners can dismiss the dialog they belong to.
     */
    private var createEduDialog: AlertDialog? = null
    /**
     * Refers to the preview inside the currently open create dialog; the picker callback draws
     * into it.
     */
    private var imgPreview: ImageView? = null

    /**
     * Activity Result launchers must be registered before the fragment is started, hence the
     * property initializer. A cancelled pick leaves selectedUri unchanged.
     */
    private val pickImg: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            selectedUri = it.data?.data
            imgPreview?.visibility = View.VISIBLE
            // Scales the preview to fit within 600x600 without cropping; this affects display
            // only, since the upload is shrunk separately in getFileFromUri.
            Picasso.get().load(selectedUri).resize(600, 600).centerInside().into(imgPreview)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edu, container, false)

        requireActivity().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).apply {
            userId = getInt("MY_USER_ID", 0)
            userRole = getString("MY_ROLE", "general") ?: "general"
            myUsername = getString("MY_USERNAME", "Admin") ?: "Admin"
        }

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerEdu)
        fabAdd = view.findViewById(R.id.fabCreateEdu)

        // Tapping a row hands that article to the full-screen detail dialog.
        adapter = EduAdapter(articles) { showArticleDetail(it) }

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        if (userRole == "admin") { fabAdd.visibility = View.VISIBLE; fabAdd.setOnClickListener { showCreateDialog() } } else { fabAdd.visibility = View.GONE }

        // Content is fetched again each time the view is created.
        loadContent()
        return view
    }

    // DETALLE DEL ARTÍCULO A PANTALLA COMPLETA
    private fun showArticleDetail(art: EduArticle) {
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edu_detail)

        val dImg = dialog.findViewById<ImageView>(R.id.ivDetailImage)
        val dTitle = dialog.findViewById<TextView>(R.id.tvDetailTitle)
        val dAuthor = dialog.findViewById<TextView>(R.id.tvDetailAuthor)
        val dContent = dialog.findViewById<TextView>(R.id.tvDetailContent)
        val dToolbar = dialog.findViewById<Toolbar>(R.id.toolbarDetail)
        val dShare = dialog.findViewById<FloatingActionButton>(R.id.fabActionDetail)
        val dCategory = dialog.findViewById<TextView>(R.id.tvDetailCategory)

        dTitle.text = art.title
        dAuthor.text = "Por ${art.author} | Publicado: ${art.created_at}"
        dContent.text = art.content
        // The category view is null-checked because it may be absent from the layout; its label is
        // fixed rather than taken from the article.
        if (dCategory != null) dCategory.text = "EDUCACIÓN"

        // Carga la imagen
        art.card_image_path?.takeIf { it.isNotEmpty() }?.let { path ->
            var cleanPath = path
            // For example, "./img/a.jpg" and "/img/a.jpg" both become "img/a.jpg", while
            // "img/a.jpg" is unchanged. A null or empty path skips loading entirely.
            if (cleanPath.startsWith("./")) cleanPath = cleanPath.substring(2) else if (cleanPath.startsWith("/")) cleanPath = cleanPath.substring(1)

            Picasso.get()
                .load(BASE_URL_IMG + cleanPath)
                .placeholder(android.R.drawable.ic_menu_gallery) // Ícono de carga
                .error(android.R.drawable.stat_notify_error)     // Por si la URL falla
                .into(dImg)
        }

        // Toolbar and share button are reached with ?. so the dialog still works if the layout
        // lacks them.
        dToolbar?.setNavigationOnClickListener { dialog.dismiss() }

        dShare?.setOnClickListener {
            // The shared text carries the introduction, not the full content.
            val texto = "🐝 ¡Mira este artículo en ApiHealth!\n\n" +
                    "*${art.title}*\n" +
                    "Por ${art.author}\n\n" +
                    "\"${art.introduction}\"\n\n" +
                    "¡Descarga la App de ApiHealth para leer más y proteger tus colmenas! 🍯"

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "ApiHealth: ${art.title}")
                putExtra(Intent.EXTRA_TEXT, texto)
            }
            context?.startActivity(Intent.createChooser(shareIntent, "Compartir artículo en..."))
        }
        dialog.show()
    }

    private fun loadContent() {
        // On Android, Retrofit delivers callbacks on the main thread, so the adapter can be
        // touched directly in onResponse.
        ApiClient.instance.getEduContent().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                try {
                    val json = response.body()
                    // A null body or a non-"success" status leaves the current list untouched. A
                    // missing "status" field throws inside the try and is only logged.
                    if (json != null && json.get("status").asString == "success") {
                        // Clearing happens only after success is confirmed, so a failed fetch does
                        // not empty the screen.
                        articles.clear()
                        val array = json.getAsJsonArray("articles")
                        for (item in array) {
                            val obj = item.asJsonObject

                            // An absent or JSON-null image path both become Kotlin null. The other
                            // fields are read unconditionally, so a missing one throws and ends
                            // the loop.
                            val cImg = if (obj.has("card_image_path") && !obj.get("card_image_path").isJsonNull) obj.get("card_image_path").asString else null

                            articles.add(EduArticle(
                                obj.get("id").asInt,
                                obj.get("title").asString,
                                obj.get("author").asString,
                                obj.get("introduction").asString,
                                obj.get("content").asString,
                                cImg,
                                obj.get("created_at").asString
                            ))
                        }
                        // A whole-list refresh, because the list was rebuilt from scratch.
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) { Log.e("EDU_ERROR", "Error procesando JSON: ${e.message}") }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The isAdded check avoids showing a Toast when the fragment is no longer
                // attached.
                if (isAdded) Toast.makeText(context, "Error de conexión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showCreateDialog() {
        // Reset so a photo picked in an earlier dialog cannot satisfy this dialog's required-photo
        // check.
        selectedUri = null
        val builder = AlertDialog.Builder(requireContext())
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_edu, null)

        val etTitle = v.findViewById<EditText>(R.id.etEduTitle)
        val etIntro = v.findViewById<EditText>(R.id.etEduIntro)
        val etContent = v.findViewById<EditText>(R.id.etEduContent)
        val btnPick = v.findViewById<LinearLayout>(R.id.btnPickImage)
        imgPreview = v.findViewById(R.id.imgPreview)
        val btnSave = v.findViewById<Button>(R.id.btnPublishEdu)
        val btnClose = v.findViewById<ImageView>(R.id.btnCloseDialog)

        builder.setView(v)
        createEduDialog = builder.create()
        // A transparent window background lets the layout's own background shape show through.
        createEduDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnClose.setOnClickListener { createEduDialog?.dismiss() }
        // The picked image comes back through pickImg, which sets selectedUri.
        btnPick.setOnClickListener { pickImg.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) }

        btnSave.setOnClickListener {
            val t = etTitle.text.toString().trim()
            val i = etIntro.text.toString().trim()
            val c = etContent.text.toString().trim()

            // Inputs are trimmed, so whitespace-only text fails the check. The introduction may be
            // empty, but title, content and a picked photo are required.
            if (t.isNotEmpty() && c.isNotEmpty() && selectedUri != null) {
                btnSave.isEnabled = false
                btnSave.text = "Subiendo..."
                uploadArticle(t, i, c)
                // The dialog closes as soon as the upload starts; its outcome is reported only
                // through Toasts.
                createEduDialog?.dismiss()
            } else {
                Toast.makeText(context, "El título, el contenido y LA FOTOGRAFÍA son obligatorios.", Toast.LENGTH_LONG).show()
            }
        }
        createEduDialog!!.show()
    }

    private fun uploadArticle(title: String, intro: String, content: String) {
        val txt = "text/plain".toMediaTypeOrNull()
        // Each field is sent as its own text/plain part; the id goes as its decimal string, for
        // example 7 becomes "7".
        val rbId = userId.toString().toRequestBody(txt)
        val rbTitle = title.toRequestBody(txt)
        val rbIntro = intro.toRequestBody(txt)
        val rbContent = content.toRequestBody(txt)
        val rbAuthor = myUsername.toRequestBody(txt)

        var imagePart: MultipartBody.Part? = null
        // The photograph is required, so if compression fails nothing is sent and the user is
        // told.
        selectedUri?.let { uri ->
            val compressedFile = getFileFromUri(uri)
            if (compressedFile != null) {
                val reqFile = compressedFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                // Sent under the form field "image", with the cache file name produced by
                // getFileFromUri.
                imagePart = MultipartBody.Part.createFormData("image", compressedFile.name, reqFile)
            } else {
                Toast.makeText(context, "No se pudo procesar la fotografía.", Toast.LENGTH_LONG).show()
                return
            }
        }

        Toast.makeText(context, "Publicando artículo... ⏳", Toast.LENGTH_SHORT).show()

        // The argument order must match the parameter order of createEduContent on
        // ApiClient.instance.
        ApiClient.instance.createEduContent(rbId, rbTitle, rbIntro, rbContent, rbAuthor, imagePart)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The answer can arrive after the user has left the screen.
                    if (!isAdded) return
                    // A non-2xx reply shows only the HTTP code; its body is not read.
                    if(response.isSuccessful) {
                        val json = response.body()
                        if(json != null && json.has("status") && json.get("status").asString == "success") {
                            Toast.makeText(context, "¡Artículo Publicado! 🎉", Toast.LENGTH_SHORT).show()
                            // Reloads so the new article appears in the list.
                            loadContent()
                        } else {
                            // Falls back to a generic message when the body is null or has no
                            // "message" field.
                            val mensajeServidor = json?.get("message")?.asString ?: "Error desconocido en BD"
                            Toast.makeText(context, "Error del servidor: $mensajeServidor", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error HTTP: ${response.code()}.", Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (isAdded) Toast.makeText(context, "Fallo de red: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Decodes in two passes, first bounds only and then sampled, and writes a JPEG at quality 70
     * to a fixed cache file name, so each upload overwrites the previous file.
     */
    private fun getFileFromUri(uri: Uri): File? {
        return try {
            val contentResolver = requireContext().contentResolver
            val compressedFile = File(requireContext().cacheDir, "edu_upload.jpg")
            val options = BitmapFactory.Options()
            // A bounds-only decode returns no bitmap and only fills outWidth and outHeight.
            options.inJustDecodeBounds = true
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }

            var scale = 1
            if (options.outHeight > 800 || options.outWidth > 800) {
                val hh = options.outHeight / 2; val wh = options.outWidth / 2
                // Doubles scale while both halved sides still reach 800. Example: 4000x3000 gives
                // hh=2000 and wh=1500; scale becomes 2, then 750 < 800 stops it, so decoding
                // yields 2000x1500. A 1000x900 image gives hh=450 and keeps scale 1.
                while ((hh / scale) >= 800 && (wh / scale) >= 800) scale *= 2
            }
            options.inJustDecodeBounds = false; options.inSampleSize = scale

            // The stream is reopened because the first pass consumed it.
            val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            if (bitmap != null) {
                FileOutputStream(compressedFile).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out) }
                // Frees the pixel memory once the JPEG has been written.
                bitmap.recycle()
            } else return null
            compressedFile
        } catch (e: Exception) { Log.e("EDU_UPLOAD", "Fallo al comprimir imagen: ${e.message}"); null }
    }
}
