/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud;

/** The outcome of MarketingCloudSdk.init. */
public final class InitializationStatus {
    private final String status;

    InitializationStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "InitializationStatus{status=" + status + "}";
    }
}
