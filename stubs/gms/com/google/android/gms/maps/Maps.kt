// Stand-in for Google Maps (com.google.android.gms.maps), which renders only inside Google Play services
// on a phone. It draws nothing: it keeps the camera (target and zoom) and the markers it is given. The
// visible region follows from the map view's size and the zoom in Web Mercator, the world 256 dp wide at
// zoom 0. Like the real map it calls onMapReady, and onCameraIdle once the map first shows and after each
// camera move, later on the main thread.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        val view = requireView()
        // runs once the view is laid out, so the map knows its size
        view.post {
            val ready = map ?: GoogleMap(view).also { map = it; it.cameraIdleLater() }
            callback.onMapReady(ready)
        }
    }
}

class Projection internal constructor(val visibleRegion: VisibleRegion)

class CameraUpdate internal constructor(internal val move: (GoogleMap) -> Unit)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { it.setCamera(latLng, zoom) }

    /** Centres the bounds and takes the largest zoom at which they fit into the view less the padding. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val west = worldX(bounds.southwest.longitude)
        val east = worldX(bounds.northeast.longitude)
        val north = worldY(bounds.northeast.latitude)
        val south = worldY(bounds.southwest.latitude)
        val pad = 2 * padding / map.density
        val scale = min((map.widthDp - pad) / (east - west), (map.heightDp - pad) / (south - north))
        map.setCamera(LatLng(latitude((north + south) / 2), longitude((west + east) / 2)), log2(scale / 256).toFloat())
    }
}

// Web Mercator: x and y run from 0 to 1 across the world, y from north to south
internal fun worldX(longitude: Double) = (longitude + 180) / 360
internal fun worldY(latitude: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2
internal fun longitude(x: Double) = x.coerceIn(0.0, 1.0) * 360 - 180
internal fun latitude(y: Double) = Math.toDegrees(2 * atan(exp((1 - 2 * y.coerceIn(0.0, 1.0)) * PI)) - PI / 2)

class GoogleMap internal constructor(private val view: View) {
    interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    var cameraTarget = LatLng(0.0, 0.0)
        private set
    var cameraZoom = 0f
        private set
    var isMyLocationEnabled = false
    /** The markers on the map, in the order they were added. */
    val markers = ArrayList<MarkerOptions>()

    private var idleListener: OnCameraIdleListener? = null
    private var idlePending = false
    internal val density get() = view.resources.displayMetrics.density.toDouble()
    internal val widthDp get() = view.width / density
    internal val heightDp get() = view.height / density

    val projection: Projection
        get() {
            val worldDp = 256 * 2.0.pow(cameraZoom.toDouble())
            val x = worldX(cameraTarget.longitude)
            val y = worldY(cameraTarget.latitude)
            val halfWidth = widthDp / 2 / worldDp
            val halfHeight = heightDp / 2 / worldDp
            return Projection(VisibleRegion(LatLngBounds(
                LatLng(latitude(y + halfHeight), longitude(x - halfWidth)),
                LatLng(latitude(y - halfHeight), longitude(x + halfWidth)))))
        }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        update.move(this)
        cameraIdleLater()
    }

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    fun clear() = markers.clear()

    internal fun setCamera(target: LatLng, zoom: Float) {
        cameraTarget = target
        cameraZoom = zoom.coerceIn(0f, 21f)
    }

    /** The camera settles after a frame; moves within that frame bring one idle. */
    internal fun cameraIdleLater() {
        if (idlePending) return
        idlePending = true
        Handler(Looper.getMainLooper()).postDelayed({
            idlePending = false
            idleListener?.onCameraIdle()
        }, FRAME_MILLIS)
    }

    private companion object {
        const val FRAME_MILLIS = 16L
    }
}
