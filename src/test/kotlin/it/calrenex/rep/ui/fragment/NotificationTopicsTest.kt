/*
 * Checks the push-topic switches. Each test sets the reader's state through UserHost, opens the
 * tab's list and flips switches found by row label. It then reads the stored user's Categories
 * array, which holds topic keys, not labels.
 */
package it.calrenex.rep.ui.fragment

import android.content.DialogInterface
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.UserHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** I2: the Rit face's "Notifiche" tab: push topics from the service's notificationsMap; some need a signed-in reader. */
@RunWith(RepTestRunner::class)
class NotificationTopicsTest {

    private fun openNotifications(): RecyclerView =
        UserHost.selectTab(UserHost.openFace(MainFragment.Companion.Face.Rit), 1400).requireView().findViewById(R.id.list)

    private fun switchOf(list: RecyclerView, topic: String) =
        UserHost.rowWith(list, topic).findViewById<SwitchCompat>(R.id.notificationsSwitch)

    @Test
    fun signedInReaderChoosesItsTopics() {
        // A signed-up reader starts with Ultim'ora on and Sport off. Switching Sport on and
        // Ultim'ora off must store exactly reptv then sport; breaking_news is the key that goes
        // with Ultim'ora.
        UserHost.signUp()
        val list = openNotifications()
        assertTrue(switchOf(list, "Ultim'ora").isChecked)
        assertFalse(switchOf(list, "Sport").isChecked)

        switchOf(list, "Sport").performClick()
        switchOf(list, "Ultim'ora").performClick()
        val stored = UserHost.awaitStored { !it.getJSONArray("Categories").toString().contains("breaking_news") }
        assertEquals("[\"reptv\",\"sport\"]", stored.getJSONArray("Categories").toString())
    }

    @Test
    fun readerNotSignedInGetsFreeTopicsAndIsAskedToSignInForTheOthers() {
        UserHost.anonymous()
        val list = openNotifications()
        switchOf(list, "Politica").performClick()
        UserHost.awaitStored { it.getJSONArray("Categories").toString().contains("politica") }

        // A topic that needs sign-in brings up the login_required dialog, and the negative answer
        // leaves its switch off. After 500 ms, the stored list must hold breaking_news, reptv and
        // the politica added above, with no sport.
        switchOf(list, "Sport").performClick()
        AppHost.idle()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_required_message), UserHost.dialogMessage())
        UserHost.answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(switchOf(list, "Sport").isChecked)
        AppHost.advance(500)
        assertEquals("[\"breaking_news\",\"reptv\",\"politica\"]", UserHost.storedUser().getJSONArray("Categories").toString())
    }
}
