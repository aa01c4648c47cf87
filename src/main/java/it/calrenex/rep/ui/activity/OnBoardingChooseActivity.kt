/*
 * Lets the user pick one of four home faces, shown as image buttons. The three arrays are parallel
 * by index: button id, unselected image and selected image. That same index is used as the Face
 * enum position for tracking. A tap highlights the choice. After 250 ms it then marks onboarding
 * done, saves and tracks the face, and opens the main screen. Outside the settings flow, the
 * screen also offers a "not now" button, which picks face 0, and a guide button that leads to the
 * tutorial.
 */
package it.calrenex.rep.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import it.calrenex.rep.R
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.MainFragment
import kotlinx.android.synthetic.main.activity_onboarding_choose.*

class OnBoardingChooseActivity : OnBoardingBaseActivity() {

    // Stays -1 until the first tap. Later taps are ignored, so the delayed save runs only once.
    private var selectedHome = -1

    val offChecks = intArrayOf(
        R.drawable.onboard_larepubblicait,
        R.drawable.onboard_rep,
        R.drawable.onboard_reptv,
        R.drawable.onboard_larepubblicapiu
    )
    val onChecks = intArrayOf(
        R.drawable.onboard_larepubblicait_sel,
        R.drawable.onboard_rep_sel,
        R.drawable.onboard_reptv_sel,
        R.drawable.onboard_larepubblicapiu_sel
    )
    val checks = intArrayOf(
        R.id.buttonChooseRit,
        R.id.buttonChooseRep,
        R.id.buttonChooseRtv,
        R.id.buttonChooseRplus
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_choose)

        val applicationContext = applicationContext
        // A result of -1 means no face is saved yet, so no button starts highlighted.
        val face = PreferencesManager.getFace(applicationContext, -1)

        for (i in 0..checks.size - 1) {
            val checkId = checks[i]
            findViewById<ImageView>(checkId).setImageResource(if (face == i) onChecks[i] else offChecks[i])
            findViewById<View>(checkId).setOnClickListener { updateSelection(i) }
        }

        if (intent.hasExtra(OnBoardingActivity.FROM_SETTINGS)) {
            buttonGoGuide.visibility = View.GONE
            buttonNotNow.visibility = View.GONE
        } else {
            // "Not now" counts as choosing index 0.
            buttonNotNow.setOnClickListener { updateSelection(0) }
            buttonGoGuide.setOnClickListener {
                this@OnBoardingChooseActivity.stopOnBoarding()
                gotoGuide()
            }
        }

    }

    private fun saveSelection(face: Int) {
        val applicationContext = applicationContext

        // A negative stored face means this is the user's first choice, which is tracked
        // separately from later changes. This check must run before saveFace below, or every
        // choice would look like a change.
        if (PreferencesManager.getFace(applicationContext, -1) < 0)
            WebTrekkUtils.trackFaceFirstSelect(this, WebTrekkUtils.Face.values()[face])
        else
            WebTrekkUtils.trackFaceSelect(this, WebTrekkUtils.Face.values()[face])
        PreferencesManager.saveFace(applicationContext, face)
    }

    private fun updateSelection(selected: Int) {
        if (selectedHome == -1) {
            selectedHome = selected
            for (i in 0..checks.size - 1) {
                val checkId = checks[i]
                findViewById<ImageView>(checkId).setImageResource(if (selected == i) onChecks[i] else offChecks[i])
            }
            // The 250 ms delay keeps the highlighted image on screen briefly before the screen is
            // left.
            Handler().postDelayed({
                this@OnBoardingChooseActivity.stopOnBoarding()
                this@OnBoardingChooseActivity.saveSelection(selected)
                this@OnBoardingChooseActivity.gotoLoginPage()
            }, 250L)
        }
    }

    // First run goes to the login page. From settings, the default MainFragment opens instead.
    private fun gotoLoginPage() {
        startActivity(if (!intent.hasExtra(OnBoardingActivity.Companion.FROM_SETTINGS))
            DetailActivity.composeMainDetailsExtra(
                MainFragment.getInstance(
                    null,
                    MainFragment.Companion.OpenPage.LoginPage, null
                ), applicationContext
            )
        else
            DetailActivity.composeMainDetailsExtra(
                MainFragment.getInstance(),
                applicationContext
            ))
        finish()
    }

    fun gotoGuide() {
        startActivity(Intent(this, OnBoardingActivity::class.java))
        finish()
    }

}
