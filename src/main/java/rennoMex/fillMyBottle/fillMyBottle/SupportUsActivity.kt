/*
 * Shows a fixed support text with clickable links under a toolbar; tapping its up arrow ends the
 * activity.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennoMex.fillMyBottle.R

class SupportUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_us)

        val myToolbar = findViewById<Toolbar>(R.id.supportUsToolbar)
        setSupportActionBar(myToolbar)
        // The up arrow appears here, and its tap arrives as android.R.id.home below.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val textView = findViewById<TextView>(R.id.supportUsTextView)
        // LinkMovementMethod lets taps on links in the text open them.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> this.finish()
        }
        // Reports every selected item as handled, whether or not it matched home.
        return true
    }
}
