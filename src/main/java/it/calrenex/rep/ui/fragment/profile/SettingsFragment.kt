/*
 * Shows the app's settings as a list and routes a tap on each entry to the screen or action that
 * its service type needs. onCreate reads the settings service from the stored remote config into
 * the service field. onCreateView builds the SettingsAdapter with a click handler and wires it to
 * the list. onResume refills the adapter with the user's profile followed by the filtered
 * subservices. Some types open another app or activity, while others pass a new DialogFragment to
 * segueListener, which the host must set before taps have any effect.
 */
package it.calrenex.rep.ui.fragment.profile

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.iubenda.iab.IubendaCMP
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.OnBoardingActivity
import it.calrenex.rep.ui.activity.OnBoardingChooseActivity
import it.calrenex.rep.ui.adapter.SettingsAdapter
import kotlinx.android.synthetic.main.fragment_profilo.view.*

/**
 * This Fragment shows the app's settings organized in different services defined in the remote config
 */
class SettingsFragment : BaseDialogFragment() {


    // Stays null until onCreateView creates it, so the safe calls in onResume do nothing for a
    // fragment whose view was never built.
    var adapter: SettingsAdapter? = null

    /**
     * This field will be used to notify the parent Activity once an item has been clicked
     * and it might require more user interaction
     */
    var segueListener: ((DialogFragment) -> Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DialogWhenLarge)
        // With no context attached, service is left unassigned.
        context?.let { context ->
            service = PreferencesManager.getRemoteConfig(context).settingsService
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // A transparent window background lets only the inflated layout be drawn when the dialog
        // style is used.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.fragment_profilo, null)

        activity?.apply {
            // Each tap is ignored unless a user is logged in and segueListener is set, even for
            // types such as mail or tutorial that never call the listener.
            adapter = SettingsAdapter(this) { service ->
                val user = RepApplication.instance.loggedInUser
                if (user != null) {
                    segueListener?.let { segueListener ->
                        when (service.type) {
                            Service.Type.support, Service.Type.mail  -> {
                                WebTrekkUtils.trackAction(this, service.trackingId, fromOrigin = WebTrekkUtils.FromOrigin.fromMenu)
                                service.feedUrl?.let {
                                    val correctedUrl = if (it.startsWith("mailto://")) {
                                        // fix a malformed mailto scheme
                                        it.replace("mailto://", "mailto:")
                                    }  else {
                                        it
                                    }
                                    val mailIntent = Intent(Intent.ACTION_VIEW, Uri.parse(correctedUrl))
                                    // If the direct start throws, it retries through a chooser; a
                                    // second failure is swallowed, so the tap then has no visible
                                    // effect.
                                    try {
                                        this@SettingsFragment.startActivity(mailIntent)
                                    } catch (e: Exception) {
                                        // No app handles the link: the system chooser tells the user so.
                                        try {
                                            this@SettingsFragment.startActivity(Intent.createChooser(mailIntent, null))
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            }
                            // The feed URL has its auth parameters filled in for the current user
                            // before the web fragment receives it; a null feedUrl makes the tap a
                            // no-op.
                            Service.Type.profile, Service.Type.info -> {
                                service.feedUrl?.let { feedUrl ->
                                    segueListener(ProfiloWebFragment.newInstance(AuthInterceptor.replaceAuthParamsInUrl(this, feedUrl, user), service))
                                }
                            }
                            Service.Type.purchase -> {
                                segueListener(ProductPurchaseFragment.newInstance(service))
                            }
                            Service.Type.tutorial -> {
                                val intent = Intent(this, OnBoardingActivity::class.java)
                                intent.putExtra(OnBoardingActivity.FROM_SETTINGS, true)
                                this@SettingsFragment.startActivity(intent)
                                // The host activity is closed after the onboarding activity
                                // starts, and the FROM_SETTINGS extra tells that activity it was
                                // opened from here.
                                finish()
                            }
                            Service.Type.parameter -> {
                                segueListener(PropertyDefinitionFragment.newInstance(service))
                            }
                            Service.Type.textSize -> {
                                segueListener(TextSizeFragment.newInstance(service))
                            }
                            Service.Type.firstPage -> {
                                // This reuses the OnBoardingActivity.FROM_SETTINGS key for the
                                // choose activity, then finishes the host the same way as the
                                // tutorial case.
                                val intent = Intent(this, OnBoardingChooseActivity::class.java)
                                intent.putExtra(OnBoardingActivity.FROM_SETTINGS, true)
                                this@SettingsFragment.startActivity(intent)
                                finish()
                            }
                            Service.Type.info_iubenda -> {
                                // Opens the consent editor without going through segueListener.
                                IubendaCMP.editConsent(context)
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
        // The shared profile header is reused with its title set to the settings string and its
        // account button, rep button and color bar hidden; the bar still gets its color.
        view.titleHeaderMain.text = RepApplication.instance.getString(R.string.settings)
        view.buttonAccountMain.visibility = View.INVISIBLE
        view.buttonRepMain.visibility = View.INVISIBLE
        view.colorbar.visibility = View.INVISIBLE
        view.colorbar.setBackgroundColor(ContextCompat.getColor(RepApplication.instance, R.color.rit_bar))

        view.list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        view.list.adapter = adapter
        view.list.setHasFixedSize(true)
        view.list.layoutManager = LinearLayoutManager(activity)

        return view
    }


    override fun onResume() {
        super.onResume()

        val user = RepApplication.instance.loggedInUser

        // The list order is the profile first, when the user has one, then the settings
        // subservices.
        val items = ArrayList<Any>()
        user?.profile?.let { profile ->
            items.add(profile)
        }

        activity?.let {
            // The callback sets the adapter's items again once the config is available; both
            // assignments pass the same list object, so the later one shows the profile plus the
            // subservices.
            PreferencesManager.getRemoteConfig(it, { config ->
                config.settingsService?.let { service ->
                    val subservices = ArrayList<Service>()
                    config.getSubservicesForService(service).forEach { service ->
                        when (service.type) {
                            Service.Type.profile, Service.Type.info -> {
                                // Profile and info entries appear only when checkCondition accepts
                                // the current user; every other type is always listed.
                                if (service.checkCondition(RepApplication.instance.loggedInUser)) {
                                    subservices.add(service)
                                }
                            }
                            else -> {
                                subservices.add(service)
                            }
                        }
                    }
                    items.addAll(subservices)
                    adapter?.items = items
                }

            })
        }

        // This shows at least the profile at once, whether or not the config callback has run yet.
        adapter?.items = items
    }

    companion object {


        /**
         * Creates a new instance of SettingsFragment
         */
        fun newInstance(): SettingsFragment {
            // No arguments are stored, so the fragment's state comes from the config and user at
            // creation time.
            val fragment = SettingsFragment()
            return fragment
        }
    }
}
