// Stand-in for Sigmob's logger (com.czhj.sdk, not served by any registry): only the member
// WebSettingsHelper calls, logging through android.util.Log.
package com.czhj.sdk.logger;

import android.util.Log;

public class SigmobLogger {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
