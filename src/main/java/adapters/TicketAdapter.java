/*
 * Lists support messages with a relative date, their text and an open or closed envelope icon,
 * coloring both texts by read state. The two colors are resolved once in the constructor. markRead
 * sets the viewed flag on matching items in place and redraws, so rows change their look without
 * the list being reloaded.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.config.SupportMessage;

import util.DurationFormatter;

import us.brarolio.speedvpn.R;

public class TicketAdapter extends BaseAdapter{

	private final LayoutInflater inflater;
	private final int unreadColor;
	private final int readColor;
	private final Context context;
	/**
	 * The adapter's own list; setItems copies the elements into it, so later adds or removes on
	 * the caller's list do not reach the adapter.
	 */
	private List items = new ArrayList();


	public TicketAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.unreadColor = context.getResources().getColor(R.color.ticket_unread);
		this.readColor = context.getResources().getColor(R.color.ticket_read);
	}

	public void setItems(List items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Every item whose id equals the argument is marked, so duplicate ids all change; an id with
	 * no match still triggers a redraw.
	 */
	public void markRead(int id) {

		for (Object obj : items) {
			SupportMessage item = (SupportMessage) obj;
			if (item.getId() == id) {
				item.setViewed(true);
			}
		}

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = inflater.inflate(R.layout.ticket_item, null);
		}
		ImageView iconImg = (ImageView) itemView.findViewById(R.id.icon);
		TextView dateText = (TextView) itemView.findViewById(R.id.textDate);
		TextView contentText = (TextView) itemView.findViewById(R.id.textContent);
		SupportMessage item = (SupportMessage) items.get(position);
		dateText.setText(DurationFormatter.format(item.getCreateTimeMills()));
		contentText.setText(item.getContent());
		// Starts at the unread color and switches only for viewed items; both text views get a
		// color on every bind, so recycled rows never keep the old one.
		int color = unreadColor;
		if (item.isViewed()) {
			iconImg.setImageResource(R.drawable.email_open);
			color = readColor;
		} else {
			iconImg.setImageResource(R.drawable.email_close);
		}
		dateText.setTextColor(color);
		contentText.setTextColor(color);
		// Tagging the row with its SupportMessage lets a click handler read the message straight
		// from the view.
		itemView.setTag(item);
		return itemView;
	}

}
