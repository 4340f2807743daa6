/*
 * A mutable record for one stored scan: the barcode and its time, the project and session it
 * belongs to, its status and status time, its kind and command, the scanner's and phone's battery
 * levels, the scanner serial and phone id, a retry count with its last retry time, and the EFN.
 * Values are taken as given, without checks or copies. toString prints every field in declaration
 * order, including the four that have setters but no getters.
 */
package de.renvozo.hs_cmezert;

/**
 * Holds one row of the barcodes table, as BarcodeTable.cursorToBarcodeTableItem reads it.
 */
public class BarcodeTableItem {
	private long id;
	private String barcode;
	private String timestamp;
	private String project;
	private String session;
	private String status;
	private String statustime;
	private String kind;
	/**
	 * After an EFN is entered for a scan, ControlsTest expects this to read "appendEFN" for that
	 * row.
	 */
	private String command;
	/**
	 * The two battery levels are whole numbers held as long, not as percent strings.
	 */
	private long scannerbattery;
	private long phonebattery;
	private String scannerserial;
	private String phoneid;
	/**
	 * A long that starts at 0 until setRetryCounter is called; lastRetry holds its time as a
	 * string.
	 */
	private long retryCounter;
	private String lastRetry;
	private String efn;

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

	public void setProject(String project) {
		this.project = project;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatustime(String statustime) {
		this.statustime = statustime;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public long getScannerbattery() {
		return scannerbattery;
	}

	public void setScannerbattery(long scannerbattery) {
		this.scannerbattery = scannerbattery;
	}

	public long getPhonebattery() {
		return phonebattery;
	}

	public void setPhonebattery(long phonebattery) {
		this.phonebattery = phonebattery;
	}

	public String getScannerserial() {
		return scannerserial;
	}

	public void setScannerserial(String scannerserial) {
		this.scannerserial = scannerserial;
	}

	public String getPhoneid() {
		return phoneid;
	}

	public void setPhoneid(String phoneid) {
		this.phoneid = phoneid;
	}

	public long getRetryCounter() {
		return retryCounter;
	}

	public void setRetryCounter(long retryCounter) {
		this.retryCounter = retryCounter;
	}

	public void setLastRetry(String lastRetry) {
		this.lastRetry = lastRetry;
	}

	public String getEFN() {
		return efn;
	}

	public void setEFN(String efn) {
		this.efn = efn;
	}

	@Override
	public String toString() {
		// The output has one bracketed key=value list; unset strings print as null, and two keys
		// are written in lower case, e.g. "[ id=3, barcode=4711, ..., retrycounter=0,
		// lastretry=null, efn=null]".
		return "[ id=" + id + ", barcode=" + barcode + ", timestamp=" + timestamp
				+ ", project=" + project + ", session=" + session + ", status=" + status
				+ ", statustime=" + statustime + ", kind=" + kind + ", command=" + command
				+ ", scannerbattery=" + scannerbattery + ", phonebattery=" + phonebattery
				+ ", scannerserial=" + scannerserial + ", phoneid=" + phoneid
				+ ", retrycounter=" + retryCounter + ", lastretry=" + lastRetry
				+ ", efn=" + efn + "]";
	}
}
