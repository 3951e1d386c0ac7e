/*
 * Lists tips in a ListView. Two string-array resources, one of titles and one of bodies, are
 * paired index by index into maps. A SimpleAdapter binds each map onto a tip_element row, writing
 * the title and body into that row's two text views.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennoMex.fillMyBottle.R

import java.util.HashMap

class TipsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips)

        val myToolbar = findViewById<Toolbar>(R.id.tipsToolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val tipElementMapList: MutableList<HashMap<String, String>> = mutableListOf()
        val tipTitles : Array<String> = resources.getStringArray(R.array.tipsTitleArray)
        val tipBodies : Array<String> = resources.getStringArray(R.array.tipsMainArray)

        // Loops over the titles only, so the bodies array must be at least as long or indexing
        // throws; extra bodies are ignored. An empty titles array gives the range 0..-1, which
        // runs no iterations and leaves the list empty.
        for ( index in 0..tipTitles.size-1){
            val tipElementHashMap: HashMap<String, String> = HashMap()
            tipElementHashMap.put("tipElementTitleTextView", tipTitles[index])
            tipElementHashMap.put("tipElementMainTextView", tipBodies[index])
            tipElementMapList.add(tipElementHashMap)
        }
        // These keys must match the map keys above. The value under from[i] is written into the
        // view with id to[i].
        val from = arrayOf("tipElementTitleTextView", "tipElementMainTextView")
        val to = intArrayOf(R.id.tipElementTitleTextView, R.id.tipElementMainTextView)

        val adapter = SimpleAdapter(this, tipElementMapList, R.layout.tip_element, from, to)

        val tipElementListView = findViewById<ListView>(R.id.tipElementsListView)

        tipElementListView.adapter = adapter


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> this.finish()
        }
        // Returns true for any item, so no selection falls through to the default handling.
        return true
    }
}
