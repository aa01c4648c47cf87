/*
 * Wires the save and share buttons and the reading-time label in an article's options view once a
 * RemoteConfig arrives. The buttons are wired only when the config has a rit service. The save
 * button also needs a String "parseFieldId" param, which, together with the composed article, sets
 * its icon and builds its click listener, with this binder passed in. The reading time is set
 * whenever the content has placeholder text, with or without the service.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.receiver.ShareReceiver
import it.calrenex.rep.ui.widget.RepTextView
import kotlin.math.roundToInt

class ComposeRitDetailConfigLambda(
    private val content: Content,
    override val options: View,
    override val context: Context,
    override val rootView: View,
    private val photoEmbeds: List<*>,
    private val articleContent: Content,
    private val advSection: String?,
    private val trackingService: Service?
) : Function1<RemoteConfig, Unit>, RitDetailOptionsBinder {
    override fun invoke(config: RemoteConfig) {
        val ritService = config.ritService
        if (ritService != null) {
            val article = ArticleComposerUtils.createRArticle(content)
            // A missing params map or key gives null, and a non-String value fails the check
            // below, so in both cases the save button is left untouched.
            val id = ritService.params?.get("parseFieldId")
            if (id is String) {
                options.findViewById<ImageView>(R.id.buttonSaveArticle).setImageResource(
                    if (FavoritesUtils.checkIfArticleIsInFavorites(
                            id,
                            article
                        )
                    ) {
                        R.drawable.save_plus_blue
                    } else {
                        R.drawable.save_plus
                    }
                )

                options.findViewById<ImageView>(R.id.buttonSaveArticle).setOnClickListener(
                    RitDetailSaveClickListener(
                        id,
                        article,
                        ritService,
                        this
                    )
                )
            }

            // Sharing uses the content's own link and title and does not depend on the
            // parseFieldId check.
            options.findViewById<ImageView>(R.id.buttonShareArticle).setOnClickListener {
                ShareReceiver.share(
                    context,
                    content.href,
                    content.title
                )
            }
        }

        content.contentWithPlaceholder?.let { contentWithPlaceholder ->
            // Reading time derived from the word count, never shown as zero
            val numWords = contentWithPlaceholder.split(" ").size
            // Splitting on single spaces counts each extra space as a word. For example, 450 words
            // with readTimeUnit 200 gives 2.25, which rounds to 2, while 50 words gives 0.25,
            // rounds to 0, and is raised to 1.
            val time = (numWords / (config.config.readTimeUnit).toDouble()).roundToInt()
                .let { t -> if (t == 0) 1 else t }
            options.findViewById<RepTextView>(R.id.readingTime).text =
                context.getString(R.string.readingTimeMessage, time)
        }
    }
}
