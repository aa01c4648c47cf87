/*
 * Builds an audio-series playlist view inside an article screen from a page URL that may contain a
 * yyyy/MM/dd date. composeAudioDetail inflates the layout, wires the adapter, play button, date
 * picker and theme colours, and then calls updateLayout. updateLayout builds a search URL from
 * remote config, tracks a page open once per date, and fills the adapter when the cover JSON
 * arrives. Picking another date rewrites the date inside the URL and runs updateLayout again on
 * the same adapter and container. The companion fields lastTrackedDate and title are shared across
 * calls, and title becomes the tracking label of each player item.
 */
package it.calrenex.rep.utils

import android.app.Activity
import android.app.DatePickerDialog
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.service.audio.BasePlayerItem
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.activity.BaseMultimediaActivity
import it.calrenex.rep.ui.adapter.AudioVideoPlaylistAdapter
import it.calrenex.rep.ui.widget.RepTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AudioSerieContentComposerUtils {
    companion object {
        /**
         * Matches a slash date such as 2020/05/14 anywhere in a URL; both methods use only the
         * first match.
         */
        val DATE_REGEX = """[0-9]{4}\/[0-9]{2}\/[0-9]{2}""".toRegex()

        /**
         * Parses and formats the dash form built from DATE_REGEX matches, for example 2020-05-14.
         */
        val PUBDATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN)

        /**
         * Header form of the date: 2020-05-14 is rendered as "14 maggio 2020" under the Italian
         * locale.
         */
        val ARTICLE_DATE_FORMAT = SimpleDateFormat("d MMMM yyyy",
                Locale.ITALIAN)


        /**
         * Dash date of the last tracked page open, so reloading the same date does not track
         * again; while the URL has no date it stays null, so every call tracks.
         */
        var lastTrackedDate: String? = null
        /**
         * Written by updateLayout from the header text and from the feed title; which value stays
         * depends on when getCoverJson runs its callback. It is read as the tracking label when
         * player items are built.
         */
        var title:String? = null

        fun composeAudioDetail(
                context: Activity,
                root: View,
                originalUrl: String,
                darkTheme: Boolean,
                service: Service?,
                callback: ((String) -> Unit)?) {

            // For ".../2020/05/14/..." this gives "2020-05-14"; it is null when the URL holds no
            // date, and that hides both date views below.
            var pubdate = DATE_REGEX.find(originalUrl)?.value?.replace("/", "-")

            // The listener gets the whole article list and the tapped index; the play button also
            // calls it, with index 0.
            val adapter = AudioVideoPlaylistAdapter(context, false) { articles, idx ->

                val playerItems = articles.map{
                    BasePlayerItem().apply {
                        this.title = Html.fromHtml(it.headline).toString()
                        this.source = it.mediaUrl
                        this.thumb = it.imageUrl
                        this.articleUrl = originalUrl

                        // Falls back to an empty tracking page type when no service was passed.
                        var trackingPageType = service?.trackingPageType ?: ""
                        setTrackingItem(NielsenUtils.convertArticleToVideoItem(it,trackingPageType), AudioSerieContentComposerUtils.title)
                    }
                }
                // Playback runs only for a logged-in user whose authorization is true; a null user
                // counts as not authorized.
                if (RepApplication.instance.loggedInUser?.authorization ?: false) {

                    if(context is BaseMultimediaActivity) {
                        // The player is configured and attached before setPlaylist, so it opens
                        // minimized in audio mode with the tapped item's title and thumbnail.
                        PlayerManager.getInstance()
                                .setSize(PlayerManager.PlayerSize.MINIMIZED)
                                .setStyle(PlayerManager.PlayerStyle.REP)
                                .setMode(PlayerManager.PlayerMode.AUDIO, true)
                                .setArticleContent(originalUrl, playerItems[idx].title)
                                .setImageUrl(playerItems[idx].thumb)
                                .attach()
                        context.setPlaylist(ArrayList(playerItems ), idx)
                    }
                } else {
                    //show dialog
                    if(context is BaseMultimediaActivity){
                        // For users who are not authorized, the remote config is loaded, and only
                        // if it has a paywall feed URL is the subscribe dialog built with that
                        // URL.
                        PreferencesManager.getRemoteConfig(context,
                                fun(remoteConfig: RemoteConfig){
                                    remoteConfig.paywallService?.feedUrl?.let { feedUrl ->
                                        var url = AuthInterceptor.replaceAuthParamsInUrl(context, feedUrl, RepApplication.instance.loggedInUser)
                        // Records the audio action as the last action event before the dialog is
                        // shown.
                        RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_audio
                        val mAlertDialog = AlertDialog.Builder(context,R.style.RitDialogTheme)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.subscribe_request_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.enter) { _, _ ->
                                    ContentResolverUtils.resolveContentUrl(context,null,url)
                                }

                                .setNegativeButton(R.string.non_ora) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .create()

                        mAlertDialog.show()
                    }})}
                }
            }

            // Inflated without a parent; it is attached to articleContainer further down.
            val container = LayoutInflater.from(context).inflate(R.layout.audiovideo_audioserie_rep_detail, null)

            container.findViewById<RepTextView>(R.id.playlistDate).apply {
                // The date label and the header below are both shown only when the URL carried a
                // date.
                visibility = if (pubdate != null) View.VISIBLE else View.GONE
            }

            container.findViewById<RepTextView>(R.id.playlistHeader).apply {
                visibility = if (pubdate == null) View.GONE else View.VISIBLE
            }

            // The first load starts here, before the container is attached and before the adapter
            // is set on the RecyclerView.
            updateLayout(context, adapter, container, originalUrl, callback)

            container.findViewById<LinearLayout>(R.id.play_btn).setOnClickListener {
                // Does nothing while the list is empty.
                if(adapter.items.size > 0){
                    adapter.listener(adapter.items, 0)
                }
            }

            container.findViewById<RepTextView>(R.id.playlistDate).setOnClickListener {
                val cal = Calendar.getInstance()

                // This is reachable only when the label is visible, that is when pubdate is not
                // null; the current date presets the picker.
                PUBDATE_FORMAT.parse(pubdate).let { d ->
                    cal.time = d
                }

                val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    cal.set(Calendar.YEAR, year)
                    // Calendar months and DatePicker months are both zero-based, so the value
                    // passes through unchanged.
                    cal.set(Calendar.MONTH, month)
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    pubdate = PUBDATE_FORMAT.format(cal.time)

                    // Choosing 3 June 2021 sets pubdate to 2021-06-03 and replaces every date
                    // match in originalUrl with 2021/06/03 before reloading.
                    updateLayout(context, adapter, container, originalUrl.replace(DATE_REGEX, pubdate!!.replace("-", "/")), callback)
                }

                DatePickerDialog(context, dateSetListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show()
            }

            // The same colour, dark grey or white, is applied to the root, its container and the
            // article container.
            root.setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.dark_grey else R.color.white))
            root.findViewById<LinearLayout>(R.id.container).setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.dark_grey else R.color.white))
            root.findViewById<LinearLayout>(R.id.articleContainer).setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.dark_grey else R.color.white))

            // Clears the header area so that only the playlist container is added to the article
            // area.
            root.findViewById<LinearLayout>(R.id.headerConteiner).removeAllViews()
            root.findViewById<LinearLayout>(R.id.articleContainer).addView(container)

            container.findViewById<RelativeLayout>(R.id.emptyData).let {
                val window = Utils.getDisplaySize(context)
                // The empty-state height is half the display height minus 20 dp; a 1920 px tall
                // display gives 960 px less 20 dp in pixels.
                it.layoutParams.height = window.y / 2 - Utils.dpToPx(20)
            }

            container.findViewById<RecyclerView>(R.id.audioList).let {
                it.adapter = adapter
            }

            container.findViewById<RecyclerView>(R.id.audioList).setHasFixedSize(true)

            container.findViewById<RecyclerView>(R.id.audioList).let { recycler ->
                recycler.layoutManager = LinearLayoutManager(
                        RepApplication.instance
                )
            }
        }

        /**
         * Runs inside the remote-config callback, builds the series search URL from the URL's id
         * and date, tracks the page, sets the header, and fills the adapter and the empty-state
         * views from the response.
         */
        internal fun updateLayout(context: Activity, adapter: AudioVideoPlaylistAdapter, container: View, originalUrl: String, callback: ((String) -> Unit)? = null) {
            PreferencesManager.getRemoteConfig(context, fun(config){
                //try to extract date from url
                val pDate = DATE_REGEX.find(originalUrl)?.value?.replace("/","-")
                // If the URL has no "audiovideo/" marker, the whole URL is kept as the id.
                var idFromUrl = originalUrl.substringAfter("audiovideo/")
                pDate?.let {
                    val dateToRemove = pDate.replace("-","/")
                    // For "audiovideo/serie-x/2020/05/14" the id is cut before the date to
                    // "serie-x/", and the trailing slash is removed below.
                    idFromUrl = if(idFromUrl.contains(dateToRemove))idFromUrl.substringBefore(dateToRemove,idFromUrl) else idFromUrl
                }
                // Tracks when there is no tracked date yet or the date has changed, then records
                // the date.
                if(lastTrackedDate == null || !lastTrackedDate.equals(pDate)){
                    config.audioVideoService?.trackingId = originalUrl
                    config.audioVideoService?.trackingPageType = WebTrekkUtils.DetailType.AudioList.detail
                    // Assumes the activity is a BaseActivity; the origin is reset after tracking,
                    // so it is reported only once.
                    WebTrekkUtils.trackPageOpen(context,config.audioVideoService, WebTrekkUtils.Section.Rep,(context as BaseActivity).fromOrigin, null)
                    (context as BaseActivity).resetFromOrigin()
                    lastTrackedDate = pDate
                }

                val id = if(idFromUrl.endsWith("/")) idFromUrl.substringBeforeLast("/") else idFromUrl

                // compute search url
                val url = "${config.config.searchUrl}/$id"

                // format date
                val pd = pDate?.let {
                    // Becomes the header date, or an empty string when the URL has no date.
                    ARTICLE_DATE_FORMAT.format(PUBDATE_FORMAT.parse(it))
                } ?: ""




                // full search url
                val searchUrl = url + "?skip=0&rows=30" + (pDate?.let {
                    "&pubdate=" + it} ?: "")

                // The request asks for the first 30 rows, for example
                // ".../serie-x?skip=0&rows=30&pubdate=2020-05-14"; pubdate is left out when there
                // is no date.
                Log.d("SEARCHURL", searchUrl)

                val networkManager = NetworkManager(context)

                // A feed title is passed to the caller's callback and also stored as the shared
                // title.
                networkManager.getCoverJson(searchUrl) {
                    newsFeed ->
                    newsFeed?.title?.let {
                        if(callback != null){
                            callback?.invoke(it)
                        }
                        title = it
                    }
                    // A null feed or a null article list is treated as empty.
                    val items = newsFeed?.articleList ?: emptyList()
                    adapter.items = items

                    // With no items, the empty state replaces both the play button and the list;
                    // otherwise the two are shown and the empty state is hidden.
                    if(items.isEmpty()){
                        container.findViewById<RelativeLayout>(R.id.emptyData).visibility = View.VISIBLE
                        container.findViewById<LinearLayout>(R.id.play_btn).visibility = View.GONE
                        container.findViewById<RecyclerView>(R.id.audioList).visibility = View.GONE

                    }else{
                        container.findViewById<RelativeLayout>(R.id.emptyData).visibility = View.GONE
                        container.findViewById<LinearLayout>(R.id.play_btn).visibility = View.VISIBLE
                        container.findViewById<RecyclerView>(R.id.audioList).visibility = View.VISIBLE
                    }
                }
                // Runs right after the request is issued and sets both the shared title and the
                // header to the localized text that embeds the formatted date.
                title = Html.fromHtml(context.getString(R.string.rep_articles_list_data, pd)).toString()
                container.findViewById<RepTextView>(R.id.playlistHeader).text = Html.fromHtml(context.getString(R.string.rep_articles_list_data, pd))
            })
        }
    }
}
