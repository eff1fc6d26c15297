/*
 * Shows the app's version name on a themed about screen; onCreate sets up the layout with
 * initActivity and then fills the versionText view.
 */
package com.eldenia.smarttip;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import app.storage.ThemedActivity;

public class AboutJTipActivity extends ThemedActivity {


	String getVersionText() {
		String result = "";
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // The two empty strings fill the second and third placeholders; if the package lookup
		    // throws, the stack trace is printed and an empty string is shown.
		    result = String.format(translate("Version:%1$s%2$s %3$s"), pinfo.versionName, "","");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	void showVersion() {
		TextView tv = (TextView) findViewById(ViewIds.versionText);
		tv.setText(getVersionText());
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState,LayoutIds.activityAbout);
        
        
        showVersion();

		
	}

}
