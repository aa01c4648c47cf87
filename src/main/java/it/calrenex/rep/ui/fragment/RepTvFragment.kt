/*
 * Shows a RepTV or favorites article list in a swipe-to-refresh RecyclerView, plays live-layout
 * articles in the shared player, and lets logged-in users save articles to Parse. onCreateView
 * reads the Service from the arguments, picks the adapter by service type, and wires click, save
 * and scroll callbacks that share the selected video row kept in local variables. refresh fills
 * the adapter from the feed URL (optionally merged with a live feed) or from Parse favorites. Each
 * time onViewCreated or trackWithWebtrekk sets hasToBeTracked, refresh sends one page-open
 * tracking event. Build the fragment through getInstance so the Service is in its arguments;
 * without that key the service is not set here.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.ParseUser
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.adapter.BaseArticlesAdapter
import it.calrenex.rep.ui.adapter.FavoritesArticlesAdapter
import it.calrenex.rep.ui.adapter.RepTvArticlesAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.AlertsUtils
import it.calrenex.rep.utils.ArticleComposerUtils
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.FavoritesUtils
import it.calrenex.rep.utils.ParseUtils
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class RepTvFragment : BaseFragment() {

    /**
     * Created in onCreateView and read later by the click and save callbacks and by refresh, which
     * replaces its items; it stays null when no service was set.
     */
    var adapter: BaseArticlesAdapter? = null
    /**
     * One-shot flag: refresh sends a page-open event only while it is true and clears it straight
     * away, so each arming yields a single event.
     */
    var hasToBeTracked: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Captured by the listeners and the scroll listener below, so the item row that holds the
        // playing video and its adapter position are shared among them; -1 means none chosen yet.
        var selectedVideoContent: View? = null
        var selectedVideoContentPosition = -1

        val view = inflater.inflate(R.layout.fragment_reptv, null)
        inSection = WebTrekkUtils.Section.RTv

        // The Service comes only from the bundle filled by getInstance; ads for this screen are
        // always placed in the video zone.
        if (arguments != null && arguments!!.containsKey(SERVICE_KEY)) {
            service = arguments!!.getSerializable(SERVICE_KEY) as Service
            service?.advertisingZone = GoogleMobileAdv.Sections.video.name
        }

        context?.let {
            // The remote config's rtvService may carry a parseFieldId; refresh later uses it as
            // the Parse favorites key, so it is copied into this service's params, creating the
            // map if it is missing.
            val parseFieldId = PreferencesManager.getRemoteConfig(it).rtvService?.params?.get("parseFieldId")

            parseFieldId?.let {
                if (service?.params == null)
                    service?.params = HashMap<String, Any?>()
                service?.params?.put("parseFieldId", parseFieldId)
            }
        }

        service?.let {
            // Favorites services get a FavoritesArticlesAdapter. Every other type gets a
            // RepTvArticlesAdapter. Both click paths record the origin on the BaseActivity before
            // opening content.
            if (it.type == Service.Type.favorites) {
                adapter = FavoritesArticlesAdapter(context!!,
                        service = it,
                        isRepTv = true,
                        listener = {
                            if (context != null && service != null) {
                                if (activity is BaseActivity)
                                    (activity as BaseActivity).fromOrigin = WebTrekkUtils.FromOrigin.fromPreferiti
                                when (it.layout) {
                                    Article.CategoryLayout.repTvLive -> {
                                        // The player is started in a posted runnable after
                                        // rechecking the previous video row's scroll position;
                                        // favorites live items are played with isLiveVideo = true.
                                        Handler().post {
                                            if (selectedVideoContent != null)
                                                selectedVideoContent = ArticleComposerUtils.checkVideoScroll(view.findViewById<RecyclerView>(R.id.list), selectedVideoContent!!, selectedVideoContentPosition)
                                            PlayerManager.getInstance().setArticleContent(it.href, it.headline).run {

                                                showVideoPlayer(NielsenUtils.convertArticleToVideoItem(it, GoogleMobileAdv.Sections.video.name), it.mediaUrl, GoogleMobileAdv.Sections.video.name, isLiveVideo = true, trackingPageType = service?.trackingPageType)
                                            }
                                        }
                                    }
                                    else -> ContentResolverUtils.resolveContentUrl(context!!, service, it, WebTrekkUtils.FromOrigin.fromPreferiti)
                                }
                            }
                        },
                        listenerSave = { article ->
                            activity?.let { activity ->
                                var isLogged = false

                                // isLogged stays false when there is no user or the user is not
                                // logged in, which falls through to the login prompt below.
                                RepApplication.instance.loggedInUser?.let {
                                    if (it.isLogged) {
                                        isLogged = true
                                        AlertsUtils.showDeleteConfirmation(activity, {
                                            if (it) {
                                                saveArticleOnParse(article)
                                                adapter?.notifyDataSetChanged()
                                                // Saving goes through Parse before the list is
                                                // reread, so the favorites refresh runs after a 200
                                                // ms delay.
                                                Handler().postDelayed({
                                                    refresh(view)
                                                }, 200)
                                            }
                                        })
                                    }
                                }
                                // Remembering app_salva as the last action lets the pending save
                                // be tracked after the login prompt.
                                if (!isLogged) {
                                    RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                                    AlertsUtils.showLoginMissing(activity) {}
                                }
                            }
                        })
            } else {
                adapter = RepTvArticlesAdapter(context!!,
                        service = it,
                        listener = { article, position, container ->
                            if (context != null && service != null) {
                                if (activity is BaseActivity)
                                    (activity as BaseActivity).fromOrigin = WebTrekkUtils.FromOrigin.fromDefault
                                when (article.layout) {
                                    Article.CategoryLayout.repTvLive -> {
                                        // The tapped row and position are stored first, so the
                                        // posted scroll check and the scroll listener track this
                                        // video; here isLiveVideo is false.
                                        selectedVideoContent = container
                                        selectedVideoContentPosition = position
                                        PlayerManager.getInstance().setArticleContent(article.href, article.headline).run {
                                            showVideoPlayer(NielsenUtils.convertArticleToVideoItem(article, GoogleMobileAdv.Sections.video.name), article.mediaUrl, GoogleMobileAdv.Sections.video.name, isLiveVideo = false, trackingPageType = service?.trackingPageType)
                                            Handler().post {
                                                if (selectedVideoContent != null)
                                                    selectedVideoContent = ArticleComposerUtils.checkVideoScroll(view.findViewById<RecyclerView>(R.id.list), selectedVideoContent!!, selectedVideoContentPosition)
                                            }
                                        }
                                    }
                                    else -> ContentResolverUtils.resolveContentUrl(context!!, service, article)
                                }
                            }
                        },
                        listenerSave = { article ->
                            val loggedInUser = RepApplication.instance.loggedInUser
                            if (loggedInUser != null && loggedInUser.isLogged) {
                                saveArticleOnParse(article)
                                adapter?.notifyDataSetChanged()
                            } else
                                activity?.let {
                                    RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                                    AlertsUtils.showLoginMissing(it) {}
                                }
                        })
            }
        }


        service?.let {
            // showLogo is nullable, so only an explicit true shows the logo; null or false falls
            // back to the service name as title.
            if (it.showLogo == true)
                setHeaderLogo(R.drawable.toolbar_reptv_ext)
            else
                setHeaderTitle(it.name)
        }

        view.findViewById<RecyclerView>(R.id.list).apply {
            adapter = this@RepTvFragment.adapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The video row's position is rechecked on scroll only while a row is selected
                    // and the player is in VIDEO mode with PLAY status.
                    if (selectedVideoContent != null && PlayerManager.getInstance().playerMode == PlayerManager.PlayerMode.VIDEO && PlayerManager.getInstance().playerStatus == PlayerManager.PlayerStatus.PLAY) {
                        selectedVideoContent = ArticleComposerUtils.checkVideoScroll(view.findViewById<RecyclerView>(R.id.list), selectedVideoContent!!, selectedVideoContentPosition)
                    }
                }
            })
        }

        // A pull-to-refresh reloads through the same refresh path as the initial load.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            refresh(view)
        }


        return view
    }

    /**
     * Reloads on becoming visible in the pager only when the host is a DetailActivity whose
     * fragment is a MainFragment.
     */
    override fun isVisibleInPager() {
        super.isVisibleInPager()
        if (activity is DetailActivity)
            if ((activity as DetailActivity).fragment is MainFragment)
                view?.let {
                    refresh(it)
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a top-level fragment loads here; nested ones rely on isVisibleInPager. The flag is
        // set after refresh starts: the favorites branch reads it synchronously inside refresh,
        // while the feed branch reads it in the response callback.
        if (parentFragment == null) {
            refresh(view)
            hasToBeTracked = true
        }
    }

    /**
     * Every exception thrown synchronously inside is caught and ignored, so a failed load leaves
     * the current items in place.
     */
    fun refresh(view: View) {
        try {
            service?.type?.let {
                when (it) {
                    Service.Type.newsfeed, Service.Type.reptv -> service?.let { currentService ->
                        if (currentService.feedUrl != null) {
                            // The spinner stays on until the feed answers; if a liveUrl is
                            // present, it stays on until the live feed is merged too.
                            view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true
                            NetworkManager(context!!).getFastSearchFeed(currentService, { response ->
                                if (hasToBeTracked) {
                                    hasToBeTracked = false
                                    // The origin stored on the activity is used once and then
                                    // reset, so later page events fall back to fromDefault.
                                    var from = WebTrekkUtils.FromOrigin.fromDefault
                                    if (activity is BaseActivity) {
                                        from = (activity as BaseActivity).fromOrigin
                                        (activity as BaseActivity).resetFromOrigin()
                                    }
                                    context?.let {
                                        WebTrekkUtils.trackPageOpen(it, currentService, inSection, from, response)
                                    }
                                }
                                response?.let {
                                    adapter?.items = it.articleList
                                }
                                // setRefresh is false when a live feed follows, so the second
                                // callback turns the spinner off instead.
                                var setRefresh = true
                                currentService.params?.let { params ->
                                    if (params.containsKey("liveUrl")) {
                                        setRefresh = false
                                        try {
                                            NetworkManager(context!!).getFastSearchFeed(params["liveUrl"] as String) { liveResponse ->
                                                launch(UI) {
                                                    // The live merge drops ad rows, that is, layouts
                                                    // whose name starts with "adv", and puts live
                                                    // articles first: items [a, advX, b] with live [L1]
                                                    // become [L1, a, b]. liveResponse is marked isLive.
                                                    var set: MutableList<Article> = ArrayList()
                                                    // Live items go first, followed by the current non-adv items
                                                    async {
                                                        liveResponse?.let {
                                                            it.isLive = true
                                                            try {
                                                                adapter?.items?.let { items ->
                                                                    set = (items as List<Article>).filter { article -> !article.layout.name.startsWith("adv") }.toMutableList()
                                                                }
                                                                set.addAll(0, it.articleList)
                                                            } catch (e: Exception) {
                                                            }
                                                        }

                                                    }.await()

                                                    // A null live response leaves the main feed's items
                                                    // as they are; the spinner is stopped either way.
                                                    if (liveResponse != null)
                                                        adapter?.items = set
                                                    view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
                                                }
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                                if (setRefresh)
                                    view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
                            })
                        }
                    }
                    // Favorites are tracked without a feed response. Ads are turned off, and the
                    // list is read from favorites under the parseFieldId key.
                    Service.Type.favorites -> {
                        if (hasToBeTracked) {
                            hasToBeTracked = false
                            var from = WebTrekkUtils.FromOrigin.fromDefault
                            if (activity is BaseActivity) {
                                from = (activity as BaseActivity).fromOrigin
                                (activity as BaseActivity).resetFromOrigin()
                            }
                            WebTrekkUtils.trackPageOpen(context!!, service, inSection, from)
                        }
                        adapter?.hasAdv = false
                        // With no current Parse user nothing is loaded, and the existing items and
                        // empty-state text stay as they are.
                        if (ParseUser.getCurrentUser() != null)
                            service?.params?.let {
                                val favoritesId = it["parseFieldId"]
                                if (favoritesId is String) {
                                    val articleListFormFavorites = FavoritesUtils.getArticleListFormFavorites(favoritesId)
                                    // The empty-state text is shown only when the favorites list
                                    // has no entries.
                                    view.findViewById<RepTextView>(R.id.noContentText).visibility = if (articleListFormFavorites.size == 0) View.VISIBLE else View.GONE
                                    adapter?.items = articleListFormFavorites
                                }
                            }
                        else {}

                    }
                    else -> {}
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Needs both a context and a created view, because ParseUtils takes the view; otherwise the
     * call does nothing.
     */
    fun saveArticleOnParse(article: Article) {
        context?.let { context ->
            view?.let {
                ParseUtils.saveArticleOnParse(context, it, service, article)
            }
        }
    }

    /**
     * Called when this screen becomes the selected face: it records the section and arms tracking
     * for the next refresh.
     */
    override fun trackWithWebtrekk() {
        RepApplication.instance.lastSelectedFace = inSection
        hasToBeTracked = true
    }

    companion object {
        /**
         * Public to read but writable only inside the companion; getInstance and onCreateView use
         * it as the bundle key.
         */
        var SERVICE_KEY = "service_key"
            private set

        /**
         * Creates a fresh fragment and stores the Service as a Serializable in its arguments,
         * ready for onCreateView to read.
         */
        fun getInstance(service: Service): RepTvFragment {
            val f = RepTvFragment()
            if (f.arguments == null)
                f.arguments = Bundle()
            f.arguments!!.putSerializable(SERVICE_KEY, service)
            return f
        }
    }

}
