/*
 * Shows a stored running total as two HTML-formatted texts and lets the user reset it to zero
 * after confirming. onCreate must open the preferences file and read the key name before loadStats
 * runs, because loadStats uses both. resetButtonOnClick shows a yes/no dialog, and only the yes
 * button calls resetStats, which writes zero and redraws the texts.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennoMex.fillMyBottle.R

class myImpactActivity : AppCompatActivity() {

    private lateinit var preferences:SharedPreferences
    /**
     * Preference key read from a string resource in onCreate; it stays empty until then.
     */
    private var FILLED_WATER_FLOAT = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_impact)

        setSupportActionBar(findViewById<Toolbar>(R.id.myImpactToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        preferences = getSharedPreferences(getString(R.string.PREFERENCES_FILE), Context.MODE_PRIVATE)
        FILLED_WATER_FLOAT = getString(R.string.FILLED_WATER_FLOAT)

        loadStats()

    }

    private fun loadStats(){
        // A missing key yields 0, so the screen shows zero before anything is saved.
        val savedWaterValue = preferences.getFloat(FILLED_WATER_FLOAT,0f)

        // Both texts format the same float; the CO2 text scales it by 165.6/1000, so a saved 10
        // becomes 1.656.
        val aboutText = getString(R.string.savedWaterText,savedWaterValue)
        // CO2 estimate derived from the saved water amount
        val co2Text = getString(R.string.savedC02Text,(savedWaterValue*165.6f)/1000f)
        // The overload that takes flags exists from API 24, so older versions use the one-argument
        // form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            findViewById<TextView>(R.id.aboutTextView).text  = Html.fromHtml(aboutText, Html.FROM_HTML_MODE_COMPACT)
            findViewById<TextView>(R.id.co2TextView).text  = Html.fromHtml(co2Text, Html.FROM_HTML_MODE_COMPACT)
        }else{
            findViewById<TextView>(R.id.aboutTextView).text  = Html.fromHtml(aboutText)
            findViewById<TextView>(R.id.co2TextView).text  = Html.fromHtml(co2Text)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow closes this screen instead of navigating elsewhere.
        if(item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    fun resetButtonOnClick(view: View) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val dialogOnClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                // Only yes clears the total; no just dismisses the dialog.
                DialogInterface.BUTTON_POSITIVE ->{ resetStats() }
                DialogInterface.BUTTON_NEGATIVE ->{ }
            }

        }
        alertDialogBuilder.setTitle(getString(R.string.resetStatsTitle))
        alertDialogBuilder.setMessage(getString(R.string.resetStatsMessage))
        alertDialogBuilder.setPositiveButton("yes",dialogOnClickListener)
        alertDialogBuilder.setNegativeButton("no",dialogOnClickListener)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    fun resetStats(){
        val editor = preferences.edit()
        editor.putFloat(FILLED_WATER_FLOAT, 0f)
        // commit writes synchronously, and then loadStats redraws both texts from the stored zero.
        editor.commit()
        loadStats()
    }
}
