/*
 * Shows the about screen: it makes the toolbar the action bar with an up arrow, and lets the links
 * in the about text respond to taps.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennoMex.fillMyBottle.R

class aboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val myToolbar = findViewById<Toolbar>(R.id.aboutToolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val textView = findViewById<TextView>(R.id.aboutTextView)
        // Makes the links in the about text open when tapped.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Returns true for every item, so each is handled here. Only the up arrow, which arrives as
     * android.R.id.home, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> this.finish()
        }
        return true
    }
}
