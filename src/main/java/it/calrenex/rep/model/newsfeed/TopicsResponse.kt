/*
 * Holds the list of tag strings returned for topics.
 */
package it.calrenex.rep.model.newsfeed

data class TopicsResponse(val tags: List<String>)
