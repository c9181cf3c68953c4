/*
 * Shows an update prompt whose text comes from the launching intent's "INFO" extra. The positive
 * button closes the screen and starts the download through the shared UpdateManager, and the
 * negative button only closes it.
 */
package com.priratia.sdl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class UpdateActivity extends Activity implements View.OnClickListener {
	private Button mNegativeButton;
	private Button mPositiveButton;
	private TextView mInfo;
	private int mResult;
	private UpdateManager mUpdateManager;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		initWidget();
		//设置更新管理器
		mUpdateManager = UpdateManager.getInstance(this);
		
	}
	
	private void initWidget() {
		Intent update = getIntent();
		// Assumes the intent carries extras; an absent "INFO" key shows an empty string.
		String info = update.getExtras().getString("INFO", "");
		// An absent "RESULT" key gives 0.
		mResult = update.getExtras().getInt("RESULT");
		
		mNegativeButton = findViewById(R.id.button_nagtive);
		mPositiveButton = findViewById(R.id.button_positive);
		
		mInfo = findViewById(R.id.text_info);
		mPositiveButton.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
		mInfo.setText(info);
		mPositiveButton.setText("确定");
		mNegativeButton.setText("退出");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_nagtive:
			finish();
			break;
		case R.id.button_positive:
			// finish only schedules the close, so the download start and the toast below still run
			// in this call.
			finish();
			mUpdateManager.startDownloadAndUpdate();
			Toast.makeText(this, "开始下载新版本", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}
	
	

}
