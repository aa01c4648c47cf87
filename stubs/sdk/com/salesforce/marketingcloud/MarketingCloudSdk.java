/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK instance, ready once init has completed. Listeners are called on the main thread.
 */
public final class MarketingCloudSdk {

    /** Told when init has completed. */
    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    /** Given the SDK once it is ready. */
    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static final String TAG = "MarketingCloudSdk";
    private static int logLevel = Log.WARN;
    private static MCLogListener logListener;
    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final MarketingCloudConfig config;
    private final RegistrationManager registrationManager = new RegistrationManager();

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogListener(MCLogListener listener) {
        logListener = listener;
    }

    /** Sets the SDK up with the config, then hands it to the listeners that asked for it. */
    public static void init(Context context, final MarketingCloudConfig config, final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<WhenReadyListener> ready;
                synchronized (MarketingCloudSdk.class) {
                    instance = new MarketingCloudSdk(config);
                    ready = new ArrayList<>(waiting);
                    waiting.clear();
                }
                if (logListener != null && logLevel <= Log.INFO) {
                    logListener.out(Log.INFO, TAG, "Initialized for application " + config.applicationId, null);
                }
                if (listener != null) {
                    listener.complete(new InitializationStatus("SUCCESS"));
                }
                for (WhenReadyListener waiter : ready) {
                    waiter.ready(instance);
                }
            }
        });
    }

    /** Hands the SDK to the listener once init has completed. */
    public static void requestSdk(final WhenReadyListener listener) {
        synchronized (MarketingCloudSdk.class) {
            if (instance == null) {
                waiting.add(listener);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.ready(instance);
            }
        });
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }
}
