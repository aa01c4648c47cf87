/*
 * Intro screen that offers the tutorial or a skip. Once the remote config arrives, it tracks its
 * own opening as a default-origin page. "Go" opens OnBoardingActivity, while "skip" marks
 * onboarding done and goes to OnBoardingChooseActivity.
 */
package it.calrenex.rep.ui.activity

import android.content.Intent
import android.os.Bundle
import it.calrenex.rep.R
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import kotlinx.android.synthetic.main.activity_onboarding_guide.*

class OnBoardingGuideActivity : OnBoardingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_guide)

        val context = applicationContext
        PreferencesManager.getRemoteConfig(context) {
            val applicationContext = applicationContext
            WebTrekkUtils.trackPageOpen(applicationContext, it.onBoardingServie, WebTrekkUtils.Section.Rit, WebTrekkUtils.FromOrigin.fromDefault)
        }

        buttonGo.setOnClickListener {
            startActivity(Intent(this, OnBoardingActivity::class.java))
            finish()
        }

        buttonSkip.setOnClickListener {
            stopOnBoarding()
            startActivity(Intent(this, OnBoardingChooseActivity::class.java))
            finish()
        }
    }

    // Unlike the base class, back here also marks onboarding done before opening the main screen.
    override fun onBackPressed() {
        stopOnBoarding()
        gotoMain()
        finish()
    }

}
