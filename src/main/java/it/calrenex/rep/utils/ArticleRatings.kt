package it.calrenex.rep.utils

import it.calrenex.rep.model.newsfeed.Rating

/**
 * The ratings service answers with [Rating] (sum and count of 1 to 5 star votes).
 */
typealias ArticleRatings = Rating

/**
 * Votes as 5-star weight: a vote v counts (v - 1) / 4 as a 5-star vote, so that
 * (5 * first + last) / (first + last) is SommaVoti / TotVoti. Both are 0 when there are no votes.
 */
val Rating.first: Int
    get() = sommaVoti - totVoti

/**
 * Votes as 1-star weight: a vote v counts (5 - v) / 4 as a 1-star vote.
 */
val Rating.last: Int
    get() = 5 * totVoti - sommaVoti
