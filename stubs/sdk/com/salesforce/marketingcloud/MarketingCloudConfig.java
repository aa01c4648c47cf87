/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

/** The settings the SDK is set up with. */
public final class MarketingCloudConfig {
    String applicationId;
    String accessToken;
    String senderId;
    boolean analyticsEnabled;
    boolean delayRegistrationUntilContactKeyIsSet;
    boolean inboxEnabled;
    boolean proximityEnabled;
    String marketingCloudServerUrl;
    String mid;
    boolean piAnalyticsEnabled;
    boolean useLegacyPiIdentifier;
    NotificationCustomizationOptions notificationCustomizationOptions;

    private MarketingCloudConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a MarketingCloudConfig. */
    public static final class Builder {
        private final MarketingCloudConfig config = new MarketingCloudConfig();

        private Builder() {
        }

        public Builder setApplicationId(String applicationId) {
            config.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            config.accessToken = accessToken;
            return this;
        }

        public Builder setSenderId(String senderId) {
            config.senderId = senderId;
            return this;
        }

        public Builder setAnalyticsEnabled(boolean analyticsEnabled) {
            config.analyticsEnabled = analyticsEnabled;
            return this;
        }

        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean delay) {
            config.delayRegistrationUntilContactKeyIsSet = delay;
            return this;
        }

        public Builder setInboxEnabled(boolean inboxEnabled) {
            config.inboxEnabled = inboxEnabled;
            return this;
        }

        public Builder setProximityEnabled(boolean proximityEnabled) {
            config.proximityEnabled = proximityEnabled;
            return this;
        }

        public Builder setMarketingCloudServerUrl(String marketingCloudServerUrl) {
            config.marketingCloudServerUrl = marketingCloudServerUrl;
            return this;
        }

        public Builder setMid(String mid) {
            config.mid = mid;
            return this;
        }

        public Builder setPiAnalyticsEnabled(boolean piAnalyticsEnabled) {
            config.piAnalyticsEnabled = piAnalyticsEnabled;
            return this;
        }

        public Builder setUseLegacyPiIdentifier(boolean useLegacyPiIdentifier) {
            config.useLegacyPiIdentifier = useLegacyPiIdentifier;
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            config.notificationCustomizationOptions = options;
            return this;
        }

        /**
         * build here ignores the context, checks no setting and returns the one object the setters
         * write into, so a setter called after build still changes that config; the SDK's build
         * gives a fixed config and rejects a missing application id or access token.
         */
        public MarketingCloudConfig build(Context context) {
            return config;
        }
    }
}
