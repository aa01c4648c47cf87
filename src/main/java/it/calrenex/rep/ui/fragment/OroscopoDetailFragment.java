/*
 * Shows one horoscope sign from an RSS Item. The sign's title appears in the header and the body,
 * its HTML description is rendered as styled text, and six label/value rows list period, element,
 * quality, planet, colour and stone. getInstance puts the Item, and optionally a referrer URL,
 * into the arguments. onCreate reads them back and takes the horoscope service from remote config,
 * and onCreateView relies on mItem having been set there. Tracking fills the service's
 * TrackingIdTemplate with the sign title before it reports the page open.
 */
package it.calrenex.rep.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.calrenex.rep.R;
import it.calrenex.rep.model.remoteConfig.Service;
import it.calrenex.rep.model.rss.Item;
import it.calrenex.rep.persistence.PreferencesManager;
import it.calrenex.rep.tracking.WebTrekkUtils;
import it.calrenex.rep.ui.activity.BaseActivity;
import it.calrenex.rep.ui.fragment.base.BaseFragment;

public class OroscopoDetailFragment extends BaseFragment {

    /**
     * Argument key for the serialized Item that holds the sign's data.
     */
    public static final String ARG_SEGNO_ZODIACALE = "segno_zodiacale_detail";
    /**
     * Argument key for the optional referrer URL.
     */
    public static final String ARG_REFERRER_URL = "segno_zodiacale_url";

    /**
     * Read from the arguments in onCreate; onCreateView dereferences it, so the fragment has to be
     * built through getInstance.
     */
    Item mItem = null;
    /**
     * Set only by the two-argument getInstance; null otherwise.
     */
    String mReferrerUrl = null;

    /**
     * The Item goes in as a Serializable so it survives the fragment being recreated from its
     * arguments.
     */
    public static OroscopoDetailFragment getInstance(Item segno, String referrer){

        OroscopoDetailFragment fragment = new OroscopoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SEGNO_ZODIACALE, segno);
        args.putString(ARG_REFERRER_URL, referrer);
        fragment.setArguments(args);

        return fragment;
    }
    
    /**
     * Same as the two-argument form but without a referrer, so mReferrerUrl stays null.
     */
    public static OroscopoDetailFragment getInstance(Item segno){

        OroscopoDetailFragment fragment = new OroscopoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SEGNO_ZODIACALE, segno);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This service later supplies the TrackingIdTemplate that trackWithWebtrekk fills in.
        setService(PreferencesManager.Companion.getRemoteConfig(getContext()).getHoroscopeService());

        if(getArguments() != null){

            // Read here rather than in onCreateView so the fields exist before any view is built.
            mItem = (Item) getArguments().getSerializable(ARG_SEGNO_ZODIACALE);
            mReferrerUrl = getArguments().getString(ARG_REFERRER_URL);
        }

        setColorBar(ContextCompat.getColor(getContext(), R.color.r_bar));

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated without a parent; the fragment framework attaches the returned view.
        final View rootView = inflater.inflate(R.layout.fragment_detail_oroscopo, null);
        
        setHeaderTitle(mItem.title);
        TextView title = rootView.findViewById(R.id.title);
        title.setText(mItem.title);
        
        TextView summary = (TextView) rootView.findViewById(R.id.summary);
        // fromHtml turns the description's markup into styled spans instead of showing raw tags.
        summary.setText(Html.fromHtml(mItem.description));

        // Each info row reuses a sub-layout with the same label and value ids, so lookups are
        // scoped to the row; searching from rootView would always find the first row's label.
        LinearLayout periodo = rootView.findViewById(R.id.periodo);
        TextView label = (TextView) periodo.findViewById(R.id.label);
        label.setText(getString(R.string.period));
        TextView labelValue = (TextView) periodo.findViewById(R.id.value);
        labelValue.setText(mItem.periodo);

        LinearLayout elemento = rootView.findViewById(R.id.elemento);
        TextView elementoLabel = (TextView) elemento.findViewById(R.id.label);
        elementoLabel.setText(getString(R.string.element));
        TextView elementoLabelValue = (TextView) elemento.findViewById(R.id.value);
        elementoLabelValue.setText(mItem.elemento);

        LinearLayout qualita = rootView.findViewById(R.id.qualita);
        TextView qualitaLabel = (TextView) qualita.findViewById(R.id.label);
        qualitaLabel.setText(getString(R.string.quality));
        TextView qualitaLabelValue = (TextView) qualita.findViewById(R.id.value);
        qualitaLabelValue.setText(mItem.qualita);

        LinearLayout pianeta = rootView.findViewById(R.id.pianeta);
        TextView pianetaLabel = (TextView) pianeta.findViewById(R.id.label);
        pianetaLabel.setText(getString(R.string.planet));
        TextView pianetaLabelValue = (TextView) pianeta.findViewById(R.id.value);
        pianetaLabelValue.setText(mItem.pianeta);

        LinearLayout colore = rootView.findViewById(R.id.colore);
        TextView coloreLabel = (TextView) colore.findViewById(R.id.label);
        coloreLabel.setText(getString(R.string.color));
        TextView coloreLabelValue = (TextView) colore.findViewById(R.id.value);
        coloreLabelValue.setText(mItem.colore);

        LinearLayout pietra = rootView.findViewById(R.id.pietra);
        TextView pietraLabel = (TextView) pietra.findViewById(R.id.label);
        pietraLabel.setText(getString(R.string.stone));
        TextView pietraLabelValue = (TextView) pietra.findViewById(R.id.value);
        pietraLabelValue.setText(mItem.pietra);
        
        return rootView;
    }

    @Override
    public void trackWithWebtrekk() {

        // Falls back to the default origin when the host is not a BaseActivity.
        WebTrekkUtils.FromOrigin origin = WebTrekkUtils.FromOrigin.fromDefault;
        if (getActivity() instanceof BaseActivity) {
            // The origin is consumed and then reset, so the next tracked page does not report the
            // same origin.
            origin = ((BaseActivity)getActivity()).getFromOrigin();
            ((BaseActivity)getActivity()).resetFromOrigin();
        }

        // try to set tracking Id
        if(getService() != null && getService().getParams() != null && getService().getParams().get("TrackingIdTemplate") != null){

            // Tracking happens only when the service has this template; with template
            // "oroscopo.[sign]" and title "Ariete" the tracking id becomes "oroscopo.Ariete".
            String trackingIdTemplate = (String) getService().getParams().get("TrackingIdTemplate");
            // replace the [sign] placeholder with the sign title
            Service service = getService();
            // This changes the Service instance that getService returns, so the filled-in id stays
            // on it.
            service.setTrackingId(trackingIdTemplate.replace("[sign]", mItem.title));
            service.setTrackingPageType(WebTrekkUtils.DetailType.OtherDetail.getDetail());
            // The page open is reported under the fragment's section with the origin taken above.
            WebTrekkUtils.Companion.trackPageOpen(getContext(),
                    service, getInSection(), origin, null, null, null);
        }

    }

    @Override
    public boolean checkIsInPager() {
        // Reports this fragment as shown outside a pager.
        return false;
    }


}
