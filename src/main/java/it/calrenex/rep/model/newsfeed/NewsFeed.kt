/*
 * Models a parsed feed: updatedDate reads the updated string with one shared Joda pattern, and
 * articleList joins each zone's articles, in zone order, into a new read-only list.
 */
package it.calrenex.rep.model.newsfeed

import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

data class NewsFeed(
	val updated: String?,
	val title: String?,
	val href: String?,
	val zones: List<NewsZone>
) {
	val updatedDate: Date
		get() {
			// Any parse exception returns the current time instead.
			return try {
				dateFormatter.parseDateTime(updated).toDate()
			} catch (e: Exception) {
				Date()
			}
		}

	val articleList: List<Article> get() {
		val tmpList = ArrayList<Article>()

		zones.forEach {
			tmpList.addAll(it.articleList)
		}

		return tmpList.toList()
	}

	companion object {
		val FEED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ"
		val dateFormatter: DateTimeFormatter = with(DateTimeFormat.forPattern(FEED_DATE_FORMAT)) { withLocale(Locale.getDefault()) }
	}
}
