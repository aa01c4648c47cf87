/*
 * Supplies one pager page per date, showing the day number and the Italian month name. Pages use
 * the view as their own key: the inflated view is added, returned, and later removed in
 * destroyItem. Tapping a day cell passes its date to the listener.
 */
package it.calrenex.rep.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import it.calrenex.rep.R
import kotlinx.android.synthetic.main.fragment_calendar_cell.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RepCalendarAdapter(private val dateList: List<Date>, val listener: (item: Date) -> Unit) : PagerAdapter() {

    /**
     * Both formatters are created once and shared by every page of this adapter.
     */
    val formatDateCalendarDay = SimpleDateFormat("dd", Locale.ITALIAN)
    val formatDateCalendarMonth = SimpleDateFormat("MMMM", Locale.ITALIAN)
    override fun getCount() = dateList.size

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun instantiateItem(parent: ViewGroup, position: Int): Any {

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.fragment_calendar_cell, parent, false)

        val date = dateList[position]



        view.titleDay.text = formatDateCalendarDay.format(date)
        // For example, a date on 5 March gives "05" and "marzo", and capitalize shows the month as
        // "Marzo".
        view.titleMonth.text = formatDateCalendarMonth.format(date).capitalize()

        view.dayCell.setOnClickListener {
            listener(date)
        }

        parent.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
