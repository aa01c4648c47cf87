/*
 * Builds the rows of a news feed list on top of BaseArticlesAdapter: it reshapes incoming item
 * lists, picks a view holder for each row and binds articles, share counts and comment counts into
 * it. When showGrooped is true, advAddingLogic groups articles by overtitle, slots ad entries
 * between groups at positions from remote config and flattens the result back into a plain list.
 * actionsBeforeNewItemsSet collapses the local-edition articles into one row and keeps the full
 * set in listLocalEdition, which the local-edition holder pages through. onCreateViewHolder only
 * replaces holders that the base class returns as EmptyViewHolder, and setting either count
 * dictionary rebinds every row.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.parse.ParseUser
import com.viewpagerindicator.CirclePageIndicator
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.AdvArticle
import it.calrenex.rep.adv.model.BannerPositions
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock.NewsBlockType
import it.calrenex.rep.model.newsfeed.share.Share
import it.calrenex.rep.model.newsfeed.share.ShareResponse
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.text.RepHtml
import it.calrenex.rep.text.style.RepURLSpan
import it.calrenex.rep.ui.widget.InfiniteViewPagerIndicatorManager
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.CustomTypefaceSpan
import it.calrenex.rep.utils.Utils
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Each listener is a callback the holders invoke on taps: listener opens an article, listenerSave,
 * listenerComment and listenerShare drive the bottom bar, and listenerVideoEmbed receives the
 * article, its adapter position and the row view. service, when present, supplies
 * advertisingSection and is handed to every holder that takes one. showGrooped selects the grouped
 * ad path in advAddingLogic only when it is true; null and false both use the base logic.
 */
class RitArticlesAdapter(context: Context,
                         val service: Service?,
                         val listener: (Article) -> Unit,
                         val listenerSave: (Article) -> Unit,
                         val listenerComment: (Article) -> Unit,
                         val listenerShare: (Article) -> Unit,
                         val listenerVideoEmbed: (Article, Int, View) -> Unit,
                         val listenerSection: ((Service) -> Unit),
                         val showGrooped: Boolean?)
    : BaseArticlesAdapter(context) {

    companion object {

        /**
         * Pixel values are converted from dp through Utils.dpToPx once, when the companion is
         * first used. H_PADDING and V_PADDING are the horizontal and vertical insets that
         * BaseViewHolder.bind gives containerMainRitArticle; with H_PADDING at 0 dp the rows reach
         * the sides.
         */
        val H_PADDING = Utils.dpToPx(0)
        val V_PADDING = Utils.dpToPx(8)
        val TAG_PADDING = Utils.dpToPx(40)
        /**
         * Side padding of the local-edition ViewPager. Because LocalEditionViewHolder.bind turns
         * clipToPadding off, neighbouring pages show inside this band on each side, and
         * LOCALEDITION_PAGE_PADDING is the gap between pages.
         */
        val LOCALEDITION_PADDING = Utils.dpToPx(48)
        val LOCALEDITION_PAGE_PADDING = Utils.dpToPx(8)
        /**
         * This styles links to "rep.calrenex.it" in two parts. The text from the link start up
         * to the first colon gets the medium font in red. The rest of the link, from the colon to
         * the link end, gets the regular font in normalTextColor.
         */
        fun fixRepLinksLayout(context: Context, originalSS: SpannableStringBuilder,
                              normalTextColor: Int = ContextCompat.getColor(context, R.color.default_text_gray_color)): SpannableStringBuilder {
            // The plain text is read once. setSpan below only adds styling and never changes
            // characters, so offsets taken from this string stay aligned with the builder for
            // every link.
            val str = originalSS.toString()
            // Only RepURLSpan links are considered; other span types are left as they are. With no
            // such spans, the builder is returned untouched.
            val urlSpans = originalSS.getSpans(0, originalSS.length, RepURLSpan::class.java)
            if (urlSpans.isNotEmpty()) {
                urlSpans.forEach {
                    val host = it.url
                    // The check is a substring match on the whole URL, so a link whose address
                    // contains the host anywhere, in the path or query too, is restyled.
                    if (host.contains("rep.calrenex.it")) {
                        val spanEnd = originalSS.getSpanEnd(it)
                        val spanStart = originalSS.getSpanStart(it)
                        // subs runs from the link start to the end of the whole text, not just to
                        // the link end, which is why the colon offset is clamped to the link
                        // length below.
                        val subs = str.substring(spanStart)
                        // The colon is searched in the text from the link start onwards; a colon
                        // past the link end makes the whole link red, and no further. With no
                        // colon, endBar is 0, the red part is empty and the whole link takes the
                        // regular style.
                        val colonIndex = subs.indexOf(":")
                        // Worked example: a link covering offsets 10 to 30 whose text reads
                        // 'Politica: ...' has its colon at offset 8 of subs, so endBar is 8. The
                        // red medium span then covers 10 to 18 and the regular span covers 18 to
                        // 30.
                        val endBar = if (colonIndex == -1) 0 else minOf(colonIndex, spanEnd - spanStart)

                        // change the color and font only for the URL before :
                        val splitUrl = endBar + spanStart > spanEnd
                        val endText = if (splitUrl) endBar + spanStart else spanEnd

                        // Fonts are looked up again for every matching link: the medium sans face
                        // styles the red part and the text face styles the remainder.
                        val mediumTypeFace = ResourcesCompat.getFont(context, R.font.eugenio_sans_medium)
                        val regularTypeFace = ResourcesCompat.getFont(context, R.font.eugenio_text_medium)
                        // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted later at the end of a styled
                        // range take that style, while text inserted at its start does not. The
                        // original RepURLSpan is not removed; only typeface and colour spans are
                        // layered on top of it.
                        originalSS.setSpan(CustomTypefaceSpan("", mediumTypeFace, ContextCompat.getColor(context, R.color.red)), spanStart, endBar + spanStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                        originalSS.setSpan(CustomTypefaceSpan("", regularTypeFace, normalTextColor), endBar + spanStart, endText, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    }
                }
            }
            // The same builder is changed in place and returned, so callers that keep their own
            // reference see the new spans either way.
            return originalSS
        }
    }

    /**
     * Holds every local-edition article from the most recent actionsBeforeNewItemsSet call, in
     * feed order. The same list object is handed to each LocalEditionViewHolder, so refilling it
     * here changes what existing holders page through on their next bind.
     */
    private val listLocalEdition: MutableList<Article>

    init {
        // A service without advertisingSection keeps whatever advSection the base class already
        // holds.
        this.advSection = service?.advertisingSection ?: advSection
        listLocalEdition = mutableListOf()
    }

    /**
     * With showGrooped true, the Article list is grouped into runs that share an overtitle, ads
     * are inserted as single entries between groups, and the result is flattened back into one
     * list. Ad positions count groups, not articles. Ads are inserted in a fixed order (floor,
     * rectangle, rectangle REP, head), and each insertion shifts the indices seen by later ones.
     * Every element of value is treated as an Article on this path.
     */
    override fun advAddingLogic(value: List<Any>): List<Any> {
        showGrooped?.let {
            if (it) {
                // grouping
                val items = groupContiguousArticles(value as List<Article>).toMutableList<Any>()
                if (items.size > 0) {
                    // Without remote config, hasAdv or advBannerPositions, no ad is inserted, but
                    // the grouping and flattening still happen.
                    remoteConfig?.let { remoteConfig ->
                        if (hasAdv) {
                            val bannerPositions = remoteConfig.config.advBannerPositions
                            bannerPositions?.let { positions ->
                                // adv floor
                                if (showAdvFloor) {
                                    // The override replaces the configured PageFloor value only
                                    // when the config has a PageFloor entry. Without that entry,
                                    // the floor ad is skipped even if an override is set.
                                    val floorPosition = positions[BannerPositions.AdvPositions.PageFloor]?.let { pos ->
                                        advFloorPositionOverride?.toInt() ?: pos
                                    }
                                    floorPosition?.let {
                                        var indexAdd = it
                                        if (items.size > 0) {
                                            val fItem = items.elementAt(0)
                                            // A first group whose first article uses the date
                                            // layout is a header, so positions are counted after
                                            // it. Groups built by groupContiguousArticles are
                                            // never empty, so first() always finds an element.
                                            if ((fItem as List<Article>).first().layout == Article.CategoryLayout.date) indexAdd++
                                        }
                                        val advUnit = remoteConfig.config.advertisingUnits.pageFloor?.googleMobileAds
                                        advUnit?.let { adv ->
                                            val newAdv = AdvArticle(Article.CategoryLayout.advFloor, adv)

                                            // Worked example: six groups, a floor position of 2
                                            // and no date header give indexAdd 2, and 3 < 5, so
                                            // the ad goes in at index 3, after the third group. A
                                            // position of 4 gives 5 < 5 false, and the ad is
                                            // appended at the end instead of before the last
                                            // group.
                                            if (indexAdd + 1 < items.size - 1) items.add(indexAdd + 1, newAdv)
                                            else items.add(items.size, newAdv)
                                        }
                                    }
                                }
                                // adv rectangle
                                if (showAdvRectangle) {
                                    val middlePosition = positions[BannerPositions.AdvPositions.PageMiddle]?.let { pos ->
                                        advRectanglePositionOverride?.toInt() ?: pos
                                    }
                                    middlePosition?.let { it ->
                                        var indexAdd = it
                                        if (items.size > 0) {
                                            val fItem = items.elementAt(0)
                                            if ((fItem as List<Article>).first().layout == Article.CategoryLayout.date) indexAdd++
                                        }
                                        // shift past the group holding the live sport carousel
                                        var isLiveSport: List<Article>? = null
                                        // Only presence matters here. If any group contains a
                                        // livesport article, the index moves by exactly one,
                                        // wherever that group sits relative to the ad position.
                                        // Ads already in items are skipped because they are not
                                        // lists.
                                        items.forEach {
                                            if (it is List<*> && (it as List<Article>).any {
                                                        it.layout == Article.CategoryLayout.livesport
                                                    }) {
                                                if (isLiveSport == null) isLiveSport = it
                                            }
                                        }
                                        if (isLiveSport is List<*>) indexAdd++

                                        val advUnit = remoteConfig.config.advertisingUnits.pageMiddle?.googleMobileAds
                                        advUnit?.let { adv ->
                                            var newAdv = AdvArticle(Article.CategoryLayout.advRectangle, adv)

                                            // lastIndex + 1 equals size, so the else branch
                                            // appends; otherwise the insertion rule matches the
                                            // floor ad.
                                            if (indexAdd + 1 < items.size - 1) items.add(indexAdd + 1, newAdv)
                                            else items.add(items.lastIndex + 1, newAdv)
                                        }
                                    }
                                }

                                // adv rectangle REP
                                if (showAdvRectangleRep) {
                                    // Uses the same PageMiddle position and override as the plain
                                    // rectangle, but the pageMiddleRep unit. When both flags are
                                    // on and the position falls inside the list, this ad is
                                    // inserted at the same index as the first rectangle and so
                                    // sits just before it.
                                    val middlePosition = positions[BannerPositions.AdvPositions.PageMiddle]?.let { pos ->
                                        advRectanglePositionOverride?.toInt() ?: pos
                                    }
                                    middlePosition?.let { it ->
                                        var indexAdd = it
                                        if (items.size > 0) {
                                            val fItem = items.elementAt(0)
                                            if ((fItem as List<Article>).first().layout == Article.CategoryLayout.date) indexAdd++
                                        }
                                        // shift past the group holding the live sport carousel
                                        var isLiveSport: List<Article>? = null
                                        items.forEach {
                                            if (it is List<*> && (it as List<Article>).any {
                                                        it.layout == Article.CategoryLayout.livesport
                                                    }) {
                                                if (isLiveSport == null) isLiveSport = it
                                            }
                                        }
                                        if (isLiveSport is List<*>) indexAdd++

                                        val advUnit = remoteConfig.config.advertisingUnits.pageMiddleRep?.googleMobileAds
                                        advUnit?.let { adv ->
                                            var newAdv = AdvArticle(Article.CategoryLayout.advRectangle, adv)

                                            if (indexAdd + 1 < items.size - 1) items.add(indexAdd + 1, newAdv)
                                            else items.add(items.lastIndex + 1, newAdv)
                                        }
                                    }
                                }

                                // adv head
                                if (showAdvHead) {
                                    // Unlike the other ads, the head ad goes in at indexAdd
                                    // itself, before the group at that index. Example: position 0
                                    // with a date header gives indexAdd 1, so the ad lands right
                                    // after the header as long as 1 < size - 1.
                                    val topPosition = positions[BannerPositions.AdvPositions.PageTop]?.let { pos ->
                                        advHeadPositionOverride?.toInt() ?: pos
                                    }
                                    topPosition?.let {
                                        var indexAdd = it
                                        if (items.size > 0) {
                                            val fItem = items.elementAt(0)
                                            if ((fItem as List<Article>).first().layout == Article.CategoryLayout.date) indexAdd++
                                        }
                                        // shift past the group holding the live sport carousel
                                        var isLiveSport: List<Article>? = null
                                        items.forEach {
                                            if (it is List<*> && (it as List<Article>).any {
                                                        it.layout == Article.CategoryLayout.livesport
                                                    }) {
                                                if (isLiveSport == null) isLiveSport = it
                                            }
                                        }
                                        if (isLiveSport is List<*>) indexAdd++

                                        val advUnit = remoteConfig.config.advertisingUnits.pageTop?.googleMobileAds
                                        advUnit?.let { adv ->
                                            var newAdv = AdvArticle(Article.CategoryLayout.advHead, adv)

                                            if (indexAdd < items.size - 1) items.add(indexAdd, newAdv)
                                            else items.add(items.lastIndex + 1, newAdv)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The grouping is discarded again here: the result is a flat list of articles with
                // the ads in their slots.
                return serielizeGroupedArticles(items)
            }
        }

        // When showGrooped is null or false, the base ad logic runs unchanged.
        return super.advAddingLogic(value)
    }

    /**
     * Splits the list into runs of consecutive articles with an equal overtitle, keeping their
     * order. A null overtitle counts as a value of its own, and because lastOvertitle starts as
     * null, a leading null-overtitle article joins the first run instead of opening an empty one.
     * Example: overtitles A, A, null, B, A give [A, A], [null], [B], [A]; equal overtitles that
     * are not adjacent form separate groups. Empty input gives an empty list, and no group is ever
     * empty.
     */
    fun groupContiguousArticles(value: List<Article>): List<List<Article>> {

        var lastOvertitle: String? = null
        var currentList = mutableListOf<Article>()
        val output = mutableListOf<List<Article>>()

        value.forEach {
            if (it.overtitle != lastOvertitle) {
                lastOvertitle = it.overtitle
                // A copy is added because currentList is cleared and reused for the next run
                // immediately after.
                if (currentList.size > 0) output.add(currentList.toList())
                currentList.clear()
            }
            currentList.add(it)
        }
        if (currentList.size > 0) output.add(currentList.toList())

        return output.toList()
    }

    /**
     * Expands each group in place and keeps single Article entries, such as the ads, between the
     * groups. Elements that are neither an Article nor a list are dropped.
     */
    fun serielizeGroupedArticles(value: List<Any>): List<Article> {
        var output = mutableListOf<Article>()
        value.forEach {
            if (it is Article) output.add(it)
            if (it is List<*>) output.addAll(it as List<Article>)
        }
        return output.toList()
    }

    /**
     * Makes two passes over the same items: the first collects every local-edition article into
     * listLocalEdition, the second keeps only the first of them in place and drops the rest.
     * Example: a, L1, b, L2, L3 gives listLocalEdition L1, L2, L3 and returns a, L1, b, so one row
     * stands for all editions. Each element is cast to Article without a check.
     */
    override fun actionsBeforeNewItemsSet(items: List<Any>): List<Any> {
        val filtered = mutableListOf<Any>()

        // Cleared first, so a new item set never adds editions on top of those from the previous
        // set.
        listLocalEdition.clear()
        items.forEach {
            val item = it as Article
            if (item.type == NewsBlockType.blockStyleEdizioniLocali) {
                listLocalEdition.add(item)
            }
        }
        // Group Local edition
        var firstLocalEdition = true
        items.forEach {
            val item = it as Article
            if (item.type == NewsBlockType.blockStyleEdizioniLocali) {
                if (firstLocalEdition) {
                    firstLocalEdition = false
                    filtered.add(item)
                }
            } else {
                filtered.add(item)
            }

        }

        return filtered
    }

    /**
     * Comment counts are looked up by article URL in onBindViewHolder. Any assignment, null
     * included, rebinds every row, so counts appear or disappear at once.
     */
    var commentDictionary: ShareResponse? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Share counts are looked up by article URL in the same way; as with commentDictionary, each
     * assignment triggers a full rebind.
     */
    var shareDictionary: ShareResponse? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The base class gets the first chance to build a holder; only when it returns EmptyViewHolder
     * is viewType matched against CategoryLayout ordinals here. Any ordinal not listed falls to a
     * NormalViewHolder on rit_article_cell. The rep, repCover, cover, vaschette and vetrina cases
     * differ only in the layout they inflate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder = super.onCreateViewHolder(parent, viewType)

        if (holder is BaseArticlesAdapter.EmptyViewHolder) {
            if (viewType == Article.CategoryLayout.livesport.ordinal) {
                holder = LiveSportViewHolder(context,
                        service,
                        createView(R.layout.rit_livesports_carousel))
            } else if (viewType == Article.CategoryLayout.ultimora.ordinal) {
                holder = UltimoraViewHolder(context,
                        service,
                        createView(R.layout.rit_ultimora_cell))
            } else if (viewType == Article.CategoryLayout.localEdition.ordinal) {
                // The holder receives the adapter's listLocalEdition object itself, so it always
                // pages over the latest set of editions.
                holder = LocalEditionViewHolder(context,
                        service,
                        createView(R.layout.rit_local_edition_cell),
                        listLocalEdition)
            } else if (viewType == Article.CategoryLayout.horoscope.ordinal) {
                holder = HoroscopeViewHolder(context,
                        createView(R.layout.item_horoscope))
            } else if (viewType == Article.CategoryLayout.gray.ordinal) {
                holder = GrayViewHolder(context,
                        service,
                        createView(R.layout.rit_gray_article_cell))
            } else if (viewType == Article.CategoryLayout.rep.ordinal) {
                holder = NormalViewHolder(context,
                        service,
                        createView(R.layout.rep_article_cell_in_rit))
            } else if (viewType == Article.CategoryLayout.repCover.ordinal) {
                holder = NormalViewHolder(context,
                        service,
                        createView(R.layout.rep_cover_article_cell_in_rit))
            } else if (viewType == Article.CategoryLayout.cover.ordinal) {
                holder = NormalViewHolder(context,
                        service,
                        createView(R.layout.rit_cover_article))
            } else if (viewType == Article.CategoryLayout.vaschette.ordinal) {
                holder = NormalViewHolder(context,
                        service,
                        createView(R.layout.vaschetta_article_cell_in_rit))
            } else if (viewType == Article.CategoryLayout.vetrina.ordinal) {
                holder = NormalViewHolder(context,
                        service,
                        createView(R.layout.vetrina_cell))
            } else {
                holder = NormalViewHolder(context,
                        service,
                        createView(R.layout.rit_article_cell))
            }
        }

        return holder
    }

    /**
     * Dispatches on the holder's class. For normal, local-edition and gray rows, binding is posted
     * with launch(UI), so it runs on a later main-thread dispatch rather than inside this call.
     * The article is read now, but the neighbours and dictionary entries passed to
     * NormalViewHolder are read when the coroutine runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NormalViewHolder) {
            val article = items[position] as Article
            launch(UI) {
                holder.bind(article,
                        position,
                        items.getOrNull(position - 1) as? Article,
                        items.getOrNull(position + 1) as? Article,
                        shareDictionary?.getShareForKey(article.url),
                        commentDictionary?.getShareForKey(article.url),
                        listener,
                        listenerSave,
                        listenerComment,
                        listenerShare,
                        listenerVideoEmbed)
            }
        } else if (holder is LiveSportViewHolder) {
            // The live sport row picks its dashboard from remoteConfig.liveSportServices by name:
            // liveSportCampionato articles take 'dashboard-campionato', and every other type takes
            // 'dashboard-champions'. With no config, no list or no match, sport stays null, and
            // bind only clears the row.
            var sport: Service? = null
            val article = items[position] as Article
            remoteConfig?.let {
                it.liveSportServices?.let { services ->
                    sport = services.firstOrNull { liveSport ->
                        if (article.type == NewsBlockType.liveSportCampionato) liveSport.name == "dashboard-campionato"
                        else liveSport.name == "dashboard-champions"
                    }
                }
            }
            holder.bind(sport)
        } else if (holder is LocalEditionViewHolder) {
            val article = items[position] as Article
            launch(UI) {
                holder.bind(article, shareDictionary?.getShareForKey(article.url),
                        commentDictionary?.getShareForKey(article.url),
                        listener,
                        listenerSave,
                        listenerShare,
                        listenerComment)
            }
        } else if (holder is UltimoraViewHolder) {
            val article = items[position] as Article
            holder.bind(article, listener)
        } else if (holder is HoroscopeViewHolder) {
            holder.bind()
        } else if (holder is GrayViewHolder) {
            val article = items[position] as Article
            launch(UI) {
                holder.bind(article,
                        shareDictionary?.getShareForKey(article.url),
                        commentDictionary?.getShareForKey(article.url),
                        listener,
                        listenerSave,
                        listenerComment,
                        listenerShare)
            }
        } else if (holder is RepArticlesAdapter.NormalViewHolder) {
            // This is RepArticlesAdapter's NormalViewHolder, not this class's own, and its bind
            // takes only the article, its position and the tap listener.
            holder.bind(items[position] as Article, position, listener)
        } else {
            // All remaining holder types are bound by the base adapter.
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * Standard article row. The shared text, tag, padding and styling come from
     * BaseViewHolder.bind; this class adds the picture, the video button and duration, and the
     * block separator bar.
     */
    inner class NormalViewHolder(context: Context, service: Service?, itemView: View)
        : BaseViewHolder(context, service, itemView) {

        fun bind(item: Article, position: Int,
                 beforeItem: Article?, afterItem: Article?,
                 share: Share?, comment: Share?,
                 listener: (Article) -> Unit,
                 listenerSave: (Article) -> Unit,
                 listenerComment: (Article) -> Unit,
                 listenerShare: (Article) -> Unit,
                 listenerVideo: (Article, Int, View) -> Unit) {

            // super.bind runs first, and its call to clear() dispatches to the override below.
            // Every visibility set after this line replaces what super.bind set for the same view.
            super.bind(item, beforeItem, afterItem, share, comment, listener, listenerSave, listenerComment, listenerShare)

            // Same rule as in BaseViewHolder.bind: piastrone and vetrina are always compact, and
            // other articles are compact when the previous row is in the same block, unless their
            // layout is automatic. Example: with three consecutive rows of block 7, the first
            // shows the lead picture and the second and third show the small merged picture.
            val hideLead = item.type == NewsBlockType.piastrone ||
                    item.type == NewsBlockType.vetrina ||
                    (beforeItem != null &&
                            beforeItem.blockId == item.blockId &&
                            item.type != NewsBlockType.piastrone &&
                            item.layout != Article.CategoryLayout.automatic)
            val showSeparatorTop = beforeItem != null &&
                    beforeItem.blockId != item.blockId &&
                    item.type != NewsBlockType.piastrone &&
                    item.layout != Article.CategoryLayout.automatic
            // The bar under a row shows only at a block change, when a next row exists and belongs
            // to a different block. For piastrone and automatic rows it stays hidden, which
            // replaces the VISIBLE that super.bind sets for piastrone.
            val showSeparatorBottom = afterItem != null &&
                    afterItem.blockId != item.blockId &&
                    item.type != NewsBlockType.piastrone &&
                    item.layout != Article.CategoryLayout.automatic

            itemView.findViewById<View>(R.id.bottomBar)?.visibility = if (showSeparatorBottom) View.VISIBLE else View.GONE

            // The play button, duration badge and video tap handler exist only for full-size rows;
            // a compact video row shows its image without them.
            if (item.isVideoEmbed && !hideLead) {
                itemView.findViewById<ImageView>(R.id.play_btn)?.visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.durationContainer)?.visibility = View.VISIBLE

                var duration = item.duration

                if (!TextUtils.isEmpty(duration)) {
                    // A leading zero hour is dropped once, so '00:03:25' becomes '03:25'. The !!
                    // relies on the non-empty check just above.
                    if (item.duration!!.startsWith("00:")) {
                        duration = item.duration!!.substringAfter("00:")
                    }
                }

                //create tag duration string

                duration?.let {
                    // A null duration skips the label and leaves the duration text null.
                    duration = context.getString(R.string.duration_label, it)
                }

                itemView.findViewById<RepTextView>(R.id.duration)?.text = duration


                // The video listener gets the row view and the adapter position along with the
                // article.
                itemView.findViewById<View>(R.id.picture)?.setOnClickListener {
                    listenerVideo.invoke(item, position, itemView)
                }
            } else {
                itemView.findViewById<ImageView>(R.id.play_btn)?.visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.durationContainer)?.visibility = View.GONE
                // An empty listener replaces any video handler left on a recycled view.
                itemView.findViewById<View>(R.id.picture)?.setOnClickListener { }
            }

            // Hidden after super.bind has passed this view to RitArticlesHelper.manageBottomBar,
            // so this row type ends bind with the comment label hidden.
            itemView.findViewById<RepTextView>(R.id.textCommentArticle)?.visibility = View.GONE
            itemView.findViewById<RepTextView>(R.id.summary)?.visibility = if (TextUtils.isEmpty(item.title2)) View.GONE else View.VISIBLE

            if (!hideLead) {
                itemView.findViewById<ImageView>(R.id.pictureMerge)?.visibility = View.GONE

                if (!TextUtils.isEmpty(item.imageUrl)) {
                    itemView.findViewById<ImageView>(R.id.pictureMerge)?.visibility = View.GONE
                    itemView.findViewById<View>(R.id.picture)?.visibility = View.VISIBLE

                    // picture and videoImage are looked up without null checks, so any layout used
                    // for a full-size row with an image must contain both.
                    val videoImage = itemView.findViewById<View>(R.id.picture).findViewById<ImageView>(R.id.videoImage)
                    // Video rows use the player's expanded height; others use 3/5 of the display
                    // width, for example 648 px on a display 1080 px wide.
                    videoImage.layoutParams.height = if (item.isVideoEmbed) {
                        PlayerManager.getInstance().EXPANDED_HEIGHT
                    } else {
                        (Utils.getDisplaySize(itemView.context).x * 3) / 5
                    }
                    RepApplication.glideApp.load(item.imageUrl).into(itemView.findViewById<View>(R.id.picture).findViewById<ImageView>(R.id.videoImage))
                } else {
                    itemView.findViewById<ImageView>(R.id.pictureMerge)?.visibility = View.GONE
                    itemView.findViewById<View>(R.id.picture)?.visibility = View.GONE
                }
            } else {
                // Compact rows never show the large picture; a non-empty imageUrl goes to the
                // small pictureMerge view instead.
                itemView.findViewById<View>(R.id.picture)?.visibility = View.GONE

                if (!TextUtils.isEmpty(item.imageUrl)) {
                    itemView.findViewById<ImageView>(R.id.pictureMerge)?.visibility = View.VISIBLE

                    itemView.findViewById<ImageView>(R.id.pictureMerge)?.let {
                        RepApplication.glideApp.load(item.imageUrl).into(it)
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.pictureMerge)?.visibility = View.GONE
                }
            }
        }

        /**
         * Replaces BaseViewHolder.clear entirely, without calling it, so at the start of bind
         * these rows only hide the picture and drop its image. Text fields that bind later only
         * hides keep their old content.
         */
        override fun clear() {
            itemView.findViewById<View>(R.id.picture)?.visibility = View.GONE
            itemView.findViewById<View>(R.id.picture)?.findViewById<ImageView>(R.id.videoImage)?.setImageDrawable(null)
        }
    }

    /**
     * Row with the live sport ticker. The pager and its circle indicator are wired once, when the
     * holder is created. Each bind clears the row and asks NetworkManager for the live events of
     * the chosen service's feedUrl, then passes non-null results to LiveSportBindLambda together
     * with this holder.
     */
    open class LiveSportViewHolder(val context: Context,
                                   val service: Service?,
                                   itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * One pager adapter per holder, reused across binds.
         */
        val diretteAdapter = TickerDirettePagerAdapter(context)

        init {
            itemView.findViewById<ViewPager>(R.id.ticker_dirette_pager).setAdapter(diretteAdapter)
            itemView.findViewById<CirclePageIndicator>(R.id.ticker_dirette_indicator).setViewPager(itemView.findViewById(R.id.ticker_dirette_pager))
        }

        open fun bind(service: Service?) = with(itemView) {
            clear()
            // A null service, or a service without feedUrl, leaves the ticker as clear() left it.
            service?.feedUrl?.let {
                NetworkManager(context).getLiveEvents(it) { events ->
                    events?.let {
                        LiveSportBindLambda(itemView, this@LiveSportViewHolder, service).invoke(events)
                    }
                }
            }
        }

        /**
         * Empty hook that runs at the start of bind; subclasses can override it to reset the row.
         */
        open fun clear() {
            with(itemView) {
            }
        }
    }

    /**
     * Breaking-news row: a single line made of the uppercased prefix string from resources and the
     * headline with HTML removed, styled in two ranges. A tap anywhere on the row opens the
     * article.
     */
    open class UltimoraViewHolder(val context: Context,
                                  val service: Service?,
                                  itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun bind(item: Article, listener: (Article) -> Unit) {
            with(itemView) {
                clear()
                // The base appearance is applied before the spans, which then override the font
                // and colour of each range.
                TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), R.style.RitFeedRitTitleContentSmall)
                val titleTF = ResourcesCompat.getFont(context, R.font.eugenio_sans_medium)
                val regularTF = ResourcesCompat.getFont(context, R.font.eugenio_sans_regular)

                // Example: with a 9-character prefix and the headline 'Roma', title has 14
                // characters. Offsets 0 to 9 get the medium face in ultimora_text_color, and
                // offsets 9 to 14, including the space, get the regular face.
                val title = "${context.getString(R.string.ultimora_title_prefix).toUpperCase()} ${Html.fromHtml(item.headline).toString()}"
                val titleSpann = SpannableStringBuilder(title)

                // prima parte: ULTIMORA
                val customBoldFontTypeSpanUltimoraRed = CustomTypefaceSpan("", titleTF,
                        ContextCompat.getColor(context, R.color.ultimora_text_color))
                titleSpann.setSpan(
                        customBoldFontTypeSpanUltimoraRed,
                        0,
                        context.getString(R.string.ultimora_title_prefix).length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                // seconda parte: Titolo
                val customBoldFontTypeSpanUltimoraBlack = CustomTypefaceSpan("", regularTF)
                titleSpann.setSpan(
                        customBoldFontTypeSpanUltimoraBlack,
                        context.getString(R.string.ultimora_title_prefix).length,
                        title.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                findViewById<RepTextView>(R.id.title).text = titleSpann

                setOnClickListener {
                    listener.invoke(item)
                }
            }
        }

        open fun clear() {
            with(itemView) {

            }
        }
    }

    /**
     * Single row standing for all local editions. bind wires the title and the selector, builds an
     * endless pager over listLocalEdition, and keeps its indicator in step with page changes. When
     * there is more than one edition, the pager starts on the saved preferred edition.
     */
    open class LocalEditionViewHolder(val context: Context,
                                      val service: Service?,
                                      itemView: View,
                                      val listLocalEdition: List<Article>) : RecyclerView.ViewHolder(itemView) {

        open fun bind(item: Article,
                      share: Share?,
                      comment: Share?,
                      listener: (Article) -> Unit,
                      listenerSave: (Article) -> Unit,
                      listenerShare: (Article) -> Unit,
                      listenerComment: (Article) -> Unit) {
            with(itemView) {
                clear()

                // The arrow is wrapped and mutated before tinting, so the white tint applies to
                // this copy only and not to other users of the same drawable resource. The !!
                // requires reptv_arrow_down to resolve.
                val arrowDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.reptv_arrow_down)
                var localEditionDrawable = if (arrowDrawable != null) {
                    DrawableCompat.wrap(arrowDrawable)
                } else {
                    null
                }
                localEditionDrawable = localEditionDrawable?.mutate()!!
                DrawableCompat.setTint(localEditionDrawable, ContextCompat.getColor(itemView.context, R.color.white))
                findViewById<RepTextView>(R.id.textLocalEditionTitle).setCompoundDrawablesWithIntrinsicBounds(null, null, localEditionDrawable, null)
                findViewById<RepTextView>(R.id.textLocalEditionTitle).setOnClickListener(LocalEditionBindClickListener(this, this@LocalEditionViewHolder, listener, listenerSave, listenerShare))
                // Tapping the selector only toggles containerLocalEdition between VISIBLE and
                // GONE; if the container is missing, the tap has no effect.
                findViewById<RepTextView>(R.id.textLocalEditionSelect).setOnClickListener {
                    if (findViewById<ConstraintLayout>(R.id.containerLocalEdition)?.visibility == View.VISIBLE) {
                        findViewById<ConstraintLayout>(R.id.containerLocalEdition)?.visibility = View.GONE
                    } else {
                        findViewById<ConstraintLayout>(R.id.containerLocalEdition)?.visibility = View.VISIBLE
                    }
                }
                try {
                    ParseUser.getCurrentUser()
                } catch (e: Exception) {
                }

                service?.let {
                    // A new InfinitePagerAdapter is built on every bind. Without a service, the
                    // pager keeps whatever adapter it had, and the setup below still runs on it.
                    findViewById<ViewPager>(R.id.pagerLocalEdition).adapter = InfinitePagerAdapter(LocalEditionPageAdapter(context, it, listLocalEdition, listener, listenerSave, listenerShare))
                    findViewById<ViewPager>(R.id.pagerLocalEdition).invalidate()
                }

                // With clipToPadding off and side padding set, the neighbouring pages show inside
                // the padding band.
                findViewById<ViewPager>(R.id.pagerLocalEdition).clipToPadding = false
                findViewById<ViewPager>(R.id.pagerLocalEdition).setPadding(LOCALEDITION_PADDING, 0, LOCALEDITION_PADDING, 0)
                findViewById<ViewPager>(R.id.pagerLocalEdition).pageMargin = LOCALEDITION_PAGE_PADDING

                // Listeners from earlier binds are removed first, so each rebind ends up with only
                // one listener of the kind added below.
                findViewById<ViewPager>(R.id.pagerLocalEdition).clearOnPageChangeListeners()
                var indicator = InfiniteViewPagerIndicatorManager(context, findViewById<ViewPager>(R.id.pagerLocalEdition))
                indicator.invalidate()

                findViewById<ViewPager>(R.id.pagerLocalEdition).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                    override fun onPageScrollStateChanged(state: Int) {}

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageSelected(position: Int) {
                        indicator.invalidate()
                    }

                })

                // With a single edition, the pager stays on its default page and the selector text
                // is not set.
                if (listLocalEdition.size > 1) {
                    val preferredEditionValue = PreferencesManager.getLocalEdition(context)

                    if (findViewById<ViewPager>(R.id.pagerLocalEdition).adapter is InfinitePagerAdapter) {
                        findViewById<ViewPager>(R.id.pagerLocalEdition)?.adapter?.let { adapter ->
                            var index = (adapter.count / (adapter as InfinitePagerAdapter).realCount / 2) * (adapter as InfinitePagerAdapter).realCount
                            findViewById<ViewPager>(R.id.pagerLocalEdition).currentItem = index

                            if (!TextUtils.isEmpty(preferredEditionValue)) {
                                // Editions are walked in list order, and index advances by one per
                                // edition, so a match at position k lands on the start page plus
                                // k. Example: with editions rep-milano and rep-roma and a saved
                                // 'REP-ROMA', the case-insensitive match is at k = 1, giving page
                                // 1501 and the label 'ROMA'.
                                listLocalEdition.forEach { localEditionArticle ->
                                    if (localEditionArticle.category.equals(preferredEditionValue, true)) {
                                        findViewById<ViewPager>(R.id.pagerLocalEdition).currentItem = index
                                        findViewById<RepTextView>(R.id.textLocalEditionSelect).text = localEditionArticle.category?.replace("rep-", "")?.toUpperCase()
                                        // This return leaves bind itself, not just the loop, after
                                        // the first match. With no match, the pager stays on the
                                        // start page.
                                        return
                                    }
                                    index++
                                }
                            }
                        }
                    }
                }
            }
        }

        open fun clear() {
            with(itemView) {
            }
        }
    }

    /**
     * Horoscope row. Its content is filled from the remote config that PreferencesManager hands
     * over through a callback; a null config leaves the row as it was.
     */
    class HoroscopeViewHolder(val context: Context,
                              itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind() {
            PreferencesManager.getRemoteConfig(context) { remoteConfig ->

                remoteConfig?.let { loadedConfig ->
                    HoroscopeBindConfigLambda(this@HoroscopeViewHolder).invoke(loadedConfig)
                }
            }
        }

        fun clear() {}
    }

    /**
     * Shared binding for article rows. bind resets the row through clear() and works out whether
     * the row is a lead or a compact follow-up. It then sets paddings, tag, title, summary and
     * author, wires the share, comment and save bar through RitArticlesHelper, applies cover
     * geometry and finally styles the row by item.type.
     */
    open inner class BaseViewHolder(val context: Context,
                                    val service: Service?,
                                    itemView: View) : RecyclerView.ViewHolder(itemView) {

        val adapter = this@RitArticlesAdapter

        open fun bind(item: Article,
                      beforeItem: Article?, afterItem: Article?,
                      share: Share?, comment: Share?, listener: (Article) -> Unit,
                      listenerSave: (Article) -> Unit,
                      listenerComment: (Article) -> Unit,
                      listenerShare: (Article) -> Unit) {
            with(itemView) {
                clear()

                // hideLead marks a compact row: piastrone and vetrina always, and other types when
                // the previous row is in the same block and the layout is not automatic. The
                // separator flags are true only at block changes, and never for piastrone or
                // automatic layouts.
                var hideLead = item.type == NewsBlockType.piastrone ||
                        item.type == NewsBlockType.vetrina ||
                        (beforeItem != null &&
                                beforeItem.blockId == item.blockId &&
                                item.type != NewsBlockType.piastrone &&
                                item.layout != Article.CategoryLayout.automatic)
                var showBottomSeparator = afterItem != null &&
                        afterItem.blockId != item.blockId &&
                        item.type != NewsBlockType.piastrone &&
                        item.layout != Article.CategoryLayout.automatic
                var showSeparatorTop = beforeItem != null &&
                        beforeItem.blockId != item.blockId &&
                        item.type != NewsBlockType.piastrone &&
                        item.layout != Article.CategoryLayout.automatic

                if (hideLead) {
                    // Compact rows get top padding only as the first item of the list, and bottom
                    // padding only when they are last or piastrone, so rows of one block sit
                    // flush. Example: a compact row between two others gets 0 on all four sides.
                    findViewById<LinearLayout>(R.id.containerMainRitArticle)?.setPadding(H_PADDING,
                            if (beforeItem == null) V_PADDING else 0,
                            H_PADDING,
                            if (afterItem != null && item.type != NewsBlockType.piastrone) 0 else V_PADDING)
                } else {
                    // Lead rows always get top padding. Their bottom padding is dropped when the
                    // next row shares the overtitle, which joins the row to the rest of its group.
                    findViewById<LinearLayout>(R.id.containerMainRitArticle)?.setPadding(H_PADDING,
                            V_PADDING,
                            H_PADDING,
                            if (afterItem != null && afterItem.overtitle == item.overtitle) 0 else V_PADDING)
                }

                findViewById<RelativeLayout>(R.id.rowRitArticle)?.visibility = if (hideLead) View.GONE else View.VISIBLE
                findViewById<View>(R.id.topSeparator)?.visibility = if (hideLead) View.VISIBLE else View.GONE
                findViewById<View>(R.id.bottomRow)?.visibility = if (hideLead) View.GONE else View.VISIBLE

                // Compact rows show only the secondary overtitle and hide the framed tag. Lead
                // rows show the overtitle in the framed tag, falling back to the secondary one.
                // Markup is stripped with Html.fromHtml before camel-casing, and an empty value
                // hides the view.
                if (hideLead) {
                    val overtitle = item.overtitleSecondary ?: ""
                    findViewById<RepTextView>(R.id.tagValueSecondary)?.text = Utils.convertToCamelCase(Html.fromHtml(overtitle).toString())
                    findViewById<FrameLayout>(R.id.frameTag)?.visibility = View.GONE
                    findViewById<RepTextView>(R.id.tagValueSecondary)?.visibility = if (TextUtils.isEmpty(overtitle)) View.GONE else View.VISIBLE
                } else {
                    val overtitle = item.overtitle ?: item.overtitleSecondary ?: ""
                    findViewById<RepTextView>(R.id.tagValue)?.text = Utils.convertToCamelCase(Html.fromHtml(overtitle).toString())
                    findViewById<FrameLayout>(R.id.frameTag)?.visibility = if (TextUtils.isEmpty(overtitle)) View.GONE else View.VISIBLE
                    findViewById<RepTextView>(R.id.tagValueSecondary)?.visibility = View.GONE
                }

                // Both launches post to the main thread in order. The summary set here is replaced
                // by the parsed HTML text set by the second launch.
                launch(UI) {
                    item.headline?.let {
                        findViewById<RepTextView>(R.id.title)?.text = RepHtml.fromHtml(it, -1)
                    }

                    item.title2?.let {
                        findViewById<RepTextView>(R.id.summary)?.text = RepURLSpan.fixLineHeightsInURLSpans(context, SpannableStringBuilder(Utils.decodeSpecialCharacters(it)), findViewById<RepTextView>(R.id.summary).lineHeight)
                    }
                }

                // Visibility is decided here, before the coroutine fills in the text, so a null or
                // empty title2 hides the summary right away.
                var hasSummary = false
                item.title2?.let {
                    hasSummary = !TextUtils.isEmpty(it)

                    launch(UI) {
                        var text = RepHtml.fromHtml(Utils.decodeSpecialCharacters(it), -1)
                        text?.let {
                            var ss: SpannableStringBuilder = SpannableStringBuilder(it)

                            ss = RepURLSpan.fixLineHeightsInURLSpans(context, ss, findViewById<RepTextView>(R.id.summary).lineHeight)
                            // Rep links are restyled after the line-height pass, on the same
                            // builder.
                            ss = RitArticlesAdapter.fixRepLinksLayout(context, ss)
                            findViewById<RepTextView>(R.id.summary)?.text = ss
                        }
                    }
                }
                // Tapping the summary opens the article, as the row does.
                findViewById<RepTextView>(R.id.summary)?.setOnClickListener {
                    listener.invoke(item)
                }

                findViewById<RepTextView>(R.id.summary)?.visibility = if (hasSummary) View.VISIBLE else View.GONE
                // linksClickable and LinkMovementMethod let the URL spans respond to taps.
                // Focusable is set to false after the movement method because installing one can
                // make a TextView focusable again.
                findViewById<RepTextView>(R.id.summary)?.linksClickable = true
                findViewById<RepTextView>(R.id.summary)?.movementMethod = LinkMovementMethod.getInstance()
                findViewById<RepTextView>(R.id.summary)?.isFocusable = false

                findViewById<RepTextView>(R.id.author)?.visibility = if (TextUtils.isEmpty(item.author)) View.GONE else View.VISIBLE
                if (!TextUtils.isEmpty(item.author)) {
                    findViewById<RepTextView>(R.id.author)?.text = Html.fromHtml(item.author).toString()
                }

                // getCurrentUser is wrapped, so any exception leaves user null, and
                // manageBottomBar then receives null.
                var user: ParseUser? = null
                try {
                    user = ParseUser.getCurrentUser()
                } catch (e: Exception) {
                }

                // share and comment are the dictionary entries found by article URL in
                // onBindViewHolder and may be null.
                RitArticlesHelper.manageBottomBar(context, service,
                        findViewById<RepTextView>(R.id.textCommentArticle),
                        findViewById<RepTextView>(R.id.textShareCountArticle),
                        findViewById<RepTextView>(R.id.buttonSaveArticle),
                        share, comment,
                        listenerShare,
                        listenerSave,
                        listenerComment,
                        item,
                        user)


                // Live and logo markers and the white background are reset on every bind, because
                // a recycled view may still carry them from a piastrone or live row. The type
                // branches below switch them back on where needed.
                findViewById<ImageView>(R.id.imageLogoRep)?.visibility = View.GONE

                findViewById<ImageView>(R.id.circleLive)?.visibility = View.GONE
                findViewById<View>(R.id.liveBar)?.visibility = View.GONE

                findViewById<LinearLayout>(R.id.containerMainRitArticle)?.setBackgroundResource(R.color.white)
                findViewById<LinearLayout>(R.id.containerRitArticle)?.visibility = View.VISIBLE

                // Cover geometry: later assignments to bottomSeparator win, so a compact row shows
                // it, a row opening a block shows it, and a row closing a block hides it again
                // regardless of what came before. topSeparator, coverBorder, tagValue,
                // cellContainer and coverContainer are looked up without null checks and must
                // exist in cover layouts.
                if (item.isCover) {
                    // clean

                    findViewById<View>(R.id.bottomSeparator)?.visibility = View.GONE
                    findViewById<View>(R.id.topSeparator).visibility = View.GONE
                    findViewById<RepTextView>(R.id.tagValue).setTextColor(ContextCompat.getColor(itemView.context, R.color.black))
                    findViewById<View>(R.id.leftAngle)?.visibility = View.GONE
                    findViewById<View>(R.id.rightAngle)?.visibility = View.GONE
                    findViewById<View>(R.id.coverBorder).visibility = View.GONE

                    // The cell gets a border-sized inset on the left and half padding on the
                    // right; top and bottom insets appear only at block edges.
                    val left = itemView.context.resources.getDimensionPixelSize(R.dimen.vaschette_border_size)
                    val right = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                    var containerTargetMarginTop = itemView.context.resources.getDimensionPixelSize(R.dimen.padding)
                    var containerTargetMarginSide = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_triple)

                    if (hideLead) {
                        findViewById<View>(R.id.bottomSeparator)?.visibility = View.VISIBLE
                        containerTargetMarginSide = 0
                    }

                    var top = 0
                    var cellMarginTop = 0
                    if (showSeparatorTop) {
                        top = itemView.context.resources.getDimensionPixelSize(R.dimen.vaschette_border_size)
                        cellMarginTop = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                        findViewById<View>(R.id.bottomSeparator)?.visibility = View.VISIBLE
                        findViewById<View>(R.id.rightAngle).visibility = View.VISIBLE
                        findViewById<View>(R.id.coverBorder).visibility = View.VISIBLE
                        if (findViewById<View>(R.id.picture) != null && findViewById<View>(R.id.picture).visibility == View.VISIBLE) {
                            containerTargetMarginTop = itemView.context.resources.getDimensionPixelSize(R.dimen.cover_top_margin)
                        }
                    }

                    var bottom = 0
                    var cellMarginBottom = 0
                    if (showBottomSeparator) {
                        bottom = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                        cellMarginBottom = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                        findViewById<View>(R.id.bottomSeparator)?.visibility = View.GONE
                        findViewById<View>(R.id.leftAngle)?.visibility = View.VISIBLE
                    }

                    findViewById<RelativeLayout>(R.id.cellContainer).setPadding(left, top, right, bottom)


                    // cellContainer must sit in a RelativeLayout and coverContainer in a
                    // LinearLayout, because their layout params are cast to those types.
                    findViewById<RelativeLayout>(R.id.cellContainer).layoutParams.let { layoutParams ->
                        (layoutParams as RelativeLayout.LayoutParams).topMargin = cellMarginTop
                        layoutParams.bottomMargin = cellMarginBottom
                    }

                    findViewById<LinearLayout>(R.id.coverContainer).layoutParams.let { layoutParams ->
                        (layoutParams as LinearLayout.LayoutParams).topMargin = containerTargetMarginTop
                        layoutParams.leftMargin = containerTargetMarginSide
                        layoutParams.rightMargin = containerTargetMarginSide
                    }
                }

                // Per-type styling runs after the shared setup and overrides the colours,
                // backgrounds and visibilities set above.
                when (item.type) {
                    // piastrone is a blue live box: the tag is forced to the uppercase live
                    // string, and the pulsing circle and live bar are shown. bottomRow and
                    // topSeparator become INVISIBLE rather than GONE, so they keep their space.
                    NewsBlockType.piastrone -> {
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        findViewById<RepTextView>(R.id.title).setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_text_color))
                        findViewById<RepTextView>(R.id.summary)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_text_color))
                        findViewById<RepTextView>(R.id.author)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_author_color))
                        findViewById<View>(R.id.leftKicker)?.setBackgroundResource(R.color.blu_article_left_color)
                        findViewById<View>(R.id.rightKicker)?.setBackgroundResource(R.color.blu_article_right_color)
                        findViewById<RelativeLayout>(R.id.rowRitArticle)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerRitArticle)?.setBackgroundResource(R.color.blu_article_background_color)
                        findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.livenews_tag_color))
                        findViewById<RepTextView>(R.id.tagValue)?.text = findViewById<RepTextView>(R.id.tagValue)?.text.toString().toUpperCase()
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.livenews_tag_color))
                        findViewById<FrameLayout>(R.id.frameTag)?.visibility = View.VISIBLE
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.visibility = View.GONE
                        findViewById<RepTextView>(R.id.tagValue)?.text = context.getString(R.string.live).toUpperCase()
                        findViewById<View>(R.id.bottomSeparator)?.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.blu_article_divider_color))
                        findViewById<ImageView>(R.id.circleLive)?.visibility = View.VISIBLE
                        findViewById<View>(R.id.liveBar)?.visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.circleLive)?.startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.pulse))
                        findViewById<LinearLayout>(R.id.containerMainRitArticle)?.setBackgroundResource(R.color.blu_article_background_color)

                        findViewById<View>(R.id.bottomRow)?.visibility = View.INVISIBLE
                        findViewById<View>(R.id.topSeparator)?.visibility = View.INVISIBLE
                        findViewById<View>(R.id.bottomBar)?.visibility = View.VISIBLE
                    }
                    // blockStyleLive keeps the default background but adds the pulsing red circle
                    // and the live tag colour.
                    NewsBlockType.blockStyleLive -> {
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.summary), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTextContent)
                        findViewById<RepTextView>(R.id.author)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.rit_author_text_color))
                        findViewById<View>(R.id.leftKicker)?.setBackgroundResource(R.color.livenews_left_color)
                        findViewById<View>(R.id.rightKicker)?.setBackgroundResource(R.color.livenews_right_color)
                        findViewById<ImageView>(R.id.imageLogoRep)?.visibility = View.GONE
                        findViewById<ImageView>(R.id.circleLive)?.visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.circleLive)?.setImageResource(R.drawable.red_circle)
                        findViewById<ImageView>(R.id.circleLive)?.startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.pulse))
                        findViewById<LinearLayout>(R.id.containerRitArticle)?.setBackgroundResource(R.color.default_background_color)
                        findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.livenews_left_color))

                        if (findViewById<RepTextView>(R.id.tagValueSecondary) != null)
                            TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValueSecondary), R.style.RitFeedRitTagContentSmall)

                        // Lead rows keep the space of bottomRow without showing it; compact rows
                        // keep the GONE set earlier.
                        if (!hideLead) findViewById<View>(R.id.bottomRow)?.visibility = View.INVISIBLE
                    }
                    NewsBlockType.blockStyleRit, NewsBlockType.blockStyleReptv -> {

                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.summary), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTextContent)
                        findViewById<RepTextView>(R.id.author)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.rit_author_text_color))
                        findViewById<View>(R.id.leftKicker)?.setBackgroundResource(R.color.default_left_color)
                        findViewById<View>(R.id.rightKicker)?.setBackgroundResource(R.color.default_right_color)
                        findViewById<ImageView>(R.id.imageLogoRep)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerRitArticle)?.setBackgroundResource(R.color.default_background_color)
                        findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.default_text_color))

                        if (findViewById<RepTextView>(R.id.tagValueSecondary) != null)
                            TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValueSecondary), R.style.RitFeedRitTagContentSmall)

                        if (!hideLead) findViewById<View>(R.id.bottomRow)?.visibility = View.INVISIBLE
                    }
                    // Only when the layout has a tagValue: the tag turns red and shows the
                    // secondary overtitle with line breaks removed, replacing the text set above.
                    NewsBlockType.blockStyleRep -> {
                        if (findViewById<RepTextView>(R.id.tagValue) != null) {
                            TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                            TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), R.style.RitFeedRepTitleContent)
                            findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.red))
                            findViewById<FrameLayout>(R.id.frameTag)?.visibility = View.VISIBLE
                            findViewById<RepTextView>(R.id.tagValue)?.text = Utils.convertToCamelCase(Html.fromHtml(item.overtitleSecondary ?: "").toString().replace("\n", ""))
                        }
                    }
                    // Soft rows take the soft palette; compact ones also tint the outer container.
                    NewsBlockType.blockStyleSoft -> {
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.summary), R.style.RitFeedRitTextContent)
                        findViewById<RepTextView>(R.id.author)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.rit_author_text_color))
                        findViewById<View>(R.id.leftKicker)?.setBackgroundResource(R.color.softnews_left_color)
                        findViewById<View>(R.id.rightKicker)?.setBackgroundResource(R.color.softnews_right_color)
                        findViewById<LinearLayout>(R.id.containerRitArticle)?.setBackgroundResource(R.color.softnews_background_color)
                        findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.default_text_color))
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.default_left_color))
                        findViewById<View>(R.id.bottomSeparator)?.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.red))

                        if (!hideLead) findViewById<View>(R.id.bottomRow)?.visibility = View.INVISIBLE
                        else findViewById<LinearLayout>(R.id.containerMainRitArticle)?.setBackgroundResource(R.color.softnews_background_color)
                    }
                    // vetrina rows always show the overtitle, falling back to the secondary one,
                    // in the secondary tag view.
                    NewsBlockType.vetrina -> {
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), R.style.RitFeedRitTitleContent)
                        val overtitle = item.overtitle ?: item.overtitleSecondary ?: ""
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.text = Utils.convertToCamelCase(Html.fromHtml(overtitle).toString().replace("\n", ""))
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.visibility = View.VISIBLE
                    }
                    // postitNews uses the blue palette of piastrone, without the live markers.
                    NewsBlockType.postitNews -> {
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.summary), R.style.RitFeedRitTextContent)
                        findViewById<RepTextView>(R.id.title)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_text_color))
                        findViewById<RepTextView>(R.id.summary)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_text_color))
                        findViewById<RepTextView>(R.id.author)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_author_color))
                        findViewById<View>(R.id.leftKicker)?.setBackgroundResource(R.color.blu_article_left_color)
                        findViewById<View>(R.id.rightKicker)?.setBackgroundResource(R.color.blu_article_right_color)
                        findViewById<LinearLayout>(R.id.containerRitArticle)?.setBackgroundResource(R.color.blu_article_background_color)
                        findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_tag_color))
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.blu_article_tag_color))
                        findViewById<View>(R.id.bottomSeparator)?.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.blu_article_divider_color))
                        if (hideLead) findViewById<LinearLayout>(R.id.containerMainRitArticle)?.setBackgroundResource(R.color.blu_article_background_color)
                        else findViewById<View>(R.id.bottomRow)?.visibility = View.INVISIBLE
                    }
                    // Section block styles draw a bordered box around the rows of one block: side
                    // borders on every row, a top border when the row opens a block, and a bottom
                    // border plus an optional section link when it closes one.
                    NewsBlockType.blockStyleSport,
                    NewsBlockType.blockStyleEconomia,
                    NewsBlockType.blockStyleTecnologia,
                    NewsBlockType.blockStyleAffari,
                    NewsBlockType.blockStyleSapori,
                    NewsBlockType.blockStyleDonna,
                    NewsBlockType.blockStyleFinanza,
                    NewsBlockType.blockStyleAmbiente,
                    NewsBlockType.blockStyleCasa,
                    NewsBlockType.blockStyleLavoro,
                    NewsBlockType.blockStyleMotori,
                    NewsBlockType.blockStyleSalute,
                    NewsBlockType.blockStyleSpettacoli,
                    NewsBlockType.blockStyleCultura,
                    NewsBlockType.blockStyleViaggi -> {

                        // bottomSeparator, topSeparator, goToSection, tagValue and cellContainer
                        // are used here without null checks, so every layout bound with these
                        // types must contain them.
                        findViewById<View>(R.id.bottomSeparator).visibility = View.GONE
                        findViewById<View>(R.id.topSeparator).visibility = View.GONE
                        findViewById<TextView>(R.id.goToSection).visibility = View.GONE
                        findViewById<RepTextView>(R.id.tagValue).setTextColor(ContextCompat.getColor(itemView.context, R.color.black))

                        val left = itemView.context.resources.getDimensionPixelSize(R.dimen.vaschette_border_size)
                        val right = itemView.context.resources.getDimensionPixelSize(R.dimen.vaschette_border_size)
                        var top = 0
                        var bottom = 0
                        var containerTargetMarginTop = 0
                        var containerTargetMarginBottom = 0

                        if (hideLead) {
                            findViewById<View>(R.id.bottomSeparator).visibility = View.VISIBLE
                        }
                        if (showSeparatorTop) {
                            top = itemView.context.resources.getDimensionPixelSize(R.dimen.vaschette_border_size)
                            containerTargetMarginTop = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                            findViewById<View>(R.id.bottomSeparator).visibility = View.VISIBLE
                        }
                        // At the end of a block, the section link appears only if remote config
                        // has blockStyleParameters for this type with an associatedServiceTag. Its
                        // text embeds the overtitle with the markup removed.
                        if (showBottomSeparator) {
                            val remoteConfig = this@RitArticlesAdapter.remoteConfig
                            remoteConfig?.let {
                                val config = remoteConfig.config
                                config?.let {
                                    val blockStyleParameters = config.blockStyleParameters
                                    blockStyleParameters?.let {
                                        val associatedServiceTag = blockStyleParameters[item.type.value]?.associatedServiceTag
                                        associatedServiceTag?.let {
                                            findViewById<TextView>(R.id.goToSection).text = itemView.context.getString(R.string.goToSectionMessage, Html.fromHtml(item.overtitle).toString())
                                            findViewById<TextView>(R.id.goToSection).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.goToSection).setOnClickListener {
                                                // The tap handler receives the row, this holder, the
                                                // item with its neighbours, the share data and all
                                                // listeners.
                                                ServiceTagClickListener(associatedServiceTag.toInt(), itemView, this@BaseViewHolder, item, beforeItem, afterItem, share, comment, listenerShare, listenerSave, listenerComment, listener).onClick(it)
                                            }
                                        }
                                    }
                                }
                            }
                            bottom = itemView.context.resources.getDimensionPixelSize(R.dimen.vaschette_border_size)
                            containerTargetMarginBottom = itemView.context.resources.getDimensionPixelSize(R.dimen.padding_half)
                            findViewById<View>(R.id.bottomSeparator).visibility = View.GONE
                        }

                        // Example: a row that both opens and closes its block gets border-sized
                        // insets on all four sides, while a middle row gets only the side borders.
                        findViewById<RelativeLayout>(R.id.cellContainer).setPadding(left,
                                top,
                                right,
                                bottom)


                        findViewById<RelativeLayout>(R.id.cellContainer).layoutParams.let { layoutParams ->
                            (layoutParams as RelativeLayout.LayoutParams).topMargin = containerTargetMarginTop
                            layoutParams.bottomMargin = containerTargetMarginBottom
                        }

                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.summary), R.style.RitFeedRitTextContent)
                    }
                    else -> {
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.tagValue), R.style.RitFeedTag)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.title), if (hideLead) R.style.RitFeedRitTitleContentSmall else R.style.RitFeedRitTitleContent)
                        TextViewCompat.setTextAppearance(findViewById<RepTextView>(R.id.summary), R.style.RitFeedRitTextContent)
                        findViewById<View>(R.id.leftKicker)?.setBackgroundResource(R.color.default_left_color)
                        findViewById<View>(R.id.rightKicker)?.setBackgroundResource(R.color.default_right_color)
                        findViewById<ImageView>(R.id.imageLogoRep)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerRitArticle)?.setBackgroundResource(R.color.default_background_color)
                        findViewById<RepTextView>(R.id.tagValue)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.default_text_color))
                        findViewById<RepTextView>(R.id.tagValueSecondary)?.setTextColor(ContextCompat.getColor(itemView.context, R.color.default_text_color))
                        findViewById<View>(R.id.bottomSeparator)?.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.default_right_color))

                        if (!hideLead) findViewById<View>(R.id.bottomRow)?.visibility = View.INVISIBLE
                    }
                }

                // refresh is called only after all text and appearance changes of this bind are in
                // place; the summary may be absent from the layout.
                findViewById<RepTextView>(R.id.title).refresh()
                findViewById<RepTextView>(R.id.summary)?.refresh()
            }

            // Set outside with() and after all styling, so a tap on the row that no clickable
            // child handles opens the article.
            itemView.setOnClickListener { view ->
                listener.invoke(item)
            }
        }

        /**
         * Resets the texts and the author visibility before each bind. These views are looked up
         * without null checks, so the layout of any holder that keeps this clear must contain all
         * of them; NormalViewHolder replaces it.
         */
        open fun clear() {
            with(itemView) {
                findViewById<RepTextView>(R.id.title).text = ""
                findViewById<RepTextView>(R.id.tagValue).text = ""
                findViewById<RepTextView>(R.id.summary).text = ""
                findViewById<RepTextView>(R.id.author).text = ""
                findViewById<RepTextView>(R.id.author).visibility = View.GONE
                findViewById<RepTextView>(R.id.textShareCountArticle).text = ""
                findViewById<ImageView>(R.id.imageLogoRep).visibility = View.GONE
            }
        }
    }

    /**
     * Gray row with a small picture. Unlike the other article rows, it does not extend
     * BaseViewHolder and sets its views directly, with no per-type styling and no bottom bar.
     */
    open inner class GrayViewHolder(val context: Context,
                                    val service: Service?,
                                    itemView: View) : RecyclerView.ViewHolder(itemView) {


        /**
         * Returns Any because the with block ends in an if whose branches yield either the Glide
         * target or Unit. The title and summary text arrive through launch(UI), after bind has
         * returned.
         */
        open fun bind(item: Article,
                      share: Share?, comment: Share?,
                      listener: (Article) -> Unit,
                      listenerSave: (Article) -> Unit,
                      listenerComment: (Article) -> Unit,
                      listenerShare: (Article) -> Unit): Any = with(itemView) {
            itemView.setOnClickListener {
                listener.invoke(item)
            }

            // The picture gets an empty listener of its own, replacing any handler a recycled view
            // may carry.
            findViewById<ImageView>(R.id.pictureMerge).setOnClickListener { }

            findViewById<RepTextView>(R.id.summary).visibility = if (TextUtils.isEmpty(item.title2)) View.GONE else View.VISIBLE

            // The tag starts hidden and shows for any non-null overtitle, even an empty one.
            findViewById<RepTextView>(R.id.tagValue).visibility = View.GONE
            item.overtitle?.let {
                findViewById<RepTextView>(R.id.tagValue).text = RepHtml.fromHtml(it, -1).toString()
                findViewById<RepTextView>(R.id.tagValue).visibility = View.VISIBLE
            }
            item.title2?.let {
                launch(UI) {
                    RepHtml.fromHtml(it, -1)?.let { text ->
                        var ss: SpannableStringBuilder = SpannableStringBuilder(text)

                        ss = RepURLSpan.fixLineHeightsInURLSpans(context, ss, findViewById<RepTextView>(R.id.summary).lineHeight)
                        findViewById<RepTextView>(R.id.summary)?.text = ss
                    }
                }
            }

            findViewById<RepTextView>(R.id.summary).setOnClickListener {
                listener.invoke(item)
            }

            launch(UI) {
                item.headline?.let {
                    findViewById<RepTextView>(R.id.title)?.text = RepHtml.fromHtml(it, -1)
                }
            }
            findViewById<RepTextView>(R.id.author).visibility = if (TextUtils.isEmpty(item.author)) View.GONE else View.VISIBLE
            if (!TextUtils.isEmpty(item.author)) {
                findViewById<RepTextView>(R.id.author).text = Html.fromHtml(item.author).toString()
            }

            val remoteConfig = this@RitArticlesAdapter.remoteConfig
            val config = remoteConfig?.config
            val blockStyle = config?.blockStyleParameters?.get(item.type.value)

            // A logoURL configured for this block type wins over the article's own image; with
            // neither, the picture is hidden.
            val logoURL = blockStyle?.logoURL ?: item.imageUrl

            if (!TextUtils.isEmpty(logoURL)) {
                findViewById<ImageView>(R.id.pictureMerge).visibility = View.VISIBLE
                RepApplication.glideApp.load(logoURL).into(findViewById<ImageView>(R.id.pictureMerge))
            } else {
                findViewById<ImageView>(R.id.pictureMerge).visibility = View.GONE
                Unit
            }
        }

        fun clear() {
            with(itemView) {
                findViewById<ImageView>(R.id.pictureMerge)?.visibility = View.GONE
                findViewById<ImageView>(R.id.pictureMerge)?.setImageDrawable(null)
            }
        }
    }
}
