/*
 * Resolves resource ids at run time by type and name in the host app's package, and gets 0 when no
 * resource matches.
 */
package tv.melsadex.sdk;

import android.content.Context;

/**
 * Finds the SDK's resources by type and name in the host application's resources.
 */
public final class MelsadexRes {

    private MelsadexRes() {
    }

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
