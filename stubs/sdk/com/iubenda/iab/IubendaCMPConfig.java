/* Stand-in for the iubenda consent SDK (not served here): keeps what it is given, loads nothing. */
package com.iubenda.iab;

/** The consent settings. */
public final class IubendaCMPConfig {
    boolean gdprEnabled;
    String siteId;
    String cookiePolicyId;
    boolean googleAds;
    String jsonContent;
    String cssUrl;
    boolean forceConsent;
    boolean acceptIfDismissed;
    boolean applyStyles;

    private IubendaCMPConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds an IubendaCMPConfig. */
    public static final class Builder {
        private final IubendaCMPConfig config = new IubendaCMPConfig();

        private Builder() {
        }

        public Builder gdprEnabled(boolean gdprEnabled) {
            config.gdprEnabled = gdprEnabled;
            return this;
        }

        public Builder siteId(String siteId) {
            config.siteId = siteId;
            return this;
        }

        public Builder cookiePolicyId(String cookiePolicyId) {
            config.cookiePolicyId = cookiePolicyId;
            return this;
        }

        public Builder googleAds(boolean googleAds) {
            config.googleAds = googleAds;
            return this;
        }

        public Builder jsonContent(String jsonContent) {
            config.jsonContent = jsonContent;
            return this;
        }

        public Builder cssUrl(String cssUrl) {
            config.cssUrl = cssUrl;
            return this;
        }

        public Builder forceConsent(boolean forceConsent) {
            config.forceConsent = forceConsent;
            return this;
        }

        public Builder acceptIfDismissed(boolean acceptIfDismissed) {
            config.acceptIfDismissed = acceptIfDismissed;
            return this;
        }

        public Builder applyStyles(boolean applyStyles) {
            config.applyStyles = applyStyles;
            return this;
        }

        public IubendaCMPConfig build() {
            return config;
        }
    }
}
