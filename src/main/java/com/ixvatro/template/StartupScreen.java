package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: opens the main class that the app set and closes. */
public class StartupScreen extends Activity {
	private Class<?> mainClass;

	protected void setMainClass(Class<?> mainClass) {
		this.mainClass = mainClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mainClass != null) {
			startActivity(new Intent(this, mainClass));
		}
		finish();
	}
}
