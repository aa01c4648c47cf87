/*
 * Shows a paywall-gated, pull-to-refresh list of topics for one service. The Service comes from
 * the fragment arguments set by getInstance, and onCreateView builds a paywall manager over the
 * view container. It then attaches a RepSettingsAdapter to the RecyclerView and runs the first
 * refresh. The same refresh runs on swipe and on login changes. It asks the base class whether the
 * paywall applies, then loads topics from the service feed into the adapter while driving the
 * swipe spinner.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.paywall.RepPaywallManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.adapter.RepSettingsAdapter
import it.calrenex.rep.ui.fragment.base.BasePaywallFragment

class RepSettingsFragment : BasePaywallFragment() {

    /**
     * Kept so the network callback can replace the adapter's items.
     */
    var adapter: RepSettingsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_personal_page, null)

        inSection = WebTrekkUtils.Section.Rep

        // The cast throws if the value stored under the key is not a Service.
        if (arguments?.containsKey(SERVICE_KEY) == true) {
            arguments?.let { bundle ->
                service = bundle.getSerializable(SERVICE_KEY) as Service
            }
        }

        setHeaderTitle(service?.name)

        activity?.let { currentActivity ->
            paywall = RepPaywallManager(currentActivity, view.findViewById<RelativeLayout>(R.id.viewContainer) as ViewGroup)
            paywall?.message = getString(R.string.rep_settings_paywall)
        }

        adapter = RepSettingsAdapter(this.context!!, service, fragmentManager)
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter

        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)

        // Swiping runs the same refresh as the first load.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            refresh(view)
        }

        refresh(view)

        return view
    }

    /**
     * When the view does not exist yet, a login change triggers no reload.
     */
    override fun onLoginStatusChanged() {
        super.onLoginStatusChanged()

        view?.let {
            refresh(it)
        }
    }

    // Reloads the topics unless the paywall has to be shown
    private fun refresh(view: View) {
        // When the paywall should show, no request is made and the spinner is not started.
        if (!checkIfPaywallShouldShow()) {

            // A service without a feed URL leaves the list empty and the spinner idle.
            service?.feedUrl?.let { feedUrl ->

                view.findViewById<SwipeRefreshLayout>(R.id.swipe).let {
                    it.isRefreshing = true
                }

                NetworkManager(this.context!!).getTopicsList(feedUrl) { items ->

                    items?.let { adapter?.items = it }

                    view.findViewById<SwipeRefreshLayout>(R.id.swipe).let {
                        it.isRefreshing = false
                    }
                }
            }
        }
    }

    override fun isVisibleInPager() {
        super.isVisibleInPager()

        activity?.let {
            it.title = service?.name
        }
    }

    companion object {

        val SERVICE_KEY = "service_key"

        /**
         * Reuses any existing arguments bundle and stores the service under SERVICE_KEY for
         * onCreateView.
         */
        fun getInstance(service: Service): RepSettingsFragment {
            val fragment = RepSettingsFragment()

            var bundle = fragment.arguments

            if (bundle === null) {
                bundle = Bundle()
                fragment.arguments = bundle
            }

            bundle.putSerializable(SERVICE_KEY, service)

            return fragment
        }
    }
}
