/*
 * Lists the stored locations and applies the one the user taps, returning RESULT_OK. The
 * speed-test menu item fetches a list of gateways per location, and the callback queues one
 * SpeedTestTask per result on a single background HandlerThread, so tests run one after another.
 * Each task downloads from its location's gateways, writes the measured rate into the shared
 * Location object and asks the UI handler to refresh the adapter. The thread starts in the
 * constructor and is quit in onDestroy.
 */
package com.zenvibex.vpn.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import adapters.LocationAdapter;
import adapters.LocationSelectListener;

import api.ApiCallback;
import api.ApiClient;
import api.ApiRequest;
import api.ApiResponse;

import base.BaseActivity;

import app.config.AppPrefs;
import app.config.Gateway;
import app.config.Location;
import app.config.SpeedTestResponse;
import app.config.SpeedTestResult;

import us.brarolio.speedvpn.R;

public class LocationActivity extends BaseActivity
{
	private ListView listView;
	private LocationAdapter adapter;

	/**
	 * Synchronized because the speed thread looks items up while the adapter reads them on the
	 * main thread.
	 */
	private List locations = Collections.synchronizedList(new ArrayList());
	/**
	 * Static and assigned in loadLocations; the speed-test menu item reads its API hosts.
	 */
	private static AppPrefs settings;

	private boolean testing = false;
	private HandlerThread speedThread = new HandlerThread("speed");
	private Handler speedHandler;
	private Handler uiHandler;

	/**
	 * The highest rate any testSpeed call has returned during this activity; each download's
	 * result is compared against it.
	 */
	private double bestSpeed;
	private class SpeedTestTask implements Runnable
	{
		private double speed = 0;
		private SpeedTestResult speedTest;
		private Location item;

		/**
		 * Looks up the list's own Location that equals the result's one, so updates reach the
		 * object the adapter shows; with no match, item stays null and run does nothing.
		 */
		public SpeedTestTask(SpeedTestResult speedTest)
		{
			this.speedTest = speedTest;

			Location item = speedTest.getLocation();
			int index = locations.indexOf(item);
			if (index != -1)
			{
				this.item = (Location) locations.get(index);
			}
		}

		@Override
		public void run()
		{
			if (item == null)
			{
				return;
			}

			item.setSelected(false);

			try
			{
				// Downloads from each gateway in turn and keeps the highest rate; for example,
				// 3,000,000 and 5,000,000 bits per second leave 5,000,000.
				List<Gateway> gateways = (List<Gateway>) speedTest.getGateways();
				for (Gateway gateway : gateways)
				{
					ApiRequest request = new ApiRequest();
					request.setHost(gateway.getIp());
					request.setPath("/api/speedTest.file");
					InputStream input = ApiClient.openStream(request);
					// A gateway whose stream cannot be opened is skipped.
					if (input != null)
					{
						// Closed here whatever testSpeed returns or throws.
						try (InputStream stream = input)
						{
							speed = Math.max(speed, testSpeed(stream, item));
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			finally
			{
				// Runs even if a gateway fails, so the item ends with the best rate found, or 0
				// when none worked.
				item.setPingMs(speed);
				item.setSelected(false);
			}
		}
	}
	
	// 下载测速，最多6秒，边下载边刷新当前速度
	private double testSpeed(InputStream input, Location item) throws IOException
	{
		// Reads in 2,048-byte chunks (2 << 10) until the end of the stream or until more than
		// 6,000 ms have passed.
		long startTime = Calendar.getInstance().getTimeInMillis();
		byte[] buffer = new byte[2 << 10];
		long sumSize = 0;
		double speed = 0;
		double avgSpeed = 0;
		while (true)
		{
			int len = input.read(buffer);
			if (len == -1)
			{
				speed = avgSpeed;
				break;
			}

			sumSize += len;
			long now = Calendar.getInstance().getTimeInMillis();
			long diff = now - startTime;

			// Past the time limit, the result is the last average, which does not count this final
			// chunk.
			if (diff > 6000)
			{
				speed = avgSpeed;
				break;
			}

			// Skips the rate while no millisecond has passed, which also avoids dividing by zero.
			if (now > startTime)
			{
				// Gives bits per second: 500,000 bytes after 2,000 ms gives 500000 * 8 * 1000 /
				// 2000 = 2,000,000. The running value is shown while the download continues.
				avgSpeed = (double) sumSize * 8 * 1000 / diff;
				item.setPingMs(avgSpeed);
				notifyAdapter();
			}
		}

		if (speed > bestSpeed)
		{
			bestSpeed = speed;
			input.close();
		}
		return speed;
	}

	private void loadLocations()
	{
		settings = AppPrefs.getInstance(this);
		// Cleared before refilling so that a reload does not duplicate entries.
		locations.clear();

		List<Location> items = settings.getLocationList();
		locations.addAll(items);

		listView = (ListView) findViewById(R.id.listLocation);
		LocationSelectListener selectListener = new LocationSelectListener()
		{
			@Override
			public void onLocationSelected(Location location)
			{
				// Selecting a location saves it and closes the screen with RESULT_OK for the
				// caller.
				settings.applyLocation(location);
				setResult(RESULT_OK);
				finish();
			}
		};
		adapter = new LocationAdapter(this, locations, selectListener);
		listView.setAdapter(adapter);
	}

	/**
	 * The speed thread cannot touch the list view, so the refresh is posted to the UI handler.
	 */
	private void notifyAdapter()
	{
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
			}
		});
	}

	ApiCallback speedCallback;

	public LocationActivity()
	{
		// The thread starts at construction so that its looper exists for speedHandler; the
		// no-argument Handler binds to the thread creating the activity, which is the main thread.
		speedThread.start();
		speedHandler = new Handler(speedThread.getLooper());
		uiHandler = new Handler();
		speedCallback = new ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				boolean success = response.isSuccess();
				if (success)
				{
					SpeedTestResponse data =
							(SpeedTestResponse) response.getData();
					List<SpeedTestResult> list = data.getSpeedTests();
					// Tasks are queued in list order on the single speed thread.
					for (SpeedTestResult test : list)
					{
						// 每个节点的线路测试
						speedHandler.post(new SpeedTestTask(test));
					}
				}

			}

			@Override
			public void onError()
			{
				String msg = "网络异常，测试失败";
				Toast.makeText(LocationActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		loadLocations();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The speed thread was started in the constructor; it ends with its activity.
		speedThread.quit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_location, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_speed_test:
			// Each tap fetches the test list again and queues a fresh round behind any tests still
			// running.
			ApiRequest request = new ApiRequest();
			request.setHosts(settings.getApiHosts());
			request.setPath("/api/speedTestList.json");
			ApiClient.post(request, speedCallback);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
