package it.calrenex.rep.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import it.calrenex.rep.utils.ArticleMetadata

/**
 * Shows a web page of the article passed in the intent in a full-screen WebView, titled with the
 * article title. For [WebViewArgType.COMMENTS] it is the article's page, which holds its comments.
 */
class WebViewActivity : BaseActivity() {

    enum class WebViewArgType {
        COMMENTS
    }

    companion object {
        const val ARTICLE_METADATA_KEY = "article_metadata_key"

        const val ARG_TYPE_KEY = "arg_type_key"

        /**
         * Builds the intent that opens the page of the given type for the article.
         */
        fun getIntent(context: Context, articleMetadata: ArticleMetadata, argType: WebViewArgType): Intent {
            return Intent(context, WebViewActivity::class.java)
                    .putExtra(ARTICLE_METADATA_KEY, articleMetadata)
                    .putExtra(ARG_TYPE_KEY, argType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val articleMetadata = intent.getSerializableExtra(ARTICLE_METADATA_KEY) as ArticleMetadata?

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Links stay inside this WebView instead of opening the browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        title = articleMetadata?.articleTitle

        // Without an article url the WebView stays empty.
        when (intent.getSerializableExtra(ARG_TYPE_KEY) as WebViewArgType?) {
            WebViewArgType.COMMENTS -> articleMetadata?.articleUrl?.let { webView.loadUrl(it) }
        }
    }
}
