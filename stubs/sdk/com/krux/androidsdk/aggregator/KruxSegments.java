/* Stand-in for the Krux (Salesforce DMP) SDK (not served here): keeps what it is given, fetches nothing. */
package com.krux.androidsdk.aggregator;

/** Receives the user's segments. */
public interface KruxSegments {
    void getSegments(String segments);
}
