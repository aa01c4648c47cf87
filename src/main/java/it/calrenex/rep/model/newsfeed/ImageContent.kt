/*
 * Gives an image block's URL and id, preferring the media href and otherwise reading quoted
 * attributes out of the raw HTML.
 */
package it.calrenex.rep.model.newsfeed

import it.calrenex.rep.model.newsfeed.NewsItem.NewsMedia

class ImageContent(val contentToParse: String, val media: NewsMedia?) : EmbeddedContent() {
	val imageUrl: String? get() {
		return if (media != null) {
			media.href
		} else if (contentToParse.contains("data-k-thumb=\"")) {
			// Keeps the text up to the next double quote.
			contentToParse.substringAfter("data-k-thumb=\"").substringBefore("\"")
		} else {
			null
		}
	}

	val contentId: String? get() {
		return if (contentToParse.contains("data-k-id=\"")) {
			contentToParse.substringAfter("data-k-id=\"").substringBefore("\"")
		} else {
			null
		}
	}
}
