/*
 * Wraps embedded video markup together with optional media metadata. Its getters derive a
 * thumbnail, title, id and link, preferring the structured media fields and falling back to
 * scanning the markup's data attributes.
 */
package it.calrenex.rep.model.newsfeed

import android.text.Html

class VideoContent(val contentToParse: String, val media: NewsItem.NewsMedia?) : EmbeddedContent() {

    /**
     * Picks the first thumbnail source that applies. A video mime type with a non-empty thumb
     * prefers the "thumb-social-play" alternate href, else the thumb. Otherwise it tries any
     * non-null thumb, then href, then the markup's data-k-thumb attribute.
     */
    val imageUrl: String? get() {
        if (media?.mimeType.isNullOrEmpty().not() &&
            media?.mimeType?.startsWith("video/") == true &&
            media.thumb.isNullOrEmpty().not()
        ) {
            return media.otherAlternate?.get("thumb-social-play")?.run {
                return href
            } ?: run {
                return media?.thumb
            }
        } else if (media?.thumb != null) {
            return media.thumb
        } else if (media?.href != null) {
            return media.href
        } else if (contentToParse?.contains("data-k-thumb=\"") == true) {
            return contentToParse.substringAfter("data-k-thumb=\"").substringBefore("\"")
        } else
            return null
    }

    val title: String? get() {
        return media?.title?.apply {
            // Decodes HTML entities and tags in the title into plain text; gives null when there
            // is no title.
            return Html.fromHtml(media.title).toString()
        } ?: run {
            return null
        }
    }

    val contentId: String? get() {
        // Takes the text between the opening quote and the next quote, so data-k-id="abc" yields
        // abc.
        if (contentToParse?.contains("data-k-id=\"") == true) {
            return contentToParse.substringAfter("data-k-id=\"").substringBefore("\"")
        } else {
            return null
        }
    }

    val contentUrl: String? get() {
        return media?.contentReferenceUrl
    }
}
