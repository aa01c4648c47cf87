/*
 * Carries a section path and a scope, and rewrites the path into a tracking form. One leading
 * slash and one trailing slash are dropped. Then spaces become hyphens and the remaining slashes
 * become underscores.
 */
package it.calrenex.rep.tracking.krux.model;

import android.text.TextUtils;

import it.calrenex.rep.tracking.KruxUtils;

import java.io.Serializable;

public class KruxResponse implements Serializable{



    private String section;
    private KruxUtils.Scope scope;

    public String getSectionRawPath(){
        return section;
    }
    public String getSectionForSource() {
        if (TextUtils.isEmpty(section)) {
            return "";
        }else{
            String sectionName = this.getSectionTrackingPath();
            return sectionName;
        }
    }

    /**
     * Worked example: "/news/local news/" becomes "news/local news/", then "news/local news", then
     * "news_local-news". An empty or null section gives "".
     */
    public String getSectionTrackingPath(){
        String sectionName = getSectionFirstNormalization();
        if (sectionName.endsWith("/")){
            sectionName = sectionName.substring(0,sectionName.length()-1);
        }
        sectionName = sectionName.replace(" ", "-").replace("/", "_");
        return sectionName;

    }

    private String getSectionFirstNormalization(){
        if(TextUtils.isEmpty(section)){
            return "";
        }
        String sectionName = section;
        if(sectionName.startsWith("/")){
            sectionName = sectionName.substring(1, sectionName.length());
        }
        return sectionName;
    }

}
