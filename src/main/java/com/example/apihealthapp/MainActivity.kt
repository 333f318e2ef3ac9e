/*
 * Runs the app's sign-in screen. On launch it stamps timestamps in the "MisPreferencias"
 * preferences, schedules a daily NotificationWorker and, if a user id is already saved, jumps
 * straight to DashboardActivity without inflating any layout. Otherwise it requests the Bluetooth,
 * location, notification or storage permissions the running Android release needs, then checks
 * that Bluetooth, and on older releases location, is switched on. Users log in with a username and
 * password form or through Google Sign-In, and both go through ApiClient with asynchronous
 * Retrofit callbacks. A Google account the server does not yet know opens a blocking dialog that
 * completes registration, and every successful path stores the session and hands the user id to
 * DashboardActivity before finishing.
 */
package com.example.apihealthapp

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.apihealthapp.api.ApiClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

/**
 * The form login, the Google login and the registration dialog all write the same keys:
 * IS_LOGGED_IN, MY_USERNAME, MY_USER_ID and MY_ROLE. onCreate reads only MY_USER_ID back, so a
 * success path that skipped writing it would show this screen again on the next launch.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult; results arriving
     * with any other code are ignored here.
     */
    private val PERMISSION_REQUEST_CODE = 1001

    /**
     * Registered as a property initializer, so the launcher exists before the activity reaches
     * STARTED, which registerForActivityResult requires; the btnGoogle click launches it. Results
     * other than RESULT_OK, such as backing out of the account picker, are dropped without a
     * message.
     */
    private val googleSignInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // getResult throws ApiException when Google sign-in failed, and the catch below turns
            // that into a toast carrying its status code.
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                val account = task.getResult(ApiException::class.java)
                val email = account?.email ?: ""
                val nombre = account?.displayName ?: ""

                // An account without an email does nothing at all: no request is sent and no
                // message is shown.
                if (email.isNotEmpty()) {
                    Toast.makeText(this, "Validando cuenta...", Toast.LENGTH_SHORT).show()
                    val api = ApiClient.instance

                    api.loginGoogle(email, nombre).enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful) {
                                val body = response.body()
                                val status = body?.get("status")?.asString

                                if (status == "success" && body != null) {
                                    // The server may name the id "id" or "user_id", and the id
                                    // falls back to 0 if neither is present. Role and username
                                    // fall back to "user" and the Google email.
                                    val userId = if (body.has("id")) body.get("id").asInt else body.get("user_id")?.asInt ?: 0
                                    val role = if (body.has("role")) body.get("role").asString else "user"
                                    val username = if (body.has("username")) body.get("username").asString else email

                                    // Writes the session that onCreate restores on later launches;
                                    // apply() commits asynchronously, and the id is also passed to
                                    // the dashboard as the USER_ID extra.
                                    getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                                        .putBoolean("IS_LOGGED_IN", true)
                                        .putString("MY_USERNAME", username)
                                        .putInt("MY_USER_ID", userId)
                                        .putString("MY_ROLE", role)
                                        .apply()

                                    val intent = Intent(this@MainActivity, DashboardActivity::class.java)
                                    intent.putExtra("USER_ID", userId)
                                    startActivity(intent)
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from the dashboard does not return here.
                                    finish()
                                } else if (status == "needs_registration") {
                                    // Prefers the email and name the server echoes back, falling
                                    // back to the Google account values, and hands them to the
                                    // dialog that finishes sign-up.
                                    val emailExt = body?.get("email")?.asString ?: email
                                    val nombreExt = body?.get("nombre")?.asString ?: nombre
                                    mostrarDialogoCompletarRegistro(emailExt, nombreExt)

                                } else {
                                    // Any other status, including a missing one, counts as a
                                    // refusal and shows the server's message or a default text.
                                    val msgBloqueo = body?.get("message")?.asString ?: "El correo no está registrado"
                                    Toast.makeText(this@MainActivity, "🚫 $msgBloqueo", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Non-2xx answers show only the HTTP code; unlike the form login,
                                // this path does not read the error body.
                                Toast.makeText(this@MainActivity, "Error Servidor: ${response.code()}", Toast.LENGTH_LONG).show()
                            }
                        }
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            // Reached on transport failures such as no connectivity, or when
                            // Retrofit cannot convert the response to a JsonObject.
                            Toast.makeText(this@MainActivity, "Fallo de conexión: ${t.message}", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            } catch (e: ApiException) {
                Log.w("GOOGLE", "Fallo el inicio de sesión: ${e.statusCode}")
                Toast.makeText(this, "Error de Google (Código: ${e.statusCode})", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the list of missing runtime permissions for the running API level and requests them
     * in one system dialog. When nothing is missing it calls onPermisosOK directly, so both paths
     * end in the same Bluetooth and location checks.
     */
    private fun checkAndRequestPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        // From Android 12 (API 31), Bluetooth scanning and connecting have their own permissions,
        // and from Android 13 notifications need POST_NOTIFICATIONS. Before API 31, Bluetooth
        // scanning requires fine location instead. For example, an Android 11 device is asked only
        // for ACCESS_FINE_LOCATION, while an Android 13 device may be asked for BLUETOOTH_SCAN,
        // POST_NOTIFICATIONS and BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Storage write access is requested only below Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            onPermisosOK()
        }
    }

    /**
     * Proceeds only if every requested permission came back granted; a single denial shows the
     * Bluetooth toast, and nothing else is tried until the next onCreate. all() is true for an
     * empty results array, so an empty array also reaches onPermisosOK.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            val todosConcedidos = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (todosConcedidos) onPermisosOK()
            else Toast.makeText(this, "Permisos Bluetooth necesarios para conectar el dispositivo", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns false both when the device has no Bluetooth adapter (adapter is null) and when the
     * adapter is switched off.
     */
    private fun isBluetoothEnabled(): Boolean {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    /**
     * Either the GPS or the network provider being on counts as enabled.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Checks device state in order: Bluetooth first, then location on releases before Android 12.
     * Each failed check opens the matching system screen and returns, so at most one prompt
     * appears per call; with everything on, the method only logs.
     */
    private fun onPermisosOK() {
        Log.d("PERMISOS", "Todos los permisos concedidos ✅")

        if (!isBluetoothEnabled()) {
            Toast.makeText(this, "Activa el Bluetooth", Toast.LENGTH_LONG).show()
            // ACTION_REQUEST_ENABLE is started with plain startActivity, so its outcome is not
            // reported back and the location check is not rerun afterwards.
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }

        // Before Android 12, Bluetooth discovery also needs location services switched on, not
        // only the location permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!isLocationEnabled()) {
                Toast.makeText(this, "Activa la ubicación para poder conectar el dispositivo Bluetooth", Toast.LENGTH_LONG).show()
                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
        }
    }

    /**
     * Order matters here. The session check runs before setContentView, so a returning user never
     * inflates the login layout or sees permission prompts, while the timestamps and the worker
     * are set up on every launch either way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)

        // last_connection is overwritten on every launch, while last_apibee is written only when
        // the key is missing, so this method never moves it once it is set.
        prefs.edit().putLong("last_connection", System.currentTimeMillis()).apply()
        if (!prefs.contains("last_apibee")) {
            prefs.edit().putLong("last_apibee", System.currentTimeMillis()).apply()
        }

        // KEEP leaves an already scheduled ApiHealthNotifications job untouched, so relaunching
        // the app does not restart the 24-hour period; only the first enqueue creates it.
        val workRequest = PeriodicWorkRequestBuilder<NotificationWorker>(24, TimeUnit.HOURS).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("ApiHealthNotifications", ExistingPeriodicWorkPolicy.KEEP, workRequest)

        // -1 is the "no session" sentinel; any other stored value counts as a saved session and
        // skips the rest of this method.
        val idGuardado = prefs.getInt("MY_USER_ID", -1)
        if (idGuardado != -1) {
            Log.d("LOGIN", "Sesión recuperada ID: $idGuardado")
            val intent = Intent(this, DashboardActivity::class.java)
            intent.putExtra("USER_ID", idGuardado)
            startActivity(intent)
            finish()
            return
        }

        checkAndRequestPermissions()

        // Follows the system dark setting; the uiMode read further down decides the logo and text
        // colours.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        setContentView(R.layout.activity_main)

        startBreathingEffect()

        // requestIdToken needs the web client id from resources. requestEmail makes the account's
        // email available, which the launcher callback depends on because it sends nothing without
        // one.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Signing out any cached Google account makes the next btnGoogle tap show the account
        // chooser instead of silently reusing the last account.
        mGoogleSignInClient.signOut()

        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        val etUser = findViewById<EditText>(R.id.etUser)
        val etPass = findViewById<EditText>(R.id.etPass)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvForgotPassword = findViewById<TextView>(R.id.tvForgotPassword)
        val btnGoogle = findViewById<Button>(R.id.btnGoogle)
        val layoutRegister = findViewById<LinearLayout>(R.id.layoutRegister)

        // These four views are looked up as nullable and used only through ?., so a layout variant
        // without them does not crash the colour setup.
        val tvWelcome = findViewById<TextView?>(R.id.tvWelcome)
        val tvSubtitle = findViewById<TextView?>(R.id.tvSubtitle)
        val tvOr = findViewById<TextView?>(R.id.tvOr)
        val tvNoAccount = findViewById<TextView?>(R.id.tvNoAccount)

        try {
            // Masking uiMode keeps only the night bits. When they are UI_MODE_NIGHT_UNDEFINED,
            // neither branch runs and the views keep their layout colours.
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    imgLogo.setImageResource(R.drawable.titulo_black)
                    val colorGris = Color.parseColor("#666666")
                    tvWelcome?.setTextColor(Color.BLACK)
                    tvSubtitle?.setTextColor(colorGris)
                    tvOr?.setTextColor(colorGris)
                    tvNoAccount?.setTextColor(colorGris)
                    etUser.setTextColor(Color.BLACK)
                    etUser.setHintTextColor(colorGris)
                    etPass.setTextColor(Color.BLACK)
                    etPass.setHintTextColor(colorGris)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    imgLogo.setImageResource(R.drawable.titulo)
                    val colorGrisClaro = Color.parseColor("#CCCCCC")
                    tvWelcome?.setTextColor(Color.WHITE)
                    tvSubtitle?.setTextColor(colorGrisClaro)
                    tvOr?.setTextColor(colorGrisClaro)
                    tvNoAccount?.setTextColor(colorGrisClaro)
                    etUser.setTextColor(Color.WHITE)
                    etUser.setHintTextColor(colorGrisClaro)
                    etPass.setTextColor(Color.WHITE)
                    etPass.setHintTextColor(colorGrisClaro)
                }
            }
        } catch (e: Exception) {
            Log.w("MAIN", "Error cargando imágenes: ${e.message}")
        }

        // Forgot-password and registration are handled outside the app by opening web pages with
        // ACTION_VIEW.
        tvForgotPassword?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, "https://www.vitalsite.example/forgot-password".toUri())
            startActivity(intent)
        }

        layoutRegister?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, "https://www.vitalsite.example/register".toUri())
            startActivity(intent)
        }

        btnGoogle?.setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            googleSignInLauncher.launch(signInIntent)
        }

        // Both fields are trimmed, so input made only of spaces counts as empty and no request is
        // sent.
        btnLogin.setOnClickListener {
            val u = etUser.text.toString().trim()
            val p = etPass.text.toString().trim()

            if (u.isEmpty() || p.isEmpty()) {
                Toast.makeText(this, "Por favor completa todos los campos", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            Toast.makeText(this, "Conectando...", Toast.LENGTH_SHORT).show()

            val api = ApiClient.instance
            api.loginForm(u, p).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    val bodyDirecto = response.body()

                    // Only a 2xx status with a parsed body reaches the status check. Everything
                    // else, including a 2xx with no body, falls to the error-body branch, which
                    // shows nothing when there is no error body.
                    if (response.isSuccessful && bodyDirecto != null) {
                        val status = bodyDirecto.get("status")?.asString

                        if (status == "success") {
                            // Uses the same id lookup as the Google path, trying "id", then
                            // "user_id", then 0; role defaults to "user".
                            val id = if (bodyDirecto.has("id")) bodyDirecto.get("id").asInt else bodyDirecto.get("user_id")?.asInt ?: 0
                            val role = if (bodyDirecto.has("role")) bodyDirecto.get("role").asString else "user"

                            // Unlike the Google path, the stored username is the text typed into
                            // etUser, not a value from the response; prefs is the instance read at
                            // the top of onCreate.
                            prefs.edit()
                                .putBoolean("IS_LOGGED_IN", true)
                                .putString("MY_USERNAME", u)
                                .putInt("MY_USER_ID", id)
                                .putString("MY_ROLE", role)
                                .apply()

                            val intent = Intent(this@MainActivity, DashboardActivity::class.java)
                            intent.putExtra("USER_ID", id)
                            startActivity(intent)
                            finish()

                        } else {
                            // Any non-success status shows the server message, or a default text
                            // when the message key is absent.
                            val msg = bodyDirecto.get("message")?.asString ?: "Credenciales incorrectas"
                            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Reads the error body as JSON to show its "message". An empty body shows
                        // no toast, and a body that is not a JSON object lands in the catch with a
                        // generic text. errorBody().string() can be consumed only once, so its
                        // result is kept in errorStr.
                        try {
                            val errorStr = response.errorBody()?.string()
                            if (!errorStr.isNullOrEmpty()) {
                                val errorJson = JsonParser().parse(errorStr).asJsonObject
                                val msg = if(errorJson.has("message")) errorJson.get("message").asString else "Error servidor"
                                Toast.makeText(this@MainActivity, "🚫 $msg", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, "Error de acceso", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Log.e("LOGIN", "Fallo conexión: ${t.message}")
                    Toast.makeText(this@MainActivity, "Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Makes viewLogoHalo pulse: scale grows from 1.0 to 1.12 while alpha fades from 0.8 to 0.4
     * over 2500 ms, then REVERSE plays it back. That gives a 5-second cycle that repeats
     * indefinitely; nothing happens if the layout lacks the view.
     */
    private fun startBreathingEffect() {
        val haloView = findViewById<android.view.View>(R.id.viewLogoHalo)
        if (haloView != null) {
            val scaleX = PropertyValuesHolder.ofFloat(android.view.View.SCALE_X, 1.0f, 1.12f)
            val scaleY = PropertyValuesHolder.ofFloat(android.view.View.SCALE_Y, 1.0f, 1.12f)
            val alpha = PropertyValuesHolder.ofFloat(android.view.View.ALPHA, 0.8f, 0.4f)
            val animator = ObjectAnimator.ofPropertyValuesHolder(haloView, scaleX, scaleY, alpha)
            animator.duration = 2500
            animator.repeatCount = ObjectAnimator.INFINITE
            animator.repeatMode = ObjectAnimator.REVERSE
            animator.start()
        }
    }

    /**
     * Collects the extra fields a Google account needs before the server accepts it, and on
     * success stores the session like the login paths and opens the dashboard. The email and name
     * from the Google flow are sent as given; only the username, the RUT field and the address are
     * typed here.
     */
    fun mostrarDialogoCompletarRegistro(emailGoogle: String, nombreGoogle: String) {
        val dialog = Dialog(this)

        dialog.setContentView(R.layout.dialog_completar_registro)

        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background lets the layout's own shape show at full width.
        // setCancelable(false) stops Back and outside taps from closing the dialog, so only a
        // successful registration dismisses it.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)

        val etDialogUsername = dialog.findViewById<EditText>(R.id.etDialogUsername)
        val etDialogRut = dialog.findViewById<EditText>(R.id.etDialogRut)
        val etDialogDireccion = dialog.findViewById<EditText>(R.id.etDialogDireccion)
        val cbTerminos = dialog.findViewById<CheckBox>(R.id.cbTerminos)
        val tvTerminosLink = dialog.findViewById<TextView>(R.id.tvTerminosLink)
        val btnDialogRegistrar = dialog.findViewById<Button>(R.id.btnDialogRegistrar)

        // Opens the terms page in a browser; cbTerminos must still be ticked before submitting.
        tvTerminosLink.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, "https://vitalsite.example/terms_cond".toUri())
            startActivity(intent)
        }

        btnDialogRegistrar.setOnClickListener {
            val username = etDialogUsername.text.toString().trim()
            val rut = etDialogRut.text.toString().trim()
            val direccion = etDialogDireccion.text.toString().trim()

            // The username and the RUT field are required; the address may be left empty and is
            // then sent as an empty string.
            if (username.isEmpty() || rut.isEmpty()) {
                Toast.makeText(this, "Usuario y RUT son obligatorios", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!cbTerminos.isChecked) {
                Toast.makeText(this, "Debes aceptar los términos y condiciones", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button blocks duplicate submissions while the request is in flight;
            // both callbacks re-enable it and restore its label.
            btnDialogRegistrar.isEnabled = false
            btnDialogRegistrar.text = "Guardando..."

            val api = ApiClient.instance
            api.registerGoogleComplete(emailGoogle, nombreGoogle, username, rut, direccion, "1")
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        btnDialogRegistrar.isEnabled = true
                        btnDialogRegistrar.text = "Completar Registro"

                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            val status = body.get("status")?.asString

                            if (status == "success") {
                                // Unlike the login paths, id, username and role are read directly
                                // without fallbacks, so a success response must carry all three
                                // keys.
                                val newId = body.get("id").asInt
                                val finalUsername = body.get("username").asString
                                val role = body.get("role").asString

                                getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                                    .putBoolean("IS_LOGGED_IN", true)
                                    .putString("MY_USERNAME", finalUsername)
                                    .putInt("MY_USER_ID", newId)
                                    .putString("MY_ROLE", role)
                                    .apply()

                                // The dialog is dismissed before finish() so that its window is
                                // not left attached to the finishing activity.
                                dialog.dismiss()
                                Toast.makeText(this@MainActivity, "¡Bienvenido, $finalUsername!", Toast.LENGTH_LONG).show()

                                val intent = Intent(this@MainActivity, DashboardActivity::class.java)
                                intent.putExtra("USER_ID", newId)
                                startActivity(intent)
                                finish()

                            } else {
                                val msg = body.get("message")?.asString ?: "Error al registrar"
                                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Non-2xx responses show only the HTTP code; the button has already
                            // been re-enabled, so the user can retry.
                            Toast.makeText(this@MainActivity, "Error Servidor: ${response.code()}", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        btnDialogRegistrar.isEnabled = true
                        btnDialogRegistrar.text = "Completar Registro"
                        Toast.makeText(this@MainActivity, "Fallo conexión: ${t.message}", Toast.LENGTH_LONG).show()
                    }
                })
        }

        // show() comes last, after every listener is wired.
        dialog.show()
    }
}
