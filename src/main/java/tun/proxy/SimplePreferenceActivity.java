/*
 * A preference screen whose two summaries are read from the default preferences once, in onCreate,
 * so they show what was saved when the screen opened and do not follow later changes.
 */
package tun.proxy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: shows the proxy that the last connect saved in the default preferences.
 */
public class SimplePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        findPreference("pref_proxy_host").setSummary(settings.getString("pref_proxy_host", ""));
        // The port is stored as an int, so it is read with getInt and turned into text; "0" shows
        // when nothing has been saved yet.
        findPreference("pref_proxy_port").setSummary(String.valueOf(settings.getInt("pref_proxy_port", 0)));
    }
}
