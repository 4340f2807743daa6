package de.renvozo.hs_cmezert;

import java.util.Comparator;

/**************** Comparator um nach Raum der Session zu sortieren *******/
public class SessionComparatorByVenue implements Comparator<SessionItem> {

	private int direction = 1;

	// Erstellt einen Comparator mit der gegebenen Sortierrichtung
	// (1 aufsteigend, 0 absteigend)
	public SessionComparatorByVenue(int direction) {
		this.direction = direction;
	}

	@Override
	public int compare(SessionItem c1, SessionItem c2) {
		int erg = 0;
		if (direction == 1) {
			erg = c1.getVenue().compareToIgnoreCase(c2.getVenue());
		} else if (direction == 0) {
			erg = c2.getVenue().compareToIgnoreCase(c1.getVenue());
		}
		if (erg == 0) {
			erg = c1.getstartDateTime().compareTo(c2.getstartDateTime());
			if (erg == 0)
				return c1.getVenue().compareToIgnoreCase(c2.getVenue());
			else
				return erg;
		} else
			return erg;
	}
}
