/*
 * Wraps Facebook SDK login for an activity. onCreate swaps in an app id from remote config and
 * registers a login callback. signIn starts a read-permission login, optionally after deleting the
 * app's granted permissions. onActivityResult hands the activity result to the callback manager. A
 * successful login triggers a Graph "me" request, and its completion reports the current access
 * token string to the stored LoginSocialListener; cancel and error reach the same listener. That
 * listener is shared state set by signIn, setSocialLoginListener or onActivityResult, and
 * onDestroy restores the app id saved by onCreate.
 */
package it.calrenex.rep.social;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.calrenex.rep.persistence.PreferencesManager;
import it.calrenex.rep.ui.activity.BaseActivity;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLoginManager {
    /**
     * Created in onCreate and dereferenced by onActivityResult, so onCreate must run before any
     * activity result is forwarded here.
     */
    private CallbackManager callbackManager;
    /**
     * The app id the SDK had before onCreate replaced it; onDestroy puts it back.
     */
    private String originalApplicationId;
    /**
     * Receiver of login outcomes; every callback checks it for null, so outcomes that arrive while
     * no listener is set are dropped.
     */
    private LoginSocialListener onLoginSocialListener;

    public void onCreate(final BaseActivity activity) {
        // Read before sdkInitialize and the override, so that onDestroy can restore the value that
        // was active before this manager changed it.
        originalApplicationId = FacebookSdk.getApplicationId();
        FacebookSdk.sdkInitialize(activity);
        String facebookAppId = PreferencesManager.Companion.getRemoteConfig(activity).getConfig().getFacebookLoginAppId();
        // A null or empty remote value keeps the app id the SDK already has.
        if (!TextUtils.isEmpty(facebookAppId)) {
            FacebookSdk.setApplicationId(facebookAppId);
        }

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(
                            final LoginResult loginResult) {
                        // Login success is not reported at once: a Graph "me" request runs first,
                        // and the listener is called only when that request completes.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            final GraphResponse response) {
                                        try {
                                            // The token handed on is the SDK's current access
                                            // token, not anything read from the Graph response; if
                                            // no current token exists the resulting exception is
                                            // reported as onError.
                                            String token = AccessToken.getCurrentAccessToken().getToken();
                                            if (onLoginSocialListener != null)
                                                onLoginSocialListener.onSuccess(token);
                                        } catch (Exception e) {
                                            if (onLoginSocialListener != null)
                                                onLoginSocialListener.onError();
                                        }
                                        // Graph errors are only logged, after the listener has
                                        // already been notified above, so they do not change the
                                        // outcome the listener sees.
                                        if (response.getError() != null) {
                                            Log.d("FACEBOOKERROR", response.getError().getErrorMessage() + " " + response.getError().getErrorRecoveryMessage());
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,first_name,last_name,email,picture,token_for_business");
                        request.setParameters(parameters);
                        // Runs asynchronously, so onCompleted fires after this onSuccess has
                        // returned.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is the only path in this class that reaches onCancel.
                        if (onLoginSocialListener != null)
                            onLoginSocialListener.onCancel();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Error details are only logged; the listener receives onError without the
                        // exception.
                        Log.d("FACEBOOKEXC", e.getMessage());
                        if (onLoginSocialListener != null)
                            onLoginSocialListener.onError();
                    }
                });
    }

    public void onDestroy() {
        // Restores the app id saved in onCreate so later SDK use outside this manager sees the
        // previous value.
        FacebookSdk.setApplicationId(originalApplicationId);
    }

    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data,
            final LoginSocialListener onLoginSocialListener) {

        // A null argument keeps the listener set earlier by signIn or setSocialLoginListener.
        if (onLoginSocialListener != null) {
            this.onLoginSocialListener = onLoginSocialListener;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the listener before starting the login so the callback registered in onCreate can
     * reach it; the outcome arrives only after onActivityResult forwards the result.
     */
    private void signIn(final BaseActivity activity, final LoginSocialListener onLoginSocialListener) {
        this.onLoginSocialListener = onLoginSocialListener;
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Arrays.asList("public_profile", "email"));
    }

    public void signIn(final BaseActivity activity, boolean removeAuthorization, final LoginSocialListener onLoginSocialListener) {

        // With removeAuthorization and a current token, the granted permissions are deleted with
        // DELETE /me/permissions/, the session is logged out and the login restarts 500 ms later;
        // with no current token, or without removeAuthorization, the login starts at once.
        if (removeAuthorization) {
            if (AccessToken.getCurrentAccessToken() != null)
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                        .Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        // Runs whatever the DELETE returned, since graphResponse is not inspected.
                        LoginManager.getInstance().logOut();
                        // The Handler binds to the looper of the thread running this callback, and
                        // the login is posted 500 ms after the logout.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                signIn(activity, onLoginSocialListener);
                            }
                        }, 500);
                    }
                }).executeAsync();
            else
                signIn(activity, onLoginSocialListener);
        } else
            signIn(activity, onLoginSocialListener);
    }

    /**
     * Replaces the listener without starting a login, so results that arrive later go to the new
     * receiver.
     */
    public void setSocialLoginListener(final LoginSocialListener onLoginSocialListener) {
        this.onLoginSocialListener = onLoginSocialListener;
    }

    public void logout() {
        // Ends the SDK login session only; no listener is notified.
        LoginManager.getInstance().logOut();
    }

}
