package com.example.apihealthapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.Collections

/**
 * The host's part under Robolectric, shared by the tests and the start (AppLauncher): the stand-in
 * backend on 127.0.0.1 with the app pointed at it, the manifest's content providers that
 * Robolectric does not create, a Picasso that never leaves this machine (the app's image URLs name
 * outside hosts; they are only recorded), and waiting for the backend's answers on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: StubBackend
    val imageUrls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
    /** The controller of the activity that launch() opened last, to pause, stop or destroy it. */
    lateinit var controller: ActivityController<out Activity>

    @Before
    fun startHost() {
        // ApiClient reads the base URL once per class loader, so every test keeps the first port.
        backend = StubBackend().start(System.getProperty("apihealth.port")?.toInt() ?: 0)
        System.setProperty("apihealth.port", backend.baseUrl.substringAfterLast(':').trimEnd('/'))
        System.setProperty("apihealth.baseUrl", backend.baseUrl)

        // WorkManager and androidx.startup keep their instances in statics across tests.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        usePicasso { r -> imageUrls += r.url.toString(); throw IOException("offline") }
    }

    /** Makes Picasso.get() a Picasso whose downloads [load] answers. */
    fun usePicasso(load: (okhttp3.Request) -> okhttp3.Response) {
        val picasso = Picasso.Builder(app).downloader(object : Downloader {
            override fun load(r: okhttp3.Request): okhttp3.Response = load(r)
            override fun shutdown() {}
        }).build()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, picasso)
    }

    @After
    fun stopHost() {
        backend.stop()
        // The app's crash handler ends the process; threads left from this test must not end the JVM.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    fun login(id: Int, username: String, role: String) {
        prefs.edit().putBoolean("IS_LOGGED_IN", true).putString("MY_USERNAME", username)
            .putInt("MY_USER_ID", id).putString("MY_ROLE", role).commit()
    }

    /** Starts the app from the launcher; with a stored session MainActivity hands on to the dashboard. */
    fun launch(): Activity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val main = controller.get()
        val next = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component != null } ?: return main
        controller = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
        return controller.get()
    }

    fun launchDashboard(id: Int, username: String, role: String): DashboardActivity {
        login(id, username, role)
        return launch() as DashboardActivity
    }

    /** Runs the main looper until the condition holds (the backend answers on OkHttp's threads). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets the app's polling timers fire. */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper and its clock for a second, so that answers still on their way arrive. */
    fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    fun <T : View> AppCompatActivity.screen(id: Int): T {
        waitUntil("view $id") { findViewById<T>(id)?.isShown == true }
        return findViewById(id)
    }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The row at [i] after a layout pass, once the list holds [count] rows (when given). */
    fun RecyclerView.row(i: Int, count: Int? = null): View {
        waitUntil("${count ?: "enough"} rows") { adapter?.itemCount?.let { if (count == null) it > i else it == count } == true }
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(9000, EXACTLY)); layout(0, 0, 1080, 9000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The word that a button's container shows beside it (an id-less TextView with room to draw), or null. */
    fun View.word() = (parent as ViewGroup).children.filterIsInstance<TextView>()
        .firstOrNull { it.id == View.NO_ID && it.isShown && it.width > 0 }?.text?.toString()

    /** A 20x10 PNG. */
    fun png(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** A gallery Uri whose stream is a 20x10 PNG, as the picker would answer. */
    fun pickedImage(a: Activity): Uri {
        val png = png()
        return Uri.parse("content://media/external/images/media/7").also { shadowOf(a.contentResolver).registerInputStreamSupplier(it) { png.inputStream() } }
    }

    /** Width of the uploaded image stored at [path]. */
    fun uploadedWidth(path: String?) = backend.uploads[path]!!.let { BitmapFactory.decodeByteArray(it, 0, it.size).width }
}
