/*
 * Shows a list of horoscope items for one Service. getInstance puts the Service into the
 * fragment's arguments, and onCreateView reads it back into the inherited service field.
 * onCreateView then sets the header title and bar colour, and connects an adapter whose item
 * clicks open a detail screen. refresh loads the horoscope once, when the view is created, and
 * gives the channel's items to the adapter.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.adapter.HoroscopeListAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment

class OroscopoFragment : BaseFragment() {

    var adapter: HoroscopeListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view: View = inflater.inflate(R.layout.fragment_horoscope_list, null)
        // When the fragment is not built through getInstance, service is left unchanged, and
        // refresh skips the network call if it is null.
        if (arguments != null && arguments!!.containsKey(SERVICE_KEY)) {
            service = arguments!!.getSerializable(SERVICE_KEY) as Service
        }
        setHeaderTitle(service?.name)

        context?.let { setColorBar(ContextCompat.getColor(it, R.color.r_bar)) }

        adapter = HoroscopeListAdapter(context!!, { item ->
            context?.let {
                // A tap wraps an OroscopoDetailFragment for the tapped item in an intent for
                // DetailActivity.
                val intent = DetailActivity.composeMainDetailsExtra(OroscopoDetailFragment.getInstance(item), it)
                startActivity(intent)
            }
        })
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)

        refresh(view)

        return view
    }

    private fun refresh(view: View) {
        if (context != null && service != null) {
            NetworkManager(context!!).getHoroscope(service!!, { config ->
                config?.channel?.items?.let {
                    // The loaded items replace the adapter's list; a null config, channel or items
                    // list leaves the current list as it is.
                    adapter?.items = it.toList()
                }
            })
        }
    }

    override fun checkIsInPager(): Boolean {
        return false
    }

    companion object {
        val SERVICE_KEY = "service_key"

        /**
         * Arguments must carry the Service under SERVICE_KEY, because onCreateView looks for it
         * there.
         */
        fun getInstance(service: Service): OroscopoFragment {
            val instance = OroscopoFragment()
            if (instance.arguments == null) {
                instance.arguments = Bundle()
            }
            instance.arguments!!.putSerializable(SERVICE_KEY, service)
            return instance
        }
    }
}
