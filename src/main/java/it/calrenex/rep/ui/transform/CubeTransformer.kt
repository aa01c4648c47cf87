/*
 * Rotates each page 45 degrees per page of offset, hinged on the edge it shares with its
 * neighbour, like a turning cube.
 */
package it.calrenex.rep.ui.transform

import android.view.View
import androidx.viewpager.widget.ViewPager

class CubeTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        view.pivotX = (if (position <= 0f) view.width else 0).toFloat()
        view.pivotY = (view.height * 0.25f)
        view.rotationY = position * 45f
    }
}
