/*
 * Builds the native article detail screens, a Rit variant and a Rep variant, and also produces the
 * lightweight Article rows that feeds show. Both detail builders split the article's
 * placeholder-marked HTML into typed embedded elements with embeddedContentExtractor, then inflate
 * one view per element and append it to the screen's containers in document order. Video views get
 * a click-listener object as their tag, which PlayerManager starts from; the scroll and visibility
 * checks move the docked player between positions as the video leaves or re-enters view. The
 * companion flag isFullVisible is shared by those checks and by the tracking helpers, and decides
 * when a video start reached by scrolling is tracked again. Collected image views go to the
 * caller's callback, and gallery images fetched through NetworkManager are added to that same list
 * inside its response callback.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbedHtmlContent
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.newsfeed.HtmlTextContent
import it.calrenex.rep.model.newsfeed.ImageContent
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.model.newsfeed.NewsFeed
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.model.newsfeed.RelatedRitContent
import it.calrenex.rep.model.newsfeed.VideoContent
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.tracking.taboola.model.TaboolaArticle
import it.calrenex.rep.ui.activity.WebViewActivity
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.widget.RepRatingView
import it.calrenex.rep.ui.widget.RepTextView

import java.net.URL
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Has no instance state: every member lives in the companion object and is called statically.
 */
class ArticleComposerUtils {
    companion object {
        /**
         * Shared video-tracking gate. checkVideoScroll sets it when the followed video leaves
         * view, and the Rep video click sets it when a video starts. sendTracking clears it when
         * it tracks. It starts true, so the first scroll-time track after loading fires.
         */
        private var isFullVisible: Boolean = true

        /**
         * The Rep daily podcast, opened by the detail's podcast button: on the Rep feed's host, as RepFragment builds it.
         */
        val DAILY_PODCAST_URL: String
            get() = URL(PreferencesManager.getRemoteConfig(RepApplication.instance).repService?.feedUrl).let { it.protocol + "://" + it.authority } + "/audiovideo/audioarticoli/"

        /**
         * Splits an article body at each "[[ge:" … "]]" placeholder into plain HTML pieces and
         * embed elements resolved against the item's media, embed and related lists. Example:
         * "A<span class=x>[[ge:42]]</span>B" yields "A", then an element built from "<span
         * class=x>[[ge:42" with id "42", then "</span>B". A null value gives an empty list.
         */
        fun embeddedContentExtractor(
            value: String?,
            item: Content?
        ): List<EmbeddedContent> {
            // Result in document order: the text before each placeholder, then the placeholder
            // element, and finally the trailing text.
            val list = arrayListOf<EmbeddedContent>()
            value?.let {
                var cleanString = it
                // Each pass removes everything up to and including the first "]]", so the string
                // shrinks and the loop ends once either marker is gone.
                while (cleanString.contains("[[ge:") && cleanString.contains("]]")) {
                    try {
                        // The leading text runs up to the first "<span class". When that marker is
                        // missing, substringBefore returns the whole remainder, so all of it
                        // becomes the leading piece.
                        val startingText = cleanString.substringBefore("<span class")
                        list.add(EmbeddedContent.parseContent(startingText))
                        // Keeps the span opening and the placeholder up to, but not including,
                        // "]]", so parseContent sees the wrapper markup as well as the id.
                        val contentString = cleanString.substringAfter(startingText)
                            .substringBefore("]]")
                        var media: NewsItem.NewsMedia? = null
                        var embed: NewsItem.Embed? = null
                        var related: NewsItem.Related? = null
                        // The id is the text after "[[ge:" in contentString. Because contentString
                        // already stops before "]]", the second substringBefore leaves it as it
                        // is.
                        val id = contentString.substringAfter("[[ge:").substringBefore("]]")

                        // Looks the id up in all three lists. With duplicate ids, firstOrNull
                        // keeps the first match in each list; with a null item, all three stay
                        // null.
                        item?.let {
                            media = it.media?.firstOrNull { m -> m.id == id }
                            embed = it.embed?.firstOrNull { e -> e.id == id }
                            related = it.related?.firstOrNull { r -> r.id == id }
                        }
                        // parseContent receives the resolved media, embed and related item, and
                        // null for any list where the id was not found.
                        list.add(EmbeddedContent.parseContent(contentString, media, embed, related))
                    } catch (e: Exception) {
                    }
                    // Runs even after a caught exception, so a failing placeholder drops only its
                    // own element (and anything after the point of failure in that pass) and the
                    // scan still moves on.
                    cleanString = cleanString.substringAfter("]]")
                }
                // The text after the last placeholder is always added, even when it is empty, so a
                // non-null value yields at least one element.
                list.add(EmbeddedContent.parseContent(cleanString))
                return list
            }

            return emptyList()
        }

        /**
         * True when at least one image or video element is present. Like the two counters below,
         * it re-parses the whole body on each call.
         */
        fun hasFotoVideoEmbed(content: Content): Boolean {
            val elements = embeddedContentExtractor(content.contentWithPlaceholder, content)
                .filter { it is ImageContent || it is VideoContent }
            return elements.count() > 0
        }

        /**
         * Counts only ImageContent elements, so single images and gallery references each count
         * once.
         */
        fun getFotoEmbedsCount(content: Content): Int {
            val elements = embeddedContentExtractor(content.contentWithPlaceholder, content)
                .filter { it is ImageContent }
            return elements.count()
        }

        /**
         * Counts VideoContent elements, whether or not a matching media item was found for them.
         */
        fun getVideoEmbedsCount(content: Content): Int {
            val elements = embeddedContentExtractor(content.contentWithPlaceholder, content)
                .filter { it is VideoContent }
            return elements.count()
        }

        /**
         * Feed row that shows when the feed was last updated. A null feed or a null updatedDate
         * falls back to the current time, formatted with Article.dateFormatter.
         */
        fun createUpdateTimeArticle(newsFeed: NewsFeed?): Article {
            return Article(
                "",
                null,
                null,
                null,
                null,
                "time",
                null,
                Article.dateFormatter.format(newsFeed?.updatedDate ?: Date()),
                null,
                false,
                null,
                0,
                null,
                Article.CategoryLayout.date,
                NewsBlock.NewsBlockType.blockUpdate,
                null,
                null
            )
        }

        /**
         * Row for an item from an article's related list, opened by sendRelatedClick. The title
         * must be non-null, because the !! throws a NullPointerException otherwise.
         */
        fun createRelatedArticle(related: NewsItem.Related): Article {
            return Article(
                related.title!!,
                related.href,
                related.id,
                null,
                null,
                "related",
                null,
                null,
                null,
                false,
                related.summary,
                0,
                related.tags,
                Article.CategoryLayout.normal,
                NewsBlock.NewsBlockType.blockStyleRep,
                null,
                null
            )
        }

        /**
         * Same as the two-argument form with isLive false, which gives the plain repTv layout.
         */
        fun createRepTvArticle(asset: Asset): Article {
            return createRepTvArticle(asset, false)
        }
        /**
         * The live flag selects the repTvLive layout over repTv. Only live rows get mediaUrl, set
         * after construction from the asset's videoUrlForArticle.
         */
        fun createRepTvArticle(asset: Asset, isLive:Boolean): Article {
            val article = Article(
                asset.title,
                asset.url,
                asset.id.toString(),
                asset.imageUrlForArticle,
                null,
                asset.primaryCategoryLabel,
                null,
                Article.dateFormatter.format(asset.dateIso),
                null,
                false,
                asset.abstractText,
                0,
                null,
                if (isLive) Article.CategoryLayout.repTvLive else Article.CategoryLayout.repTv,
                NewsBlock.NewsBlockType.blockStyleReptv,
                asset.duration,
                null
            )
            // Set after construction because it is not one of the constructor arguments used here.
            if (isLive) article.mediaUrl = (asset.videoUrlForArticle)
            return article
        }

        /**
         * Row built from a full Content. A ctype equal to Content.ContentType.Content maps to
         * blockStyleRep, and any other value, including null, maps to blockStyleRit.
         */
        fun createRArticle(content: Content): Article {
            val defaultType = NewsBlock.NewsBlockType.blockStyleRit
            val type =
                if (content.ctype == Content.ContentType.Content) NewsBlock.NewsBlockType.blockStyleRep else defaultType

            return Article(
                content.title ?: "",
                content.href,
                content.id,
                content.imageUrl,
                content.mainCategory,
                content.mainTag,
                content.author,
                null,
                null,
                false,
                content.summary,
                0,
                null,
                Article.CategoryLayout.normal,
                type,
                null,
                null
            )
        }

        /**
         * Header row placed above Taboola items. It carries no link, id or image, only its layout
         * and block type.
         */
        fun createTaboolaHeaderArticle(): Article {
            return Article(
                "",
                null,
                null,
                null,
                null,
                "taboola",
                null,
                null,
                null,
                false,
                null,
                0,
                null,
                Article.CategoryLayout.taboolaHeader,
                NewsBlock.NewsBlockType.taboola,
                null,
                null
            )
        }

        /**
         * Row that holds just a URL, with a blockStyleRep type and the normal layout, for opening
         * an address that has no feed data behind it.
         */
        fun createUrlArticle(url: String): Article {
            return Article(
                "",
                url,
                null,
                null,
                null,
                "from-url",
                null,
                null,
                null,
                false,
                null,
                0,
                null,
                Article.CategoryLayout.normal,
                NewsBlock.NewsBlockType.blockStyleRep,
                null,
                null
            )
        }


        /**
         * A present contentUrl marks a Taboola content item: type taboola, and href equal to
         * contentUrl. When it is absent, the row is taboolaAdv and links to redirectUrl. The
         * thumbnail list must hold at least one entry, because indexing [0] throws otherwise.
         */
        fun createTaboolaArticle(taboolaArticle: TaboolaArticle): Article {
            val articleType = if (taboolaArticle.contentUrl != null)
                NewsBlock.NewsBlockType.taboola else NewsBlock.NewsBlockType.taboolaAdv
            val href = if (taboolaArticle.contentUrl != null) taboolaArticle.contentUrl else taboolaArticle.redirectUrl
            return Article(
                taboolaArticle.name,
                href,
                taboolaArticle.id,
                taboolaArticle.thumbnail[0].url,
                null,
                "taboola-article",
                null,
                null,
                null,
                false,
                taboolaArticle.branding,
                0,
                null,
                Article.CategoryLayout.taboola,
                articleType,
                taboolaArticle.duration,
                null
            )
        }

        /**
         * Horoscope placeholder row. The block type's value string serves as both its title and
         * its label.
         */
        fun createHoroscopeArticle(): Article {
            return Article(
                NewsBlock.NewsBlockType.horoscope.value,
                null,
                null,
                null,
                null,
                NewsBlock.NewsBlockType.horoscope.value,
                null,
                null,
                null,
                false,
                null,
                0,
                null,
                Article.CategoryLayout.horoscope,
                NewsBlock.NewsBlockType.horoscope,
                null,
                null
            )
        }

        /**
         * Live-sport placeholder row, built the same way as the horoscope row but with the
         * liveSportCampionato type and the livesport layout.
         */
        fun createLiveSportArticle(): Article {
            return Article(
                NewsBlock.NewsBlockType.liveSportCampionato.value,
                null,
                null,
                null,
                null,
                NewsBlock.NewsBlockType.liveSportCampionato.value,
                null,
                null,
                null,
                false,
                null,
                0,
                null,
                Article.CategoryLayout.livesport,
                NewsBlock.NewsBlockType.liveSportCampionato,
                null,
                null
            )
        }

        /// using for detail view
        private fun isViewVisible(scrollView: NestedScrollView, view: View): Boolean {
            // getLocalVisibleRect overwrites this rect with the view's own visible part, so the
            // hit rect filled in here does not limit the check.
            val scrollBounds = Rect()
            scrollView.getHitRect(scrollBounds)
            // Needs any part of the view to be on screen and the scroll offset to be past the
            // view's top minus the expanded player height. Example: top 1200 and EXPANDED_HEIGHT
            // 600 require scrollY above 600.
            return view.getLocalVisibleRect(scrollBounds) &&
                    scrollView.scrollY > view.top - PlayerManager.getInstance().EXPANDED_HEIGHT

        }

        /// using for listing view
        private fun isViewVisible(recyclerView: RecyclerView, position: Int): Boolean {
            // A collapsed player counts as not visible, so the listing check docks it to LISTING
            // at once.
            if (PlayerManager.getInstance().checkIsCollabsed()) return false
            val layoutManager: LinearLayoutManager? =
                recyclerView.layoutManager as LinearLayoutManager?

            layoutManager?.let {
                // Inclusive range of adapter positions that are at least partly visible. When the
                // list is empty both bounds are -1, and no position matches.
                return it.findFirstVisibleItemPosition() <= position &&
                        it.findLastVisibleItemPosition() >= position
            }
            // Reached only when no layout manager is set. Any layout manager that is not a
            // LinearLayoutManager makes the cast above throw.
            return false
        }

        /**
         * Fills the Rit detail layout in this order: teasers, header, a scroll listener that
         * follows the playing video, the options bar whose buttons are wired inside a
         * remote-config callback, and then one view per embedded element. The callback receives
         * the image views collected during the pass.
         */
        fun composeRitDetail(
            context: Context,
            view: View,
            articleContent: Content?,
            advSection: String?,
            trackigService: Service?,
            callback: ((List<View?>) -> Unit)?
        ) {
            // Image views handed to the callback. The synchronous loop adds single images, and the
            // gallery fetch responses add more items later from inside their own callbacks.
            val embeddedViews = mutableListOf<View?>()
            articleContent?.let { content ->
                // Composizione del Teaser (se presente)
                content.teasers?.let {
                    // Every teaser gets its own view in teaserContainer. The Rep detail, by
                    // contrast, shows only the first teaser.
                    it.forEach { teaser ->
                        val v = LayoutInflater.from(context)
                            .inflate(R.layout.rep_article_content_teaser, null)
                        v.findViewById<RepTextView>(R.id.title).text = teaser.title
                        RepApplication.glideApp.load(teaser.imageUrl)
                            .into(v.findViewById<ImageView>(R.id.image))
                        view.findViewById<LinearLayout>(R.id.teaserContainer).addView(v)
                    }
                }
                // Composizione del Header
                val header =
                    LayoutInflater.from(context).inflate(R.layout.rit_article_content_header, null)

                header.findViewById<RepTextView>(R.id.title).text =
                    Html.fromHtml(content.title)
                // Blank and null authors both hide the field, so an empty line takes no space.
                header.findViewById<RepTextView>(R.id.author).visibility =
                    if (TextUtils.isEmpty(content.author)) View.GONE else View.VISIBLE
                header.findViewById<RepTextView>(R.id.author).text = content.author

                // Summary and date are set only when present; otherwise the layout's default text
                // stays.
                content.summary?.let {
                    header.findViewById<RepTextView>(R.id.summary)
                        .text = Html.fromHtml(content.summary)
                }
                content.updatedDate?.let {
                    header.findViewById<RepTextView>(R.id.date)
                        .text = ArticleFragment.sdf.format(it)
                }
                // TextUtils.isEmpty treats null and "" alike, so both go to the fallback, which
                // gives the root's image view a minimum height of padding_double.
                if (!TextUtils.isEmpty(content.imageUrl)) {
                    RepApplication.glideApp.load(content.imageUrl)
                        .into(header.findViewById<ImageView>(R.id.image))
                } else {
                    view.findViewById<ImageView>(R.id.image).minimumHeight =
                        context.resources.getDimensionPixelSize(R.dimen.padding_double)
                }
                // Gestione del pulsante player
                var viewToPlay: View? = null

                // The listener acts only while the player is still playing the remembered view,
                // which is checked by comparing playingVideoId with that view's tag.
                view.findViewById<NestedScrollView>(R.id.scrollContainer)
                    .setOnScrollChangeListener { v: NestedScrollView?,
                                                 scrollX: Int, scrollY: Int,
                                                 oldScrollX: Int, oldScrollY: Int ->
                        // controllo del player
                        viewToPlay?.let {
                            if (PlayerManager.getInstance().playingVideoId == it.tag) {
                                // checkVideoScroll returns null when the thumbnail has scrolled
                                // out of view, having docked the player to DETAIL. Following then
                                // stops until the next tap.
                                viewToPlay = checkVideoScroll(v!!, it)
                                // fromScroll true means this tracks only on the first scroll after
                                // the video came back from out of view, when isFullVisible is set.
                                viewToPlay?.let { sendTracking(it, context, advSection, true) }
                            } else {
                                // Another video, or none, is playing, so later scrolls stop
                                // touching the player for this view.
                                viewToPlay = null
                            }
                        }
                    }
                // The header is added after the listener is set up, but its place in
                // headerConteiner does not depend on that order.
                view.findViewById<LinearLayout>(R.id.headerConteiner).addView(header)

                // Composizione della barra delle opzioni
                val optionsBar = LayoutInflater.from(context).inflate(R.layout.rit_options_bar, null)
                // All comment, share and rating wiring runs inside the remote-config callback, so
                // these buttons respond only once that callback has run. The bar itself is added
                // at once, further down.
                PreferencesManager.getRemoteConfig(context) {
                    articleContent.attributes?.let {
                        // Comments are offered only when votes are enabled and the author id is
                        // non-null and non-empty. Otherwise the comment button is hidden and a
                        // spacer is added to the rate button.
                        if (it.enableVotes == true && it.authorId != null && !TextUtils.isEmpty(it.authorId)) {
                            optionsBar.findViewById<LinearLayout>(R.id.commentButton)
                                .setOnClickListener { view: View? ->
                                    val articleMetadata = ArticleMetadata()
                                    articleMetadata.articleUrl = articleContent.href
                                    articleMetadata.authorId = it.authorId
                                    articleMetadata.articleTitle = articleContent.title
                                    context.startActivity(
                                        WebViewActivity.getIntent(
                                            context,
                                            articleMetadata,
                                            WebViewActivity.WebViewArgType.COMMENTS
                                        )
                                    )
                                }
                        } else {
                            // A square spacer, button_width on each side, with a right margin of
                            // constPadding and a left padding of margin_double. It is added to the
                            // rate button to make up for the hidden comment button.
                            val buttonWidth = context.resources.getDimension(R.dimen.button_width)
                            val lp = LinearLayout.LayoutParams(
                                buttonWidth.toInt(),
                                buttonWidth.toInt()
                            )
                            val constPadding = 23f
                            lp.setMargins(0, 0, constPadding.toInt(), 0)
                            val hiddenView = LinearLayout(context)
                            hiddenView.layoutParams = lp
                            val margin = context.resources.getDimension(R.dimen.margin_double)
                            hiddenView.setPadding(margin.toInt(), 0, 0, 0)
                            hiddenView.orientation = LinearLayout.HORIZONTAL
                            optionsBar.findViewById<LinearLayout>(R.id.commentButton)
                                .visibility = View.GONE
                            optionsBar.findViewById<LinearLayout>(R.id.rateButton)
                                .addView(hiddenView)
                        }
                    }


                    // The share tap is tracked first; sendTracking recognises the shareButton id
                    // and logs a share rather than a video start.
                    val shareView = optionsBar.findViewById<LinearLayout>(R.id.shareButton)
                    shareView.setOnClickListener {
                        sendTracking(shareView, context, advSection)
                        ShareArticle(context).shareArticle(
                            articleContent.title,
                            articleContent.href
                        )
                    }
                    // The two counts are weighted 5 and 1. With first = 3 and last = 1 the result
                    // is (15 + 1) / 4 = 4.0. When both are zero nothing is computed,
                    // cached or shown.
                    val ratingsCallback: (ArticleRatings?) -> Unit = { response ->
                        response?.let { ratings ->
                            ratings.first?.let { val1 ->
                                ratings.last?.takeIf { val1 + it > 0 }?.let { val2 ->
                                    val average =
                                        ((val1.toFloat() * 5f) + (val2.toFloat() * 1f)) / ((val1 + val2).toFloat())
                                    // Caching by href lets a later composition of the same article
                                    // reuse the average when the cookie check below passes.
                                    RatingsUtils.contentRatings[articleContent.href] = average
                                    optionsBar.findViewById<RepRatingView>(R.id.ratingView).rating =
                                        average
                                }
                            }
                        }
                    }
                    // When cookieAbom is non-null, a cached average for this href is shown without
                    // a request; a missing entry is fetched. When it is null, the ratings are
                    // fetched in every case.
                    if (RatingsUtils.cookieAbom() != null) {
                        // apply returns the non-null Float, so the run branch executes only when
                        // no cached value exists.
                        RatingsUtils.contentRatings[articleContent.href]?.apply {
                            optionsBar.findViewById<RepRatingView>(R.id.ratingView).rating = this
                        } ?: run {
                            NetworkManager(context).getArticleRatings(
                                articleContent.href, ratingsCallback
                            )
                        }
                    } else {
                        NetworkManager(context).getArticleRatings(
                            articleContent.href, ratingsCallback
                        )
                    }
                    // Rating taps go through RatingsHandler with the same callback, so the stars
                    // and the cache update from whatever counts it returns.
                    optionsBar.findViewById<RepRatingView>(R.id.ratingView).setOnRatingClick {
                        RatingsHandler(context).checkUserAndShowDialog(
                            articleContent.href, ratingsCallback
                        )
                    }
                }
                // Save button and reading time
                PreferencesManager.getRemoteConfig(context, ComposeRitDetailConfigLambda(content, optionsBar, context, view, embeddedViews, content, advSection, trackigService))

                // Added synchronously, so the bar is visible before the remote-config callback
                // wires its buttons.
                view.findViewById<LinearLayout>(R.id.optionsContainer).addView(optionsBar)

                // Composizione dell'articolo
                for (contentElement in embeddedContentExtractor(
                    articleContent.contentWithPlaceholder,
                    articleContent
                )) {
                    // A new variable on each pass, so every click listener below captures its own
                    // element's view rather than the last one.
                    var currentView: View? = null
                    // Composizione del testo
                    if (contentElement is HtmlTextContent) {
                        // setTheme changes the theme of the whole context, not just this view, so
                        // this inflation and every later one from the same context use RitTheme.
                        context.setTheme(R.style.RitTheme)
                        currentView = LayoutInflater.from(context)
                            .inflate(R.layout.rep_article_content_html, null)
                        currentView!!.findViewById<RepTextView>(R.id.body).text =
                            contentElement.getHtmlTextContent(
                                ContextCompat.getColor(
                                    context,
                                    R.color.rit_bar
                                )
                            )
                        // LinkMovementMethod makes links in the HTML react to taps. Setting a
                        // movement method makes a TextView focusable, so focus is turned off after
                        // it; reversing the two lines would leave it focusable.
                        currentView!!.findViewById<RepTextView>(R.id.body).linksClickable = true
                        currentView!!.findViewById<RepTextView>(R.id.body).movementMethod =
                            LinkMovementMethod.getInstance()
                        currentView!!.findViewById<RepTextView>(R.id.body).isFocusable = false
                        // The Lato regular font is applied to Rit body text only; the Rep detail
                        // keeps the layout's font.
                        val relabUp =
                            ResourcesCompat.getFont(context, R.font.lato_regular)
                        currentView!!.findViewById<RepTextView>(R.id.body).typeface =
                            relabUp
                    }
                    // Composizione della galleria
                    if (contentElement is ImageContent) {
                        // An element with an image URL becomes a single image. An element without
                        // one is treated as a gallery reference and resolved through its contentId
                        // to a related item.
                        if (!TextUtils.isEmpty(contentElement.imageUrl)) {
                            contentElement.imageUrl?.let {
                                currentView =
                                    LayoutInflater.from(context)
                                        .inflate(R.layout.rit_article_content_image, null)
                                // Registered before Glide has loaded the image, so the callback
                                // gets the view, not a finished bitmap.
                                embeddedViews.add(currentView)
                                RepApplication.glideApp.load(it)
                                    .into(currentView!!.findViewById<ImageView>(R.id.image))
                            }
                        } else {
                            contentElement.contentId?.let { id ->
                                val relatedItem = articleContent.getRelatedItemWithId(id)
                                relatedItem?.let {
                                    currentView =
                                        LayoutInflater.from(context)
                                            .inflate(R.layout.rep_article_content_gallery, null)
                                    // The gallery placeholder stays hidden until the fetch for the
                                    // related item's href answers.
                                    currentView?.visibility = View.GONE
                                    it.href?.let { s ->
                                        NetworkManager(context).getArticleContent(s,
                                            { content: Content? ->
                                                content?.let { c ->
                                                    c.galleryImages?.let { images ->
                                                        for (image in images) {
                                                            // Each image is inserted at index 0 of
                                                            // articleContainer, above everything added so far.
                                                            // Images A, B, C therefore end up in the order C, B,
                                                            // A at the top.
                                                            val cView =
                                                                LayoutInflater.from(context)
                                                                    .inflate(
                                                                        R.layout.rep_article_content_image,
                                                                        null
                                                                    )
                                                            RepApplication.glideApp.load(
                                                                image.image
                                                            )
                                                                .into(cView.findViewById<ImageView>(R.id.image))
                                                            view.findViewById<LinearLayout>(
                                                                R.id.articleContainer
                                                            )
                                                                ?.addView(cView, 0)
                                                            embeddedViews.add(cView)
                                                        }
                                                    }
                                                }
                                                // These run after every response, including a null
                                                // content or null galleryImages, so the loading view
                                                // is hidden and the placeholder shown even when
                                                // nothing was added.
                                                view.findViewById<LinearLayout>(R.id.loadingLayout)?.visibility =
                                                    View.GONE
                                                currentView?.visibility = View.VISIBLE

                                                embeddedViews.add(view)
                                            })
                                    }
                                }
                            }
                        }
                    }
                    // Composizione del video
                    if (contentElement is VideoContent) {
                        // Each video element gets a thumbnail view. Only when the media lookup
                        // finds the item does that view get a tag, a click listener and a player
                        // check.
                        currentView =
                            LayoutInflater.from(context)
                                .inflate(R.layout.rep_article_content_video, null)

                        RepApplication.glideApp.load(contentElement.imageUrl)
                            .into(currentView!!.findViewById<ImageView>(R.id.videoImage))
                        val mediaItem = articleContent.getMediaItemWithId(contentElement.contentId)
                        mediaItem?.let { videoContent ->
                            // The tag is the listener that shows this video; PlayerManager.start calls it.
                            currentView?.tag = ComposeRitDetailVideoClickListener(videoContent, Ref.ObjectRef<View?>().apply { element = currentView },
                                Ref.ObjectRef<View?>(), contentElement, context, view, embeddedViews, content, advSection, trackigService)
                            // The thumbnail takes the expanded player height, so the player laid
                            // over it covers the same area.
                            currentView?.findViewById<ImageView>(R.id.videoImage)
                                ?.layoutParams?.height =
                                PlayerManager.getInstance().EXPANDED_HEIGHT

                            // Toggle logic. If the previously tapped video is the one playing, the
                            // player is first moved back to LISTING. Then tapping the playing
                            // video stops and releases it, and tapping any other video starts that
                            // one. Example: A playing, tap B → LISTING, then start(B); tap A again
                            // instead → LISTING, then stopAndRelease.
                            currentView?.setOnClickListener { v: View? ->
                                viewToPlay?.let {
                                    if (PlayerManager.getInstance().playingVideoId == it.tag) {
                                        PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.LISTING)
                                    }
                                    if (PlayerManager.getInstance().playingVideoId ==
                                        currentView?.tag
                                    ) {
                                        PlayerManager.getInstance().stopAndRelease()
                                    } else {
                                        PlayerManager.getInstance().start(currentView)
                                    }
                                } ?: run {
                                    // With no earlier tap in this detail, the player starts
                                    // directly on this view.
                                    PlayerManager.getInstance().start(currentView)
                                }
                                // The tapped view becomes the one the scroll listener follows,
                                // even when the tap just stopped it; the listener's tag comparison
                                // then ignores it.
                                viewToPlay = currentView
                                // A direct tap passes fromScroll false, so it is tracked whatever
                                // isFullVisible holds, and the flag is cleared.
                                sendTracking(currentView!!, context, advSection)
                            }

                            // Controllo se l'elemento è in playback
                            PlayerManager.getInstance().checkVideoPlaying(videoContent.href)
                        }

                        // Videa Title
                        contentElement.title?.let {title ->

                            currentView?.findViewById<RepTextView>(R.id.videoTitle)?.let {
                                // The title text and its container are set only when the element
                                // has a title; otherwise the container keeps its layout
                                // visibility.
                                it.text = title
                            }

                            currentView?.findViewById<LinearLayout>(R.id.titleContainer)
                                ?.let {
                                    it.visibility = View.VISIBLE
                                }

                        }

                    }
                    // Composizione embedded
                    if (contentElement is EmbedHtmlContent) {
                        currentView =
                            LayoutInflater.from(context).inflate(R.layout.rit_web_embed, null)
                        contentElement.content?.let { content ->
                            currentView?.findViewById<WebView>(R.id.webview)
                                ?.apply {
                                    // JavaScript is enabled for the embed's HTML. The client comes
                                    // from the element itself, and a null base URL loads the
                                    // markup without an origin for relative links.
                                    settings.javaScriptEnabled = true
                                    webViewClient = contentElement.customWebViewClient()
                                    loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
                                }
                        }
                    }
                    // Composizione related articles
                    if (contentElement is RelatedRitContent) {
                        // Related embeds arrive with a ready-built view. The tap opens the related
                        // item through ContentResolverUtils as a related Article.
                        currentView = contentElement.view
                        currentView?.setOnClickListener { v ->
                            sendRelatedClick(contentElement, context, view, header, advSection)
                        }
                    }
                    // Only elements that produced a view are appended, in extractor order, below
                    // any gallery images already inserted at the top.
                    currentView?.let {
                        view.findViewById<LinearLayout>(R.id.articleContainer)
                            .addView(
                                currentView
                            )
                    }
                }
            }
            // Also called when articleContent is null, in which case it receives an empty list.
            callback?.invoke(embeddedViews)
        }

        /**
         * Tracks a tap in the Rit detail: the share button as a share, a video as a video start.
         * While scrolling ([fromScroll]) the playing video is tracked again only after it was out
         * of view, when checkVideoScroll sets isFullVisible.
         */
        private fun sendTracking(view: View, context: Context, advSection: String?, fromScroll: Boolean = false) {
            if (view.id == R.id.shareButton) {
                WebTrekkUtils.trackShare(context, RepApplication.instance.lastSelectedFace.tag)
            } else if (!fromScroll || isFullVisible) {
                isFullVisible = false
                WebTrekkUtils.trackStartVideo(context)
            }
        }

        /**
         * Tracks a tap on a video of the Rep detail as a video start.
         */
        private fun sendTrackingVideo(view: View, context: Context, content: Content) {
            WebTrekkUtils.trackStartVideo(context)
        }

        /**
         * Opens the related article of a Rit detail embed in the app.
         */
        private fun sendRelatedClick(item: EmbeddedContent, context: Context, view: View, header: View, advSection: String?) {
            (item as RelatedRitContent).related?.let { related ->
                ContentResolverUtils.resolveContentUrl(context, null, createRelatedArticle(related))
            }
        }

        /**
         * Opens the related article of a Rep detail embed in the app.
         */
        private fun sendRelatedClick(item: EmbeddedContent, context: Context, view: View, articleContent: Content, photoEmbeds: List<View?>, trackingService: Service?) {
            // A new listener is built for each tap and called directly, with the root view as the
            // clicked view. This overload differs from the Rit one by taking a Content in fourth
            // place.
            RepDetailRelatedClickListener(item, context, view, articleContent, null, trackingService).onClick(view)
        }

        /**
         * Detail-screen scroll check. When the thumbnail is out of view, the player docks to
         * DETAIL, isFullVisible is re-armed and null is returned so the caller stops following.
         * Otherwise the player is aligned to the view's screen Y, for example scrollTop(340) when
         * the view's top is at 340 px.
         */
        fun checkVideoScroll(scrollView: NestedScrollView, selectedVideoContent: View): View? {
            // The check uses the thumbnail container inside the video view, not the whole view
            // with its title.
            val thumb = selectedVideoContent.findViewById<RelativeLayout>(R.id.thumbContainer)
            val isVisible = isViewVisible(scrollView, thumb)
            if (!isVisible) {
                PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.DETAIL)
                isFullVisible = true
                return null
            } else {
                val pos = IntArray(2)
                selectedVideoContent.getLocationOnScreen(pos)
                val y = pos[1]
                // getLocationOnScreen gives absolute coordinates, so the player follows the view
                // even though the scroll container is offset on screen.
                PlayerManager.getInstance().scrollTop(y)
            }
            return selectedVideoContent
        }
/// used in listing
        fun checkVideoScroll(
            recyclerView: RecyclerView,
            selectedVideoContent: View,
            position: Int
        ): View? {
            // Listing version of the check: visibility comes from the adapter position range, and
            // the fallback dock is LISTING.
            val isVisible = isViewVisible(recyclerView, position)
            if (!isVisible) {
                PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.LISTING)
                isFullVisible = true
                return null
            } else {
                val pos = IntArray(2)
                selectedVideoContent.getLocationOnScreen(pos)
                val y = pos[1]
                PlayerManager.getInstance().scrollTop(y)
            }
            return selectedVideoContent
        }

        /**
         * REP ARTICLE COMPOSITION
         */

        fun composeRepDetail(
            context: Context,
            view: View,
            articleContent: Content?,
            trackigService: Service?,
            callback: ((List<View?>) -> Unit)?
        ) {
            // Filled from the single-image branch and from gallery fetch responses, then passed to
            // the callback.
            val embeddedViews = mutableListOf<View?>()
            // Both containers are painted white before anything else is added.
            view.findViewById<LinearLayout>(R.id.container).setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            view.findViewById<LinearLayout>(R.id.articleContainer).setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            // DAILY_PODCAST_URL is recomputed from the remote config on each tap. startActivity
            // throws ActivityNotFoundException when no app handles the ACTION_VIEW intent.
            view.findViewById<RelativeLayout>(R.id.dailyPodcast).setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, DAILY_PODCAST_URL.toUri())
                context.startActivity(intent)
            }
                        // Everything from here to the rating widget needs content. The podcast
                        // button is wired above and made visible at the end, even when content is
                        // null.
                        articleContent?.let { content ->
                // Composizione dell'articolo
                var teaserExist = false
                // Composizione del Teaser (se presente)
                content.teasers?.let {
                    // Only the first teaser is shown. teaserExist makes the rest of the loop skip,
                    // and it also decides the image and title handling below.
                    for (teaser in it) {
                        if (!teaserExist) {
                            val v = LayoutInflater.from(context)
                                .inflate(R.layout.rep_article_content_teaser, null)
                            v.findViewById<RepTextView>(R.id.title).text = teaser.title
                            RepApplication.glideApp.load(teaser.imageUrl)
                                .into(v.findViewById<ImageView>(R.id.image))
                            view.findViewById<LinearLayout>(R.id.teaserContainer)
                                .addView(v)
                            teaserExist = true
                        }
                    }
                }
                // The main image shows only when no teaser was added, scaled with fitCenter. A
                // missing image URL instead gives the root's image view a minimum height.
                if (!teaserExist) {
                    if (!TextUtils.isEmpty(content.imageUrl)) {
                        RepApplication.glideApp.load(content.imageUrl).fitCenter()
                            .into(view.findViewById<ImageView>(R.id.image))
                    } else {
                        view.findViewById<ImageView>(R.id.image).minimumHeight =
                            context.resources.getDimensionPixelSize(R.dimen.padding_double)
                    }
                }

                // Composizione del Header
                val header = LayoutInflater.from(context)
                    .inflate(R.layout.rep_article_content_header, null)

                // With a teaser present, the title is hidden, because the teaser view already
                // shows a title.
                if (!teaserExist) {
                    header.findViewById<RepTextView>(R.id.title).text =
                        Html.fromHtml(content.title)
                } else {
                    header.findViewById<RepTextView>(R.id.title).visibility = View.GONE
                }
                header.findViewById<RepTextView>(R.id.author).visibility =
                    if (TextUtils.isEmpty(content.author)) View.GONE else View.VISIBLE
                header.findViewById<RepTextView>(R.id.author).text = content.author

                content.summary?.let {
                    header.findViewById<RepTextView>(R.id.summary)
                        .text = Html.fromHtml(content.summary)
                }
                // The main tag and the category name are both passed through
                // Utils.convertToCamelCase before display.
                header.findViewById<RepTextView>(R.id.tagValue)
                    .text = Utils.convertToCamelCase(content.mainTag)
                // The Rep header shows the creation date, whereas the Rit header shows
                // updatedDate.
                content.createdDate?.let {
                    header.findViewById<RepTextView>(R.id.date)
                        .text = ArticleFragment.sdf.format(it)
                }
                // tagTitle is filled only when both the category and its name are non-null.
                content.mainCategory?.let {category ->
                    category.name?.apply {
                        header.findViewById<RepTextView>(R.id.tagTitle)
                            .text = Utils.convertToCamelCase(this)
                    }
                }

                view.findViewById<LinearLayout>(R.id.headerConteiner).addView(header)

                // Composizione della barra delle opzioni
                val optionsBar =
                    LayoutInflater.from(context).inflate(R.layout.rep_options_bar, null)
                // Unlike the Rit bar, this share tap sends no tracking event.
                val shareView = optionsBar.findViewById<LinearLayout>(R.id.shareButton)
                shareView.setOnClickListener {
                    ShareArticle(context).shareArticle(
                        articleContent.title,
                        articleContent.href
                    )
                }

                // Ratings are requested only when votes are enabled. The average uses the same
                // 5-and-1 weighting as the Rit bar and is written to RatingsUtils.contentRatings,
                // but no cached value is read here.
                if (articleContent.attributes?.enableVotes == true) {
                    NetworkManager(context).getArticleRatings(
                        articleContent.href,
                        { response: ArticleRatings? ->
                            response?.let { ratings ->
                                ratings.first?.let { val1 ->
                                    ratings.last?.takeIf { val1 + it > 0 }?.let { val2 ->
                                        val average =
                                            ((val1.toFloat() * 5f) + (val2.toFloat() * 1f)) / ((val1 + val2).toFloat())
                                        RatingsUtils.contentRatings[articleContent.href] = average
                                        optionsBar.findViewById<RepRatingView>(R.id.ratingView).rating =
                                            average
                                    }
                                }
                            }
                        }
                    )
                } else {
                    // INVISIBLE keeps the rate button's space in the bar, so the other buttons do
                    // not shift.
                    optionsBar.findViewById<LinearLayout>(R.id.rateButton).visibility = View.INVISIBLE
                }
                view.findViewById<LinearLayout>(R.id.optionsContainer).addView(optionsBar)

                // Same per-element pass as the Rit detail, but without the theme switch or font
                // change.
                for (contentElement in embeddedContentExtractor(articleContent.contentWithPlaceholder, articleContent)) {
                    var currentView: View? = null
                    // Composizione del testo
                    if (contentElement is HtmlTextContent) {

                        currentView = LayoutInflater.from(context)
                            .inflate(R.layout.rep_article_content_html, null)
                        // Links use the red color here, where the Rit detail uses rit_bar.
                        currentView!!.findViewById<RepTextView>(R.id.body).text =
                            contentElement.getHtmlTextContent(ContextCompat.getColor(context, R.color.red))
                        currentView!!.findViewById<RepTextView>(R.id.body).linksClickable = true
                        currentView!!.findViewById<RepTextView>(R.id.body).movementMethod =
                            LinkMovementMethod.getInstance()
                        currentView!!.findViewById<RepTextView>(R.id.body).isFocusable = false
                    }
                    // Composizione della galleria
                    if (contentElement is ImageContent) {
                        if (!TextUtils.isEmpty(contentElement.imageUrl)) {
                            contentElement.imageUrl?.let {
                                // Uses the Rep image layout; the Rit detail inflates
                                // rit_article_content_image for this case.
                                currentView = LayoutInflater.from(context)
                                    .inflate(R.layout.rep_article_content_image, null)
                                embeddedViews.add(currentView)
                                RepApplication.glideApp.load(it).into(currentView!!.findViewById<ImageView>(R.id.image))
                            }
                        } else {
                            contentElement.contentId?.let { id ->
                                val relatedItem = articleContent.getRelatedItemWithId(id)
                                relatedItem?.let {
                                    currentView =
                                        LayoutInflater.from(context)
                                            .inflate(R.layout.rep_article_content_gallery, null)
                                    // Same gallery flow as in the Rit detail: the placeholder
                                    // stays hidden, fetched images are inserted at index 0 (last
                                    // image on top), and then loading is hidden and the
                                    // placeholder shown.
                                    currentView?.visibility = View.GONE
                                    it.href?.let { s ->
                                        NetworkManager(context).getArticleContent(
                                            s,
                                            { galleryContent: Content? ->
                                                galleryContent?.let { c ->
                                                    c.galleryImages?.let { images ->
                                                        for (image in images) {
                                                            val cView =
                                                                LayoutInflater.from(context)
                                                                    .inflate(
                                                                        R.layout.rep_article_content_image,
                                                                        null
                                                                    )
                                                            RepApplication.glideApp.load(image.image)
                                                                .into(cView.findViewById<ImageView>(R.id.image))
                                                            view.findViewById<LinearLayout>(R.id.articleContainer)
                                                                ?.addView(cView, 0)
                                                            embeddedViews.add(cView)
                                                        }
                                                    }
                                                }
                                                view.findViewById<LinearLayout>(R.id.loadingLayout)?.visibility =
                                                    View.GONE
                                                currentView?.visibility = View.VISIBLE
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Composizione del video
                    if (contentElement is VideoContent) {
                        currentView =
                            LayoutInflater.from(context)
                                .inflate(R.layout.rep_article_content_video, null)

                        RepApplication.glideApp.load(contentElement.imageUrl)
                            .into(currentView!!.findViewById<ImageView>(R.id.videoImage))
                        val mediaItem = articleContent.getMediaItemWithId(contentElement.contentId)
                        // The tag is set only when the media item resolves. Without it the view
                        // keeps its thumbnail and gets no click listener.
                        mediaItem?.let { videoElement ->
                            // The tag is the listener that shows this video; PlayerManager.start calls it.
                            currentView?.tag = RepDetailVideoClickListener(videoElement, Ref.ObjectRef<View?>().apply { element = currentView },
                                context, view, content, null, trackigService)
                            // Every tap is tracked, then the player starts on this view. There is
                            // no stop toggle here, and no LISTING dock as in the Rit detail.
                            currentView?.setOnClickListener {
                                sendTrackingVideo(currentView!!, context, articleContent)
                                it?.tag?.let { tag ->
                                    // Avvio del player
                                    PlayerManager.getInstance().start(currentView)
                                    // Re-arms the flag after a start, so the next scroll-time
                                    // tracking through sendTracking can fire again.
                                    isFullVisible = true
                                }
                            }
                            // Controllo se l'elemento è in playback
                            PlayerManager.getInstance().checkVideoPlaying(videoElement.href)
                        }
                    }
                    // Composizione embedded
                    if (contentElement is EmbedHtmlContent) {
                        currentView =
                            LayoutInflater.from(context).inflate(R.layout.rit_web_embed, null)
                        contentElement.content?.let { content ->
                            currentView?.findViewById<WebView>(R.id.webview)
                                ?.apply {
                                    // JavaScript-enabled WebView with the element's own client,
                                    // loaded the same way as in the Rit detail.
                                    settings.javaScriptEnabled = true
                                    webViewClient = contentElement.customWebViewClient()
                                    loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
                                }
                        }
                    }
                    // Composizione related articles
                    if (contentElement is RelatedRitContent) {
                        // Resolves to the Rep overload of sendRelatedClick, because articleContent
                        // here is a Content rather than a View.
                        currentView = contentElement.view
                        currentView?.setOnClickListener { v ->
                            sendRelatedClick(
                                contentElement,
                                context,
                                view,
                                articleContent,
                                embeddedViews,
                                trackigService
                            )
                        }
                    }
                    currentView?.let {
                        view.findViewById<LinearLayout>(R.id.articleContainer).addView(currentView)
                    }
                }

            // The rating widget is appended after every element, and only when the attributes
            // exist and votes are enabled.
            articleContent.attributes?.let {
                    if (it.enableVotes == true) {
                        val ratingsContainer =
                            LayoutInflater.from(context).inflate(R.layout.rep_rating_widget, null)
                        // Evidenzia le stelle fino a quella selezionata
                        val listener = View.OnClickListener { star ->
                            val stars = ratingsContainer.findViewById<LinearLayout>(R.id.starContainer)
                            // The tapped star's index among its siblings. Stars up to and
                            // including it become selected; for example, tapping index 2 of five
                            // selects 0, 1 and 2 and clears 3 and 4.
                            val selected = stars.indexOfChild(star)
                            for (i in 0 until stars.childCount) {
                                stars.getChildAt(i).isSelected = i <= selected
                            }
                            // Sends the vote of the star's tag
                            RepDetailStarClickListener(ratingsContainer, context, view, articleContent, null, trackigService).onClick(star)
                        }
                        // Every child of the star container is cast to ImageView, so a child of
                        // another type would throw a ClassCastException here.
                        val starContainer =
                            ratingsContainer.findViewById<LinearLayout>(R.id.starContainer)
                        for (i in 0 until starContainer.childCount) {
                            (ratingsContainer.findViewById<LinearLayout>(R.id.starContainer)
                                .getChildAt(i) as ImageView).setOnClickListener(listener)
                        }
                        // Added last, so it sits below all article content and any gallery images.
                        view.findViewById<LinearLayout>(R.id.articleContainer)
                            .addView(ratingsContainer)
                    }
                }
            }
            // The callback runs before the podcast button is shown, and also runs with an empty
            // list when articleContent is null.
            callback?.invoke(embeddedViews)
            // Shown only after composition, so the button appears together with the finished
            // article.
            view.findViewById<RelativeLayout>(R.id.dailyPodcast).visibility = View.VISIBLE
        }

        fun composeRepTvDetail(
            context: Context,
            root: View,
            articleContent: Asset?,
            trackingService: Service?
        ) {
            // Delegates to RtvArticleComposerUtils with the same arguments.
            RtvArticleComposerUtils.composeRepTvDetail(context, root, articleContent, trackingService)
        }

        /**
         * Delegates to RitGalleryArticleComposerUtils with the same arguments.
         */
        fun composeRitGalleryDetail(
            context: Context,
            root: View,
            articleContent: Content?,
            trackigService: Service?
        ) {
            RitGalleryArticleComposerUtils.composeRitGalleryDetail(context, root, articleContent, trackigService)
        }


        // make a copy of the list and add a first and last element
        fun <T> convertPageViewSourceForInfinitePaging(list: List<T>): MutableList<T> {
            // Works on a copy, so the caller's list is left unchanged.
            val splitList = ArrayList<T>(list)
            // Adds a wrap-around copy at each end: [A, B, C] becomes [C, A, B, C, A]. Lists of
            // zero or one item are returned as plain copies.
            if (list.size > 1) {
                splitList.add(0, list[list.size - 1])
                splitList.add(list[0])
            }
            return splitList
        }
    }
}
