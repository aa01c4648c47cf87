/*
 * Shows a dialog listing the subservices of the remote config's root service and, when one is
 * tapped inside a DetailActivity showing a MainFragment, records it as the saved face and moves
 * that fragment to it. onCreateView builds the adapter and its click handler but gives it no
 * items. onResume later fetches the config and fills the adapter, so the list is refilled on every
 * resume.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.adapter.CubeFacesSelectorAdapter
import it.calrenex.rep.ui.fragment.profile.BaseDialogFragment

class CubeFacesChooserFragment : BaseDialogFragment() {
    var adapter: CubeFacesSelectorAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Clears the window's default background so only the inflated layout is drawn.
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With a null parent, the root's layout parameters from XML are not applied.
        val view = inflater.inflate(R.layout.fragment_cube_faces, null)

        activity?.let { activity ->
            val context: Context = activity
            adapter = CubeFacesSelectorAdapter(context) { service, position ->
                when (activity) {
                    is DetailActivity -> {
                        val f = activity.fragment
                        if (f is MainFragment) {
                            // Adapter positions are one ahead of service indexes: position 1 selects
                            // service 0. The face is the serviceName entry with the service's label.
                            val pos = position - 1
                            // When no label matches, indexOfFirst gives -1, which is clamped to 0,
                            // so the first serviceName entry is saved and tracked.
                            val face = MainFragment.serviceName.indexOfFirst { it.label == service.name }.coerceAtLeast(0)
                            PreferencesManager.saveFace(context, face)
                            WebTrekkUtils.trackFaceTap(activity, WebTrekkUtils.Face.values()[face])
                            f.goToFace(pos)
                        }
                        // Any DetailActivity closes the dialog, even if its fragment is not a
                        // MainFragment; in other activities a tap does nothing and the dialog
                        // stays open.
                        dismiss()
                    }
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.list).adapter = adapter

        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        // The default LinearLayoutManager gives a vertical list.
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(activity)

        view.findViewById<ImageButton>(R.id.close).setOnClickListener { dismiss() }

        return view
    }

    override fun onResume() {
        super.onResume()
        activity?.let { activity ->
            PreferencesManager.getRemoteConfig(activity) { config ->
                val service = config.rootService
                // With no root service, the adapter keeps whatever items it already had.
                service?.let {
                    adapter?.items = config.getSubservicesForService(service)
                }
            }
        }
    }

    companion object {
        fun newInstance() = CubeFacesChooserFragment()
    }
}
