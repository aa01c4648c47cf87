/*
 * Shows a match's live details and commentary in a pull-to-refresh list and keeps them updated on
 * a timer while the fragment is resumed. onResume posts liveRunnable on liveHandler; each run
 * calls requestUpdate, which fetches the detail, sets the adapter header and records the match in
 * partita. From partita's state it decides whether to schedule further runs, and 200 ms after each
 * detail response it fetches the commentary. The fields partita, liveHandler and swipe are shared
 * between the runnable and the network callbacks, and onPause removes pending runs of
 * liveRunnable.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.model.sport.DettaglioPartita
import it.calrenex.rep.model.sport.LiveStatus
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.ui.adapter.SportLiveAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment
import java.util.Date

open class SportLiveFragment : BaseFragment() {
    var detailUrl: String? = null
    var liveUrl: String? = null

    var adapter: SportLiveAdapter? = null
    var swipe: androidx.swiperefreshlayout.widget.SwipeRefreshLayout? = null
    var partita: DettaglioPartita? = null

    // Keeps polling while the match is live or still unknown
    var liveRunnable = Runnable {
        requestUpdate()
        if (partita != null) {
            if (partita!!.stato != LiveStatus.Live) {
                return@Runnable
            }
        }
        loopUpdateLive()
    }
    var liveHandler = Handler()

    companion object {
        val DETAIL_URL = "detail_url"
        val LIVE_URL = "live_url"

        // Polling interval in milliseconds, one minute.
        val UPDATE_INDERVAL = 60000L
        fun getInstance(detailUrl: String, liveUrl: String): androidx.fragment.app.Fragment {
            val frag = SportLiveFragment()
            // A newly built fragment has no arguments, so a Bundle is created before the two URLs
            // are stored.
            if (frag.arguments == null) {
                frag.arguments = Bundle()
            }
            frag.arguments!!.putString(DETAIL_URL, detailUrl)
            frag.arguments!!.putString(LIVE_URL, liveUrl)

            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.fragment_sport_live, null)

        // Either URL may be missing; requestUpdate or requestLiveCommentary then does nothing.
        arguments?.apply {
            if (containsKey(DETAIL_URL)) {
                detailUrl = getString(DETAIL_URL)
            }
            if (containsKey(LIVE_URL)) {
                liveUrl = getString(LIVE_URL)
            }
        }

        context?.apply {
            setColorBar(ContextCompat.getColor(this, R.color.r_bar))
            setHeaderTitle(getString(R.string.live_sport_title))
        }

        adapter = SportLiveAdapter(context!!)

        v.findViewById<RecyclerView>(R.id.list).adapter = adapter

        v.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        v.findViewById<RecyclerView>(R.id.list).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)

        swipe = v.findViewById(R.id.swipe)
        // A manual refresh goes through the same path as a timed poll, so it also fetches the
        // commentary and may schedule further polls.
        v.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            requestUpdate()
        }

        return v
    }

    override fun onResume() {
        super.onResume()

        // The first poll runs 300 ms after each resume.
        liveHandler.postDelayed(liveRunnable, 300)
    }

    override fun onPause() {
        super.onPause()

        liveHandler?.removeCallbacks(liveRunnable)
    }

    fun loopUpdateLive() {
        // Each call schedules exactly one further run; the runnable calls this again to keep the
        // loop going.
        liveHandler.postDelayed(liveRunnable, UPDATE_INDERVAL)
    }

    fun requestUpdate() {
        // Without a context or a detail URL, nothing is requested and the spinner is left
        // unchanged.
        context?.let { c ->
            detailUrl?.let { dUrl ->
                swipe?.apply { isRefreshing = true }
                NetworkManager(c).getLiveDetail(dUrl) { s ->
                    swipe?.apply { isRefreshing = false }
                    // A null response leaves the header and partita untouched, but the commentary
                    // is still requested below.
                    if (adapter != null && s != null) {
                        adapter!!.header = s

                        // Start polling when a match not yet followed (or scheduled) has just gone live
                        var needsCall = false
                        if (s.partita != null) {
                            if (partita == null || partita!!.stato == LiveStatus.Next) {
                                if (s.partita!!.stato == LiveStatus.Live) {
                                    needsCall = true
                                }
                            }
                        }

                        // A response without a match clears partita, which lets the runnable keep
                        // looping.
                        partita = s.partita
                        partita?.apply {
                            if (stato != null) {
                                // A finished match cancels every pending run of liveRunnable.
                                if (stato == LiveStatus.Played) {
                                    liveHandler?.removeCallbacks(liveRunnable)
                                }
                                // A scheduled match is checked again at its start time, but never
                                // sooner than one interval: an event five minutes away gives
                                // 300000 ms, while one 30 seconds away or already past gives 60000
                                // ms.
                                if (stato == LiveStatus.Next) {
                                    partita?.istanteEvento?.let {
                                        var diffMs = it.time - Date().time
                                        if (diffMs < UPDATE_INDERVAL) {
                                            diffMs = UPDATE_INDERVAL
                                        }
                                        liveHandler?.postDelayed(liveRunnable, diffMs)
                                    }
                                }
                                if (needsCall) {
                                    liveHandler.postDelayed(liveRunnable, UPDATE_INDERVAL)
                                }
                            }
                        }
                    }

                    // This local Handler shadows the field, so the commentary request is posted
                    // separately from liveRunnable.
                    val liveHandler = Handler()
                    liveHandler.postDelayed({
                        requestLiveCommentary()
                    }, 200)
                }
            }
        }
    }

    /**
     * Like requestUpdate, this needs a context and a live URL; the response replaces the adapter's
     * commentary even when it is null.
     */
    fun requestLiveCommentary() {
        context?.let { c ->
            liveUrl?.let { lUrl ->
                swipe?.apply { isRefreshing = true }
                NetworkManager(c).getLiveCommentary(lUrl) { s ->
                    swipe?.apply { isRefreshing = false }
                    adapter?.apply {
                        commentary = s
                    }
                }
            }
        }
    }
}
