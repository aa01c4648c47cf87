/*
 * Shows the sub-services of one Service, taken from the arguments that getInstance stores.
 * onCreateView reads the Service and an optional RemoteConfig, then picks dark or light styling
 * and the tracking section. It wires a SettingsAdapter into the RecyclerView and ends by calling
 * refresh. refresh fills the adapter from the RemoteConfig first and, when the service has a feed
 * URL, again from the categories that NetworkManager returns. Tapping an item either hands the
 * service to an enclosing FaceTabFragment or opens it in a DetailActivity.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.fastsearch.Categories
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.adapter.SettingsAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.utils.StoryboardResolverUtils

class RitSectionListFragment : BaseFragment() {

    var remoteConfig: RemoteConfig? = null
    var adapter: SettingsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val mainView = inflater.inflate(R.layout.fragment_section_list, null)

        // A missing key leaves the inherited service or the remoteConfig as it was, so without a
        // Service argument the title, styling and list all fall back to their null paths.
        arguments?.run {
            if (containsKey(SERVICE_KEY)) {
                service = getSerializable(SERVICE_KEY) as Service
            }

            if (containsKey(REMOTECONFIG_KEY)) {
                remoteConfig = getSerializable(REMOTECONFIG_KEY) as RemoteConfig
            }
        }

        // A null service counts as a light layout.
        val isDarkMode = service?.darkLayout ?: false

        if (isDarkMode) {
            context?.let { mainView.setBackgroundResource(R.color.black) }
        }

        inSection = when (isDarkMode) {
            true -> WebTrekkUtils.Section.RTv
            else -> WebTrekkUtils.Section.Rit
        }


        // Inside a FaceTabFragment the enclosing tab shows the toolbar instead
        val parent = this.parentFragment?.parentFragment
        mainView.findViewById<View>(R.id.toolbar).visibility = if (parent is FaceTabFragment) View.GONE else View.VISIBLE

        // The header title is only set when the toolbar above is visible.
        if (parent !is FaceTabFragment) {
            setHeaderTitle(service?.name)
        }

        // The grandparent is looked up again on every tap rather than captured here, so the tap
        // follows whatever encloses the fragment at that moment.
        adapter = SettingsAdapter(context!!, isDarkMode) { service ->
            val parentFragment = this.parentFragment?.parentFragment
            if (parentFragment is FaceTabFragment) {
                parentFragment.replaceCurrentFragmentWithService(service)
            } else {
                // When the resolver returns null, the tap does nothing.
                val fragment = StoryboardResolverUtils.resolveFragmentForStoryboard(service, remoteConfig)
                if (fragment != null) {
                    val i = DetailActivity.composeMainDetailsExtra(fragment, context)
                    // The extra tags the detail screen as opened from the menu.
                    i.putExtra("from_key", WebTrekkUtils.FromOrigin.fromMenu)
                    context?.startActivity(i)
                }
            }
        }

        // Light mode keeps the default divider; dark mode swaps in divider_dark only when that
        // drawable resolves.
        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        if (isDarkMode) {
            context?.let {
                ContextCompat.getDrawable(it, R.drawable.divider_dark)?.let { drawable -> dividerItemDecoration.setDrawable(drawable) }
            }
        }

        mainView.findViewById<RecyclerView>(R.id.list).addItemDecoration(dividerItemDecoration)
        mainView.findViewById<RecyclerView>(R.id.list).adapter = adapter
        mainView.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        mainView.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)

        refresh(mainView)
        return mainView
    }

    /**
     * The two sources run in order: the RemoteConfig subservices are shown first, then any
     * categories delivered by NetworkManager replace them.
     */
    private fun refresh(view: View) {
        service?.let { service ->
            remoteConfig?.getSubservicesForService(service)?.let {
                adapter?.items = it
            }
        }

        service?.let {
            it.feedUrl?.let { feed ->
                context?.let {
                    NetworkManager(it).getFastSearchCategories(feed) { categories: Categories? ->
                        categories?.let {
                            adapter?.items = it.services
                        }
                    }
                }
            }
        }
    }


    companion object {
        val SERVICE_KEY = "service_key"
        val REMOTECONFIG_KEY = "remoteconfig_key"
        /**
         * When remoteconfig is null its key is not stored, so the fragment's remoteConfig stays
         * null and refresh shows only the feed categories.
         */
        fun getInstance(service: Service, remoteconfig: RemoteConfig?): RitSectionListFragment {
            val fragment = RitSectionListFragment()
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            remoteconfig?.let {
                fragment.arguments!!.putSerializable(REMOTECONFIG_KEY, it)
            }
            return fragment
        }
    }

}
