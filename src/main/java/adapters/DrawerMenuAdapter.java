/*
 * Drives a navigation drawer from one list of string resource ids that serve both as row labels
 * and as menu keys. getView maps each id to its text, icon and optional dot. onMenuItemSelected
 * maps an id to an activity launch or to a MenuListener callback. getView tags each row with its
 * id, which lets a caller pass a clicked row's tag back to onMenuItemSelected. Setting the about
 * dot redraws the rows so the indicator changes at once.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvibex.vpn.activity.AboutActivity;
import com.zenvibex.vpn.activity.FaqActivity;
import com.zenvibex.vpn.activity.SettingActivity;
import com.zenvibex.vpn.activity.SmartRouteActivity;
import com.zenvibex.vpn.activity.TicketActivity;

import java.util.ArrayList;
import java.util.List;

import us.brarolio.speedvpn.R;

public class DrawerMenuAdapter extends BaseAdapter {

	/**
	 * Integer string resource ids in display order; the order they are added in the constructor is
	 * the drawer's row order.
	 */
	private List menuItems = new ArrayList();
	private Activity activity;
	private boolean supportDot = false;
	private boolean aboutDot = false;
	private LayoutInflater inflater;
	private MenuListener listener;
	
	public DrawerMenuAdapter(Activity activity) {
		super();
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		menuItems.add(R.string.menu_smart_route);
		menuItems.add(R.string.menu_share);
		menuItems.add(R.string.menu_rate);
		menuItems.add(R.string.menu_setting);
		menuItems.add(R.string.menu_about);
	}

	/**
	 * An id that matches no branch does nothing. The support and smart route screens start for a
	 * result with request codes 104 and 108, so the host activity's onActivityResult receives
	 * their outcome under those codes; the other screens start without a result.
	 */
	public void onMenuItemSelected(int itemRes) {
		if (itemRes == R.string.menu_support) {
			Intent intent = new Intent(activity, TicketActivity.class);
			activity.startActivityForResult(intent, 104);
		} else if (itemRes == R.string.menu_smart_route){
			Intent intent = new Intent(activity, SmartRouteActivity.class);
			activity.startActivityForResult(intent, 108);
		}
		else if (itemRes == R.string.menu_faq) {
			Intent intent = new Intent(activity, FaqActivity.class);
			activity.startActivity(intent);
		} else if (itemRes == R.string.menu_about) {
			Intent intent = new Intent(activity, AboutActivity.class);
			activity.startActivity(intent);
		} else if (itemRes == R.string.menu_setting) {
			Intent intent = new Intent(activity, SettingActivity.class);
			activity.startActivity(intent);
		}
		else if (itemRes == R.string.menu_share){
			// Share and rate open no screen here; with no listener set, these items do nothing
			// when selected.
			if (listener != null){
				listener.onShare();
			}
		}
		else if (itemRes == R.string.menu_rate){
			if (listener != null){
				listener.onRate();
			}
		}
	}

	/**
	 * notifyDataSetChanged makes the visible rows rebind, so the about row shows or hides its dot
	 * right away.
	 */
	public void setAboutDotVisible(boolean visible) {
		this.aboutDot = visible;
		notifyDataSetChanged();
	}

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = inflater.inflate(R.layout.drawer_menu_item, null);
		}
		// The stored element is unboxed here and then used as the string id, the dot key and the
		// icon key.
		int menuRes = (Integer) menuItems.get(position);
		String strMenu = activity.getString(menuRes);
		((TextView) itemView.findViewById(R.id.textMenu)).setText(strMenu);
		ImageView imgDot = (ImageView) itemView.findViewById(R.id.imgDot);
		// Visibility is set explicitly in both branches because rows are recycled, and a dot left
		// visible on a reused view would otherwise appear on the wrong item.
		if ((menuRes == R.string.menu_support && supportDot) || (menuRes == R.string.menu_about && aboutDot)) {
			imgDot.setVisibility(View.VISIBLE);
		} else {
			imgDot.setVisibility(View.GONE);
		}
		ImageView imgIcon = (ImageView)itemView.findViewById(R.id.imgIcon);
		// An id with no matching case leaves whatever icon the recycled view already had.
		switch (menuRes){
		case R.string.menu_support:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_support);
			break;
		case R.string.menu_smart_route:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_smart_proxy);
			break;
		case R.string.menu_share:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_share);
			break;
		case R.string.menu_rate:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_rate);
			break;
		case R.string.menu_setting:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_setting);
			break;
		case R.string.menu_faq:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_faq);
			break;
		case R.string.menu_about:
			imgIcon.setImageResource(R.drawable.drawer_menu_icon_about);
			break;
		}
		// Tagging the row with its string id lets a click handler hand it straight to
		// onMenuItemSelected.
		itemView.setTag(menuRes);
		return itemView;
	}
}
