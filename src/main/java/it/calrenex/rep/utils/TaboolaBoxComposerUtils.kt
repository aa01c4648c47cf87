/*
 * Fills a container with recommendation rows fetched through TaboolaManager, then reports when
 * those rows scroll into view. composeTaboolaBox configures a manager, attaches a listener and
 * starts the request. When the response arrives, the listener replaces the container's children
 * with one inflated view per article or header item and wires click handling on each article. If
 * any items arrived and the container sits inside a ScrollView, checkIsVisible polls once a second
 * until checkIfVisibleInContainer reports the container visible, then calls notifyVisibleTask
 * once. The isDark flag only changes backgrounds and text colours.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.tracking.taboola.TaboolaManager
import it.calrenex.rep.tracking.taboola.model.TaboolaResponse
import it.calrenex.rep.ui.widget.RepTextView

class TaboolaBoxComposerUtils {

  companion object {
    /**
     * Convenience overload that always uses the light style (isDark = false).
     */
    fun composeTaboolaBox(context: Context, remoteConfig: RemoteConfig, container: ViewGroup,
                          contentUrl: String, title: String, count: Int, sourceType: TaboolaManager.SourceType, position: TaboolaManager.Position) {

      composeTaboolaBox(context, remoteConfig, container, contentUrl, title, false, count, sourceType, position)
    }
    fun composeTaboolaBox(context: Context, remoteConfig: RemoteConfig, container: ViewGroup,
                          contentUrl: String, title: String, isDark: Boolean, count: Int, sourceType: TaboolaManager.SourceType, position: TaboolaManager.Position) {

      // In light mode the container keeps whatever background it already had.
      if (isDark) {
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.taboola_dark_background))
      }

      // The listener, the click handlers and the visibility poll all capture this same manager. It
      // therefore stays reachable for click and visible notifications after this method returns.
      var taboolaManager = TaboolaManager(context, remoteConfig)
      val taboolaListener = object : TaboolaManager.TaboolaListener {
        override fun onRecommendationsReceived(taboolaResponse: TaboolaResponse?) {
          // Any exception while building rows is swallowed, which can leave the container only
          // partly filled.
          try {
            taboolaResponse?.let {

              // Existing children are cleared before items are added, so the container reflects
              // only the latest response.
              container.removeAllViews()

              for (taboolaArticle in taboolaResponse.taboolaArticles) {
                // Items whose layout is neither taboola nor taboolaHeader produce no view.
                when (taboolaArticle.layout) {
                  Article.CategoryLayout.taboola -> {
                    // Inflating with a null root means the layout's root layout_ attributes are
                    // not applied, so addView uses the container's default layout params.
                    var entry: View = LayoutInflater.from(context).inflate(R.layout.entry_taboola_article, null)
                    if (isDark) {
                      entry.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                      (entry.findViewById<View>(R.id.title) as RepTextView).setTextColor(ContextCompat.getColor(context, R.color.white))
                      (entry.findViewById<View>(R.id.subtitle) as RepTextView).setTextColor(ContextCompat.getColor(context, R.color.white))
                    }

                    val thumb = entry.findViewById<View>(R.id.imageEntry) as ImageView

                    (entry.findViewById<View>(R.id.title) as RepTextView).text = taboolaArticle.headline

                    // Visibility is set explicitly in both branches, so an empty or null summary
                    // hides the subtitle row.
                    if (TextUtils.isEmpty(taboolaArticle.summary)) {
                      (entry.findViewById<View>(R.id.subtitle) as RepTextView).visibility = View.GONE
                    } else {
                      (entry.findViewById<View>(R.id.subtitle) as RepTextView).visibility = View.VISIBLE
                      (entry.findViewById<View>(R.id.subtitle) as RepTextView).text = taboolaArticle.summary
                    }

                    if (TextUtils.isEmpty(taboolaArticle.imageUrl)) {
                      thumb.visibility = View.GONE
                    } else {

                      // The sizes are converted with toInt, which truncates, so a width of 120.7
                      // is requested as 120 pixels.
                      val imgHeight = TaboolaManager.getTaboolaImgHeight(context)
                      val imgWidth = TaboolaManager.getTaboolaImgWidth(context)

                      thumb.visibility = View.VISIBLE

                      val imageUrl = taboolaArticle.imageUrl
                      // load the image
                      if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                        // override makes the image loader fetch the image at exactly the Taboola
                        // width and height.
                        RepApplication.glideApp.load(imageUrl).override(imgWidth.toInt(), imgHeight.toInt()).into(thumb)
                      }
                    }

                    entry.setOnClickListener(object : View.OnClickListener {
                      override fun onClick(v: View) {

                        // Ads of type taboolaAdv open their contentUrl in an external viewer
                        // without a click notification. Every other type first reports the click
                        // to the manager and then resolves the URL inside the app.
                        when (taboolaArticle.type) {
                          NewsBlock.NewsBlockType.taboolaAdv -> {
                            val contentViewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(taboolaArticle.contentUrl))
                            context.startActivity(contentViewIntent)
                          }
                          else -> {
                            taboolaManager.notifyClickTask(taboolaArticle.contentUrl)
                            ContentResolverUtils.resolveContentUrl(context, null, taboolaArticle)
                          }
                        }
                      }
                    })

                    container.addView(entry)
                  }

                  // The header row shows the caller's title, not text from the response.
                  Article.CategoryLayout.taboolaHeader -> {
                    val entryHeader = LayoutInflater.from(context).inflate(R.layout.entry_taboola_header, null)
                    if (isDark) {
                      entryHeader.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                      (entryHeader.findViewById<View>(R.id.header_title) as TextView).setTextColor(ContextCompat.getColor(context, R.color.white))
                      (entryHeader.findViewById<View>(R.id.message) as TextView).setTextColor(ContextCompat.getColor(context, R.color.white))
                    }
                    val taboolaTitle = entryHeader.findViewById<TextView>(R.id.header_title)
                    taboolaTitle.text = title
                    container.addView(entryHeader)
                  }
                }
              }

              // Visibility tracking starts only when at least one item arrived. It also needs a
              // ScrollView ancestor, since without one no visible notification is ever sent.
              if (taboolaResponse.taboolaArticles.size > 0) {

                val scrollView: ScrollView? = findScrollViewInHierarcky(container)

                if (scrollView != null) {
                  checkIsVisible(taboolaManager, scrollView, container, taboolaResponse)
                }
              }
            }

          } catch (ex: Exception) { }
        }

      }

      taboolaManager.setListener(taboolaListener as TaboolaManager.TaboolaListener?)
      taboolaManager.sourceType = sourceType
      taboolaManager.position = position
      taboolaManager.count = count
      taboolaManager.getRecommendationsTask(contentUrl, TaboolaManager.RaccomandationType.VIDEO)
    }

    /**
     * Walks up the parent chain recursively and returns the nearest ScrollView ancestor. It
     * returns null once it reaches a view whose parent is null, for example a container not yet
     * attached.
     */
    private fun findScrollViewInHierarcky(v: View): ScrollView? {

      if (v.parent == null) {
        return null
      }

      if (v.parent is ScrollView) {
        return v.parent as ScrollView
      }

      return findScrollViewInHierarcky(v.parent as View)
    }

    // Checks every second until the view is visible in the scroll view, then notifies Taboola
    fun checkIsVisible(taboolaManager: TaboolaManager, scrollView: ScrollView, view: View, taboolaResponse: TaboolaResponse) {

      // Re-posts itself every 1000 ms while the view stays attached, until it is visible, then sends
      // notifyVisibleTask once. Handler() binds to the calling thread's looper, so that thread
      // needs one.
      Handler().postDelayed(object:Runnable {

        // Each attempt schedules the next one through a fresh Handler. The chain stops either
        // after one visible notification or when the view is no longer attached to a window.
        override fun run() {
          val isVisible = checkIfVisibleInContainer(scrollView, view)

          if (isVisible) {
            taboolaManager.notifyVisibleTask(taboolaResponse)
          } else if (ViewCompat.isAttachedToWindow(view)) {
            // A detached view ends polling silently, without notifying.
            checkIsVisible(taboolaManager, scrollView, view, taboolaResponse)
          }

        }
      }, 1000)
    }

    /**
     * getHitRect first fills the rect with the scroll view's bounds. getLocalVisibleRect then
     * overwrites it with the visible part of content, so only its Boolean result decides the
     * answer: true when any part of content is visible.
     */
    fun checkIfVisibleInContainer(container: ScrollView, content: View): Boolean {

      try {

        val actualPosition = Rect()
        container.getHitRect(actualPosition)

        val isVisible = content.getLocalVisibleRect(actualPosition)

        return isVisible

      } catch (ex: Exception) {

      }

      // Any exception counts as not visible, so polling continues while the view stays attached.
      return false
    }
  }
}
