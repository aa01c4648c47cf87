/*
 * Manages the shared screen header and page-open tracking for fragments. The setters only store a
 * title, a logo resource or a bar color. onStart applies them to the view along with the up caret,
 * rep and account buttons, and the colorBar of the service can override the stored color. Each
 * fragment tracks its page opening once, on one of two paths. Fragments hosted under a
 * MainFragment in a DetailActivity track through isVisibleInPager; all other fragments track in
 * onViewCreated. onCreateView makes a top-level fragment the current fragment of its
 * DetailActivity, and checkIsInPager reads that value back.
 */
package it.calrenex.rep.ui.fragment.base

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.activity.BasePaywallActivity
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.FaceTabFragment
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.widget.RepTextView

open class BaseFragment : Fragment() {

    /**
     * True from onAttach until onDetach; only this class and its subclasses can change it.
     */
    var attached: Boolean = false
        protected set
    /**
     * Supplies the colorBar that onStart reads. trackWithWebtrekk does nothing beyond setting
     * lastSelectedFace while this is null.
     */
    open var service: Service? = null

    /**
     * Zero means no color bar, and the bar view is then made INVISIBLE.
     */
    private var headerColor = 0

    private var title: String? = null

    /**
     * -1 means no logo: the header then shows the text title and hides the logo view.
     */
    private var logo = -1

    /**
     * Stored in RepApplication as lastSelectedFace and passed to the tracker on each
     * trackWithWebtrekk call.
     */
    var inSection: WebTrekkUtils.Section = WebTrekkUtils.Section.Rit

    /**
     * Tracks only when checkIsInPager is true; onViewCreated tracks only when it is false, so a
     * fragment never takes both paths for one check result.
     */
    open fun isVisibleInPager() {
        if (checkIsInPager())
            trackWithWebtrekk()
    }

    /**
     * Also false while detached (activity is null) or when the host is not a DetailActivity.
     */
    open fun checkIsInPager(): Boolean {
        val detailActivity = activity
        return if (detailActivity is DetailActivity) {
            detailActivity.fragment is MainFragment
        } else {
            false
        }
    }

    /**
     * Only stores the title; it appears at the next onStart or through updateTitle.
     */
    fun setHeaderTitle(title: String?) {
        this.title = title
    }

    /**
     * Applies the header at once, so the view must exist, or requireView throws
     * IllegalStateException. A logo takes priority: with logo set, the new title is stored but its
     * view stays GONE.
     */
    fun updateTitle(title: String?) {
        setHeaderTitle(title)

        if (logo != -1) {
            requireView().findViewById<ImageView>(R.id.logoHeaderMain).setImageResource(logo)

            if (requireView().findViewById<RepTextView>(R.id.titleHeaderMain) != null)
                requireView().findViewById<RepTextView>(R.id.titleHeaderMain)
                    .setVisibility(View.GONE)


            if (requireView().findViewById<ImageView>(R.id.logoHeaderMain) != null)
                requireView().findViewById<ImageView>(R.id.logoHeaderMain)
                    .setVisibility(View.VISIBLE)
        } else {
            // The safe call skips the text when the layout has no title view.
            requireView().findViewById<RepTextView>(R.id.titleHeaderMain)?.setText(title)

            if (requireView().findViewById<RepTextView>(R.id.titleHeaderMain) != null)
                requireView().findViewById<RepTextView>(R.id.titleHeaderMain)
                    .setVisibility(View.VISIBLE)

            if (requireView().findViewById<ImageView>(R.id.logoHeaderMain) != null)
                requireView().findViewById<ImageView>(R.id.logoHeaderMain)
                    .setVisibility(View.GONE)
        }
    }

    /**
     * Only stores the resource id; it is shown at the next onStart or updateTitle.
     */
    fun setHeaderLogo(logo: Int) {
        this.logo = logo
    }

    /**
     * Applies at once when the view exists (else at the next onStart), and the next onStart replaces it if a service defines a colorBar.
     */
    fun setColorBar(color: Int) {
        headerColor = color

        // Zero hides the bar as INVISIBLE, so it keeps its layout space. The view?. checks make a
        // call before the view exists only store the color.
        if (color != 0) {
            if (view?.findViewById<View>(R.id.colorbar) != null)
                requireView().findViewById<View>(R.id.colorbar).visibility = View.VISIBLE


            if (view?.findViewById<View>(R.id.colorbar) != null)
                requireView().findViewById<View>(R.id.colorbar).setBackgroundColor(headerColor)
        } else {
            if (view?.findViewById<View>(R.id.colorbar) != null)
                requireView().findViewById<View>(R.id.colorbar).visibility = View.INVISIBLE
        }

    }

    /**
     * A fragment without a view (the empty page SectionGroupFragment falls back to) has no header.
     */
    override fun onStart() {
        super.onStart()
        if (view == null) return
        val activity = activity
        if (activity != null) {
            if (activity is DetailActivity) {
                // A stack count below 1 means the bottom of the stack: the up caret is hidden and
                // the rep button shown; otherwise the opposite.
                if (activity.stackCount < 1) {
                    if (requireView().findViewById<ImageView>(R.id.upCaret) != null)
                        requireView().findViewById<ImageView>(R.id.upCaret)
                            .setVisibility(View.GONE)

                    if (requireView().findViewById<ImageView>(R.id.buttonRepMain) != null)
                        requireView().findViewById<ImageView>(R.id.buttonRepMain)
                            .setVisibility(View.VISIBLE)
                } else {
                    if (requireView().findViewById<ImageView>(R.id.upCaret) != null)
                        requireView().findViewById<ImageView>(R.id.upCaret)
                            .setVisibility(View.VISIBLE)

                    if (requireView().findViewById<ImageView>(R.id.buttonRepMain) != null)
                        requireView().findViewById<ImageView>(R.id.buttonRepMain)
                            .setVisibility(View.GONE)
                }
            }
        }

        if (requireView().findViewById<ImageView>(R.id.buttonAccountMain) != null)
            requireView().findViewById<ImageView>(R.id.buttonAccountMain)
                .setOnClickListener(View.OnClickListener {
                    // Tags the host activity's intent with fromAppHeader before the user menu
                    // opens.
                    if (this@BaseFragment.activity != null)
                        if (this@BaseFragment.activity!!.intent != null)
                            this@BaseFragment.activity!!.intent!!
                                .putExtra("from_key", WebTrekkUtils.FromOrigin.fromAppHeader)

                    showUserMenu()
                })

        // At the bottom of the stack open the main screen, otherwise go back
        if (requireView().findViewById<ImageView>(R.id.upCaret) != null)
            requireView().findViewById<ImageView>(R.id.upCaret)
                .setOnClickListener(View.OnClickListener {
                    this@BaseFragment.activity?.also {
                        if (it is DetailActivity) {
                            if (it.stackCount < 1) {
                                // At the bottom of the stack there is nothing to go back to, so a
                                // new DetailActivity opens on a fresh MainFragment.
                                val intent = DetailActivity.composeMainDetailsExtra(
                                    MainFragment.getInstance(), it
                                )
                                intent.putExtra("from_key", WebTrekkUtils.FromOrigin.fromAppHeader)
                                this@BaseFragment.startActivity(intent)
                            } else {
                                this@BaseFragment.activity?.onBackPressed()
                            }
                        } else {
                            it.onBackPressed()
                        }
                    }
                })

        if (requireView().findViewById<ImageView>(R.id.buttonRepMain) != null)
            requireView().findViewById<ImageView>(R.id.buttonRepMain)
                .setOnClickListener {
                    if (this@BaseFragment.activity != null)
                        if (this@BaseFragment.activity!!.intent != null)
                            this@BaseFragment.activity!!.intent!!
                                .putExtra("from_key", WebTrekkUtils.FromOrigin.fromAppHeader)

                    showFacesSelector()
                }

        // Same logic as updateTitle. Values set through setHeaderTitle or setHeaderLogo before the
        // view existed take effect here.
        if (logo != -1) {
            requireView().findViewById<ImageView>(R.id.logoHeaderMain).setImageResource(logo)

            if (requireView().findViewById<RepTextView>(R.id.titleHeaderMain) != null)
                requireView().findViewById<RepTextView>(R.id.titleHeaderMain)
                    .setVisibility(View.GONE)


            if (requireView().findViewById<ImageView>(R.id.logoHeaderMain) != null)
                requireView().findViewById<ImageView>(R.id.logoHeaderMain)
                    .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<RepTextView>(R.id.titleHeaderMain)?.setText(title)

            if (requireView().findViewById<RepTextView>(R.id.titleHeaderMain) != null)
                requireView().findViewById<RepTextView>(R.id.titleHeaderMain)
                    .setVisibility(View.VISIBLE)

            if (requireView().findViewById<ImageView>(R.id.logoHeaderMain) != null)
                requireView().findViewById<ImageView>(R.id.logoHeaderMain)
                    .setVisibility(View.GONE)
        }

        // Color precedence, from lowest to highest: the value from setColorBar, then this
        // fragment's service colorBar, then the parent FaceTabFragment's service colorBar.
        // Example: setColorBar(red) with service colorBar "#00FF00" gives a green bar.
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (service?.colorBar != null) {
            headerColor = Color.parseColor(service!!.colorBar)
        }

        if (parentFragment is FaceTabFragment) {
            val f = parentFragment as FaceTabFragment?

            if (f?.service?.colorBar != null) {
                headerColor = Color.parseColor(f.service!!.colorBar)
            }
        }

        if (headerColor != 0) {
            if (requireView().findViewById<View>(R.id.colorbar) != null)
                requireView().findViewById<View>(R.id.colorbar).visibility = View.VISIBLE


            if (requireView().findViewById<View>(R.id.colorbar) != null)
                requireView().findViewById<View>(R.id.colorbar).setBackgroundColor(headerColor)
        } else {
            if (requireView().findViewById<View>(R.id.colorbar) != null)
                requireView().findViewById<View>(R.id.colorbar).visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing unless the host is a BasePaywallActivity; subclasses may override it.
     */
    open fun showUserMenu() {
        val activity = activity
        if (activity is BasePaywallActivity)
            activity.showUserMenu()
    }

    /**
     * Does nothing unless the host is a DetailActivity.
     */
    private fun showFacesSelector() {
        val activity = activity
        if (activity is DetailActivity)
            activity.showFacesSelector()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val detailActivity = activity

        if (detailActivity != null) {
            // Only a top-level fragment (no parent) becomes the activity's current fragment, so
            // child fragments in tabs or pagers never replace their host.
            if (detailActivity is DetailActivity) {
                if (parentFragment == null)
                    detailActivity.fragment = this
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fragment outside the MainFragment pager tracks as soon as its view exists.
        if (!checkIsInPager())
            trackWithWebtrekk()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attached = true
    }

    override fun onDetach() {
        super.onDetach()
        attached = false
    }

    /**
     * Empty hook for subclasses.
     */
    open fun showStoryboard(storyboard: Service.Storyboard) {

    }

    open fun trackWithWebtrekk() {
        // Set before the context and service checks, so it is updated even when no tracking
        // happens.
        RepApplication.instance.lastSelectedFace = inSection

        context?.also { context ->
            service?.also { service ->
                var origin = WebTrekkUtils.FromOrigin.fromDefault
                // The origin is read before getRemoteConfig is called and used inside its
                // callback.
                val ac = activity
                if (ac is BaseActivity)
                    origin = ac.fromOrigin
                PreferencesManager.getRemoteConfig(context) {
                    WebTrekkUtils.trackPageOpen(context, service, inSection, origin)
                    (this@BaseFragment.activity as? BaseActivity)?.resetFromOrigin()
                }
            }
        }

    }

    /**
     * Empty hook for subclasses.
     */
    open fun onBackPressed() {


    }
}
