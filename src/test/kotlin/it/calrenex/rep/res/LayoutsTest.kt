/*
 * Inflates every layout file under the project's res/layout in a context themed with AppTheme.
 * Each failure is collected as the layout name with its exception, so one run reports every broken
 * layout. Layout ids come from R.layout by reflection on the file names.
 */
package it.calrenex.rep.res

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import java.io.File
import it.calrenex.rep.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RepTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflatesInTheAppTheme() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        // The app's own layouts, as the project's res/ holds them (R also names the libraries' layouts)
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        val failures = names.mapNotNull { name ->
            try {
                // A parent is passed so that layout params resolve, and attachToRoot is false so
                // nothing is added to it.
                inflater.inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(context), false)
                null
            } catch (e: Exception) {
                "$name: $e"
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
        // Keeps the check from passing when too few files are found, for instance with an empty
        // directory.
        assertTrue(names.size > 100)
    }
}
