/*
 * Displays a service's web page in a WebView with JavaScript enabled, software rendering and a
 * user agent taken from ApnGatewayServices. The Service, and optionally a source string, arrive
 * through the arguments: onCreate reads the service and takes its feedUrl as the landing page, and
 * onCreateView configures the WebView and loads either the saved URL or the landing page. The
 * inner client shows the progress bar while a page loads and records each finished URL in lastUrl.
 * onSaveInstanceState stores that URL so it can be reloaded after recreation, and goBackIfPossible
 * lets the host route back presses into the WebView history.
 */
package it.calrenex.rep.ui.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.ui.fragment.base.BaseFragment

class WebPageFragment : BaseFragment() {
    private var mWebView: WebView? = null
    private var mProgressBar: ProgressBar? = null

    private var mLandingPage: String? = null
    private var mFinalUrl: String? = null

    private var lastUrl: String? = null

    private var mSource: String? = null

    companion object {
        val URL_KEY = "last_url"

        val SOURCE = "source"
        val SERVICE = "service"

        fun getInstance(service: Service): WebPageFragment {
            val fragment = WebPageFragment()

            val args = Bundle()
            args.putSerializable(SERVICE, service)
            fragment.setArguments(args)

            return fragment
        }

        /**
         * Builds on the single-argument version, so the arguments already hold the service; the
         * null check only covers a missing Bundle.
         */
        fun getInstance(service: Service, source: String): WebPageFragment {
            val fragment = getInstance(service)
            var args = fragment.getArguments()
            if (args == null) {
                args = Bundle()
            }

            args?.apply { putSerializable(SOURCE, source) }
            fragment.setArguments(args)

            return fragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If no page has finished loading yet, the URL being loaded (or the landing page) is
        // stored instead.
        outState.putString(URL_KEY, lastUrl ?: mFinalUrl ?: mLandingPage)

        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // Needs the WebView from onCreateView, which runs before this callback; the saved URL
            // is loaded into it again.
            mFinalUrl = savedInstanceState.getString(URL_KEY)

            if (mFinalUrl != null) {
                mWebView!!.loadUrl(mFinalUrl!!)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            if (containsKey(SERVICE)) {
                // getInstance always stores a Service under this key, so the cast matches what it
                // wrote.
                service = getSerializable(SERVICE) as Service
                mLandingPage = service!!.feedUrl
            }
            if (containsKey(SOURCE)) {
                mSource = getString(SOURCE)
            }
        }

        setHeaderTitle(service?.name)

        context?.apply {
            setColorBar(ContextCompat.getColor(this, R.color.r_bar))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.fragment_webpage, null)

        mProgressBar = v.findViewById(R.id.progress)
        mWebView = v.findViewById(R.id.web_view)
        mWebView!!.apply {
            settings.javaScriptEnabled = true
            // All pages are rendered in software rather than with hardware acceleration.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            webViewClient = LoginWebViewClient()

            // Requires the fragment to be attached to an activity.
            val webUserAgent = ApnGatewayServices.getUserAgent(activity!!)
            settings.userAgentString = webUserAgent
        }

        // After recreation the saved URL takes precedence over the landing page; if neither is
        // available, nothing is loaded.
        if (savedInstanceState != null) {
            mFinalUrl = savedInstanceState.getString(URL_KEY)
        } else {
            mFinalUrl = buildUrl()
        }

        mFinalUrl?.apply {
            mWebView?.loadUrl(this)
        }

        return v
    }

    /**
     * The landing page is used unchanged as the URL to load.
     */
    private fun buildUrl(): String? {
        return mLandingPage
    }

    /**
     * Returns true when the WebView consumed the back press by moving back in its history, and
     * false when the caller should handle it; the view must already exist.
     */
    fun goBackIfPossible(): Boolean {
        return if (mWebView!!.canGoBack()) {
            mWebView!!.goBack()
            true
        } else {
            false
        }
    }

    private inner class LoginWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // The superclass is notified only when a favicon is present, but the progress bar is
            // shown for every page start.
            if (favicon != null) {
                super.onPageStarted(view, url, favicon)
            }

            mProgressBar!!.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // onSaveInstanceState prefers this URL over the initially loaded one.
            lastUrl = url
            mProgressBar!!.visibility = View.GONE
        }
    }
}
