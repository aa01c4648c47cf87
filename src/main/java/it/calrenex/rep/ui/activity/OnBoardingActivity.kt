/*
 * Runs a swipeable tutorial over four fixed slide images, with dot indicators tied to the pager
 * and left, right and close buttons. The FROM_SETTINGS extra splits two flows. When it is present,
 * the opening is tracked as coming from the menu, and finishing or closing returns to the main
 * screen through gotoMain. When it is absent, both lead on to OnBoardingChooseActivity.
 * checkButtons runs again after every page change or button tap, so the arrows match the current
 * slide.
 */
package it.calrenex.rep.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.R
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import kotlinx.android.synthetic.main.activity_onboarding.*

class OnBoardingActivity : OnBoardingBaseActivity() {

    companion object {
        /**
         * This is an intent extra flag meaning the tutorial was opened from settings. Only its
         * presence is checked, never its value.
         */
        var FROM_SETTINGS: String = "FROM_SETTINGS"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        if (intent.hasExtra(FROM_SETTINGS)) {
            val context = applicationContext
            // Tracking fires from a callback that receives the remote config, whose
            // onBoardingServie value names the tracked page.
            PreferencesManager.getRemoteConfig(context) {
                val applicationContext = applicationContext
                WebTrekkUtils.trackPageOpen(applicationContext, it.onBoardingServie, WebTrekkUtils.Section.Rit, WebTrekkUtils.FromOrigin.fromMenu)
            }
        }

        val slides = intArrayOf(
            R.drawable.onboarding_pag_2, R.drawable.onboarding_pag_3,
            R.drawable.onboarding_pag_4, R.drawable.onboarding_pag_5
        )

        pagerOnBoarding.adapter = OnBoardingPagerAdapter(applicationContext, slides)
        // Passing true makes the tab row rebuild its dots when the adapter changes, keeping one
        // dot per slide.
        tabDots.setupWithViewPager(pagerOnBoarding, true)
        pagerOnBoarding.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                checkButtons(slides)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        buttonLeftOnBoarding.setOnClickListener {
            var index = pagerOnBoarding.currentItem
            if (index > 0)
                pagerOnBoarding.setCurrentItem(--index)
            else if (index == 0)
                pagerOnBoarding.setCurrentItem(index)
            checkButtons(slides)
        }

        buttonRightOnBoarding.setOnClickListener {
            // On the last slide (index 3 of four), the right button ends the tutorial instead of
            // paging forward.
            if (pagerOnBoarding.currentItem >= slides.size - 1) {
                if (intent.hasExtra(FROM_SETTINGS)) {
                    gotoMain()
                } else {
                    startActivity(Intent(applicationContext, OnBoardingChooseActivity::class.java))
                    finish()
                }
            } else {
                pagerOnBoarding.setCurrentItem(pagerOnBoarding.currentItem + 1)
                checkButtons(slides)
            }
        }

        buttonCloseOnBoarding.setOnClickListener {
            if (intent.hasExtra(FROM_SETTINGS)) {
                // From settings, closing also clears the onboarding flag before leaving. On the
                // first-run path, the choose screen does this instead.
                stopOnBoarding()
                gotoMain()
            } else {
                startActivity(Intent(applicationContext, OnBoardingChooseActivity::class.java))
                finish()
            }
        }

        checkButtons(slides)
    }

    private fun checkButtons(slides: IntArray) {
        // The left arrow shows from slide index 1 onward. On index 0 it is INVISIBLE rather than
        // GONE, so the layout keeps its space.
        buttonLeftOnBoarding.visibility = if (pagerOnBoarding.currentItem > 0) View.VISIBLE else View.INVISIBLE
        buttonRightOnBoarding.visibility = if (pagerOnBoarding.currentItem < slides.size) View.VISIBLE else View.INVISIBLE
    }

    // Builds one page view per drawable id in slides. ViewPager keeps only nearby pages attached,
    // calling instantiateItem and destroyItem as the user swipes.
    private class OnBoardingPagerAdapter(val context: Context, val slides: IntArray) : PagerAdapter() {
        var layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * instantiateItem returns the page view itself as its key object, so comparing the two is
         * enough here.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object` as View
        }

        override fun getCount(): Int {
            return slides.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // attachToRoot is false because the view is added to the container explicitly just
            // below.
            val view = layoutInflater.inflate(R.layout.onboarding_page, container, false)
            val image = view.findViewById<ImageView>(R.id.imagePageOnBoarding)
            image.setImageDrawable(ContextCompat.getDrawable(context, slides[position]))
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

}
