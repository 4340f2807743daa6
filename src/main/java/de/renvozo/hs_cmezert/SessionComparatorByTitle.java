package de.renvozo.hs_cmezert;

import java.util.Comparator;

/**************** Comparator um nach Titel der Session zu sortieren *******/
public class SessionComparatorByTitle implements Comparator<SessionItem> {

	private int direction = 1;

	// Erstellt einen Comparator mit der gegebenen Sortierrichtung
	// (1 aufsteigend, 0 absteigend)
	public SessionComparatorByTitle(int direction) {
		this.direction = direction;
	}

	@Override
	public int compare(SessionItem c1, SessionItem c2) {
		if (direction == 1) {
			return c1.getTitel().compareToIgnoreCase(c2.getTitel());
		} else if (direction == 0) {
			return c2.getTitel().compareToIgnoreCase(c1.getTitel());
		} else
			return 0;
	}
}
