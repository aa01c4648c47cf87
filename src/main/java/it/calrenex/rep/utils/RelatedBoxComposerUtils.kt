/*
 * Fills a related-videos box inside a given container. It configures the RecyclerView with id
 * relatedList, fetches a related feed through NetworkManager and binds the result to a
 * RepTvArticlesAdapter. Control passes from composeRelatedBox to the asynchronous getRelatedFeed
 * callback. That callback sets the container's visibility, builds the adapter with an open handler
 * and a save handler, and only then supplies the items. The open handler sends live RepTv articles
 * to PlayerManager and everything else to ContentResolverUtils. The save handler depends on the
 * logged-in user held by RepApplication.
 */
package it.calrenex.rep.utils

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.adapter.RepTvArticlesAdapter

class RelatedBoxComposerUtils {
    companion object {
        fun composeRelatedBox(activity: Activity, remoteConfig: RemoteConfig, container: ViewGroup, contentUrl: String, categoryId: String, trackingService: Service?){
            // Convenience overload that keeps the light background by passing isDark as false.
            composeRelatedBox(activity, remoteConfig, container, contentUrl, categoryId, false, trackingService)
        }

        fun composeRelatedBox(activity: Activity, remoteConfig: RemoteConfig, container: ViewGroup, contentUrl: String, categoryId: String, isDark: Boolean, trackingService: Service?){

            if(isDark){
                // Only the dark variant changes the background; with isDark false the container
                // keeps the color from its layout.
                container.setBackgroundColor(ContextCompat.getColor(activity, R.color.taboola_dark_background))
            }


            // Nested scrolling is turned off so scroll gestures are handled by the enclosing
            // scrolling parent rather than the embedded list.
            ViewCompat.setNestedScrollingEnabled(container.findViewById<RecyclerView>(R.id.relatedList), false)
            container.findViewById<RecyclerView>(R.id.relatedList).setHasFixedSize(true)
            // The list never scrolls by itself, it is laid out at full height inside the parent
            container.findViewById<RecyclerView>(R.id.relatedList).layoutManager = object: LinearLayoutManager(activity){
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }


            // With no related videos URL no request is made, and the container's visibility stays
            // as the layout defines it.
            if (remoteConfig.config.relatedVideosUrl != null && !TextUtils.isEmpty(remoteConfig.config.relatedVideosUrl)){
                val nm = NetworkManager(activity)
                    nm.getRelatedFeed(remoteConfig.config.relatedVideosUrl!!,categoryId, responseReceived =  { feed ->
                    if (feed != null) {

                        // An empty feed hides the box. A null feed leaves the visibility untouched
                        // and sets no adapter.
                        if(feed.getArticleList().isNotEmpty()){
                            container.visibility = View.VISIBLE
                        }else{
                            container.visibility = View.GONE
                        }

                        // Taps do nothing while remoteConfig.repService is null, even for live
                        // articles that do not use it.
                        val adapter = RepTvArticlesAdapter(activity, remoteConfig.rtvService,{ article, _, _ ->
                            if (remoteConfig.repService != null) {

                                when(article.layout){
                                    // Live RepTv items open the player directly in video mode,
                                    // flagged as live. The tracking page type comes from
                                    // trackingService when one is given.
                                    Article.CategoryLayout.repTvLive -> {
                                        PlayerManager
                                            .getInstance()
                                            .setMode(PlayerManager.PlayerMode.VIDEO)
                                            .setArticleContent(article.href, article.title2)
                                            .showVideoPlayer(NielsenUtils.convertArticleToVideoItem(article, GoogleMobileAdv.Sections.video.name), article.mediaUrl, GoogleMobileAdv.Sections.video.name, isLiveVideo = true, trackingPageType = trackingService?.trackingPageType)
                                    }
                                    else ->{
                                        // Every other layout is resolved as a content URL against
                                        // the Rep service.
                                        ContentResolverUtils.resolveContentUrl(activity, remoteConfig.repService, article)
                                    }
                                }

                            }

                        },{article ->
                            var logged = false
                            // Only a user reported as logged in can save; a null user counts as
                            // not logged in.
                            if (RepApplication.instance.loggedInUser?.isLogged == true) {
                                ParseUtils.saveArticleOnParse(
                                    activity,
                                    container,
                                    remoteConfig.rtvService,
                                    article
                                )
                                // Redraws every row of the list after the save call.
                                container.findViewById<RecyclerView>(R.id.relatedList).adapter?.notifyDataSetChanged()
                                logged = true
                            }
                            if (!logged) {
                                // Records the save action as the last action event before the
                                // login prompt is shown.
                                RepApplication.instance.lastActionEvent =
                                    WebTrekkUtils.ActionEvent.app_salva
                                AlertsUtils.showLoginMissing(activity, {})
                            }

                        })
                        container.findViewById<RecyclerView>(R.id.relatedList).adapter = adapter
                        // Ads are switched off on the adapter, and the items are assigned only
                        // after the adapter is attached to the list.
                        adapter.hasAdv = false
                        adapter.items = feed.getArticleList()

                    }
                })
            }


        }

        /**
         * Walks up the parent chain recursively. It returns the nearest ScrollView ancestor, or
         * null when it reaches the top of the hierarchy without finding one.
         */
        private fun findScrollViewInHierarcky(v: View): ScrollView? {
            if (v.parent == null) {
                return null
            } else if (v.parent is ScrollView) {
                return v.parent as ScrollView
            } else {
                return findScrollViewInHierarcky(v.parent as View)
            }
        }
    }
}
