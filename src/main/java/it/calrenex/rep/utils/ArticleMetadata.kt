package it.calrenex.rep.utils

import java.io.Serializable

/**
 * The article data the comments page needs, passed in the intent.
 */
class ArticleMetadata : Serializable {
    var articleUrl: String? = null
    var authorId: String? = null
    var articleTitle: String? = null
}
