/*
 * Callback through which the login managers report token, error or cancellation.
 */
package it.calrenex.rep.social;

public interface LoginSocialListener {
    void onSuccess(String token);
    void onError();
    void onCancel();
}
