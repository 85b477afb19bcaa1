/*
 * Shows the app's About screen: the installed version name, an upgrade prompt when stored version
 * info reports a newer version code, a privacy-policy link, and a request to delete account data
 * for signed-in users. The deletion flow runs from showDeleteDialog to requestAccountDelete, which
 * shows a progress dialog and posts to the API. DeleteCallback closes that dialog and reports the
 * server's message. The destroyed flag and the dismissals in onDestroy keep dialogs from outliving
 * the activity.
 */
package com.zenvibex.vpn.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import api.ApiCallback;
import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;

import base.BaseActivity;

import app.config.AppPrefs;
import app.config.UserInfo;
import app.config.VersionInfo;

import util.AppIdentity;
import util.DeviceInfo;

import us.brarolio.speedvpn.R;

public class AboutActivity extends BaseActivity
{
	private TextView versionText;
	private TextView updateText;
	private Button upgradeButton;

	private TextView privacyText;
	private TextView dataDeleteText;

	/**
	 * At most one progress dialog is tracked; showLoading replaces it and dismissLoading hides it.
	 */
	private ProgressDialog loadingDialog;
	private AlertDialog deleteDialog;

	/**
	 * Set in onDestroy so that showLoading opens no new dialog once the activity is being torn
	 * down.
	 */
	private boolean destroyed;

	private AppPrefs settings;

	/**
	 * Compares the installed versionCode with the one in stored VersionInfo. For example, stored
	 * 42 against installed 40 reveals the update text and the upgrade button, while equal codes or
	 * no stored info leave them as the layout sets them. Any failure, such as the package lookup,
	 * is printed and changes nothing.
	 */
	private void checkUpgrade()
	{
		try
		{
			PackageManager pm = getPackageManager();
			String packageName = getPackageName();

			PackageInfo info = pm.getPackageInfo(packageName, 0);
			int currentCode = info.versionCode;

			VersionInfo vi = settings.getVersion();
			if (vi != null && vi.getVersionCode() > currentCode)
			{
				updateText.setVisibility(View.VISIBLE);
				upgradeButton.setVisibility(View.VISIBLE);
				upgradeButton.setText(R.string.upgrade);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; if none does, a short toast is shown
	 * instead of letting ActivityNotFoundException escape.
	 */
	private void openUrl(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void dismissLoading()
	{
		// Checks isShowing, so a second call, or a call when no dialog was ever created, does
		// nothing.
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
	}

	/**
	 * Sends both the stored credentials and the sign-in credentials from UserInfo, along with the
	 * app identity fields. The reply goes to DeleteCallback, which closes the loading dialog that
	 * this method opens first.
	 */
	private void requestAccountDelete()
	{
		showLoading();

		// Relies on stored user info existing; onCreate shows the delete link only when it does
		// and has a sign-in username.
		UserInfo user = settings.getUserInfo();

		ApiRequest request = new ApiRequest();
		request.setHosts(settings.getApiHosts());
		request.setPath("/api/accountDeleteRequest.json");
		request.put("username", user.getUsername());
		request.put("password", user.getPassword());
		request.put("signInUsername", user.getSignInUsername());
		request.put("signInPassword", user.getSignInPassword());
		request.put("platform", "a");
		request.put("channel", AppIdentity.getChannel(this));
		request.put("alias", AppIdentity.getAlias(this));
		request.put("appVersionCode", String.valueOf(DeviceInfo.getAppVersionCode(this)));
		request.put("sign", AppIdentity.getSign(this));
		request.put("localGeo", AppIdentity.getLocalGeo(this));

		ApiClient.post(request, new DeleteCallback());
	}

	private void showDeleteDialog()
	{
		// A second tap while the dialog is open does nothing, so dialogs never stack.
		if (deleteDialog != null && deleteDialog.isShowing())
		{
			return;
		}

		// A dialog that exists but is no longer showing is dismissed and dropped before a new one
		// is built.
		if (deleteDialog != null)
		{
			deleteDialog.dismiss();
			deleteDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.data_delete_request);
		builder.setMessage(R.string.data_delete_msg);

		builder.setPositiveButton(R.string.data_delete_action, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The dialog closes before the request starts, so only the progress dialog stays
				// on screen.
				dialog.dismiss();
				requestAccountDelete();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		deleteDialog = builder.show();
	}

	private void showLoading()
	{
		// Any visible progress dialog is closed first so that two never overlap.
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}

		// After onDestroy, no new window is attached to this activity.
		if (destroyed)
		{
			return;
		}

		// The dialog is indeterminate and not cancelable, so the user waits until the callback
		// dismisses it.
		loadingDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading), true, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		destroyed = false;

		// Preferences must be loaded before checkUpgrade and the click handlers read them.
		settings = AppPrefs.getInstance(this);

		versionText = findViewById(R.id.textVersion);
		updateText = findViewById(R.id.textUpdate);

		upgradeButton = findViewById(R.id.btnUpgrade);
		upgradeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The version info is read at click time; checkUpgrade reveals this button only
				// when that info exists.
				VersionInfo info = settings.getVersion();
				openUrl(info.getUpgradeUrl());
			}
		});

		// The version name is inserted into the version_format string; if the package lookup
		// fails, the text is left as the layout set it.
		try
		{
			PackageManager pm = getPackageManager();
			String packageName = getPackageName();
			String versionFormat = getResources().getString(R.string.version_format);

			PackageInfo info = pm.getPackageInfo(packageName, 0);
			String versionName = info.versionName;

			String version = String.format(versionFormat, versionName);
			versionText.setText(version);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		checkUpgrade();

		privacyText = findViewById(R.id.textPrivacy);
		privacyText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = "https://www.vpnapp.example/privacy.html";
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
				}
			}
		});

		dataDeleteText = findViewById(R.id.textDataDelete);

		UserInfo user = settings.getUserInfo();
		// The deletion link appears only for a stored user who has a sign-in username.
		if (user != null && user.getSignInUsername() != null)
		{
			dataDeleteText.setVisibility(View.VISIBLE);
		}
		else
		{
			dataDeleteText.setVisibility(View.GONE);
		}

		dataDeleteText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDeleteDialog();
			}
		});

	}

	@Override
	protected void onDestroy()
	{
		// Open dialogs are dismissed before super.onDestroy so that none is left attached to a
		// finished activity.
		if (deleteDialog != null)
		{
			deleteDialog.dismiss();
			deleteDialog = null;
		}

		dismissLoading();

		super.onDestroy();

		destroyed = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The action-bar up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Both outcomes dismiss the loading dialog before showing a long toast.
	 */
	private class DeleteCallback implements ApiCallback
	{
		@Override
		public void onSuccess(ApiResponse response)
		{
			dismissLoading();

			boolean success = response.isSuccess();
			// Only a successful deletion hides the link; either way, the server's message is shown
			// as given.
			if (success)
			{
				dataDeleteText.setVisibility(View.GONE);
			}

			String message = response.getMessage();
			Toast.makeText(AboutActivity.this, message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError()
		{
			dismissLoading();
			String message = getString(R.string.network_error_retry);
			Toast.makeText(AboutActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

}
