/*
 * Shows a fixed mission text under a toolbar whose up arrow closes the screen, and makes the links
 * in that text tappable.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennoMex.fillMyBottle.R

class OurMissionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_mission)

        val myToolbar = findViewById<Toolbar>(R.id.ourMissionToolbar)
        setSupportActionBar(myToolbar)
        // The up arrow's tap reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val textView = findViewById<TextView>(R.id.ourMissionTextView)
        // Without this movement method, links in the text are drawn but do not react to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> this.finish()
        }
        // Every item is reported as handled, though only the home arrow has an effect.
        return true
    }
}
