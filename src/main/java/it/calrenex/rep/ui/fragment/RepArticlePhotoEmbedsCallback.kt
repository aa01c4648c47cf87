package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View

import androidx.core.widget.NestedScrollView

import it.calrenex.rep.R
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.utils.VideoSingleContentComposerUtils

import kotlin.jvm.internal.Ref

/**
 * Callback used by [ArticleFragment] when completing a Rep article. Once the article's
 * photo embeds are known, it listens to scroll changes of the container and, whenever
 * the number of visible photo embeds changes, updates the tracking params and tracks
 * a page open through WebTrekk.
 *
 * `photoEmbedCount` holds the last number of visible photo embeds and is shared with
 * the caller.
 *
 * Same pattern as [RitArticlePhotoEmbedsCallback]; the only differences are
 * the WebTrekk section and the additional `cp16`/`cp17` fields sent for Rit articles.
 */
internal class RepArticlePhotoEmbedsCallback(
    photoEmbedCount: Ref.IntRef,
    private val context: Context,
    private val view: View,
    private val fragment: ArticleFragment,
    private val isOpen: Boolean,
    private val contentUrl: String?
) : Function1<List<View?>, Unit> {
    private val photoEmbedCount = photoEmbedCount

    /**
     * Runs once the photo embeds are known. With an empty list no scroll listener is installed, so
     * nothing is ever tracked for this article.
     */
    override fun invoke(photoEmbeds: List<View?>) {
        if (photoEmbeds.isNotEmpty()) {
            val testScrollView = view.findViewById<NestedScrollView>(R.id.scrollContainer)
            // Replaces any listener already set on the container, because NestedScrollView keeps
            // only one.
            testScrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
                override fun onScrollChange(
                    v: NestedScrollView,
                    scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
                ) {
                    // Every embed is rechecked against the container on each scroll event.
                    val observablePhotoEmbeds = if (photoEmbeds.isNotEmpty()) {
                        var i = 0
                        for (photo in photoEmbeds) {
                            if (VideoSingleContentComposerUtils.isViewVisible(
                                    view.findViewById<NestedScrollView>(R.id.scrollContainer),
                                    photo!!
                                )
                            ) {
                                i++
                            }
                        }
                        i
                    } else {
                        0
                    }
                    // Only a change in the visible count triggers tracking. Example: 3 embeds,
                    // count goes from 1 to 2, so one track is sent with cp6=3, cp7=2. Further
                    // scrolling while 2 stay visible sends nothing.
                    if (photoEmbedCount.element != observablePhotoEmbeds) {
                        photoEmbedCount.element = observablePhotoEmbeds
                        // Throws if trackingService is null when the scroll happens.
                        fragment.trackingService!!.trackingParams = (
                            hashMapOf(
                                "cp6" to photoEmbeds.size.toString(),
                                "cp7" to observablePhotoEmbeds.toString(),
                                "cp43" to observablePhotoEmbeds.toString(),
                                "cp44" to photoEmbeds.size.toString()
                            )
                        )
                        // The cast fails if the fragment is detached or hosted outside a
                        // BaseActivity.
                        WebTrekkUtils.trackPageOpen(
                            context,
                            fragment.trackingService,
                            WebTrekkUtils.Section.Rep,
                            (fragment.activity as BaseActivity).fromOrigin,
                            pubdate = fragment.articleContent?.createdDate,
                            tags = fragment.articleContent?.tags
                        )
                    }
                }
            })
        }
    }
}
