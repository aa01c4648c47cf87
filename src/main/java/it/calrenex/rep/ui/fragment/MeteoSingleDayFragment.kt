/*
 * Shows one day's weather forecast as a vertical list of time slices, with one row inflated per
 * forecast entry. getInstance stores a Service, an optional position and either a URL or a ready
 * forecast in the arguments, and onCreate reads them back into fields. onCreateView then either
 * renders the stored forecast directly or fetches it through NetworkManager first. In both cases
 * loadUi builds the rows, and a click on a row opens its detail panel and closes all the others.
 * forecastListener hears about a forecast only when it came from the network.
 */
package it.calrenex.rep.ui.fragment

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import it.calrenex.rep.R
import it.calrenex.rep.model.meteo.DailyForecastResponse
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.RepTextView

class MeteoSingleDayFragment: BaseFragment() {

    private var mDailyForecastContainer: LinearLayout? = null
    private var url: String? = null
    private var mPosition: Int? = null
    private var mCreditLine: String = ""
    /**
     * Called with the fetched forecast and mPosition only after a network fetch returns a non-null
     * result; never called when the forecast was passed in the arguments.
     */
    var forecastListener : ((forecast: DailyForecastResponse,position: Int)->Unit)? = null

    /**
     * Set either from FORECAST_KEY in onCreate or by the fetch callback; when non-null at
     * onCreateView, no network call is made.
     */
    private var mForecast : DailyForecastResponse? = null

    private var mTypeFace : Typeface? = null


    companion object {

        /**
         * Argument keys shared by both getInstance overloads and read back in onCreate.
         */
        val URL_KEY = "MeteoSingleDayFragment_RetrofitUrl"
        val POSITION_KEY = "MeteoSingleDayFragment_Position"
        val SERVICE_KEY = "service_key"
        val FORECAST_KEY = "Forecast_key"

        /**
         * Builds a fragment that fetches its forecast from url; POSITION_KEY is written only when
         * position is non-null, so onCreate leaves mPosition null otherwise.
         */
        fun getInstance(service: Service, position: Int?, url: String): MeteoSingleDayFragment {
            val fragment = MeteoSingleDayFragment()
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            fragment.arguments!!.putString(URL_KEY, url)
            if (position != null) {
                fragment.arguments!!.putInt(POSITION_KEY, position)
            }
            return fragment
        }

        /**
         * Builds a fragment with the forecast already supplied; no URL is stored, so onCreateView
         * renders straight from mForecast.
         */
        fun getInstance(service: Service, position: Int?, forecast: DailyForecastResponse): MeteoSingleDayFragment {
            val fragment = MeteoSingleDayFragment()
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            fragment.arguments!!.putSerializable(FORECAST_KEY, forecast)
            if (position != null) {
                fragment.arguments!!.putInt(POSITION_KEY, position)
            }
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the keys that are present are copied, so a fragment built by either factory ends up
        // with just url or just mForecast set.
        if(arguments != null) {
            val args = arguments
            if (args!!.containsKey(URL_KEY)) {
                url = arguments!!.getString(URL_KEY)
            }
            if (args!!.containsKey(POSITION_KEY)) {
                mPosition = arguments!!.getInt(POSITION_KEY)
            }
            if (args.containsKey(SERVICE_KEY)) {
                service = arguments!!.getSerializable(SERVICE_KEY) as Service
                // The CreditLine service parameter becomes mCreditLine, which onCreateView renders
                // as HTML.
                mCreditLine = service?.params?.get("CreditLine") as String
            }
            if (args.containsKey(FORECAST_KEY)) {
                mForecast = arguments!!.getSerializable(FORECAST_KEY) as DailyForecastResponse
            }
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_single_daily_forecast, null)


        mDailyForecastContainer = view.findViewById(R.id.daily_forecast_container)
        val creditTextView = view.findViewById<RepTextView>(R.id.meteo_credit)
        val credirLayout = view.findViewById<LinearLayout>(R.id.meteo_credit_container)

        // An empty credit line hides the whole credit container rather than leaving a blank label.
        if (TextUtils.isEmpty(mCreditLine)) {
            credirLayout.visibility = View.GONE
        } else  {
            credirLayout.visibility = View.VISIBLE
            creditTextView.text =  Html.fromHtml(mCreditLine)
        }

        // The callback stores the result in mForecast even when it is null, but only a non-null
        // result notifies the listener and builds the rows.
        if (mForecast == null) {

            context?.let {
                NetworkManager(it)
                        .getMeteoForecastDetails(url!!) {
                            mForecast = it
                            if(it != null) {
                                forecastListener?.invoke(mForecast!!, mPosition!!)
                                loadUi(it)
                            }
                        }
            }
        } else {
            loadUi(mForecast!!)
        }
        return view
    }

    /**
     * Builds one row per entry of response.forecastList in list order; removeAllViews runs first
     * so that a second call replaces the rows instead of adding duplicates.
     */
    private fun loadUi(response: DailyForecastResponse) {
        context?.let {
            val inflater = LayoutInflater.from(it)
            mDailyForecastContainer?.removeAllViews()
            // Only the first row starts with its detail panel open; every later row starts
            // collapsed.
            var isFirst = true
            for (i in response.forecastList) {


                var tempPrefix  = ""
                val view: View = inflater.inflate(R.layout.fragment_time_slice_forecast_meteo, null)
                val cityName = view.findViewById<RepTextView>(R.id.city_name)
                val temperature = view.findViewById<RepTextView>(R.id.temperature)
                val temperaturDescription = view.findViewById<RepTextView>(R.id.temperature_descr)
                val wind = view.findViewById<RepTextView>(R.id.wind_value)
                val pressure = view.findViewById<RepTextView>(R.id.pressure_value)
                val humidity = view.findViewById<RepTextView>(R.id.humidity_value)
                val raining = view.findViewById<RepTextView>(R.id.raining_value)
                val precTemperature = view.findViewById<RepTextView>(R.id.temperature_value)

                val tempInline = view.findViewById<RepTextView>(R.id.temperature_inline)
                val tempDescrInline = view.findViewById<RepTextView>(R.id.temperature_descr_inline)


                cityName.text = response.nome
                if(isFirst){
                    val detailLayout = view.findViewById<LinearLayout>(R.id.detailContaniner)
                    detailLayout.visibility = View.VISIBLE
                    isFirst = false
                }else{
                    val detailLayout = view.findViewById<LinearLayout>(R.id.detailContaniner)
                    detailLayout.visibility = View.GONE
                }

                // The top separator is shown by default and hidden for any slice that carries a
                // forDate.
                view.findViewById<View>(R.id.top_separator).visibility = View.VISIBLE
                if(i.forDate != null){

                    view.findViewById<View>(R.id.top_separator).visibility = View.GONE

                }

                temperature.text = (i.temp + "°C")
                val baseTemp = i.tperc

                // The first matching time substring picks the label: a forDate containing
                // "18:00:00" gives "Sera ", so a temp of "21" shows inline as "Sera 21°C". A
                // forDate matching none of the four leaves the prefix empty.
                i.forDate?.let {
                    when {
                        it.contains("06:00:00") -> {
                            tempPrefix = "Mattino "
                        }
                        it.contains("12:00:00") -> {
                            tempPrefix = "Pomeriggio "
                        }
                        it.contains("18:00:00") -> {
                            tempPrefix = "Sera "
                        }
                        it.contains("24:00:00") -> {
                            tempPrefix = "Notte "
                        }
                    }
                }

                fun clearImage(){
                    val imageViewInline = view.findViewById<ImageView>(R.id.img_meteo)
                    imageViewInline.setImageDrawable(null)

                }
                // Holds the resolved icon so that the same drawable is also used for the inline
                // icon below.
                var mDrawable : Drawable? = null
                try {
                    // Night slots try the night variant of the icon first
                    if (tempPrefix == "Sera " || tempPrefix == "Notte "){
                        // The resource name is built from the icon code, so a code of "3" looks up
                        // "meteo_n3". A failed lookup yields null here instead of throwing, which
                        // lets the day variant be tried next.
                        mDrawable = try { resources.getDrawable(resources.getIdentifier("meteo_n"+i.icons, "drawable", context?.packageName)) } catch (e: Exception) { null }
                        view.findViewById<ImageView>(R.id.img_meteo).setImageDrawable(mDrawable)
                    }
                    // Used for non-evening slices and whenever no night drawable was found; this
                    // looks up the plain "meteo_" name.
                    if (mDrawable == null){
                        mDrawable = resources.getDrawable(resources.getIdentifier("meteo_"+i.icons, "drawable", context?.packageName))
                        if (mDrawable != null){
                            val imageView = view.findViewById<ImageView>(R.id.img_meteo)
                            imageView.setImageDrawable(mDrawable)
                        }else{
                            val imageView = view.findViewById<ImageView>(R.id.img_meteo)
                            imageView.setImageDrawable(null)

                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the day lookup leaves the main icon empty; mDrawable
                    // stays null, so the inline icon is cleared as well.
                    clearImage()
                }

                try {
                    // The inline icon mirrors whatever drawable the main icon got, including null.
                    val imageView = view.findViewById<ImageView>(R.id.img_meteo_inline)
                    imageView.setImageDrawable(mDrawable)
                } catch (e: Exception) {
                    val imageView = view.findViewById<ImageView>(R.id.img_meteo_inline)
                    imageView.setImageDrawable(null)
                }

                temperaturDescription.text = i.desc

                // Raw string fields are joined with their units, so a windforce of "10" and a
                // winddir of "N" give "10Km/h, N".
                wind.text = i.windforce + "Km/h, " + i.winddir
                pressure.text = i.press + "hPa"
                humidity.text =  i.umidity +"%"
                raining.text = i.pioggia

                // Shows the tperc value captured earlier, with a °C suffix.
                precTemperature.text = ( baseTemp + "°C")
                // The inline summary joins the time-of-day prefix and the temperature; with no
                // matching time it shows only the temperature.
                tempInline.text = (tempPrefix + i.temp + "°C")
                tempDescrInline.text = (i.desc)



                // The handler finds this row's detail panel through the clicked view's parent and
                // toggles it. It then walks every row in the container, so at most one panel stays
                // open.
                view.findViewById<LinearLayout>(R.id.infoContainer).setOnClickListener(object :View.OnClickListener {
                    override fun onClick(v: View) {

                        val layout = (v.parent as View).findViewById<LinearLayout>(R.id.detailContaniner)
                        if (layout.visibility == View.VISIBLE){

                            layout.visibility = View.GONE

                        }else{
                            layout.visibility = View.VISIBLE
                        }

                        // Collapse the details of every other time slice
                        for(outer in 0..mDailyForecastContainer!!.childCount-1){
                            val child = mDailyForecastContainer!!.getChildAt(outer)
                            var detailLayout = child.findViewById<LinearLayout>(R.id.detailContaniner)
                            // The panel that was just toggled is skipped, so that a click can also
                            // close the row that is already open.
                            if (detailLayout != layout){
                                detailLayout.visibility = View.GONE
                            }

                        }

                    }
                })

                // Rows are added in list order, so the first entry sits on top and is the one
                // whose details start open.
                mDailyForecastContainer!!.addView(view)
            }




        }

    }

    /**
     * Each time the page becomes visible in the pager, the activity title is set to the service
     * name, which replaces any title set by a neighbouring page.
     */
    override fun isVisibleInPager() {
        super.isVisibleInPager()
        activity?.title = service?.name
    }

}
