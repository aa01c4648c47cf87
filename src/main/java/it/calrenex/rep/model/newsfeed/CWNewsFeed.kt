/*
 * Models a news-feed JSON response that Gson fills through the SerializedName keys: a feed holds
 * sections, a section holds blocks, and a block holds items whose fields arrive as string lists.
 * Item getters read the first element of each list. Section.articleList flattens every block's
 * items into Article objects, unless favoritesList has been assigned, in which case that list is
 * returned instead. The companion builds a separate favorites section with one empty block,
 * labelled from a string resource, so RepApplication.instance must be ready before it is read.
 */
package it.calrenex.rep.model.newsfeed

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import java.io.Serializable
import java.util.ArrayList

data class CWNewsFeed(@SerializedName("status") val status: CWNewsFeed.Status,
                      @SerializedName("trackId") val trackId: String,
                      @SerializedName("sessionId") val sessionId: String,
                      @SerializedName("title") val title: String,
                      @SerializedName("sections") var sections: MutableList<CWNewsFeed.Section>?) {

    companion object {

        /**
         * Used both as the favorites section id and as its block type; the private setter means
         * only the companion can change it.
         */
        var FAVORITES_TYPE = "favorites"
            private set

        /**
         * A new Section is built on every read, so callers never share an instance; its block has
         * no items, so its articleList is empty until favoritesList is set.
         */
        val FAVORITES_SECTION: Section
            get() {
                val favoritesArticlesSection = Section(FAVORITES_TYPE, listOf(Section.Block(null, null, null, FAVORITES_TYPE,
                        RepApplication.instance.resources.getString(R.string.readlaterLabel), emptyList(), null, null)))

                return favoritesArticlesSection
            }
    }

    data class Section(@SerializedName("sectionId") val sectionId: String,
                       @SerializedName("blocks") var blocks: List<CWNewsFeed.Section.Block>?) : Serializable {

        data class Block (@SerializedName("blockId") val blockId: String?,
                          @SerializedName("trackId") val trackId: String?,
                          @SerializedName("sessionId") val sessionId: String?,
                          @SerializedName("blockType") val blockType: String?,
                          @SerializedName("blockLabel") val blockLabel: String?,
                          @SerializedName("items") val items: List<CWNewsFeed.Section.Item>?,
                          @SerializedName("positioning") val positioning: Positioning?,
                          @SerializedName("status") val status: Status?)  : Serializable

        data class Positioning(@SerializedName("height") val height: String?,
                               @SerializedName("width") val width: String?,
                               @SerializedName("row") val row: String?,
                               @SerializedName("column") val column: String?)  : Serializable

        data class Item(@SerializedName("itemType") val itemType: CWNewsFeed.Section.Type,
                        @SerializedName("itemIds") val itemIds: CWNewsFeed.Section.ItemIds?,
                        @SerializedName("trackId") val trackId: String?,
                        @SerializedName("position") val position: Int?,
                        @SerializedName("stats") val stats: Stats?,
                        @SerializedName("fields") val fields: Fields) : Serializable {

            val title: String
                get() {
                    val cwTitles = fields.cWTitle
                    // Only the first title is used; a null or empty list gives "" here, whereas
                    // author, href and image give null in the same case.
                    return if (cwTitles != null && cwTitles.size > 0) cwTitles!![0] else ""
                }

            val author: String?
                get() {
                    val cwAuthors = fields.cWAuthors
                    return if (cwAuthors != null && cwAuthors.size > 0) cwAuthors!![0] else null
                }

            val href: String?
                get() {
                    val cwUrls = fields.cWUrl
                    return if (cwUrls != null && cwUrls.size > 0) cwUrls!![0] else null
                }

            val image: String?
                get() {
                    val cwImages = fields.cWImage
                    return if (cwImages != null && cwImages.size > 0) cwImages!![0] else null
                }


            val id: String?
                get() {
                    // The item id is the CW entry of itemIds, or null when itemIds is missing.
                    return if (itemIds != null) itemIds!!.cW else null
                }

            val tags: List<String>?
                get() {
                    val cwTagsArray = fields.cWTagsArray
                    if (cwTagsArray != null && cwTagsArray.size > 0) {
                        // Only the first string of the tags array is parsed; any further elements
                        // are ignored.
                        var value = cwTagsArray!![0]

                        // A null or empty string gives null rather than an empty list.
                        if (!TextUtils.isEmpty(value)) {
                            // tags come as a single "#tag1#tag2#" string
                            if (value.startsWith("#")) {
                                value = value.substring(1)
                            }
                            if (value.endsWith("#")) {
                                value = value.substring(0, value.length - 1)
                            }
                            return value.split("#")
                        }
                    }
                    return null
                }

            val tagForArticle: String
                get() {
                    val tags = tags
                    // Falls back to "" when there are no tags, so Article always receives a
                    // non-null tag.
                    return if (tags != null && tags.size > 0) tags!![0] else ""
                }


        }

        data class ItemIds(@SerializedName("CW") val cW: String)  : Serializable

        data class Stats(@SerializedName("viewers") val viewers: Int?,
                         @SerializedName("userRating") val userRating: Double?,
                         @SerializedName("userExplRating") val userExplRating: Int?,
                         @SerializedName("raters") val raters: Int?,
                         @SerializedName("ratersAvgRating") val ratersAvgRating: Double?,
                         @SerializedName("viewersAvgRating") val viewersAvgRating: Double?)

        data class Fields(@SerializedName("CWUrl") val cWUrl: List<String>?,
                          @SerializedName("CWTagsArray") val cWTagsArray: List<String>?,
                          @SerializedName("CWAuthors") val cWAuthors: List<String>?,
                          @SerializedName("CWTitle") val cWTitle: List<String>?,
                          @SerializedName("CWImage") val cWImage: List<String>?)

        /**
         * GENERIC_CONTENT is the only constant, so Gson can map only that itemType name onto it.
         */
        enum class Type {
            GENERIC_CONTENT
        }
        /**
         * Declared outside the constructor, so the data class equals, hashCode and copy ignore it;
         * once non-null, it replaces the list built from the blocks.
         */
        var favoritesList: List<Article>? = null

        val block: Block?
            get() {
                val blocks = blocks
                // Gives the first block, or null when blocks is null or empty.
                return if (blocks != null && blocks.size > 0) blocks!![0] else null
            }

        val articleList: List<Article>
            get() {

                val favorites = favoritesList
                // The assigned favorites list is returned as is, not copied.
                if (favorites != null) return favorites
                val list = ArrayList<Article>()
                val b = blocks

                if (b != null) {
                    for (block in b) {
                        if (block.items != null) {
                            for (item in block.items) {
                                // An exception thrown while reading the item's getters or building
                                // its Article drops only that item; the rest of the block is still
                                // converted.
                                try {
                                    val article = Article(item.title, item.href, item.id, item.image, null, null, item.author, null, null,
                                        false, null, 0, item.tagForArticle, Article.CategoryLayout.normal, NewsBlock.NewsBlockType.blockStyleRep, null, item.trackId)
                                    list.add(article)
                                } catch (e: Exception) {
                                    // items that cannot be turned into an article are skipped
                                }

                            }
                        }
                    }
                }
                // Returns a read-only copy, so every read rebuilds the list and callers cannot add
                // to it.
                return list.toList()
            }
    }


    /**
     * The response status code and message, mapped from the "code" and "message" keys.
     */
    data class Status(@SerializedName("code") val code: Int,
                      @SerializedName("message") val message: String)

}
