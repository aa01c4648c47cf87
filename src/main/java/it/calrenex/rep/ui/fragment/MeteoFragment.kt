/*
 * Shows the weather forecast for one chosen city. The fragment reads its service and remote config
 * from its arguments, loads the city list from preferences into an autocomplete field, and
 * restores the city saved last time. A city can be picked in the field or found from the device's
 * last known location. Either way it is saved and passed to refresh, which sends one page-tracking
 * event per new city and requests the forecast. The response builds a MeteoPagerAdapter with one
 * tab and one page per forecast day, and two listeners keep the ViewPager and tabs in step. The
 * adapter caches each day's loaded data by position, so a recreated page can skip its download.
 */
package it.calrenex.rep.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout

import it.calrenex.rep.R
import it.calrenex.rep.model.meteo.City
import it.calrenex.rep.model.meteo.DailyForecastResponse
import it.calrenex.rep.model.meteo.PrevisionResponse
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.adapter.CitiesAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.StyledTabLayout
import it.calrenex.rep.utils.Utils

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Fragment that shows the meteo forecast for the selected city.
 * It loads the list of available cities and lets the user change the current city.
 */
class MeteoFragment : BaseFragment() {

    /**
     * The argument keys are shared by getInstance and onCreateView. LOCATION_PERMISSION is the
     * request code that onRequestPermissionsResult matches.
     */
    companion object {
        val SERVICE_KEY = "service_key"
        val REMOTECONFIG_KEY = "remoteconfig_key"
        val LOCATION_PERMISSION = 107

        /**
         * Stores the service and the nullable remote config as serializable arguments, so they
         * survive fragment recreation and are read back in onCreateView.
         */
        fun getInstance(service: Service, remoteConfig: RemoteConfig?): MeteoFragment {
            val fragment = MeteoFragment()
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }

            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            fragment.arguments!!.putSerializable(REMOTECONFIG_KEY, remoteConfig as Serializable?)
            return fragment
        }
    }

    var remoteConfig: RemoteConfig? = null
    var city: City? = null
    var citiesList: List<City>? = null
    var citiesAdapter: CitiesAdapter? = null
    /**
     * Holds the city for which a page-open event was last sent. refresh compares against it so
     * reselecting the same city does not track twice.
     */
    var lastTrackedCity: City? = null
    /**
     * The pager adapter and both listeners are kept so that a later refresh can remove the old
     * listeners before it attaches new ones.
     */
    private var pagerAdapter: MeteoPagerAdapter? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_meteo, null)

        // A missing key leaves the field unchanged. A null remote config stays null through the
        // nullable cast.
        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                service = it.getSerializable(SERVICE_KEY) as Service
            }

            if (it.containsKey(REMOTECONFIG_KEY)) {
                remoteConfig = it.getSerializable(REMOTECONFIG_KEY) as RemoteConfig?
            }
        }

        setColorBar(ContextCompat.getColor(context!!, R.color.r_bar))
        setHeaderTitle(service?.name)

        // The city list arrives through a callback. The field's adapter, the item click handler
        // and the restore of the saved city are set up only when a non-null list is delivered.
        context?.let { context ->
            PreferencesManager.getAvailableLocations(context) { available ->
                available?.let {
                    citiesList = it
                    citiesAdapter = CitiesAdapter(context, it)
                    view.findViewById<AutoCompleteTextView>(R.id.city)
                            .setAdapter(citiesAdapter)
                    view.findViewById<AutoCompleteTextView>(R.id.city).setOnItemClickListener { parent, _, position, _ ->
                        this@MeteoFragment.view?.run {
                            city = (parent.adapter as CitiesAdapter).getItemAtPosition(position)
                            findViewById<AutoCompleteTextView>(R.id.city).setText(city!!.city)
                            PreferencesManager.saveSelectedCity(context, city!!)
                            refresh(this)
                        }
                    }
                    // The city chosen last time is shown again
                    PreferencesManager.getSelectedCity(context) { selected ->
                        selected?.let {
                            city = it
                            refresh(view)
                        }
                    }
                }
            }
        }

       // If coarse location permission is missing, it is requested and the answer arrives in
       // onRequestPermissionsResult. Otherwise the location is read at once.
       view.findViewById<ImageButton>(R.id.findLocation).setOnClickListener {
           context?.let {
               if (ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                   activity?.let {
                       requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_PERMISSION)
                   }
               } else {
                   getLastKnownLocation()
               }
           }
       }

        // One second after the view is created, a tap on the location button is simulated, so each
        // opening tries to locate the user automatically.
        val handler = Handler()
        handler.postDelayed({
            view.findViewById<ImageButton>(R.id.findLocation).callOnClick()
        }, 1000)

        return view
    }

    /**
     * When this page becomes visible in a pager, the activity title is set to the service name.
     */
    override fun isVisibleInPager() {
        super.isVisibleInPager()
        activity?.title = service?.name
    }

    override fun trackWithWebtrekk() {
        // Tracking is done in refresh, once a city is selected
    }

    /**
     * Does nothing without a context or a city. It first tracks the page if the city changed, then
     * shows the city name, starts the forecast request with a progress bar, and shows the forecast
     * area.
     */
    private fun refresh(view: View) {
        context?.let { context ->
            city?.let { city ->
                if (lastTrackedCity == null || lastTrackedCity != city) {
                    // Change the tracking id in order to send the pageTracking
                    service?.let { service ->
                        service.params?.let {
                            // Each placeholder becomes a city field with spaces turned into
                            // underscores. For example, "m.[region].[municipality]" with region
                            // "Emilia Romagna" and city "San Lazzaro" gives
                            // "m.Emilia_Romagna.San_Lazzaro". A placeholder that is absent leaves
                            // the text unchanged.
                            it["TrackingIdTemplate"]?.let {
                                var id = it as String
                                id = id.replace("[province]", city.area.replace(" ", "_"))
                                id = id.replace("[municipality]", city.city.replace(" ", "_"))
                                id = id.replace("[region]", city.region.replace(" ", "_"))
                                service.trackingId = id

                            }
                        }
                        service.trackingPageType = WebTrekkUtils.DetailType.OtherDetail.detail
                        // The origin is read from a BaseActivity and then reset after tracking, so
                        // it applies only to this one page open.
                        val fromOrigin = if (activity is BaseActivity) (activity as BaseActivity).fromOrigin else WebTrekkUtils.FromOrigin.fromDefault
                        WebTrekkUtils.trackPageOpen(context, service, inSection, fromOrigin, null)
                        if (activity is BaseActivity) {
                            (activity as BaseActivity).resetFromOrigin()
                        }

                        // This is set only when a service exists. Without one, tracking is tried
                        // again on the next refresh.
                        lastTrackedCity = city
                    }
                }

                view.findViewById<AutoCompleteTextView>(R.id.city).setText(city.city)
                // Copied to a local so the null check can smart-cast. The callback reads the
                // property again.
                val service = service
                if (service != null) {
                    view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    // The callback hides the progress bar and stops if the fragment has lost its
                    // context. A null forecast shows the missing-city message instead of the
                    // pager.
                    NetworkManager(context).getMeteoForecasts(service, city) { forecastXml ->
                        view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        val context = this@MeteoFragment.context ?: return@getMeteoForecasts
                        forecastXml?.let {
                            // The adapter is replaced only when a forecast URL can be built. Its
                            // root becomes the base that each day's relative data file path is
                            // appended to.
                            NetworkManager(context).getMeteoForecastsUrl(this.service!!, city)?.let {
                                pagerAdapter = MeteoPagerAdapter(context, this.service!!, childFragmentManager, forecastXml, Utils.getUrlRoot(it),
                                        view.findViewById(R.id.tabs))
                                view.findViewById<ViewPager>(R.id.pager).adapter = pagerAdapter
                            }

                            // The previous listeners are removed first. Without this, every
                            // refresh would stack another pair of listeners on the same pager and
                            // tabs.
                            pageChangeListener?.let { view.findViewById<ViewPager>(R.id.pager).removeOnPageChangeListener(it) }
                            pageChangeListener = TabLayout.TabLayoutOnPageChangeListener(view.findViewById(R.id.tabs))
                            view.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(pageChangeListener!!)
                            tabSelectedListener?.let { view.findViewById<StyledTabLayout>(R.id.tabs).removeOnTabSelectedListener(it) }
                            tabSelectedListener = object : TabLayout.OnTabSelectedListener {
                                override fun onTabReselected(tab: TabLayout.Tab) {

                                }

                                override fun onTabUnselected(tab: TabLayout.Tab) {

                                }

                                // Selecting a tab moves the pager. instantiateItem then returns
                                // the fragment for that position, or creates it, so that the
                                // fragment can be told it is now visible.
                                override fun onTabSelected(tab: TabLayout.Tab) {
                                    view.findViewById<ViewPager>(R.id.pager).currentItem = tab.position
                                    pagerAdapter?.let {
                                        val pager = view.findViewById<ViewPager>(R.id.pager)
                                        val current = it.instantiateItem(pager, pager.currentItem)
                                        if (current is BaseFragment) {
                                            current.isVisibleInPager()
                                        }
                                    }
                                }
                            }
                            view.findViewById<StyledTabLayout>(R.id.tabs).addOnTabSelectedListener(tabSelectedListener!!)
                        } ?: showMissingCityMessage(view)
                    }
                }

                // These lines run right after the request is started, not when it answers. A later
                // null response flips them back through showMissingCityMessage.
                view.findViewById<RelativeLayout>(R.id.missingLocationMessage).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.forecastContainer).visibility = View.VISIBLE
            }
        }
    }

    private fun showMissingCityMessage(view: View) {
        view.findViewById<RelativeLayout>(R.id.missingLocationMessage).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.forecastContainer).visibility = View.GONE
    }

    /**
     * success only records whether the location request was started. The closing toast therefore
     * appears when there is no activity or no permission. Results that arrive later show their own
     * toast.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation() {
        var success = false
        activity?.let { activity ->
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                success = true
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

                // Reverse-geocodes one address and picks the first listed city whose name equals
                // the locality, ignoring case; for example, "bologna" matches "Bologna". A match
                // is saved and shown, and the listener returns. No address, no match, an unloaded
                // city list or a caught exception all reach the toast.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    val gcd = Geocoder(this.activity ?: return@addOnSuccessListener, Locale.getDefault())
                    try {
                        val addresses: List<Address> = gcd.getFromLocation(location!!.latitude, location.longitude, 1)
                        if (addresses.isNotEmpty()) {
                            citiesList?.let {
                                val city = it.firstOrNull {
                                    it.city.equals(addresses[0].locality, true)
                                }

                                city?.let {
                                    this.city = city
                                    PreferencesManager.saveSelectedCity(context!!, city)
                                    view?.let { view ->
                                        view.findViewById<AutoCompleteTextView>(R.id.city).setAdapter(null)
                                        refresh(view)
                                        view.findViewById<AutoCompleteTextView>(R.id.city).setAdapter(citiesAdapter)
                                        return@addOnSuccessListener
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                    Toast.makeText(this@MeteoFragment.activity, R.string.no_location_suggest, Toast.LENGTH_LONG).show()
                }
            }
        }

        if (!success) {
            Toast.makeText(activity, R.string.no_location_suggest, Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            LOCATION_PERMISSION -> {
                // Only the first result is checked, since exactly one permission is requested
                // under this code.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLastKnownLocation()
                }
            }
        }
    }

    /**
     * PagerAdapter for the forecast pages
     */
    class MeteoPagerAdapter(
                        val context: Context,
                        val service: Service,
                        fm: FragmentManager,
                        internal var previsionResponse: PrevisionResponse,
                        var baseUrl: String, var tabLayout: TabLayout) : FragmentStatePagerAdapter(fm) {
        companion object {
            /**
             * dateFormatter reads each item's forTime as year-month-day in English.
             * titleDateFormatter produces the weekday name in the device language.
             */
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val titleDateFormatter = SimpleDateFormat("EEEE", Locale.getDefault())
        }

        /**
         * Holds the day responses already downloaded, keyed by page position. getItem uses them to
         * build a page without a URL.
         */
        internal var cachedData: MutableMap<Int, DailyForecastResponse> = HashMap()
        private val titles = ArrayList<String>()

        /**
         * Runs during construction. It clears the given tab layout and adds one title and one tab
         * for each forecast item, in list order.
         */
        init {
            init()
        }

        private fun init() {
            tabLayout.removeAllTabs()
            cachedData = HashMap()

            val todayDate = dateFormatter.format(Date())

            previsionResponse.previsionList.forEach { previsionItem ->
                val title = if (todayDate.equals(previsionItem.forTime, true))
                    context.getString(R.string.today)
                else
                    titleDateFormatter.format(dateFormatter.parse(previsionItem.forTime))

                titles.add(title)
                tabLayout.addTab(tabLayout.newTab().setText(title))
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        /**
         * Equals the number of forecast items, because init adds exactly one title per item.
         */
        override fun getCount(): Int {
            return titles.size
        }

        /**
         * A cached position gets a fragment built from the stored data. Otherwise the fragment
         * gets baseUrl plus that day's data file, and its listener stores the response under the
         * index the fragment reports.
         */
        override fun getItem(position: Int): Fragment {
            val cachedData = cachedData[position]

            return if (cachedData != null) {
                MeteoSingleDayFragment.getInstance(service, position, cachedData)
            } else {
                val endpoint = previsionResponse.previsionList[position].dataFile
                val url = baseUrl + endpoint

                val fragment = MeteoSingleDayFragment.getInstance(service, position, url)
                fragment.forecastListener = { response, index ->
                    putCachedData(index, response)
                }
                fragment
            }
        }

        fun putCachedData(position: Int, response: DailyForecastResponse) {
            cachedData[position] = response
        }

        /**
         * Reporting every page as gone makes the ViewPager rebuild all pages whenever the data set
         * changes.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE //The constant value -2
        }
    }
}
