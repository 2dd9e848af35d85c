/*
 * Initializes the AppBrain library once, when the application process starts.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.Application;

import com.appbrain.AppBrain;

public class TPGApplication extends Application {
    
	
	@Override
	public void onCreate() {
		super.onCreate();

		AppBrain.initApp(this);
	}
	

}
