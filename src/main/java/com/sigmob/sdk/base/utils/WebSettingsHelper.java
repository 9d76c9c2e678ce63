/*
 * Calls boolean setters on a WebSettings object by reflection, naming each by a Base64 string
 * decoded at run time. configureWebSettings passes each encoded name to applyBooleanSetting, which
 * passes true and logs any failure.
 */
package com.sigmob.sdk.base.utils;

import android.util.Base64;
import android.webkit.WebSettings;

import com.czhj.sdk.common.utils.ReflectionUtil;
import com.czhj.sdk.logger.SigmobLogger;

public class WebSettingsHelper {
    public static void configureWebSettings(String tag, WebSettings webSettings) {
        // Each call catches its own errors, so a failure here doesn't stop the next one.
        applyBooleanSetting(tag, webSettings, "c2V0SmF2YVNjcmlwdEVuYWJsZWQ=");
        applyBooleanSetting(tag, webSettings, "c2V0QWxsb3dGaWxlQWNjZXNz");

    }

    // Decodes the Base64 method name and invokes it reflectively on the settings with true.
    public static void applyBooleanSetting(String tag, WebSettings webSettings, String encodedMethodName) {
        try {
            // Malformed Base64 throws here and ends up in the catch below.
            String methodName = new String(Base64.decode(encodedMethodName,Base64.NO_WRAP));
            ReflectionUtil.MethodBuilder methodBuilder = new ReflectionUtil.MethodBuilder(webSettings, methodName);
            methodBuilder.addParam(boolean.class, true);
            methodBuilder.execute();
        } catch (Exception e) {
            // Nothing is returned, so callers can't tell whether the setting was applied.
            SigmobLogger.e(tag,"executeJsMethod: error = " + e.getMessage());

        }
    }
}
