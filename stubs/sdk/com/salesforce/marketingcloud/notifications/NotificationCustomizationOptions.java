/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud.notifications;

import androidx.annotation.DrawableRes;

/** How the SDK's notifications look: their small icon. */
public final class NotificationCustomizationOptions {
    private final int smallIconResId;

    private NotificationCustomizationOptions(int smallIconResId) {
        this.smallIconResId = smallIconResId;
    }

    public static NotificationCustomizationOptions create(@DrawableRes int smallIconResId) {
        return new NotificationCustomizationOptions(smallIconResId);
    }
}
