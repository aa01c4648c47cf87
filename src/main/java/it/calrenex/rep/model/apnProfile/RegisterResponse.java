/*
 * Serializable result holding a numeric status and a message; neither is set here.
 */
package it.calrenex.rep.model.apnProfile;

import java.io.Serializable;

public class RegisterResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public int status;
    public String message;

}
