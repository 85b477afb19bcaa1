/*
 * Lists products from AppPrefs, binding name, price and description into each row. The buy button
 * of a row sends that row's product to the ProductSelectListener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvibex.vpn.activity.ProductActivity;

import java.util.List;

import app.config.AppPrefs;
import app.config.Product;

import util.AppIdentity;

import us.brarolio.speedvpn.R;

public class ProductAdapter extends BaseAdapter{

	private Context context;
	private List products;
	private LayoutInflater inflater;
	private ProductActivity.ProductSelectListener listener;
	private AppPrefs store;
	public ProductAdapter(Context context, ProductActivity.ProductSelectListener listener){
		this.context = context;
		store = AppPrefs.getInstance (context);
		// The product list is fetched only here; getCount, getItem and getView all read this same
		// reference.
		products = store.getProductList();
		inflater = LayoutInflater.from (context);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		View contentView = convertView;
		if (contentView == null){
			contentView = inflater.inflate(R.layout.product_item,null);
		}
		ImageView imgIcon = (ImageView )contentView.findViewById(R.id.imgIcon);
		TextView textName = (TextView) contentView.findViewById(R.id.textName);
		TextView textPrice = (TextView) contentView.findViewById(R.id.textPrice);
		TextView textDesc = (TextView) contentView.findViewById(R.id.textDesc);
		Button btnBuy = (Button) contentView.findViewById(R.id.btnBuy);
		final Product product = (Product) products.get (position );
		textName.setText (product.getName());
		// The price goes through AppIdentity.formatPrice and gets a literal dollar prefix, so the
		// currency symbol does not change with locale.
		textPrice.setText("$"+AppIdentity.formatPrice(product.getPrice()));
		textDesc.setText(product.getInfo());
		// A fresh listener on every bind, capturing the final product, keeps a recycled row's
		// button tied to the item it now shows.
		btnBuy.setOnClickListener (new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onProductSelected(product);
			}
		});
		// The row's tag holds the bound Product, so code that has only the view can get back to
		// its item.
		contentView.setTag(product);
		return contentView;
	}

}
