/*
 * Turns a zone's news blocks into a flat list of Article objects for display. Each read of
 * articleList fetches the remote config from preferences and skips blocks the config or the
 * dashboard rule hides. For each item in a kept block, it picks a layout from the block type and
 * sets a cover flag. It then gets an image from getImageForArticle, prefers audio MP3 media over
 * the video embed values, and takes the item's first tag. If building an Article throws, the item
 * is logged and dropped, so the list can be shorter than the number of items.
 */
package it.calrenex.rep.model.newsfeed

import android.text.TextUtils
import android.util.Log

import it.calrenex.rep.RepApplication
import it.calrenex.rep.persistence.PreferencesManager

import java.io.Serializable

/**
 * name picks the image size rule in getImageForArticle ('featured' is matched in any case), and
 * label is copied into every article as its section label.
 */
data class NewsZone(
        val name: String,
        val label: String,
        val qualifiedName: String?,
        val blocks: Array<NewsBlock>
) : Serializable {
    /**
     * Builds a new list on every access with no caching, so each read repeats the config lookup,
     * the filtering and the image search.
     */
    val articleList: List<Article>
        get() {
            val list = ArrayList<Article>()
            val remoteConfig = PreferencesManager.getRemoteConfig(RepApplication.instance)
            for (newsBlock in blocks) {

                // A block is hidden when its desktop zone is in the remote config's ignorable
                // zones. Otherwise a 'dashboard' block is hidden unless its layout is 'campionato'
                // or 'champions': a dashboard block with layout 'campionato' stays, and one with
                // any other layout is dropped.
                var blockToHide = false
                if (remoteConfig.config.ignorableDesktopZones != null && remoteConfig.config.ignorableDesktopZones!!.contains(newsBlock.desktopZone)) {
                    blockToHide = true
                } else if (newsBlock.desktopZone != null && newsBlock.desktopZone == "dashboard" && newsBlock.layout != "campionato" && newsBlock.layout != "champions") {
                    blockToHide = true
                }

                if (!blockToHide) {
                    for (newsItem in newsBlock.newsItems) {
                        var layout = newsItem.categoryLayout
                        // The cover flag starts from the block's own flag, but post-it blocks
                        // never make cover articles. Block types not listed below keep the item's
                        // own categoryLayout.
                        var cover = newsBlock.isCover && newsBlock.getType() != NewsBlock.NewsBlockType.postitNews
                        // lo styling dei post it deve essere sempre normal
                        when (newsBlock.getType()) {
                            NewsBlock.NewsBlockType.postitNews -> layout = Article.CategoryLayout.normal
                            NewsBlock.NewsBlockType.laPrimaCosaBella -> layout = Article.CategoryLayout.gray
                            NewsBlock.NewsBlockType.vetrina -> layout = Article.CategoryLayout.vetrina
                            NewsBlock.NewsBlockType.automatic -> layout = Article.CategoryLayout.automatic
                            NewsBlock.NewsBlockType.opinioni -> layout = Article.CategoryLayout.gray
                            NewsBlock.NewsBlockType.liveSportCampionato -> layout = Article.CategoryLayout.livesport
                            NewsBlock.NewsBlockType.liveSportChampions -> layout = Article.CategoryLayout.livesport
                            NewsBlock.NewsBlockType.ultimora -> layout = Article.CategoryLayout.ultimora
                            NewsBlock.NewsBlockType.blockStyleAffari,
                            NewsBlock.NewsBlockType.blockStyleAmbiente,
                            NewsBlock.NewsBlockType.blockStyleCasa,
                            NewsBlock.NewsBlockType.blockStyleCultura,
                            NewsBlock.NewsBlockType.blockStyleDonna,
                            NewsBlock.NewsBlockType.blockStyleEconomia,
                            NewsBlock.NewsBlockType.blockStyleFinanza,
                            NewsBlock.NewsBlockType.blockStyleLavoro,
                            NewsBlock.NewsBlockType.blockStyleMotori,
                            NewsBlock.NewsBlockType.blockStyleSalute,
                            NewsBlock.NewsBlockType.blockStyleSapori,
                            NewsBlock.NewsBlockType.blockStyleSpettacoli,
                            NewsBlock.NewsBlockType.blockStyleSport,
                            NewsBlock.NewsBlockType.blockStyleTecnologia,
                            NewsBlock.NewsBlockType.blockStyleViaggi -> layout = Article.CategoryLayout.vaschette
                            NewsBlock.NewsBlockType.blockStyleEdizioniLocali -> layout = Article.CategoryLayout.localEdition
                            // A rep block marked as cover gets its own repCover layout and clears
                            // cover, so the generic cover layout below cannot replace it.
                            NewsBlock.NewsBlockType.blockStyleRep -> if (newsBlock.isCover) {
                                layout = Article.CategoryLayout.repCover
                                cover = false
                            } else {
                                layout = Article.CategoryLayout.rep
                            }
                        }

                        // A gray layout never becomes a cover: an opinioni block marked as cover
                        // gives layout gray with isCover false. Any other block still flagged as
                        // cover has its layout forced to cover.
                        if (cover && layout != Article.CategoryLayout.gray) {
                            layout = Article.CategoryLayout.cover
                        } else {
                            cover = false
                        }

                        // The image size is chosen from the item's own categoryLayout, not the
                        // layout computed above, so block-type overrides do not change which image
                        // is picked.
                        var image: String? = getImageForArticle(this, newsItem)
                        var isVideo = false
                        // Any video thumbnail marks the article as video, but the thumbnail only
                        // becomes the image when getImageForArticle found nothing.
                        if (newsItem.videoEmbedThumb != null) {
                            isVideo = true
                            if (image == null) {
                                image = newsItem.videoEmbedThumb
                            }
                        }
                        // Duration and URL start from the video embed values; an audio MP3 with a
                        // non-null duration or file replaces them.
                        var mediaDuration: String? = newsItem.videoEmberDuration

                        if (newsItem.audio != null && newsItem.audio!!.audioMP3 != null) {
                            mediaDuration = newsItem.audio!!.audioMP3!!.duration ?: mediaDuration
                        }

                        var mediaUrl: String? = newsItem.videoEmberUrl

                        if (newsItem.audio != null && newsItem.audio!!.audioMP3 != null) {
                            mediaUrl = newsItem.audio!!.audioMP3!!.file ?: mediaUrl
                        }

                        // Any exception while building the article skips only this item, including
                        // a null block type at getType()!!. The message is logged under tag EXC
                        // only when it is not empty.
                        try {
                            val article = Article(newsItem.getTitle(),
                                    newsItem.getHref(),
                                    newsItem.getId(), image,
                                    newsItem.targetCategory?.lastPartTerm,
                                    newsBlock.overtitle,
                                    newsItem.getAuthor(),
                                    Article.dateFormatter.format(newsItem.createdDate),
                                    newsItem.title2,
                                    newsItem.isAudio,
                                    newsItem.summary,
                                    0,
                                    getTagForArticle(newsItem),
                                    layout,
                                    newsBlock.getType()!!,
                                    mediaDuration,
                                    null)
                            // The same media URL is stored as both the embed content and the media
                            // URL.
                            article.overtitleSecondary = newsItem.overtitle
                            article.isVideoEmbed = isVideo
                            article.mediaEmbedContent = mediaUrl
                            article.mediaUrl = mediaUrl
                            article.isCover = cover
                            article.sectionLabel = label
                            // A missing kpm3id becomes an empty string, not null.
                            article.blockId = newsBlock.kpm3id?.toString() ?: ""

                            list.add(article)
                        } catch (e: Exception) {
                            if (!TextUtils.isEmpty(e.message)) {
                                Log.d("EXC", e.message ?: "null")
                            }
                        }

                    }
                }

            }
            return list
        }

    /**
     * Returns the first hit from a chain of ever looser matches: the exact size key, then a width
     * equal to the wanted width, then width 390, then 560, then the thumb-full key, then any key
     * starting with thumb, then media entries, then imgSrc under /data/, and null if all of these
     * fail.
     */
    private fun getImageForArticle(zone: NewsZone, item: NewsItem): String? {
        // Wanted size: in a featured zone, 390x546 for cover items and 390x278 otherwise. In other
        // zones, cover items get 390x546, gray items 140x180 and the rest 390x278.
        val searchedSize = if (zone.name.equals("featured", ignoreCase = true)) {
            if (item.categoryLayout != Article.CategoryLayout.cover) "390x278" else "390x546"
        } else if (item.categoryLayout != Article.CategoryLayout.cover) {
            if (item.categoryLayout == Article.CategoryLayout.gray) "140x180" else "390x278"
        } else {
            "390x546"
        }

        if (item.imageDictionary.containsKey(searchedSize)) {
            val index = searchedSize
            return item.imageDictionary[index]?.href
        } else {

            // A width can be a Double or a String, so both forms are compared with the part before
            // the x. For example, 140x180 matches 140.0 or "140". The first match in iteration
            // order wins.
            for (alternate in item.imageDictionary.values) {
                if (alternate.width is Double && (alternate.width as Double).toInt() == searchedSize.split("x".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()[0].toInt()) {
                    return alternate.href
                } else if (alternate.width is String && alternate.width == searchedSize.split("x".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()[0]) {
                    return alternate.href
                }
            }

            for (alternate in item.imageDictionary.values) {
                if (alternate.width is Double && (alternate.width as Double).toInt() == 390) {
                    return alternate.href
                } else if (alternate.width is String && alternate.width == "390") {
                    return alternate.href
                }
            }

            for (alternate in item.imageDictionary.values) {
                if (alternate.width is Double && (alternate.width as Double).toInt() == 560) {
                    return alternate.href
                } else if (alternate.width is String && alternate.width == "560") {
                    return alternate.href
                }
            }

            if (item.imageDictionary.containsKey("thumb-full")) {
                val index = "thumb-full"
                return item.imageDictionary[index]?.href
            } else {

                // Takes the first key that starts with thumb, in any case, in iteration order.
                var thumbKey: String? = null

                for (key in item.imageDictionary.keys) {
                    if (key.startsWith("thumb", ignoreCase = true)) {
                        thumbKey = key
                        break
                    }
                }

                if (thumbKey != null) {

                    return item.imageDictionary[thumbKey]?.href

                } else {

                    // Media entries are tried first for an image MIME type and then for a missing
                    // MIME type. Entries with any other non-null type are never used.
                    if (item.media != null) {
                        for (media in item.media!!) {
                            if (media.mimeType != null && media.mimeType!!.contains("image")) {
                                return media.href
                            }
                        }
                    }

                    if (item.media != null) {
                        for (media in item.media!!) {
                            if (media.mimeType == null) {
                                return media.href
                            }
                        }
                    }


                    // imgSrc is returned as a relative path with /data/ in front.
                    if (item.imgSrc != null) {
                        return "/data/" + item.imgSrc!!

                    } else {

                        return null
                    }

                }

            }

        }
    }


    /**
     * Uses the same size choice and exact-key lookup as getImageForArticle but skips the
     * wanted-width, thumb-full and thumb-prefix steps. After the 390 and 560 widths it takes the
     * first media entry whatever its MIME type, and only then imgSrc.
     */
    private fun getImageForArticleVideo(zone: NewsZone, item: NewsItem): String? {
        val searchedSize = if (zone.name.equals("featured", ignoreCase = true)) {
            if (item.categoryLayout != Article.CategoryLayout.cover) "390x278" else "390x546"
        } else if (item.categoryLayout != Article.CategoryLayout.cover) {
            if (item.categoryLayout == Article.CategoryLayout.gray) "140x180" else "390x278"
        } else {
            "390x546"
        }

        if (item.imageDictionary.containsKey(searchedSize)) {
            val index = searchedSize
            return item.imageDictionary[index]?.href
        } else {
            for (alternate in item.imageDictionary.values) {
                if (alternate.width is Double && (alternate.width as Double).toInt() == 390) {
                    return alternate.href
                } else if (alternate.width is String && alternate.width == "390") {
                    return alternate.href
                }
            }

            for (alternate in item.imageDictionary.values) {
                if (alternate.width is Double && (alternate.width as Double).toInt() == 560) {
                    return alternate.href
                } else if (alternate.width is String && alternate.width == "560") {
                    return alternate.href
                }
            }
            // An empty media list falls through to imgSrc, just as a null one does.
            if (item.media != null && !item.media!!.isEmpty()) {
                return item.media!![0].href
            } else {
                if (item.imgSrc != null) {

                    return "/data/" + item.imgSrc!!

                } else {
                    return null
                }
            }
        }
    }

    /**
     * Returns the first tag cast to String, or an empty string when there are no tags.
     */
    private fun getTagForArticle(item: NewsItem): String {
        if (item.tags.size > 0) {
            return item.tags[0] as String
        } else {
            return ""
        }
    }
}
