/*
 * Registers the device as a new account and then moves on to the main screen. onCreate reads the
 * advertising ID on a background thread, falls back to the stored device ID, builds the username
 * from it and posts requestRegister to the main thread. A successful reply is copied into
 * AppPrefs, and the flow then passes through the notification permission request and the consent
 * check before goMain. A failed reply or a network error shows the retry panel, whose button sends
 * the same request again.
 */
package com.zenvibex.vpn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import api.ApiCallback;
import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;

import base.BaseActivity;

import app.config.AppPrefs;
import app.config.LegacyAppConfig;
import app.config.UserInfo;

import consent.ConsentForm;
import consent.ConsentInformation;
import consent.ConsentManager;
import consent.ConsentRequest;
import consent.FormError;

import util.AdLog;
import util.AppIdentity;
import util.DeviceInfo;
import util.StringCipher;
import util.StringUtils;

import us.brarolio.speedvpn.R;

public class AutoRegisterActivity extends BaseActivity
{
	private View loadingWrapper;
	private View retryWrapper;
	private Button retryButton;
	private TextView errorText;

	/**
	 * Built once in onCreate's background thread; every register attempt, including retries, sends
	 * this same value.
	 */
	private String username;
	private AppPrefs settings;
	/**
	 * Created along with the activity on the main thread, so work posted to it runs there and may
	 * touch views.
	 */
	private Handler mainHandler = new Handler();

	private ConsentInformation consent;

	/**
	 * Handles the register reply; only the success branch moves the flow forward, and the other
	 * paths leave the user on the retry panel.
	 */
	private ApiCallback requestCallback = new ApiCallback()
	{
		@Override
		public void onSuccess(ApiResponse response)
		{
			boolean success = response.isSuccess();
			if (!success)
			{
				// Swaps the spinner for the retry panel and shows the server's message.
				loadingWrapper.setVisibility(View.GONE);
				retryWrapper.setVisibility(View.VISIBLE);

				String message = response.getMessage();
				errorText.setText(message);
			}
			else
			{
				// On success, the data is a LegacyAppConfig whose ad, product, timing, gateway and
				// subscription settings are all written to preferences before the flow moves on.
				LegacyAppConfig config = (LegacyAppConfig) response.getData();
				UserInfo user = config.getUser();

				AppPrefs settings = AppPrefs.getInstance(AutoRegisterActivity.this);

				settings.setSplashAd(config.isSplashAd());
				settings.setConnectAd(config.isConnectAd());

				settings.setBannerAd1Enabled(config.isBannerAd1());
				settings.setBannerAd1Size(config.getBannerAd1Size());
				settings.setBannerAd2Enabled(config.isBannerAd2());

				settings.saveUserInfo(user);
				settings.setChannel(user.getChannel());
				settings.setProductList(config.getProducts());

				settings.setSplashTime(config.getSplashTime());
				settings.setCheckingTime(config.getCheckingTime());

				settings.setPreferGateway(config.getPreferGw2());

				settings.setFullAd1Id(config.getFullAd1());
				settings.setFullAd2Id(config.getFullAd2());
				settings.setFullAdOn1Id(config.getFullAdOn1());
				settings.setFullAdOn2Id(config.getFullAdOn2());

				settings.setBannerAd1Id(config.getBaAd1());
				settings.setBannerAd2Id(config.getBaAd2());
				settings.setBannerAdOn1Id(config.getBaAdOn1());
				settings.setBannerAdOn2Id(config.getBaAdOn2());

				// 全屏广告的间隔
				settings.setFullGapTime(config.getFullGapTime());
				settings.setShowContinueScreen(config.isShowContinueScreen());

				settings.setSubsSku(config.getSubsSku());
				settings.setSubsText(config.getSubsTxt());

				settings.setProxySelf(config.isProxySelf());

				// Runs only after the config is stored: permission, then consent, then the main
				// screen.
				requestNotificationPermission();
			}
		}

		@Override
		public void onError()
		{
			// A network failure shows the same retry panel with a generic message.
			loadingWrapper.setVisibility(View.GONE);
			retryWrapper.setVisibility(View.VISIBLE);
			errorText.setText(R.string.network_error_retry);
		}
	};

	/**
	 * Shows the spinner, hides the retry panel and posts the register request; username must
	 * already be set, which onCreate does before the first call.
	 */
	private void requestRegister()
	{
		loadingWrapper.setVisibility(View.VISIBLE);
		retryWrapper.setVisibility(View.GONE);

		String deviceId = DeviceInfo.getDeviceId(this);

		ApiRequest request = new ApiRequest();
		request.setHosts(settings.getApiHosts());
		request.setPath("/api/register.json");
		request.put("username", username);
		request.put("platform", "a");
		request.put("channel", AppIdentity.getChannel(this));
		request.put("alias", AppIdentity.getAlias(this));

		request.put("deviceId", deviceId);
		request.put("manufacturer", DeviceInfo.getManufacturer());
		request.put("model", DeviceInfo.getModel());
		request.put("display", DeviceInfo.getDisplay());
		request.put("imsi", DeviceInfo.getImsi(this));
		request.put("serial", DeviceInfo.getSerial());
		request.put("appVersionCode", DeviceInfo.getAppVersionCode(this) + "");
		request.put("appVersion", DeviceInfo.getAppVersion(this));
		request.put("androidVersion", DeviceInfo.getAndroidVersion(this) + "");
		request.put("secret", DeviceInfo.generateSecret(username, deviceId));
		request.put("package", AppIdentity.getPackage(this));
		request.put("sign", AppIdentity.getSign(this));
		request.put("localGeo", AppIdentity.getLocalGeo(this));

		ApiClient.post(request, requestCallback);
	}

	/**
	 * Finishes this activity so that pressing back from the main screen does not return here.
	 */
	private void goMain()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}


	/**
	 * Notification permission exists only from Android 13 (TIRAMISU) on. Earlier versions, and
	 * cases where it is already granted, go straight to consent; otherwise the answer arrives in
	 * onRequestPermissionsResult under code 101.
	 */
	private void requestNotificationPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
					    != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
						101);
			}
			else
			{
				requestConsent();
			}
		}
		else
		{
			requestConsent();
		}
	}

	private void requestConsent()
	{
		// Consent status is refreshed with default request parameters.
		ConsentRequest params = new ConsentRequest.ConsentRequestBuilder().build();
		consent = ConsentManager.getConsentInformation(this);

		ConsentInformation.OnConsentInfoUpdateSuccessListener successListener = new ConsentInformation.OnConsentInfoUpdateSuccessListener()
		{
			@Override
			public void onConsentInfoUpdateSuccess()
			{
				AdLog.log("onConsentInfoUpdateSuccess ");

				// Dismissal leads to the main screen whether or not the form reported an error;
				// the error text is only logged.
				ConsentForm.OnConsentFormDismissedListener dismissListener = new ConsentForm.OnConsentFormDismissedListener()
				{

					@Override
					public void onConsentFormDismissed(FormError formError)
					{
						String error = "";
						if (formError != null)
						{
							error = formError.getMessage();
						}
						AdLog.log("onConsentFormDismissed " + error);
						goMain();
					}
				};

				ConsentManager.loadConsentForm(AutoRegisterActivity.this, dismissListener);
			}
		};

		// If the consent status cannot be fetched, the flow still goes on to the main screen.
		ConsentInformation.OnConsentInfoUpdateFailureListener failureListener = new ConsentInformation.OnConsentInfoUpdateFailureListener()
		{
			@Override
			public void onConsentInfoUpdateFailure(FormError formError)
			{
				AdLog.log("onConsentInfoUpdateFailure " + formError.getMessage());
				goMain();
			}
		};

		consent.requestConsentInfoUpdate(this, params, successListener, failureListener);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.auto_register);

		settings = AppPrefs.getInstance(this);

		loadingWrapper = findViewById(R.id.loading_wrapper);
		retryWrapper = findViewById(R.id.retry_wrapper);
		retryButton = (Button) findViewById(R.id.btn_retry);
		// Retry sends registration again with the username already built.
		retryButton.setOnClickListener(
				new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestRegister();
			}
		});

		errorText = (TextView) findViewById(R.id.textError);
		// getAdvertisingIdInfo blocks and must not be called on the main thread, so the ID lookup
		// runs on its own thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String deviceId = null;
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AutoRegisterActivity.this);
					deviceId = adInfo.getId();
					AdLog.log("AdvertisingId: " + deviceId);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// A blank or unknown advertising ID, or a lookup failure that left it null, falls
				// back to the device ID kept in preferences.
				if (StringUtils.isBlank(deviceId) || StringUtils.isUnknown(deviceId))
				{
					deviceId = settings.getDeviceId();
				}

				// For example, an ID that encodes to abc gives the username speed_abc.
				username = "speed_" + StringCipher.encode(deviceId);
				// Registration touches views, so it is posted back to the main thread.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						requestRegister();
					}
				});
			}
		}).start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 101 is the notification request; consent follows whether the permission was granted
		// or denied.
		switch (requestCode)
		{
		case 101:
		{
			requestConsent();
			break;
		}
		}
	}

}
