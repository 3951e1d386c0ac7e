package rennoMex.fillMyBottle.fillMyBottle

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import overpass.OverpassServer
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app here, where Robolectric is the phone: does the launcher's part and no more. It starts the
 * Overpass stand-in as the http proxy, gives the phone the location LAT LON from the command line where
 * given (the location permission granted and that last location set), launches the manifest's launcher
 * activity, lets the download settle, prints what the screen shows and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val place = System.getProperty(LOCATION_PROPERTY).orEmpty().split(" ").mapNotNull { it.toDoubleOrNull() }
        if (place.size == 2) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LatLng(place[0], place[1])))
        }
        OverpassServer().use { server ->
            server.useAsHttpProxy()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            if (activity is MapsActivity) {
                settle(activity)
                mapOf(activity).markers.forEach { println("marker: ${it.title} at ${it.position}") }
            }
            val window = activity.window.decorView
            printTexts(window)
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val png = File("target/screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $png")
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("text: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    companion object {
        private const val LOCATION_PROPERTY = "launcher.location"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(LOCATION_PROPERTY, args.joinToString(" "))
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
