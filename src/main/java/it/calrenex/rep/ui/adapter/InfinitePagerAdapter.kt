package it.calrenex.rep.ui.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Repeats the pages of the wrapped adapter LOOPS_COUNT times, so a pager started in the middle,
 * at (count / realCount / 2) * realCount, can be swiped on in both directions. Every position is
 * handed to the wrapped adapter as position % realCount.
 */
class InfinitePagerAdapter(val adapter: PagerAdapter) : PagerAdapter() {

    companion object {
        /**
         * The pager scrolls to position times the page width in Int pixels, so the count stays far
         * below Int.MAX_VALUE.
         */
        const val LOOPS_COUNT = 1000
    }

    /**
     * Number of distinct pages, that is the count of the wrapped adapter.
     */
    val realCount: Int
        get() = adapter.count

    override fun getCount(): Int {
        return realCount * LOOPS_COUNT
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return adapter.instantiateItem(container, position % realCount)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        adapter.destroyItem(container, position % realCount, `object`)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return adapter.isViewFromObject(view, `object`)
    }

    override fun startUpdate(container: ViewGroup) {
        adapter.startUpdate(container)
    }

    override fun finishUpdate(container: ViewGroup) {
        adapter.finishUpdate(container)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        adapter.setPrimaryItem(container, position % realCount, `object`)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return adapter.getPageTitle(position % realCount)
    }

    override fun getPageWidth(position: Int): Float {
        return adapter.getPageWidth(position % realCount)
    }
}
