/*
 * Shows a dialog that previews an article (title, summary, today's date and body) above a slider
 * that sets the app-wide text scale. newInstance stores a Service in the arguments, and onCreate
 * reads it back so the Service's "body" param can replace the placeholder body. The slider is
 * wired only once the remote config supplies articleTextSizes. Its 0–100 progress maps linearly
 * onto the span between the smallest and largest allowed size. Each move writes the nearest
 * allowed size to RepApplication.instance.textScale, which RepTextView instances read on their
 * next one-second poll.
 */
package it.calrenex.rep.ui.fragment.profile

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.Utils
import java.util.Date

class TextSizeFragment : BaseDialogFragment() {

    companion object {
        val SERVICE_KEY = "service_key"

        /**
         * The Service is put in the bundle under SERVICE_KEY, and onCreate reads it from there.
         */
        fun newInstance(service: Service): TextSizeFragment {
            val fragment = TextSizeFragment()
            val bundle = Bundle()
            bundle.putSerializable(SERVICE_KEY, service)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DialogWhenLarge)
        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                // The Service is read only when the key is present, so a fragment created without
                // newInstance keeps service unchanged.
                service = it.getSerializable(SERVICE_KEY) as Service
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Throws a NullPointerException when the dialog has no window, before any view is
        // inflated.
        val window = dialog?.window ?: throw NullPointerException()
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.fragment_textsize, null)

        // Without a context, the inflated view is returned with no preview text and no slider
        // listener.
        context?.let { context ->

            view.findViewById<RepTextView>(R.id.title).text = activity?.getString(R.string.textsize_title)
            view.findViewById<RepTextView>(R.id.summary).text = activity?.getString(R.string.textsize_summary)
            view.findViewById<RepTextView>(R.id.author).visibility = View.GONE
            view.findViewById<RepTextView>(R.id.date).text = ArticleFragment.sdf.format(Date())
            // This is placeholder text; the Service's "body" param replaces it when that param is
            // a String.
            view.findViewById<RepTextView>(R.id.body).text = getString(R.string.lorem_ipsum)
            view.findViewById<RepTextView>(R.id.body).isLinksClickable = true
            view.findViewById<RepTextView>(R.id.body).movementMethod = LinkMovementMethod.getInstance()
            view.findViewById<RepTextView>(R.id.body).isFocusable = false
            view.findViewById<RepTextView>(R.id.body).typeface = ResourcesCompat.getFont(context, R.font.lato_regular)
            (service?.params?.get("body") as? String)?.let { view.findViewById<RepTextView>(R.id.body).text = it }


            // If the config has no articleTextSizes, the slider keeps its layout progress and gets
            // no listener.
            PreferencesManager.getRemoteConfig(context) {

                // Example: with sizes from 0.8 to 1.4, range is 0.6, and a current textScale of
                // 1.1 places the thumb at (1.1 - 0.8) / 0.6 * 100 = 50.
                it.config.articleTextSizes?.let { it1 ->
                    val range = (it1.max()!! - it1.min()!!).toFloat()

                    // Lo slider va da 0 a 100 sull'intervallo tra la dimensione minima e massima
                    view.findViewById<SeekBar>(R.id.textSlider).progress = ((RepApplication.instance.textScale - it1.min()!!) / range * 100).toInt()

                    view.findViewById<SeekBar>(R.id.textSlider).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // This inverts the mapping: with range 0.6, progress 50 gives 50 * 0.6
                            // / 100 + 0.8 = 1.1, which is then snapped to the closest allowed
                            // size.
                            var textSize = (progress * range / 100 + it1.min()!!).toFloat()
                            RepApplication.instance.textScale = Utils.findClosestValue(it1, textSize.toDouble()).toFloat()
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}

                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                }
            }
        }

        return view
    }
}
