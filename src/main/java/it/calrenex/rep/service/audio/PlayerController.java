package it.calrenex.rep.service.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Sends the player actions to StreamPlayerService. An action is the package name followed by a
 * ".player.action.ACTION_*" suffix, the same string the service compares in onStartCommand.
 */
public class PlayerController {

    private static final String ACTION_NEXT = ".player.action.ACTION_NEXT";
    private static final String ACTION_PREV = ".player.action.ACTION_PREV";
    private static final String ACTION_APP_GOES_BKG = ".player.action.ACTION_APP_GOES_BKG";
    private static final String ACTION_APP_COME_FRG = ".player.action.ACTION_APP_COME_FRG";

    public static String get(Context context, String suffix) {
        return context.getPackageName() + suffix;
    }

    /**
     * Turns an action intent into an explicit one for the service that declares the action. It
     * returns null unless exactly one service resolves it.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name));
        return explicitIntent;
    }

    /**
     * The service stops being a foreground service once the app is visible again.
     */
    public static void appComeFrg(Context context) {
        send(context, ACTION_APP_COME_FRG);
    }

    /**
     * The service turns into a foreground service when it has a player notification.
     */
    public static void appGoesBkg(Context context) {
        send(context, ACTION_APP_GOES_BKG);
    }

    public static void next(Context context) {
        send(context, ACTION_NEXT);
    }

    public static void prev(Context context) {
        send(context, ACTION_PREV);
    }

    private static void send(Context context, String suffix) {
        context.startService(new Intent(context, StreamPlayerService.class).setAction(get(context, suffix)));
    }
}
