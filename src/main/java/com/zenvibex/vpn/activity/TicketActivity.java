/*
 * Builds the support-message screen: onCreate creates the list and detail adapters, wires the list
 * to them and then posts one request for the account's messages. The shared callback either fills
 * the list or shows a toast. A tap on a row goes through showMessage, which updates the list
 * adapter, sets the activity result and shows that single message in a dialog. The adapters must
 * exist before loadMessages runs, because the callback and the click listener both write to them.
 */
package com.zenvibex.vpn.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.Collections;

import adapters.TicketAdapter;
import adapters.TicketDetailAdapter;

import api.ApiCallback;
import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;

import base.BaseActivity;

import app.config.AppPrefs;
import app.config.SupportMessage;
import app.config.SupportMessageList;
import app.config.UserInfo;

import util.AppIdentity;

import us.brarolio.speedvpn.R;

/**
 * Lists the user's support messages. A tap opens the message in a dialog and marks it read.
 */
public class TicketActivity extends BaseActivity
{
	/**
	 * Holds the loaded messages and their read state, which markRead changes in place.
	 */
	private TicketAdapter adapter;
	private TicketDetailAdapter detailAdapter;

	/**
	 * A response flagged unsuccessful shows the server's own message. onError, where no usable
	 * response came back, shows the generic retry text and leaves the list unchanged.
	 */
	private final ApiCallback messagesCallback = new ApiCallback()
	{
		@Override
		public void onSuccess(ApiResponse response)
		{
			if (response.isSuccess())
			{
				adapter.setItems(((SupportMessageList) response.getData()).getMessages());
			}
			else
			{
				Toast.makeText(TicketActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError()
		{
			Toast.makeText(TicketActivity.this, R.string.network_error_retry, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Credentials come from the stored UserInfo and hosts from AppPrefs, and the request also
	 * carries the channel and alias from AppIdentity.
	 */
	private void loadMessages()
	{
		AppPrefs settings = AppPrefs.getInstance(this);
		UserInfo user = settings.getUserInfo();

		ApiRequest request = new ApiRequest();
		request.setHosts(settings.getApiHosts());
		request.setPath("/api/supportMessages.json");
		request.put("username", user.getUsername());
		request.put("password", user.getPassword());
		request.put("channel", AppIdentity.getChannel(this));
		request.put("alias", AppIdentity.getAlias(this));

		ApiClient.post(request, messagesCallback);
	}

	private void showMessage(SupportMessage message)
	{
		adapter.markRead(message.getId());
		// Once any message is opened, the starting activity receives RESULT_OK on finish. If
		// nothing is tapped, the result stays at its default.
		setResult(RESULT_OK);

		// The detail adapter is reused and gets exactly one item. Its null click listener makes
		// its row inert, and OK just dismisses the dialog.
		detailAdapter.setItems(Collections.singletonList(message));
		new AlertDialog.Builder(this)
				.setAdapter(detailAdapter, null)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		adapter = new TicketAdapter(this);
		detailAdapter = new TicketDetailAdapter(this);

		ListView listView = (ListView) findViewById(R.id.listTicket);
		// The empty view shows whenever the adapter has no items, including before the response
		// arrives or after a failed load.
		listView.setEmptyView(findViewById(R.id.textEmpty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showMessage((SupportMessage) adapter.getItem(position));
			}
		});

		loadMessages();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up arrow finishes the activity, which returns any result set in showMessage.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
