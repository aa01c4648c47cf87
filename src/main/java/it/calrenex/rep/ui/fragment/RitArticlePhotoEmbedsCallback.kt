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
 * Callback used by [ArticleFragment] when completing a Rit article. Once the article's
 * photo embeds are known, it listens to scroll changes of the container and, whenever
 * the number of visible photo embeds changes, updates the tracking params and tracks
 * a page open through WebTrekk.
 *
 * `photoEmbedCount` holds the last number of visible photo embeds and is shared with
 * the caller.
 *
 * Same pattern as [RepArticlePhotoEmbedsCallback]; the only differences are
 * the WebTrekk section and the additional `cp16`/`cp17` fields sent for Rit articles.
 */
internal class RitArticlePhotoEmbedsCallback(
    photoEmbedCount: Ref.IntRef,
    private val context: Context,
    private val view: View,
    private val fragment: ArticleFragment,
    private val isOpen: Boolean,
    private val fotoEmbeds: Int,
    private val videoEmbeds: Int
) : Function1<List<View?>, Unit> {
    private val photoEmbedCount = photoEmbedCount

    /**
     * Runs once the photo embeds are known. With an empty list no scroll listener is installed, so
     * this article is never tracked.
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
                    // Only a change in the visible count triggers tracking. The stored count is
                    // shared with the caller, so its starting value decides whether the first
                    // scroll tracks.
                    if (photoEmbedCount.element != observablePhotoEmbeds) {
                        photoEmbedCount.element = observablePhotoEmbeds
                        // Throws if trackingService is null. Totals come from fotoEmbeds, not
                        // photoEmbeds.size, so cp6, cp44 and cp17 can differ from the views
                        // checked. Example: fotoEmbeds=4 with 2 of 3 views visible gives cp6=4,
                        // cp7=2.
                        fragment.trackingService!!.trackingParams = (
                            hashMapOf(
                                "cp6" to fotoEmbeds.toString(),
                                "cp7" to observablePhotoEmbeds.toString(),
                                "cp43" to observablePhotoEmbeds.toString(),
                                "cp44" to fotoEmbeds.toString(),
                                "cp16" to videoEmbeds.toString(),
                                "cp17" to fotoEmbeds.toString()
                            )
                        )
                        // The cast fails if the fragment is detached or hosted outside a
                        // BaseActivity.
                        WebTrekkUtils.trackPageOpen(
                            context,
                            fragment.trackingService,
                            WebTrekkUtils.Section.Rit,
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
