/*
 * Holds labels and a helper used when reporting content. AnswersContentType and SearchType name
 * kinds of content and search. convertIdInSluggedId limits an id to at most 100 characters and
 * never returns null.
 */
package it.calrenex.rep.tracking;

import android.text.TextUtils;

public class AnswersUtils {


    private static final String CONTENT_CATEGORY = "content_category";
    private static final String AnswersProductDescription = "Subscription";
    private static final String ORIGIN_ID = "origin_id";
    private static final String PROFILE_ID = "profile_id";
    private static final String TYPE = "type";

    public enum ShareMethod {
        Facebook
    }

    /**
     * Each constant carries a readable label that toString returns instead of the constant name.
     * For example, LIVE_FEED prints as "live feed" and EMBEDDED_HTML as "embedded HTML".
     */
    public enum AnswersContentType {
        ARTICLE("article"),
        LIVE_FEED("live feed"),
        PHOTO_GALLERY("photo gallery"),
        MOVIE("movie"),
        BREAKING("breaking"),
        SPORTS_FEED("sports feed"),
        EMBEDDED_PHOTO("embedded photo"),
        EMBEDDED_HTML("embedded HTML"),
        OTHER("other"),
        INFOGRAPHOCS("infographics");

        private final String name;

        AnswersContentType(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public enum SearchType {

        topic,
        protagonist,
        search,
        none
    }


    /**
     * Null or empty input becomes the empty string, so the length check below never sees null. A
     * 150-character id comes back as its first 100 characters. An id of 100 characters or fewer is
     * returned unchanged.
     */
    public static String convertIdInSluggedId(String id) {
        if(TextUtils.isEmpty(id)){
            id ="";
        }
        if (id.length() > 100) {
            return id.substring(0, 100);
        }
        return id;
    }

    public static void logShare(ShareMethod shareMethod, String shareContentId, AnswersContentType contentType, String titleArticle) {
    }

    public static void logLogin() {
    }

    public static void logContentView(String contentName, AnswersContentType contentType, String isReportage, String isPremium) {
    }

    public static void logListContentView(String sectionName, String sectionPath, String sectionType) {
    }

    public static void logSearch(String query, SearchType typeValue) {
    }

    public static void logAddToCart(String id, String itemName, String itemCategory, String itemType, String currencyType, String totalPrice, Boolean isSuccessfull){
    }

    public static void logSignUp(String sourceAction){
    }

}
