/*
 * Shows the settings screen from a preference resource, puts the app's version name into the
 * summary of the "setting_version" entry, and opens SoftwareInfoActivity when that entry is
 * tapped.
 */
package com.prinotra.mtask;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.layout.settings);
	    Preference prf = getPreferenceScreen().findPreference("setting_version");
	    try {
			// The summary is the version label followed directly by versionName; if the package
			// lookup throws, the summary stays as the resource defines it.
			prf.setSummary(getString(R.string.version_string) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    prf.setOnPreferenceClickListener(this);		    
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if(key.equals("setting_version")){
			Intent intent = new Intent(SettingActivity.this, SoftwareInfoActivity.class);
            startActivity(intent);
		}
		// Returning false reports the click as not consumed.
		return false;
	}

}
