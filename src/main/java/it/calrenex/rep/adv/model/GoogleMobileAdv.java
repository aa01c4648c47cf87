/*
 * Holds an ad unit id and size strings read by Gson and turns them into a Google publisher ad
 * view. composeAdView builds the view from getAdUnit and getAvailableSizes, adds it to the
 * caller's container and starts loading. It keeps the ad hidden or collapsed until its AdListener
 * reports success or failure to the optional AdvLoadListener.
 */
package it.calrenex.rep.adv.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.annotations.SerializedName;

import it.calrenex.rep.R;
import it.calrenex.rep.utils.AdvUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class GoogleMobileAdv implements Serializable {

    public enum Sections {
        video,
        rep,
        rit,
        fotogallerie
    }

    public interface AdvLoadListener {
        void onAdvLoaded(Boolean isLoaded);
    }

    @SerializedName("ad-unit")
    private String adUnit;
    /**
     * Strings like "{320, 50}"; getAvailableSizes drops entries that don't parse.
     */
    private ArrayList<String> availableSizes;

    public String getAdUnit() {
        return adUnit;
    }

    /**
     * Null or empty input gives an empty array. Entries that can't be parsed are skipped, so the
     * result can be shorter than the list.
     */
    public AdSize[] getAvailableSizes() {
        AdSize[] sizes;
        if (availableSizes == null) return new AdSize[0];
        if (availableSizes.size() == 0) return new AdSize[0];
        ArrayList<AdSize> sizeArrayList = new ArrayList<>();
        for (String item : availableSizes) {
            AdSize size = convertStringToAdSize(item);
            if (null != size) {
                sizeArrayList.add(size);
            }
        }
        sizes = new AdSize[sizeArrayList.size()];
        for (int i = 0; i < sizeArrayList.size(); i++) {
            sizes[i] = sizeArrayList.get(i);
        }
        return sizes;
    }

    /**
     * Needs both braces and a comma: "{320, 50}" becomes "320, 50", splits into "320" and " 50",
     * and trims to a 320x50 size. A missing or non-numeric number throws inside the try and yields
     * null.
     */
    private static AdSize convertStringToAdSize(String sizeStr) {
        // get rid of not needed brackets
        /*{1, 1}*/
        if (sizeStr.contains("{") && sizeStr.contains("}") && sizeStr.contains(",")) {
            sizeStr = sizeStr.replace("{", "").replace("}", "");
            String[] sizes = sizeStr.split(",");
            try {
                return new AdSize(Integer.parseInt(sizes[0].trim()), Integer.parseInt(sizes[1].trim()));
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public static void composeAdView(Context context, final ViewGroup container, GoogleMobileAdv model, String excludeList, final AdvLoadListener listener) {
        composeAdView(context, container, model, excludeList, false, false, listener);
    }

    public static void composeAdView(Context context, final ViewGroup container, GoogleMobileAdv model, String excludeList, final Boolean inDetail, final AdvLoadListener listener) {
        composeAdView(context, container, model, excludeList, false, inDetail, listener);
    }

    /**
     * moreMargin false adds vertical margins and wraps the height; true skips the margins and
     * fills the container's height. inDetail picks how the ad waits: hidden with GONE, or inside a
     * container shrunk to a height of 1.
     */
    public static void composeAdView(Context context, final ViewGroup container, GoogleMobileAdv model, String excludeList, Boolean moreMargin, final Boolean inDetail, final AdvLoadListener listener) {
        final PublisherAdView adView = new PublisherAdView(context);
        PublisherAdRequest adRequest = AdvUtils.Companion.getPublisherAdRequest(
                null,
                excludeList);

        adView.setAdUnitId(model.getAdUnit());
        adView.setAdSizes(model.getAvailableSizes());
        // Adding the view first gives it layout params from the container, which the margin and
        // size lines below read. The cast needs the container to supply MarginLayoutParams.
        container.addView(adView);
        adView.loadAd(adRequest);
        if (!moreMargin) {
            Integer marginSize = context.getResources().getDimensionPixelSize(R.dimen.padding_double);
            ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).setMargins(0, marginSize, 0, marginSize);
        }
        adView.setVisibility(View.VISIBLE);
        adView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().height = moreMargin ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Until a result arrives, detail mode hides the ad; otherwise the container is collapsed
        // to a height of 1.
        if (inDetail) adView.setVisibility(View.GONE);
        else container.getLayoutParams().height = 1;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (inDetail) adView.setVisibility(View.GONE);
                else container.getLayoutParams().height = 1;
                if (listener != null) listener.onAdvLoaded(false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Undoes the waiting state: shows the ad again or lets the container wrap it.
                if (inDetail) adView.setVisibility(View.VISIBLE);
                else container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (listener != null) listener.onAdvLoaded(true);
            }
        });
    }
}
