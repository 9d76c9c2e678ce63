/*
 * Checks WebSettingsHelper on a Robolectric WebView's settings. setUp turns off every boolean
 * setting through reflection. The tests then count which boolean getters read true and which error
 * lines ShadowLog captured.
 */
package com.sigmob.sdk.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebSettingsHelperTest {
    private WebSettings settings;

    @Before
    public void setUp() throws Exception {
        settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        // Every boolean setting starts off, so the helper's effect shows as settings turned on.
        for (Method method : settings.getClass().getMethods()) {
            // Only setters with a single boolean parameter are called, so setters of other types
            // keep their defaults.
            if (method.getName().startsWith("set") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == boolean.class) {
                method.invoke(settings, false);
            }
        }
    }

    @Test
    public void configureWebSettingsTurnsOnTwoSettingsAndLogsNoError() throws Exception {
        List<String> before = booleanSettingsOn();

        WebSettingsHelper.configureWebSettings("WebTest", settings);

        assertTrue(before.isEmpty());
        // Exactly two boolean getters read true after configuring, and no error is logged.
        assertEquals(2, booleanSettingsOn().size());
        assertTrue(errors().isEmpty());
    }

    @Test
    public void applyBooleanSettingLogsAnErrorForAMethodThatIsNotThere() throws Exception {
        // The string is used as the name of the setting to apply. No setting changes, and exactly
        // one error is logged under the tag passed in.
        WebSettingsHelper.applyBooleanSetting("WebTest", settings, "bm9TdWNoTWV0aG9k");

        assertTrue(booleanSettingsOn().isEmpty());
        assertEquals(1, errors().size());
        assertEquals("WebTest", errors().get(0).tag);
    }

    /**
     * Counts every public no-argument getter returning a boolean that reads true, including
     * getters without a matching setter.
     */
    private List<String> booleanSettingsOn() throws Exception {
        List<String> on = new ArrayList<>();
        for (Method method : settings.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType() == boolean.class
                    && Boolean.TRUE.equals(method.invoke(settings))) {
                on.add(method.getName());
            }
        }
        return on;
    }

    /**
     * Keeps only the error-level items among all log lines that ShadowLog captured.
     */
    private static List<ShadowLog.LogItem> errors() {
        List<ShadowLog.LogItem> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR) {
                errors.add(item);
            }
        }
        return errors;
    }
}
