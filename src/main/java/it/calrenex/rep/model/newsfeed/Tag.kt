package it.calrenex.rep.model.newsfeed

/**
 * A topic tag, as listed in TopicsResponse.tags.
 */
typealias Tag = String
