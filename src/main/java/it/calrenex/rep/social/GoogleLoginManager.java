/*
 * Runs Google Sign-In for an activity and, after a successful sign-in, a subscription-entitlement
 * check before reporting the id token. onCreate builds the sign-in client once, using a web client
 * id from remote config or a string resource. signIn and silentSignIn use that client, and the
 * interactive path comes back through onActivityResult. Both paths meet in handleSignInResult,
 * which extracts the id token and calls retrieveSWGEntitlementsWithOAuthAccessToken. That static
 * method fetches an OAuth token off the main thread, asks the backend for entitlements and
 * forwards the first matching subscription token to a gateway before notifying its own listener.
 */
package it.calrenex.rep.social;

import android.accounts.Account;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.calrenex.rep.R;
import it.calrenex.rep.RepApplication;
import it.calrenex.rep.model.remoteConfig.Config;
import it.calrenex.rep.model.swg.SwgEntitlementsResponse;
import it.calrenex.rep.networking.NetworkManager;
import it.calrenex.rep.persistence.PreferencesManager;
import it.calrenex.rep.ui.activity.BaseActivity;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.ResponseBody;

public class GoogleLoginManager {


    /**
     * Receives the outcome of RequestOauthTokenTask: an OAuth token string, or null when fetching
     * it threw.
     */
    public interface OauthTokenListener {
        void oauthTokenReceiver(String token);
    }

    /**
     * Outcome of the entitlement check; handleSignInResult reacts to both methods the same way.
     */
    public interface GoogleSwgEntitlementsListener {
        void success();

        void failed();
    }

    /**
     * Fetches an OAuth access token for one account on a background thread, because
     * GoogleAuthUtil.getToken blocks, then hands it to the listener on the main thread.
     */
    static class RequestOauthTokenTask extends AsyncTask<Account, Void, String> {

        private OauthTokenListener listener;

        public RequestOauthTokenTask() {
        }

        public void setListener(OauthTokenListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Account... params) {
            // Stays null if getToken throws, so a failure reaches the listener as a null token
            // rather than an exception.
            String result = null;

            try {
                // Only params[0] is used; the scope string asks for an OAuth2 token with the email
                // scope.
                result = GoogleAuthUtil.getToken(RepApplication.Companion.getInstance().getApplicationContext(), params[0], "oauth2:email");
            } catch (Exception ex) {
                Log.d("EXC", String.valueOf(ex.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the main thread; with no listener set the token is dropped.
            if (listener != null)
                listener.oauthTokenReceiver(result);
        }
    }


    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * sign-in results from other activity results.
     */
    private static Integer RC_SIGN_IN = 707;

    /**
     * Login listener shared by signIn, silentSignIn and handleSignInResult; each entry point can
     * replace it.
     */
    private LoginSocialListener onLoginSocialListener;
    private GoogleSwgEntitlementsListener mGoogleSwgEntitlementListener;

    /**
     * Null until onCreate builds it; signIn, silentSignIn and logout dereference it, so onCreate
     * must run first.
     */
    private GoogleSignInClient mGoogleSignInClient;


    public void onCreate(final BaseActivity activity) {
        String webClientId = PreferencesManager.Companion.getRemoteConfig(activity).getConfig().getGoogleSignInClient();
        // Falls back to the bundled default_web_client_id when remote config holds none.
        if (TextUtils.isEmpty(webClientId)) {
            webClientId = activity.getResources().getString(R.string.default_web_client_id);
        }

        // Built only once, so later onCreate calls keep the existing client even if the configured
        // client id has changed.
        if (mGoogleSignInClient == null) {
            // An exception while building is swallowed and leaves the client null.
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .requestId()
                        .requestIdToken(webClientId)
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            } catch (Exception e) {
            }
        }
    }

    public void signIn(
            final BaseActivity activity,
            boolean removeAuthorization,
            final LoginSocialListener onLoginSocialListener) {
        this.onLoginSocialListener = onLoginSocialListener;

        // With removeAuthorization, access is revoked first and the sign-in screen opens from the
        // completion listener whether or not the revoke succeeded.
        if (removeAuthorization) {
            try {
                // Any exception raised while starting the revoke is swallowed, and then no sign-in
                // screen opens and the listener is not called.
                mGoogleSignInClient.revokeAccess().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                });
            } catch (Exception e) {
            }
        } else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public void silentSignIn(
            final BaseActivity activity,
            final LoginSocialListener onLoginSocialListener) {
        this.onLoginSocialListener = onLoginSocialListener;
        try {
            // Attempts sign-in without UI; the completed task, successful or not, goes through
            // handleSignInResult just as the interactive path does.
            Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    handleSignInResult(task, onLoginSocialListener);
                }

            });
        } catch (Exception e) {
            // Only exceptions raised while starting the task land here; they are logged and the
            // listener is not called.
            Log.d("EXC", e.getMessage());
        }
    }

    public void logout(final BaseActivity activity) {
        // Starts the revoke without waiting for its result; no listener is notified.
        mGoogleSignInClient.revokeAccess();
    }

    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data,
            final LoginSocialListener listener) {

        // Other request codes are ignored and resultCode is not checked, so a cancelled or failed
        // sign-in surfaces as a failed task and ends in onError through handleSignInResult, never
        // onCancel.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, listener);
        }
    }

    private void handleSignInResult(
            Task<GoogleSignInAccount> completedTask,
            final LoginSocialListener onLoginSocialListener
    ) {
        // A non-null argument replaces the stored listener; null keeps the one set by signIn or
        // silentSignIn.
        if (onLoginSocialListener != null) {
            this.onLoginSocialListener = onLoginSocialListener;
        }
        // A null task counts as an error rather than a cancellation.
        if (completedTask == null) {
            if (this.onLoginSocialListener != null)
                this.onLoginSocialListener.onError();
        } else {
            try {
                // getResult throws when the task failed, and the catch below reports that as
                // onError.
                final GoogleSignInAccount account = completedTask.getResult();
                if (account != null) {
                    // This is the id token requested in onCreate through requestIdToken; it, not
                    // the OAuth token fetched later, is what the listener finally receives.
                    final String token = account.getIdToken();
                    if (TextUtils.isEmpty(token)) {
                        if (this.onLoginSocialListener != null)
                            this.onLoginSocialListener.onError();
                    } else {
                        // the login succeeds with the id token whether or not an entitlement is found
                        retrieveSWGEntitlementsWithOAuthAccessToken(
                                account.getAccount(),
                                new GoogleSwgEntitlementsListener() {
                                    @Override
                                    public void success() {
                                        // Called on the stored field, which holds whichever
                                        // listener was set last by signIn, silentSignIn or this
                                        // method's argument.
                                        GoogleLoginManager.this.onLoginSocialListener.onSuccess(token);
                                    }

                                    @Override
                                    public void failed() {
                                        GoogleLoginManager.this.onLoginSocialListener.onSuccess(token);
                                    }
                                }
                        );
                    }
                } else {
                    if (this.onLoginSocialListener != null)
                        this.onLoginSocialListener.onError();
                }
            } catch (Exception e) {
                if (this.onLoginSocialListener != null)
                    this.onLoginSocialListener.onError();
            }
        }
    }

    /**
     * Chains three steps: OAuth token task, entitlements request, gateway call. A missing token,
     * missing remote parameters, a null response or no matching entitlement each end in
     * swgListener.failed(). Being static, it needs no manager instance.
     */
    public static void retrieveSWGEntitlementsWithOAuthAccessToken(
            final Account account,
            final GoogleSwgEntitlementsListener swgListener) {


        RequestOauthTokenTask oAuthTask = new RequestOauthTokenTask();
        oAuthTask.setListener(new OauthTokenListener() {
            @Override
            public void oauthTokenReceiver(String token) {
                // Logs only whether a token arrived, not the token itself.
                Log.d("OAUTH", TextUtils.isEmpty(token) ? "no token" : "token received");
                if (!TextUtils.isEmpty(token)) {

                    // Publication id and product list come from remote config; without them the
                    // check fails before any network call.
                    Config.SwgParameters googleParams = PreferencesManager.Companion.getRemoteConfig(RepApplication.Companion.getInstance()).getConfig().getSwgParameters();

                    if (googleParams != null) {

                        NetworkManager networkManager = new NetworkManager(RepApplication.Companion.getInstance());

                        // The entitlements request authenticates with the OAuth access token, not
                        // the sign-in id token.
                        networkManager.getGoogleSwgEntitlements(googleParams.getPublicationId(), token, new Function1<SwgEntitlementsResponse, Unit>() {
                            @Override
                            public Unit invoke(SwgEntitlementsResponse swgEntitlementsResponse) {
                                if (swgEntitlementsResponse != null) {
                                    // take the subscription token of the first entitlement matching a configured product
                                    String purchaseToken = null;
                                    if (swgEntitlementsResponse.getEntitlements() != null) {

                                        // Scans entitlements in order, and once purchaseToken is
                                        // non-empty every later entitlement is skipped. Example:
                                        // configured products [A, B]; entitlement 1 has products
                                        // [C], entitlement 2 has [B, D] with token t2; entitlement
                                        // 1 collects nothing, entitlement 2 collects [B], so
                                        // purchaseToken becomes t2.
                                        for (SwgEntitlementsResponse.Entitlement entitlement : swgEntitlementsResponse.getEntitlements()) {
                                            if (TextUtils.isEmpty(purchaseToken)) {
                                                // Collects the configured product ids that this
                                                // entitlement also lists; only whether the list ends
                                                // up non-empty matters.
                                                ArrayList<String> products = new ArrayList<>();
                                                if (googleParams.getProducts() != null) {
                                                    for (String pId : googleParams.getProducts()) {
                                                        for (String eProductId : entitlement.getProducts()) {
                                                            if (pId.equals(eProductId)) {
                                                                products.add(pId);
                                                            }
                                                        }
                                                    }
                                                }
                                                if (products.size() > 0) {
                                                    // If this subscription token is empty, the scan goes
                                                    // on to the next entitlement.
                                                    purchaseToken = entitlement.getSubscriptionToken();
                                                }
                                            }
                                        }
                                    }
                                    if (!TextUtils.isEmpty(purchaseToken)) {
                                        NetworkManager networkManager = new NetworkManager(RepApplication.Companion.getInstance());
                                        // The callback signals success without inspecting the
                                        // response body.
                                        networkManager.apnGatewayProcessSwgEntitlement(purchaseToken, new Function1<ResponseBody, Unit>() {
                                            @Override
                                            public Unit invoke(ResponseBody response) {
                                                //return success
                                                swgListener.success();
                                                return null;
                                            }
                                        });
                                    } else {
                                        //return failed, there is no valid entitlement
                                        swgListener.failed();
                                    }
                                } else {
                                    //return failed
                                    swgListener.failed();
                                }
                                return null;
                            }
                        });
                    } else {
                        swgListener.failed();
                    }
                } else {
                    //return failed, there is no OAuth token
                    swgListener.failed();
                }
            }
        });
        // Starts the background fetch; everything in the listener above runs later, from
        // onPostExecute on the main thread.
        oAuthTask.execute(account);
    }

}
