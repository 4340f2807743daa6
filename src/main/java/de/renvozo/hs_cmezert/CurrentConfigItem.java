/*
 * Holds one row of the current configuration table as plain fields with getters and setters,
 * filled by CurrentConfigTable, which also converts the start and refresh times to the strings
 * kept here.
 */
package de.renvozo.hs_cmezert;

public class CurrentConfigItem {
	private long _id;
	private String _project;
	private String _session;
	private String _title;
	private String _venue;
	private String _starttime;
	/**
	 * Backs getLastTnRefresh, whose string CurrentConfigTable parses into a Date.
	 */
	private String _tnrefresh;
	private String _atrrefresh;

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public String getProject() {
		return _project;
	}

	public void setProject(String project) {
		_project = project;
	}

	public String getSessionId() {
		return _session;
	}

	public void setSessionId(String projectSessionId) {
		_session = projectSessionId;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getVenue() {
		return _venue;
	}

	public void setVenue(String venue) {
		_venue = venue;
	}

	public String getStarttime() {
		return _starttime;
	}

	public void setStarttime(String starttime) {
		_starttime = starttime;
	}
	public String getLastTnRefresh() {
		return _tnrefresh;
	}

	public void setLastTnRefresh(String tnrefresh) {
		_tnrefresh = tnrefresh;
	}
	public String getLastAtrRefresh() {
		return _atrrefresh;
	}

	public void setLastAtrRefresh(String atrrefresh) {
		_atrrefresh = atrrefresh;
	}
	/**
	 * Leaves out both refresh times.
	 */
	@Override
	public String toString() {
		return "[ id=" + _id + ", project=" + _project + ", sessionId="
				+ _session + ", titel=" + _title + " , venue=" + _venue
				+ ", starttime=" + _starttime + "]";
	}

}
