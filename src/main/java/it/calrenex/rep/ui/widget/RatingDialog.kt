package it.calrenex.rep.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.annotation.ArrayRes

/**
 * Rate-the-app dialog: one row per option of a string array. The listener gets the index of the
 * tapped row and decides what to do, dismissing included.
 */
class RatingDialog(context: Context) : Dialog(context) {

    private val optionsList = ListView(context)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(optionsList)
    }

    /**
     * Can be called before or after show(): the rows appear as soon as the adapter is set.
     */
    fun setItems(@ArrayRes items: Int, listener: DialogInterface.OnClickListener) {
        optionsList.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
                context.resources.getStringArray(items))
        optionsList.setOnItemClickListener { _, _, position, _ ->
            listener.onClick(this, position)
        }
    }
}
