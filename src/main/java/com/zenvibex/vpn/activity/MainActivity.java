/*
 * Runs the main screen of the VPN app, binding to VpnStateService so each state change passes
 * through updateState, which sets the status text and button and opens follow-up screens. On
 * creation it sends users without saved user info to registration; otherwise it loads the config,
 * whose answer is saved to AppPrefs and refreshes the location, notice and about dot. Connecting
 * and disconnecting are intents to CharonVpnService. Results from the location and smart-route
 * screens can restart the tunnel through reconnect. lastState and lastError make reports and the
 * products screen open once for each change, not on every callback.
 */
package com.zenvibex.vpn.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Arrays;
import java.util.HashSet;

import adapters.DrawerMenuAdapter;
import adapters.MenuListener;

import ads.BannerAd;
import ads.InterstitialAdManager;
import ads.NativeAdManager;

import api.ApiCallback;
import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;

import base.BaseActivity;

import app.config.AppConfig;
import app.config.AppPrefs;
import app.config.UserInfo;
import app.config.VersionInfo;

import com.zenvibex.vpn.logic.CharonVpnService;
import com.zenvibex.vpn.logic.VpnStateService;

import util.AppIdentity;
import util.DeviceInfo;
import util.FlagLoader;
import util.StringUtils;

import us.brarolio.speedvpn.R;

/**
 * The launcher. Without a saved user it hands over to registration. Otherwise it loads the app
 * config, shows the chosen location and the VPN state, connects and disconnects, and opens the
 * other screens from the drawer and its buttons.
 */
public class MainActivity extends BaseActivity
{
	/**
	 * Request code for the system VPN consent screen; the result is handled in onActivityResult.
	 */
	private static final int REQUEST_VPN_PERMISSION = 101;
	/**
	 * Request code for LocationActivity; its result may trigger a reconnect.
	 */
	private static final int REQUEST_LOCATION = 102;
	// 104 (tickets) and 108 (smart route) are the codes DrawerMenuAdapter starts with.
	private static final int REQUEST_TICKET = 104;
	/**
	 * Its result is checked against smartRoute to decide on a reconnect.
	 */
	private static final int REQUEST_SMART_ROUTE = 108;

	/**
	 * Shared preferences wrapper read and written throughout; set first in onCreate.
	 */
	private AppPrefs settings;
	/**
	 * Null until the service binds and after it disconnects; every use checks for null.
	 */
	private VpnStateService vpnService;
	/**
	 * True only if bindService succeeded, so onDestroy unbinds only a real binding.
	 */
	private boolean bound;
	/**
	 * The state last handled by updateState; a report opens only when the state differs from it.
	 */
	private VpnStateService.State lastState;
	/**
	 * The error last handled; the products screen opens only when the error changes.
	 */
	private VpnStateService.ErrorState lastError;
	// The smart-route choice the tunnel runs with; a change while connected reconnects.
	private Object smartRoute;
	/**
	 * The location code last shown, compared after LocationActivity returns to detect a change.
	 */
	private String shownLocation;
	/**
	 * Set when the user asks to disconnect, and cleared once the disconnect report has opened, so
	 * a disconnect the user didn't ask for opens no report.
	 */
	private boolean userDisconnect;

	private TextView statusText;
	private TextView locationText;
	private TextView noticeText;
	private ImageView flagImage;
	private Button connectButton;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerMenuAdapter drawerAdapter;
	/**
	 * Null unless the config enables connect ads; every use checks for null.
	 */
	private InterstitialAdManager interstitialAd;

	private final VpnStateService.VpnStateListener stateListener = new VpnStateService.VpnStateListener()
	{
		@Override
		public void stateChanged()
		{
			// Each service state change refreshes the whole screen and may open a report.
			updateState();
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			if (binder instanceof VpnStateService.LocalBinder)
			{
				// Only the service's local binder is accepted; any other binder leaves vpnService
				// null.
				vpnService = ((VpnStateService.LocalBinder) binder).getService();
				// A state found at bind time opens no report and no product screen.
				lastState = vpnService.getState();
				lastError = vpnService.getErrorState();
				// Listening starts after lastState and lastError are seeded, so the first
				// updateState sees no change.
				vpnService.registerListener(stateListener);
				updateState();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The listener is not unregistered here; updateState then shows the state as DISABLED.
			vpnService = null;
		}
	};

	/**
	 * Saves what the config carries. Failures keep the saved values.
	 */
	private final ApiCallback configCallback = new ApiCallback()
	{
		@Override
		public void onSuccess(ApiResponse response)
		{
			// A failed code or a closing screen leaves the saved values and views untouched.
			if (!response.isSuccess() || isFinishing())
			{
				return;
			}
			// The /api/config.json path gives an AppConfig in ApiResponse, so the cast matches
			// that path.
			AppConfig config = (AppConfig) response.getData();

			settings.setLocationList(config.getLocations());
			settings.setProductList(config.getProducts());
			settings.saveVersion(config.getVersion());
			settings.saveActivity(config.getActivity());
			// A missing user in the config keeps the saved one.
			if (config.getUser() != null)
			{
				settings.saveUserInfo(config.getUser());
			}
			// An empty preferred gateway keeps the saved preference rather than clearing it.
			if (StringUtils.isNotEmpty(config.getPreferGw2()))
			{
				settings.setPreferGateway(config.getPreferGw2());
			}

			settings.setSplashAd(config.isSplashAd());
			settings.setSplashTime(config.getSplashTime());
			settings.setCheckingTime(config.getCheckingTime());
			settings.setConnectAd(config.isConnectAd());
			settings.setBannerAd1Enabled(config.isBannerAd1());
			settings.setBannerAd1Size(config.getBannerAd1Size());
			settings.setBannerAd2Enabled(config.isBannerAd2());
			settings.setBannerAd1Id(config.getBaAd1());
			settings.setBannerAd2Id(config.getBaAd2());
			settings.setBannerAdOn1Id(config.getBaAdOn1());
			settings.setBannerAdOn2Id(config.getBaAdOn2());
			settings.setFullAd1Id(config.getFullAd1());
			settings.setFullAd2Id(config.getFullAd2());
			settings.setFullAdOn1Id(config.getFullAdOn1());
			settings.setFullAdOn2Id(config.getFullAdOn2());
			settings.setFullGapTime(config.getFullGapTime());
			settings.setAdTitle(config.getAdTitle());
			settings.setAdLink(config.getAdLink());
			settings.setSendSpeedStat(config.isSendSpeedStat());
			settings.setShowContinueScreen(config.isShowContinueScreen());
			settings.setProxySelf(config.isProxySelf());
			settings.setSubsSku(config.getSubsSku());
			settings.setSubsText(config.getSubsTxt());

			// The notice is shown only when it is not empty; otherwise the view keeps its layout
			// visibility.
			if (StringUtils.isNotEmpty(config.getNotice()))
			{
				noticeText.setText(config.getNotice());
				noticeText.setVisibility(View.VISIBLE);
			}
			// The location list may have changed, so the selection and the flag are refreshed from
			// it.
			updateLocation();
			updateAboutDot();
		}

		@Override
		public void onError()
		{
			// Only a toast; the request is not retried here.
			Toast.makeText(MainActivity.this, R.string.network_error_retry, Toast.LENGTH_SHORT).show();
		}
	};

	private void loadConfig()
	{
		// Not null here: onCreate only reaches loadConfig after checking that user info exists.
		UserInfo user = settings.getUserInfo();

		ApiRequest request = new ApiRequest();
		// The hosts are tried in order by ApiClient until one answers.
		request.setHosts(settings.getApiHosts());
		request.setPath("/api/config.json");
		request.put("username", user.getUsername());
		request.put("password", user.getPassword());
		request.put("platform", "a");
		request.put("channel", AppIdentity.getChannel(this));
		request.put("alias", AppIdentity.getAlias(this));
		request.put("appVersionCode", String.valueOf(DeviceInfo.getAppVersionCode(this)));
		request.put("package", AppIdentity.getPackage(this));
		request.put("sign", AppIdentity.getSign(this));
		request.put("localGeo", AppIdentity.getLocalGeo(this));

		// Sent in the background; configCallback runs on the main thread.
		ApiClient.post(request, configCallback);
	}

	private void updateLocation()
	{
		// Re-selects a location from the current list before reading it, so the shown name and
		// flag come from the same selection.
		settings.selectLocation(settings.getLocationList());
		shownLocation = settings.getCurrentLocation();
		locationText.setText(settings.getCurrentLocationName());
		flagImage.setImageDrawable(FlagLoader.getFlag(settings.getCurrentLocation()));
	}

	private void updateAboutDot()
	{
		VersionInfo version = settings.getVersion();
		// The dot appears only when the offered version is newer, e.g. offered 25 with installed
		// 24 shows it, while 24 or a missing version hides it.
		drawerAdapter.setAboutDotVisible(version != null
				&& version.getVersionCode() > DeviceInfo.getAppVersionCode(this));
	}

	private Object smartRouteState()
	{
		// The list equals another when both the smart-proxy flag and the allowed apps match; the
		// HashSet ignores order, so apps [a, b] and [b, a] count as no change.
		return Arrays.asList(settings.isSmartProxyActive(), new HashSet(settings.getAllowApps()));
	}

	public boolean isConnected()
	{
		// Only CONNECTED counts; connecting or disconnecting do not.
		return vpnService != null && vpnService.getState() == VpnStateService.State.CONNECTED;
	}

	private void updateState()
	{
		// Without a bound service the screen shows DISABLED with no error, as in the call from
		// onCreate before binding.
		VpnStateService.State state = vpnService == null ? VpnStateService.State.DISABLED : vpnService.getState();
		VpnStateService.ErrorState error = vpnService == null ? VpnStateService.ErrorState.NO_ERROR : vpnService.getErrorState();

		int text;
		switch (state)
		{
		case CONNECTED:
			text = R.string.vpn_connected;
			break;
		case CONNECTING:
			text = R.string.vpn_connect_msg;
			break;
		case DISCONNECTING:
		case DISCONNECTING_SHOW_REPORT:
			text = R.string.vpn_disconnect_msg;
			break;
		default:
			// States not listed above, such as DISABLED, show a text chosen by the error.
			text = errorText(error);
		}
		statusText.setText(text);
		statusText.setTextColor(getResources().getColor(state == VpnStateService.State.CONNECTED
				? R.color.main_status_on : R.color.main_status_off));
		// Any state but DISABLED offers Disconnect, matching onConnectClicked, which disconnects
		// in every such state.
		connectButton.setText(state == VpnStateService.State.DISABLED ? R.string.main_connect : R.string.main_disconnect);

		// Reached on every listener callback, but acted on only when the state actually changed.
		if (state != lastState)
		{
			if (state == VpnStateService.State.CONNECTED)
			{
				// The baseline for smart-route changes becomes the settings the new tunnel runs
				// with.
				smartRoute = smartRouteState();
				showInterstitial();
				// A successful connection opens the report with a duration of zero.
				openReport(true, 0);
			}
			else if (userDisconnect && (state == VpnStateService.State.DISCONNECTING_SHOW_REPORT
					|| state == VpnStateService.State.DISABLED))
			{
				// The listener sees each state in turn; a disconnect with no current profile
				// skips DISCONNECTING_SHOW_REPORT and goes straight to DISABLED.
				userDisconnect = false;
				// vpnService is set here because this branch needs a changed state while
				// userDisconnect is true, which only follows a click on a bound service.
				long since = vpnService.getLastConnectionTime();
				// The duration is time since the last connection, e.g. connected at 10:00:00 and
				// reported at 10:05:00 gives 300000 ms; no recorded time gives 0.
				openReport(false, since > 0 ? System.currentTimeMillis() - since : 0);
			}
			// Stored even when no report opens, so the same state is not handled twice.
			lastState = state;
		}
		if (error != lastError)
		{
			// The server refused the account: the products screen is the way to go on.
			if (error == VpnStateService.ErrorState.VIP_EXPIRED
					|| error == VpnStateService.ErrorState.PURCHASE_REQUIRED)
			{
				startActivity(new Intent(this, ProductActivity.class));
			}
			// Updated for every change, so a repeated VIP_EXPIRED opens the products screen only
			// once until the error changes.
			lastError = error;
		}
	}

	private int errorText(VpnStateService.ErrorState error)
	{
		// Errors not listed, such as AUTH_FAILED or UNREACHABLE, share the generic failure text.
		switch (error)
		{
		case NO_ERROR:
			return R.string.vpn_disconnected;
		case ACQUIRE_FAIL:
			return R.string.try_another;
		case VIP_EXPIRED:
			return R.string.main_vip_expired;
		case PURCHASE_REQUIRED:
			return R.string.main_purchase_required;
		default:
			return R.string.main_connect_failed;
		}
	}

	private void openReport(boolean connected, long duration)
	{
		// ReportActivity reads "connected" and "duration" from these extras.
		Intent intent = new Intent(this, ReportActivity.class);
		intent.putExtra("connected", connected);
		intent.putExtra("duration", duration);
		startActivity(intent);
	}

	private void showInterstitial()
	{
		// Shows nothing if the ad isn't loaded yet; the connect is not held back for it.
		if (interstitialAd != null && interstitialAd.isLoaded())
		{
			interstitialAd.show();
			// The show time is saved in the preferences only when an ad was actually shown.
			settings.setLastFullAdShowTime(System.currentTimeMillis());
		}
	}

	private void onConnectClicked()
	{
		// Any state other than DISABLED, connecting included, makes this click a disconnect.
		if (vpnService != null && vpnService.getState() != VpnStateService.State.DISABLED)
		{
			// Without KEY_CONNECT_OR_DISCONNECT and a location the service disconnects, and the
			// user flag makes it report DISCONNECTING_SHOW_REPORT.
			userDisconnect = true;
			Intent intent = new Intent(this, CharonVpnService.class);
			intent.putExtra(CharonVpnService.KEY_DISCONNECT_FROM_USER, true);
			startService(intent);
			return;
		}

		// prepare returns an intent when the user still has to grant VPN consent and null when it
		// is already granted.
		Intent consent = VpnService.prepare(this);
		if (consent != null)
		{
			// connect runs only after the consent screen returns RESULT_OK.
			startActivityForResult(consent, REQUEST_VPN_PERMISSION);
		}
		else
		{
			connect();
		}
	}

	private void connect()
	{
		// Starting a load here gives the ad time to be ready when CONNECTED arrives and
		// showInterstitial runs.
		if (interstitialAd != null && interstitialAd.isCanLoad())
		{
			interstitialAd.startLoad();
		}
		Intent intent = new Intent(this, CharonVpnService.class);
		intent.putExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, true);
		// The service connects to the location selected in the preferences.
		intent.putExtra(CharonVpnService.KEY_LOCATION, settings.getCurrentLocation());
		startService(intent);
	}

	private void reconnect()
	{
		Intent intent = new Intent(this, CharonVpnService.class);
		// Used when the location or smart-route settings change while connected.
		intent.putExtra(CharonVpnService.KEY_RECONNECT, true);
		startService(intent);
	}

	private void setupDrawer()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_drawer_open, R.string.main_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		// Without an action bar the toggle still opens the drawer by swipe, but no home button is
		// shown.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		drawerToggle.syncState();

		drawerAdapter = new DrawerMenuAdapter(this);
		drawerAdapter.setListener(new MenuListener()
		{
			@Override
			public void onShare()
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.main_share_text)
						+ " https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
				// Marked as shared once the chooser is opened, whether or not anything is actually
				// sent.
				settings.setShared(true);
			}

			@Override
			public void onRate()
			{
				try
				{
					// Fails with ActivityNotFoundException when no app handles market links; a
					// toast is shown then.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(MainActivity.this, R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
				}
			}
		});

		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				drawerLayout.closeDrawers();
				// The row's Integer tag is handed to the adapter, the same call the Support and
				// FAQ buttons make with a string resource id.
				drawerAdapter.onMenuItemSelected((Integer) view.getTag());
			}
		});
		updateAboutDot();
	}

	private void setupAds()
	{
		if (settings.isBannerAd1Enabled())
		{
			ViewGroup bannerWrapper = (ViewGroup) findViewById(R.id.banner_wrapper);
			// The banner is medium when the size is "medium" in any letter case; the last argument
			// is passed as null.
			new BannerAd(this, bannerWrapper, settings.getBannerAd1Id(),
					"medium".equalsIgnoreCase(settings.getBannerAd1Size()), null).loadAd();
		}
		// The interstitial manager exists only when connect ads are on, which is why every use
		// checks it for null.
		if (settings.isConnectAd())
		{
			interstitialAd = new InterstitialAdManager(this);
			interstitialAd.startLoad();
		}
	}

	private void setClickListener(int id, View.OnClickListener listener)
	{
		findViewById(id).setOnClickListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		settings = AppPrefs.getInstance(this);

		// With no saved user the screen never sets its layout; finish keeps Back from returning to
		// it.
		if (settings.getUserInfo() == null)
		{
			startActivity(new Intent(this, AutoRegisterActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.main);
		// ReportActivity's rating prompt reads this count; a recreated screen is the same run.
		if (savedInstanceState == null)
		{
			settings.incrementRunCount();
		}
		// Sets the first smart-route baseline, which a connection replaces in updateState.
		smartRoute = smartRouteState();

		statusText = (TextView) findViewById(R.id.textStatus);
		locationText = (TextView) findViewById(R.id.textLocation);
		noticeText = (TextView) findViewById(R.id.textNotice);
		flagImage = (ImageView) findViewById(R.id.imgFlag);
		connectButton = (Button) findViewById(R.id.btnConnect);

		connectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onConnectClicked();
			}
		});
		setClickListener(R.id.locationWrap, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(new Intent(MainActivity.this, LocationActivity.class), REQUEST_LOCATION);
			}
		});
		setClickListener(R.id.btnProducts, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, ProductActivity.class));
			}
		});
		// Support and FAQ are handled by the drawer adapter but not listed in it.
		setClickListener(R.id.btnSupport, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				drawerAdapter.onMenuItemSelected(R.string.menu_support);
			}
		});
		setClickListener(R.id.btnFaq, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				drawerAdapter.onMenuItemSelected(R.string.menu_faq);
			}
		});

		setupDrawer();
		updateLocation();
		// Runs before binding, so it shows the disconnected state and seeds lastState and
		// lastError.
		updateState();
		setupAds();

		// BIND_AUTO_CREATE creates the service if it isn't running; the connection callback then
		// loads the live state.
		bound = bindService(new Intent(this, VpnStateService.class), serviceConnection, BIND_AUTO_CREATE);
		// Called after the views exist because configCallback writes to noticeText and the
		// location views.
		loadConfig();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// ReportActivity only shows the native ad: it is reloaded here once it is 30 minutes old,
		// was shown twice or was clicked.
		ExApplication.nativeAdManager.loadIfNeeded(new NativeAdManager.Settings()
		{
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_VPN_PERMISSION:
			if (resultCode == RESULT_OK)
			{
				connect();
			}
			break;
		case REQUEST_LOCATION:
		{
			String before = shownLocation;
			updateLocation();
			// Only an OK result while connected with a different location restarts the tunnel;
			// picking the same location keeps it running.
			if (resultCode == RESULT_OK && isConnected() && !TextUtils.equals(before, shownLocation))
			{
				reconnect();
			}
			break;
		}
		case REQUEST_SMART_ROUTE:
		{
			// The baseline is updated even when not connected, so later checks compare against the
			// latest settings.
			Object now = smartRouteState();
			if (!now.equals(smartRoute) && isConnected())
			{
				reconnect();
			}
			smartRoute = now;
			break;
		}
		case REQUEST_TICKET:
			// The drawer is redrawn after the tickets screen returns, since what its rows show may
			// have changed.
			drawerAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle handles the home button that opens the drawer; null covers the case where
		// setupDrawer never ran.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (vpnService != null)
		{
			// Stops callbacks into this finished screen before the binding is released.
			vpnService.unregisterListener(stateListener);
		}
		if (bound)
		{
			// The binding is released only if bindService reported success.
			unbindService(serviceConnection);
		}
	}
}
