/*
 * Shows a horizontally swiped cube of service pages, built from the root service's subservices in
 * the remote configuration. onCreate reads the face, page and extra arguments. onCreateView then
 * either sends the user to onboarding or loads the configuration asynchronously. Once the
 * configuration is loaded, configureCubeFaces sets the adapter, the start page and the page
 * listener. The adapter's getItem needs remoteConfig to be set first, which is why the adapter is
 * only attached inside the configuration callback. Page changes notify the visible BaseFragment
 * child and record which face is shown.
 */
package it.calrenex.rep.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.iubenda.iab.IubendaCMP

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BasePaywallActivity
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.activity.OnBoardingGuideActivity
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.transform.CubeTransformer
import it.calrenex.rep.utils.StoryboardResolverUtils

import kotlinx.android.synthetic.main.activity_main.*

class MainFragment : Fragment() {

    var remoteConfig: RemoteConfig? = null
    var face: Face? = null
    var openPage: OpenPage? = null
    var extra: String? = null

    // Recomputed on each access from remoteConfig. It yields an empty list while the configuration
    // or its root service is still null.
    val servicesForCubeFaces: List<Service>
        get() {
            val list: List<Service> = ArrayList()
            remoteConfig?.rootService?.let { rootService ->
                return remoteConfig!!.getSubservicesForService(rootService)
            }
            return list
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The string must equal a Face constant name such as "RepTv", because valueOf throws for
        // any other value.
        arguments?.getString(FACE)?.let {
            face = Face.valueOf(it)
        }
        arguments?.getSerializable(OPENPAGE)?.let {
            openPage = it as OpenPage
        }
        arguments?.getString(EXTRA)?.let {
            extra = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.activity_main, null)
        context?.let { context ->
            if (PreferencesManager.getOnBoarding(context)) {
                gotoOnBoarding()
            } else {
                intializeCubeFaces()
            }
        }
        activity?.let { activity ->
            if (openPage != null) {
                when (openPage!!) {
                    OpenPage.Paywal -> {
                        // The paywall needs the extra argument as its offer plan and is skipped
                        // without it.
                        extra?.let { offerPlan ->
                            val baseActivity = activity as? BasePaywallActivity
                            baseActivity?.showPaywall(offerPlan, null)
                        }
                    }
                    OpenPage.LoginPage -> {
                        val baseActivity = activity as? BasePaywallActivity
                        baseActivity?.showLogin()

                    }
                    else -> { }
                }
            }
            // The consent request and rating check run on every view creation, whether or not a
            // page was requested.
            IubendaCMP.askConsent(context)
            RepApplication.instance.ratingCheck(activity)
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Registers this fragment with the hosting DetailActivity when it is not nested
        activity?.let {
            if (it is DetailActivity  && parentFragment == null) {
                val detailActivity = it
                detailActivity.setFragment(this)
            }
        }
    }

    private fun gotoOnBoarding() {
        activity?.let {
            startActivity(Intent(it, OnBoardingGuideActivity::class.java))
            it.finish()
        }
    }

    // The callback stores the result before configuring, so getItem can dereference remoteConfig.
    fun intializeCubeFaces() {
        context?.let { context ->
            PreferencesManager.getRemoteConfig(context) { result ->
                remoteConfig = result
                configureCubeFaces()
            }
        }
    }

    fun configureCubeFaces() {
        context?.let { context ->
            val serviceList = servicesForCubeFaces
            // The adapter repeats the services LOOPS_COUNT times to emulate infinite swiping
            val pagerAdapter = CubeFacePagerAdapter(serviceList, childFragmentManager)
            pager.setPageTransformer(false, CubeTransformer())
            pager.adapter = pagerAdapter

            // Starts from the stored face index into serviceName; a face argument overrides it,
            // for example Face.RepTv gives index 2.
            var currentService = PreferencesManager.getFace(context)
            var storyboard: Service.Storyboard? = null
            face?.let { face ->
                currentService = serviceName.indexOf(face)
                openPage?.let {
                    when (it) {
                        OpenPage.PersonalPage -> {
                            storyboard = Service.Storyboard.PersonalPage
                            // Clearing openPage keeps the storyboard from opening again if the
                            // cube is configured later.
                            openPage = null
                        }
                        OpenPage.AudioVideo -> {
                            storyboard = Service.Storyboard.RepAudioVideo
                            openPage = null
                        }
                        else -> { }
                    }
                }
            }

            // This shadows the face property and holds the index in serviceList whose name matches
            // the chosen label. It stays 0 when nothing matches or the index is negative.
            var face = 0
            if (currentService >= 0) {
                serviceList.forEachIndexed { ind, service ->
                    if (service.name == serviceName[currentService].label) {
                        face = ind
                    }
                }
            }

            // This starts in the middle of the repeated range so the user can swipe both ways.
            // With 4 services there are 40 pages; the middle is 20 and face 2 gives item 22, and
            // 22 % 4 = 2 selects the same service because the offset is always a multiple of the
            // size.
            pager.setCurrentItem(face + (servicesForCubeFaces.size * LOOPS_COUNT) / 2, false)
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

                override fun onPageSelected(position: Int) {
                    // FragmentPagerAdapter tags its fragments as "android:switcher:" plus the view
                    // id and the item position, which is how the shown page's fragment is found.
                    val fragment = childFragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.currentItem)
                    if (fragment is BaseFragment) {
                        fragment.isVisibleInPager()
                    }
                    trackCurrentFaceShift()
                }

                override fun onPageScrollStateChanged(state: Int) { }
            })

            // Await a bit and then show storyboard, if any
            Handler().postDelayed(Runnable {
                // Any exception is ignored, so a failure here only skips the visibility call and
                // the storyboard.
                try {
                    val fragment = childFragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.currentItem)
                    if (fragment is BaseFragment) {
                        fragment.isVisibleInPager()
                        storyboard?.let { fragment.showStoryboard(it) }
                    }
                } catch (e: Exception) { }
            }, 400)
        }
    }

    // The position is an index into the services list, offset into the middle copy and scrolled
    // with animation. This requires the view to exist.
    fun goToFace(position: Int) {
        val pager = view!!.findViewById<ViewPager>(R.id.pager)
        pager.setCurrentItem(position +  ((servicesForCubeFaces.size * LOOPS_COUNT) / 2), true)
    }

    fun trackCurrentFaceShift() {
        val serviceList = servicesForCubeFaces
        // This stays 0 when the list is empty or no label matches, so Rit is tracked in that case.
        var trackedFace = 0
        for (i in 0 until serviceName.size) {
            // The page position modulo the service count picks the shown service, which is then
            // matched to an entry in serviceName by label.
            if (serviceList.isNotEmpty() && serviceList[pager.currentItem % serviceList.size].name == serviceName[i].label) {
                trackedFace = i
            }
        }
        context?.let { context ->
            WebTrekkUtils.trackFaceShift(context, WebTrekkUtils.Face.values()[trackedFace])
        }
    }

    inner class CubeFacePagerAdapter (
        val services: List<Service>,
        fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            // Zero services give zero pages, so getItem is never asked for an item.
            return services.size * LOOPS_COUNT
        }

        override fun getItem(i: Int): Fragment {
            // The modulo maps every repeated position back to a service; with 4 services, position
            // 22 is service 2.
            val service = services[i % services.size]
            // This throws if the configuration is not loaded or the resolver returns null for the
            // service.
            return StoryboardResolverUtils.resolveFragmentForStoryboard(service, remoteConfig!!)!!
        }

    }

    companion object {
        const val FACE = "r_face"
        const val OPENPAGE = "r_page"
        const val EXTRA = "r_extra"
        private const val LOOPS_COUNT = 10

        /**
         * The order here defines the face indices stored by PreferencesManager and used for
         * tracking.
         */
        val serviceName = listOf(Face.Rit, Face.Rep, Face.RepTv, Face.Edicola)

        /**
         * Always returns the fragment with a non-null arguments bundle so the overload below can
         * fill it.
         */
        fun getInstance(): Fragment {
            val mainFragment = MainFragment()
            if (mainFragment.arguments == null)
                mainFragment.arguments = Bundle()

            return mainFragment
        }

        fun getInstance(face: String?, openPage: OpenPage?, extra: String?): Fragment {
            val mainFragment = getInstance()

            // Only non-null values are written, so onCreate keeps its defaults for the missing
            // ones.
            val args: Bundle = mainFragment.arguments?: Bundle()
            if (face != null) {
                args.putString(FACE, face)
            }
            if (openPage != null) {
                args.putSerializable(OPENPAGE, openPage)
            }
            if (extra != null) {
                args.putString(EXTRA, extra)
            }

            return mainFragment
        }

        /**
         * The label is compared with Service.name to find a face's page.
         */
        enum class Face(val label: String) {
            Rit("Calrenex-it"),
            Rep("Rep"),
            RepTv("RepTV"),
            Edicola("In Edicola")
        }

        enum class OpenPage {
            PersonalPage,
            LoginPage,
            Paywal,
            AudioVideo
        }
    }
}
