/*
 * Lets the user pick a bottle size on a seek bar and record one refill. Seek bar progress is the
 * single source of the size: each step adds 0.05 l to a 0.2 l minimum. The label and the bottle
 * image height follow the progress, and every change is written to shared preferences. Filling
 * adds the stored bottle size to a stored running total of filled water, returns RESULT_OK with a
 * marker extra and finishes.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennoMex.fillMyBottle.R

import kotlin.math.roundToInt

class RefillActivity : AppCompatActivity() {

    private lateinit var preferences: SharedPreferences
    /**
     * Preference and extra keys are read from string resources in onCreate and stay empty until
     * then.
     */
    private var BOTTLE_SIZE_FLOAT: String = ""
    private var REFILLED_BOTTLE: String = ""
    private val minBottleSize : Float = 0.2F
    private val bottleSizeIncrease : Float = 0.05F
    private val defaultBottleSize : Float = 0.5F

    private lateinit var bottleSizeTextView : TextView
    private lateinit var bottleImageView : ImageView
    private lateinit var bottleSizeSeekBar : SeekBar
    /**
     * Range of the bottle image height in dp, mapped linearly over the seek bar's full range.
     */
    val imageMinHeight = 60
    val imageMaxHeight = 120


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refill)

        val myToolbar = findViewById<Toolbar>(R.id.refillToolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        REFILLED_BOTTLE = getString(R.string.REFILLED_BOTTLE)
        BOTTLE_SIZE_FLOAT = getString(R.string.BOTTLE_SIZE_FLOAT)

        bottleSizeTextView = findViewById(R.id.bottleSizeTextView)
        bottleImageView = findViewById(R.id.bottleImageView)
        bottleSizeSeekBar = findViewById(R.id.bottleSizeSeekBar)

        bottleImageView.requestLayout()

        // Must be set before loadInitialGuiFromPreferences, which reads it.
        preferences = getSharedPreferences(getString(R.string.PREFERENCES_FILE), Context.MODE_PRIVATE)
        loadInitialGuiFromPreferences()



        bottleSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                updateGuiFromSeekBar()
                saveBottleSizeFromSeekBar()
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {

            }

            override fun onStopTrackingTouch(seek: SeekBar) {

            }
        })
    }

    private fun loadInitialGuiFromPreferences() {
        if (preferences.contains(BOTTLE_SIZE_FLOAT)) {
            // Converts litres back to steps, e.g. a stored 1.0 gives (1.0 − 0.2) / 0.05 = 16.
            // Rounding absorbs float error such as 15.9999.
            bottleSizeSeekBar.progress = ((preferences.getFloat(BOTTLE_SIZE_FLOAT, 0.0F)-minBottleSize)/bottleSizeIncrease).roundToInt()
        } else {
            // The 0.5 l default becomes (0.5 − 0.2) / 0.05 = 6 steps.
            bottleSizeSeekBar.progress = ((defaultBottleSize-minBottleSize)/bottleSizeIncrease).roundToInt()
        }
        // The listener is not registered yet, so setting progress above triggers no callback. The
        // label, image and saved value are updated explicitly here.
        updateGuiFromSeekBar()
        // Saves the default too, so increaseFilledWater finds a size even before the user moves
        // the bar.
        saveBottleSizeFromSeekBar()
    }

    private fun saveBottleSizeFromSeekBar() {
        val editor = preferences.edit()
        editor.putFloat(BOTTLE_SIZE_FLOAT, intToFloatBottleSize(bottleSizeSeekBar.progress))
        // commit writes synchronously, so the value is on disk before the next read.
        editor.commit()
    }

    private fun updateGuiFromSeekBar() {
        bottleSizeTextView.text = String.format("%.2f",intToFloatBottleSize(bottleSizeSeekBar.progress))+"l"

        // Scales the image height in dp by the fraction of the bar filled, then converts it to
        // pixels. For example, progress 8 of max 16 gives 60 + 60 × 0.5 = 90 dp.
        bottleImageView.layoutParams.height = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, (imageMinHeight+(imageMaxHeight-imageMinHeight)*(bottleSizeSeekBar.progress.toFloat()/bottleSizeSeekBar.max.toFloat())), resources.getDisplayMetrics() ).roundToInt()
    }

    private fun intToFloatBottleSize(sizeInt: Int ): Float{
        // For example, progress 6 gives 0.2 + 0.05 × 6 = 0.5 litres.
        return minBottleSize+bottleSizeIncrease*sizeInt
    }


    fun fillButtonOnClick(view : View){
        increaseFilledWater()

        val returnIntent = Intent()
        // The key and the value are the same string, so the caller only needs to find the key.
        returnIntent.putExtra(REFILLED_BOTTLE, REFILLED_BOTTLE)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()

    }

    private fun increaseFilledWater() {
        val FILLED_WATER_FLOAT = getString(R.string.FILLED_WATER_FLOAT)
        val currentFilledWater = preferences.getFloat(FILLED_WATER_FLOAT, 0.0F)
        // Reads the saved size rather than the bar, which matches because every bar change is
        // committed.
        val currentBottleSize = preferences.getFloat(BOTTLE_SIZE_FLOAT, 0.0F)

        //update preferences with increased water
        val editor = preferences.edit()
        editor.putFloat(FILLED_WATER_FLOAT, currentFilledWater + currentBottleSize)
        editor.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> this.finish()
        }
        return true
    }

}
