/*
 * Fills a given screen view with a gallery-style article built from a Content model, using three
 * LinearLayout containers: teasers, header and body. The one companion function first empties all
 * three containers. It then adds one row per teaser, then one header holding the title, author,
 * optional summary, date and gallery pager, and finally one child view for each piece of content
 * extracted from the article text. Each body piece is handled according to its runtime type.
 * Related galleries are fetched over the network and shown only when a response arrives, while
 * taps on videos and related items are passed to PlayerManager and ContentResolverUtils.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbedHtmlContent
import it.calrenex.rep.model.newsfeed.HtmlTextContent
import it.calrenex.rep.model.newsfeed.ImageContent
import it.calrenex.rep.model.newsfeed.RelatedRitContent
import it.calrenex.rep.model.newsfeed.VideoContent
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.text.RepHtml
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.widget.RepTextView

import java.text.SimpleDateFormat
import java.util.Locale

class RitGalleryArticleComposerUtils {
    companion object {

        private val formatDate: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN)

        /**
         * Does nothing when articleContent is null. Calling it again on the same view replaces the
         * earlier content, because each container is emptied before anything is added.
         */
        fun composeRitGalleryDetail(context: Context, view: View, articleContent: Content?, trackingService: Service?) {
            articleContent?.let { el ->
                view.findViewById<LinearLayout>(R.id.teaserContainer).removeAllViews()
                view.findViewById<LinearLayout>(R.id.headerConteiner).removeAllViews()
                view.findViewById<LinearLayout>(R.id.articleContainer).removeAllViews()
                val teasers = el.teasers
                teasers?.let {
                    for (teaser in teasers) {
                        // Inflated with a null parent, so the row gets its layout params from
                        // teaserContainer when it is added below.
                        val teasernewsfeedlayout = LayoutInflater.from(context).inflate(R.layout.rep_article_content_teaser, null)
                        val title = teasernewsfeedlayout.findViewById<RepTextView>(R.id.title)
                        title.text = teaser.title
                        val image = teasernewsfeedlayout.findViewById<ImageView>(R.id.image)
                        // Glide loads the image asynchronously into the view, so the row is added
                        // before its picture is shown.
                        RepApplication.glideApp.load(teaser.imageUrl).into(image)

                        view.findViewById<LinearLayout>(R.id.teaserContainer).addView(teasernewsfeedlayout)
                    }
                }
                val articleheader = LayoutInflater.from(context).inflate(R.layout.rit_gallery_content_header, null)

                val title = articleheader.findViewById<RepTextView>(R.id.title)
                // The title may contain markup, which Html.fromHtml turns into styled text.
                title.text = Html.fromHtml(el.title)

                val author = articleheader.findViewById<RepTextView>(R.id.authorGallery)
                author.text = articleContent.author

                articleContent.summary?.let {
                    val summary = articleheader.findViewById<RepTextView>(R.id.summaryGallery)
                    // The summary is rendered through RepHtml with the rit_bar colour and is set
                    // only when the article has one.
                    summary.text = RepHtml.fromHtml(it, ContextCompat.getColor(context, R.color.rit_bar))
                }

                articleContent.updatedDate?.let {
                    val date = articleheader.findViewById<RepTextView>(R.id.date)
                    // The date line is filled only when updatedDate is set, using the formatter
                    // held on ArticleFragment.
                    date.text = ArticleFragment.sdf.format(it)
                }

                // The header pager is built only when the article has media; the false and 0
                // arguments are passed through as given.
                articleContent.media?.let { RitGalleryPagerCreator.createGallery(context, articleheader, articleContent, false, 0) }

                view.findViewById<LinearLayout>(R.id.headerConteiner).addView(articleheader)

                // Each extracted piece yields at most one child view, and views are appended in
                // the order of this list, so the body follows the order of the article text.
                val extractedContent = ArticleComposerUtils.embeddedContentExtractor(el.contentWithPlaceholder, el)
                for (c in extractedContent) {
                    // Declared inside the loop, so each asynchronous callback below captures its
                    // own view. It stays null for types no branch matches, and such pieces are
                    // skipped at the end.
                    var cview: View? = null
                    if (c is HtmlTextContent) {
                        // The theme is set on the context before inflating so that the HTML body
                        // layout picks up RitTheme styles.
                        context.setTheme(R.style.RitTheme)
                        cview = LayoutInflater.from(context).inflate(R.layout.rep_article_content_html, null)
                        val bodyText = cview!!.findViewById<RepTextView>(R.id.body)
                        bodyText.text = c.getHtmlTextContent(ContextCompat.getColor(context, R.color.rit_bar))
                        val typeface = ResourcesCompat.getFont(context, R.font.lato_regular)
                        cview.findViewById<RepTextView>(R.id.body).typeface = typeface
                    }
                    if (c is ImageContent) {
                        val imageUrl = c.imageUrl
                        // A non-empty imageUrl gives a plain image. Otherwise contentId is looked
                        // up among the article's related items to build a gallery block.
                        if (!TextUtils.isEmpty(imageUrl)) {
                            imageUrl?.let {
                                cview = LayoutInflater.from(context).inflate(R.layout.rit_article_content_image, null)
                                RepApplication.glideApp.load(it).into(cview!!.findViewById<ImageView>(R.id.image))
                            }
                        } else {
                            val id = c.contentId
                            id?.let {
                                val item = el.getRelatedItemWithId(it)
                                item?.let {
                                    // The block is added to the body right away, which keeps its
                                    // place among the other pieces. It stays invisible until the
                                    // fetch succeeds, and stays hidden for good if the response is
                                    // null.
                                    cview = LayoutInflater.from(context).inflate(R.layout.rep_article_content_gallery, null)

                                    // Hidden until the related gallery has been fetched
                                    cview?.visibility = View.GONE
                                    item.href?.let { it1 ->
                                        val nm = NetworkManager(context)
                                        // The related article is requested by its href, and the
                                        // lambda runs when the response arrives.
                                        nm.getArticleContent(it1) { response ->
                                            response?.let { responseArticle ->
                                                cview?.visibility = View.VISIBLE
                                                // The fetched article, not the current one, supplies
                                                // the pager's images.
                                                RitGalleryPagerCreator.createGallery(context, cview!!, responseArticle, false, 0)
                                                responseArticle.title?.let { title ->
                                                    cview?.let { view ->
                                                        view.findViewById<RepTextView>(R.id.videoTitle)?.let {
                                                            it.text = Html.fromHtml(title)
                                                        }
                                                    }
                                                    // The title bar is shown only when the fetched
                                                    // article has a title.
                                                    cview?.findViewById<LinearLayout>(R.id.titleContainer)?.visibility = View.VISIBLE
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (c is VideoContent) {
                        cview = LayoutInflater.from(context).inflate(R.layout.rep_article_content_video, null)

                        RepApplication.glideApp.load(c.imageUrl).into(cview!!.findViewById<ImageView>(R.id.videoImage))
                        cview?.setOnClickListener {
                            // The video is looked up by contentId when the user taps, not when the
                            // view is built.
                            val video = articleContent.getMediaItemWithId(c.contentId)
                            video?.let {
                                var category: String? = null
                                // category becomes the video section name whenever the main
                                // category has a non-null name, and stays null otherwise.
                                articleContent.mainCategory?.let { el ->
                                    category = el.name?.let {
                                        GoogleMobileAdv.Sections.video.name
                                    }
                                }
                                // The player is switched to video mode and given the article href
                                // and video title before it is opened with the converted media
                                // item and the tracking page type.
                                PlayerManager.getInstance().setMode(PlayerManager.PlayerMode.VIDEO)
                                        .setArticleContent(articleContent.href, video.title)
                                        .showVideoPlayer(NielsenUtils.convertNewsMediaToVideoItem(it), video.href, category, false, trackingService?.trackingPageType)
                            }
                        }
                        val title = c.title
                        title?.let {
                            // The title is written only if the inflated layout has a videoTitle
                            // view, and its container is revealed only when the content has a
                            // title.
                            cview?.findViewById<RepTextView>(R.id.videoTitle)?.let {
                                it.text = title
                            }
                            cview?.findViewById<LinearLayout>(R.id.titleContainer)?.visibility = View.VISIBLE
                        }
                    }
                    if (c is EmbedHtmlContent) {
                        cview = LayoutInflater.from(context).inflate(R.layout.rit_web_embed, null)

                        val content = c.content
                        content?.let {
                            cview?.let {
                                val wv = it.findViewById<WebView>(R.id.webview)
                                wv?.let {
                                    val settings = it.settings

                                    // JavaScript is turned on so that scripts inside the embedded
                                    // markup can run.
                                    settings.javaScriptEnabled = true

                                    // The content item supplies its own WebViewClient, which
                                    // controls how page loads inside the embed are handled.
                                    it.webViewClient = c.customWebViewClient()

                                    // The markup is loaded as UTF-8 text/html with no base URL, so
                                    // relative links in it have no origin to resolve against.
                                    it.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
                                }
                            }
                        }
                    }
                    if (c is RelatedRitContent) {
                        // Related items come with a view already built, so nothing is inflated
                        // here.
                        cview = c.view
                        cview?.setOnClickListener {
                            c.related?.let {
                                // On tap, the related entry is turned into an article model and
                                // sent to ContentResolverUtils to be opened.
                                ContentResolverUtils.resolveContentUrl(context, null, ArticleComposerUtils.createRelatedArticle(it))
                            }
                        }
                    }
                    cview?.let {
                        // Views are appended in loop order; pieces whose view is null add nothing.
                        view.findViewById<LinearLayout>(R.id.articleContainer).addView(cview)
                    }
                }
            }
        }
    }
}
