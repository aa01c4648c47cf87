package it.calrenex.rep.model.newsfeed

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken capturing NewsItem.NewsLink for type-based deserialization.
 */
class NewsLinkTypeToken : TypeToken<NewsItem.NewsLink>() {
}
