/*
 * Sets up the bottom bar of an article row. It fills in the share and comment counts and sends
 * taps on the share count to the caller's share lambda. The save button is shown and wired to the
 * save lambda only when a user is passed in, and its icon shows whether the article is in that
 * user's favourites.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.parse.ParseUser

import it.calrenex.rep.R
import it.calrenex.rep.extensions.toFormattedCount
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.share.Share
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.utils.FavoritesUtils

class RitArticlesHelper {

    companion object {

        fun manageBottomBar(context: Context, service: Service?,
                            textCommentArticle: TextView?,
                            textShareCountArticle: TextView?,
                            buttonSaveArticle: TextView?,
                            share: Share?, comment: Share?,
                            listenerShare: (Article) -> Unit,
                            listenerSave: (Article) -> Unit,
                            listenerComment: (Article) -> Unit,
                            item: Article,
                            user: ParseUser?) {

            // A null share or comment leaves the safe-call result null, so the TextView gets null
            // text rather than a count.
            textShareCountArticle?.text = share?.toFormattedCount(context)
            textCommentArticle?.text = comment?.toFormattedCount(context)


            textShareCountArticle?.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    listenerShare(item)
                }
            })

            // The else branch is a block whose last expression, View.VISIBLE, becomes the
            // visibility value. The click listener and icon setup therefore run only when user is
            // non-null. With no user the button is just hidden, and any earlier listener or icon
            // is left as it was.
            buttonSaveArticle?.setVisibility(if (user == null) View.GONE else {
                buttonSaveArticle?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        listenerSave(item)
                    }
                })

                // The favourites list id comes from the service's remote params under
                // "parseFieldId". If the service, its params or that entry is missing, or the
                // entry isn't a String, the button keeps whatever icon it already had. Otherwise
                // the blue icon marks an article already in favourites.
                val defaultFavoritesPickerId = service?.params?.get("parseFieldId")
                if (defaultFavoritesPickerId is String) {
                    var drawable: Drawable =
                            ContextCompat.getDrawable(
                                    context,
                                    if (FavoritesUtils.checkIfArticleIsInFavorites(defaultFavoritesPickerId, item))
                                        R.drawable.save_plus_blue
                                    else
                                        R.drawable.save_plus
                            )!!
                    // The drawable is wrapped with DrawableCompat before it is set as the start
                    // drawable.
                    drawable = DrawableCompat.wrap(drawable)
                    buttonSaveArticle?.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
                }


                View.VISIBLE
            })

            // Comments are always hidden
            textCommentArticle?.setVisibility(View.GONE)

        }
    }
}
