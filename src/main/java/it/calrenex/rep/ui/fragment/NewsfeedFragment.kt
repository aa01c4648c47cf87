/*
 * Shows a scrolling list of articles for one Service, taken from the fragment arguments, and picks
 * a favorites adapter or a newsfeed adapter by the service type. onCreateView reads the service
 * and builds the adapter with its click callbacks, a scroll listener for inline video, and
 * pull-to-refresh. refresh then loads articles from a JSON cover, a fastsearch feed, a raw feed or
 * the stored favorites, hands them to the adapter, and calls updateShareAndCommentCounts to fetch
 * share and comment dictionaries. The first load runs in onViewCreated for a parentless fragment,
 * and otherwise from isVisibleInPager.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.parse.ParseUser

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsFeed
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
import it.calrenex.rep.ui.adapter.RitArticlesAdapter
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.utils.AlertsUtils
import it.calrenex.rep.utils.ArticleComposerUtils
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.FavoritesUtils
import it.calrenex.rep.utils.ParseUtils
import it.calrenex.rep.utils.StoryboardResolverUtils

import kotlinx.android.synthetic.main.fragment_newsfeed.view.*

class NewsfeedFragment : BaseFragment() {
    // Built in onCreateView as FavoritesArticlesAdapter or RitArticlesAdapter. Every use goes
    // through a safe call, so a call made before onCreateView, or when the context was null there,
    // does nothing.
    var adapter: BaseArticlesAdapter? = null
    // Set only by trackWithWebtrekk for fastsearch services. The next fastsearch load clears it
    // and records the page open with the loaded feed, so later refreshes are not tracked again.
    var hasToBeTracked: Boolean = false

    // Does nothing once the view or context is gone. Both the favorites delete callback and the
    // newsfeed save callback go through here.
    fun saveArticleOnParse(article: Article) {
        view?.let { v ->
            context?.let { c ->
                ParseUtils.saveArticleOnParse(c, v, service, article)
            }
        }
    }

    //ui management
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_newsfeed, null)

        // If the key is absent, service keeps whatever value it already had.
        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                service = it.getSerializable(SERVICE_KEY) as Service
            }
        }

        service?.let {
            // Comparing with true makes a null showLogo fall back to the service name as the
            // title.
            if (it.showLogo == true) {
                setHeaderLogo(R.drawable.toolbar_rit_ext)
            } else {
                setHeaderTitle(it.name)
            }
        }

        context?.let {c ->
            val remoteConfig = PreferencesManager.getRemoteConfig(c)
            // Copies parseFieldId from the remote config's ritService params into this service's
            // params, creating the map if it is missing and overwriting any existing value. The
            // favorites branch of refresh loads nothing unless params holds this key as a String.
            remoteConfig.ritService?.let {
                if (it.params != null && it.params?.containsKey("parseFieldId") ?: false) {
                    val parseFieldIdVal = it.params?.get("parseFieldId")
                    if (parseFieldIdVal != null) {
                        if (service?.params == null) {
                            service?.params = HashMap<String, Any?>()
                        }
                        service?.params?.put("parseFieldId", parseFieldIdVal)
                    }
                }
            }

            setColorBar(ContextCompat.getColor(c, R.color.r_bar))

            //manage scrolling videos
            var selectedVideoContent: View? = null
            // These two variables are shared by the scroll listener and itemVideoEmbed, and -1
            // means no video has been picked. Only the newsfeed branch assigns them, so with the
            // favorites adapter the listener never acts.
            var selectedVideoContentPosition = -1
            view.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Checks only while a video is playing in VIDEO mode. checkVideoScroll returns
                    // the view to keep following, and a null result stops later checks until
                    // another video is embedded.
                    if (selectedVideoContent != null && PlayerManager.getInstance().playerMode == PlayerManager.PlayerMode.VIDEO && PlayerManager.getInstance().playerStatus == PlayerManager.PlayerStatus.PLAY) {
                        selectedVideoContent = ArticleComposerUtils.checkVideoScroll(view.list, selectedVideoContent!!, selectedVideoContentPosition)
                    }
                }
            })

            // A null service, or any type other than favorites, gives false and gets the newsfeed
            // adapter.
            when (service?.type == Service.Type.favorites) {
                true -> { //favorites
                    val favoriteItemClick = { item: Article ->
                        ContentResolverUtils.resolveContentUrl(c, null, item, WebTrekkUtils.FromOrigin.fromPreferiti)
                    }
                    // A logged-in user is asked to confirm. On confirm the article goes through
                    // saveArticleOnParse, the adapter is notified, and the list reloads 200 ms
                    // later. Without a logged-in user, app_salva is stored as the last action and
                    // the login alert is shown. alertShown records whether the confirm path was
                    // taken.
                    val favoriteGarbageClick: (Article) -> Unit = { item: Article ->
                        activity?.let { act ->
                            var alertShown = false
                            RepApplication.instance.loggedInUser?.let {
                                if (it.isLogged) {
                                    alertShown = true
                                    AlertsUtils.showDeleteConfirmation(act) { confirmed ->
                                        if (confirmed) {
                                            saveArticleOnParse(item)
                                            adapter?.notifyDataSetChanged()
                                            // The Handler is created on the thread running this
                                            // click, so the delayed refresh runs on that thread's
                                            // looper.
                                            Handler().postDelayed({ refresh(view) }, 200)
                                        }
                                    }
                                }
                            }

                            if (!alertShown) {
                                RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                                AlertsUtils.showLoginMissing(act) { }
                            }
                        }
                    }

                    adapter = FavoritesArticlesAdapter(c, service, false, favoriteItemClick, favoriteGarbageClick)
                }
                false -> { //newsfeeds
                    // Resets fromOrigin on a BaseActivity to fromDefault before resolving the
                    // content. Favorites pass fromPreferiti to the resolver directly instead.
                    val itemClickHandler = { item: Article ->
                        when (activity) {
                            is BaseActivity -> (activity as BaseActivity).fromOrigin = WebTrekkUtils.FromOrigin.fromDefault
                        }
                        ContentResolverUtils.resolveContentUrl(c, null, item)
                    }
                    // Loads the remote config through a callback, then resolves a fragment for the
                    // tapped service and opens DetailActivity with it. Nothing opens if the
                    // resolver returns null.
                    val innerListHandler = { item: Service ->
                        PreferencesManager.getRemoteConfig(c) {remoteConfig ->
                            StoryboardResolverUtils.resolveFragmentForStoryboard(item, remoteConfig)?.let {f ->
                                val intent = DetailActivity.composeMainDetailsExtra(f ,c)
                                c.startActivity(intent)
                            }
                        }
                    }
                    // Unlike the favorites delete, this saves at once, with no confirmation and no
                    // reload.
                    val itemGarbageClick: (Article) -> Unit = { article: Article ->
                        val loggedInUser = RepApplication.instance.loggedInUser
                        if (loggedInUser != null && loggedInUser.isLogged) {
                            saveArticleOnParse(article)
                            adapter?.notifyDataSetChanged()
                        } else {
                            activity?.let {
                                RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                                AlertsUtils.showLoginMissing(it) { }
                            }
                        }
                    }
                    val itemSocialClick = { item: Article ->

                    }
                    val itemCommentsClick = { item: Article ->

                    }
                    // Remembers the video view and its position for the scroll listener, then
                    // starts the player in VIDEO mode. The posted check runs after the current
                    // message finishes, so the view's place in the list is checked only after this
                    // call returns.
                    val itemVideoEmbed: (Article, Int, View) -> Unit = { item: Article, position: Int, videoView: View ->
                        selectedVideoContent = videoView
                        selectedVideoContentPosition = position
                        PlayerManager.getInstance().setMode(PlayerManager.PlayerMode.VIDEO).setArticleContent(item.href, item.headline)
                                .showVideoPlayer(NielsenUtils.convertArticleToVideoItem(item, GoogleMobileAdv.Sections.video.name),
                                        item.mediaEmbedContent, GoogleMobileAdv.Sections.video.name, false, service?.trackingPageType)

                        Handler().post {
                            selectedVideoContent?.let {
                                selectedVideoContent = ArticleComposerUtils.checkVideoScroll(view.list, it, selectedVideoContentPosition)
                            }
                        }
                    }

                    adapter = RitArticlesAdapter(c, service, itemClickHandler, itemGarbageClick, itemSocialClick, itemCommentsClick, itemVideoEmbed, innerListHandler, service?.showGrooped)
                }
            }
            // The adapter's advSection is changed only when the service defines one.
            service?.advSection?.let {
                adapter?.advSection = it
            }
        }

        // Runs even when the context was null above, in which case the list gets a null adapter.
        view.list.adapter = adapter
        view.list.setHasFixedSize(true)
        // The layout manager uses the application instance as its context, not the fragment's
        // context.
        view.list.layoutManager = LinearLayoutManager(RepApplication.instance)
        view.swipe.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh(view)
            }
        })

        return view
    }

    // Shows the update-time row only when params hold displayFeedUpdateTime as a real Boolean. For
    // example, the string "true" is ignored and counts as false.
    fun refresh(view: View) {
        var displayUpdateTimeFound = false
        service?.params?.let {srvParams ->
            srvParams["displayFeedUpdateTime"]?.let {
                val displayUpdateTime = it
                if (displayUpdateTime is Boolean) {
                    displayUpdateTimeFound = displayUpdateTime
                }
            }
        }

        // A null service or any other type loads nothing.
        when (service?.type) {
            Service.Type.newsfeed -> { //newsfeeds
                service?.let {srv ->
                    srv.feedUrl?.let { feedUrl ->
                        view.swipe.isRefreshing = true

                        // The spinner starts before one of three sources is asked: JSON cover when
                        // isJson, fastsearch when loadWithFastsearch is true, and the raw feed
                        // otherwise. A service with no feedUrl loads nothing.
                        if (srv.isJson) {
                            // context!! throws if the fragment is detached when refresh runs.
                            NetworkManager(context!!).getCoverJson(feedUrl) {rawJsonFeed: NewsFeed? ->

                                kotlinx.coroutines.experimental.launch(kotlinx.coroutines.experimental.android.UI) {
                                    // The list is built inside async and awaited, and only then is
                                    // it given to the adapter on the UI dispatcher. A null feed
                                    // still yields the optional update-time row and horoscope. For
                                    // example, 3 articles with both flags on give 5 items: update
                                    // time, the 3 articles, then the horoscope.
                                    var articleList = mutableListOf<Article>()
                                    kotlinx.coroutines.experimental.async {
                                        rawJsonFeed?.let {
                                            articleList = it.articleList.toMutableList()
                                        }

                                        if (displayUpdateTimeFound) {
                                            articleList.add(0, ArticleComposerUtils.createUpdateTimeArticle(rawJsonFeed))
                                        }

                                        //check horoscope
                                        service?.hasHoroscope?.let {
                                            if (it) {
                                                articleList.add(ArticleComposerUtils.createHoroscopeArticle())
                                            }
                                        }
                                    }.await()

                                    adapter?.items = articleList
                                    // Every branch calls this after setting the items, so the
                                    // counts are fetched again on each load.
                                    updateShareAndCommentCounts()

                                    view.swipe.isRefreshing = false
                                }

                            }
                        } else if (loadWithFastsearch()) {
                            val master = NetworkManager(context!!)
                            master.getFastSearchFeed(srv) {feed ->

                                if (hasToBeTracked) {
                                    // Cleared before tracking, so only the first fastsearch load
                                    // after trackWithWebtrekk is tracked.
                                    hasToBeTracked = false

                                    //tracking
                                    var fromOriginValue = WebTrekkUtils.FromOrigin.fromDefault
                                    val act = activity
                                    if (act is BaseActivity) {
                                        fromOriginValue = act.fromOrigin
                                    }
                                    context?.let { c ->
                                        WebTrekkUtils.trackPageOpen(c, service, inSection, fromOriginValue, feed)
                                    }

                                    if (act is BaseActivity) {
                                        // fromOrigin is reset only after it has been read for this
                                        // page open.
                                        act.resetFromOrigin()
                                    }


                                }







                                kotlinx.coroutines.experimental.launch(kotlinx.coroutines.experimental.android.UI) {
                                    var articleList = mutableListOf<Article>()
                                    kotlinx.coroutines.experimental.async {
                                        feed?.let {
                                            articleList = it.articleList.toMutableList()
                                        }

                                        if (displayUpdateTimeFound) {
                                            // Here the update-time row is built from null, not
                                            // from the fetched feed.
                                            articleList.add(0, ArticleComposerUtils.createUpdateTimeArticle(null))
                                        }
                                    }.await()

                                    adapter?.items = articleList
                                    updateShareAndCommentCounts()

                                    view.swipe.isRefreshing = false
                                }
                            }
                        } else {

                            val master = NetworkManager(context!!)
                            // Same list building as the JSON branch, with the raw feed and without
                            // the horoscope row.
                            master.getRawFeed(srv) {rawFeed: NewsFeed? ->


                                kotlinx.coroutines.experimental.launch(kotlinx.coroutines.experimental.android.UI) {
                                    var articleList = mutableListOf<Article>()
                                    kotlinx.coroutines.experimental.async {
                                        rawFeed?.let {
                                            articleList = it.articleList.toMutableList()
                                        }

                                        if (displayUpdateTimeFound) {
                                            articleList.add(0, ArticleComposerUtils.createUpdateTimeArticle(rawFeed))
                                        }
                                    }.await()

                                    adapter?.items = articleList
                                    updateShareAndCommentCounts()

                                    view.swipe.isRefreshing = false
                                }
                            }
                        }
                    }
                }
            }
            Service.Type.favorites -> { //favorites
                // Needs a current Parse user and a String parseFieldId. Without them the spinner
                // never starts and the adapter keeps its old items.
                adapter?.hasAdv = false
                ParseUser.getCurrentUser()?.let { _ ->
                    service?.params?.let {srvParams ->
                        if (srvParams.containsKey("parseFieldId") && srvParams["parseFieldId"] is String) {
                            view.swipe.setRefreshing(true)

                            // Reads the favorites at once, on the calling thread, with no network
                            // callback or coroutine.
                            val dataToDisplay = FavoritesUtils.getArticleListFormFavorites(srvParams["parseFieldId"] as String).toMutableList()

                            // The size is checked before the update-time row is added, so an empty
                            // favorites list still shows the message while the adapter gets that
                            // one row.
                            view.noContentText.visibility = if (dataToDisplay.size == 0) View.VISIBLE else View.GONE

                            if (displayUpdateTimeFound) {
                                dataToDisplay.add(0, ArticleComposerUtils.createUpdateTimeArticle(null))
                            }
                            adapter?.items = dataToDisplay
                            updateShareAndCommentCounts()

                            view.swipe.setRefreshing(false)
                        }
                    }
                }
            }
        }
    }

    // Acts only for RitArticlesAdapter. After the remote config arrives, the share and comment
    // dictionaries are fetched separately, and each is assigned only if it is non-null. The try
    // covers only what runs during this call, not the callbacks that run later, and those re-read
    // adapter when they fire.
    fun updateShareAndCommentCounts() {
        try {
            (adapter as? RitArticlesAdapter)?.let { _ ->
                context?.let { c ->
                    PreferencesManager.getRemoteConfig(c) {
                        it.config.shareStatisticsUrl?.let {shareStatisticsUrl ->
                            NetworkManager(c).getShareDictionary(shareStatisticsUrl) {
                                it?.let { shareDict ->
                                    (adapter as RitArticlesAdapter).shareDictionary = shareDict
                                }
                            }
                        }

                        it.config.commentStatisticsUrl?.let {commentStatisticsUrl ->
                            NetworkManager(c).getCommentsDictionary(commentStatisticsUrl) {
                                it?.let { commentDict ->
                                    (adapter as RitArticlesAdapter).commentDictionary = commentDict
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {}//do nothing
    }

    // Reloads only when the host is a DetailActivity whose fragment is a MainFragment and this
    // fragment's view exists.
    override fun isVisibleInPager() {
        super.isVisibleInPager()

        (activity as? DetailActivity)?.let {act ->
            (act.fragment as? MainFragment)?.let {
                view?.let {
                    refresh(it)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fragment nested in a parent waits for isVisibleInPager instead of loading here.
        if (parentFragment == null) {
            refresh(view)
        }
    }

    // True only when mimeTypeOverride equals Service.FASTSEARCH. A null or empty value gives
    // false.
    private fun loadWithFastsearch(): Boolean {
        return service?.mimeTypeOverride?.let { mimeTypeOverride -> !TextUtils.isEmpty(mimeTypeOverride) && mimeTypeOverride == Service.FASTSEARCH} ?: false
    }

    // For fastsearch, tracking is put off until the feed arrives, so trackPageOpen can receive it,
    // and inSection is stored as lastSelectedFace. Other services are tracked by the base
    // implementation at once.
    override fun trackWithWebtrekk() {
        if (loadWithFastsearch()) {
            hasToBeTracked = true
            RepApplication.instance.lastSelectedFace = inSection
        } else {
            super.trackWithWebtrekk()
        }
    }

    //static management
    companion object {

        //key of the service in the fragment arguments
        val SERVICE_KEY = "service_key"

        /**
         * Stores the service as Serializable under SERVICE_KEY, where onCreateView reads it back.
         * The arguments stay with the fragment if it is recreated.
         */
        fun getInstance(service: Service): NewsfeedFragment {
            val fragment = NewsfeedFragment()
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            return fragment
        }
    }
}
