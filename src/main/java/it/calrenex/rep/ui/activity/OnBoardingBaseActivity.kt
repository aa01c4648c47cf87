/*
 * Shared base for the onboarding screens. It applies slide enter/exit animations on create, sends
 * back presses to the main screen, and gives subclasses gotoMain and stopOnBoarding.
 */
package it.calrenex.rep.ui.activity

import android.os.Bundle
import it.calrenex.rep.R
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.fragment.MainFragment

open class OnBoardingBaseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_left, R.anim.slide_right)
    }

    override fun onBackPressed() {
        gotoMain()
    }

    /**
     * Opens MainFragment on its login page through DetailActivity, then finishes so this screen is
     * not left on the back stack.
     */
    protected fun gotoMain() {
        startActivity(
            DetailActivity.composeMainDetailsExtra(
                MainFragment.getInstance(
                    null,
                    MainFragment.Companion.OpenPage.LoginPage, null
                ), applicationContext
            )
        )
        finish()
    }

    protected fun stopOnBoarding() {
        val applicationContext = applicationContext
        PreferencesManager.saveOnBoarding(applicationContext, false)
    }

}
