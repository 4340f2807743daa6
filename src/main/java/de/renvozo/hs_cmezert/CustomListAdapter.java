/*
 * Supplies session rows to an Android list view, keeps them sorted by start time, room or title,
 * and narrows them with a tab-separated filter. The constructor stores the same list as both the
 * shown list and the full list, then sorts it at once. The inner filter builds a subset of the
 * full list, and publishResults swaps that subset in as the shown list and re-sorts it by the last
 * chosen criterion. getView binds each shown item's title, room and trimmed start time through a
 * reused view holder.
 */
package de.renvozo.hs_cmezert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.renvozo.libraries.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class CustomListAdapter extends BaseAdapter implements Filterable {

	// Ascending codes are single digits and each descending code is ten times its ascending one;
	// sortByCriteria maps them to comparator direction 1 (ascending) or 0 (descending).
	private static final int SORT_BY_STARTTIME_DESC = 10;
	private static final int SORT_BY_STARTTIME_ASC = 1;
	private static final int SORT_BY_VENUE_DESC = 20;
	private static final int SORT_BY_VENUE_ASC = 2;
	private static final int SORT_BY_TITLE_DESC = 30;
	private static final int SORT_BY_TITLE_ASC = 3;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private Context actualContext;
	private Locale currentLocale = Locale.GERMAN;
	// Last criterion passed to sortByCriteria; it is reapplied after every non-empty filter
	// result.
	private int sorting;
	private ArrayList listData;
	private LayoutInflater layoutInflater;
	// Unfiltered list; it starts as the same object as listData, so sorts done before any
	// filtering also reorder it.
	private ArrayList fullList;
	private SessionFilter sessionFilter;

	public CustomListAdapter(Context actContext, ArrayList list, int sort, Locale locale) {
		this.listData = list;
		this.fullList = list;
		this.sorting = sort;
		currentLocale = locale;
		actualContext = actContext;
		this.layoutInflater = LayoutInflater.from(actContext);
		sortByCriteria(sort);
	}

	@Override
	public Filter getFilter() {
		if (sessionFilter == null)
			sessionFilter = new SessionFilter();

		return sessionFilter;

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
		// Ids are plain positions, so they change whenever sorting or filtering reorders the rows.
		return position;
	}

	public void setSorting(int sort) {
		sorting = sort;
	}

	/************Methode sortiert list nach einem Kriterium*********************/
	public void sortByCriteria(final int criteria) {
		setSorting(criteria);
		// A criterion matching no case leaves the order unchanged but is still stored and still
		// triggers a refresh.
		switch (criteria) {
		case SORT_BY_STARTTIME_ASC:
			Collections.sort(listData, new SessionComparatorByStarttime(1));
			break;
		case SORT_BY_STARTTIME_DESC:
			Collections.sort(listData, new SessionComparatorByStarttime(0));
			break;
		case SORT_BY_VENUE_ASC:
			Collections.sort(listData, new SessionComparatorByVenue(1));
			break;
		case SORT_BY_VENUE_DESC:
			Collections.sort(listData, new SessionComparatorByVenue(0));
			break;
		case SORT_BY_TITLE_ASC:
			Collections.sort(listData, new SessionComparatorByTitle(1));
			break;
		case SORT_BY_TITLE_DESC:
			Collections.sort(listData, new SessionComparatorByTitle(0));
			break;
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_row_layout, null);
			holder = new ViewHolder();
			holder.titelView = (TextView) convertView.findViewById(R.id.sesstitle);
			holder.venueView = (TextView) convertView.findViewById(R.id.sessvenue);
			holder.starttimeView = (TextView) convertView.findViewById(R.id.sessstarttime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SessionItem session = (SessionItem) listData.get(position);
		holder.titelView.setText(session.getTitel());
		holder.venueView.setText(session.getVenue());
		String time = session.getStarttime();
		// Drops the last three characters, so a time ending in 09:30:00 shows as 09:30; Math.max
		// stops strings shorter than three characters from throwing and shows them empty.
		holder.starttimeView.setText(time.substring(0, Math.max(0, time.length() - 3)));

		return convertView;
	}

	static class ViewHolder {
		TextView titelView;
		TextView venueView;
		TextView starttimeView;
		TextView idView;
	}

	private class SessionFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// A null or empty constraint restores the whole list.
			if (constraint == null || constraint.length() == 0) {
				results.values = fullList;
				results.count = fullList.size();
			} else {

				// Expects three tab-separated fields: date, title text and room; a date or room
				// equal to the localized Select_Date or Select_Room text turns that criterion off.
				String[] detailfilter = constraint.toString().split("\\t");
				String textFilter = "";
				String raumFilter = "";

				Date datumFilter = new Date(0);

				if (!detailfilter[0].equals(MyUtils.translate(actualContext, currentLocale,
						R.string.Select_Date))) {
					try {
						datumFilter = dateFormat.parse(detailfilter[0]);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				textFilter = detailfilter[1];
				raumFilter = detailfilter[2];
				MyUtils.myLog("CutomListAdapter", "Contraint: " + constraint);
				MyUtils.myLog("CutomListAdapter", "datumFilter: " + datumFilter.toString());
				MyUtils.myLog("CutomListAdapter", "raumFilter: " + raumFilter);
				MyUtils.myLog("CutomListAdapter", "textFilter: " + textFilter);

				ArrayList<SessionItem> filterList = new ArrayList<SessionItem>();
				for (SessionItem s : (ArrayList<SessionItem>) fullList) {
					// Keeps a session only if all three hold: its title contains the text
					// case-insensitively (empty text matches all), its start date equals the
					// parsed date, and its venue equals the room exactly.
					if ((textFilter.equals("") || s.getTitel().toUpperCase()
							.contains(textFilter.toUpperCase()))
							&& (detailfilter[0].equals(MyUtils.translate(actualContext, currentLocale,
									R.string.Select_Date)) || datumFilter.equals(s.getstartDate()))
							&& (raumFilter.equals(MyUtils.translate(actualContext, currentLocale,
									R.string.Select_Room)) || raumFilter.equals(s.getVenue()))) {
						filterList.add(s);
					}
				}
				results.values = filterList;
				results.count = filterList.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			listData = (ArrayList) results.values;
			// An empty result is not sorted; sortByCriteria already notifies, so the call below
			// refreshes again, or for an empty result is the only refresh.
			if (results.count > 0)
				sortByCriteria(sorting);
			notifyDataSetChanged();

		}

	}
}
