/*
 * Holds four string settings that Gson fills from a JSON object, matching each JSON key named in
 * SerializedName to its field. The getters return the values as read, so a key absent from the
 * JSON yields null.
 */
package it.calrenex.rep.model.remoteConfig;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KruxConfig implements Serializable {

    @SerializedName("KruxAPIKey")
    private String key;

    @SerializedName("KruxApplicationName")
    private String kruxAppName;

    @SerializedName("ReferrerMappingURL")
    private String mappingUrl;

    @SerializedName("KruxPublisherId")
    private String kruxPublisherId;

    public String getKey() {
        return key;
    }

    public String getKruxAppName() {
        return kruxAppName;
    }

    public String getMappingUrl() {
        return mappingUrl;
    }

    public String getKruxPublisherId() {
        return kruxPublisherId;
    }
}
