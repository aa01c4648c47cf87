/*
 * Shows a personal page of sections behind a paywall, for a Service passed in the arguments.
 * onCreateView reads the Service, sets the tracking section, attaches the paywall to the root view
 * and connects an adapter whose taps resolve articles. refresh runs on creation, on
 * swipe-to-refresh and on login changes. It loads the feed and shows its sections at once. It then
 * fetches each section that has no block from a URL built from the service's sectionDetails
 * parameter and puts the result in its place. Finally it marks favourites using the parseFieldId
 * parameter.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.paywall.RepPaywallManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.adapter.PersonalPageAdapter
import it.calrenex.rep.ui.fragment.base.BasePaywallFragment
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.FavoritesUtils

class PersonalPageFragment : BasePaywallFragment() {

    var adapter: PersonalPageAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view: View = inflater.inflate(R.layout.fragment_personal_page, null)
        inSection = WebTrekkUtils.Section.Rep

        if (arguments != null && arguments!!.containsKey(SERVICE_KEY)) {
            service = arguments!!.getSerializable(SERVICE_KEY) as Service
        }
        setHeaderTitle(service?.name)

        if (activity != null) {
            // The paywall is given the inflated root cast to ViewGroup, so the layout's root must
            // be a ViewGroup; no paywall is created while the fragment has no activity.
            paywall = RepPaywallManager(activity!!, view as ViewGroup)
            paywall?.message = getString(R.string.rep_personalpage_paywall)
        }

        adapter = PersonalPageAdapter(context!!, { article ->
            if (context != null) {
                // Article taps are resolved against this page's service and tagged with the
                // favourites origin for tracking.
                ContentResolverUtils.resolveContentUrl(context!!, service, article, WebTrekkUtils.FromOrigin.fromPreferiti)
            }
        }, fragmentManager)
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener { refresh(view) }

        refresh(view)

        return view

    }

    /**
     * After a login change the page is reloaded, but only once a view exists.
     */
    override fun onLoginStatusChanged() {
        super.onLoginStatusChanged()
        view?.let {
            refresh(it)
        }
    }

    private fun refresh(view: View) {
        // Without a feedUrl nothing is fetched and the spinner is never started.
        service?.feedUrl?.let { contentsUrl ->
            view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true
            NetworkManager(context!!).getPersonalContents(contentsUrl, { feed ->
                if (feed != null) {
                    var feedUrl: String? = null
                    // The untyped sectionDetails value is turned into JSON and read back as a map;
                    // its "url" and "urlParams" entries are combined by Service.composeUrl into
                    // the per-section feed URL. Without sectionDetails, feedUrl stays null and no
                    // section is fetched on its own.
                    if (service?.params != null && service?.params?.containsKey("sectionDetails") == true) {
                        val gson = Gson()
                        val sectionDetails: HashMap<String, Any> = gson.fromJson(gson.toJson(service!!.params!!["sectionDetails"]), object : TypeToken<HashMap<String, Any>>() {}.type)
                        val url: String? = sectionDetails["url"] as String?
                        val params: HashMap<String, String>? = gson.fromJson(gson.toJson(sectionDetails["urlParams"]), object : TypeToken<HashMap<String, String>>() {}.type)
                        feedUrl = Service.composeUrl(url, params)
                    }

                    // The sections go to the adapter straight away, so the page shows before any
                    // per-section request returns.
                    feed.sections?.let { sections ->
                        adapter?.items = sections
                        // Sections without a block are loaded separately and replaced in place
                        sections.forEachIndexed { index, section ->
                            if (section.block == null && feedUrl != null) {
                                // Each section with no block gets its own request, and a section
                                // is skipped if the context is gone. A non-null reply replaces the
                                // section at the same index. Either way the whole list is passed
                                // to the adapter again, so several replies can arrive and update
                                // the list in any order.
                                NetworkManager(context ?: return@forEachIndexed).getPersonalContentsForSection(feedUrl, section.sectionId, { sec ->
                                    if (sec != null) {
                                        feed.sections!![index] = sec
                                    }
                                    feed.sections?.let { sect ->
                                        adapter?.items = sect
                                    }
                                })
                            }
                        }

                        service?.params?.let { params ->
                            val id = params["parseFieldId"]
                            // Favourites are looked up only when parseFieldId is a String; any
                            // other value leaves the adapter's favourites unchanged.
                            if (id != null && id is String) {
                                val favoritesList = FavoritesUtils.getArticleListFormFavorites(id)
                                adapter?.setFavorites(favoritesList)
                            }

                        }
                    }
                }
                // The spinner stops as soon as the main feed responds, even when the feed is null
                // and while per-section requests may still be pending.
                view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
            })
        }
    }

    override fun isVisibleInPager() {
        super.isVisibleInPager()
        // The activity title follows the service name whenever the pager shows this page.
        activity?.title = service?.name
    }


    companion object {
        val SERVICE_KEY = "service_key"

        /**
         * The Service is stored under SERVICE_KEY, where onCreateView expects to find it.
         */
        fun getInstance(service: Service): PersonalPageFragment {
            val instance = PersonalPageFragment()
            if (instance.arguments == null) {
                instance.arguments = Bundle()
            }
            instance.arguments!!.putSerializable(SERVICE_KEY, service)
            return instance
        }
    }
}
