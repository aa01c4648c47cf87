/*
 * Shows a list of articles for a Service, loaded either from the service's feed or, when a
 * publication date is given, from that day's search results. getInstance puts the service and an
 * optional date into the fragment arguments, and onCreateView reads them back to set up the
 * header, the article list, the podcast button, a ten-day calendar pager and a date picker.
 * Picking a date never reloads this fragment; it opens a DetailActivity holding a new RepFragment
 * for that date. Articles load through refresh, which runs from onViewCreated, isVisibleInPager or
 * swipe-to-refresh.
 */
package it.calrenex.rep.ui.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import it.calrenex.rep.R
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.adapter.RepArticlesAdapter
import it.calrenex.rep.ui.adapter.RepCalendarAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.Utils

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_rep.view.*
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

class RepFragment : BaseFragment() {

    companion object {

        val SERVICE_KEY = "service_key"
        val DATE_KEY = "date_key"

        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        private val PUBDATE_TITLE_FORMAT = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())

        /**
         * The date is stored as a yyyy-MM-dd string, and refresh later passes it unchanged as the
         * pubdate query value. Without a date, DATE_KEY is left out, so the fragment runs in feed
         * mode.
         */
        fun getInstance(service: Service, date: Date? = null): RepFragment {
            val instance = RepFragment()
            if (instance.arguments == null) {instance.arguments = Bundle()}

            date?.let { instance.arguments!!.putString(DATE_KEY, DATE_FORMAT.format(date)) }
            instance.arguments!!.putSerializable(SERVICE_KEY, service)
            return instance
        }
    }

    var adapterCalendar: RepCalendarAdapter? = null
    var adapter: RepArticlesAdapter? = null
    /**
     * A non-null value switches refresh to the search endpoint, shows the date title and keeps the
     * calendar widgets hidden.
     */
    var pubdate: String? = null
    /**
     * Starts at the current time and changes only through the picker, so pressing Go without
     * picking opens today.
     */
    private val selectedDate = Calendar.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_rep, null)

        inSection = WebTrekkUtils.Section.Rep

        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                service = it.getSerializable(SERVICE_KEY) as Service
                // The advertising zone is always set to the rep section, whatever the service had
                // before.
                service?.advertisingZone = GoogleMobileAdv.Sections.rep.name
            }
            // Only a fragment created with a date gets the rep bar colour.
            if (it.containsKey(DATE_KEY)) {
                it.getString(DATE_KEY)?.let {
                    pubdate = it
                    context?.let {
                        setColorBar(ContextCompat.getColor(it, R.color.rep_bar))
                    }
                }
            }
        }

        service?.let {
            // showLogo is tested against null first, so a missing value falls back to the title
            // with the service name.
            if (it.showLogo != null && it.showLogo) {
                setHeaderLogo(R.drawable.toolbar_rep_ext)
            }
            else {
                setHeaderTitle(it.name)
            }
        }

        // The adapter's click callback passes its item to ContentResolverUtils together with this
        // fragment's service.
        adapter = RepArticlesAdapter(context!!, {
            context?.let { c ->
                ContentResolverUtils.resolveContentUrl(c, service, it)
            }
        })

        ViewCompat.setNestedScrollingEnabled(view.list, false)
        view.list.adapter = adapter
        view.list.setHasFixedSize(true)
        view.list.layoutManager = LinearLayoutManager(activity)
        object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        view.dailyPodcast.setOnClickListener {
            context?.let {
                val dateString = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(Date())
                val url = URL(service?.feedUrl)
                val baseUrl = url.protocol + "://" + url.authority
                val feed = baseUrl + "/audiovideo/audioarticoli/" + dateString + "/"
                ContentResolverUtils.resolveContentUrl(it, null, feed)
            }
        }

        pubdate?.let {
            val container = view.findViewById<RelativeLayout>(R.id.pubdateContainer)
            container.visibility = VISIBLE
            val title = view.findViewById<RepTextView>(R.id.pubdateTitle)
            // The stored yyyy-MM-dd string is parsed back and shown as day, month name and year in
            // the device locale.
            title.text = getString(R.string.rep_search_title, PUBDATE_TITLE_FORMAT.format(DATE_FORMAT.parse(it)))
        }

        // The ten days before today, newest first
        val calendar = Calendar.getInstance()
        val dates = arrayListOf<Date>()
        for (i in 1..10) {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            // A new Date copies the current instant, so each entry is separate from the calendar
            // that keeps moving; index 0 is yesterday and index 9 is ten days back.
            dates.add(Date(calendar.time.time))
        }

        val formatDateCalendar = SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN)

        adapterCalendar = RepCalendarAdapter(dates, this::selectDateFromCalendar)
        // A 110dp right padding with clipping off leaves part of the next page visible.
        view.pagerCalendar.setPadding(0, 0, Utils.dpToPx(110), 0)
        view.pagerCalendar.clipToPadding = false
        view.pagerCalendar.pageMargin = Utils.dpToPx(5)
        view.pagerCalendar.adapter = adapterCalendar

        view.swipe.setOnRefreshListener { refresh(view) }

        // Go sends the picker's date through the same path as tapping a pager date.
        view.buttonCalendarGo.setOnClickListener {
            selectDateFromCalendar(selectedDate.time)
        }

        view.leftCalArrow.setOnClickListener {
            val item = view.pagerCalendar.currentItem
            // At item 0 the pager stays put, but the arrow visibility is still recomputed.
            if (item > 0) {
                view.pagerCalendar.setCurrentItem(item - 1)
            }
            else if (item == 0) {
                view.pagerCalendar.setCurrentItem(item)
            }
            checkButtonsCalendar(view, dates)
        }

        view.rightCalArrow.setOnClickListener {
            // The pager clamps moves past the last page, and checkButtonsCalendar hides this arrow
            // once index 9 is reached.
            view.pagerCalendar.setCurrentItem(view.pagerCalendar.currentItem + 1)
            checkButtonsCalendar(view, dates)
        }

        val dateSetListener =
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    selectedDate.set(Calendar.YEAR, year)
                    // The picker's zero-based month matches Calendar.MONTH, so it is stored
                    // without adjustment.
                    selectedDate.set(Calendar.MONTH, month)
                    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    view.textDateCalendar.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                    view.textDateCalendar.text = formatDateCalendar.format(selectedDate.time)
                }

        // The dialog is built once and opens on selectedDate as it was at creation; maxDate keeps
        // future days from being picked.
        val dialog = DatePickerDialog(requireContext(),
                dateSetListener,
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.maxDate = Date().time
        view.textDateCalendar.setOnClickListener { dialog.show() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A standalone fragment loads itself here. When nested in another fragment, loading waits
        // for isVisibleInPager.
        if (parentFragment == null) {
            refresh(view)
        }
    }

    override fun isVisibleInPager() {
        super.isVisibleInPager()
        view?.let {
            val activity = activity
            if (activity is DetailActivity) {
                // Loading only happens when the hosting DetailActivity shows a MainFragment.
                if (activity.fragment is MainFragment) {
                    refresh(it)
                }
            }
        }
    }

    /**
     * With ten dates, item 0 hides the left arrow and item 9 hides the right one; INVISIBLE keeps
     * their layout space.
     */
    private fun checkButtonsCalendar(view: View, dateList: List<Date>) {
        view.leftCalArrow.visibility = if (view.pagerCalendar.currentItem > 0) VISIBLE else INVISIBLE
        view.rightCalArrow.visibility = if (view.pagerCalendar.currentItem >= (dateList.size - 1)) INVISIBLE else VISIBLE
    }

    private fun selectDateFromCalendar(date: Date) {
        service?.let {
            // The chosen date opens in a new screen, while this fragment keeps its own list.
            startActivity(DetailActivity.composeMainDetailsExtra(RepFragment.getInstance(it, date), context))
        }
    }

    private fun refresh(view: View) {
        // Widgets are hidden before every load and only shown again after a non-empty feed result.
        // Without a feedUrl nothing loads and the spinner never starts.
        view.rit_widgets_container.visibility = GONE
        service?.feedUrl?.let {  feedUrlString ->
            view.swipe.isRefreshing = true
            var feedUrl = feedUrlString
            // With a publication date, load that day's articles from the search endpoint instead of the feed
            pubdate?.let {
                val url = URL(feedUrl)
                val baseUrl = url.protocol + "://" + url.authority
                feedUrl = baseUrl + "/ws/search?pubdate=" + it +  "&rows=100&skip=0"
            }
            NetworkManager(context!!).getCoverJson(feedUrl, {
                // The result is handled on the UI thread. A null response leaves articleList
                // empty, which clears the adapter and stops the spinner.
                launch (UI) {
                    var articleList = listOf<Article>()
                    async {
                        it?.let {
                            articleList = it.articleList
                        }
                    }.await()

                    adapter?.items = articleList

                    view.swipe.isRefreshing = false

                    // An empty or null response leaves the widgets hidden.
                    if (articleList.isNotEmpty()) {
                        // In date mode the calendar widgets stay hidden even when articles arrive.
                        if (pubdate == null) {
                            view.rit_widgets_container.visibility = VISIBLE
                            view.rit_widgets_container.calendarContainer.visibility = VISIBLE
                        }
                    }
                }
            })
        }
    }
}
