/*
 * Feeds a RecyclerView with one row per news section, each row holding a horizontal pager of
 * article cards. The row list is rebuilt from items on every count and bind call. The favorites
 * section goes first when setFavorites has been given a non-empty list. Each bind gives the row's
 * pager a fresh PersonalPagePagerAdapter, which passes card taps to the listener given here.
 */
package it.calrenex.rep.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.CWNewsFeed
import it.calrenex.rep.model.newsfeed.CWNewsFeed.Section
import it.calrenex.rep.utils.Utils
import kotlinx.android.synthetic.main.rep_personal_page_cell.view.*
import java.util.ArrayList

/**
 * fm is only handed on to each view holder; listener receives the article whose card was tapped.
 */
class PersonalPageAdapter(val context: Context, val listener: (item: Article) -> Unit, val fm: FragmentManager?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var itemsToDraw: List<Section> = ArrayList()

    /**
     * Sezioni da disegnare!
     */
    var items: List<Section> = ArrayList()
        set(value) {
            field = value
            // Assigning a new list redraws every row, and the favorites row, if set, stays first.
            notifyDataSetChanged()
        }

    /**
     * Null when there are no favorites; otherwise drawn as row 0.
     */
    var favoritesSection : Section? = null
    /**
     * Imposta la lista.
     * @param favorites
     */
    fun setFavorites(favorites: List<Article>?) {

         // A null or empty list removes the favorites row. No notify call is made here, so the
         // change shows at the next redraw, for example when items is assigned.
         if(favorites != null && favorites.size > 0) {
            favoritesSection = CWNewsFeed.FAVORITES_SECTION
            favoritesSection?.favoritesList = favorites
        }
        else {
            favoritesSection = null
        }

    }

    private fun getItemsToDraw(): List<Section> {

        // A new list is built on each call: favorites first, then items in order. With three
        // sections and favorites set, position 0 is favorites, positions 1 to 3 are items[0] to
        // items[2], and the count is 4.
        val list = mutableListOf<Section>()
        list.addAll(items)

        if (favoritesSection != null) {
            list.add(0, favoritesSection!!)
        }

        return list
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row uses the same layout, since no view type is chosen per position.
        return BaseViewHolder(context, createView(R.layout.rep_personal_page_cell, parent), fm)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val baseViewHolder = (holder as BaseViewHolder)
        baseViewHolder.bind(getItemsToDraw()[position], listener)
    }

    override fun getItemCount(): Int {
        return getItemsToDraw().size
    }

    fun createView(layout: Int, parent: ViewGroup): View {
        val inflate = LayoutInflater.from(context).inflate(layout, parent, false)
        // The view is inflated without attaching, then given full width and content height so the
        // row spans the list.
        inflate.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return inflate
    }

    open class BaseViewHolder(val context: Context, itemView: View, val fm: FragmentManager?): RecyclerView.ViewHolder(itemView) {

        open fun bind(item: Section, listener: (item: Article) -> Unit) = with(itemView) {


            // Resets the title so a recycled holder does not show an earlier section's label.
            clear()



            // A section without articles stays as a zero-height row rather than being removed, so
            // positions keep matching getItemsToDraw.
            if(item.articleList.isEmpty())
            {
                itemView.layoutParams.height = 0
            }
            else
            {
                // Restores the height, which an earlier empty section may have set to zero on this
                // recycled view.
                itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                titleSection.text = item.block?.blockLabel;

                val articleList = item.articleList

                // lascia intravedere la pagina successiva
                pager.setPadding(0, 0, Utils.dpToPx(120), 0)
                pager.clipToPadding = false
                // Adds 24dp between neighbouring cards.
                pager.pageMargin = Utils.dpToPx(24)



                // A new pager adapter on each bind, so the pager shows only this section's
                // articles.
                val adapter = PersonalPagePagerAdapter(articleList, listener)
                pager.adapter = adapter

            }
        }

        private fun clear() {
            itemView.titleSection.text = ""
        }

    }
}
