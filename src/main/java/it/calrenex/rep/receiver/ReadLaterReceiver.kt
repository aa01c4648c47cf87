/*
 * Saves a shared link to the favorites list for later reading, using the text extra of a broadcast
 * as the URL. The receiver turns the URL into an article and, if it has a content URL, asks
 * NetworkManager for full data. Videos go through the fast search feed and other links through the
 * article content. The finished article is stored under a favorites key from the remote config,
 * chosen by article kind.
 */
package it.calrenex.rep.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.utils.ArticleComposerUtils
import it.calrenex.rep.utils.FavoritesUtils

class ReadLaterReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // Nothing happens when the intent, its text extra or the context is null.
        intent?.getStringExtra(Intent.EXTRA_TEXT)?.toString()?.let { url ->
            context?.let { ctx ->

                var contentArticle: Article? = null

                // The config is read once, before any request, and the callbacks below take their
                // favorites keys from it.
                val remoteConfig = PreferencesManager.getRemoteConfig(ctx)

                var article = ArticleComposerUtils.createUrlArticle(url)
                // A URL article with no contentUrl is dropped without any request or save.
                article.contentUrl?.let {
                    // Videos are resolved through the fast search feed, everything else through the article content
                    if (article.isVideo) {
                        NetworkManager(ctx).getFastSearchFeed(it) {
                            it?.assetList?.let {
                                // Only the first asset of the feed is used, so an empty or null
                                // asset list saves nothing.
                                it.getOrNull(0)?.let {
                                    contentArticle = ArticleComposerUtils.createRepTvArticle(it)
                                    var key = remoteConfig.config.repTvParseArticlesKey
                                    key?.let {
                                        // The check before adding keeps the same article from
                                        // being stored twice under one key. A null key skips
                                        // saving.
                                        if (!FavoritesUtils.checkIfArticleIsInFavorites(key, contentArticle!!)) {
                                            // The empty completion block means the result of the
                                            // save is not looked at.
                                            FavoritesUtils.addArticleFromFavorites(key, contentArticle!!) {}
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        NetworkManager(ctx).getArticleContent(it) {
                            it?.let {
                                contentArticle = ArticleComposerUtils.createRArticle(it)

                                contentArticle?.let {
                                    // The article type picks the key. blockStyleRep goes to
                                    // repParseArticlesKey, and every other type goes to
                                    // ritParseArticlesKey.
                                    if (it.type == NewsBlock.NewsBlockType.blockStyleRep) {
                                        var key = remoteConfig.config.repParseArticlesKey
                                        key?.let {
                                            if (!FavoritesUtils.checkIfArticleIsInFavorites(key, contentArticle!!)) {
                                                FavoritesUtils.addArticleFromFavorites(key, contentArticle!!) {}
                                            }
                                        }
                                    } else {
                                        var key = remoteConfig.config.ritParseArticlesKey
                                        key?.let {
                                            if (!FavoritesUtils.checkIfArticleIsInFavorites(key, contentArticle!!)) {
                                                FavoritesUtils.addArticleFromFavorites(key, contentArticle!!) {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
