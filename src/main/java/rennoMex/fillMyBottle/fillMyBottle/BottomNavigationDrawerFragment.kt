/*
 * Shows the navigation menu layout as a bottom sheet dialog. When the dialog is set up, it takes
 * the sheet's behavior from the container around the content and links it to the menu's scroll
 * view.
 */
package rennoMex.fillMyBottle.fillMyBottle

import android.app.Dialog
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennoMex.fillMyBottle.R

class BottomNavigationDrawerFragment(private val mainClass: MapsActivity? = null) : BottomSheetDialogFragment() {

    /**
     * Assigned only in setupDialog, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>


    override fun setupDialog(dialog: Dialog?, style: Int) {
        super.setupDialog(dialog, style)
        // Keeps this fragment instance across configuration changes instead of re-creating it.
        retainInstance = true

        val contentView = View.inflate(context, R.layout.fragment_bottom_navigation_drawer, null)
        dialog!!.setContentView(contentView)
        // Must come after setContentView, because only then is the content view's parent the sheet
        // container that carries the behavior.
        mBottomSheetBehavior = BottomSheetBehavior.from(contentView.parent as View)
        if (mBottomSheetBehavior != null) {
            // Peek height is in pixels, so the collapsed sheet covers a different share of the
            // screen on each display density.
            mBottomSheetBehavior.peekHeight = 1000
            contentView.requestLayout()

            val scroller = contentView.findViewById<ScrollView>(R.id.menuScrollView)
            // The sheet can only be swiped away while the menu is scrolled to the top
            scroller.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                override public fun onScrollChanged() {
                    val y : Int = scroller.getScrollY()

                    if(y==0){
                        mBottomSheetBehavior.isHideable = true
                    }
                    else{
                        mBottomSheetBehavior.isHideable = false
                    }
                }
            })

        }

    }


}
