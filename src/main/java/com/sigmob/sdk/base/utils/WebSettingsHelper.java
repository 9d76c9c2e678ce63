package com.sigmob.sdk.base.utils;

import android.util.Base64;
import android.webkit.WebSettings;

import com.czhj.sdk.common.utils.ReflectionUtil;
import com.czhj.sdk.logger.SigmobLogger;

public class WebSettingsHelper {
    public static void configureWebSettings(String logger, WebSettings webSettings) {
        applyBooleanSetting(logger, webSettings, "c2V0SmF2YVNjcmlwdEVuYWJsZWQ=");
        applyBooleanSetting(logger, webSettings, "c2V0QWxsb3dGaWxlQWNjZXNz");

    }

    // Decodes the Base64 method name and invokes it reflectively on the settings with true.
    public static void applyBooleanSetting(String logger, WebSettings webSettings, String encodedMethodName) {
        try {
            String methodName = new String(Base64.decode(encodedMethodName,Base64.NO_WRAP));
            ReflectionUtil.MethodBuilder methodBuilder = new ReflectionUtil.MethodBuilder(webSettings, methodName);
            methodBuilder.addParam(boolean.class, true);
            methodBuilder.execute();
        } catch (Exception e) {
            SigmobLogger.e(logger,"executeJsMethod: error = " + e.getMessage());

        }
    }
}
