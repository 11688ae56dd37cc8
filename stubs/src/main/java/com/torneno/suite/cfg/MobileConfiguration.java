// Stand-in for the back end's mobile settings.
package com.torneno.suite.cfg;

public class MobileConfiguration {
    /** Setting: whether mobile offline is enabled; on unless set to false. */
    public static final String MOBILE_OFFLINE_ENABLED_SETTING = "mobile.offline.enabled";

    public boolean isMobileOfflineEnabled() {
        return Boolean.parseBoolean(System.getProperty(MOBILE_OFFLINE_ENABLED_SETTING, "true"));
    }
}
