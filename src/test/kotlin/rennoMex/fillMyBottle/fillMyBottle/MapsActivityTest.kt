/*
 * Tests the map screen under Robolectric against a local Overpass server. Before each test the
 * server is set as the JVM's http proxy, and after each test it is closed. Location permission and
 * the last GPS fix are set through shadows before the activity starts, so the activity sees them
 * on its first run. Top-level helpers start the activity and settle the main looper until the
 * downloading bar hides. They also fetch the map through getMapAsync and read the snackbar text,
 * so the tests can check the camera, the markers and the messages.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.rennoMex.fillMyBottle.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import overpass.OverpassServer
import java.net.ServerSocket
import java.time.Duration

// Zurich and Bern in stubs/overpass/fountains.osm: 6 and 5 fountains in a zoom 14 view of their centre,
// 12 of Zurich's within 0.15° of it.
val zurich = LatLng(47.3769, 8.5417)
val bern = LatLng(46.9480, 7.4474)

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    // Set anew in each @Before, so each test gets its own server and port.
    private lateinit var server: OverpassServer
    private val app = RuntimeEnvironment.getApplication()
    // Shadowing this manager is how the tests give the activity its last fix and feed it location
    // updates.
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun startServer() {
        // Sets http.proxyHost and http.proxyPort, so the activity's downloads reach this server.
        // failedDownloadShowsError overwrites the port afterwards.
        server = OverpassServer().apply { useAsHttpProxy() }
    }

    @After
    fun stopServer() = server.close()

    // A null last leaves no last known location, so the activity has to wait for a location
    // update.
    private fun grantLocation(last: LatLng?) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (last != null) shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(last))
    }

    // Answers with the request code of the activity's own latest permission request, so the
    // activity takes the denial as the reply to that request. The activity must already have asked
    // for the permission.
    private fun refuseLocation(activity: MapsActivity) {
        val code = shadowOf(activity).lastRequestedPermission.requestCode
        activity.onRequestPermissionsResult(code, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        settle(activity)
    }

    @Test
    fun startShowsMapScreenAndStoresViewCentre() {
        val activity = startMaps()
        val map = mapOf(activity)
        assertTrue(activity.findViewById<View>(R.id.bottom_app_bar).isShown)
        assertTrue(activity.findViewById<View>(R.id.map).isShown)
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        val centre = map.projection.visibleRegion.latLngBounds.center
        // The centre is stored as the raw bits of a Double through putLong, so it is read back
        // with Double.fromBits.
        assertEquals(centre.latitude, Double.fromBits(prefs.getLong(activity.getString(R.string.LAST_LOCAL_LAT), 1)), 1e-9)
        assertEquals(centre.longitude, Double.fromBits(prefs.getLong(activity.getString(R.string.LAST_LOCAL_LNG), 1)), 1e-9)
    }

    @Test
    fun grantedWithLastLocationMovesThereAtZoom14() {
        grantLocation(bern)
        val map = mapOf(startMaps())
        assertNear(bern, map.cameraTarget)
        assertEquals(14f, map.cameraZoom)
    }

    @Test
    fun grantedWithoutLastLocationFollowsTheFirstFixThenStops() {
        grantLocation(null)
        val activity = startMaps()
        // While no fix is known, exactly one GPS listener waits. After the first simulated fix,
        // the check below expects it removed.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        shadowOf(locationManager).simulateLocation(location(zurich))
        settle(activity)
        assertNear(zurich, mapOf(activity).cameraTarget)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun refusedGoesToTheLocationStoredByAnEarlierRun() {
        grantLocation(bern)
        // The first run, at bern, stores its view centre in the activity's preferences, which
        // outlast finish(). The permission is then denied for the second run.
        startMaps().finish()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        refuseLocation(activity)
        // The delta is 1e-5 because the stored point is the centre of the visible bounds, the mean
        // of their corner latitudes, which in Mercator lies slightly off the camera target.
        assertNear(bern, mapOf(activity).cameraTarget, 1e-5)
        assertNull(snackbarText(activity))
    }

    @Test
    fun refusedWithRationaleShowsSnackbar() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        refuseLocation(activity)
        // With a rationale to show, the same refusal brings a snackbar. Without one, as in the
        // test above, it brings none.
        assertEquals("Enable permission to show your location", snackbarText(activity))
    }

    @Test
    fun startLoadsAMarkerForEachFountainInView() {
        grantLocation(zurich)
        val activity = startMaps()
        val map = mapOf(activity)
        val bounds = map.projection.visibleRegion.latLngBounds
        assertEquals(6, map.markers.size)
        // Only latitudes are checked against the visible bounds.
        assertTrue(map.markers.all { it.position!!.latitude in bounds.southwest.latitude..bounds.northeast.latitude })
        // the pin's tip, at the bottom centre of the icon, marks the fountain
        assertTrue(map.markers.all { it.anchorU == 0.5f && it.anchorV == 1f })
        // GONE means the download finished and the bar was hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.downloadingBar).visibility)
    }

    @Test
    fun searchLoadsTheNewViewAndKeepsMarkersWhereThereIsNoWater() {
        grantLocation(zurich)
        val activity = startMaps()
        val map = mapOf(activity)
        moveAndSearch(activity, map, bern)
        // The 5 Bern fountains replace the 6 from Zurich, so the old markers were cleared before
        // the new ones were added.
        assertEquals(5, map.markers.size)
        assertNear(bern, map.markers[0].position!!, 0.01)
        // Here the search finds no water. The snackbar appears, and the markers from Bern stay in
        // place.
        moveAndSearch(activity, map, LatLng(47.0, 8.0))
        assertEquals(activity.getString(R.string.no_water_msg), snackbarText(activity))
        assertEquals(5, map.markers.size)
    }

    @Test
    fun failedDownloadShowsError() {
        // ServerSocket(0) takes a free port and closes it at once. The proxy then points at a
        // closed port, the connection fails and the error snackbar appears.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        grantLocation(zurich)
        val activity = startMaps()
        assertEquals(activity.getString(R.string.error_downloading), snackbarText(activity))
    }

    @Test
    fun tooLargeViewAsksToZoomInAndItsActionLoadsTheCentre() {
        grantLocation(zurich)
        val activity = startMaps()
        val map = mapOf(activity)
        // At zoom 8 the view is too large to load. The snackbar's action then loads around the
        // centre, which gives the 12 fountains within 0.15°.
        moveAndSearch(activity, map, zurich, 8f)
        assertEquals(activity.getString(R.string.zoom_in_request), snackbarText(activity))
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        settle(activity)
        assertNear(zurich, map.cameraTarget, 0.01)
        assertEquals(12, map.markers.size)
    }

    // Settling after the move lets the camera idle run before the search. Settling after the
    // search lets the download finish.
    private fun moveAndSearch(activity: MapsActivity, map: GoogleMap, target: LatLng, zoom: Float = 14f) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom))
        settle(activity)
        activity.searchButton(activity.findViewById(R.id.searchButton))
        settle(activity)
    }
}

/**
 * Builds a GPS fix that carries only latitude and longitude.
 */
fun location(place: LatLng) = Location(LocationManager.GPS_PROVIDER).apply { latitude = place.latitude; longitude = place.longitude }

fun assertNear(expected: LatLng, actual: LatLng, delta: Double = 1e-9) {
    assertEquals(expected.latitude, actual.latitude, delta)
    assertEquals(expected.longitude, actual.longitude, delta)
}

/**
 * setup() runs create, start and resume. settle then waits for the first camera idle and download.
 */
fun startMaps(): MapsActivity = Robolectric.buildActivity(MapsActivity::class.java).setup().get().also { settle(it) }

/** Lets the camera settle and the fountain download finish. */
fun settle(activity: MapsActivity) {
    val looper = shadowOf(Looper.getMainLooper())
    val bar = activity.findViewById<View>(R.id.downloadingBar)
    // Advancing the clock 20 ms runs the camera idle, which is posted one frame after a move.
    looper.idleFor(Duration.ofMillis(20))
    // The download runs off the main thread: the real sleep gives it time, and idle() runs what it
    // posts back. If the bar never shows, the loop is skipped.
    while (bar.visibility == View.VISIBLE) {
        Thread.sleep(5)
        looper.idle()
    }
    // Runs the camera idles and posts that follow the end of the download.
    looper.idleFor(Duration.ofMillis(20))
}

fun mapOf(activity: MapsActivity): GoogleMap {
    var map: GoogleMap? = null
    (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) { map = googleMap }
    })
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/**
 * Returns null when no snackbar text view is in the hierarchy.
 */
fun snackbarText(activity: MapsActivity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
