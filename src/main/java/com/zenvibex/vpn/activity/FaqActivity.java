/*
 * Shows the FAQ page in a WebView. The page address is built from the first stored API host,
 * passed through UrlDecoder, with alias and channel added as query parameters. A progress dialog
 * is shown before loading and closed when the page finishes or fails; a failure also raises a
 * short toast.
 */
package com.zenvibex.vpn.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.List;

import base.BaseActivity;

import app.config.AppPrefs;

import util.AppIdentity;
import util.UrlDecoder;

import us.brarolio.speedvpn.R;

public class FaqActivity extends BaseActivity
{
	private WebView webView;
	private ProgressDialog loadingDialog = null;

	/**
	 * Clears the reference so that later calls, such as the one from onDestroy after the page has
	 * loaded, do nothing.
	 */
	private void dismissLoading()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void showLoading()
	{
		String title = getString(R.string.loading);
		String message = getString(R.string.loading_msg);

		loadingDialog = ProgressDialog.show(this, title, message, true, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		showLoading();

		webView = (WebView) findViewById(R.id.webview);
		AppPrefs prefs = AppPrefs.getInstance(this);
		List<String> hosts = prefs.getApiHosts();

		// Needs at least one stored API host; only the first one is used.
		String host = UrlDecoder.decode(hosts.get(0));

		String alias = AppIdentity.getAlias(this);
		String channel = AppIdentity.getChannel(this);
		// For example, host H, alias A and channel C give H/api/faq.html?alias=A&channel=C.
		String url = host + "/api/faq.html?alias=" + alias + "&channel=" + channel;
		webView.loadUrl(url);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				dismissLoading();
			}

			@Override
			public void onReceivedError(WebView view,
			                            int errorCode, String description, String failingUrl)
			{
				dismissLoading();
				Toast.makeText(FaqActivity.this, R.string.loading_error_msg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dismissLoading();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
