/*
 * Extends the login fields with a token, an environment string and a map of extra push parameters,
 * all preset to empty values rather than null. initWithLoginParams builds one from an existing
 * LoginParams.
 */
package it.calrenex.rep.model.apnProfile;

import java.io.Serializable;
import java.util.HashMap;

public class RegisterParams extends LoginParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public String token = "";
    public String aps_environment = "";
    public HashMap<String, Object> push_params = new HashMap<>();

    /**
     * Copies every inherited field except idfa, which stays null; the new fields keep their empty
     * defaults. params must not be null.
     */
    public static RegisterParams initWithLoginParams(LoginParams params){
        RegisterParams registerModel = new RegisterParams();
        registerModel.app_id = params.app_id;
        registerModel.app_version = params.app_version;
        registerModel.lang = params.lang;
        registerModel.time_zone = params.time_zone;
        registerModel.dev_type = params.dev_type;
        registerModel.os_version = params.os_version;
        registerModel.dev_id = params.dev_id;
        registerModel.os_name = params.os_name;
        registerModel.hash = params.hash;
        registerModel.connection_type = params.connection_type;
        return  registerModel;
    }
}
