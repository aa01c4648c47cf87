/*
 * Shows the notification settings of one Service. onCreateView reads the Service from the
 * arguments set by getInstance and applies dark styling. It then asks PreferencesManager for the
 * remote config and builds the RitSettingsAdapter only inside that callback. Swipe-to-refresh and
 * login changes re-run refresh, which parses the service's "notificationsMap" param into the
 * adapter's items and stops the spinner.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.NotificationsMap
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.adapter.RitSettingsAdapter
import it.calrenex.rep.ui.fragment.base.BasePaywallFragment

class RitSettingsFragment : BasePaywallFragment() {

    var adapter: RitSettingsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val mainView = inflater.inflate(R.layout.fragment_personal_page, null)
        (activity as? BaseActivity)?.fromOrigin = WebTrekkUtils.FromOrigin.fromMenu
        inSection = WebTrekkUtils.Section.Rit

        arguments?.run {
            if (containsKey(SERVICE_KEY)) {
                service = getSerializable(SERVICE_KEY) as Service
            }
        }

        setHeaderTitle(service?.name)
        // The background is set on both the root view and the list so that no light area shows
        // through.
        if (service?.darkLayout == true) {
            context?.let {
                mainView.setBackgroundColor(ContextCompat.getColor(it, R.color.black))
                mainView.findViewById<RecyclerView>(R.id.list).setBackgroundColor(ContextCompat.getColor(it, R.color.black))
            }
        }

        context?.let {
            // The adapter only exists once this callback runs, so an earlier refresh finds it null
            // and only clears the spinner.
            PreferencesManager.getRemoteConfig(it) { remoteConfig ->
                adapter = RitSettingsAdapter(it, service, remoteConfig)

                // The adapter's darkLayout is changed only when the service gives a value.
                service?.darkLayout?.let {
                    adapter?.darkLayout = it
                }

                mainView.findViewById<RecyclerView>(R.id.list).adapter = adapter
                mainView.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
                mainView.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)
                mainView.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
                    refresh(mainView)
                }
                refresh(mainView)
            }
        }
        return mainView
    }

    override fun onLoginStatusChanged() {
        super.onLoginStatusChanged()
        view?.let { refresh(it) }
    }

    /**
     * Without a "notificationsMap" param the items are left untouched.
     */
    fun refresh(view: View) {
        service?.let {
            if (it.params?.containsKey("notificationsMap") == true) {
                // The untyped param is written back to JSON and read again with a TypeToken to get
                // a typed List<NotificationsMap>.
                val jsonTutorFormat = Gson().toJson(it.params?.get("notificationsMap"))
                val gson = Gson()
                val notificationsMaps = gson.fromJson<List<NotificationsMap>>(jsonTutorFormat, object : TypeToken<List<NotificationsMap>>() {}.type)
                adapter?.items = notificationsMaps
            }
        }
        // The spinner is cleared on every call, whether or not items were set.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
    }

    override fun isVisibleInPager() {
        super.isVisibleInPager()
        // When the page becomes visible in a pager, the activity title is set to the service name.
        activity?.title = service?.name
    }

    companion object {
        val SERVICE_KEY = "service_key"
        fun getInstance(service: Service): RitSettingsFragment {
            val fragment = RitSettingsFragment()
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            return fragment
        }
    }

}
