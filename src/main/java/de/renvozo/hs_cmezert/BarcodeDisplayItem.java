/*
 * A plain mutable holder for what one scan-list row shows: the row's id, the scanned barcode and
 * its time, the participant's salutation, title and names, the EFN and the row's text and
 * background colours. Nothing is checked or converted on the way in or out, so an unset field
 * reads as null, 0 or false.
 */
package de.renvozo.hs_cmezert;

/**
 * One row of the scan list on the main screen, shown by BarcodeDisplayListAdapter.
 */
public class BarcodeDisplayItem {
	/**
	 * The key of the matching barcodes-table row; ControlsTest passes it to barcodeTable.getById
	 * to reach the stored record behind a list row.
	 */
	private long id;
	private String barcode;
	private String timestamp;
	private String firstname;
	private String lastname;
	private String salutation;
	private String title;
	private boolean isAllowedForActualSession;
	private String efn;
	/**
	 * The colours are kept as strings, not parsed: after a long-press authorize, ControlsTest
	 * expects getbgColor() to return "#00C853".
	 */
	private String textColor;
	private String bgColor;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIsAllowedForActualSession(boolean isAllowed) {
		this.isAllowedForActualSession = isAllowed;
	}

	public String getEFN() {
		return efn;
	}

	public void setEFN(String efn) {
		this.efn = efn;
	}

	public String gettextColor() {
		return textColor;
	}

	public void settextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getbgColor() {
		return bgColor;
	}

	public void setbgColor(String bgColor) {
		this.bgColor = bgColor;
	}
}
