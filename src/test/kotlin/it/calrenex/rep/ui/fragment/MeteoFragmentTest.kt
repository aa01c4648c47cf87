/*
 * Drives the weather tab end to end under Robolectric. Each test opens the first screen, switches
 * to the weather tab and answers the location permission prompt, then reads the city field, the
 * day tabs and the slot rows of the day pages. Two shadows replace the fused location client and
 * the geocoder, and both read the file-level location state that locateDeviceIn sets and @Before
 * clears. Effects on the network are checked in the test server's request log, cut down to this
 * test's requests by the count taken when the instance is built.
 */
package it.calrenex.rep.ui.fragment

import android.app.Activity
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.model.meteo.City
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Where the device is: its last known location (none by default) and the locality of that place. */
private var deviceLocation: Location? = null
/**
 * These live at file level because Robolectric creates the shadow classes itself, so the shadows
 * cannot reach a test instance. locateDeviceIn writes both values together.
 */
private var deviceLocality: String? = null

/** E1: the weather tab of the Rit face: city picker, device location, the forecast per day and time slot. */
@RunWith(RepTestRunner::class)
@Config(shadows = [MeteoFragmentTest.ShadowFusedLocationProviderClient::class, MeteoFragmentTest.ShadowDeviceGeocoder::class])
class MeteoFragmentTest {

    /**
     * A getter, so each use fetches the current application instead of keeping one from
     * construction time.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The server's requests before this test. */
    private val earlier = TestRepApplication.server.requests().size

    /**
     * JUnit builds a new instance for each test, but top-level vars carry over between tests, so
     * this clears the location before every test. The locality is not cleared because its only
     * writer, locateDeviceIn, sets it together with the location.
     */
    @Before
    fun noDeviceLocation() {
        deviceLocation = null
    }

    /**
     * Denying the permission leaves the missing-location message up until a city is picked.
     * Picking "Mil" must give Milano, three day tabs and four slot rows, with only the first row
     * expanded.
     */
    @Test
    fun aPickedCityShowsOneTabPerDayAndEachDaysForecastByTimeSlot() {
        val activity = openWeather()
        val meteo = InfoScreens.await<MeteoFragment>(activity)
        answerLocationRequest(activity, granted = false)
        assertTrue(shown(meteo, R.id.missingLocationMessage))

        pick(meteo, "Mil")
        val tabs = meteo.view!!.findViewById<TabLayout>(R.id.tabs)
        assertTrue(AppHost.idleUntil { tabs.tabCount == 3 })
        // The expected labels follow the clock and default locale of the test run. DAY is
        // 86,400,000 ms, so the second tab is named after the weekday of now plus one day and the
        // third after now plus 172,800,000 ms.
        val weekday = SimpleDateFormat("EEEE", Locale.getDefault())
        assertEquals(listOf("Oggi", weekday.format(Date(System.currentTimeMillis() + DAY)), weekday.format(Date(System.currentTimeMillis() + 2 * DAY))),
            (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        assertFalse(shown(meteo, R.id.missingLocationMessage))
        assertEquals("Milano", meteo.view!!.findViewById<AutoCompleteTextView>(R.id.city).text.toString())

        val today = rows(meteo, 0)
        assertEquals(listOf("Mattino 14°C", "Pomeriggio 21°C", "Sera 18°C", "Notte 12°C"), today.map { text(it, R.id.temperature_inline) })
        assertEquals("Milano", text(today[0], R.id.city_name))
        assertEquals("Pioggia debole", text(today[0], R.id.temperature_descr))
        assertEquals(listOf(true, false, false, false), today.map { shown(it, R.id.detailContaniner) })
        // Day slots show the day icon, evening and night slots the night one, in the row and in its details
        assertIcon(R.drawable.meteo_5, today[0])
        assertIcon(R.drawable.meteo_6, today[1])
        assertIcon(R.drawable.meteo_n7, today[2])
        assertIcon(R.drawable.meteo_n8, today[3])

        // Selecting the tab at index 2 must show that day's own temperatures, and the request log
        // must then hold day3.xml as well as index.xml.
        tabs.getTabAt(2)!!.select()
        assertEquals(listOf("Mattino 16°C", "Pomeriggio 23°C", "Sera 20°C", "Notte 14°C"), rows(meteo, 2).map { text(it, R.id.temperature_inline) })
        // requests() holds only what was asked since this instance was built, so an earlier test's
        // fetches cannot satisfy these checks.
        val requests = requests()
        assertTrue(requests.contains("GET /meteo/previsioni/Lombardia/MI/Milano/index.xml"))
        assertTrue(requests.contains("GET /meteo/previsioni/Lombardia/MI/Milano/day3.xml"))
    }

    /**
     * The pick of "Reg" must outlast a trip to the horoscope tab and back. On return, the page
     * shows Reggio Emilia and requests its forecast by a path that has an underscore where the
     * name has a space.
     */
    @Test
    fun theCityPickedLastTimeIsShownAgain() {
        val activity = openWeather()
        answerLocationRequest(activity, granted = false)
        pick(InfoScreens.await(activity), "Reg")
        InfoScreens.tapTab(activity, Service.HOROSCOPE)
        InfoScreens.await<OroscopoFragment>(activity)

        InfoScreens.tapTab(activity, Service.METEO)
        val meteo = InfoScreens.await<MeteoFragment>(activity)
        // The field can be filled after the page appears, so the test waits for it instead of
        // reading it at once.
        assertTrue(AppHost.idleUntil { meteo.view!!.findViewById<AutoCompleteTextView>(R.id.city).text.toString() == "Reggio Emilia" })
        assertEquals("Reggio Emilia", text(rows(meteo, 0)[0], R.id.city_name))
        assertTrue(requests().contains("GET /meteo/previsioni/Emilia-Romagna/RE/Reggio_Emilia/index.xml"))
    }

    /**
     * A city saved in preferences before the tab opens is shown without any answer to the location
     * prompt. A tap on a row's info area opens that row's details and closes the others, including
     * the first row's. A second tap on the same row closes it, so all four rows end up closed.
     */
    @Test
    fun tappingARowOpensItsDetailsAndClosesTheOthers() {
        PreferencesManager.saveSelectedCity(app, City("Napoli", "NA", "Campania"))
        val activity = openWeather()
        val today = rows(InfoScreens.await(activity), 0)

        today[2].findViewById<View>(R.id.infoContainer).performClick()
        assertEquals(listOf(false, false, true, false), today.map { shown(it, R.id.detailContaniner) })
        today[2].findViewById<View>(R.id.infoContainer).performClick()
        assertEquals(listOf(false, false, false, false), today.map { shown(it, R.id.detailContaniner) })
    }

    /**
     * With the permission granted, the location shadow gives a point and the geocoder shadow names
     * its locality. A locality that matches a listed city fills the field, loads three day tabs,
     * saves the city and shows no toast.
     */
    @Test
    fun theDeviceLocationChoosesTheListedCityItIsIn() {
        locateDeviceIn("Torino")
        val activity = openWeather()
        val meteo = InfoScreens.await<MeteoFragment>(activity)
        answerLocationRequest(activity, granted = true)

        assertTrue(AppHost.idleUntil { meteo.view!!.findViewById<TabLayout>(R.id.tabs).tabCount == 3 })
        assertEquals("Torino", meteo.view!!.findViewById<AutoCompleteTextView>(R.id.city).text.toString())
        assertEquals("Torino", PreferencesManager.getSelectedCity(app)!!.city)
        assertNull(ShadowToast.getLatestToast())
    }

    /**
     * A locality that matches no listed city gives the no_location_suggest toast, keeps the
     * missing-location message and saves no city.
     */
    @Test
    fun aLocationOutsideTheCityListKeepsThePickerAndSaysSo() {
        locateDeviceIn("Parigi")
        val activity = openWeather()
        val meteo = InfoScreens.await<MeteoFragment>(activity)
        answerLocationRequest(activity, granted = true)

        assertEquals(app.getString(R.string.no_location_suggest), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(meteo, R.id.missingLocationMessage))
        assertNull(PreferencesManager.getSelectedCity(app))
    }

    /**
     * With deviceLocation left null, the last-location task succeeds with no location. The same
     * toast appears and no forecast is requested at all.
     */
    @Test
    fun aDeviceWithNoKnownLocationKeepsThePickerAndSaysSo() {
        val activity = openWeather()
        val meteo = InfoScreens.await<MeteoFragment>(activity)
        answerLocationRequest(activity, granted = true)

        assertEquals(app.getString(R.string.no_location_suggest), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(meteo, R.id.missingLocationMessage))
        assertTrue(requests().none { it.contains("/meteo/previsioni/") })
    }

    /**
     * The weather tab is tapped only once the opening screen's newsfeed is present.
     */
    private fun openWeather(): DetailActivity {
        val activity = InfoScreens.openCube()
        InfoScreens.await<NewsfeedFragment>(activity)
        InfoScreens.tapTab(activity, Service.METEO)
        return activity
    }

    /** The locate button is pressed for the user a second after the page opens; the user answers the permission dialog. */
    private fun answerLocationRequest(activity: Activity, granted: Boolean) {
        // Moving the clock 1000 ms lets the delayed locate press fire. If no permission request
        // was made, lastRequestedPermission is null and the !! throws.
        AppHost.advance(1000)
        val request = shadowOf(activity).lastRequestedPermission!!
        // The grant is also recorded in the shadow application, so permission checks the app makes
        // later see it too, not only the callback.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Exactly one result is passed, whatever the number of requested permissions. The idle
        // that follows runs the work the callback posted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(1) { answer })
        AppHost.idle()
    }

    private fun locateDeviceIn(locality: String) {
        // Any non-null location will do, because the geocoder shadow ignores the coordinates.
        deviceLocation = Location("fused").apply { latitude = 45.07; longitude = 7.69 }
        deviceLocality = locality
    }

    /** Types [prefix] in the city field and chooses the first city the list offers. */
    private fun pick(meteo: MeteoFragment, prefix: String) {
        val field = meteo.view!!.findViewById<AutoCompleteTextView>(R.id.city)
        field.setText(prefix)
        // Waiting for one or two suggestions, not just any number, makes sure the prefix has
        // narrowed the list before the first entry is taken.
        assertTrue(AppHost.idleUntil { field.adapter.count > 0 && field.adapter.count < 3 })
        field.showDropDown()
        // The popup is a private field of AutoCompleteTextView, read here by reflection. Its list
        // view exists only after showDropDown.
        val suggestions = ReflectionHelpers.getField<ListPopupWindow>(field, "mPopup").listView!!
        // performItemClick, given the adapter's view for position 0, goes through the same
        // item-click path as a tap on the first suggestion.
        suggestions.performItemClick(field.adapter.getView(0, null, suggestions), 0, 0)
        AppHost.idle()
    }

    /** The time-slot rows of the day on tab [day], once loaded. */
    private fun rows(meteo: MeteoFragment, day: Int): List<View> {
        val pager = meteo.view!!.findViewById<ViewPager>(R.id.pager)
        // The pager must have a page for the wanted day before currentItem can be set to it.
        assertTrue(AppHost.idleUntil { pager.adapter != null && pager.adapter!!.count > day })
        pager.currentItem = day
        var container: ViewGroup? = null
        assertTrue(AppHost.idleUntil {
            // The child fragment list can hold several day pages at once, so this day's page is
            // found by its POSITION_KEY argument and not by its order in the list.
            container = meteo.childFragmentManager.fragments.filterIsInstance<MeteoSingleDayFragment>()
                .firstOrNull { it.arguments!!.getInt(MeteoSingleDayFragment.POSITION_KEY) == day }
                ?.view?.findViewById(R.id.daily_forecast_container)
            // Elvis binds tighter than >, so a container not yet found counts as zero rows and the
            // wait goes on.
            container?.childCount ?: 0 > 0
        })
        return (0 until container!!.childCount).map { container!!.getChildAt(it) }
    }

    private fun assertIcon(icon: Int, row: View) {
        // Drawables decoded from the same resource are different objects but share one constant
        // state, so comparing constantState shows which resource an ImageView holds. Both the
        // row's inline icon and its detail icon must match.
        val expected = app.resources.getDrawable(icon, null).constantState
        assertEquals(expected, row.findViewById<ImageView>(R.id.img_meteo_inline).drawable.constantState)
        assertEquals(expected, row.findViewById<ImageView>(R.id.img_meteo).drawable.constantState)
    }

    /**
     * Drops the first earlier requests, leaving only those of the current test.
     */
    private fun requests() = TestRepApplication.server.requests().drop(earlier)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun shown(meteo: MeteoFragment, id: Int) = shown(meteo.view!!, id)

    private fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    companion object {
        /**
         * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. It is a Long, so a product such
         * as 2 * DAY stays out of Int arithmetic.
         */
        const val DAY = 24 * 3600 * 1000L
    }

    /** The host's Play services: the fused location provider answers with [deviceLocation]. */
    @Implements(FusedLocationProviderClient::class)
    class ShadowFusedLocationProviderClient {
        @Implementation
        fun getLastLocation(): Task<Location?> = Tasks.forResult(deviceLocation)
    }

    /** The host's geocoder: the address of any point is in [deviceLocality]. */
    @Implements(Geocoder::class)
    class ShadowDeviceGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.ITALY).apply { locality = deviceLocality })
    }
}
