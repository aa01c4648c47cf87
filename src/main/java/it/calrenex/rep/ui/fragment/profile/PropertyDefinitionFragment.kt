/*
 * Dialog that shows one profile property described by a Service. Its params map can supply a
 * title, a value, a description title and a description message, and each is copied into its own
 * text view only when its key is present. The value first passes through
 * AuthInterceptor.replaceAuthParamsInUrl with the host activity and the logged-in user. The header
 * shows the service name, while the account button, rep button and color bar are hidden. As in the
 * purchase dialog, newInstance puts the service in arguments, onCreate restores it, and the base
 * class tracks it after the view is created.
 */
package it.calrenex.rep.ui.fragment.profile

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.ui.widget.RepTextView

class PropertyDefinitionFragment : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DialogWhenLarge)
        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                // Throws if the stored value is not a Service; newInstance always stores one.
                service = it.getSerializable(SERVICE_KEY) as Service
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Same transparent background as the purchase dialog, and the same throw when no dialog
        // window exists.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) ?: throw NullPointerException()
        val view = inflater.inflate(R.layout.fragment_property_definition, null)
        if (service != null) {
            service?.let {
                if (null != service!!.params) {
                    val param = service!!.params!!
                    if (param.containsKey(PROPERTY_TITLE_KEY)) {
                        val tv = view.findViewById<RepTextView>(R.id.title)
                        // toString runs on whatever value is mapped, so a present key with a null
                        // value shows the text "null", and a Double 3 shows as "3.0".
                        tv.text = param[PROPERTY_TITLE_KEY].toString()
                    }
                    if (param.containsKey(PROPERTY_VALUE_KEY)) {
                        // The value stays unset when the fragment is detached, since the activity
                        // is passed to the replacement.
                        activity?.let {
                            val tv = view.findViewById<RepTextView>(R.id.value)
                            tv.text = AuthInterceptor.replaceAuthParamsInUrl(it, param[PROPERTY_VALUE_KEY].toString(), RepApplication.instance.loggedInUser)
                        }
                    }
                    if (param.containsKey(PROPERTY_DESCRIPTION_TITLE_KEY)) {
                        val tv = view.findViewById<RepTextView>(R.id.descriptionTitle)
                        tv.text = param[PROPERTY_DESCRIPTION_TITLE_KEY].toString()
                    }
                    if (param.containsKey(PROPERTY_DESCRIPTION_VALUE_KEY)) {
                        val tv = view.findViewById<RepTextView>(R.id.descriptionValue)
                        tv.text = param[PROPERTY_DESCRIPTION_VALUE_KEY].toString()
                    }
                }
            }
        }
        // These header views are set even when service is null, in which case the title text is
        // set to null.
        val titleHeaderMain = view.findViewById<RepTextView>(R.id.titleHeaderMain)
        titleHeaderMain.text = service?.name
        val buttonAccountMain = view.findViewById<ImageView>(R.id.buttonAccountMain)
        // INVISIBLE rather than GONE keeps the hidden views' space in the header, so the title
        // keeps its position.
        buttonAccountMain.visibility = View.INVISIBLE
        val buttonRepMain = view.findViewById<ImageView>(R.id.buttonRepMain)
        buttonRepMain.visibility = View.INVISIBLE
        val colorbar = view.findViewById<View>(R.id.colorbar)
        colorbar.visibility = View.INVISIBLE

        return view
    }

    companion object {
        val SERVICE_KEY = "service_key"
        val PROPERTY_TITLE_KEY = "title"
        val PROPERTY_VALUE_KEY = "value"
        val PROPERTY_DESCRIPTION_TITLE_KEY = "descriptionTitle"
        /**
         * The description value is read from the "descriptionMessage" key.
         */
        val PROPERTY_DESCRIPTION_VALUE_KEY = "descriptionMessage"

        /**
         * Use this instead of the constructor so the service survives fragment recreation through
         * the arguments Bundle.
         */
        fun newInstance(service: Service): PropertyDefinitionFragment {
            val fragment = PropertyDefinitionFragment()
            val extras = Bundle()
            extras.putSerializable(SERVICE_KEY, service)
            fragment.arguments = extras
            return fragment
        }
    }
}
