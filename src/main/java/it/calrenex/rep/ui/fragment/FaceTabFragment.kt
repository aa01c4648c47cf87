/*
 * Shows a row of service tabs at the bottom and swaps the child fragment in R.id.container when a
 * tab is touched. getInstance packs the services and an interstitial flag into the arguments.
 * onCreateView unpacks them and builds one tab view per service, storing each Service in its
 * view's tag. The shared click listener resolves a fragment through StoryboardResolverUtils only
 * when the tapped service differs from selectedService, then highlights the tab and commits the
 * fragment. It may also overlay an ad for tabs after the first, and it calls the child's
 * isVisibleInPager 200 ms later. isVisibleInPager, showStoryboard and the replace methods all
 * reuse that listener or open DetailActivity.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import it.calrenex.rep.R
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.utils.ArticleComposerUtils
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.StoryboardResolverUtils

import java.io.Serializable

class FaceTabFragment : BaseFragment() {
    /**
     * Root view inflated in onCreateView; the ad views advContainer, advView and close are looked
     * up through it.
     */
    var tabContainer: View? = null
    /**
     * Set from the callback given to PreferencesManager.getRemoteConfig; while it is null the
     * resolver receives null and no interstitial is composed.
     */
    var remoteConfig: RemoteConfig? = null
    /**
     * Tab views are added in this order, so showStoryboard uses an index into this list as a child
     * index of bottomNavigation.
     */
    val services = mutableListOf<Service>()
    /**
     * Last fragment committed by the listener; onResume calls isVisibleInPager on it again.
     */
    var detailFragment: Fragment? = null
    /**
     * Child index of the highlighted tab, starting at START_TAB; isVisibleInPager replays a click
     * on this index.
     */
    var selectedTab = START_TAB
    /**
     * Its tag is compared with the tapped service's tag, so repeated taps on the same tab do not
     * rebuild the fragment; null forces a rebuild.
     */
    var selectedService: Service? = null
    var showInterstitial = false
    /**
     * Becomes true only after a successfully loaded ad has stayed on screen for 5000 ms; failed
     * loads leave it false, so a later tab tries again.
     */
    var interstitialShown = false

    /**
     * Shared entry for tab touches, isVisibleInPager and showStoryboard; the view's tag must be a
     * Service or the cast throws.
     */
    val mOnNavigationItemSelectedListener =
        View.OnClickListener { item: View ->

            item.let {
                var selectedFragment: Fragment? = null
                val service = item.tag as Service

                activity?.title = service.name

                // Same tag as the current service leaves selectedFragment null, so highlighting
                // still updates but no transaction, ad or visibility call follows.
                if (selectedService?.tag != service.tag) {
                    selectedService = service
                    selectedFragment =
                        StoryboardResolverUtils.resolveFragmentForStoryboard(
                            service,
                            remoteConfig
                        )
                }

                // Marks only the children whose Service tag matches as pressed and selected, and
                // clears the rest; children without a Service tag are skipped. Tapping the third
                // tab sets selectedTab to 2.
                this@FaceTabFragment.view?.findViewById<LinearLayout>(R.id.bottomNavigation)?.let { ll ->
                    for (i in 0 until ll.childCount) {
                        ll.getChildAt(i).let { v ->
                            if (v.tag is Service) {
                                if ((v.tag as Service).tag == service.tag) {
                                    v.requestFocus()
                                    v.isPressed = true
                                    v.isSelected = true
                                    selectedTab = i
                                } else {
                                    v.isPressed = false
                                    v.isSelected = false
                                }
                            }
                        }
                    }
                }

                if (selectedFragment != null) {
                    // Before STARTED nothing is committed, yet selectedService is already updated,
                    // so the fragment is rebuilt only once selectedService is reset, as
                    // isVisibleInPager does.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        var systemUiVisibility: Int? =
                            null
                        var decorView: View? = null

                        // Saves the window's current system UI flags so they can be restored after
                        // the ad switches to fullscreen.
                        activity?.window?.decorView?.let { dv ->
                            systemUiVisibility = dv.systemUiVisibility
                            decorView = dv
                        }
                        // commitNow puts the new child in the container before the ad overlay and
                        // the delayed visibility call run.
                        childFragmentManager
                            .beginTransaction()
                            .replace(
                                R.id.container,
                                selectedFragment,
                                FRAGMENT_TAG
                            )
                            .commitNow()

                        // The interstitial path runs only for tabs after the first and only when
                        // the arguments enabled it.
                        if (selectedTab > 0) {
                            if(showInterstitial) {
                                remoteConfig?.config?.advertisingUnits?.interstitial?.googleMobileAds?.let {
                                    if(!interstitialShown) {
                                        // The ad is built into advContainer from the interstitial
                                        // unit and the service's advertising section; the listener
                                        // reports whether loading succeeded.
                                        GoogleMobileAdv.composeAdView(
                                            requireContext(),
                                            tabContainer?.findViewById(R.id.advContainer),
                                            it,
                                            service.advertisingSection,
                                            object : GoogleMobileAdv.AdvLoadListener {
                                                override fun onAdvLoaded(success: Boolean) {
                                                    // On success, advView is shown over a fullscreen
                                                    // window and torn down 5000 ms later, which restores
                                                    // the saved flags.
                                                    if (success) {
                                                        tabContainer?.findViewById<RelativeLayout?>(R.id.advView)
                                                            ?.visibility =
                                                            View.VISIBLE
                                                        decorView?.systemUiVisibility =
                                                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        Handler().postDelayed(
                                                            {
                                                                interstitialShown = true
                                                                // Any exception during teardown is swallowed so the
                                                                // delayed callback cannot crash the app.
                                                                try {
                                                                    tabContainer?.findViewById<RelativeLayout?>(
                                                                        R.id.advContainer
                                                                    )?.removeAllViews()
                                                                    tabContainer?.findViewById<RelativeLayout?>(
                                                                        R.id.advView
                                                                    )?.visibility =
                                                                        View.INVISIBLE
                                                                    decorView?.systemUiVisibility =
                                                                        systemUiVisibility!!
                                                                } catch (e: Exception) {
                                                                }
                                                            },
                                                            5000
                                                        )
                                                    } else {
                                                        tabContainer?.findViewById<RelativeLayout?>(
                                                            R.id.advView
                                                        )?.visibility = View.INVISIBLE
                                                    }
                                                }
                                            })
                                    }
                                }
                                // The close button runs the same teardown as the timer but does
                                // not set interstitialShown.
                                tabContainer?.findViewById<ImageView?>(R.id.close)?.let {
                                    it.setOnClickListener {
                                        try {
                                            tabContainer?.findViewById<RelativeLayout?>(R.id.advContainer)
                                                ?.removeAllViews()
                                            tabContainer?.findViewById<RelativeLayout?>(R.id.advView)?.visibility =
                                                View.INVISIBLE
                                            decorView?.systemUiVisibility = systemUiVisibility!!
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            }
                        }
                        detailFragment = selectedFragment
                        // The child's isVisibleInPager is deferred 200 ms on the current thread's
                        // looper instead of being called right after the commit.
                        Handler().postDelayed(
                            {
                                if (selectedFragment is BaseFragment) {
                                    selectedFragment.isVisibleInPager()
                                }
                            },
                            200
                        )
                    }
                }
            }
        }

    /**
     * Arguments are read first because the tab loop below needs services to be filled; then the
     * remote config is requested and one tab is inflated per service.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_face_tab, null)
        tabContainer = view

        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                service = it.getSerializable(SERVICE_KEY) as Service
                if (services.size > 1) services.sortBy { service -> service.tag }
            }
            // SERVICES_KEY replaces the whole list, so the tabs come only from it; getInstance
            // always puts this key.
            if (it.containsKey(SERVICES_KEY)) {
                services.clear()
                services.addAll((it.getSerializable(SERVICES_KEY) as List<Service>))
                if (services.size > 1) services.sortBy { service -> service.tag }
            }
            // Without the key, showInterstitial keeps its default of false.
            if (it.containsKey(SHOWINTERSTITIAL_KEY))  showInterstitial = it.getBoolean(SHOWINTERSTITIAL_KEY)
        }

        context?.let { PreferencesManager.getRemoteConfig(it) { config -> remoteConfig = config } }

        view.findViewById<LinearLayout>(R.id.bottomNavigation).let {
            // weightSum equals the service count and each child has width 0 and weight 1, so four
            // services get a quarter of the width each.
            it.weightSum = services.size.toFloat()

            services.forEach { service ->
                val childLayout = inflater.inflate(R.layout.bottom_navigation_item, null)

                val lp = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
                childLayout.findViewById<ImageView>(R.id.icon)
                    .setImageDrawable(service.iconSelector)
                childLayout.tag = service
                childLayout.layoutParams = lp
                // Selection fires on ACTION_DOWN, and returning true consumes every event, so no
                // regular click reaches the tab.
                childLayout.setOnTouchListener { view, m ->
                    when (m.action) {
                        MotionEvent.ACTION_DOWN ->
                            // Item selection
                            mOnNavigationItemSelectedListener.onClick(view)
                    }
                    return@setOnTouchListener true
                }

                view.findViewById<LinearLayout>(R.id.bottomNavigation).addView(childLayout)
            }
        }

        return view
    }

    /**
     * Clearing selectedService makes the replayed click on selectedTab rebuild the child even
     * though the tab is unchanged, so the content is refreshed each time this page becomes
     * visible. The player is then moved to the listing position.
     */
    override fun isVisibleInPager() {
        super.isVisibleInPager()

        activity?.title = selectedService?.name
        selectedService = null
        this.view?.let {
            mOnNavigationItemSelectedListener.onClick(
                it.findViewById<LinearLayout>(R.id.bottomNavigation).getChildAt(selectedTab)
            )
        }
        PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.LISTING)
    }

    /**
     * Forwards visibility to the current child so it can refresh after the host resumes.
     */
    override fun onResume() {
        super.onResume()

        if (detailFragment is BaseFragment) {
            (detailFragment as BaseFragment).isVisibleInPager()
        }
    }

    /**
     * Selects the tab of the last service with this storyboard; with no match indexOfLast gives -1
     * and nothing happens.
     */
    override fun showStoryboard(storyboard: Service.Storyboard) {
        services.indexOfLast { it.storyboard == storyboard }.let {
            if (it >= 0) {
                mOnNavigationItemSelectedListener.onClick(view?.findViewById<LinearLayout>(
                    R.id.bottomNavigation
                )?.getChildAt(it))
            }
        }
    }

    /**
     * Swaps the container content without touching selectedService, selectedTab or detailFragment,
     * so tab highlighting stays as it was.
     */
    fun replaceCurrentFragment(fragment: Fragment) {
        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.container,
                fragment,
                FRAGMENT_TAG
            )
            .commitNow()
        if (fragment is BaseFragment) {
            Handler().postDelayed({ fragment.isVisibleInPager() }, 200)
        }
    }

    /**
     * Opens the service in DetailActivity. A feed URL containing the fast-search marker (from
     * remote config, else the default string) is first fetched to find a series season; other URLs
     * go straight to the storyboard fallback.
     */
    fun replaceCurrentFragmentWithService(service: Service) {
        var addedFragment = false
        context?.let { c ->
            val feedUrl = service.feedUrl

            if (feedUrl?.contains(remoteConfig?.config?.fastSearchUrl ?: "fast_search2") == true) {
                // Marks that the network callback now decides the outcome, so the fallback below
                // is not also called.
                addedFragment = true
                NetworkManager(c).getFastSearchFeed(feedUrl) { fsFeed ->
                    fsFeed?.categories?.categoriesList?.firstOrNull { e -> e.clusterType == "series" }?.categoryDetail?.firstSeason?.let { fs ->
                        val seriesId = fs.categoryId.toString();
                        val categoryId = fs.categoryId.toString();
                        // The detail URL is built in two steps: the ids are added to the feed URL,
                        // then the season id, converted with toInt, is appended as a suffix.
                        val secondaryFeedUrl = ContentResolverUtils.addSerieIdAndCategoryInUrl(feedUrl, seriesId, categoryId)
                        val seasonId = fs.id.toInt().toString()
                        val suffixedSecondaryFeedUrl = ContentResolverUtils.getSeasonIdSuffix(secondaryFeedUrl, seasonId)
                        c.startActivity(
                            DetailActivity.composeMainDetailsExtra(
                                AudioVideoDetailFragment.getInstance(ArticleComposerUtils.createUrlArticle(suffixedSecondaryFeedUrl), service),
                                c
                            )
                        )
                    } ?: run {
                        replaceCurrentFragmentWithServiceFoldback(service, remoteConfig)
                    }
                }
            }
        }
        if(!addedFragment) {
            replaceCurrentFragmentWithServiceFoldback(service, remoteConfig)
        }
    }

    /**
     * Does nothing when the resolver returns null or there is no context.
     */
    fun replaceCurrentFragmentWithServiceFoldback(
        service: Service,
        remoteConfig: RemoteConfig?
    ) {
        StoryboardResolverUtils.resolveFragmentForStoryboard(service, remoteConfig)?.let {
            context?.apply {
                startActivity(
                    DetailActivity.composeMainDetailsExtra(
                        it,
                        context
                    )
                )
            }
        }
    }

    /**
     * Argument keys, the child fragment tag and the initial tab index.
     */
    companion object {
        val SERVICE_KEY = "service_key"
        val SERVICES_KEY = "services_key"
        val SHOWINTERSTITIAL_KEY = "showinterstitial_key"
        val FRAGMENT_TAG = "child_tab_fragment"

        val START_TAB = 0

        /**
         * services is cast to Serializable for the Bundle, so the list passed in must be a
         * Serializable implementation or the cast throws.
         */
        fun getInstance(service: Service, services: List<Service>, showInterstitial: Boolean): FaceTabFragment {
            return FaceTabFragment()
                .apply {
                    arguments = (arguments ?: Bundle())
                        .apply {
                            putSerializable(SERVICE_KEY, service)
                            putSerializable(SERVICES_KEY, services as Serializable)
                            putBoolean(SHOWINTERSTITIAL_KEY, showInterstitial)
                        }
                }
        }
    }
}
