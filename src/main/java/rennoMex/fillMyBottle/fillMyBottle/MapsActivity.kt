package rennoMex.fillMyBottle.fillMyBottle

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.rennoMex.fillMyBottle.R

import java.net.URL

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

    class FountainLoaderClass(private val mainClass: MapsActivity) {

        class DownloadFountainClass(private val mainClass: MapsActivity, private val fountainLoader: FountainLoaderClass) : Thread() {

            // set the marker icon from the resources
            private val markerIcon = getMarkerIconFromDrawable(ContextCompat.getDrawable(mainClass, R.drawable.ic_water_marker)!!)
            private fun getMarkerIconFromDrawable(drawable: Drawable): BitmapDescriptor {
                val canvas = Canvas()
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                canvas.setBitmap(bitmap)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                drawable.draw(canvas)
                return BitmapDescriptorFactory.fromBitmap(bitmap)
            }

            override fun run() {

                var showError = false
                var showNoWater = false

                val waterList = ArrayList<LatLng>()
                try {
                    // Load water sources from overpass api
                    // read the box under the loader's lock, as the UI thread may replace it
                    val url = synchronized(fountainLoader) { URL("http://www.overpass-api.de/api/interpreter?data=node("
                        + fountainLoader.nextBoxToLoad.southwest.latitude +","+ fountainLoader.nextBoxToLoad.southwest.longitude +","
                        + fountainLoader.nextBoxToLoad.northeast.latitude + "," + fountainLoader.nextBoxToLoad.northeast.longitude + ")"
                        + "[amenity=drinking_water];out;") }
                    // create reader
                    val dbf: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
                    // don't expand entity references of the downloaded document
                    dbf.isExpandEntityReferences = false
                    val db: DocumentBuilder = dbf.newDocumentBuilder()
                    val doc: Document = url.openStream().use { db.parse(InputSource(it)) }
                    val root: Element = doc.documentElement
                    // parse xml
                    val nodes: NodeList = root.getElementsByTagName("node")
                    for (i in 0 until nodes.length) {
                        waterList.add(LatLng(nodes.item(i).attributes.getNamedItem("lat").nodeValue.toDouble(), nodes.item(i).attributes.getNamedItem("lon").nodeValue.toDouble()))
                    }
                    if (nodes.length == 0) {
                        // no water in downloaded region
                        showNoWater = true
                    }
                } catch(e: Exception) {
                    // An error has occurred. Show an error
                    showError = true
                }

                // if there was an error downloading water / water was not found, show the corresponding snackbar
                if (showError) {
                    mainClass.showErrorLoadingSnackBar()
                }
                if (showNoWater) {
                    try {
                        mainClass.showNoWaterSnackBar()
                    } catch (e: Exception) {
                        mainClass.showErrorLoadingSnackBar()
                    }
                }

                // replace the water markers unless the downloaded region had no water
                if (!showNoWater) {
                    // add marker on UI Thread
                    mainClass.runOnUiThread {
                        // clear map
                        mainClass.mMap.clear()

                        // place all of the water sources on the map
                        for (wp in waterList) {
                            mainClass.mMap.addMarker(
                                MarkerOptions()
                                    .position(wp)
                                    .title("Water")
                                    .icon(markerIcon)
                                    // place the anchor at the bottom of the marker so that the image displayed is accurate
                                    .anchor(0.5f, 1f)
                            )
                        }
                    }
                }

                // if there was another request to download a box, start a new download for it
                // if not, stop downloading; the loader's lock keeps a box queued meanwhile from being lost
                synchronized(fountainLoader) {
                    if (fountainLoader.queuedBox) {
                        fountainLoader.queuedBox = false
                        // the new downloader loads the latest nextBoxToLoad
                        DownloadFountainClass(mainClass, fountainLoader).start()
                    } else {
                        // the variable setter hides the loading bar on the UI Thread
                        fountainLoader.isDownloading = false
                    }
                }
            }
        }

        // setting this also shows or hides the loading bar
        private var isDownloading = false
            set(value) {
                field = value
                if (!::loadingBar.isInitialized) {
                    loadingBar = mainClass.findViewById(R.id.downloadingBar)
                }
                if (field) {
                    mainClass.runOnUiThread {
                        loadingBar.visibility = View.VISIBLE
                    }
                } else {
                    mainClass.runOnUiThread {
                        loadingBar.visibility = View.GONE
                    }
                }
            }
        // The loading bar is looked up on first use
        private lateinit var loadingBar: ProgressBar
        private lateinit var nextBoxToLoad: LatLngBounds
        private var queuedBox = false
        fun loadFountainsInBounds(bounds: LatLngBounds) {
            // if the bounds are too large, ask the user to zoom in
            if (mainClass.boundsTooLarge(bounds)) {
                mainClass.showPleaseZoomInSnackBar()
                return
            }

            // store these bounds as the ones to be loaded, will be used if download thread runs
            synchronized(this) {
                nextBoxToLoad = bounds

                // don't download if already downloading, queue the box instead
                if (isDownloading) {
                    queuedBox = true
                } else {
                    // set isDownloading, which shows the loading bar
                    isDownloading = true
                    // start downloading
                    DownloadFountainClass(mainClass, this).start()
                }
            }

        }

    }

    // values read from the string resources in onCreate
    private var LAST_LOCAL_LAT: String = ""
    private var LAST_LOCAL_LNG: String = ""
    private var REFILLED_BOTTLE_REQUEST_CODE = 0
    private var REFILLED_BOTTLE: String = ""

    private lateinit var mMap: GoogleMap

    private lateinit var preferences: SharedPreferences

    // This will manage loading from the API
    // If it is already downloading, the requested box is queued
    private val fountainLoader: FountainLoaderClass = FountainLoaderClass(this)

    // The amount of latitude / longitude in degrees after which overpass is stopped from downloading
    val maxDeltaLatLng = 0.3

    // Map stuff
    // This is the bounds of the map last moved to
    private lateinit var currentViewBounds: LatLngBounds
    // This is used to ask the API to download on camera idle IF it is true---set when loading the initial position to schedule loading when idle
    private var downloadWhenIdle = false

    // The default zoom after loading location on first open
    private val defaultInitialZoom: Float = 14f


    // map location stuff
    // ==================

    // Set the interval of regular location updates (this one in msecs)
    private val locUpdateInterval: Long = 300
    // interval for location updates request
    private lateinit var mLocationRequest: LocationRequest
    // provider client
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null

    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (locationResult.lastLocation != null) {
                // a location was found, so stop updating location
                stopLocationUpdates()
                // move to location as retrieved from location call
                downloadWhenIdle = true
                moveCameraToLocationWithDefaultZoom(locationResult.lastLocation)
            }
        }
    }




    override fun onCreate(savedInstanceState: Bundle?) {

        // set the app theme
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        // initialise some important variables
        LAST_LOCAL_LAT = getString(R.string.LAST_LOCAL_LAT)
        LAST_LOCAL_LNG = getString(R.string.LAST_LOCAL_LNG)
        REFILLED_BOTTLE_REQUEST_CODE = getString(R.string.REFILLED_BOTTLE_REQUEST_CODE).toInt()
        REFILLED_BOTTLE = getString(R.string.REFILLED_BOTTLE)

        // initialise shared preferences
        preferences = getPreferences(Context.MODE_PRIVATE)

        setContentView(R.layout.activity_maps)

        setSupportActionBar(findViewById(R.id.bottom_app_bar))

        // get the map fragment
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment

        // async loading of map
        mapFragment.getMapAsync(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REFILLED_BOTTLE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) { throw NullPointerException() }
            if (data.getStringExtra(REFILLED_BOTTLE) == REFILLED_BOTTLE) {
                showRefilledBottleSnackBar()
            }
        }
    }

    // bottom navigation drawer fragment
    private lateinit var bottomNavDrawerFragment: BottomNavigationDrawerFragment
    // a sheet that the system rebuilds after the app was killed or the screen rotated is this one
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is BottomNavigationDrawerFragment) bottomNavDrawerFragment = fragment
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.bottomappbar_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // open menu drawer when the menu button is clicked
                if (!::bottomNavDrawerFragment.isInitialized) {
                    bottomNavDrawerFragment = BottomNavigationDrawerFragment(this)
                }
                bottomNavDrawerFragment.show(supportFragmentManager, bottomNavDrawerFragment.tag)
            }
            R.id.bottomMenuRefillButton -> {
                // refill button starts refill activity as a function
                startActivityForResult(Intent(this, RefillActivity::class.java), REFILLED_BOTTLE_REQUEST_CODE)
            }
        }
        return true
    }



    // Call on camera idle. This will be used to update last local location and to download
    override fun onCameraIdle() {
        // Called when camera stops moving
        currentViewBounds = mMap.projection.visibleRegion.latLngBounds













        // update locations in preferences. These will be used as last local locations
        val editor = preferences.edit()
        editor.putLong(LAST_LOCAL_LAT, (currentViewBounds.northeast.latitude + currentViewBounds.southwest.latitude).div(2).toBits())
        editor.putLong(LAST_LOCAL_LNG, (currentViewBounds.northeast.longitude + currentViewBounds.southwest.longitude).div(2).toBits())
        editor.apply()



        if (downloadWhenIdle) {
            // download on camera has been scheduled while loading
            if (!boundsTooLarge(currentViewBounds)) {
                // only start loading if bounds aren't too large
                downloadWhenIdle = false
                fountainLoader.loadFountainsInBounds(currentViewBounds)
            }
        }
    }


    override fun onMapReady(googleMap: GoogleMap) {
        // MapReady is called whether or not permission is granted
        mMap = googleMap

        // add listener for camera moved. This loads any location as the user sees fit
        mMap.setOnCameraIdleListener(this)


        // verify permissions for Android versions >= Marshmallow
        loadInitialPositionRequestingPermission()
    }

    private fun loadInitialPositionRequestingPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The build version is >= M so check permissions
            if (!(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // The permission has not been granted. Request the permissions
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 200)
            } else {
                // Get the phone's location
                loadInitialPosition(true)
            }
        } else {
            // The build version is < M so permissions were granted on install
            loadInitialPosition(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was successfully granted
            loadInitialPosition(true)
        } else {
            // Permission was not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showSnackBar("Enable permission to show your location")
            }
            loadInitialPosition(false)
        }
    }







    // button on click events

    fun scoreButtonClick(view: View) {
        bottomNavDrawerFragment.dismiss()
        // Start my impact score activity as a function
        openMyImpactActivity()
    }


    fun missionButtonClick(view: View) {
        bottomNavDrawerFragment.dismiss()
        // Start our mission activity as a function
        openOurMissionActivity()
    }

    fun tipsButtonClick(view: View) {
        bottomNavDrawerFragment.dismiss()
        // Start our tips activity as a function
        openTipsActivity()
    }

    fun supportButtonClick(view: View) {
        bottomNavDrawerFragment.dismiss()
        // Start support activity as a function
        openSupportUsActivity()
    }

    fun aboutButtonClick(view: View) {
        bottomNavDrawerFragment.dismiss()
        // Start about activity as a function
        startActivity(Intent(this, aboutActivity::class.java))
    }


    // Moves the camera to the phone's location, or to the last stored location if that is not available
    private fun loadInitialPosition(hasPermission: Boolean) {
            // indicate to the camera idle event that it should download when the initial position is loaded
            downloadWhenIdle = true
            // load the last location on start OR move to current location
            if (hasPermission) {
                // Get the phone's last location (sometimes it's null)
                val fusedProvider = FusedLocationProviderClient(this)
                mMap.isMyLocationEnabled = true
                fusedProvider.lastLocation.addOnCompleteListener(this) { task ->
                    if (task.isSuccessful && task.result != null) {
                        // phone last location is found so move to it
                        moveCameraToLocationWithDefaultZoom(task.result)
                    } else {
                        // No phone last location
                        // load the last local location
                        moveCameraToLastLocalLocation()
                        // start requesting geo location
                        startLocationUpdates()
                    }
                }
            } else {
                // No permission granted. Move to last local location
                moveCameraToLastLocalLocation()
            }
    }


    private fun stopLocationUpdates() {
        mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback)
    }


    private fun startLocationUpdates() {
        mLocationRequest = LocationRequest()

        // Set the priority of the request
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Set the request interval
        mLocationRequest.interval = locUpdateInterval

        // Set the fastest allowed update interval
        mLocationRequest.fastestInterval = locUpdateInterval

        // Create a LocationSettingsRequest object using the mLocationRequest defined above
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        val locationSettingsRequest = builder.build()

        // Check the location settings; the result is not used
        val settingsClient = LocationServices.getSettingsClient(this)
        settingsClient.checkLocationSettings(locationSettingsRequest)

        // Construct a FusedLocationProviderClient
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // Request regular location updates on the current thread's looper
        mFusedLocationProviderClient!!.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.myLooper()
        )
    }

    // Functions to move to the last local location using preferences
        // Location is stored as the center of the view in onCameraIdle

        private fun moveCameraToLastLocalLocation() {
            // need to verify if contains LOCAL_LAT and LOCAL_LNG
            if (preferences.contains(LAST_LOCAL_LAT) && preferences.contains(LAST_LOCAL_LNG)) {
                val lastLocationLng =
                    preferences.getLong(LAST_LOCAL_LNG, java.lang.Double.doubleToLongBits(0.0))
                // create location to move camera
                val lastLocationLatDouble =
                    java.lang.Double.longBitsToDouble(
                        preferences.getLong(
                            LAST_LOCAL_LAT,
                            java.lang.Double.doubleToLongBits(0.0)
                        )
                    )
                val lastLocationLngDouble = java.lang.Double.longBitsToDouble(lastLocationLng)
                val lastLocation = Location("")
                lastLocation.latitude = lastLocationLatDouble
                lastLocation.longitude = lastLocationLngDouble
                moveCameraToLocationWithDefaultZoom(lastLocation)
            }

        }

        private fun moveCameraToLocationWithDefaultZoom(loc: Location?) {
            // run on UI to make sure that the map is loaded.
            runOnUiThread {
                mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            loc!!.latitude,
                            loc.longitude
                        ), defaultInitialZoom
                    )
                )
            }
        }


    // Search button
    // =============

    fun searchButton(view: View) {
        fountainLoader.loadFountainsInBounds(currentViewBounds)
    }


    // Helper functions
    // ================

    fun showAlert(title: String, message: String) {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.show()
        }
    }

    fun boundsTooLarge(bounds: LatLngBounds): Boolean {
        // if both the latitude and the longitude range are larger than the maximum then don't load
        return Math.min(Math.abs(bounds.northeast.latitude - bounds.southwest.latitude),
            Math.abs(bounds.northeast.longitude - bounds.southwest.longitude)) > this.maxDeltaLatLng
    }


    // Snackbars
    // =========

    fun showNoWaterSnackBar() {
        runOnUiThread {
            returnStandardSnackBar(getString(R.string.no_water_msg)).show()
        }
    }

    fun showErrorLoadingSnackBar() {
        runOnUiThread {
            returnStandardSnackBar(getString(R.string.error_downloading)).show()
        }
    }

    fun showSnackBar(message: String) {
        runOnUiThread {
            returnStandardSnackBar(message).show()
        }
    }

    fun showPleaseZoomInSnackBar() {
        runOnUiThread {
            returnStandardSnackBar(getString(R.string.zoom_in_request)).setAction(R.string.zoom_in_button, object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    // move the camera to the center of the bounds previously loaded and then
                        // to a zoom that should ensure that the bounds are small enough
                    // downloading is scheduled for when the camera is idle
                    val halfDeltaLatLngSafe = maxDeltaLatLng * 0.495
                    downloadWhenIdle = true
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(LatLng(currentViewBounds.center.latitude - halfDeltaLatLngSafe, currentViewBounds.center.longitude - halfDeltaLatLngSafe),
                        LatLng(currentViewBounds.center.latitude + halfDeltaLatLngSafe, currentViewBounds.center.longitude + halfDeltaLatLngSafe)), 0))
                }
            }).show()
        }
    }

    private fun showRefilledBottleSnackBar() {
        returnStandardSnackBar(getString(R.string.REFILLED_BOTTLE_SNACKBAR_MESSAGE))
            .setAction(getString(R.string.REFILLED_BOTTLE_SNACKBAR_BUTTON_MESSAGE)) {
                openMyImpactActivity()
            }.show()
    }


    // open activities using a function
    // ================================

    // open my impact activity with a function
    private fun openMyImpactActivity() {
        startActivity(Intent(this, myImpactActivity::class.java))
    }

    // open our mission activity with a function
    private fun openOurMissionActivity() {
        startActivity(Intent(this, OurMissionActivity::class.java))
    }

    // open our tips activity with a function
    private fun openTipsActivity() {
        startActivity(Intent(this, TipsActivity::class.java))
    }

    // open support us activity with a function
    private fun openSupportUsActivity() {
        startActivity(Intent(this, SupportUsActivity::class.java))
    }




    // ======
    // others
    // ======

    internal fun returnStandardSnackBar(txt: String): Snackbar {
        val snackBar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinatorLayout), txt, Snackbar.LENGTH_LONG)
        snackBar.setActionTextColor(ContextCompat.getColor(this, R.color.snackbarActionButtonColor))
        return snackBar
    }
}
