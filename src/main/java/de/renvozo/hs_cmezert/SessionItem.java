/*
 * Holds one session's id, title, room and start time string, and derives from that string a
 * date-only value, which the list filter compares by day, and a full date-time value, which the
 * comparators sort by.
 */
package de.renvozo.hs_cmezert;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class SessionItem {
	private long id;
	private String Titel;
	private String SessId;
	private String Venue;
	private String Starttime;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private Date startDate;
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private Date startDateTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSessId() {
		return SessId;
	}

	public void setSessId(String sessId) {
		SessId = sessId;
	}

	public String getTitel() {
		return Titel;
	}

	public void setTitel(String titel) {
		Titel = titel;
	}

	public String getVenue() {
		return Venue;
	}

	public void setVenue(String venue) {
		Venue = venue;
	}

	public String getStarttime() {
		return Starttime;
	}

	public Date getstartDate() {
		return startDate;
	}

	public Date getstartDateTime() {
		return startDateTime;
	}

	/**
	 * Both parses expect day.month.year, the first on the leading ten characters only and the
	 * second with HH:mm:ss; a failed parse is logged and leaves that field unchanged, or null if
	 * it was never set.
	 */
	public void setStarttime(String starttime) {
		this.Starttime = starttime;

		try {
			startDate = dateFormat.parse(starttime.substring(0, Math.min(10, starttime.length())));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			startDateTime = dateTimeFormat.parse(starttime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "[ id=" + id + ", sessId=" + SessId + ", titel=" + Titel + " , venue=" + Venue
				+ ", starttime=" + Starttime + "]";
	}
}
