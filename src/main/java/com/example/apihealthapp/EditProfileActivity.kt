/*
 * Loads the signed-in user's profile from the API into an edit form, lets the user change it and
 * pick a new avatar from the gallery, and posts everything back as a multipart request. onCreate
 * binds the views, reads the user id from shared preferences and wires the listeners, then calls
 * loadCurrentData, whose asynchronous callback fills the fields. State passes between steps
 * through fields: the picked image URI waits in selectedImageUri until saveProfile, and
 * formattedBirthDate is written by the date picker or the loader and read at save time.
 * saveProfile checks the required fields, turns each value into a form part, shrinks the image
 * through getFileFromUri, sends the request and closes the screen on success.
 */
package com.example.apihealthapp

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.apihealthapp.api.ApiClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A single screen that reads the profile and writes it back; every view field is lateinit and is
 * assigned in onCreate before any listener or callback can run.
 */
class EditProfileActivity : AppCompatActivity() {

    private lateinit var imgAvatar: ImageView
    /**
     * Prefix for avatar images; loadCurrentData appends the stored path to it with no separator,
     * so the base has to keep its trailing slash.
     */
    private val BASE_URL_IMG = "https://media-host.example/"

    /**
     * Container around the region spinner, shown only while the chosen country's text contains
     * "Chile".
     */
    private lateinit var layoutRegionChile: LinearLayout

    private lateinit var etName: EditText
    private lateinit var etRut: EditText
    private lateinit var etPhone: EditText
    private lateinit var etAddress: EditText

    private lateinit var spinnerCountry: Spinner
    private lateinit var spinnerRegion: Spinner
    private lateinit var tvBirthDate: TextView
    private lateinit var spinnerSex: Spinner
    private lateinit var etProfession: EditText
    private lateinit var etAboutMe: EditText
    private lateinit var etPublicPhone: EditText
    private lateinit var etPublicEmail: EditText

    /**
     * Stays 0 when no id was stored in preferences, and is then sent as 0 to both the profile
     * fetch and the update.
     */
    private var currentUserId = 0
    /**
     * Null until the gallery returns an image; a non-null value makes saveProfile attach an avatar
     * part.
     */
    private var selectedImageUri: Uri? = null

    // Variable para guardar la fecha en formato yyyy-MM-dd
    private var formattedBirthDate = ""

    /**
     * Entry 0 is the placeholder, and the region spinner's adapter is built from this same array,
     * so an array index is also a spinner position. Because the full text is sent, an untouched
     * spinner saves the placeholder text itself.
     */
    private val regionesChile = arrayOf(
        "Seleccione Región",
        "Región de Arica y Parinacota",
        "Región de Tarapacá",
        "Región de Antofagasta",
        "Región de Atacama",
        "Región de Coquimbo",
        "Región de Valparaíso",
        "Región Metropolitana de Santiago",
        "Región del Libertador General Bernardo O'Higgins",
        "Región del Maule",
        "Región de Ñuble",
        "Región del Biobío",
        "Región de La Araucanía",
        "Región de Los Ríos",
        "Región de Los Lagos",
        "Región de Aysén del General Carlos Ibáñez del Campo",
        "Región de Magallanes y de la Antártica Chilena"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // The id is read only once here, so a change to the stored id while the screen is open is
        // not picked up.
        val prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("MY_USER_ID", 0)

        // Mapear Vistas
        imgAvatar = findViewById(R.id.imgProfileAvatar)
        etName = findViewById(R.id.etFullName)
        etRut = findViewById(R.id.etRut)
        etPhone = findViewById(R.id.etPhone)
        etAddress = findViewById(R.id.etAddress)

        // Configurar Spinner País
        spinnerCountry = findViewById(R.id.spinnerCountry)

        // Capturar el contenedor completo en lugar del spinner directo
        layoutRegionChile = findViewById(R.id.layoutRegionChile)
        spinnerRegion = findViewById(R.id.spinnerRegion)
        val regionesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, regionesChile)
        spinnerRegion.adapter = regionesAdapter

        // Lógica de Reactividad: Ocultar/Mostrar y RESETEAR el Spinner de región
        spinnerCountry.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            // Android also calls this when the spinner first lays out its initial item, so the
            // region container's visibility is set even if the user never touches the country.
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: android.view.View?, position: Int, id: Long) {
                if (parent.getItemAtPosition(position).toString().contains("Chile", ignoreCase = true)) {
                    layoutRegionChile.visibility = View.VISIBLE
                } else {
                    // Any non-Chile country hides regions and resets them to the placeholder, so a
                    // region is never sent alongside another country unless the placeholder text
                    // counts as one.
                    layoutRegionChile.visibility = View.GONE
                    //Al cambiar de país, forzamos el selector a "Seleccione Región" (posición 0)
                    spinnerRegion.setSelection(0)
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
        }

        tvBirthDate = findViewById(R.id.tvBirthDate)
        spinnerSex = findViewById(R.id.spinnerSex)
        // The loader looks up the saved sex in this same resource array, so its order defines the
        // spinner positions.
        ArrayAdapter.createFromResource(this, R.array.sex_options, android.R.layout.simple_spinner_dropdown_item).also { adapter ->
            spinnerSex.adapter = adapter
        }
        etProfession = findViewById(R.id.etProfession)
        etAboutMe = findViewById(R.id.etAboutMe)
        etPublicPhone = findViewById(R.id.etPublicPhone)
        etPublicEmail = findViewById(R.id.etPublicEmail)

        // Leaves without saving; edits and a picked image are discarded.
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<FloatingActionButton>(R.id.fabEditAvatar).setOnClickListener {
            // Request code 1001 is the only one onActivityResult acts on.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, 1001)
        }

        findViewById<Button>(R.id.btnSaveProfile).setOnClickListener {
            saveProfile()
        }

        // Lógica del Selector de Fecha
        tvBirthDate.setOnClickListener {
            // The dialog always opens on today's date, not on the birth date already loaded.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
                //Guardamos para la base de datos (SQL) usando formato yyyy-MM-dd
                val monthStr = String.format("%02d", selectedMonth + 1)
                // The picker's month is zero-based, so 1 is added. Picking 5 March 1990 gives
                // selectedMonth 2, stored as "1990-03-05" and shown as "05/03/1990".
                val dayStr = String.format("%02d", selectedDay)
                formattedBirthDate = "$selectedYear-$monthStr-$dayStr"

                //Mostramos en la pantalla con formato dd/MM/yyyy
                tvBirthDate.text = "$dayStr/$monthStr/$selectedYear"

            }, year, month, day)

            // Bloquear fechas futuras para nacimiento
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
        // Called last because its callback writes into views and spinners that must already be
        // bound and have adapters.
        loadCurrentData()
    }

    /**
     * Only previews the image; turning it into a file is put off until saveProfile. A cancelled
     * pick leaves any earlier choice in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            selectedImageUri = data?.data
            // A result with no data leaves the URI null, so no preview is shown and no avatar is
            // sent.
            selectedImageUri?.let { uri ->
                Picasso.get()
                    .load(uri)
                    .resize(400, 400)
                    .centerCrop()
                    .into(imgAvatar)
            }
        }
    }

    private fun loadCurrentData() {
        // Retrofit on Android delivers this callback on the main thread, which is why it can set
        // views directly.
        ApiClient.instance.getUserProfile(currentUserId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                try {
                    val body = response.body()
                    // A missing body or any status other than "success" leaves the form empty with
                    // no message.
                    if (body != null && body.has("status") && body.get("status").asString == "success") {
                        // If "user" is missing or is not an object this throws, and the catch
                        // below just logs it.
                        val user = body.get("user").asJsonObject

                        // Datos básicos
                        etName.setText(getStringSafe(user, "nombre_completo"))
                        etRut.setText(getStringSafe(user, "rut"))
                        etPhone.setText(getStringSafe(user, "telefono_principal"))
                        etAddress.setText(getStringSafe(user, "direccion_envio"))

                        //Cargar País y Región
                        val paisBd = getStringSafe(user, "pais_origen")
                        // The country must match an adapter item's text exactly; with no match the
                        // spinner keeps its current item.
                        if (paisBd.isNotEmpty()) {
                            val spinnerCountryAdapter = spinnerCountry.adapter
                            for (i in 0 until spinnerCountryAdapter.count) {
                                if (spinnerCountryAdapter.getItem(i).toString() == paisBd) {
                                    spinnerCountry.setSelection(i)
                                    break
                                }
                            }
                        }

                        val regionBd = getStringSafe(user, "region")
                        if (regionBd.isNotEmpty()) {
                            // Works because regionesChile backs the region spinner, so the matched
                            // index is the position to select.
                            for (i in regionesChile.indices) {
                                if (regionesChile[i] == regionBd) {
                                    spinnerRegion.setSelection(i)
                                    break
                                }
                            }
                        }

                        val fechaBd = getStringSafe(user, "fecha_nacimiento")
                        if (fechaBd.isNotEmpty()) {
                            // The server's string is kept as-is for the next save, so an unchanged
                            // date is sent back exactly as received, and it is shown without
                            // conversion to dd/MM/yyyy.
                            formattedBirthDate = fechaBd
                            tvBirthDate.text = fechaBd // Muestra la fecha tal como la devuelve el servidor
                        }

                        // Cargar el Sexo en el spinner usando el array existente

                        val sexoBd = getStringSafe(user, "sexo")
                        val sexArray = resources.getStringArray(R.array.sex_options)
                        // indexOf returns -1 for any value not in the array, and that case falls
                        // back to the first entry.
                        val sexPosition = sexArray.indexOf(sexoBd)
                        if (sexPosition >= 0) {
                            spinnerSex.setSelection(sexPosition)
                        } else {
                            spinnerSex.setSelection(0)
                        }


                        etProfession.setText(getStringSafe(user, "profesion"))
                        etAboutMe.setText(getStringSafe(user, "sobre_mi"))
                        etPublicPhone.setText(getStringSafe(user, "telefono_publico"))
                        etPublicEmail.setText(getStringSafe(user, "email_publico"))

                        // Carga de avatar
                        val avatarPath = getStringSafe(user, "avatar_path")
                        // An empty path loads the default avatar rather than the bare base URL.
                        val finalPath = if (avatarPath.isEmpty()) "default/avatar.png" else avatarPath

                        // Both caches are skipped because a replaced avatar may keep the same URL;
                        // a cached copy would show the old picture.
                        Picasso.get()
                            .load(BASE_URL_IMG + finalPath)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .resize(400, 400)
                            .centerCrop()
                            .into(imgAvatar)
                    }
                } catch (e: Exception) {
                    // Fields filled before the failure keep their values; the rest stay blank.
                    e.printStackTrace()
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Only a toast is shown; the form stays empty and nothing is retried.
                Toast.makeText(this@EditProfileActivity, "Fallo de conexión al cargar", Toast.LENGTH_SHORT).show()
            }
        })
    }

    //Helper para evitar crashes si el servidor devuelve un nulo
    private fun getStringSafe(obj: JsonObject, key: String): String {
        // Turns a missing key or JSON null into "", and a number into its text. Gson's asString
        // throws for an object or array value, and the loader's try/catch handles that case.
        return if (obj.has(key) && !obj.get(key).isJsonNull) obj.get(key).asString else ""
    }

    private fun saveProfile() {
        val name = etName.text.toString().trim()
        val address = etAddress.text.toString().trim()

        // País seleccionado; "Chile" si no hay selección
        val paisSeleccionado = spinnerCountry.selectedItem?.toString() ?: "Chile"

        // Tomar el texto exacto que eligió el usuario en el Spinner de Región
        val regionSeleccionada = spinnerRegion.selectedItem?.toString() ?: ""

        // Convertir el Sexo: Si el usuario eligió "No especificado", enviamos un String vacío
        val selectedSex = spinnerSex.selectedItem?.toString() ?: ""
        val finalSexText = if (selectedSex == "No especificado") "" else selectedSex

        // Validación de campos obligatorios
        if (name.isEmpty() || address.isEmpty() || paisSeleccionado.isEmpty()) {
            Toast.makeText(this, "⚠️ Nombre, Dirección y País no pueden estar vacíos.", Toast.LENGTH_LONG).show()
            return
        }

        // Every text value becomes its own form part of type multipart/form-data.
        val requestFile = MultipartBody.FORM
        val rbId = currentUserId.toString().toRequestBody(requestFile)
        val rbName = name.toRequestBody(requestFile)
        // Unlike name and address, phone and the later free-text fields are sent untrimmed.
        val rbPhone = etPhone.text.toString().toRequestBody(requestFile)
        val rbAddress = address.toRequestBody(requestFile)

        // Enviamos los textos limpios
        val rbCountry = paisSeleccionado.toRequestBody(requestFile)
        val rbRegion = regionSeleccionada.toRequestBody(requestFile)

        // Stays "" if no date was loaded or picked, so an empty string is sent.
        val rbBirthDate = formattedBirthDate.toRequestBody(requestFile)
        val rbSex = finalSexText.toRequestBody(requestFile) // Usamos el texto limpio
        val rbProfession = etProfession.text.toString().toRequestBody(requestFile)
        val rbAboutMe = etAboutMe.text.toString().toRequestBody(requestFile)
        val rbPubPhone = etPublicPhone.text.toString().toRequestBody(requestFile)
        val rbPubEmail = etPublicEmail.text.toString().toRequestBody(requestFile)

        // Left null when no image was picked, so the request carries no avatar. A picked image
        // whose file could not be built stops the save and the user is told.
        var imagePart: MultipartBody.Part? = null

        // The return inside run is a non-local return: it leaves saveProfile itself, so no request
        // is sent when the image could not be turned into a file.
        selectedImageUri?.let { uri ->
            val file = getFileFromUri(uri)
            file?.let {
                // The file is always named avatar_temp.jpg, and that name is sent as the part's
                // filename.
                val fileRequest = it.asRequestBody("image/*".toMediaTypeOrNull())
                imagePart = MultipartBody.Part.createFormData("avatar", it.name, fileRequest)
            } ?: run {
                Toast.makeText(this, "No se pudo procesar la imagen elegida.", Toast.LENGTH_LONG).show()
                return
            }
        }

        Toast.makeText(this, "Guardando información...", Toast.LENGTH_SHORT).show()

        // Arguments are positional and must follow the parameter order of updateUserProfile in
        // ApiClient; swapping two parts would store values under the wrong fields.
        ApiClient.instance.updateUserProfile(
            rbId, rbName, rbPhone, rbAddress, rbCountry, rbRegion,
            rbBirthDate, rbSex, rbProfession, rbAboutMe, rbPubPhone, rbPubEmail,
            imagePart
        ).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body or a missing status falls into the error branch, as does any
                    // status other than "success".
                    if (body?.get("status")?.asString == "success") {
                        Toast.makeText(this@EditProfileActivity, "Perfil Actualizado ✅", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // A missing "message" falls back to a fixed text; a JSON null message
                        // would throw when read here.
                        val errorMsg = body?.get("message")?.asString ?: "Error lógico devuelto por PHP"
                        Toast.makeText(this@EditProfileActivity, "Error BD: $errorMsg", Toast.LENGTH_LONG).show()
                        Log.e("API_UPDATE_ERROR", "Respuesta JSON fallida: $body")
                    }
                } else {
                    // The error body is read as text here so it can go to the log.
                    val errorBody = response.errorBody()?.string() ?: "Cuerpo del error vacío"
                    Toast.makeText(this@EditProfileActivity, "Error Servidor (HTTP ${response.code()}). Revisa Logcat.", Toast.LENGTH_LONG).show()
                    Log.e("API_UPDATE_ERROR", "Fallo HTTP ${response.code()}: $errorBody")
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Covers network failures and timeouts; the screen stays open so the user can
                // retry.
                Toast.makeText(this@EditProfileActivity, "Error de red crítico: ${t.message}", Toast.LENGTH_SHORT).show()
                Log.e("API_UPDATE_ERROR", "Fallo de conexión o timeout", t)
            }
        })
    }

    /**
     * Decodes the picked image at a reduced size and writes it as JPEG into one fixed cache file,
     * which each call overwrites. It returns null if the stream cannot be opened, the decode fails
     * or anything throws.
     */
    private fun getFileFromUri(uri: Uri): File? {
        val file = File(cacheDir, "avatar_temp.jpg")
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // The first pass reads only the dimensions. The stream is opened twice because this
            // pass uses it up.
            contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }

            val maxLimit = 800
            var scaleFactor = 1
            // If the bounds pass failed, the dimensions are -1 and the image is decoded at full
            // size.
            if (options.outHeight > maxLimit || options.outWidth > maxLimit) {
                val halfHeight = options.outHeight / 2
                val halfWidth = options.outWidth / 2
                // The scale doubles while both halved dimensions, divided by it, stay at least
                // 800. For 3000x2000 the halves are 1500 and 1000; at scale 1 both pass, so it
                // becomes 2; at 2 the height 750 fails. inSampleSize 2 then gives about 1500x1000,
                // so the result can still exceed 800.
                while ((halfHeight / scaleFactor) >= maxLimit && (halfWidth / scaleFactor) >= maxLimit) {
                    scaleFactor *= 2
                }
            }

            options.inJustDecodeBounds = false
            options.inSampleSize = scaleFactor

            // A null stream or a failed decode makes the method return null, which saveProfile
            // reports to the user.
            val bitmap = contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return null

            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
            }
            // The bitmap is released once written, since only the file is used afterwards.
            bitmap.recycle()
            file
        } catch (e: Exception) {
            // Every failure ends as null; the exception itself is not logged.
            null
        }
    }
}
