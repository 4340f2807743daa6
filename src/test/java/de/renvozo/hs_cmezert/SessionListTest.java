/*
 * Robolectric tests of SessionListActivity as MainActivity opens it. They cover which dates and
 * rooms the spinners offer, how the spinners, search text and sort buttons narrow and order the
 * session titles, the German and English texts, and how a tapped session becomes current in
 * MainActivity. Robolectric records an activity started for result but does not launch it, so
 * openStartedList takes MainActivity's intent and builds the list from it. A test hands the list's
 * result back with receiveResult. Checks go through waitShown, which polls the adapter's titles
 * until they match.
 */
package de.renvozo.hs_cmezert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionListTest {
    private final AppHost host = new AppHost();
    /**
     * Kept so that the list's result can be handed back to MainActivity together with the intent
     * the list was started with.
     */
    private Intent listIntent;
    private SessionListActivity list;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Waits for MainActivity to start the list (it does so from a thread) and starts it. */
    private void openStartedList() {
        // peek leaves the intent queued; the next line takes it off the queue.
        AppHost.waitFor(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null, "session list started");
        listIntent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // setup drives the list through create, start and resume; idling afterwards lets its
        // adapter fill.
        list = Robolectric.buildActivity(SessionListActivity.class, listIntent).setup().get();
        AppHost.idle();
    }

    private void openList() {
        // The list opens only while MainActivity is unlocked, as the first test shows.
        host.unlock();
        host.activity.findViewById(R.id.sessionArea).performClick();
        openStartedList();
    }

    private List<String> shown() {
        ListView lv = list.findViewById(R.id.meinesessionlist);
        List<String> titles = new ArrayList<>();
        // Titles in adapter order, read with getTitel.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) titles.add(((SessionItem) lv.getAdapter().getItem(i)).getTitel());
        return titles;
    }

    private void waitShown(String... titles) {
        // The failure message carries the titles currently shown.
        AppHost.waitFor(() -> shown().equals(Arrays.asList(titles)), "list " + Arrays.toString(titles) + ", shown " + shown());
    }

    private void select(int spinnerId, String entry) {
        Spinner spinner = list.findViewById(spinnerId);
        // Selects the entry equal to the wanted text; idling afterwards lets the selection
        // listener filter the list again.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) spinner.setSelection(i);
        }
        AppHost.idle();
    }

    private String label(int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    private static String date(int offset) {
        // The first ten characters of AppHost.day's value, the date as the spinner lists it.
        return AppHost.day(offset, "00:00").substring(0, 10);
    }

    @Test
    public void theListOpensOnlyWhileUnlocked() throws Exception {
        host.start(AppHost.demoData());
        // While still locked, the click must start nothing; the 300 ms sleep gives the starting
        // thread time to run.
        host.activity.findViewById(R.id.sessionArea).performClick();
        Thread.sleep(300);
        AppHost.idle();
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());

        openList();
        assertEquals("Session auswählen", list.getTitle().toString());
        // Only Zeit carries the up arrow, so the list opens sorted by start time, ascending.
        assertEquals("Titel Raum Zeit↑", label(R.id.btnSortTitle) + " " + label(R.id.btnSortVenue) + " " + label(R.id.btnSortStarttime));
        assertEquals("Suchbegriff eingeben", ((EditText) list.findViewById(R.id.filterText)).getHint().toString());
        assertEquals("Keine passenden Daten gefunden", label(R.id.empty));

        // The selectSession menu item opens the list as well.
        host.menu(R.id.selectSession);
        openStartedList();
        assertEquals("Datum wählen", ((Spinner) list.findViewById(R.id.spinner1)).getItemAtPosition(0));
    }

    @Test
    public void theListIsInEnglishWithLanguageEn() throws Exception {
        host.start(AppHost.demoData("config;*;language;en"));
        openList();
        assertEquals("Select session", list.getTitle().toString());
        assertEquals("Title Room Time↑", label(R.id.btnSortTitle) + " " + label(R.id.btnSortVenue) + " " + label(R.id.btnSortStarttime));
        assertEquals("select room", ((Spinner) list.findViewById(R.id.spinner2)).getItemAtPosition(0));
    }

    @Test
    public void spinnersAndSearchNarrowTheList() throws Exception {
        host.start(AppHost.demoData());
        openList();
        Spinner dates = list.findViewById(R.id.spinner1);
        // The date spinner offers the prompt and then each session day of the demo data, from day
        // -1 to day 2.
        assertEquals(Arrays.asList("Datum wählen", date(-1), date(0), date(1), date(2)),
                Arrays.asList(dates.getItemAtPosition(0), dates.getItemAtPosition(1), dates.getItemAtPosition(2), dates.getItemAtPosition(3), dates.getItemAtPosition(4)));
        // During the event, today's date is preselected, so only today's Notfallmedizin is shown.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), dates.getSelectedItem());
        waitShown("Notfallmedizin");

        // The prompt entry removes the date filter: all four demo sessions are shown in start-time
        // order.
        select(R.id.spinner1, "Datum wählen");
        waitShown("Keynote", "Notfallmedizin", "Kardiologie", "Abschluss");
        select(R.id.spinner2, "Saal A");
        waitShown("Keynote", "Kardiologie");
        ((EditText) list.findViewById(R.id.filterText)).setText("kardio");
        waitShown("Kardiologie");

        select(R.id.spinner1, date(0));
        ((EditText) list.findViewById(R.id.filterText)).setText("Abschluss");
        waitShown("Abschluss");
        assertEquals("Datum wählen", dates.getSelectedItem());
        assertEquals("Raum wählen", ((Spinner) list.findViewById(R.id.spinner2)).getSelectedItem());

        ((EditText) list.findViewById(R.id.filterText)).setText("zzz");
        // No match gives an empty list, and the empty view becomes visible.
        waitShown();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void theDateBeforeAndAfterTheEventIsItsFirstAndLastDay() throws Exception {
        // Both sessions lie ahead, on days 3 and 5.
        host.start("config;*;actualproject;demo", "session;demo;1;Morgen;Saal A;" + AppHost.day(3, "09:00"),
                "session;demo;2;Übermorgen;Saal A;" + AppHost.day(5, "09:00"));
        openList();
        // Before the event, the first session day is preselected.
        assertEquals(date(3), ((Spinner) list.findViewById(R.id.spinner1)).getSelectedItem());
        waitShown("Morgen");

        // The data is replaced by two past sessions, and the refresh menu reloads the list.
        host.setData("config;*;actualproject;demo", "session;demo;1;Gestern;Saal A;" + AppHost.day(-5, "09:00"),
                "session;demo;2;Vorgestern;Saal A;" + AppHost.day(-3, "09:00"));
        host.menu(R.id.refreshSessionlist);
        AppHost.waitFor(() -> ShadowToast.showedToast("Sessionliste aktualisiert") && ShadowToast.shownToastCount() >= 3, "refresh");
        openList();
        // After the event, the last session day, day -3, is preselected.
        assertEquals(date(-3), ((Spinner) list.findViewById(R.id.spinner1)).getSelectedItem());
        waitShown("Vorgestern");
    }

    @Test
    public void theSortButtonsSortAndReverse() throws Exception {
        host.start(AppHost.demoData());
        openList();
        select(R.id.spinner1, "Datum wählen");
        waitShown("Keynote", "Notfallmedizin", "Kardiologie", "Abschluss");
        Button title = list.findViewById(R.id.btnSortTitle), room = list.findViewById(R.id.btnSortVenue), time = list.findViewById(R.id.btnSortStarttime);
        // The first click sorts by title ascending and moves the arrow to Titel.
        title.performClick();
        waitShown("Abschluss", "Kardiologie", "Keynote", "Notfallmedizin");
        assertEquals("Titel↑ Raum Zeit", title.getText() + " " + room.getText() + " " + time.getText());
        // Filtering by room keeps the title order.
        select(R.id.spinner2, "Saal B");
        waitShown("Abschluss", "Notfallmedizin");
        select(R.id.spinner2, "Raum wählen");
        waitShown("Abschluss", "Kardiologie", "Keynote", "Notfallmedizin");
        // A second click on the same button switches to descending.
        title.performClick();
        waitShown("Notfallmedizin", "Keynote", "Kardiologie", "Abschluss");
        assertEquals("Titel↓", title.getText().toString());
        EditText search = list.findViewById(R.id.filterText);
        // Searching for "e" drops Abschluss, the only title without an e.
        search.setText("e");
        waitShown("Notfallmedizin", "Keynote", "Kardiologie");
        search.setText("");
        waitShown("Notfallmedizin", "Keynote", "Kardiologie", "Abschluss");
        // Room ascending keeps the earlier order among equal rooms: Saal A's Keynote and
        // Kardiologie, then Saal B's Notfallmedizin and Abschluss.
        room.performClick();
        waitShown("Keynote", "Kardiologie", "Notfallmedizin", "Abschluss");
        // Room descending puts Saal B first, with ties still in their earlier order, not reversed.
        room.performClick();
        waitShown("Notfallmedizin", "Abschluss", "Keynote", "Kardiologie");
        assertEquals("Titel Raum↓ Zeit", title.getText() + " " + room.getText() + " " + time.getText());
        // Time ascending first, then descending on the second click.
        time.performClick();
        waitShown("Keynote", "Notfallmedizin", "Kardiologie", "Abschluss");
        time.performClick();
        waitShown("Abschluss", "Kardiologie", "Notfallmedizin", "Keynote");
        assertEquals("Zeit↓", time.getText().toString());
    }

    @Test
    public void aTappedSessionBecomesCurrent() throws Exception {
        host.start(AppHost.demoData());
        // The scan in session 101 lets the test show that switching clears the rows and moves the
        // statistics.
        host.chooseSession("101");
        host.scanAndWait("4711", 1);
        openList();
        select(R.id.spinner1, "Datum wählen");
        waitShown("Keynote", "Notfallmedizin", "Kardiologie", "Abschluss");
        ListView lv = list.findViewById(R.id.meinesessionlist);
        // Position 2 of the time-ordered list is Kardiologie.
        lv.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The result reaches MainActivity only by hand, together with the intent it started the
        // list with.
        shadowOf(host.activity).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        AppHost.idle();
        assertEquals("Kardiologie|Saal A|" + AppHost.day(1, "09:30").substring(0, 16),
                host.text(R.id.tv_sessiontitle) + "|" + host.text(R.id.tv_room) + "|" + host.text(R.id.tv_starttime));
        // The new session starts with no rows listed.
        assertEquals(0, host.rows());
        // The 101 scan now counts only in the last statistics number.
        AppHost.waitFor(() -> host.text(R.id.tv_scanned).matches("Statistik: 0/0/0/1"), "statistics " + host.text(R.id.tv_scanned));
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.imageView2).getVisibility());
    }

    @Test
    public void withoutSessionsTheListShowsItsPlaceholder() throws Exception {
        // Project "empty" has no session lines in the data.
        host.start("config;*;actualproject;empty");
        openList();
        select(R.id.spinner1, "Datum wählen");
        // With no sessions, the adapter holds one item whose title is the placeholder text.
        waitShown("Keine Sessionliste vorhanden, bitte zuerst aktualisieren");
    }

    @Test
    public void withOneRoomTheNextSessionInTheFutureIsChosen() throws Exception {
        // All sessions are in one room: one in the past and two ahead.
        host.start("config;*;actualproject;oneroom", "session;oneroom;1;Vorbei;Saal C;" + AppHost.day(-1, "09:00"),
                "session;oneroom;2;Demnächst;Saal C;" + AppHost.day(1, "09:00"), "session;oneroom;3;Später;Saal C;" + AppHost.day(2, "09:00"));
        // A scan with no session chosen picks the next session ahead (day 1), not the past one or
        // the later one.
        host.scan("4711");
        AppHost.waitFor(() -> host.text(R.id.tv_sessiontitle).equals("Demnächst"), "next session, shown " + host.text(R.id.tv_sessiontitle));
    }
}
