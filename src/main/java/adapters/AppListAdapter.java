/*
 * Lists installed apps as rows with icon, label and a checkbox whose state is read from and
 * written to the shared AppPrefs allow list, keyed by package name. A row click updates AppPrefs
 * first and then notifies the optional OnSelectionChangeListener, so a listener that reads the
 * prefs sees the new state. setApps replaces the list contents in place and redraws the rows.
 */
package adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppEntry;
import app.config.AppPrefs;

import java.util.List;

import us.brarolio.speedvpn.R;

public class AppListAdapter extends BaseAdapter{

	private OnSelectionChangeListener listener;
	/**
	 * Holds AppEntry objects; getView casts each element, so any other type fails with
	 * ClassCastException when its row is drawn.
	 */
	private List apps ;
	private Context context = null;
	private LayoutInflater inflater = null;
	private AppPrefs store = null;
	private PackageManager packageManager;

	public AppListAdapter (Context context ,List apps){
		this.context = context;
		this.store = AppPrefs.getInstance (context);
		packageManager = context.getPackageManager();
		this.apps = apps;
		inflater = LayoutInflater.from(this.context);
	}

	public void setListener(OnSelectionChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Empties and refills the list passed to the constructor instead of swapping the reference, so
	 * that list is changed too and must be modifiable.
	 */
	public void setApps(List apps) {
		this.apps.clear();
		this.apps.addAll(apps);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		View contentView = convertView;
		if (contentView == null){
			contentView = inflater.inflate(R.layout.app_item, null);
		}
		ImageView appIcon = (ImageView) contentView.findViewById(R.id.imgIcon);
		TextView appName = (TextView) contentView.findViewById(R.id.txtName);
		CheckBox ckbAllow = (CheckBox) contentView.findViewById(R.id.checkApp);
		AppEntry app = (AppEntry) apps.get(position);
		final ApplicationInfo appInfo = app.appInfo;
		Drawable icon = appInfo.loadIcon(packageManager);
		appIcon.setImageDrawable(icon);
		appName.setText(app.label);
		// The checkbox state is read from AppPrefs on every bind, so a recycled row never keeps
		// the tick of the app it showed before.
		ckbAllow.setChecked(store.isAppAllowed(appInfo.packageName));
		// A new listener is attached on every bind and replaces the one left on a recycled row;
		// the final appInfo captured here ties the click to this position's package.
		ckbAllow.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((CheckBox)v).isChecked()){
					store.addAllowApp(appInfo.packageName);
				}
				else{
					store.removeAllowApp(appInfo.packageName);
				}
				if (listener != null){
					listener.onSelectionChanged();
				}
			}
		});
		return contentView;
	}

	public interface OnSelectionChangeListener{
		void onSelectionChanged();
	}
}
