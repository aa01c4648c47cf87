/*
 * Holds one thumbnail of a Taboola entry, of which only the url is exposed.
 */
package it.calrenex.rep.tracking.taboola.model;

import java.io.Serializable;

public class TaboolaThumbnail implements Serializable {

    private String height;
    private String url;
    private String width;

    public String getUrl() {
        return url;
    }

}
