/*
 * Names the default preferences file and the page-switch ad flag key.
 */
package com.lordavia.instaqrcode.prefs;

public final class PrefConstants {
    public static String defaultPrefsName = "PRE_DEFAULT";

    public static String showPageSwitchAdKey = "KEY_SHOW_PAGE_SWITCH_AD";
}
