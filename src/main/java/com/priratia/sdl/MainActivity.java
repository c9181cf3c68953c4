/*
 * Registers the app's own package with the shared UpdateManager on creation and starts a version
 * check; a result that needs an update, forced or not, opens UpdateActivity with the info text and
 * the result code.
 */
package com.priratia.sdl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity implements UpdateManager.UpdateCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		UpdateManager updateManager = UpdateManager.getInstance(this);
		updateManager.addPackage(getPackageName(), null);
		updateManager.startUpdateCheck(this);
	}

	@Override
	public void onVersionCheckResult(String pname, int result, String info) {
		// Any other result code, such as an error or the same version, starts nothing.
		if (result == VERCHECK_OK_NEED_UPDATE || result == VERCHECK_OK_NEED_FORCE_UPDATE) {
			Intent update = new Intent(this, UpdateActivity.class);
			update.putExtra("INFO", info);
			update.putExtra("RESULT", result);
			startActivity(update);
		}
	}

	@Override
	public void onUpdateResult(String pname, int result) {
	}
}
