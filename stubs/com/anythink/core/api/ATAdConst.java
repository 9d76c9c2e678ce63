// Stand-in for the Taku ad SDK's constants (see ATSDK): the local extra keys TakuAdModule maps.
package com.anythink.core.api;

public class ATAdConst {
    public static class KEY {
        public static final String USER_ID = "user_id";
        public static final String USER_CUSTOM_DATA = "user_custom_data";
    }
}
