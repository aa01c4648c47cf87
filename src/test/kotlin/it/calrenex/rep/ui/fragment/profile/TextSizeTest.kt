/*
 * Tests the text-size page opened from the user menu. Moving its SeekBar sets the app's textScale
 * and the stored font scale, snapped to the configured sizes. A RepTextView on the page then draws
 * at the new scale. Each test stays anonymous and waits until the slider has a non-zero position
 * before touching it.
 */
package it.calrenex.rep.ui.fragment.profile

import android.widget.SeekBar
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.UserHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.widget.RepTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** K2: the text size page of the user menu, a slider over the config's ArticleTextSizes (0.85 to 1.5). */
@RunWith(RepTestRunner::class)
class TextSizeTest {

    private fun openTextSize(): TextSizeFragment {
        UserHost.anonymous()
        val page = UserHost.touchMenuRow(UserHost.openUserMenu(), "Dimensione del testo") as TextSizeFragment
        // The page sets the slider once it has read the config in the background
        AppHost.idleUntil { page.requireView().findViewById<SeekBar>(R.id.textSlider).progress > 0 }
        return page
    }

    @Test
    fun sliderStoresTheTextScaleAndTextsFollowIt() {
        val page = openTextSize()
        val slider = page.requireView().findViewById<SeekBar>(R.id.textSlider)
        val body = page.requireView().findViewById<RepTextView>(R.id.body)
        // The text size is read before any change, to serve as the base for the 1.5 multiplier
        // checked later.
        val unscaled = body.textSize
        assertEquals(23, slider.progress)

        // Progress 100 is the slider's end and gives the largest size, 1.5; setting progress in
        // code runs the same listener a drag would.
        slider.progress = 100
        assertEquals(1.5f, RepApplication.instance.textScale)
        assertEquals(1.5f, PreferencesManager.getFontScale(RuntimeEnvironment.getApplication()))
        // The text views follow the new scale only after app time advances, so the size is read
        // after one second.
        AppHost.advance(1000)
        assertEquals(unscaled * 1.5f, body.textSize, 0.01f)
    }

    @Test
    fun sliderSnapsToTheNearestConfiguredSize() {
        val slider = openTextSize().requireView().findViewById<SeekBar>(R.id.textSlider)
        // Progress 40 is not itself a configured size; the assertion shows it snaps to 1.15, and
        // progress 0 gives the smallest size, 0.85.
        slider.progress = 40
        assertEquals(1.15f, RepApplication.instance.textScale)
        slider.progress = 0
        assertEquals(0.85f, RepApplication.instance.textScale)
    }
}
