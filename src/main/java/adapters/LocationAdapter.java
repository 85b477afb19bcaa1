/*
 * Shows server locations as rows with a flag, a name and a checked or unchecked look, where the
 * checked row is the one AppPrefs picks from the list at construction. Each row caches its child
 * views in a ViewHolder stored as the view tag, so findViewById runs once per inflated view.
 * Tapping a row hands its Location to the LocationSelectListener. The adapter itself never
 * reassigns selectedLocation, so the highlight stays on the constructor's choice.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.config.AppPrefs;
import app.config.Location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.FlagLoader;

import us.brarolio.speedvpn.R;

public class LocationAdapter extends BaseAdapter{

	private Context context;
	private List locations;
	private LocationSelectListener listener;
	private AppPrefs store;
	/**
	 * Set once from store.selectLocation in the constructor; when it is null, no row is drawn as
	 * checked.
	 */
	private Location selectedLocation;
	private LayoutInflater inflater;
	private ViewHolder holder;

	private Map speeds = new ConcurrentHashMap();
	private long speedTime = 0 ;

	public LocationAdapter(Context context ,List locations ,LocationSelectListener listener){
		this.context = context;
		this.locations = locations;
		this.listener = listener;
		inflater = LayoutInflater.from(this.context);
		store = AppPrefs.getInstance (context);
		selectedLocation = store.selectLocation (locations);
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView ,ViewGroup group) {
		View contentView = convertView;
		if (contentView == null){
			contentView = inflater.inflate (R.layout.location_item,null);
		}
		// A freshly inflated view has no tag yet, so its holder is created and attached once; a
		// recycled view returns the holder it already carries.
		holder = (ViewHolder) contentView.getTag();
		if (holder == null){
			holder = new ViewHolder();
			contentView.setTag(holder);
			holder.flagIcon = (ImageView) contentView.findViewById (R.id.imgFlag);
			holder.signalIcon = (ImageView) contentView.findViewById(R.id.signal);
			holder.nameText = (TextView) contentView.findViewById(R.id.textName);
			holder.itemWrap = contentView.findViewById(R.id.itemWrap);
			holder.checkIcon = (ImageView) contentView.findViewById(R.id.imgCheck);
			holder.speedText = (TextView) contentView.findViewById(R.id.textSpeed);
			holder.speedProgress = (ProgressBar) contentView.findViewById(R.id.progressSpeed);
		}
		//load Data
		final Location location = (Location) locations.get (position);
		//load flag
		Drawable flag = FlagLoader.load(location.getCountry());
		holder.flagIcon.setImageDrawable(flag);
		//set text
		holder.nameText.setText (location.getName());
		// The final location captured here makes each click report the item bound at this moment,
		// since the listener is replaced on every rebind.
		holder.itemWrap.setOnClickListener (new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLocationSelected (location);
			}
		});
		// Rows are matched by location id string, not by object identity, so an equal Location
		// from a reloaded list still shows as selected. A null selection gives a null id, and
		// equals then returns false for every row.
		String locId = selectedLocation != null ? selectedLocation.getLocation() : null;
		if (location.getLocation().equals(locId)){
			holder.itemWrap.setBackgroundResource (R.drawable.location_item_checked);
			holder.checkIcon.setImageResource (R.drawable.location_item_check_checked);
			holder.itemWrap.setSelected(true);
		}
		else{
			// The unchecked branch resets the background, the icon and the selected state because
			// a recycled view may still carry the checked look.
			holder.itemWrap.setBackgroundResource (R.drawable.location_item_unchecked);
			holder.checkIcon.setImageResource (R.drawable.location_item_check_normal);
			holder.itemWrap.setSelected(false);
		}
		return contentView;
	}


	private class ViewHolder{
		@SuppressWarnings("unused")
		ImageView flagIcon;
		@SuppressWarnings("unused")
		ImageView signalIcon;
		@SuppressWarnings("unused")
		TextView nameText;
		@SuppressWarnings("unused")
		View itemWrap;
		@SuppressWarnings("unused")
		ImageView checkIcon;
		@SuppressWarnings("unused")
		TextView speedText;
		@SuppressWarnings("unused")
		ProgressBar speedProgress;
	}

}
