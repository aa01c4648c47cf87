/*
 * Builds a Bundle of user attributes for audience tracking. It reads the logged-in profile and a
 * hashed form of the login id. Flags go in as "YES" or "NO" strings. The public constants give
 * fixed page-type and app-open labels to callers. getUserAttributes returns null when nobody is
 * logged in, so callers must handle a missing Bundle.
 */
package it.calrenex.rep.tracking;

import android.os.Bundle;
import android.text.TextUtils;

import it.calrenex.rep.RepApplication;
import it.calrenex.rep.model.apnProfile.LoginParams;
import it.calrenex.rep.model.apnProfile.UserProfile;
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices;

public class KruxUtils {


    /**
     * Always sent as the wt_logged_service value in getUserAttributes.
     */
    public static final String BASE = "calrenex.it";
    public static final String PageTypeHome = "homepage";
    public static final String PageTypeHomePage = "homepage_sezione";
    public static final String PageTypeHomePageLista = "homepage_sezione_lista";
    public static final String PREMIUM = "premium";
    public static final String PageDettaglioArticoloBreve = "dettaglio_articolo_breve";
    public static final String PageDettaglioArticolo = "dettaglio_articolo";
    public static final String PageDettaglioArticoloPremium = "dettaglio_articolo_carta";
    public static final String PageDettaglioVideo = "dettaglio_video";
    public static final String PageDettaglioDiretta = "dettaglio_diretta";
    public static final String PageDettaglioFotogallery = "dettaglio_foto_index";
    public static final String PageDettaglioFoto = "dettaglio_foto";
    public static final String PageDettaglioTabelle = "dettaglio_tabelle";
    public static final String PageDettaglioAltro = "dettaglio_altro";
    public static final String PageListaRicerca = "lista_ricerca";
    public static final String PageListaTag = "lista_tag";
    public static final String appResume = "resume_app";
    public static final String appOpen = "open_app";
    public static final String appResumeFromPush = "push_resume_app";
    public static final String appOpenFormPush = "push_open_app";

    private static final String KruxKeyIsLoggedIn = "loggedin";
    private static final String KruxKeyIsPremiumUser = "app_premium_user";
    private static final String KruxKeyIsPremiumDevice = "app_premium_device";
    private static final String KruxKeyService = "wt_logged_service";
    private static final String KruxKeyUser = "wt_logged_user";
    private static final String KruxKeySectionPath = "wt_map_tree";
    private static final String KruxKeyPageType = "pagetype";
    private static final String KruxKeyAppOpenType = "app_open";
    private static final String KruxKeyAppSectionPath = "app_tree";
    private static final String KruxKeyKeywords = "keywords";

    private static final String KruxKeyPublicationDay = "day";
    private static final String KruxKeyPublicationMonth = "month";
    private static final String KruxKeyPublicationYear = "year";
    private static final String KruxHashedId = "hashed_id";


    /**
     * Each scope keeps a label in srcString. The field is package-visible and has no accessor.
     */
    public enum Scope {
        WEBCOMPATIBLE("digitale"),
        APPSPECIFIC("cartaceo");

        String srcString;

        Scope(String src) {
            this.srcString = src;
        }
    }


    public KruxUtils() {
    }

    public static Bundle getUserAttributes() {
        LoginParams loginParams = new LoginParams();
        // The idfa field of the login parameters is the raw id. It is hashed below only when it is
        // non-empty, so idfa stays "" otherwise.
        String userHashCode = ApnGatewayServices.Companion.getLoginMapParams(RepApplication.Companion.getInstance(), loginParams).idfa;
        String idfa = "";
        if (!TextUtils.isEmpty(userHashCode)) {
            idfa = ApnGatewayServices.Companion.getCalrenexHashCode(userHashCode);
        }
        // The hash has already been computed by this point, even when the method goes on to return
        // null for a missing user.
        UserProfile userProfile = RepApplication.Companion.getInstance().getLoggedInUser();

        if (userProfile != null) {
            Bundle customData = new Bundle();
            // A user object whose inner profile is null counts as not logged in. It gets "NO" here
            // and no wt_logged_user entry below.
            customData.putString(KruxKeyIsLoggedIn, stringFromBoolean(userProfile.getProfile() != null));
            customData.putString(KruxKeyIsPremiumUser, stringFromBoolean(userProfile.getAuthorization()));
            // Held at false, so app_premium_device is always "NO".
            Boolean isPremiumdevice = false;
            customData.putString(KruxKeyIsPremiumDevice, stringFromBoolean(isPremiumdevice));
            customData.putString(KruxKeyService, BASE);
            if (userProfile.getProfile() != null) {
                customData.putString(KruxKeyUser, userProfile.getProfile().getHashId());
            }
            // hashed_id appears in the Bundle only when a non-empty hash was produced. Readers
            // must allow for the key to be absent.
            if (!TextUtils.isEmpty(idfa)) {
                customData.putString(KruxHashedId, idfa);
            }
            return customData;
        }
        return null;
    }

    /**
     * null and false both give "NO", so the result cannot tell an unknown value from a negative
     * one.
     */
    public static String stringFromBoolean(Boolean value) {
        if (value == null) {
            return "NO";
        }
        return value ? "YES" : "NO";
    }
}
