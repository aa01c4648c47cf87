/*
 * Holds one recommendation entry as read from a Taboola response, which TaboolaResponse turns into
 * feed articles. Most getters return raw strings. getType and getOrigin map strings to enums, and
 * three getters each pull one query parameter out of url.
 */
package it.calrenex.rep.tracking.taboola.model;

import android.text.TextUtils;

import it.calrenex.rep.model.related.RelatedType;
import it.calrenex.rep.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class TaboolaArticle implements Serializable{

    private String created;
    private String origin;
    private String url;
    private String duration;
    private String id;
    private String view;
    private String type;
    private String name;
    private ArrayList<TaboolaThumbnail> thumbnail;
    private String branding;

    private static final String TYPE_ARTICLE = "text";
    private static final String TYPE_VIDEO = "video";

    /**
     * Maps "text" to article and "video" to video; an empty, null or any other value yields null,
     * so callers must handle a missing type.
     */
    public RelatedType getType() {
        if(TextUtils.isEmpty(type))
            return null;
        if(type.equals(TYPE_ARTICLE))
            return RelatedType.article;
        if(type.equals(TYPE_VIDEO))
            return RelatedType.video;

        return null;
    }

    public String getName() {
        return name;
    }

    public String getCreated() {
        return created;
    }

    public String getDuration() {
        return duration;
    }

    public String getView() { return view;}

    public String getId() {
        return id;
    }

    /**
     * Upper-cases origin before Enum.valueOf, so "sponsored" gives SPONSORED; a null origin throws
     * NullPointerException and any other name throws IllegalArgumentException.
     */
    public OriginType getOrigin() {
        return OriginType.valueOf(origin.toUpperCase());
    }

    /**
     * Like getContentUrl and getRedirectUrl, this parses the query parameters of url and returns
     * the one under its key, here response.session; it returns null when url is null or empty.
     */
    public String getSessionTocken() {

        if(TextUtils.isEmpty(url))
            return null;

        return (String) Utils.Companion.getUrlParameters(url).get("response.session");
    }

    public String getContentUrl() {

        if(TextUtils.isEmpty(url))
            return null;

        return (String) Utils.Companion.getUrlParameters(url).get("url");
    }

    public String getRedirectUrl() {
        if(TextUtils.isEmpty(url))
            return null;

        return (String) Utils.Companion.getUrlParameters(url).get("redir");
    }

    public String getUrl() {
        return url;
    }

    public String getBranding() {
        return branding;
    }

    public ArrayList<TaboolaThumbnail> getThumbnail() {
        return thumbnail;
    }

    public enum OriginType {
        ORGANIC,
        SPONSORED;
    }
}
