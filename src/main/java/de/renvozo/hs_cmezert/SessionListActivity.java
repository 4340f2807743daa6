package de.renvozo.hs_cmezert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.renvozo.libraries.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("SimpleDateFormat")
public class SessionListActivity extends Activity {

	/**
	 * Ascending and descending codes differ per column. The chosen code is handed unchanged to
	 * CustomListAdapter.sortByCriteria.
	 */
	private final static int SORT_BY_STARTTIME_DESC = 10;
	private final static int SORT_BY_VENUE_DESC = 20;
	private final static int SORT_BY_TITLE_DESC = 30;
	private final static int SORT_BY_STARTTIME_ASC = 1;
	private final static int SORT_BY_VENUE_ASC = 2;
	private final static int SORT_BY_TITLE_ASC = 3;
	private final static String arrowUp = "\u2191";
	private final static String arrowDown = "\u2193";

	/**
	 * The pattern must match the date strings in the date spinner. Those strings are parsed with
	 * it, and today's string is looked up among them.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");

	// Liste aller Sessions für aktuelles Projekt
	ArrayList sessionList = null;
	// ListView in der Activity. Für Darstellung der Liste verantwortlich
	private ListView lv1 = null;
	// Textanzeige, wenn keine passenden Einträge vorhanden sind
	private TextView tv1 = null;
	// Adapter, Filtert Daten aus Liste sessionList
	private CustomListAdapter mylistAdapter = null;
	// Textanzeige für SearchText
	private TextView searchText;

	private Spinner spinner1, spinner2;
	private Button btnSortTile = null, btnSortVenue = null,
			btnSortStart = null;

	private Set<String> set1 = null;
	private Set<String> set2 = null;
	private String filter1 = "", filter2 = "";
	private int sortCriteria = SORT_BY_STARTTIME_ASC;
	private Date today = null;
	private String todayString = "";
	private String charVenue = "";
	private String charStarttime = "";
	private String charTitle = "";
	private Locale currentLocale = Locale.GERMAN;
	private String currentLanguage = "de";

	/**
	 * Records the active sort and puts an arrow on that column's button only; the other two lose
	 * theirs. Unknown values leave everything unchanged. The button labels change only when
	 * updateButtonTexts runs.
	 */
	private void setSortCriteria(int criteria) {
		switch (criteria) {
		case SORT_BY_STARTTIME_ASC:
			charVenue = "";
			charStarttime = arrowUp;
			charTitle = "";
			sortCriteria = SORT_BY_STARTTIME_ASC;
			break;
		case SORT_BY_STARTTIME_DESC:
			charVenue = "";
			charStarttime = arrowDown;
			charTitle = "";
			sortCriteria = SORT_BY_STARTTIME_DESC;
			break;
		case SORT_BY_TITLE_ASC:
			charVenue = "";
			charStarttime = "";
			charTitle = arrowUp;
			sortCriteria = SORT_BY_TITLE_ASC;
			break;
		case SORT_BY_TITLE_DESC:
			charVenue = "";
			charStarttime = "";
			charTitle = arrowDown;
			sortCriteria = SORT_BY_TITLE_DESC;
			break;
		case SORT_BY_VENUE_ASC:
			charVenue = arrowUp;
			charStarttime = "";
			charTitle = "";
			sortCriteria = SORT_BY_VENUE_ASC;
			break;
		case SORT_BY_VENUE_DESC:
			charVenue = arrowDown;
			charStarttime = "";
			charTitle = "";
			sortCriteria = SORT_BY_VENUE_DESC;
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the three labels from the translated base text plus the current arrow, so it must
	 * run after every setSortCriteria.
	 */
	private void updateButtonTexts() {
		btnSortTile.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Title) + charTitle);
		btnSortVenue.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Room) + charVenue);
		btnSortStart.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Time) + charStarttime);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentLanguage = getIntent().getExtras().getString("language");
	
		// Any language other than "de" or "en" keeps the field default, German.
		if(currentLanguage.equals("de")){
			currentLocale = Locale.GERMAN;
		}
		
		if(currentLanguage.equals("en")){
			currentLocale = Locale.ENGLISH;
		}
					
		setTitle(MyUtils.translate(getApplicationContext(), currentLocale,R.string.title_activity_session_list));		
		
		// Set before the adapter is created, since the adapter takes sortCriteria as its starting
		// order.
		setSortCriteria(SORT_BY_STARTTIME_ASC);
		setContentView(R.layout.activity_session_list);
		set1 = new HashSet<String>();
		set2 = new HashSet<String>();
			// Hole Sessiondaten aus Tabelle
			sessionList = (ArrayList) MainActivity.sessionTable
					.getSessionItems(MainActivity.actualProject);

			// Platzhalter-Eintrag, wenn keine Sessions vorhanden sind
			if (sessionList.isEmpty()) {
				SessionItem zw = new SessionItem();
				// If this entry is clicked, its session id "0" is what gets stored as the current
				// session.
				zw.setSessId("0");
				zw.setTitel(MyUtils.translate(getApplicationContext(), currentLocale,R.string.No_Sessionlist_Available_Update_First));
				zw.setVenue("");
				zw.setStarttime("");
				sessionList.add(zw);
			}
			
			List<String> dateList = MainActivity.sessionTable
					.getAllDates(MainActivity.actualProject);
			List<String> venueList = MainActivity.sessionTable
					.getAllRooms(MainActivity.actualProject);

			// Text für Nicht auswählen anhängen
			dateList.add(0, MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Date));
			venueList.add(0, MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Room));

			btnSortTile = (Button) findViewById(R.id.btnSortTitle);
			btnSortVenue = (Button) findViewById(R.id.btnSortVenue);
			btnSortStart = (Button) findViewById(R.id.btnSortStarttime);

			searchText = (TextView) findViewById(R.id.filterText);
			searchText.setHint(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Please_Enter_Searchitem));

			spinner1 = (Spinner) findViewById(R.id.spinner1);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, dateList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(dataAdapter);


			todayString = dateformat.format(new Date());
			Date tempFirstDate = null;
			Date tempLastDate = null;
			try
			{
				// Today is formatted and parsed back so that it holds midnight and compares with
				// the session days by date only. If any parse fails, the first and last dates stay
				// null and today is kept.
				today = dateformat.parse(todayString);
				if (dateList.size() > 1) {
					tempFirstDate = dateformat.parse(dateList.get(1));
					tempLastDate = dateformat.parse(dateList.get(dateList.size()-1));
				}
			} catch(ParseException e)
			{
				e.printStackTrace();
  	        }

			// Heute vorauswählen, sonst ersten bzw. letzten Tag der Veranstaltung
			String selectedDate = todayString;
			// Before the first session day the first day is preselected, and after the last day
			// the last one. Index 1 is the first real date because index 0 is the "select" entry.
			// With only that entry, no range check happens.
			if(tempFirstDate != null && today.compareTo(tempFirstDate)<0) {
				selectedDate = dateList.get(1);
			} else if(tempLastDate != null && today.compareTo(tempLastDate) >0) {
				selectedDate = dateList.get(dateList.size()-1);
			}

			spinner1.setSelection(((ArrayAdapter<String>) spinner1.getAdapter())
					.getPosition(selectedDate));
			spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					filter1 = spinner1.getItemAtPosition(position).toString();
					// The filter text is date, search text and room joined by tabs, in that order.
					// All four call sites build it the same way, because CustomListAdapter
					// receives it as one string.
					mylistAdapter.getFilter().filter(
							filter1 + "\t" + searchText.getText() + "\t"
									+ filter2);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			spinner2 = (Spinner) findViewById(R.id.spinner2);
			dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, venueList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(dataAdapter);
			spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					filter2 = spinner2.getItemAtPosition(position).toString();
					mylistAdapter.getFilter().filter(
							filter1 + "\t" + searchText.getText() + "\t"
									+ filter2);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// When the combined filter finds nothing, both spinners go back to their
					// "select" entries and the list is filtered again by search text alone. Typing
					// is the only path that does this reset.
					mylistAdapter.getFilter().filter(
							filter1 + "\t" + searchText.getText() + "\t"
									+ filter2, new Filter.FilterListener() {
								@Override
								public void onFilterComplete(int resultCount) {
									// Keine Treffer: Datum- und Raumfilter zurücksetzen
									if (resultCount == 0) {
										filter1 = MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Date);
										filter2 = MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Room);
										spinner1.setSelection(((ArrayAdapter<String>) spinner1
												.getAdapter())
												.getPosition(filter1));
										spinner2.setSelection(((ArrayAdapter<String>) spinner2
												.getAdapter())
												.getPosition(filter2));
										mylistAdapter
												.getFilter()
												.filter(filter1
														+ "\t"
														+ searchText.getText()
														+ "\t" + filter2);
									}
								}
							});
				}
			});

			btnSortTile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the active column flips its direction; clicking another column
					// starts it ascending.
					if (sortCriteria == SORT_BY_TITLE_ASC)
						setSortCriteria(SORT_BY_TITLE_DESC);
					else if (sortCriteria == SORT_BY_TITLE_DESC)
						setSortCriteria(SORT_BY_TITLE_ASC);
					else
						setSortCriteria(SORT_BY_TITLE_ASC);

					((CustomListAdapter) lv1.getAdapter())
							.sortByCriteria(sortCriteria);
					// Jumps back to the top so the re-sorted list is seen from its first row.
					lv1.setSelection(0);
					updateButtonTexts();
				}
			});

			btnSortVenue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sortCriteria == SORT_BY_VENUE_ASC)
						setSortCriteria(SORT_BY_VENUE_DESC);
					else if (sortCriteria == SORT_BY_VENUE_DESC)
						setSortCriteria(SORT_BY_VENUE_ASC);
					else
						setSortCriteria(SORT_BY_VENUE_ASC);

					((CustomListAdapter) lv1.getAdapter())
							.sortByCriteria(sortCriteria);
					lv1.setSelection(0);
					updateButtonTexts();
				}
			});

			btnSortStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sortCriteria == SORT_BY_STARTTIME_ASC)
						setSortCriteria(SORT_BY_STARTTIME_DESC);
					else if (sortCriteria == SORT_BY_STARTTIME_DESC)
						setSortCriteria(SORT_BY_STARTTIME_ASC);
					else
						setSortCriteria(SORT_BY_STARTTIME_ASC);
					((CustomListAdapter) lv1.getAdapter())
							.sortByCriteria(sortCriteria);
					lv1.setSelection(0);
					updateButtonTexts();
				}
			});

			// Hole Listenobjekt
			lv1 = (ListView) findViewById(R.id.meinesessionlist);
			// Textanzeige keine übereinstimmende Elemente gefunden
			tv1 = (TextView) findViewById(R.id.empty);
			tv1.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.No_Matching_Data_Found));

			// These are read from the spinners after preselection, so the first filter already
			// limits the list to the preselected date and to the room "select" entry.
			filter1 = String.valueOf(spinner1.getSelectedItem());
			filter2 = String.valueOf(spinner2.getSelectedItem());

			// Setze diese Textanzeige in der Listanzeige.
			lv1.setEmptyView(tv1);

			// liest Datensätze generisch ein
			mylistAdapter = new CustomListAdapter(this, sessionList,
					sortCriteria, currentLocale);

			mylistAdapter.getFilter().filter(
					filter1 + "\t" + searchText.getText() + "\t" + filter2);

			// und fügt die Zeile(n) in Liste ein
			lv1.setAdapter(mylistAdapter);

			// Setze Fokus auf die ListView
			lv1.requestFocus();

			// Definiere ClickListener um auf Klicks auf eine Zeile zu reagieren
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The choice is handed back through currentConfigTable. The result intent
					// carries no extras.
					SessionItem info = (SessionItem) lv1
							.getItemAtPosition(position);

					MainActivity.currentConfigTable.setCurrentSession(
							info.getSessId(), info.getTitel(), info.getVenue(),
							info.getStarttime());

					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					finish();
				};
			});

		// Setze Texte auf den Buttons
		updateButtonTexts(); 				  
	}
}
