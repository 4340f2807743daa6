/*
 * Binds a list of BarcodeDisplayItem objects to rows of a list widget. It inflates one row layout
 * and caches its child views in a ViewHolder kept in the row's tag, so recycled rows skip the
 * lookups. For each row, getView takes the text and background colors from the item's color spec,
 * or from the row position when the item has none. It colors the left spacer from the item's
 * bgColor, fills six text fields, and shows or hides an icon depending on MainActivity.efnMode and
 * the item's EFN value.
 */
package de.renvozo.hs_cmezert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renvozo.libraries.MyUtils;

import java.util.ArrayList;

public class BarcodeDisplayListAdapter extends BaseAdapter {
	private Context _context;

	/**
	 * Raw list whose elements are cast to BarcodeDisplayItem in getView; any other element type
	 * fails there with a ClassCastException.
	 */
	private ArrayList listData;

	private LayoutInflater layoutInflater;

	public BarcodeDisplayListAdapter(Context c, ArrayList listData) {
		this.listData = listData;
		layoutInflater = LayoutInflater.from(c);
		_context = c;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow list order rather than the items.
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Boolean efn = false;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.barcodedisplaylist_row_layout, null);
			holder = new ViewHolder();
			holder.barcodeView = (TextView) convertView
					.findViewById(R.id.bdlBarcode);
			holder.timestampView = (TextView) convertView
					.findViewById(R.id.bdlTimestamp);
			holder.salutationView = (TextView) convertView
					.findViewById(R.id.bdlSalutation);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.bdlTitle);
			holder.firstnameView = (TextView) convertView
					.findViewById(R.id.bdlFirstname);
			holder.lastnameView = (TextView) convertView
					.findViewById(R.id.bdlLastname);
			holder.leftspacerView = (TextView) convertView
					.findViewById(R.id.leftSpacer);
			holder.bdlEfnView = (ImageView) convertView
					.findViewById(R.id.bdlEfnView);
			convertView.setTag(holder);
		} else {
			// A recycled row still carries the colors, text and icon visibility of the item it
			// showed last, so every property below is set again on each call, including the
			// spacer's black default.
			holder = (ViewHolder) convertView.getTag();
		}
		BarcodeDisplayItem barcodeItem = (BarcodeDisplayItem) listData
				.get(position);
		String rowTextColor = "#FFFFFF";
		String rowBgColor = "#000000";

		// handle coloring...
		if (barcodeItem.gettextColor() != null
				&&!barcodeItem.gettextColor().equals("")) {

			String _colorSpec = barcodeItem.gettextColor();
			// The spec is "text" or "text:background": "#FF0000:#000000" gives red text on black,
			// while a spec with three or more parts matches no case and keeps the white-on-black
			// defaults.
			String[] _tmpArray = _colorSpec.split(":");
			switch (_tmpArray.length) {
			case 1:
				rowTextColor = _tmpArray[0];
				break;
			case 2:
				rowTextColor = _tmpArray[0];
				rowBgColor = _tmpArray[1];
				break;
			}

		} else if (position == 0) {
			// Masking with 0xFFFFFF drops the alpha byte so the value fits "#RRGGBB": 0xFF112233
			// becomes "#112233". The first row gets white text, every later row light grey.
			rowTextColor = String.format(
					"#%06X",
					(0xFFFFFF & _context.getResources().getColor(R.color.white)));
		} else {
			rowTextColor = String.format(
					"#%06X",
					(0xFFFFFF & _context.getResources().getColor(R.color.lightgrey)));
		}
		// set Bg-Color of the leftspacer
		if (barcodeItem.getbgColor() != null
				&&!barcodeItem.getbgColor().equals("")) {
			holder.leftspacerView.setBackgroundColor(Color.parseColor(barcodeItem
					.getbgColor()));
		} else {
			holder.leftspacerView.setBackgroundColor(Color.parseColor("#000000"));
		}
		
		// Color.parseColor throws IllegalArgumentException on a string it cannot read, so each
		// spec part and a non-empty bgColor must be valid color strings.
		convertView.setBackgroundColor(Color.parseColor(rowBgColor));
		holder.barcodeView.setTextColor(Color.parseColor(rowTextColor));
		holder.timestampView.setTextColor(Color.parseColor(rowTextColor));
		holder.salutationView.setTextColor(Color.parseColor(rowTextColor));
		holder.titleView.setTextColor(Color.parseColor(rowTextColor));
		holder.firstnameView.setTextColor(Color.parseColor(rowTextColor));
		holder.lastnameView.setTextColor(Color.parseColor(rowTextColor));

		holder.barcodeView.setText(barcodeItem.getBarcode());
		holder.timestampView.setText(barcodeItem.getTimestamp());
		holder.salutationView.setText(barcodeItem.getSalutation());
		holder.titleView.setText(barcodeItem.getTitle());
		holder.firstnameView.setText(barcodeItem.getFirstname());
		holder.lastnameView.setText(barcodeItem.getLastname());

		// With efnMode "none" the icon is hidden whatever the item holds.
		efn = (MainActivity.efnMode.equals("none")) ? false : MyUtils
				.isEFN(barcodeItem.getEFN());
		// GONE also gives up the icon's space.
		holder.bdlEfnView.setVisibility((efn) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ViewHolder {
		TextView barcodeView;
		TextView timestampView;
		TextView salutationView;
		TextView titleView;
		TextView firstnameView;
		TextView lastnameView;
		TextView leftspacerView;
		ImageView bdlEfnView;
	}

}
