/*
 * Shows a match's live page as a scrolling list: an optional match header row followed by one row
 * per commentary entry. Setting `header` or `commentary` rebuilds the backing list and refreshes
 * everything. `getItemViewType` picks a row type from each item's class and event, and
 * `onCreateViewHolder` inflates the matching layout for it. Each of the three holders then fills
 * its views from a `DettaglioPartitaResponse` or a `Diretta`.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.model.sport.DettaglioPartitaResponse
import it.calrenex.rep.model.sport.Diretta
import it.calrenex.rep.model.sport.LiveStatus
import it.calrenex.rep.model.sport.MatchEvent
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.text.RepHtml
import kotlinx.android.synthetic.main.item_detail_live.view.*
import kotlinx.android.synthetic.main.item_live_soccer.view.*

class SportLiveAdapter(val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Mixed list of header and commentary objects. When a header is set, it sits at position 0,
    // followed by the commentary entries in the order they were supplied.
    private var items: MutableList<Any> = ArrayList()

    // The setter ignores a null response, and also one whose `partita` is null, so the previous
    // header stays in place and `HeaderViewHolder.bind` always gets a match.
    var header: DettaglioPartitaResponse? = null
        set(value) {
            if (value != null && value.partita != null) {
                field = value
                composeItemsList()
            }
        }
    // Unlike `header`, assigning null here is accepted and removes every commentary row on the
    // rebuild.
    var commentary: List<Diretta>? = null
        set(value) {
            field = value
            composeItemsList()
        }

    // Called by both setters, so assigning both fields rebuilds and refreshes the list twice.
    fun composeItemsList() {
        // A new list replaces the old one instead of being mutated in place, then gets a full
        // refresh at the end.
        items = ArrayList()
        header?.let {
            items.add(it)
        }
        commentary?.let {
            items.addAll(it)
        }
        notifyDataSetChanged()
    }

    // The view type ints are the ordinals of `ViewType`, as produced by `getItemViewType`; any
    // other value falls back to the comment layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                ViewType.header.ordinal ->
                    HeaderViewHolder(context, createView(R.layout.item_live_soccer))
                ViewType.comment.ordinal ->
                    CommentViewHolder(context, createView(R.layout.item_detail_live))
                ViewType.dazn.ordinal ->
                    DaznViewHolder(context, createView(R.layout.item_detail_live_dazn))
                else -> CommentViewHolder(context, createView(R.layout.item_detail_live))
            }

    // The casts rely on `getItemViewType` having matched each holder class to the item class at
    // the same position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(items[position] as DettaglioPartitaResponse)
            is CommentViewHolder -> holder.bind(items[position] as Diretta)
            is DaznViewHolder -> holder.bind(items[position] as Diretta)
        }
    }

    override fun getItemCount(): Int = items.size

    // Example: a `Diretta` whose `evento` is `MatchEvent.Dazn` returns the dazn ordinal (2), and
    // any other `Diretta` returns the comment ordinal (1).
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is DettaglioPartitaResponse -> ViewType.header.ordinal
            is Diretta -> if (item.evento == MatchEvent.Dazn) ViewType.dazn.ordinal else ViewType.comment.ordinal
            else -> ViewType.comment.ordinal
        }
    }

    fun createView(layout: Int): View {
        val view = LayoutInflater.from(context).inflate(layout, null)
        // Inflating without a parent leaves the view with no layout params, so full-width,
        // wrap-height params are set here.
        view.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return view
    }

    class HeaderViewHolder(val context: Context, itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        /**
         * Team names and score are always written; the `stato` label, its colour, and possibly the
         * score then depend on the match status.
         */
        fun bind(item: DettaglioPartitaResponse) {
            val match = item.partita
            with(itemView) {
                teamAway.text = match.nomeFuori
                teamHome.text = match.nomeCasa

                // Team logos are hidden in every case.
                logoAway.visibility = View.GONE
                logoHome.visibility = View.GONE
                score.text = "${match.golCasa} - ${match.golFuori}"

                when (match.stato) {
                    LiveStatus.Undefined -> stato.text = ""
                    // For a match not yet started, the time and date go into the `start_game`
                    // string, in that order.
                    LiveStatus.Next -> {
                        stato.text = context.resources.getString(
                                R.string.start_game, match.oraEvento, match.dataEvento
                        )
                        val startGame = context.resources.getString(R.string.start_game)
                        val hour = match.oraEvento
                        // Replaces the score written above with a fixed "0 - 0".
                        score.text = "0 - 0"
                    }
                    // A finished match passes date then time, the reverse of the `Next` branch,
                    // and shows the label in grey.
                    LiveStatus.Played -> {
                        stato.text = context.resources.getString(
                                R.string.end_game, match.dataEvento, match.oraEvento
                        )
                        stato.setTextColor(context.resources.getColor(R.color.grey))
                    }
                    LiveStatus.Live -> {
                        stato.text = context.resources.getString(R.string.risultato_live)
                        stato.setTextColor(context.resources.getColor(R.color.red))
                        score.text = "${match.golCasa} - ${match.golFuori}"
                    }
                }
                // Hidden when `redattore` is null or empty, yet the text is still built below. For
                // a live match the label starts with `commento_live`, otherwise with `commento`.
                commentAuthor.visibility =
                        if (TextUtils.isEmpty(match.redattore)) View.GONE else View.VISIBLE
                commentAuthor.text = StringBuilder()
                        .append(
                                context.resources.getString(
                                        if (match.stato == LiveStatus.Live) R.string.commento_live else R.string.commento
                                )
                        )
                        .append(" ")
                        .append(match.redattore)
                        .toString()
            }
        }
    }

    class CommentViewHolder constructor(
            context: Context,
            itemView: View
    ) :
            RecyclerView.ViewHolder(itemView) {

        fun bind(item: Diretta) {

            // Starts from `minuto`, or 0 when it is null.
            var minutes = if (item.minuto != null) item.minuto.toInt() else 0

            // football: add 45 minutes for each completed half
            if (item.sport == "calcio") {
                // Only periods 2 and 3 add 45 each. Example: `minuto` 10 with `tempo` 2 gives 55',
                // and with `tempo` 3 or 4 gives 100'. A null `tempo` makes the range 2..0 empty.
                for (i in 2..(item.tempo?.toInt()
                        ?: 0)) {
                    if (i <= 3) {
                        minutes += 45
                    }
                }
            }

            with(itemView) {
                minute.text = "${minutes}'"
                // Converting to a plain string drops the HTML styling. Only one leading newline is
                // removed.
                val text = Html.fromHtml(item.testo).toString().removePrefix("\n")
                diretta.text = text

                // A click opens the video player in VIDEO mode, passing the entry's raw `testo` as
                // article content.
                if (TextUtils.isEmpty(item.videoUrl)) {
                    videoButton.visibility = View.GONE
                } else {
                    videoButton.visibility = View.VISIBLE
                    videoButton.setOnClickListener {
                        PlayerManager.getInstance()
                                .setMode(PlayerManager.PlayerMode.VIDEO)
                                .setArticleContent(item.testo, "Rep")
                                .showVideoPlayer(null, item.videoUrl, null, false)
                    }
                }
                // Events with a drawable show the icon container. Every other event, `Dazn`
                // included, hides it.
                var iconVisibility = true
                when (item.evento) {
                    MatchEvent.Goal -> {
                        imageAction.setImageResource(R.drawable.goal)
                    }
                    MatchEvent.RedCard -> {
                        imageAction.setImageResource(R.drawable.red_card)
                    }
                    MatchEvent.YellowCard -> {
                        imageAction.setImageResource(R.drawable.yellow_card)
                    }
                    MatchEvent.Substitution -> {
                        imageAction.setImageResource(R.drawable.substitution)
                    }
                    MatchEvent.Comment -> imageAction.setImageResource(R.drawable.sport_comment)
                    MatchEvent.PenaltyGoal -> {
                        imageAction.setImageResource(R.drawable.penalty_goal)
                    }
                    MatchEvent.Penalty -> imageAction.setImageResource(R.drawable.penalty)
                    MatchEvent.OwnGoal -> imageAction.setImageResource(R.drawable.own_goal)
                    MatchEvent.GoalComment -> imageAction.setImageResource(R.drawable.sport_comment)
                    MatchEvent.VirtualSafetyCar -> imageAction.setImageResource(R.drawable.f1_virtual_safety_car)
                    MatchEvent.SafetyCar -> imageAction.setImageResource(R.drawable.f1_yellow_flag)
                    MatchEvent.RaceStart -> imageAction.setImageResource(R.drawable.f1_begin)
                    MatchEvent.RaceEnd -> imageAction.setImageResource(R.drawable.f1_end)
                    MatchEvent.PitStop -> imageAction.setImageResource(R.drawable.f1_pit_stop)
                    MatchEvent.Overtake -> imageAction.setImageResource(R.drawable.f1_overtaking)
                    MatchEvent.RugbyKick -> imageAction.setImageResource(R.drawable.rugby_kick)
                    MatchEvent.RugbyTry -> imageAction.setImageResource(R.drawable.rugby_score)
                    MatchEvent.BasketScore -> imageAction.setImageResource(R.drawable.basket_dunk)
                    MatchEvent.Basket3Score -> imageAction.setImageResource(R.drawable.basket_dunk3pt)
                    MatchEvent.Timeout -> imageAction.setImageResource(R.drawable.basket_timeout)
                    else -> iconVisibility = false
                }
                // Set on every bind so that a recycled row never keeps the previous entry's icon
                // visibility.
                circle2Container.visibility = if (iconVisibility) View.VISIBLE else View.GONE
            }
        }
    }

    class DaznViewHolder constructor(
        context: Context,
        itemView: View
    ) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: Diretta) {

            // Uses the same minute calculation as `CommentViewHolder`.
            var minutes = if (item.minuto != null) item.minuto.toInt() else 0

            // football: add 45 minutes for each completed half
            if (item.sport == "calcio") {
                for (i in 2..(item.tempo?.toInt()
                        ?: 0)) {
                    if (i <= 3) {
                        minutes += 45
                    }
                }
            }

            with (itemView){
                minute.text = "${minutes}'"
                // links are shown in bold
                val textModified = item.testo?.replace("<a ", "<b><a ")?.replace("</a>", "</a></b>")
                // Unlike the comment row, the leading newline is removed from the raw HTML before
                // parsing. The HTML is rendered with the `dazn_link` colour so that links stay
                // styled.
                val text = RepHtml.fromHtml(textModified?.removePrefix("\n"), ContextCompat.getColor(context, R.color.dazn_link))
                diretta.text = text

                diretta.setLinksClickable(true)
                // The movement method makes the links in the rendered text respond to taps.
                diretta.movementMethod = LinkMovementMethod.getInstance()

                if (TextUtils.isEmpty(item.videoUrl)) {
                    videoButton.visibility = View.GONE
                } else {
                    videoButton.visibility = View.VISIBLE
                    // This player call does not set a mode, unlike the one in `CommentViewHolder`.
                    videoButton.setOnClickListener {
                        PlayerManager.getInstance()
                            .setArticleContent(item.testo, "Rep")
                            .showVideoPlayer(null, item.videoUrl, null, false)
                    }
                }
            }

        }
    }

    companion object {
        /**
         * The order of the constants defines the view type ints used throughout the adapter.
         */
        enum class ViewType {
            header, comment, dazn
        }
    }

}
