/*
 * Shows the sessions of the current project in a list that can be filtered and sorted, and when
 * the user taps a row it stores that session as the current one and finishes with RESULT_OK.
 * onCreate reads the language from the intent, loads sessions, dates and rooms from
 * MainActivity.sessionTable, and wires two spinners, a search field and three sort buttons to a
 * CustomListAdapter. Every filter change sends the adapter one string of the form
 * "date\tsearch\troom". The fields dateFilter and roomFilter keep the latest spinner choices so
 * that each listener can rebuild that string. Sort state lives in sortCriteria together with three
 * arrow strings, which setSortCriteria sets as a group and updateButtonTexts displays.
 */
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
import java.util.List;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class SessionListActivity extends Activity {

	/**
	 * Ascending codes are 1 to 3, and each descending code is ten times its ascending partner.
	 * Each sort button toggles between its own pair, and the code is passed on to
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
	 * Used both to format today's date and to parse the date entries of the spinner. Preselecting
	 * today through getPosition only works when the spinner entries are text in this same form.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");

	// Liste aller Sessions für aktuelles Projekt
	ArrayList sessionList = null;
	// ListView in der Activity. Für Darstellung der Liste verantwortlich
	private ListView sessionListView = null;
	// Textanzeige, wenn keine passenden Einträge vorhanden sind
	private TextView emptyText = null;
	// Adapter, Filtert Daten aus Liste sessionList
	private CustomListAdapter mylistAdapter = null;
	// Textanzeige für SearchText
	private TextView searchText;

	private Spinner dateSpinner, roomSpinner;
	private Button btnSortTitle = null, btnSortVenue = null,
			btnSortStart = null;

	/**
	 * These hold the text of the selected spinner entries, including the "Select ..." prompt at
	 * index 0, and are joined with the search text into the adapter's filter string.
	 */
	private String dateFilter = "", roomFilter = "";
	private int sortCriteria = SORT_BY_STARTTIME_ASC;
	private Date today = null;
	private String todayString = "";
	private String charVenue = "";
	private String charStarttime = "";
	private String charTitle = "";
	private Locale currentLocale = Locale.GERMAN;
	private String currentLanguage = "de";

	/**
	 * Exactly one of the three arrow strings becomes non-empty, namely the one for the chosen
	 * column. An unknown code falls to default and leaves the sort state and the arrows unchanged.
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
	 * Each label is the translated resource text followed by its arrow, for example "Title" plus
	 * "↑" after the first title click. The button fields must already be assigned, so this runs at
	 * the end of onCreate and after every sort click.
	 */
	private void updateButtonTexts() {
		btnSortTitle.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Title) + charTitle);
		btnSortVenue.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Room) + charVenue);
		btnSortStart.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Time) + charStarttime);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The intent must carry a "language" extra. A value other than "de" or "en" keeps the
		// Locale.GERMAN default.
		currentLanguage = getIntent().getExtras().getString("language");
	
		if(currentLanguage.equals("de")){
			currentLocale = Locale.GERMAN;
		}
		
		if(currentLanguage.equals("en")){
			currentLocale = Locale.ENGLISH;
		}
					
		setTitle(MyUtils.translate(getApplicationContext(), currentLocale,R.string.title_activity_session_list));		
		
		// Set before the adapter is built, so the list starts sorted by start time ascending with
		// the arrow shown on the time button.
		setSortCriteria(SORT_BY_STARTTIME_ASC);
		setContentView(R.layout.activity_session_list);
			// Hole Sessiondaten aus Tabelle
			sessionList = (ArrayList) MainActivity.sessionTable
					.getSessionItems(MainActivity.actualProject);

			// Platzhalter-Eintrag, wenn keine Sessions vorhanden sind
			if (sessionList.isEmpty()) {
				// A single placeholder with sessId "0" keeps the list from being empty and shows
				// the "update first" message as its title. Tapping it stores session "0" as
				// current.
				SessionItem placeholder = new SessionItem();
				placeholder.setSessId("0");
				placeholder.setTitel(MyUtils.translate(getApplicationContext(), currentLocale,R.string.No_Sessionlist_Available_Update_First));
				placeholder.setVenue("");
				placeholder.setStarttime("");
				sessionList.add(placeholder);
			}
			
			List<String> dateList = MainActivity.sessionTable
					.getAllDates(MainActivity.actualProject);
			List<String> venueList = MainActivity.sessionTable
					.getAllRooms(MainActivity.actualProject);

			// Text für Nicht auswählen anhängen
			dateList.add(0, MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Date));
			venueList.add(0, MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Room));

			btnSortTitle = (Button) findViewById(R.id.btnSortTitle);
			btnSortVenue = (Button) findViewById(R.id.btnSortVenue);
			btnSortStart = (Button) findViewById(R.id.btnSortStarttime);

			searchText = (TextView) findViewById(R.id.filterText);
			searchText.setHint(MyUtils.translate(getApplicationContext(), currentLocale,R.string.Please_Enter_Searchitem));

			dateSpinner = (Spinner) findViewById(R.id.spinner1);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, dateList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dateSpinner.setAdapter(dataAdapter);


			// Formatting and then re-parsing today drops the time of day, so the comparisons below
			// work per day. Example: with days 12.05 to 14.05 and today 10.05, today is before the
			// first day and entry 1 is chosen. With today 20.05 the last entry is chosen.
			// Otherwise today's own string is used.
			todayString = dateformat.format(new Date());
			Date tempFirstDate = null;
			Date tempLastDate = null;
			try
			{
				today = dateformat.parse(todayString);
				if (dateList.size() > 1) {
					tempFirstDate = dateformat.parse(dateList.get(1));
					tempLastDate = dateformat.parse(dateList.get(dateList.size()-1));
				}
			} catch(ParseException e)
			{
				// On a parse failure the boundary dates stay null, both checks below are skipped,
				// and today's string is used for the selection.
				e.printStackTrace();
  	        }

			// Heute vorauswählen, sonst ersten bzw. letzten Tag der Veranstaltung
			String selectedDate = todayString;
			if(tempFirstDate != null && today.compareTo(tempFirstDate)<0) {
				selectedDate = dateList.get(1);
			} else if(tempLastDate != null && today.compareTo(tempLastDate) >0) {
				selectedDate = dateList.get(dateList.size()-1);
			}

			dateSpinner.setSelection(((ArrayAdapter<String>) dateSpinner.getAdapter())
					.getPosition(selectedDate));
			dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Spinner selection callbacks are delivered after onCreate returns, and by
					// then mylistAdapter is assigned. The filter then runs with the current search
					// text and room.
					dateFilter = dateSpinner.getItemAtPosition(position).toString();
					mylistAdapter.getFilter().filter(
							dateFilter + "\t" + searchText.getText() + "\t"
									+ roomFilter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			roomSpinner = (Spinner) findViewById(R.id.spinner2);
			dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, venueList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			roomSpinner.setAdapter(dataAdapter);
			roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Same as the date spinner, but it updates roomFilter and keeps the current
					// dateFilter.
					roomFilter = roomSpinner.getItemAtPosition(position).toString();
					mylistAdapter.getFilter().filter(
							dateFilter + "\t" + searchText.getText() + "\t"
									+ roomFilter);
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
					// Each keystroke refilters. The listener below reacts once that asynchronous
					// filtering has finished.
					mylistAdapter.getFilter().filter(
							dateFilter + "\t" + searchText.getText() + "\t"
									+ roomFilter, new Filter.FilterListener() {
								@Override
								public void onFilterComplete(int resultCount) {
									// Keine Treffer: Datum- und Raumfilter zurücksetzen
									if (resultCount == 0) {
										dateFilter = MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Date);
										roomFilter = MyUtils.translate(getApplicationContext(), currentLocale,R.string.Select_Room);
										dateSpinner.setSelection(((ArrayAdapter<String>) dateSpinner
												.getAdapter())
												.getPosition(dateFilter));
										roomSpinner.setSelection(((ArrayAdapter<String>) roomSpinner
												.getAdapter())
												.getPosition(roomFilter));
										mylistAdapter
												.getFilter()
												.filter(dateFilter
														+ "\t"
														+ searchText.getText()
														+ "\t" + roomFilter);
									}
								}
							});
				}
			});

			btnSortTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first click on a column sorts it ascending, and each further click on
					// the same column flips the direction.
					if (sortCriteria == SORT_BY_TITLE_ASC)
						setSortCriteria(SORT_BY_TITLE_DESC);
					else if (sortCriteria == SORT_BY_TITLE_DESC)
						setSortCriteria(SORT_BY_TITLE_ASC);
					else
						setSortCriteria(SORT_BY_TITLE_ASC);

					((CustomListAdapter) sessionListView.getAdapter())
							.sortByCriteria(sortCriteria);
					// Jumps back to the first row, because the old scroll position means nothing
					// after re-sorting.
					sessionListView.setSelection(0);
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

					((CustomListAdapter) sessionListView.getAdapter())
							.sortByCriteria(sortCriteria);
					sessionListView.setSelection(0);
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
					((CustomListAdapter) sessionListView.getAdapter())
							.sortByCriteria(sortCriteria);
					sessionListView.setSelection(0);
					updateButtonTexts();
				}
			});

			// Hole Listenobjekt
			sessionListView = (ListView) findViewById(R.id.meinesessionlist);
			// Textanzeige keine übereinstimmende Elemente gefunden
			emptyText = (TextView) findViewById(R.id.empty);
			emptyText.setText(MyUtils.translate(getApplicationContext(), currentLocale,R.string.No_Matching_Data_Found));

			// Reads the preselected date and the room prompt, so the first filter matches what the
			// spinners show.
			dateFilter = String.valueOf(dateSpinner.getSelectedItem());
			roomFilter = String.valueOf(roomSpinner.getSelectedItem());

			// Setze diese Textanzeige in der Listanzeige.
			sessionListView.setEmptyView(emptyText);

			// liest Datensätze generisch ein
			mylistAdapter = new CustomListAdapter(this, sessionList,
					sortCriteria, currentLocale);

			// The adapter is built with the current sortCriteria and filtered once before it is
			// attached to the ListView.
			mylistAdapter.getFilter().filter(
					dateFilter + "\t" + searchText.getText() + "\t" + roomFilter);

			// und fügt die Zeile(n) in Liste ein
			sessionListView.setAdapter(mylistAdapter);

			// Setze Fokus auf die ListView
			sessionListView.requestFocus();

			// Definiere ClickListener um auf Klicks auf eine Zeile zu reagieren
			sessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The position refers to the filtered and sorted list the user sees, not to
					// sessionList.
					SessionItem info = (SessionItem) sessionListView
							.getItemAtPosition(position);

					// The chosen session is handed over through currentConfigTable. The result
					// intent itself carries no data.
					MainActivity.currentConfigTable.setCurrentSession(
							info.getSessId(), info.getTitel(), info.getVenue(),
							info.getStarttime());

					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});

		// Setze Texte auf den Buttons
		updateButtonTexts(); 				  
	}
}
