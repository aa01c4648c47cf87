/*
 * Shows the first issue returned by a service's issue feed and gives the user a way into that
 * service's external app. getInstance stores a Service in the fragment arguments, and onCreateView
 * reads it back into the inherited service field. onCreateView then sets the header to a logo or
 * the service name and fetches the issue list. Its callback fills the cover image and the date
 * label, while a shared click listener opens the external app or its store page. isVisibleInPager
 * later uses the same service to set the activity title.
 */
package it.calrenex.rep.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.Utils

class QuotidianoFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_quotidiano, null)

        // Puts this screen in the RPlus tracking section.
        inSection = WebTrekkUtils.Section.RPlus

        // The service is read only when the argument key exists, and the cast throws if the stored
        // value is not a Service.
        if (arguments?.containsKey(SERVICE_KEY) == true) {
            arguments?.let { bundle ->
                service = bundle.getSerializable(SERVICE_KEY) as Service
            }
        }

        // showLogo is compared with true, so a null flag falls back to showing the service name as
        // the title.
        service?.let { currentService ->
            if (currentService.showLogo == true) {
                setHeaderLogo(R.drawable.toolbar_rpiu_ext)
            } else {
                setHeaderTitle(currentService.name)
            }
        }

        // When the fragment has no context, neither the issue request nor the click listeners are
        // set up.
        context?.let { currentContext ->

            service?.let { current ->
                current.feedUrl?.let { url ->

                    NetworkManager(currentContext).getIssuesList(url) { response ->
                        try {
                            // A null response or an empty issue list leaves the cover and date at
                            // their layout defaults, and only the first issue is used.
                            response?.let { current ->
                                if (current.issues.size > 0) {
                                    val issue = current.issues[0]
                                    service?.let { currentService ->

                                        currentService.params?.let { params ->

                                            // The cover URL is a template filled with the issue id and the image size
                                            if (params.containsKey(COVER_IMAGE_KEY)) {
                                                // The cover takes three quarters of the display
                                                // width, with height at 1.4 times that width: a 1080
                                                // px wide display gives 810 by 1134.
                                                Utils.getDisplaySize(currentContext).let { size ->
                                                    val width = (size.x * 3) / 4
                                                    val height = (width.toDouble() * IMAGE_ASPECT_RATIO).toInt()

                                                    // Each placeholder is replaced as literal text, and
                                                    // a non-String template value throws here and is
                                                    // caught below.
                                                    val imageUrl = (params[COVER_IMAGE_KEY] as String)
                                                        .replace("[issueId]", issue.issueId)
                                                        .replace("[width]", width.toString())
                                                        .replace("[height]", height.toString())


                                                    RepApplication.glideApp.load(imageUrl).into(view.findViewById<ImageView>(R.id.image))
                                                }
                                            }

                                            // The date label is filled even when no cover template
                                            // is configured.
                                            val labelDate: RepTextView = view.findViewById(R.id.date)
                                            labelDate.text = issue.issueName

                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure in the callback, including the casts, is only printed,
                            // and the view stays as inflated.
                            e.printStackTrace()
                        }
                    }

                }
            }


            // Large displays read a separate parameter, so they can point at a different app id.
            val key = if (Utils.checkIfLargeDisplay(currentContext)) "externalAppId-large" else EXTERNAL_APP_ID_KEY

            service?.params?.let { params ->
                params[key]?.let { appId ->

                    // Opens the external app if installed, otherwise its store page
                    val listener: View.OnClickListener = View.OnClickListener {
                        WebTrekkUtils.trackRplusClick(currentContext)

                        // The app id is cast when the user taps, so a non-String value fails at
                        // that point.
                        if (Utils.checkAppIsInstalled(currentContext, appId as String)) {
                            Utils.openApp(currentContext, appId)
                        } else {
                            // When the app is missing, the Play Store details page for that app id
                            // is opened with ACTION_VIEW.
                            val defaultUri = "https://play.google.com/store/apps/details?id=" + appId

                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(defaultUri))
                            startActivity(intent)
                        }
                    }

                    // The button and the cover share one listener, and neither gets one when the
                    // parameter for the chosen key is absent.
                    view.findViewById<RepTextView>(R.id.button) .setOnClickListener(listener)
                    view.findViewById<ImageView>(R.id.image) .setOnClickListener(listener)
                }
            }

        }

        return view
    }

    override fun isVisibleInPager() {
        super.isVisibleInPager()

        activity?.let {
            it.title = service?.name
        }

        // Becoming the visible page also moves the player to its detail position.
        PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.DETAIL)
    }

    companion object {

        val SERVICE_KEY = "service_key"

        /**
         * Ratio of height to width used for the cover size.
         */
        val IMAGE_ASPECT_RATIO: Double = 1.4

        val COVER_IMAGE_KEY = "coverImageURLTemplate"
        val EXTERNAL_APP_ID_KEY = "externalAppId"
        val LAUNCH_BUTTON_TITLE_KEY = "launchButtonTitle"
        val PROMPT_KEY = "prompt"

        /**
         * Reuses any existing arguments bundle and adds the service under SERVICE_KEY, which
         * onCreateView reads back.
         */
        fun getInstance(service: Service): QuotidianoFragment {
            val fragment = QuotidianoFragment()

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
