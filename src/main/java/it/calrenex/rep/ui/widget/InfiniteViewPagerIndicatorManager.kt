/*
 * Draws one dot per real page of a ViewPager into the sibling LinearLayout with id
 * indicatorContainer and highlights the current page. invalidate rebuilds the dots from the
 * adapter's count and must run whenever the page count changes. updateIndicator only recolours the
 * existing dots, so it suits page-change callbacks. With an InfinitePagerAdapter, both methods use
 * realCount, and the current position is folded back into range with a modulo.
 */
package it.calrenex.rep.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.R
import it.calrenex.rep.ui.adapter.InfinitePagerAdapter

/**
 * Gestisce l'indicatore di pagina della ViewPager specificata
 */
class InfiniteViewPagerIndicatorManager(
    val context: Context,
    val viewPager: ViewPager
) {
    fun invalidate() {
        // The container is looked up in the pager's parent; if it is absent, nothing is drawn.
        val layout = (viewPager.parent as ViewGroup).findViewById<LinearLayout>(R.id.indicatorContainer) ?: return
        layout.removeAllViews()

        viewPager.adapter?.let { adapter ->
            val count = when (adapter) {
                is InfinitePagerAdapter -> adapter.realCount
                else -> adapter.count
            }
            for (i in 0 until count) {
                // Inflated without a parent, so the size and margins are set explicitly below.
                val imageView = LayoutInflater.from(layout.context).inflate(R.layout.infinite_pager_indicator_item, null)
                val layoutParams = LinearLayout.LayoutParams(
                    layout.context.resources.getDimensionPixelSize(R.dimen.padding),
                    layout.context.resources.getDimensionPixelSize(R.dimen.padding)
                )

                // Each dot gets padding_half on every side and twice that below.
                val margin = layout.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                layoutParams.setMargins(
                    margin,
                    margin,
                    margin,
                    margin * 2
                )
                imageView.layoutParams = layoutParams
                layout.addView(imageView)
            }

            // Colours the freshly built dots for the current page.
            updateIndicator()
        }
    }

    fun updateIndicator() {
        val layout = (viewPager.parent as ViewGroup).findViewById<LinearLayout>(R.id.indicatorContainer)
        layout?.let {
            // Example: with realCount 4 and currentItem 10, dot 2 is highlighted.
            viewPager.adapter?.let { adapter ->
                val index = when (adapter) {
                    is InfinitePagerAdapter -> viewPager.currentItem % adapter.realCount
                    else -> viewPager.currentItem
                }
                for (i in 0 until layout.childCount) {
                    val view = layout.getChildAt(i)
                    // Children that are not ImageViews are left untouched.
                    if (view is ImageView) {
                        view.setImageResource(
                            if (i == index) R.drawable.circle_white else R.drawable.circle_gray
                        )
                    }
                }
            }
        }
    }
}
