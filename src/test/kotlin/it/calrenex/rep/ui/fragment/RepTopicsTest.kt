/*
 * Drives the Rep face's topics tab through the UserHost and AppHost helpers. The subscriber test
 * taps topic rows and notification controls, then polls the stored user JSON until the changes
 * appear. The second test checks that a reader without a subscription sees the paywall text and an
 * empty list instead. Each test signs up first, so a stored profile exists before openTopics runs.
 * The subscriber test also sets authorization before the tab opens, because the list only fills in
 * that case.
 */
package it.calrenex.rep.ui.fragment

import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.UserHost
import it.calrenex.rep.ui.adapter.RepSettingsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** I1: the Rep face's "Argomenti" tab: followed topics and push preferences, for subscribers only. */
@RunWith(RepTestRunner::class)
class RepTopicsTest {

    /**
     * Opens the Rep face and passes 2500 to selectTab. The cast makes the test fail at once if the
     * selected tab is not a RepSettingsFragment.
     */
    private fun openTopics() =
        UserHost.selectTab(UserHost.openFace(MainFragment.Companion.Face.Rep), 2500) as RepSettingsFragment

    @Test
    fun subscriberFollowsTopicsAndSetsNotifications() {
        UserHost.signUp()
        // The gateway here never grants a subscription: the signed-in reader's profile is made a subscriber's
        RepApplication.instance.loggedInUser!!.authorization = true
        val list = openTopics().requireView().findViewById<RecyclerView>(R.id.list)
        // The adapter fills in the background, so tapping rows before items appear would find
        // nothing to click.
        AppHost.idleUntil { (list.adapter as RepSettingsAdapter).items.isNotEmpty() }

        UserHost.rowWith(list, "economia").performClick()
        UserHost.rowWith(list, "sport").performClick()
        // The two taps are stored in tap order, so the array reads economia then sport;
        // awaitStored polls until both entries are there.
        assertEquals("[\"economia\",\"sport\"]",
            UserHost.awaitStored { it.getJSONArray("RepTopics").length() == 2 }.getJSONArray("RepTopics").toString())
        // Row 1 of the settings list holds the nested list of followed topics, while row 0 is the
        // notifications row.
        val followed = UserHost.row(list, 1).findViewById<RecyclerView>(R.id.topicsList)
        // Fifty milliseconds of app time let the nested list lay out its rows before visibleTexts
        // reads them.
        AppHost.advance(50)
        assertEquals(listOf("economia", "sport"), AppHost.visibleTexts(followed))
        // Tapping a followed topic unfollows it, which is why only sport is left in the final
        // check.
        UserHost.rowWith(followed, "economia").performClick()

        val notifications = UserHost.row(list, 0)
        // Notifications start switched on, so the click below turns them off and
        // notificationsEnabled ends false.
        assertTrue(notifications.findViewById<SwitchCompat>(R.id.notificationsSwitch).isChecked)
        notifications.findViewById<SwitchCompat>(R.id.notificationsSwitch).performClick()
        UserHost.row(list, 0).findViewById<RadioButton>(R.id.eveningNotification).performClick()
        // The wait keys on the evening choice, the last change made; the topic and switch values
        // are then read from that same stored object.
        val stored = UserHost.awaitStored { it.optString("notificationsTime") == "Sera" }
        assertEquals("[\"sport\"]", stored.getJSONArray("RepTopics").toString())
        assertFalse(stored.getBoolean("notificationsEnabled"))
    }

    @Test
    fun readerWithoutSubscriptionGetsThePaywallInsteadOfTopics() {
        UserHost.signUp()
        val topics = openTopics()
        AppHost.idle()
        // Without authorization the tab shows the rep_settings_paywall string and leaves the
        // adapter empty.
        assertTrue(AppHost.visibleTexts(topics.requireView())
            .contains(RuntimeEnvironment.getApplication().getString(R.string.rep_settings_paywall)))
        assertTrue((topics.requireView().findViewById<RecyclerView>(R.id.list).adapter as RepSettingsAdapter).items.isEmpty())
    }
}
