/*
 * Shows a web page inside a dialog fragment and wires its WebView through PaywallComposerUtils
 * together with a ProfileListener for close, login and logout callbacks. newInstance stores the
 * landing URL and an optional Service in the arguments, and onCreate reads them back. onCreateView
 * picks the URL to load: the saved URL after recreation, or the landing page otherwise. It then
 * hands the WebView to the composer and shows the colour bar only if that URL is recognised as a
 * paywall. onSaveInstanceState stores the WebView's current URL so a recreated dialog resumes
 * there, and goBackIfPossible lets the host route Back through the WebView history.
 */
package it.calrenex.rep.ui.fragment.profile;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.calrenex.rep.R;
import it.calrenex.rep.RepApplication;
import it.calrenex.rep.model.remoteConfig.Service;
import it.calrenex.rep.tracking.WebTrekkUtils;
import it.calrenex.rep.ui.activity.BaseActivity;
import it.calrenex.rep.utils.PaywallComposerUtils;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ProfiloWebFragment extends BaseDialogFragment {

	private ProgressBar mProgressBar;
	private WebView mWebView;
	private String mLandingPage;
	private String mFinalUrl;
	private ProfileListener listener;
	private String mSource;
	/**
	 * Placeholder in the tracking id; track swaps it for the tag of the last selected face.
	 */
	private static final String FACE_KEY = "${FACE}";

	public static final String LOADING_PAGE = "loadingPage";
	public static final String SOURCE = "source";
	public static final String SERVICE = "service";
	/**
	 * Bundle key for the URL that is saved and restored across recreation.
	 */
	public static final String URL_KEY = "last_url";

	private String lastUrl = null;

	public interface ProfileListener{

		void closePopup();
		void executeLogin();
		void executeLogout();
        void executeFacebookLogin(WebView webView, String url, String referrer);
		void executeGoogleLogin(WebView webView, String url, String referrer);
	}

	/**
	 * Must be called before onCreateView, which passes the listener to composePaywall; setting it
	 * later does not reach the composer.
	 */
	public void setProfileListener(ProfileListener listener){

		this.listener = listener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The WebView's live URL is preferred because the user may have navigated away from the
		// landing page; mFinalUrl is used when there is no WebView or no loaded page yet.
		lastUrl = (mWebView != null && mWebView.getUrl() != null) ? mWebView.getUrl() : mFinalUrl;
		outState.putString(URL_KEY, lastUrl);
		super.onSaveInstanceState(outState);
	}

	public static ProfiloWebFragment newInstance(String loadingPage, Service service){
	
		ProfiloWebFragment fragment = new ProfiloWebFragment();
		
		Bundle args = new Bundle();
		args.putString(LOADING_PAGE, loadingPage);
		if(service != null)
		args.putSerializable(SERVICE, service);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(savedInstanceState != null){

			String last_url = savedInstanceState.getString(URL_KEY);
			this.mFinalUrl = last_url;
			// onActivityCreated runs after onCreateView, so mWebView already exists here and
			// reloads the saved page.
			mWebView.loadUrl(last_url);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The DialogWhenLarge theme shows the fragment as a dialog on large screens and
		// full-screen elsewhere.
		setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_DialogWhenLarge);
		
		if(getArguments() != null){

			// Each argument is read only if present, since newInstance omits SERVICE when it is
			// given null.
			if(getArguments().containsKey(LOADING_PAGE))
			mLandingPage = getArguments().getString(LOADING_PAGE);
			if(getArguments().containsKey(SERVICE))
			setService((Service)getArguments().getSerializable(SERVICE));
		}
	}

	@Override
	public void track(BaseActivity baseActivity) {

		//replace the "FACE" string with the right name
		if(getService() != null && !TextUtils.isEmpty(getService().getTrackingId())){

            // For example, tracking id "profilo.${FACE}" with face tag "home" becomes
            // "profilo.home"; the Service is updated in place.
            String newTrackingService = getService().getTrackingId().replace(FACE_KEY,RepApplication.Companion.getInstance().getLastSelectedFace().getTag());

            Service service = getService();
            service.setTrackingId(newTrackingService);

            HashMap<String, String> trackingParams = new HashMap<>();
            if(getService() != null && !TextUtils.isEmpty(getService().getTrackingId())){

                // Ids starting with "app." are sent as actions from the menu; any other id is sent
                // as a page open in the Cubo section, tagged with ck7.
                if(getService().getTrackingId().startsWith("app.")){

                    WebTrekkUtils.Companion.trackAction(baseActivity, getService().getTrackingId(),
                            WebTrekkUtils.Companion.getBasePrefix(baseActivity),WebTrekkUtils.FromOrigin.fromMenu, new HashMap<>());

                }else{

                    trackingParams.put("ck7", WebTrekkUtils.ActionEvent.app_abbonati.name());
                    service.setTrackingParams(trackingParams);
                    // The host's origin is used for this page and then reset so it is not reused.
                    WebTrekkUtils.Companion.trackPageOpen(baseActivity, getService(), WebTrekkUtils.Section.Cubo,
                            ((BaseActivity)baseActivity).getFromOrigin(), null, null, null);

                    ((BaseActivity)baseActivity).resetFromOrigin();
                }
            }
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Colour 0 makes the dialog window background fully transparent.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View view = inflater.inflate(R.layout.fragment_detail_web, null);

		// hide some views with footer
		view.findViewById(R.id.buttonAccountMain).setVisibility(View.INVISIBLE);
		// The colour bar starts hidden and is made visible only if checkIsPaywall reports the URL
		// as a paywall.
		view.findViewById(R.id.buttonRepMain).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.colorbar).setVisibility(View.INVISIBLE);

		if(getService() != null){
			
			TextView titleHeader = (TextView) view.findViewById(R.id.titleHeaderMain);
			titleHeader.setText(getService().getName());
			View colorBar = view.findViewById(R.id.colorbar);
			// With a service, the header shows its name and the bar gets its colour, but the bar
			// stays invisible.
			colorBar.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.rep_bar));
		}
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mWebView = (WebView) view.findViewById(R.id.web_view);

		// After recreation the saved URL takes the place of the landing page, so the composer
		// starts from where the user was.
		if(savedInstanceState != null){
			mFinalUrl = savedInstanceState.getString(URL_KEY);
		}else
			mFinalUrl = buildUrl();
		PaywallComposerUtils.Companion.composePaywall(getActivity(), mWebView, mProgressBar, mFinalUrl, listener);

		// The callback sees this fragment's root view, so it can reveal the bar once the check
		// answers.
		PaywallComposerUtils.Companion.checkIsPaywall(getActivity(), mFinalUrl, new Function1<Boolean, Unit>() {
			@Override
			public Unit invoke(Boolean aBoolean) {
				if(aBoolean) {
					View colorBar = view.findViewById(R.id.colorbar);
					colorBar.setVisibility(View.VISIBLE);
				}

				// Returning null completes the Kotlin Unit-returning callback from Java.
				return null;
			}
		});

		return view;
	}
	
	private String buildUrl(){
		
		// The URL loaded is the landing page unchanged.
		String finalUrl = mLandingPage;


		return finalUrl;
	}
	
	/**
	 * Needs onCreateView to have run, since it reads mWebView; true means a page was popped, and
	 * false tells the host to handle Back itself.
	 */
	public boolean goBackIfPossible(){
		
		if(mWebView.canGoBack()){
			
			mWebView.goBack();
			return true;
		}else{

			return false;
		}
	}
}
