/*
 * Shows one Service as a tabbed pager of its subservices. A factory stores the Service in the
 * fragment's arguments, and onCreateView reads it back, picks a light or dark layout and a
 * tracking section, then waits for the remote configuration from PreferencesManager. Only when
 * that callback arrives while the fragment is attached does it build ServicePagerAdapter from the
 * config's subservices and link the ViewPager with the StyledTabLayout. StoryboardResolverUtils
 * builds each page fragment from a subservice and the same config.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.StyledTabLayout
import it.calrenex.rep.utils.StoryboardResolverUtils

class SectionGroupFragment : BaseFragment() {
    companion object {
        val SERVICE_KEY= "service_key"
        /**
         * Stores the service as Serializable under SERVICE_KEY, creating the arguments bundle
         * first when none is set, so onCreateView can read it back from there.
         */
        fun getInstance(service:Service):SectionGroupFragment {
            val fragment=SectionGroupFragment()
            if(fragment.arguments == null) fragment.arguments = Bundle()
            fragment.arguments!!.putSerializable(SERVICE_KEY, service)
            return fragment
        }
    }
    var remoteConfig: RemoteConfig?= null
    private var pagerAdapter:ServicePagerAdapter?=null

    /**
     * Page i maps to services[i] for both its fragment and its tab title, so the page count is the
     * list size.
     */
    class ServicePagerAdapter(fm: FragmentManager, private val remoteConfig: RemoteConfig?, private val services:List<Service>) : FragmentPagerAdapter(fm){

        override fun getItem(position: Int): Fragment {
            // When the resolver returns no fragment, a plain BaseFragment fills the page, so the
            // pager still has one entry per service.
            val f= StoryboardResolverUtils.resolveFragmentForStoryboard(services[position], remoteConfig)
            if(f!= null) return f
            else return BaseFragment()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return services[position].name
        }

        override fun getCount(): Int {
            return services.size
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)


        val arguments = arguments
        if(arguments != null && arguments.containsKey(SERVICE_KEY)){
            this.service = arguments.getSerializable(SERVICE_KEY) as Service

        }


        val rootView: View
        // Comparing with true treats a null darkLayout like false, which selects the light layout.
        if(service != null && (service!!.darkLayout == true))
            rootView= inflater.inflate(R.layout.fragment_section_group_dark, null)
        else rootView= inflater.inflate(R.layout.fragment_section_group, null)

        this.inSection=  if(service!= null && service!!.darkLayout == true) WebTrekkUtils.Section.RTv else WebTrekkUtils.Section.Rit

        setHeaderTitle(service?.name);

        context?.let {
            PreferencesManager.getRemoteConfig(it){ remoteConfig ->
                if(attached){
                    this.remoteConfig=remoteConfig
                    pagerAdapter= ServicePagerAdapter(childFragmentManager, this.remoteConfig, remoteConfig.getSubservicesForService(service!!))



                    // Swiping the pager moves the selection in the tab strip to match.
                    rootView.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(rootView.findViewById<StyledTabLayout>(R.id.tabStrip)))
                    // update the pager when a tab is selected
                    rootView.findViewById<StyledTabLayout>(R.id.tabStrip).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabReselected(tab: TabLayout.Tab) {

                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {

                        }

                        override fun onTabSelected(tab: TabLayout.Tab) {
                            rootView.findViewById<ViewPager>(R.id.viewPager).currentItem = tab.position

                            // The tag follows FragmentPagerAdapter's naming: "android:switcher:",
                            // then the pager id, then the position. This finds the page fragment
                            // for the newly selected tab, and a BaseFragment found there is told
                            // it is now visible.
                            var fragment= childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${requireView().findViewById<ViewPager>(R.id.viewPager).currentItem}")
                            if(fragment is BaseFragment) fragment.isVisibleInPager()

                        }
                    })

                    // set tabs to be able to change page
                    rootView.findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
                    // This runs after the adapter is set, so the tab strip builds one tab per
                    // page, each titled by getPageTitle.
                    rootView.findViewById<StyledTabLayout>(R.id.tabStrip).setupWithViewPager( rootView.findViewById<ViewPager>(R.id.viewPager))

                }
            }
        }


        return rootView
    }

}
