/*
 * Base dialog fragment that uses a light DialogWhenLarge theme and, once its view exists, reports
 * the held service through WebTrekkUtils if the host is a BaseActivity. The subclasses shown set
 * service in onCreate, which runs before onViewCreated, so track sees it.
 */
package it.calrenex.rep.ui.fragment.profile

import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment

import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity

open class BaseDialogFragment : DialogFragment() {

    /**
     * While null, track does nothing; subclasses fill it from their arguments.
     */
    var service: Service? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DialogWhenLarge)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A detached fragment or a host that is not a BaseActivity skips tracking.
        activity?.let {
            if (it is BaseActivity) {
                track(it)
            }
        }
    }

    /**
     * Ids starting with "app." go to trackAction with a menu origin, e.g. "app.x"; a null id or
     * any other id goes to trackPageOpen with the Cubo section and the activity's fromOrigin.
     * resetFromOrigin runs after either branch, but not when service is null.
     */
    open fun track(activity: BaseActivity) {
        service?.let {
            if (it.trackingId != null) {
                if (it.trackingId!!.startsWith("app.")) {
                    WebTrekkUtils.trackAction(activity, service?.trackingId, fromOrigin = WebTrekkUtils.FromOrigin.fromMenu)
                } else {
                    WebTrekkUtils.trackPageOpen(activity, service, WebTrekkUtils.Section.Cubo, activity.fromOrigin)
                }
            } else {
                WebTrekkUtils.trackPageOpen(activity, service, WebTrekkUtils.Section.Cubo, activity.fromOrigin)
            }
            activity.resetFromOrigin()
        }
    }
}
