/*
 * Shows a settings list built from topic strings: rows for the notifications and tags settings
 * come first when a Parse user is logged in, then a single-letter section row before each group of
 * topics. getItemCount, getItemViewType and onBindViewHolder each rebuild the row list from items
 * and the current user, so all three see the state at the moment they are called. The view type is
 * the ViewType ordinal, which onCreateViewHolder maps back to pick the layout and holder. Holders
 * save changes through ParseUtils and then call refreshListener, which redraws the whole list so
 * icons, chips and controls show the saved state.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.ParseUtils

class RepSettingsAdapter(
    val context: Context,
    val service: Service?,
    val fm: FragmentManager?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Handed to every holder as its update callback. Any exception from the notify call is
     * dropped, so a refresh that throws leaves the rows as they were drawn.
     */
    val refreshListener: () -> Unit = {
        try {
            this.notifyDataSetChanged()
        }catch (e: Exception){}
    }
    var items: List<String> = listOf()
        set(value) {
            // Sorting here lets getItemsToDraw open a section by comparing only with the previous
            // item. For example, ["beta", "Alpha", "apple"] is stored as ["Alpha", "apple",
            // "beta"].
            field = value.sortedWith(String.CASE_INSENSITIVE_ORDER)
            this.notifyDataSetChanged()
        }

    private var itemsToDraw: List<SettingsItem> = listOf()

    // Rebuilt on every call: a section row per initial letter, then the topics; the
    // notifications and tags rows go on top when a user is logged in.
    private fun getItemsToDraw() : List<SettingsItem>{
        val itemsToDraw = mutableListOf<SettingsItem>()
        var previousChar: String? = null
        for(item in items){
            // Each item must be non-empty, because item[0] throws on an empty string.
            val currentChar = item[0].toString()

            // The comparison ignores case, and the section label keeps the case of the first item
            // under it. ["Alpha", "apple", "beta"] gives: section "A", Alpha, apple, section "b",
            // beta.
            if( previousChar == null || !previousChar.equals(currentChar, true) ) {
                itemsToDraw.add(SettingsItem(ViewType.section, currentChar))
                previousChar = currentChar
            }
            itemsToDraw.add(SettingsItem(ViewType.topic, item))
        }

        // Both rows are inserted at index 0, tags first, so notifications ends up on top with tags
        // just below it. This method never adds a header row.
        ParseUser.getCurrentUser()?.let {
            itemsToDraw.add( 0, SettingsItem(ViewType.tagsList, null))
            itemsToDraw.add( 0, SettingsItem(ViewType.notifications, null))
        }
        return itemsToDraw
    }

    enum class ViewType {
        header,
        tagsList,
        notifications,
        section,
        topic
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // i is the ordinal returned by getItemViewType, so this lookup depends on both sides using
        // the same enum order.
        val type = ViewType.values()[i]
        return when(type) {
            ViewType.topic -> {
                val view: View = createView(R.layout.rep_settings_argument_cell, parent)
                ArgumentViewHolder(context, view, fm)
            }
            ViewType.section -> {
                val view: View = createView(R.layout.rep_settings_argument_header_cell, parent)
                SectionViewHolder(context, view, fm)
            }
            ViewType.header -> {
                val view: View = createView(R.layout.rep_settings_header_cell, parent)
                HeaderViewHolder(context, view, fm)
            }
            ViewType.tagsList -> {
                val view: View = createView(R.layout.rep_settings_topics_cell, parent)
                TopicsViewHolder(context, view, fm)
            }
            ViewType.notifications -> {
                val view: View = createView(R.layout.rep_settings_notifications_cell, parent)
                NotificationsViewHolder(context, view, fm)
            }
        }
    }

    /**
     * Section and topic rows read their text from a freshly rebuilt list at this position. The
     * other rows read the current user directly.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is HeaderViewHolder){
            holder.bind(ParseUser.getCurrentUser())
        }
        else if(holder is TopicsViewHolder){
            // These rows exist only if getItemsToDraw saw a logged-in user. bind takes a non-null
            // ParseUser, so it expects that user to still be present when the row is bound.
            holder.bind(service, ParseUser.getCurrentUser(), refreshListener)
        }
        else if(holder is NotificationsViewHolder){
            holder.bind(ParseUser.getCurrentUser(), refreshListener)
        }
        else if(holder is SectionViewHolder)
            holder.bind(getItemsToDraw()[position].value)
        else if(holder is ArgumentViewHolder)
            holder.bind(service, getItemsToDraw()[position].value, refreshListener)
    }

    override fun getItemCount(): Int     {
        // The full row list is rebuilt on each call, so each count, type or bind lookup costs one
        // pass over items.
        return getItemsToDraw().size
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItemsToDraw()[position]
        try {
            return item.type.ordinal
        }catch (e: Exception){}
        return ViewType.topic.ordinal
    }

    fun createView(layout: Int, parent: ViewGroup): View{
        val v = LayoutInflater.from(context).inflate(layout,parent, false)
        // Replaces the inflated params so every row spans the list width and sizes its height to
        // its content.
        v.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

        return v
    }

    /**
     * value holds the letter for a section row and the topic text for a topic row. It is null for
     * the notifications and tags rows.
     */
    private class SettingsItem(val type: RepSettingsAdapter.ViewType, val value: String?)

    open class HeaderViewHolder(val context: Context, itemView: View, val fm: FragmentManager?) : RecyclerView.ViewHolder(itemView) {

        open fun bind(user: ParseUser) {
            clear()
            // The visible user name is inserted into the string resource, and the result is parsed
            // as HTML so the resource can carry markup. The user parameter is not read.
            itemView.findViewById<RepTextView>(R.id.title).text = Html.fromHtml(context.getString(R.string.rep_settings_header_title,
                ParseUtils.getVisibleUserName()))
        }

        private fun clear() {
            itemView.findViewById<RepTextView>(R.id.title).text = ""
        }
    }

    open class TopicsViewHolder(val context: Context, itemView: View, val fm: FragmentManager?) : RecyclerView.ViewHolder(itemView) {

        open fun bind(service: Service?, user: ParseUser, updateListener: () -> Unit) {
            clear()

            val topicsList = ParseUtils.getTopicsList(service)

            // A new adapter is made on every bind. Its callback removes the tapped topic, then
            // refreshes the outer list, which rebinds this row with the updated topics.
            val repTopicsAdapter: RepTopicsAdapter = RepTopicsAdapter(context){
                ParseUtils.removeTopicToList(service, it)
                updateListener()
            }

            itemView.findViewById<RecyclerView>(R.id.topicsList).also{
                it.adapter = repTopicsAdapter
                it.setHasFixedSize(true)
            }.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            // If getTopicsList returns null, the new adapter keeps its initial items.
            topicsList?.let {
                repTopicsAdapter.items = it
            }
        }

        private fun clear() {
        }
    }

    open class NotificationsViewHolder(val context: Context, itemView: View, val fm: FragmentManager?) : RecyclerView.ViewHolder(itemView) {

        open fun bind(user: ParseUser, updateListener: () -> Unit) {
            clear()
            // The listener is removed before check() runs. Otherwise restoring the saved time
            // would call setNotificationsTime and a refresh, or fire a listener left over from a
            // recycled binding.
            itemView.findViewById<RadioGroup>(R.id.notificationsTimeGroup).setOnCheckedChangeListener(null)
            // When no time is stored, nothing is checked here and the group keeps whatever
            // selection the view already had.
            ParseUtils.getNotificationsTime()?.also{
                when(it){
                    ParseUtils.NotificationsTime.Mattina ->  itemView.findViewById<RadioGroup>(R.id.notificationsTimeGroup).check(R.id.morningNotification)
                    ParseUtils.NotificationsTime.Sera ->  itemView.findViewById<RadioGroup>(R.id.notificationsTimeGroup).check(R.id.eveningNotification)
                    ParseUtils.NotificationsTime.Pomeriggio ->  itemView.findViewById<RadioGroup>(R.id.notificationsTimeGroup).check(R.id.afternoonNotification)
                }
            }

            // An id that matches no case, such as -1 when the group is cleared, stores nothing but
            // still triggers the refresh.
            itemView.findViewById<RadioGroup>(R.id.notificationsTimeGroup).setOnCheckedChangeListener { _, checkedId ->
                when(checkedId){
                    R.id.afternoonNotification -> {
                        ParseUtils.setNotificationsTime(ParseUtils.NotificationsTime.Pomeriggio)

                    }
                    R.id.eveningNotification -> {
                        ParseUtils.setNotificationsTime(ParseUtils.NotificationsTime.Sera)

                    }
                    R.id.morningNotification -> {
                        ParseUtils.setNotificationsTime(ParseUtils.NotificationsTime.Mattina)
                    }
                }
                updateListener()
            }

            // Same pattern as the radio group: detach the listener, set the stored state, then
            // reattach. This way loading the value never writes it back.
            itemView.findViewById<SwitchCompat>(R.id.notificationsSwitch).setOnCheckedChangeListener(null)
            itemView.findViewById<SwitchCompat>(R.id.notificationsSwitch).isChecked = ParseUtils.getNotificationsEnabled()
            itemView.findViewById<SwitchCompat>(R.id.notificationsSwitch).setOnCheckedChangeListener { _, isChecked ->
                ParseUtils.setNotificationsEnabled(isChecked)
                updateListener()
            }
        }


        private fun clear() {
        }
    }

    open class SectionViewHolder(val context: Context, itemView: View, val fm: FragmentManager?) : RecyclerView.ViewHolder(itemView) {

        open fun bind(tag: String?) {
            clear()
            itemView.findViewById<RepTextView>(R.id.title).text = tag
        }

        private fun clear() {
            itemView.findViewById<RepTextView>(R.id.title).text = ""
        }
    }

    open class ArgumentViewHolder(val context: Context, itemView: View, val fm: FragmentManager?) : RecyclerView.ViewHolder(itemView) {

        open fun bind(service: Service?, tag: String?, updateListener: () -> Unit) {
            itemView.apply {
                clear()
                findViewById<RepTextView>(R.id.titleTopic).text = tag

                // A minus icon means the tag is already in the service's topics list, so a tap
                // removes it. A plus icon means a tap adds it.
                if(ParseUtils.checkIfTagIsContainerInTopicsList(service,tag)){
                    findViewById<ImageView>(R.id.addButton).setImageResource(R.drawable.minus_circle)
                }
                else{
                    findViewById<ImageView>(R.id.addButton).setImageResource(R.drawable.plus_circle)
                }

                // The whole row is clickable. Membership is checked again at click time rather
                // than taken from bind time, so the toggle follows the saved state. The refresh
                // then redraws the icon.
                setOnClickListener {
                    if(ParseUtils.checkIfTagIsContainerInTopicsList(service,tag)) {
                        ParseUtils.removeTopicToList(service,tag)
                    }else {
                        ParseUtils.addTopicToList(service, tag)
                    }
                    updateListener()
                }
            }
        }

        private fun clear() {
            itemView.findViewById<RepTextView>(R.id.titleTopic).text = ""
        }
    }
}
