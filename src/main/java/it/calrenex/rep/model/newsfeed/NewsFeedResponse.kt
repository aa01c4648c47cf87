package it.calrenex.rep.model.newsfeed

/**
 * Holds the feed object found under the response's feed key.
 */
data class NewsFeedResponse(val feed: NewsFeed)
