/*
 * RecyclerView adapter for notification settings. It flattens each NotificationsMap into a run of
 * description, section-header and topic rows. Topic rows hold a switch that adds or removes the
 * topic key through ParseUtils, and topics that need login stay off for logged-out users and ask
 * them to log in. Setting items or darkLayout refreshes the whole list. Dark mode is applied to
 * views only when createView inflates them, painting the background black and every TextView
 * white.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.NotificationsMap
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.utils.AlertsUtils
import it.calrenex.rep.utils.ParseUtils

import kotlinx.android.synthetic.main.rit_notifications_cell.view.*

import java.util.ArrayList

class RitSettingsAdapter(val context: Context,
                         val service: Service?, val remoteConfig: RemoteConfig) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each constant's ordinal is used as the RecyclerView view type. getItemViewType returns it
     * and onCreateViewHolder turns it back with values()[viewType], so both rely on this
     * declaration order.
     */
    enum class ViewType {
        description,
        section,
        topic
    }

    /**
     * The value holds a String for description and section rows and a
     * NotificationsMap.Section.Topic for topic rows. The holders cast to these types.
     */
    class SettingsItem(val type: ViewType, val value: Any?)

    var darkLayout: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * This class is inner so the switch listener can read the adapter's darkLayout.
     */
    open inner class TopicsViewHolder(val context: Context, val remoteConfig: RemoteConfig,
                                      itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun bind(service: Service?, item: SettingsItem, updateListener: () -> Unit) {
            clear()

            if (item.value is NotificationsMap.Section.Topic) {

                // Only an explicit free == false requires login; a null free counts as not
                // requiring it.
                val mustBeLogged: Boolean = (item.value as NotificationsMap.Section.Topic).free == false

                // Despite its name, isLogged is true only when the topic needs login and the
                // current user is not logged in. For example, free=false with a null loggedInUser
                // gives null != true, which is true.
                val isLogged = when (mustBeLogged) {
                    true -> {
                        RepApplication.instance.loggedInUser?.isLogged != true
                    }
                    else -> {
                        false
                    }
                }

                itemView.title.text = (item.value as NotificationsMap.Section.Topic).label
                // The old listener is removed before isChecked is set. Otherwise setting the state
                // on a recycled holder would fire the previous row's listener and add or remove
                // the wrong topic.
                itemView.notificationsSwitch.setOnCheckedChangeListener(null)
                // Rows that need login always show as off, whatever the stored topic list holds.
                itemView.notificationsSwitch.isChecked = if (isLogged == false)
                    ParseUtils.checkIfTagIsContainerInTopicsList(
                        service,
                        (item.value as NotificationsMap.Section.Topic).key
                    ) else false
                itemView.notificationsSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                                val face: WebTrekkUtils.Face =
                                        when (darkLayout) {
                                            true -> WebTrekkUtils.Face.RTv
                                            else -> WebTrekkUtils.Face.Rit
                                        }

                                // Checking a topic that needs login records the action event and
                                // shows the login alert. The alert's callback unchecks the switch,
                                // which re-enters this listener with isChecked false and so calls
                                // removeTopicToList. If there is no current activity, the switch
                                // stays on and no topic is added.
                                if (isLogged && isChecked) {
                                    RepApplication.instance.currentActivity?.let {
                                        RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_notifiche
                                        AlertsUtils.showLoginMissing(it, { _ ->
                                            itemView.notificationsSwitch.isChecked = false
                                        })
                                    }
                                } else if (isChecked == true) {
                                    ParseUtils.addTopicToList(
                                        service,
                                        (item.value as NotificationsMap.Section.Topic).key
                                    )
                                } else {
                                    ParseUtils.removeTopicToList(
                                        service,
                                        (item.value as NotificationsMap.Section.Topic).key
                                    )
                                }
                    }
                })

            }
        }

        private fun clear() {
            itemView.title.text = ""
        }
    }

    /**
     * The description and section holders read itemView.title, so their layouts must contain a
     * view with that same title id.
     */
    open class DescriptionViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun bind(item: SettingsItem) {
            clear()
            itemView.title.text = item.value as String
        }

        private fun clear() {
            itemView.title.text = ""
        }
    }

    open class SectionViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun bind(item: SettingsItem) {
            clear()
            itemView.title.text = item.value as String
        }

        private fun clear() {
            itemView.title.text = ""
        }
    }

    var items: List<NotificationsMap> = ArrayList<NotificationsMap>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The getter rebuilds the whole list on every access and never reads the backing field.
     * getItemCount, getItemViewType and onBindViewHolder each rebuild it. Example: one map with
     * description "D" and one section "S" holding two topics gives [description D, section S,
     * topic, topic], so the count is 4. A section with a null label adds no header, but its topics
     * are still listed.
     */
    private var itemsToDraw: List<SettingsItem> = ArrayList<SettingsItem>()
        get() {
            val items: MutableList<SettingsItem> = ArrayList()
            this@RitSettingsAdapter.items.forEach {
                it.description?.let {
                    items.add(SettingsItem(ViewType.description, it))
                }
                it.sections?.forEach {
                    it?.label?.let {
                        items.add(SettingsItem(ViewType.section, it))
                    }
                    it?.topics?.forEach {
                        items.add(SettingsItem(ViewType.topic, it))
                    }
                }
            }
            return items
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // viewType is always one of the ordinals returned by getItemViewType.
        return when (ViewType.values()[viewType]) {
            ViewType.description -> DescriptionViewHolder(context, createView(R.layout.rit_notifications_description, parent))
            ViewType.section -> SectionViewHolder(context, createView(R.layout.rit_notifications_section, parent))
            ViewType.topic -> TopicsViewHolder(context, remoteConfig, createView(R.layout.rit_notifications_cell, parent))
        }
    }

    /**
     * Each holder type is matched to its own bind, using the freshly built row at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is DescriptionViewHolder) {
            (holder as? DescriptionViewHolder)?.bind(itemsToDraw.get(position))
        } else if (holder is TopicsViewHolder) {
            (holder as? TopicsViewHolder)?.bind(service, itemsToDraw.get(position), refreshListener)
        } else if (holder is SectionViewHolder) {
            (holder as? SectionViewHolder)?.bind(itemsToDraw.get(position))
        }
    }

    override fun getItemCount(): Int {
        return itemsToDraw.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemsToDraw.get(position).let {
            try {
                it.type.ordinal
            } catch (e: Exception) {
                ViewType.topic.ordinal
            }
        }
    }

    /**
     * Calling this lambda rebinds every row.
     */
    val refreshListener: () -> Unit = {
        notifyDataSetChanged()
    }

    /**
     * The view is inflated without being attached to the parent. In dark mode the root must be a
     * ViewGroup for the recolouring cast. The layout params are always reset to full width and
     * content height.
     */
    fun createView(layout: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(layout, parent, false).apply {
            if (darkLayout == true) {
                setBackgroundColor(ContextCompat.getColor(this@RitSettingsAdapter.context, R.color.black))
                recolorTextView(this as ViewGroup)
            }
            layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Walks the view tree depth first and turns every nested TextView white. A container with no
     * children gives an empty range and is left alone.
     */
    fun recolorTextView(container: ViewGroup) {
        for (i in 0..container.childCount - 1) {
            if (container.getChildAt(i) is ViewGroup) {
                recolorTextView(container.getChildAt(i) as ViewGroup)
            }
            if (container.getChildAt(i) is TextView) {
                (container.getChildAt(i) as TextView).setTextColor(ContextCompat.getColor(context, R.color.white))
            }
        }
    }
}
