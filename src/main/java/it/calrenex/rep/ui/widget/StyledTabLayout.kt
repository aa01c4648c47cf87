package it.calrenex.rep.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.tabs.TabLayout
import it.calrenex.rep.R

/**
 * TabLayout whose tab labels use the app fonts: medium for the selected tab, regular for the
 * others. Text and indicator colours come from the tab attributes of the layout.
 */
class StyledTabLayout : TabLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                setTabFont(tab, R.font.eugenio_sans_medium)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setTabFont(tab, R.font.eugenio_sans_regular)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    /**
     * Every way of adding a tab, setupWithViewPager included, ends here. The label text must be set
     * before the tab is added: a later setText rebuilds the label with the text appearance font.
     */
    override fun addTab(tab: TabLayout.Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        setTabFont(tab, if (tab.isSelected) R.font.eugenio_sans_medium else R.font.eugenio_sans_regular)
    }

    private fun setTabFont(tab: TabLayout.Tab, @FontRes font: Int) {
        val typeface = ResourcesCompat.getFont(context, font)
        for (i in 0 until tab.view.childCount) {
            (tab.view.getChildAt(i) as? TextView)?.typeface = typeface
        }
    }
}
