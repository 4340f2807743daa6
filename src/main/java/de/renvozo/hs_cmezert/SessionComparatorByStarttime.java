package de.renvozo.hs_cmezert;

import java.util.Comparator;

/**************** Comparator um nach Beginn der Session zu sortieren *******/
// Eingabe 1 aufsteigend; Eingabe 0 absteigend; sonst nur nach Raum
public class SessionComparatorByStarttime implements Comparator<SessionItem> {

	private int direction = 1;

	// Erstellt einen Comparator mit der gegebenen Sortierrichtung
	public SessionComparatorByStarttime(int direction) {
		this.direction = direction;
	}

	@Override
	public int compare(SessionItem c1, SessionItem c2) {
		int erg = 0;
		if (direction == 1) {
			erg = c1.getstartDateTime().compareTo(c2.getstartDateTime());
		} else if (direction == 0) {
			erg = c2.getstartDateTime().compareTo(c1.getstartDateTime());
		}
		if (erg == 0)
			return c1.getVenue().compareToIgnoreCase(c2.getVenue());
		else
			return erg;
	}
}
