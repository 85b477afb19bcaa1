/*
 * Renders a support conversation as chat bubbles. Messages from the user get the right-side
 * background and a larger left margin; all others get the left-side background and a larger right
 * margin, which pushes each bubble toward its own side. Both margins are read once from dimension
 * resources.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.config.SupportMessage;

import util.DurationFormatter;

import us.brarolio.speedvpn.R;

public class TicketDetailAdapter  extends BaseAdapter{

	private final LayoutInflater inflater;
	private final Context context;
	private List items = new ArrayList();
	private int margin;
	private int bigMargin;

	public TicketDetailAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// getDimension returns pixels as a float and the cast drops the fraction, so 12.75 becomes
		// 12.
		margin = (int) context.getResources().getDimension(R.dimen.ticket_margin);
		bigMargin = (int) context.getResources().getDimension(R.dimen.ticket_margin_big);
	}

	public void setItems(List items) {
		this.items.clear();
		this.items.addAll(items);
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
			itemView = inflater.inflate(R.layout.ticket_detail_item, null);
		}
		LinearLayout itemWrap = (LinearLayout)itemView.findViewById(R.id.itemWrap);
		SupportMessage item = (SupportMessage) items.get(position);
		TextView fromText = (TextView) itemView.findViewById(R.id.textFrom);
		TextView dateText = (TextView) itemView.findViewById(R.id.textDate);
		TextView contentText = (TextView) itemView.findViewById(R.id.textContent);

		// The existing layout params are changed in place and applied again with setLayoutParams
		// so the new margins take effect. Each branch sets all four margins, so a recycled row
		// keeps none from its last message; for a user message they are bigMargin on the left and
		// margin on the other three sides.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemWrap.getLayoutParams();
		if (item.isFromUser()) {
			itemWrap.setBackgroundResource(R.drawable.right);
			fromText.setText(R.string.ticket_from_you);
			params.setMargins(bigMargin, margin, margin, margin);
		} else {
			itemWrap.setBackgroundResource(R.drawable.left);
			fromText.setText(R.string.ticket_from_rocket_vpn);
			params.setMargins(margin, margin, bigMargin, margin);
		}
		itemWrap.setLayoutParams(params);

		// The date and text are set on every bind, so reused views always show the current
		// message.
		dateText.setText(DurationFormatter.format(item.getCreateTimeMills()));
		contentText.setText(item.getContent());
		return itemView;
	}

}
