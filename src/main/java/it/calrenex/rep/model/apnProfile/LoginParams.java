/*
 * Serializable holder of public app and device fields such as version, language and time zone;
 * nothing here sets them, so each is null until a caller assigns it.
 */
package it.calrenex.rep.model.apnProfile;

import java.io.Serializable;

public class LoginParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public String app_id;
    public String app_version;
    public String lang;
    public String time_zone;
    public String dev_type;
    public String os_version;
    public String idfa;
    public String dev_id;
    public String os_name;
    public String hash;
    public String connection_type;

}
