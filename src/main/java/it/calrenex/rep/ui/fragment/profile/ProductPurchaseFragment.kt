/*
 * Dialog that offers one product for purchase, driven by a Service passed in its arguments.
 * newInstance stores the service in a Bundle, and onCreate reads it back into the inherited
 * service field. onCreateView then fills the title from params "body" and wires the buy button to
 * start billing for params "sku". Because service is set in onCreate, the base class's tracking in
 * onViewCreated reports it.
 */
package it.calrenex.rep.ui.fragment.profile

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.widget.RepTextView

class ProductPurchaseFragment : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DialogWhenLarge)
        arguments?.let {
            if (it.containsKey(SERVICE_KEY)) {
                // The cast throws if the stored value is not a Service; newInstance always stores
                // one under this key.
                service = it.getSerializable(SERVICE_KEY) as Service
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Makes the window background transparent; with no dialog or window the elvis operator
        // throws NullPointerException, so the fragment must run as a shown dialog.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) ?: throw NullPointerException()
        val view = inflater.inflate(R.layout.fragment_purchase, null)
        if (service != null) {
            if (null != service!!.params) {
                val `object` = service!!.params!!["body"]
                // A missing or non-string body leaves the title as the layout defines it.
                if (null != `object` && `object` is String) {
                    val param = `object` as String?
                    val title = view.findViewById<TextView>(R.id.title)
                    title.text = param
                }
            }
            if (null != service!!.params) {
                val `object` = service!!.params!!["sku"]
                // Without a string sku the buy button gets no click listener.
                if (null != `object` && `object` is String) {
                    val sku = `object` as String
                    val buyButton = view.findViewById<RepTextView>(R.id.buyButton)
                    buyButton.setOnClickListener {
                        // A click is ignored if the fragment is no longer attached to an activity.
                        activity?.let { RepApplication.instance.queryProductsToBill(it, sku) {} }
                    }
                }
            }
        }
        return view
    }

    companion object {
        val SERVICE_KEY = "service_key"

        /**
         * Passing the service through arguments lets it survive fragment recreation; Service must
         * be Serializable for putSerializable.
         */
        fun newInstance(service: Service): ProductPurchaseFragment {
            val fragment = ProductPurchaseFragment()
            val extras = Bundle()
            extras.putSerializable(SERVICE_KEY, service)
            fragment.arguments = extras
            return fragment
        }
    }
}
