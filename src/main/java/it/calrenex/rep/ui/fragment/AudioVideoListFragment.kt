/*
 * Shows one service's feed as a list that can be refreshed by swiping. getInstance stores the
 * Service in the arguments, and onCreateView reads it back, sets the header title, attaches a
 * paywall to the root view, builds the adapter with a click handler and starts the first load.
 * Each refresh fetches the cover JSON from the service's feedUrl and puts its zones into the
 * adapter's sections. Pull-to-refresh and login-status changes both run this same refresh.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.paywall.RepPaywallManager
import it.calrenex.rep.ui.adapter.AudioVideoListAdapter
import it.calrenex.rep.ui.fragment.base.BasePaywallFragment
import it.calrenex.rep.utils.ContentResolverUtils

public class AudioVideoListFragment : BasePaywallFragment() {
    var adapter: AudioVideoListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_personal_page, null)

        val bundle = arguments
        // If the key is missing, service keeps the value it already had. The stored value must be
        // a Service, because the cast throws otherwise.
        if (bundle != null && bundle.containsKey(SERVICE_KEY)) {
            service = bundle.getSerializable(SERVICE_KEY) as Service
        }

        setHeaderTitle(service?.name)

        activity?.let {
            // The paywall is attached only while the fragment has an activity. If there is none,
            // paywall and its message stay unset.
            paywall = RepPaywallManager(it, view as ViewGroup)
            paywall?.message = getString(R.string.rep_personalpage_paywall)
        }

        adapter = AudioVideoListAdapter(
            context!!,
            service,
            { item: Article, _: Int, _: View ->
                // Plain audio items are not opened from the list
                if (!AudioVideoListAdapter.checkIsAudio(item) || AudioVideoListAdapter.checkIsSerie(item)) {
                    // The context can be gone by the time a click happens, and then the item is
                    // not opened.
                    context?.let {
                        ContentResolverUtils.resolveContentUrl(it, service, item)
                    }
                }
            },
            fragmentManager
        )

        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)

        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh(view)
            }
        })

        // This is the first load. Without it, the list stays empty until the user swipes or the
        // login status changes.
        refresh(view)

        return view
    }

    override fun onLoginStatusChanged() {
        super.onLoginStatusChanged()
        // Refresh runs only once the view exists. A login change that arrives before onCreateView
        // does not reload anything.
        view?.let {
            refresh(it)
        }
    }

    private fun refresh(view: View) {
        // If service or its feedUrl is null, nothing loads and the spinner is never shown.
        service?.feedUrl?.let {
            view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true
            // context!! throws if the fragment is detached when a refresh starts.
            NetworkManager(context!!).getCoverJson(it) { feed ->
                feed?.let {
                    adapter?.sections = it.zones
                }
                // The spinner stops even when the feed is null. A null feed leaves the previous
                // sections in place.
                view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false

            }
        }
    }

    override fun isVisibleInPager() {
        super.isVisibleInPager()
        activity?.setTitle(service?.name)
    }

    companion object {
        /**
         * getInstance writes the Service under this key and onCreateView reads it back.
         */
        val SERVICE_KEY = "service_key"

        fun getInstance(service: Service): AudioVideoListFragment {
            val fragment = AudioVideoListFragment()
            // A newly built fragment has no arguments, so a Bundle is created before the Service
            // is stored.
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            return fragment
        }
    }
}
