/*
 * Builds the detail view for a video article inside an existing screen. It paints the host layouts
 * black, empties the header container, then inflates a video-detail layout and fills it from an
 * Asset. Image, duration, date, title and abstract are bound at once. The save and share buttons
 * are wired later, inside the remote-config callback. The expand/collapse and tap-to-play handlers
 * are set before the view is added to the header. The only state kept between calls is the shared
 * date formatter in the companion.
 */
package it.calrenex.rep.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.receiver.ShareReceiver
import it.calrenex.rep.text.RepHtml
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.widget.RepTextView
import java.text.SimpleDateFormat
import java.util.Locale

class RtvArticleComposerUtils{

    companion object {
        /**
         * Shared by every call. The pattern prints the day, the full Italian month name and the
         * year.
         */
        private val formatDate = SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN)

        /**
         * root must contain container, articleContainer and headerConteiner, otherwise
         * findViewById yields null and the calls on it throw. When articleContent is null the
         * header is only cleared, leaving an empty black area.
         */
        fun composeRepTvDetail(context: Context, root: View, articleContent: Asset?, trackingService: Service?) {
            root.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            root.findViewById<LinearLayout>(R.id.container).setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            root.findViewById<LinearLayout>(R.id.articleContainer).setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            // Clearing first lets a repeated call replace the previous detail instead of stacking
            // a second copy.
            root.findViewById<LinearLayout>(R.id.headerConteiner).removeAllViews()
            if(articleContent != null){
                // Inflating with a null parent means the layout root's own layout params are
                // ignored, so addView at the end gives it default params.
                val articlelayoutInflate = LayoutInflater.from(context).inflate(R.layout.reptv_article_detail, null)

                // Without an image URL the whole video container is hidden, so the picture's play
                // handler can't be reached.
                if (!TextUtils.isEmpty(articleContent.imageUrlForArticle)) {
                    RepApplication.glideApp.load(articleContent.imageUrlForArticle).into(articlelayoutInflate.findViewById(R.id.picture))
                    articlelayoutInflate.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.VISIBLE
                } else {
                    articlelayoutInflate.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.GONE
                }

                // Drops a zero hour field, e.g. "00:03:25" becomes "03:25", while "01:03:25" is
                // kept as is. A null duration leaves the time text null.
                var videoTime = articleContent.duration

                articleContent.duration?.let{
                    if(it.startsWith("00:")){
                        videoTime = it.substringAfter("00:")
                    }
                }

                articlelayoutInflate.findViewById<RepTextView>(R.id.textTimeVideo).text = videoTime

                articlelayoutInflate.findViewById<RepTextView>(R.id.textVideoDate).text = formatDate.format(articleContent.dateIso)
                // Converting to String strips the markup and keeps only the decoded plain text of
                // the title.
                articlelayoutInflate.findViewById<RepTextView>(R.id.textTitleVideo).text = Html.fromHtml(articleContent.title).toString()
                articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo).linksClickable = true
                articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo).movementMethod = LinkMovementMethod.getInstance()
                // Setting a movement method makes the TextView focusable, so focusability is
                // switched off after it; reversing the order would undo this.
                articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo).isFocusable = false

                // A null or empty abstract gives an empty text rather than leaving the layout's
                // default.
                if(articleContent.abstractText?.isNotEmpty() == true){
                    articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo).text = RepHtml.fromHtml(articleContent.abstractText, ContextCompat.getColor(context, R.color.rit_bar))
                }else{
                    articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo).text = ""
                }

                // Save and share buttons are wired only when the remote config provides the RepTV service
                PreferencesManager.getRemoteConfig(context) {
                    // Runs whenever the config callback fires, which may be after the view is
                    // attached. If rtvService is null, neither button gets a listener.
                    it.rtvService?.let {service ->
                        val repTvArticle = ArticleComposerUtils.createRepTvArticle(articleContent)
                        // parseFieldId must be a String for the save button to be wired; the share
                        // button is wired either way.
                        val fieldId = service.params?.get("parseFieldId")
                        (fieldId as? String)?.let { articleFieldId ->
                            articlelayoutInflate.findViewById<ImageView>(R.id.buttonSaveArticle).setImageResource(if (FavoritesUtils.checkIfArticleIsInFavorites(articleFieldId, repTvArticle)) R.drawable.save_plus_blue else R.drawable.save_plus)

                            // For a logged-in user the article is saved and the icon refreshed.
                            // Otherwise savedByNecessity stays false, app_salva is stored as the
                            // last action event and the login prompt is shown, but only if a
                            // current activity exists.
                            articlelayoutInflate.findViewById<ImageView>(R.id.buttonSaveArticle).setOnClickListener {
                                var savedByNecessity = false
                                RepApplication.instance.loggedInUser?.let {
                                    if(it.isLogged){
                                        ParseUtils.saveArticleOnParse(context, root, service, repTvArticle)
                                        // The icon is recomputed right after the save call,
                                        // reflecting whatever favorites state holds at that
                                        // moment.
                                        articlelayoutInflate.findViewById<ImageView>(R.id.buttonSaveArticle).setImageResource(if (FavoritesUtils.checkIfArticleIsInFavorites(articleFieldId, repTvArticle)) R.drawable.save_plus_blue else R.drawable.save_plus)
                                        savedByNecessity = true
                                    }
                                }
                                if(!savedByNecessity){
                                    RepApplication.instance.currentActivity?.let {
                                        RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                                        AlertsUtils.showLoginMissing(it){
                                        }
                                    }
                                }
                            }
                        }

                        articlelayoutInflate.findViewById<ImageView>(R.id.buttonShareArticle).setOnClickListener {
                            // Shares the href built by createRepTvArticle together with the raw
                            // title, which is not HTML-stripped here.
                            ShareReceiver.share(context, repTvArticle.href, articleContent.title)
                        }
                    }
                }

                articlelayoutInflate.findViewById<LinearLayout>(R.id.buttonReadMoreVideo).setOnClickListener {
                    // The shadow's visibility doubles as the toggle state: visible means
                    // collapsed.
                    if(articlelayoutInflate.findViewById<View>(R.id.shadowAbstract).visibility == View.VISIBLE){
                        articlelayoutInflate.findViewById<View>(R.id.shadowAbstract).visibility = View.GONE
                        articlelayoutInflate.findViewById<ImageView>(R.id.iconReadMoreVideo).rotation = 270f
                        // ObjectAnimator drives setMaxLines by property name over 350 ms; 100 acts
                        // as the expanded line cap.
                        val animation = ObjectAnimator.ofInt(articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo), "maxLines", 100)
                        animation.duration = 350
                        animation.start()
                    }else{
                        val shrinkAnim = ObjectAnimator.ofInt(articlelayoutInflate.findViewById<RepTextView>(R.id.textAbstractVideo), "maxLines", 4)
                        shrinkAnim.duration = 350
                        shrinkAnim.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {}
                            // The shadow is restored only when the shrink ends, so a tap during
                            // the shrink starts another shrink instead of expanding.
                            override fun onAnimationEnd(animation: Animator) {
                                articlelayoutInflate.findViewById<ImageView>(R.id.iconReadMoreVideo).rotation = 90f
                                articlelayoutInflate.findViewById<View>(R.id.shadowAbstract).visibility = View.VISIBLE
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationStart(animation: Animator) {}
                        })
                        shrinkAnim.start()
                    }
                }

                // Opens the player in VIDEO mode with the video ad section. The tracking page type
                // is null when trackingService is null.
                articlelayoutInflate.findViewById<ImageView>(R.id.picture).setOnClickListener {
                    val videoItem = NielsenUtils.convertDetailToVideoItem(articleContent)
                    PlayerManager.getInstance()
                            .setMode(PlayerManager.PlayerMode.VIDEO)
                            .setArticleContent(articleContent.url, articleContent.title)
                            .showVideoPlayer(videoItem, articleContent.videoUrlForArticle, GoogleMobileAdv.Sections.video.name, false, trackingService?.trackingPageType)
                }

                root.findViewById<LinearLayout>(R.id.headerConteiner).addView(articlelayoutInflate)
                // Passes this article's url to the player once the view is attached.
                PlayerManager.getInstance().checkVideoPlaying(articleContent.url)
            }
        }
    }
}
