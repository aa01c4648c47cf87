package it.calrenex.rep

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.FaceTabFragment
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.profile.SettingsFragment
import org.json.JSONException
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * The reader's side in the tests of settings, topics and favourites: a reader who registers on the gateway's page
 * (the form posted as the page's web view would) and whom the app then logs in, or a reader who never signs in;
 * the cube faces and their tabs as the reader opens them; what the Parse stand-in keeps for the current user.
 */
object UserHost {

    /**
     * Lets the start's login (RepApplication.executeLoginToApnGateway(true)) answer before the test's reader acts.
     * It reminds a reader with no subscription to sign in 2 s later, on the screen then open: no screen is open yet.
     */
    private fun afterStartLogin() {
        check(AppHost.idleUntil(20000) { RepApplication.instance.loggedInUser != null }) { "the start's login did not answer" }
        check(RepApplication.instance.currentActivity == null)
        AppHost.advance(2100)
    }

    /** A new reader registers on this device and the app logs in again (gateway profile, then the Parse user). */
    fun signUp(givenName: String = "Anna", surname: String = "Verdi") {
        afterStartLogin()
        val form = mapOf("givenname" to givenName, "sn" to surname, "password" to "segreta",
            "user" to "lettore-" + UUID.randomUUID() + "@calrenex.it",
            "dev_id" to PreferencesManager.getUUID(RuntimeEnvironment.getApplication()))
        val page = URL("http://127.0.0.1:${port}/gw/wi/dev.signup").openConnection() as HttpURLConnection
        page.requestMethod = "POST"
        page.doOutput = true
        page.instanceFollowRedirects = false
        page.outputStream.use { out ->
            out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        check(page.responseCode == 303) { "registration refused" }
        RepApplication.instance.executeLogin()
        check(AppHost.idleUntil(20000) {
            val profile = RepApplication.instance.loggedInUser?.profile
            profile?.profileId != null && ParseUser.getCurrentUser()?.username == profile.hashId &&
                ParseUser.getCurrentUser()?.get("Categories") != null
        }) { "the app did not log in" }
    }

    /**
     * A reader who never signs in: Play services would give the app an advertising id, with which it logs in to
     * Parse anonymously (Robolectric has no Play services: the id is given here and the app logs in again).
     */
    fun anonymous() {
        afterStartLogin()
        PreferencesManager.saveIDFA(RuntimeEnvironment.getApplication(), "ad-" + UUID.randomUUID())
        RepApplication.instance.executeLogin()
        check(AppHost.idleUntil(20000) { ParseUser.getCurrentUser()?.get("Categories") != null }) {
            "the app did not log in anonymously"
        }
    }

    /** The current Parse user as the Parse stand-in stores it. */
    fun storedUser(): JSONObject {
        val url = URL("http://127.0.0.1:${port}/parse/classes/_User/" + ParseUser.getCurrentUser().objectId)
        return JSONObject((url.openConnection() as HttpURLConnection).inputStream.reader().readText())
    }

    /** Waits until the stored user satisfies [done] (the app saves the user in the background). */
    fun awaitStored(done: (JSONObject) -> Boolean): JSONObject {
        var user = storedUser()
        AppHost.idleUntil {
            user = storedUser()
            try { done(user) } catch (e: JSONException) { false }
        }
        return user
    }

    /** Opens the app on [face] of the cube (as its first page) and returns that face's tab screen. */
    fun openFace(face: MainFragment.Companion.Face): FaceTabFragment {
        val app = RuntimeEnvironment.getApplication()
        PreferencesManager.saveOnBoarding(app, false)
        val activity = AppHost.launch(DetailActivity::class.java,
            DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(face.name, null, null), app))
        AppHost.advance(500)
        val main = activity.supportFragmentManager.fragments.first { it is MainFragment }
        val tabs = main.childFragmentManager.fragments.filterIsInstance<FaceTabFragment>()
            .first { it.isVisible && it.service?.name == face.label }
        AppHost.idleUntil { tabs.childFragmentManager.findFragmentByTag(FaceTabFragment.FRAGMENT_TAG) != null }
        return tabs
    }

    /** Touches the tab of the service [tag] and returns the screen it shows. */
    fun selectTab(tabs: FaceTabFragment, tag: Int): Fragment {
        val bar = tabs.requireView().findViewById<LinearLayout>(R.id.bottomNavigation)
        val item = (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it.tag as Service).tag == tag }
        val now = SystemClock.uptimeMillis()
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        AppHost.advance(300)
        return tabs.childFragmentManager.findFragmentByTag(FaceTabFragment.FRAGMENT_TAG)!!
    }

    /** The row at [position] of [list], scrolled into view. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        AppHost.advance(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The first row of [list] that shows [text], scrolled into view. */
    fun rowWith(list: RecyclerView, text: String): View {
        AppHost.idleUntil { list.adapter != null }
        for (position in 0 until list.adapter!!.itemCount) {
            val row = row(list, position)
            if (AppHost.visibleTexts(row).contains(text)) return row
        }
        throw AssertionError("no row shows $text; rows: " + (0 until list.adapter!!.itemCount).map { AppHost.visibleTexts(row(list, it)) })
    }

    /** The list of the screen on top in [tabs], once it has loaded more than one row. */
    fun tabList(tabs: FaceTabFragment): RecyclerView {
        val list = tabs.childFragmentManager.findFragmentByTag(FaceTabFragment.FRAGMENT_TAG)!!.requireView()
            .findViewById<RecyclerView>(R.id.list)
        AppHost.idleUntil { list.adapter!!.itemCount > 1 }
        return list
    }

    /** Touches the save button of the article at [position] of a Rit [feed] (the button shows only with a Parse user). */
    fun touchSave(feed: RecyclerView, position: Int) = row(feed, position).findViewById<View>(R.id.buttonSaveArticle).performClick()

    /** The position of the first article of a Rit [feed] with a save button. */
    fun firstSaveable(feed: RecyclerView): Int = (0 until feed.adapter!!.itemCount)
        .first { row(feed, it).findViewById<View>(R.id.buttonSaveArticle)?.visibility == View.VISIBLE }

    /** The header's account button of the Rit face, touched; returns the rows of the user menu it opens. */
    fun openUserMenu(): RecyclerView {
        val tabs = openFace(MainFragment.Companion.Face.Rit)
        tabs.childFragmentManager.findFragmentByTag(FaceTabFragment.FRAGMENT_TAG)!!.requireView()
            .findViewById<View>(R.id.buttonAccountMain).performClick()
        AppHost.idle()
        val menu = tabs.requireActivity().supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val rows = menu.requireView().findViewById<RecyclerView>(R.id.list)
        AppHost.idleUntil { rows.adapter!!.itemCount > 3 }
        return rows
    }

    /** Touches the menu row [name]; returns the screen then on top in the menu's activity. */
    fun touchMenuRow(rows: RecyclerView, name: String): Fragment? {
        rowWith(rows, name).performClick()
        AppHost.idle()
        return (AppHost.topActivity() as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull()
    }

    /** Answers the dialog shown last with its [button] (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppHost.idle()
    }

    /** The message of the dialog the app shows (it builds its dialogs once it has read its config), if one shows. */
    fun dialogMessage(): String? {
        fun showing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        AppHost.idleUntil(5000) { showing() != null }
        return showing()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private val port get() = TestRepApplication.server.port()
}
