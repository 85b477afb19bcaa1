package com.zenvibex.vpn.activity;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import ads.NativeAdManager;

/**
 * Starts the ad SDK and loads the native ad that ReportActivity shows.
 */
public class ExApplication extends Application
{
	public static NativeAdManager nativeAdManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		nativeAdManager = new NativeAdManager(this);
		MobileAds.initialize(this, new OnInitializationCompleteListener()
		{
			@Override
			public void onInitializationComplete(InitializationStatus status)
			{
				// The Settings interface asks for nothing yet.
				nativeAdManager.loadIfNeeded(new NativeAdManager.Settings()
				{
				});
			}
		});
	}
}
