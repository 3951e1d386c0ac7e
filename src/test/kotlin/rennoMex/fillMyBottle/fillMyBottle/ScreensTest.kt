/*
 * Tests the menu sheet and the secondary screens under Robolectric. The drawer buttons must start
 * their screens and close the sheet, also after the map screen is rebuilt from saved state. Other
 * tests check that the tips list matches its string arrays and that the up arrow closes each
 * screen. Refills are checked end to end: the results add up in My Impact, the chosen bottle size
 * is kept, and a refill result brings a snackbar on the map. Resetting must ask first. The screens
 * are driven through their click handlers and shadows.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.rennoMex.fillMyBottle.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the activity through resume without idling the looper afterwards.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * Runs only the tasks already due and does not advance the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun eachDrawerButtonOpensItsScreenAndClosesTheSheet() {
        val maps = start(MapsActivity::class.java)
        // Maps each sheet button id to the screen class it is expected to start.
        val screens = mapOf(R.id.scoreButton to myImpactActivity::class.java, R.id.missionButton to OurMissionActivity::class.java,
            R.id.tipsButton to TipsActivity::class.java, R.id.supportButton to SupportUsActivity::class.java, R.id.aboutButton to aboutActivity::class.java)
        for ((button, screen) in screens) {
            // The sheet is opened again each round, because each button click closes it.
            openMenu(maps)
            val sheet = ShadowDialog.getLatestDialog()
            assertTrue(sheet.isShowing)
            sheet.findViewById<View>(button).performClick()
            idle()
            assertFalse(sheet.isShowing)
            // nextStartedActivity consumes the intent, so each round sees only the screen its own
            // button started.
            val started = shadowOf(maps).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // Also starts the screen itself, to check that it can be created, and then finishes
            // it.
            start(screen).finish()
        }
    }

    private fun openMenu(maps: MapsActivity) {
        val menuButtons = ArrayList<View>()
        // The menu button is found by its content description. single() fails if there is none or
        // more than one.
        maps.findViewById<View>(R.id.bottom_app_bar).findViewsWithText(menuButtons, maps.getString(R.string.menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        menuButtons.single().performClick()
        idle()
    }

    @Test
    fun sheetShownWhenTheAppIsKilledComesBackWorking() {
        val killed = Robolectric.buildActivity(MapsActivity::class.java).setup()
        openMenu(killed.get())
        val state = Bundle()
        // The state is saved while the sheet is showing, and the activity is then destroyed. The
        // rebuilt activity must show the sheet again, with buttons that still work.
        killed.saveInstanceState(state).pause().stop().destroy()
        val maps = Robolectric.buildActivity(MapsActivity::class.java).setup(state).get()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(R.id.scoreButton).performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertEquals(myImpactActivity::class.java.name, shadowOf(maps).nextStartedActivity.component!!.className)
    }

    @Test
    fun tipsListShowsEachTitleWithItsBody() {
        val list = start(TipsActivity::class.java).findViewById<ListView>(R.id.tipElementsListView)
        val titles = app.resources.getStringArray(R.array.tipsTitleArray)
        val bodies = app.resources.getStringArray(R.array.tipsMainArray)
        assertEquals(titles.size, list.adapter.count)
        for (i in titles.indices) {
            // Each row is built fresh (no view to recycle), and row i must pair title i with body
            // i.
            val row = list.adapter.getView(i, null, list)
            assertEquals(titles[i], row.findViewById<TextView>(R.id.tipElementTitleTextView).text.toString())
            assertEquals(bodies[i], row.findViewById<TextView>(R.id.tipElementMainTextView).text.toString())
        }
    }

    @Test
    fun upClosesEachScreen() {
        for (screen in listOf(OurMissionActivity::class.java, SupportUsActivity::class.java, aboutActivity::class.java,
                TipsActivity::class.java, RefillActivity::class.java, myImpactActivity::class.java)) {
            val activity: AppCompatActivity = start(screen)
            shadowOf(activity).clickMenuItem(android.R.id.home)
            // The screen's class name serves as the failure message, so a failure shows which
            // screen stayed open.
            assertTrue(screen.name, activity.isFinishing)
        }
    }

    /**
     * A null step leaves the seek bar where it is. The refill must finish with RESULT_OK, and its
     * result intent is returned so it can be fed to the map screen.
     */
    private fun refill(step: Int?): Intent? {
        val refill = start(RefillActivity::class.java)
        if (step != null) refill.findViewById<SeekBar>(R.id.bottleSizeSeekBar).progress = step
        refill.fillButtonOnClick(refill.findViewById(R.id.fillButton))
        assertTrue(refill.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(refill).resultCode)
        return shadowOf(refill).resultIntent
    }

    /**
     * Index 0 is the litres text and index 1 is the CO2 text.
     */
    private fun impactTexts(activity: myImpactActivity) =
        listOf(R.id.aboutTextView, R.id.co2TextView).map { activity.findViewById<TextView>(it).text.toString() }

    @Test
    fun fillsAddUpInMyImpact() {
        refill(2)
        refill(6)
        val texts = impactTexts(start(myImpactActivity::class.java))
        // Steps 2 and 6 are 0.20 l and 0.60 l, which add up to 0.80 l. The 0.132 kg of CO2 below
        // works out to 0.165 kg per litre.
        assertTrue(texts[0], texts[0].contains("0.80 l"))
        assertTrue(texts[1], texts[1].contains("0.132 kg"))
        // The bold markup must be rendered, not shown as a literal tag.
        assertFalse(texts[0].contains("<b>"))
    }

    @Test
    fun chosenBottleSizeComesBackOnTheNextVisit() {
        start(RefillActivity::class.java).findViewById<SeekBar>(R.id.bottleSizeSeekBar).progress = 4
        val again = start(RefillActivity::class.java)
        assertEquals(4, again.findViewById<SeekBar>(R.id.bottleSizeSeekBar).progress)
        // Step 4 shows as 0.40 l, which agrees with 0.1 l per step in the test above.
        assertEquals("0.40l", again.findViewById<TextView>(R.id.bottleSizeTextView).text.toString())
        assertEquals(75, again.findViewById<View>(R.id.bottleImageView).layoutParams.height)
    }

    @Test
    fun afterAFillTheMapShowsTheSnackbarWhoseActionOpensMyImpact() {
        val maps = start(MapsActivity::class.java)
        shadowOf(maps).clickMenuItem(R.id.bottomMenuRefillButton)
        val request = shadowOf(maps).nextStartedActivityForResult
        assertEquals(RefillActivity::class.java.name, request.intent.component!!.className)
        // Returns the refill's result to the map screen as if the refill had come back with
        // RESULT_OK.
        shadowOf(maps).receiveResult(request.intent, Activity.RESULT_OK, refill(null))
        idle()
        assertEquals(maps.getString(R.string.REFILLED_BOTTLE_SNACKBAR_MESSAGE), snackbarText(maps))
        maps.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(myImpactActivity::class.java.name, shadowOf(maps).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetAsksFirst() {
        // commit() writes at once, so the 1.5 l is stored before the screen reads it.
        app.getSharedPreferences(app.getString(R.string.PREFERENCES_FILE), Context.MODE_PRIVATE).edit()
            .putFloat(app.getString(R.string.FILLED_WATER_FLOAT), 1.5f).commit()
        val impact = start(myImpactActivity::class.java)
        // Cancelling comes first and must keep 1.50 l. Confirming then clears the total to 0.00 l,
        // so the order of the two checks matters.
        for ((button, litres) in listOf(DialogInterface.BUTTON_NEGATIVE to "1.50 l", DialogInterface.BUTTON_POSITIVE to "0.00 l")) {
            impact.resetButtonOnClick(impact.findViewById(R.id.resetButton))
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
            assertTrue(impactTexts(impact)[0].contains(litres))
        }
    }
}
