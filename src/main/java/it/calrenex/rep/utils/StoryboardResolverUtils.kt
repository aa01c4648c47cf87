/*
 * Maps a Service's storyboard to the fragment that displays it. Most storyboards just pass the
 * service to that fragment's factory, and a few also pass the remote config. The Tab storyboard
 * builds its fragment from the service's subservices. The Mail storyboard launches an external
 * activity instead of returning a fragment. Mail and any storyboard without a branch return null,
 * so callers must treat null as "no fragment to show".
 */
package it.calrenex.rep.utils

import android.content.Intent
import android.net.Uri

import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.fragment.AudioVideoListFragment
import it.calrenex.rep.ui.fragment.FaceTabFragment
import it.calrenex.rep.ui.fragment.MeteoFragment
import it.calrenex.rep.ui.fragment.NewsfeedFragment
import it.calrenex.rep.ui.fragment.OroscopoFragment
import it.calrenex.rep.ui.fragment.PersonalPageFragment
import it.calrenex.rep.ui.fragment.QuotidianoFragment
import it.calrenex.rep.ui.fragment.RepFragment
import it.calrenex.rep.ui.fragment.RepSettingsFragment
import it.calrenex.rep.ui.fragment.RepTvFragment
import it.calrenex.rep.ui.fragment.RitSectionListFragment
import it.calrenex.rep.ui.fragment.RitSettingsFragment
import it.calrenex.rep.ui.fragment.SectionGroupFragment
import it.calrenex.rep.ui.fragment.WebPageFragment
import it.calrenex.rep.ui.fragment.base.BaseFragment

class StoryboardResolverUtils {

  companion object {

    /**
     * The Tab branch requires a non-null remoteConfig whose getSubservicesForService returns
     * non-null, because the !! throws otherwise. The other branches accept a null remoteConfig and
     * pass it on unchanged.
     */
    fun resolveFragmentForStoryboard(service: Service, remoteConfig: RemoteConfig?): BaseFragment? {

      return when (service.storyboard) {

        Service.Storyboard.RepTopics      -> RepSettingsFragment.getInstance(service)
        Service.Storyboard.RitTopics      -> RitSettingsFragment.getInstance(service)
        Service.Storyboard.RepNewsfeed    -> RepFragment.getInstance(service)
        Service.Storyboard.RitNewsfeed    -> NewsfeedFragment.getInstance(service)
        Service.Storyboard.SectionGroup   -> SectionGroupFragment.getInstance(service)
        // A null showInterstitial on the service is treated as false.
        Service.Storyboard.Tab            -> FaceTabFragment.getInstance(service = service,
                                                                         services = remoteConfig?.getSubservicesForService(service)!!,
                                                                         showInterstitial = service.showInterstitial ?: false)
        // remoteConfig may be null here and is forwarded as is.
        Service.Storyboard.RitSectionList -> RitSectionListFragment.getInstance(service, remoteConfig)
        Service.Storyboard.RepAudioVideo  -> AudioVideoListFragment.getInstance(service)
        Service.Storyboard.RepTV          -> RepTvFragment.getInstance(service)
        Service.Storyboard.WebPage        -> WebPageFragment.getInstance(service)
        Service.Storyboard.PersonalPage   -> PersonalPageFragment.getInstance(service)
        Service.Storyboard.Weather        -> MeteoFragment.getInstance(service, remoteConfig)
        Service.Storyboard.Horoscope      -> OroscopoFragment.getInstance(service)
        Service.Storyboard.Quotidiano     -> QuotidianoFragment.getInstance(service)
        Service.Storyboard.Mail           -> {

                                             // Opens the mail client; no fragment is shown for this storyboard
                                             service.feedUrl?.let { feedUrl ->
                                               val proto = if (feedUrl.startsWith("mailto://")) feedUrl.replace("mailto://", "mailto:") else feedUrl

                                               // FLAG_ACTIVITY_NEW_TASK is needed because the
                                               // activity is started from the application object,
                                               // not from an Activity.
                                               val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse(proto)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                               // Any exception from the launch is discarded, for
                                               // example when no installed app handles the URI, so
                                               // the method still falls through to null.
                                               try {

                                                 RepApplication.instance.startActivity(emailIntent)
                                               } catch (ex: Exception) { }
                                             }

                                             // Returning null tells the caller there is no
                                             // fragment to display for this service.
                                             null
                                            }

        else                              -> null
      }
    }
  }
}
