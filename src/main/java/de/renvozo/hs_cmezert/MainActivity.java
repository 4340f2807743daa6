/*
 * Runs the main screen of a scanning app: it loads settings from a config file on external
 * storage, opens the EMDK barcode service, arms the scanner and stores every decoded barcode in a
 * local SQLite table. Start-up runs in order: onCreate gets storage permission, asks for the EMDK
 * manager and downloads the config; downloadConfig then calls secondOnCreate, which opens the
 * database tables and starts the timers, while EMDK answers separately through onOpened. A scan
 * travels from onData through AsyncDataUpdate and DisplayAndSaveBarcodeTask to saveScannedBarcode,
 * which writes a row with status "none" and puts a display item at the top of the list. Two
 * UploadBarcodes timer tasks send rows with status "none" or "error" as HTTP GET requests, mark
 * each row "uploaded" or "error", and copy the server's reply into the matching display item.
 * Static fields hold the active project, session, URLs and tables, which the timer threads and
 * worker threads share.
 */
package de.renvozo.hs_cmezert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import de.renvozo.libraries.MyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own EMDK listener for manager open and close, decoded data, scanner status
 * and scanner connection changes. UI updates from those callbacks go through small AsyncTasks
 * whose onPostExecute runs on the main thread.
 */
public class MainActivity extends Activity implements EMDKManager.EMDKListener, Scanner.DataListener, Scanner.StatusListener, BarcodeManager.ScannerConnectionListener {

    // UploadBarcodes
    public static UploadBarcodes uploadFreshBarcodesTask;    // UploadBarcodes Timertask for "none" barcodes
    /**
     * Both upload tasks are built in secondOnCreate with the same code and differ only in the
     * BarcodeTable status they select, "none" or "error".
     */
    public static UploadBarcodes uploadErrorBarcodesTask;    // UploadBarcodes Timertask for "error" barcodes

    /**
     * Each task has its own java.util.Timer, and so its own thread, so a slow pass over failed
     * rows does not hold up fresh uploads; stopAllAndExit cancels and clears both.
     */
    public static Timer uploadFreshBarcodesTimer;    // Timer for "none" barcodes
    public static Timer uploadErrorBarcodesTimer;    // Timer for "error" barcodes

    // S2BatteryTimerTask
    public static Timer getS2BatteryTimer;    // Timer for battery polling
    /**
     * Reads the device battery level into s2Battery every getS2BatteryFrequency seconds.
     */
    public static S2BatteryTimerTask myS2BatteryTimerTask;

    // Configitems
    public static String sessionListUrl = "http://sessions.example/TIMETABLE/SESSIONLIST";
    /**
     * The frequencies are in seconds and are multiplied by 1000 when scheduled, so 2 gives a
     * fresh-upload pass every 2000 ms and 60 gives error retries and battery reads every 60000 ms.
     */
    public static int freshBarcodesUploadFrequency = 2;
    public static int errorBarcodesUploadFrequency = 60;
    public static int getS2BatteryFrequency = 60;
    public static String processingFileName = "processing.txt";
    public static String sessionFileName = "session.txt";
    public static String sessionListFileName = "sessionlist.txt";
    public static String barcodeFileName = "barcodes_scanned.txt";
    public static String sentFileName = "barcodes_sent.txt";
    public static String errorFileName = "barcodes_not_sent.txt";
    /**
     * uploadBarcodeTableItem appends "PhoneName=" straight after this prefix, so a value set in
     * the config file must already end with "?" or "&".
     */
    public static String staticUrl = "http://proxy.example/BarcodeProxy?";
    /**
     * Source for downloadTnData; the config key "tnurl" replaces it.
     */
    public static String tnUrl = "http://data.example/get_tn.php";
    /**
     * Source for the tnatr download; the config key "tnatrurl" replaces it.
     */
    public static String tnAtrUrl = "http://data.example/get_tnatr.php";
    /**
     * Scopes every table query, delete and insert in this class; getConfig lowercases a configured
     * value, and getSessionId clears the current config whenever its stored project differs from
     * this value.
     */
    public static String actualProject = "DEMO";
    /**
     * Compared with "only", "additional" and "none"; any other value leaves the manual EFN menu
     * item as inflated and makes scans take neither EFN branch.
     */
    public static String efnMode = "additional";
    /**
     * Percentage from myGetS2Battery; saveScannedBarcode writes it into each new row twice, once
     * as scanner battery and once as phone battery.
     */
    public static int s2Battery = 100;
    public static Date s2BatteryTimestamp;
    public static int sentCounter;
    public static int scannedCounter;
    public static int errorCounter;
    /**
     * Request code for SessionListActivity, matched in onActivityResult.
     */
    public static final int MY_SESSIONLIST_ACTIVITY = 80;
    public static int SLEEP_TIMEOUT = 3;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Holds actualSessionId as it was just before SessionListActivity opened, so onActivityResult
     * can tell whether a session was newly chosen.
     */
    public static String oldSessionId = "";
    /**
     * An empty string or "0" means no session: scans and manual EFNs are then dropped with an
     * alarm, and the prohibition sign stays visible.
     */
    public static String actualSessionId = "";
    public static String actualSessionTitle = "";
    public static String actualVenue = "";
    public static String actualStarttime = "";

    /**
     * Replaced in onCreate by MyUtils.getSerialNumber(); it is sent as the device id when the
     * config is downloaded and stored in each barcode row.
     */
    public static String deviceSerial = "DEFAULT";
    /**
     * Final and false, so the private myLog below never writes anything.
     */
    public static final Boolean debug = false;

    // Handler messages
    public static final int MESSAGE_UPDATE_STATISTICS = 300;
    /**
     * Message codes handled by myHandler; background threads send them so that the matching view
     * change happens on the main thread.
     */
    public static final int MESSAGE_SHOW_SYNC = 301;
    public static final int MESSAGE_UPDATE_BARCODEDISPLAYLIST = 302;
    public static final int MESSAGE_HIDE_SYNC = 303;
    public static final int MESSAGE_BATTERY_DISPLAY = 304;
    public static final int MESSAGE_HIDE_PROHIBITION_SIGN = 305;
    public static final int MESSAGE_SHOW_PROHIBITION_SIGN = 306;

    public static final String TAG = "BluetoothChat";

    /**
     * The tables share the one writable database opened in secondOnCreate and are static, so the
     * timer tasks and worker threads reach them directly.
     */
    public static BarcodeTable barcodeTable;
    public static SessionTable sessionTable;
    public static CurrentConfigTable currentConfigTable;
    public static TnTable tnTable;
    public static TnAtrTable tnAtrTable;
    public static ReentrantLock comChannel;

    /**
     * The download methods wrap their deletes and inserts in transactions on this database so that
     * the whole batch is committed at once.
     */
    public MyDbHelper dbHelper = null;
    public SQLiteDatabase database = null;

    /**
     * The list shows the newest scan at index 0; saveScannedBarcode inserts there and
     * UpdateBarcodeDisplayList searches it by row id.
     */
    public static ListView barcodeDisplayListView;
    /**
     * Backs barcodeDisplayListAdapter, so every change must be followed by notifyDataSetChanged on
     * the main thread before the view shows it.
     */
    private ArrayList<BarcodeDisplayItem> barcodeDisplayList = null;
    private BarcodeDisplayListAdapter barcodeDisplayListAdapter = null;

    public static TextView tv_sessiontitle;
    public static TextView tv_room;
    public static TextView tv_starttime;
    public static TextView tv_scanned;
    public static TextView tv_kdcbatt;
    public static ImageView img_sync;
    public static ImageView img_prohibition;
    public static Button selectSession;
    public static Button updateSessionList;
    /**
     * Captured in stopAllAndExit so the delayed runnable can kill this process after finish().
     */
    private int pid = 0;
    private String BatteryValue ="";
    private String kdcSerialnumber = "";
    private String s2DeviceName = "";

    /**
     * Follows currentLanguage: secondOnCreate maps "de" and "en" to their locales, and any other
     * value keeps GERMAN.
     */
    public Locale currentLocale = Locale.GERMAN;
    public String currentLanguage = "de";

    private static final String localfileName = "local_version.txt";

    /**
     * Timeouts in milliseconds: 5000 to connect for both downloads, 5000 to read the config file
     * and 60000 to read the tnatr JSON file.
     */
    private static final int connectTimeout = 5000;
    private static final int readTimeout = 5000;
    private static final int jsonTimeout = 60000;
    /**
     * Ends with "?" because downloadConfig appends "deviceid=" and the serial directly.
     */
    private static String configFileUrl = "http://config.example/cmezert_getDeviceConfig.php?";
    /**
     * Shown in onCreate and dismissed in onOpened or on a CONNECTED change for the selected
     * scanner, whichever comes first.
     */
    private ProgressDialog progDialog = null;

    // Variables for the BT Emdk-specific Stuff
    private EMDKManager emdkManager = null;
    /**
     * Set in onOpened and reacquired in onResume; cleared by onPause, onClosed and onDestroy.
     */
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;
    private boolean bContinuousMode = false;
    private TextView textViewStatus = null;
    private List<ScannerInfo> deviceList = null;

    /**
     * Position in deviceList of the scanner to use; enumerateScannerDevices sets it and
     * initScanner and onConnectionChange read it.
     */
    private int scannerIndex = 0;
    private int defaultIndex = 0;
    /**
     * setTrigger maps 0 to a hardware trigger and 1 to SOFT_ALWAYS; no other value changes the
     * trigger.
     */
    private int triggerIndex = 0;
    private int dataLength = 0;
    /**
     * Last status text from onStatus; onConnectionChange puts it in front of reports about
     * scanners other than the selected one.
     */
    private String statusString = "";
    private String[] triggerStrings = {"HARD", "SOFT"};

    private Boolean screenLocked = true;

    /**
     * Used by scanButtonOnClick for a short buzz and by vibrationAlert for patterns sent by the
     * server.
     */
    private Vibrator myVib;
    /**
     * Checked means unlocked; isScreenLocked negates it, and the listener set in secondOnCreate
     * relocks it after six seconds.
     */
    private Switch myLockSwitch = null;
    /**
     * Non-null only while unlocked; it holds the pending automatic relock.
     */
    private Timer lockTimer = null;
    /**
     * True selects the maximum ring volume and false two thirds of it; see setBeepVolume.
     */
    private Boolean highVolume = true;
    /**
     * Shows the status text view and lets the timer-logging menu item appear.
     */
    private Boolean debugMode = false;
    /**
     * Drives the connection button colour; only the WAITING status sets it true, so the button
     * turns green once the scanner is really waiting for a trigger.
     */
    private Boolean scanner_ok = false;
    private ImageButton connectionButton = null;
    public AlertDialog efnDialog;
    public EditText efnTextEdit;
    private int color_lightgreen = 0;
    private int color_lightred = 0;
    /**
     * Downloaded by downloadConfig into CMEZERTPath and read by getConfig in secondOnCreate.
     */
    private static final String configfileName = "HS_CMEZERT.ini";
    /**
     * Placed between the external storage root and a file name, so it needs both the leading and
     * the trailing slash.
     */
    public static String CMEZERTPath = "/HS_CMEZERT/";
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 41;

    /**
     * When true, every UploadBarcodes pass writes its progress to the status view.
     */
    private boolean timerLogging = true;
    /**
     * Set by deInitScanner and cleared by startScan; while it is set, the IDLE status caused by
     * disabling the scanner does not submit a new read.
     */
    private boolean shuttingDown = false;

    public static boolean IsMenuAlertStarted;

    /**
     * True for two seconds after the first back press; a second press inside that window exits.
     */
    public static boolean doubleBackToExitPressedOnce;

    public static String orientation = "";

    /**
     * secondOnCreate sets this to 758 before saveVersion writes it.
     */
    public static int AppVersion = 1001;

    // Enables the OK button of the EFN dialog only for a valid 15-digit EFN
    private final TextWatcher efnWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The null checks matter because setText in the menu handler fires this watcher before
            // the new dialog is assigned to efnDialog.
            if (s.length() == 15 && MyUtils.isEFN(s.toString())) {
                if (efnDialog != null) {
                    efnDialog.setIcon(R.mipmap.ic_emo_im_happy);
                    efnDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            } else if (efnDialog != null) {
                efnDialog.setIcon(R.mipmap.ic_emo_im_sad_red);
                efnDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    // Shows the "msg" string of a message as toast
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the main thread, where the activity is built, so
            // worker threads can show a toast by sending it a message with a "msg" string.
            Toast.makeText(getBaseContext(), msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Writes a debug log only when the static debug flag is true.
     */
    private void myLog(String Task, String msg) {
        if (debug) Log.d(Task,msg);
    }

    /**
     * Reads key=value lines from the config file on external storage and overrides only the static
     * settings whose key was present; a missing file changes nothing. Keys match by lowercase
     * prefix, so "StaticURL = x" sets staticUrl. The four URL values keep their case and are split
     * only at the first "=", while project, efnmode and language are lowercased and keep only the
     * text between the first and second "=", so "actualproject=Ab=1" yields "ab".
     */
    private void getConfig(String filename) {
        Map<String, String> configitems = new HashMap<String, String>();
        String d = Environment.getExternalStorageDirectory() + CMEZERTPath;
        File file = new File(d, filename);
        if (file.exists()) {
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                Log.e("getConfig", "Error opening file (" + filename + "): " + e.toString());
                e.printStackTrace();
            }
            try {
                while ((line = br.readLine()) != null) {
                    // rawLine keeps the original case for URL values; line is lowercased only for
                    // matching keys.
                    String rawLine = line.trim().replace("\t", "");
                    line = line.toLowerCase();
                    line = line.trim();
                    line = line.replace("\t", "");
                    if (line.startsWith("sessionlisturl")) {
                        // Splitting into at most two parts keeps "=" signs inside a URL value:
                        // "staticurl=a?b=c" gives "a?b=c".
                        String[] y = rawLine.split("=", 2);
                        if (y.length > 1) {
                            String z = y[1].trim();
                            configitems.put("sessionlisturl", z);
                        }
                    }

                    if (line.startsWith("staticurl")) {
                        String[] y = rawLine.split("=", 2);
                        if (y.length > 1) {
                            String z = y[1].trim();
                            configitems.put("staticurl", z);
                        }
                    }

                    if (line.startsWith("tnurl")) {
                        String[] y = rawLine.split("=", 2);
                        if (y.length > 1) {
                            String z = y[1].trim();
                            configitems.put("tnurl", z);
                        }
                    }

                    if (line.startsWith("tnatrurl")) {
                        String[] y = rawLine.split("=", 2);
                        if (y.length > 1) {
                            String z = y[1].trim();
                            configitems.put("tnatrurl", z);
                        }
                    }

                    if (line.startsWith("actualproject")) {
                        // Splitting on every "=" drops anything after a second "=" in the value.
                        String[] y = line.split("=");
                        if (y.length > 1) {
                            String z = y[1].trim().toLowerCase();
                            configitems.put("actualproject", z);
                        }
                    }

                    if (line.startsWith("efnmode")) {
                        String[] y = line.split("=");
                        if (y.length > 1) {
                            String z = y[1].trim().toLowerCase();
                            configitems.put("efnmode", z);
                        }
                    }

                    if (line.startsWith("language")) {
                        String[] y = line.split("=");
                        if (y.length > 1) {
                            String z = y[1].trim().toLowerCase();
                            configitems.put("language", z);
                        }
                    }

                }
                // Values are applied only after the whole file has been read; keys that were
                // absent keep their current values.
                br.close();
                sessionListUrl = configitems.get("sessionlisturl")!=null?configitems.get("sessionlisturl"):sessionListUrl;
                staticUrl = configitems.get("staticurl")!=null?configitems.get("staticurl"):staticUrl;
                tnUrl = configitems.get("tnurl")!=null?configitems.get("tnurl"):tnUrl;
                tnAtrUrl = configitems.get("tnatrurl")!=null?configitems.get("tnatrurl"):tnAtrUrl;
                actualProject = configitems.get("actualproject")!=null?configitems.get("actualproject"):actualProject;
                efnMode = configitems.get("efnmode")!=null?configitems.get("efnmode"):efnMode;
                this.currentLanguage = configitems.get("language")!=null?configitems.get("language"):this.currentLanguage;
            } catch (IOException e) {
                Log.e("getConfig", "Error reading file (" + filename + "): " + e.toString());
            }
        }
    }

    /**
     * Copies the static session fields into the three header views; it touches views, so it must
     * run on the main thread.
     */
    public void display_actual_session() {
        tv_sessiontitle.setText(actualSessionTitle);
        tv_room.setText(actualVenue);
        tv_starttime.setText(actualStarttime);
    }

    /**
     * Writes AppVersion as decimal text into the given file under HS_CMEZERT on external storage,
     * creating the folder and file when needed and replacing any older content.
     */
    public void saveVersion(String filename) {
        File sdCard = android.os.Environment.getExternalStorageDirectory();

        File dir = new File(sdCard, "HS_CMEZERT");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, filename);

        if (!file.exists()) {
            try {
                file.createNewFile();
                MyUtils.myLog("BluetoothChat", "Creating File...");
            } catch (IOException e) {
                Log.e("BluetoothChat", "Can not create file: " + e.toString());
            }
        }
        FileWriter fw;
        try {
            // A FileWriter built this way truncates the file, so only the current number remains.
            fw = new FileWriter(file);
            MyUtils.myLog("BluetoothChat", "writing File...");
            fw.write(String.valueOf(AppVersion));
            fw.flush();
            fw.close();
        } catch (FileNotFoundException e) {
            Log.e("BluetoothChat", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("BluetoothChat", "Can not write to file: " + e.toString());
        }
    }

    /**
     * @return true, while the lock switch is off
     */
    private boolean isScreenLocked() {
        // Every touch handler that changes data or opens menus returns early while this is true.
        return !myLockSwitch.isChecked();
    }

    /**
     * Titles name the action a tap will take: while highVolume is true the item offers low volume.
     * The timer-logging item is shown and enabled only in debug mode.
     */
    public void setMenuEntries(PopupMenu popup) {
        if (this.highVolume) {
            popup.getMenu().findItem(R.id.mHighVolume).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Low_Volume));
        } else {
            popup.getMenu().findItem(R.id.mHighVolume).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_High_Volume));
        }
        // Debugmode
        if (this.debugMode) {
            popup.getMenu().findItem(R.id.mDebug).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Normal_Mode));
            // Timerlogging
            popup.getMenu().findItem(R.id.mTimerLogging).setEnabled(true);
            popup.getMenu().findItem(R.id.mTimerLogging).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.mDebug).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Debug_Mode));
            // Timerlogging
            popup.getMenu().findItem(R.id.mTimerLogging).setEnabled(false);
            popup.getMenu().findItem(R.id.mTimerLogging).setVisible(false);
        }
        if (this.timerLogging) {
            popup.getMenu().findItem(R.id.mTimerLogging).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Timer_Logging_off));
        } else {
            popup.getMenu().findItem(R.id.mTimerLogging).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Timer_Logging_on));
        }
    }

    /**
     * The status text view collects every AsyncStatusUpdate line, but it is visible only in debug
     * mode.
     */
    public void setStatusViewVisibility() {
        TextView tv = (TextView) findViewById(R.id.textViewStatus);
        if (this.debugMode) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new popup on each tap, sets translated titles, shows the manual EFN item according
     * to efnMode and attaches the handler for all entries.
     */
    public void OnMenuButtonClick(View view) {
        // No menu while the lock switch is off.
        if (isScreenLocked()) return;
        ImageButton ib = (ImageButton) findViewById(R.id.myMenuButton);
        PopupMenu popup = new PopupMenu(this,ib);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
        // Titles come from MyUtils.translate with currentLocale rather than the layout's
        // resources, so the config file's language applies.
        popup.getMenu().findItem(R.id.manualEfn).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_EFN_Input));
        popup.getMenu().findItem(R.id.activeMode).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Active_Mode));
        popup.getMenu().findItem(R.id.selectSession).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Select_Session));
        popup.getMenu().findItem(R.id.refreshSessionlist).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Update_Sessionlist));
        popup.getMenu().findItem(R.id.getTnData).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menue_Update_Participantdata));
        popup.getMenu().findItem(R.id.getTnAtrData).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Update_Orderdata));
        popup.getMenu().findItem(R.id.adminMode).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Admin_Mode));
        popup.getMenu().findItem(R.id.deleteData).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Menu_Delete_Data));

        // "only" and "additional" show manual EFN entry, "none" hides it, and other efnMode values
        // leave the item as inflated.
        for(int i = 0; i<popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getItemId() == R.id.manualEfn) {
                if (efnMode.equals("only") || efnMode.equals("additional")) {
                    popup.getMenu().getItem(i).setEnabled(true);
                    popup.getMenu().getItem(i).setVisible(true);
                } else if (efnMode.equals("none")) {
                    popup.getMenu().getItem(i).setEnabled(false);
                    popup.getMenu().getItem(i).setVisible(false);
                }
            }
        }

        setMenuEntries(popup);
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Toggle items flip their flag and then refresh titles through setMenuEntries; the two
            // session items return true and the others fall through to return false.
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.adminMode:
                        new Thread() {
                            public void run() {
                            }
                        }.start();
                        break;
                    // After confirmation the table rows are deleted on a background thread while
                    // the display list is cleared at once on the main thread.
                    case R.id.deleteData:
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Delete_Local_Scandata))
                                .setMessage(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Really_Delete_Local_Scandata))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(MyUtils.translate(getApplicationContext(), currentLocale, android.R.string.yes), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new Thread() {
                                            public void run() {
                                                barcodeTable.deleteAll();
                                                // The first updateStatistics call below can run
                                                // before the delete has finished, so this message
                                                // refreshes the counts again afterwards.
                                                myHandler.obtainMessage(MESSAGE_UPDATE_STATISTICS).sendToTarget();
                                            }
                                        }.start();
                                        barcodeDisplayList.clear();
                                        barcodeDisplayListAdapter.notifyDataSetChanged();
                                        updateStatistics();
                                    }
                                })
                                .setNegativeButton(MyUtils.translate(getApplicationContext(), currentLocale, android.R.string.no), null).show();
                        break;
                    case R.id.getTnAtrData:
                        // The task downloads in the background and reports the outcome with a
                        // toast in onPostExecute.
                        DownloadAndStoreTnAtrData tnatrdata = new DownloadAndStoreTnAtrData();
                        Toast.makeText(getBaseContext(), MyUtils.translate(getApplicationContext(), currentLocale, R.string.Updating_Tnatrdata), Toast.LENGTH_LONG).show();
                        MyUtils.myLog("menu","getTnAtrData: ");
                        tnatrdata.execute();
                        break;
                    case R.id.getTnData:
                        DownloadAndStoreTnData tndata = new DownloadAndStoreTnData();
                        Toast.makeText(getBaseContext(), MyUtils.translate(getApplicationContext(), currentLocale, R.string.Updating_Tndata), Toast.LENGTH_LONG).show();
                        MyUtils.myLog("menue","getTnData: ");
                        tndata.execute();
                        break;
                    // The debug toggle also changes whether the status view is visible.
                    case R.id.mDebug:
                        debugMode = !debugMode;
                        setMenuEntries(popup);
                        setStatusViewVisibility();
                        break;
                    case R.id.mHighVolume:
                        highVolume = !highVolume;
                        setMenuEntries(popup);
                        setBeepVolume(highVolume);
                        break;
                    case R.id.mTimerLogging:
                        timerLogging = !timerLogging;
                        setMenuEntries(popup);
                        setStatusViewVisibility();
                        break;
                    // The field is numeric and prefilled with a fixed prefix, and the cursor is
                    // placed after it; OK stays disabled until efnWatcher accepts the text.
                    case R.id.manualEfn:
                        // Set an EditText view to get user input
                        efnTextEdit = new EditText(MainActivity.this);
                        efnTextEdit.addTextChangedListener(efnWatcher);
                        efnTextEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        efnTextEdit.setText("80276");
                        efnTextEdit.setSelection(efnTextEdit.getText().length());

                        AlertDialog.Builder eb = new AlertDialog.Builder(MainActivity.this)
                                .setView(efnTextEdit)
                                .setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.EFN_Input))
                                .setMessage(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Please_Enter_EFN_And_Ok))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Applies the same session check as a scanned barcode, so
                                        // without a session the entry is dropped with an alarm.
                                        getSessionId();
                                        if (actualSessionId.equals("") || actualSessionId.equals("0")) {
                                            MyUtils.myLog("XXX", "Barcode verworfen!");
                                            alarm();
                                            return;
                                        }

                                        // With efnMode "none" OK does nothing after the session
                                        // check.
                                        if (efnMode.equals("only") || efnMode.equals("additional")) {
                                            MyUtils.myLog("XXX", "Barcodeverarbeitung OK!");
                                            DisplayAndSaveBarcodeTask backgroundTask = new DisplayAndSaveBarcodeTask();
                                            String barcode = efnTextEdit.getText().toString();
                                            Calendar cal = Calendar.getInstance();
                                            int year = cal.get(Calendar.YEAR);
                                            int month = cal.get(Calendar.MONTH) + 1; // January is month 0, hence +1
                                            int day = cal.get(Calendar.DAY_OF_MONTH);
                                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                                            int minute = cal.get(Calendar.MINUTE);
                                            int second = cal.get(Calendar.SECOND);

                                            // Builds the same "value<TAB>year:MM:dd/HH:mm:ss"
                                            // string as AsyncDataUpdate, with month, day and time
                                            // zero-padded to two digits; saveScannedBarcode splits
                                            // it on the tab, "/" and ":".
                                            String timestamp = String.format("%d:%02d:%02d/%02d:%02d:%02d", year, month, day, hour, minute, second);
                                            String wrk = barcode + "\t" + timestamp;
                                            backgroundTask.execute(wrk);
                                        }
                                    }
                                })
                                .setNegativeButton(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });


                        efnDialog = eb.create();
                        efnDialog.setIcon(R.mipmap.ic_emo_im_sad_red);

                        efnDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {

                                InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(efnTextEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                        efnDialog.show();
                        // AlertDialog buttons exist only after show(), so the OK button can be
                        // disabled only here.
                        efnDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        break;
                    case R.id.refreshSessionlist:
                        Toast.makeText(getBaseContext(), MyUtils.translate(getApplicationContext(), currentLocale, R.string.Updating_Sessionlist), Toast.LENGTH_LONG).show();
                        new Thread(new Runnable() {
                            public void run() {
                                // downloadSessionList returns an empty string on success,
                                // otherwise the error text, which is appended to the failure
                                // toast.
                                String m = downloadSessionList();
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                if (m.equals("")) {
                                    b.putString("msg", MyUtils.translate(getApplicationContext(), currentLocale, R.string.SessionList_Updated));
                                } else {
                                    b.putString("msg", MyUtils.translate(getApplicationContext(), currentLocale, R.string.SessionList_Not_Updated) + m);
                                }
                                msg.setData(b);
                                toastHandler.sendMessage(msg);
                            }
                        }).start();
                        return true;
                    case R.id.selectSession:
                        MyUtils.myLog("Onsessionclick","");
                        // The session list activity is started from a new thread; its result comes
                        // back through onActivityResult.
                        new Thread(new Runnable() {
                            public void run() {
                                startSessionListActivity();
                            }
                        }).start();
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    public void finalAction(int pid) {
        // Ends this process immediately; stopAllAndExit schedules it two seconds after finish().
        android.os.Process.killProcess(pid);
    }

    private void setTrigger() {

        // Status lines go through AsyncStatusUpdate because this method also runs inside EMDK
        // callbacks.
        new AsyncStatusUpdate().execute("Status (setTriggers): entrance");

        // Creates the scanner on demand; if that fails the trigger type is left unchanged.
        if (scanner == null) {
            initScanner();
        }
        if (scanner != null) {
            switch (triggerIndex) {
                case 0:
                    // Set trigger type
                    scanner.triggerType = Scanner.TriggerType.HARD;
                    break;
                case 1:
                    // Set trigger type
                    scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
                    break;
            }
        } // end if (scanner != null)

        new AsyncStatusUpdate().execute("Status (setTriggers): exit");
    } // end setTrigger()

    /**
     * Reads the scanner's current configuration, enables only Code 128, Code 39 and QR Code, and
     * writes it back; it does nothing unless the scanner is enabled.
     */
    private void setDecoders() {

        new AsyncStatusUpdate().execute("Status (setDecoders): entrance");

        if (scanner == null) {
            initScanner();
        }
        if (scanner != null) {
            if (scanner.isEnabled()) {
                try {
                    // Get scanner config
                    ScannerConfig config = scanner.getConfig();

                    // Enable only Code 128, Code 39 and QR Code
                    config.decoderParams.australianPostal.enabled = false;
                    // Every other decoder is turned off explicitly, so settings left by an earlier
                    // configuration do not carry over.
                    config.decoderParams.aztec.enabled = false;
                    config.decoderParams.canadianPostal.enabled = false;
                    config.decoderParams.chinese2of5.enabled = false;
                    config.decoderParams.codaBar.enabled = false;
                    config.decoderParams.code11.enabled = false;
                    config.decoderParams.code128.enabled = true;
                    config.decoderParams.code39.enabled = true;
                    config.decoderParams.code93.enabled = false;
                    config.decoderParams.compositeAB.enabled = false;
                    config.decoderParams.compositeC.enabled = false;
                    config.decoderParams.d2of5.enabled = false;
                    config.decoderParams.dataMatrix.enabled = false;
                    config.decoderParams.dutchPostal.enabled = false;
                    config.decoderParams.ean13.enabled = false;
                    config.decoderParams.ean8.enabled = false;
                    config.decoderParams.gs1Databar.enabled = false;
                    config.decoderParams.gs1DatabarExp.enabled = false;
                    config.decoderParams.gs1DatabarLim.enabled = false;
                    config.decoderParams.hanXin.enabled = false;
                    config.decoderParams.i2of5.enabled = false;
                    config.decoderParams.japanesePostal.enabled = false;
                    config.decoderParams.korean3of5.enabled = false;
                    config.decoderParams.mailMark.enabled = false;
                    config.decoderParams.matrix2of5.enabled = false;
                    config.decoderParams.maxiCode.enabled = false;
                    config.decoderParams.microPDF.enabled = false;
                    config.decoderParams.microQR.enabled = false;
                    config.decoderParams.msi.enabled = false;
                    config.decoderParams.pdf417.enabled = false;
                    config.decoderParams.qrCode.enabled = true;
                    config.decoderParams.signature.enabled = false;
                    config.decoderParams.tlc39.enabled = false;
                    config.decoderParams.triOptic39.enabled = false;
                    config.decoderParams.ukPostal.enabled = false;
                    config.decoderParams.upca.enabled = false;
                    config.decoderParams.upce0.enabled = false;
                    config.decoderParams.upce1.enabled = false;
                    config.decoderParams.us4State.enabled = false;
                    config.decoderParams.us4StateFics.enabled = false;
                    config.decoderParams.usPlanet.enabled = false;
                    config.decoderParams.usPostNet.enabled = false;
                    config.decoderParams.webCode.enabled = false;

                    // Set the new configuration
                    scanner.setConfig(config);

                } catch (ScannerException e) {
                    // A rejected configuration marks the scanner as not ready and turns the
                    // connection button red.
                    new AsyncStatusUpdate().execute("Status (setDecoders): " + e.getMessage());
                    scanner_ok = false;
                    new AsyncButtonUpdate().execute();

                }
            }
        }
        new AsyncStatusUpdate().execute("Status (setDecoders): exit");
    }    // end decoders()

    /**
     * Creates, registers and enables the scanner at scannerIndex, but only when none exists yet;
     * reading starts later through startScan or the IDLE status.
     */
    private void initScanner() {

        new AsyncStatusUpdate().execute("Status (initScanner): entrance");

        if (scanner == null) {
            // Without an enumerated device list nothing can be created, so the method reports the
            // failure and returns early.
            if ((deviceList != null) && (deviceList.size() != 0)) {
                scanner = barcodeManager.getDevice(deviceList.get(scannerIndex));
            } else {
                new AsyncStatusUpdate().execute("Status (init): Failed to get the specified scanner device! Please close and restart the application.");
                scanner_ok = false;
                new AsyncButtonUpdate().execute();
                return;
            }
            if (scanner != null) {
                // This activity receives both decoded data and status changes for this scanner.
                scanner.addDataListener(this);
                scanner.addStatusListener(this);
                try {
                    // enable() leads to status callbacks, and the IDLE status submits the first
                    // read.
                    scanner.enable();
                } catch (ScannerException e) {
                    scanner_ok = false;
                    new AsyncButtonUpdate().execute();
                    new AsyncStatusUpdate().execute("Status (init): " + e.getMessage());
                }
            } else {
                scanner_ok = false;
                new AsyncButtonUpdate().execute();
                new AsyncStatusUpdate().execute("Status (init): Failed to initialize the scanner device.");
            }
        }
        // Refreshes the connection button on every path that gets this far, including when a
        // scanner already existed.
        new AsyncButtonUpdate().execute();

        new AsyncStatusUpdate().execute("Status (initScanner): exit");
    }    // end initScanner()

    /**
     * Stops and frees the current scanner so initScanner can build a new one. Each step has its
     * own try, so a failure in cancelRead or disable still lets the listeners be removed and the
     * scanner released.
     */
    private void deInitScanner() {

        new AsyncStatusUpdate().execute("Status (deInitScanner): entrance");

        if (scanner != null) {
            try {
                // Must be set before disable(): the IDLE status that can follow would otherwise
                // submit a new read.
                shuttingDown = true;
                scanner_ok = false;
                scanner.cancelRead();
                scanner.disable();
            } catch (Exception e) {
                new AsyncStatusUpdate().execute("Status (deInit): " + e.getMessage());
            }

            try {
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
            } catch (Exception e) {
                new AsyncStatusUpdate().execute("Status (deInit): " + e.getMessage());
            }

            try {
                scanner.release();
            } catch (Exception e) {
                new AsyncStatusUpdate().execute("Status (deInit): " + e.getMessage());
            }
            // Clearing the reference is what lets initScanner create a fresh scanner.
            scanner = null;

        }
        new AsyncStatusUpdate().execute("Status (deInitScanner): exit");
        new AsyncButtonUpdate().execute();
    }

    /**
     * Cancels the battery and upload timers, finishes the activity and kills the process two
     * seconds later; cancel() stops future runs and purge() drops the cancelled tasks from each
     * queue.
     */
    public void stopAllAndExit() {
        // Cancel timers
        if (getS2BatteryTimer != null) {
            getS2BatteryTimer.cancel();
            getS2BatteryTimer.purge();
            getS2BatteryTimer = null;
        }
        if (uploadFreshBarcodesTimer != null) {
            uploadFreshBarcodesTimer.cancel();
            uploadFreshBarcodesTimer.purge();
            uploadFreshBarcodesTimer = null;
        }
        if (uploadErrorBarcodesTimer != null) {
            uploadErrorBarcodesTimer.cancel();
            uploadErrorBarcodesTimer.purge();
            uploadErrorBarcodesTimer = null;
        }

        // Finish App
        pid = android.os.Process.myPid();
        // The delay gives finish() time to proceed before finalAction kills the process.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finalAction(pid);
            }
        }, 2000);
        finish();
    }

    /**
     * Each decoded string is handed to its own AsyncDataUpdate, whose onPostExecute processes it
     * on the main thread; collections whose result is not SUCCESS are ignored.
     */
    @Override
    public void onData(ScanDataCollection scanDataCollection) {

        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();

            for (ScanDataCollection.ScanData data : scanData) {
                String barcode = data.getData();
                new AsyncDataUpdate().execute(barcode);
            }
        }
    }

    /**
     * Maps scanner states to status text, the scanner_ok flag and the connection button, and
     * re-arms the scanner whenever it reports IDLE.
     */
    @Override
    public void onStatus(StatusData statusData) {

        StatusData.ScannerStates state = statusData.getState();
        new AsyncStatusUpdate().execute("onStatus called: " + state.toString());

        switch (state) {
            case IDLE:
                statusString = statusData.getFriendlyName() + " is enabled and idle...";
                new AsyncStatusUpdate().execute(statusString);
                // While deInitScanner is running, an IDLE status must not start a new read.
                if (!shuttingDown) {
                    try {
                        // submit read
                        try {
                            // Waits 300 ms before the next read is submitted.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new AsyncStatusUpdate().execute("Status (onStatus): start reading...");
                        // Submitting a second read while one is pending would throw, so the
                        // pending check comes first.
                        if (!scanner.isReadPending()) {
                            scanner.read();
                        }

                    } catch (ScannerException e) {
                        statusString = e.getMessage();
                        scanner_ok = false;
                        new AsyncButtonUpdate().execute();
                        new AsyncStatusUpdate().execute(statusString);
                    }
                }
                new AsyncUiControlUpdate().execute(true);
                break;
            case WAITING:
                // The only place scanner_ok becomes true: a scanner waiting for a trigger counts
                // as connected.
                scanner_ok = true;
                new AsyncButtonUpdate().execute();
                statusString = "Scanner is waiting for trigger press...";
                new AsyncStatusUpdate().execute(statusString);
                new AsyncUiControlUpdate().execute(false);
                break;
            case SCANNING:
                statusString = "Scanning...";
                new AsyncButtonUpdate().execute();
                new AsyncStatusUpdate().execute(statusString);
                new AsyncUiControlUpdate().execute(false);
                break;
            case DISABLED:
                scanner_ok = false;
                statusString = statusData.getFriendlyName() + " is disabled.";
                new AsyncButtonUpdate().execute();
                new AsyncStatusUpdate().execute(statusString);
                new AsyncUiControlUpdate().execute(true);
                break;
            // Marks the scanner as not ready and shows an error status; the default branch that
            // follows only breaks.
            case ERROR:
                scanner_ok = false;
                new AsyncButtonUpdate().execute();
                statusString = "An error has occurred.";
                new AsyncStatusUpdate().execute(statusString);
                new AsyncUiControlUpdate().execute(true);
            default:
                break;
        }
    }

    /**
     * Acts only when the changed device has the same friendly name, ignoring case, as the device
     * at scannerIndex; changes on other devices only add a status line.
     */
    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
        String status;
        String scannerName = "";

        String statusExtScanner = connectionState.toString();
        String scannerNameExtScanner = scannerInfo.getFriendlyName();

        new AsyncStatusUpdate().execute("onConnectionChange called: " + statusExtScanner);

        // An empty device list leaves scannerName empty, so no device name matches.
        if (deviceList.size() != 0) {
            scannerName = deviceList.get(scannerIndex).getFriendlyName();
        }

        if (scannerName.equalsIgnoreCase(scannerNameExtScanner)) {

            switch (connectionState) {
                case CONNECTED:
                    // On connect the scanner is rebuilt from scratch and fully configured before
                    // reading starts, in the same order as in onOpened.
                    deInitScanner();
                    initScanner();
                    setTrigger();
                    setDecoders();
                    setScannerParams();

                    // Progressdialog auf jeden Fall schließen, weil wir verbunden sind!
                    if (progDialog != null) progDialog.dismiss();
                    // The prohibition sign is hidden only when a real session is active.
                    if (!actualSessionId.equals("0") && !actualSessionId.equals("")) {
                        myHandler.obtainMessage(MESSAGE_HIDE_PROHIBITION_SIGN).sendToTarget();
                    }

                    startScan();

                    break;
                // On disconnect the scanner is released; a later CONNECTED event rebuilds it.
                case DISCONNECTED:
                    deInitScanner();
                    new AsyncUiControlUpdate().execute(true);
                    break;
                default:
                    break;
            }
            // Set Status
            status = scannerNameExtScanner + ":" + statusExtScanner;
            new AsyncStatusUpdate().execute(status);
        } // end if (scannerName.equalsIgnoreCase(scannerNameExtScanner))
        else {
            status = statusString + " " + scannerNameExtScanner + ":" + statusExtScanner;
            new AsyncStatusUpdate().execute(status);
        }
    }

    /**
     * Fills deviceList from the barcode manager and sets scannerIndex to the position of the
     * device named "2D Barcode Imager". For the names [A, "2D Barcode Imager", B] the index
     * becomes 1; with no such device scannerIndex keeps its value.
     */
    private void enumerateScannerDevices() {

        if (barcodeManager != null) {

            // Counts list positions while iterating, so it ends up equal to the index of the
            // device just checked plus one.
            int spinnerIndex = 0;

            List<String> friendlyNameList = new ArrayList<String>();

            deviceList = barcodeManager.getSupportedDevicesInfo();

            if ((deviceList != null) && (deviceList.size() != 0)) {

                Iterator<ScannerInfo> it = deviceList.iterator();
                while (it.hasNext()) {
                    ScannerInfo scnInfo = it.next();
                    String sn = scnInfo.getFriendlyName();

                    if (sn.equals("2D Barcode Imager")) {
                        scannerIndex = spinnerIndex;
                    }
                    spinnerIndex++;
                }
            } else {
                scanner_ok = false;
                new AsyncButtonUpdate().execute();
                new AsyncStatusUpdate().execute("Status (enumerateScannerDevices): Failed to get the list of supported scanner devices! Please close and restart the application.");
            }
        }
    }

    @Override
    public void onClosed() {
        // Drops the connection listener and releases the whole EMDK manager;
        // onScannerConnectionButtonClick also calls this on purpose before asking for a new
        // manager.
        if (emdkManager != null) {
            if (barcodeManager != null) {
                barcodeManager.removeConnectionListener(this);
                barcodeManager = null;
            }

            emdkManager.release();
            emdkManager = null;
        }
        new AsyncStatusUpdate().execute("Status (onClosed): " + "EMDK closed unexpectedly! Please close and restart the application.");
    }    // end onClosed()

    /**
     * Sets decode feedback: haptic, a sound file played on the ringer stream (the stream whose
     * volume setBeepVolume sets), and the LED lit for 500 ms. Like setDecoders it does nothing
     * unless the scanner is enabled.
     */
    private void setScannerParams() {

        new AsyncStatusUpdate().execute("Status (setScannerParams): entrance");
        if (scanner == null) initScanner();
        if (scanner != null) {
            if (scanner.isEnabled()) {
                try {
                    // Get scanner config
                    ScannerConfig config = scanner.getConfig();
                    config.scanParams.decodeHapticFeedback = true;

                    config.scanParams.audioStreamType = ScannerConfig.AudioStreamType.RINGER;
                    String directory = "system/media/audio/notifications/";
                    String result = "vespa.ogg";
                    // The sound is given as a path on the device; the path and file name are
                    // joined here.
                    config.scanParams.decodeAudioFeedbackUri = directory + result;

                    config.scanParams.decodeAudioFeedbackMode = ScannerConfig.DecodeAudioFeedbackMode.BOTH;

                    config.scanParams.decodeLEDFeedback = true;
                    config.scanParams.decodeLEDFeedbackMode = ScannerConfig.DecodeLEDFeedbackMode.BOTH;
                    config.scanParams.decodeLEDTime = 500;

                    // Set the new configuration
                    new AsyncStatusUpdate().execute("setScannerParams: setting scanParams...");
                    scanner.setConfig(config);
                } catch (ScannerException e) {
                    scanner_ok = false;
                    new AsyncButtonUpdate().execute();
                    new AsyncStatusUpdate().execute("setScannerParams failure: " + e.toString());
                }
            }
        }
        new AsyncStatusUpdate().execute("Status (setScannerParams): exit");
    }    // end setScannerParams()

    /**
     * EMDK calls this once the manager requested with getEMDKManager is ready. It gets the barcode
     * manager, enumerates devices, rebuilds the scanner and configures it before dismissing the
     * progress dialog and starting to read.
     */
    @Override
    public void onOpened(EMDKManager emdkManager) {

        new AsyncStatusUpdate().execute("Status (OnOpened): EMDK open success!");
        this.emdkManager = emdkManager;

        // Get the Barcode manager object
        barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

        // Add connection listener
        if (barcodeManager != null) {
            barcodeManager.addConnectionListener(this);
            new AsyncStatusUpdate().execute("Status (OnOpened): ConnectionListener set!");
        }

        enumerateScannerDevices();
        new AsyncStatusUpdate().execute("Status (OnOpened): Devices enumerated!");
        // Freeing any earlier scanner first means initScanner always creates a new one here.
        deInitScanner();
        // setTrigger, setDecoders and setScannerParams each need the scanner this call enables;
        // the last two skip their work when it is not enabled.
        initScanner();
        setTrigger();
        setDecoders();
        setScannerParams();
        new AsyncStatusUpdate().execute("Status (OnOpened): scanParams set!");
        if (progDialog != null) progDialog.dismiss();
        if (!actualSessionId.equals("0") && !actualSessionId.equals("")) {
            myHandler.obtainMessage(MESSAGE_HIDE_PROHIBITION_SIGN).sendToTarget();
        }

        // Submits the first read; later reads come from the IDLE branch of onStatus.
        startScan();

    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the lock switch is off.
        if (isScreenLocked()) {
            return;
        }
        // A second press within two seconds runs the normal back action and then exits the app.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            stopAllAndExit();
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, MyUtils.translate(getApplicationContext(), currentLocale, R.string.Press_Again_T_Exit), Toast.LENGTH_SHORT).show();

        // Clears the flag after two seconds, so an earlier single press no longer counts.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Makes the stored current config agree with actualProject and copies its session into the
     * static fields. With no session chosen and exactly one room, it switches to the next upcoming
     * session instead; switchToSession then posts a later call to this method that fills the
     * fields.
     */
    private void getSessionId() {
        Boolean found = false;
        CurrentConfigItem cc = currentConfigTable.getCurrentConfig();

        //Wenn Projektname im currentconfig <> aktuelles Projekt --> currentconfig löschen
        if (!cc.getProject().equals(MainActivity.actualProject)) {
            // A config from another project is removed and replaced by an empty one, so the
            // session check below sees an empty session id.
            currentConfigTable.deleteForOtherProjects(MainActivity.actualProject);
            currentConfigTable.add(MainActivity.actualProject, "", "", "", MyUtils.emptyDate, MyUtils.emptyDate, MyUtils.emptyDate);
            cc = currentConfigTable.getCurrentConfig();
        }
        // Without a chosen session and with only one room, switch to the next upcoming session; otherwise use the session from currentconfig
        if (cc.getSessionId().equals("") && sessionTable.getAllRooms(actualProject).size() == 1) {
            switchToSession(sessionTable.getNextSessionInFuture(actualProject));
        } else found = true;
        if (found) {
            MainActivity.actualSessionId = cc.getSessionId();
            // An empty session id shows translated placeholders and an empty start time instead of
            // the stored values.
            MainActivity.actualSessionTitle = cc.getSessionId().equals("") ? MyUtils.translate(this.getApplicationContext(), this.currentLocale, R.string.Not_Yet_Choosen) : cc.getTitle();
            MainActivity.actualVenue = cc.getSessionId().equals("") ? MyUtils.translate(this.getApplicationContext(), this.currentLocale, R.string.Please_Select_Session) : cc.getVenue();
            MainActivity.actualStarttime = cc.getSessionId().equals("") ? "" : MyUtils.datetimeNoSec(cc.getStarttime());
            display_actual_session();
        }
    }

    /**
     * Cancels any pending read and submits a new one. If the scanner is not enabled yet, it tries
     * again every 300 ms on myHandler; it does nothing when no scanner can be created.
     */
    private void startScan() {
        new AsyncStatusUpdate().execute("Status (startScan): entrance");
        if (scanner == null) initScanner();
        if (scanner != null) {
            try {

                if (scanner.isEnabled()) {
                    // A pending read must be cancelled first, because read() cannot be submitted
                    // twice.
                    if (scanner.isReadPending()) {
                        new AsyncStatusUpdate().execute("Status (startScan): cancelling pending read..");
                        scanner.cancelRead();
                    }
                    new AsyncStatusUpdate().execute("Status (startScan): start reading...");
                    // Cleared here so the IDLE status after this read submits the next read again.
                    shuttingDown = false;
                    scanner.read();
                    // The button stays red after submitting until the WAITING status sets
                    // scanner_ok.
                    scanner_ok = false;
                    new AsyncButtonUpdate().execute();
                    new AsyncUiControlUpdate().execute(false);
                } else {
                    new AsyncStatusUpdate().execute("Status (startScan): Scanner is not enabled");
                    scanner_ok = false;
                    new AsyncButtonUpdate().execute();
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            startScan();
                        }
                    }, 300);
                }
            } catch (ScannerException e) {
                new AsyncStatusUpdate().execute("Status (startScan): " + e.getMessage());
                scanner_ok = false;
                new AsyncButtonUpdate().execute();
            }
        }
        new AsyncStatusUpdate().execute("Status (startScan): exit");
    }

    /**
     * Sets the same icon and colour as AsyncButtonUpdate, through runOnUiThread, so any thread may
     * call it.
     */
    public void updatemyScannerConnectionButton() {
        runOnUiThread(new Runnable(){
            public void run(){
                if (connectionButton != null) {
                    if (scanner_ok) {
                        connectionButton.setImageResource(R.drawable.my_connected);
                        connectionButton.setColorFilter(getApplicationContext().getResources().getColor(R.color.lightgreen), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        connectionButton.setImageResource(R.drawable.my_disconnected);
                        connectionButton.setColorFilter(getApplicationContext().getResources().getColor(R.color.lightred), PorterDuff.Mode.SRC_ATOP);
                    }
                    connectionButton.invalidate();
                }
            }
        });
    }

    /**
     * Forces a full reconnect: frees the scanner, releases the EMDK manager through onClosed and
     * requests a new one, whose onOpened callback runs the whole setup again.
     */
    public void onScannerConnectionButtonClick(View view) {
        if (isScreenLocked()) return;
        new AsyncStatusUpdate().execute("Status (reconnect): deInitScanner...");
        scanner_ok = false;
        new AsyncButtonUpdate().execute();
        deInitScanner();
        new AsyncStatusUpdate().execute("Status (reconnect): EMDKManager close...");
        onClosed();
        new AsyncStatusUpdate().execute("Status (reconnect): EMDKManager.getEMDKManager...");
        EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), this);
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            new AsyncStatusUpdate().execute("Status (getEMDKManager): EMDKManager object request failed!");
        }
    }    // end onScannerConnectionButtonClick()

    /**
     * Synthesises a sine tone as 16-bit mono PCM at 8000 Hz and plays it on the music stream. For
     * 800 Hz and 0.4 s there are 3200 samples in a 6400-byte buffer, with 160-sample fades at both
     * ends; any exception is swallowed.
     */
    public void playTone(final double freq,final double durationSec)
    {
        AudioTrack audioTrack = null;
        try
        {
            int sampleRate = 8000;
            // Rounds the sample count up: 0.4 s at 8000 Hz gives 3200.
            int numSamples = (int) Math.ceil(durationSec * sampleRate);
            double sample[] = new double[numSamples];
            byte generatedSnd[] = new byte[2 * sample.length];

            for (int i = 0; i < sample.length; i++)
            {
                sample[i] = Math.sin(2 * Math.PI * i * freq / sampleRate);
            }

            int idx = 0;
            int i=0;
            // The fade length is one twentieth of the samples, for example 160 of 3200.
            int ramp = sample.length / 20;
            // The largest positive 16-bit value, so a full-scale sine fills the range.
            int amplitude = 32767;
            // Fade in
            for (i = 0; i < ramp; ++i)
            {
                // Scales the amplitude linearly with i/ramp from 0 upward; with ramp 160, sample
                // 80 plays at half amplitude.
                short dVal = (short) (sample[i] * amplitude * i / ramp);
                // Writes each sample low byte first, the little-endian order that
                // ENCODING_PCM_16BIT uses.
                generatedSnd[idx++] = (byte) (dVal & 0x00ff);
                generatedSnd[idx++] = (byte) ((dVal & 0xff00) >>> 8);
            }

            for (; i < sample.length - ramp; ++i)
            {
                short dVal = (short) (sample[i] * amplitude);
                generatedSnd[idx++] = (byte) (dVal & 0x00ff);
                generatedSnd[idx++] = (byte) ((dVal & 0xff00) >>> 8);
            }

            // Fade out
            for (; i < sample.length; ++i)
            {
                // Scales by (length - i)/ramp, which falls from 1 to 1/ramp over the last ramp
                // samples.
                short dVal = (short) (sample[i] * amplitude * (sample.length - i) / ramp);
                generatedSnd[idx++] = (byte) (dVal & 0x00ff);
                generatedSnd[idx++] = (byte) ((dVal & 0xff00) >>> 8);
            }

            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The track is created with the minimum buffer size in streaming mode, so write()
            // below feeds the data as the track plays it.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            audioTrack.write(generatedSnd, 0, generatedSnd.length);
        }
        catch (Exception ex) {}
        // Frees the native track on every path, including after a swallowed exception.
        if(audioTrack != null) audioTrack.release();
    }

    /**
     * Looks up id among the sessions of actualProject; on a match it stores that session as the
     * current config and posts a refresh to the main looper, so any thread may call it. With no
     * match it beeps and shows a red toast.
     */
    public void switchToSession(String id) {
        Boolean found = false;
        Iterator<SessionItem> it = sessionTable.getSessionItems(actualProject).iterator();
        while (it.hasNext() && !found) {
            SessionItem si = it.next();
            // Stops at the first session whose id matches.
            if (si.getSessId().equals(id)) {
                found = true;
                currentConfigTable.setCurrentSession(si.getSessId(), si.getTitel(), si.getVenue(), si.getStarttime());
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        Log.d("UI thread", "I am the UI thread");
                        // getSessionId reloads the static fields from the config just stored, and
                        // the list is cleared because it shows only scans for the current session.
                        getSessionId();
                        updateStatistics();

                        barcodeDisplayList.clear();
                        barcodeDisplayListAdapter.notifyDataSetChanged();

                        if (!actualSessionId.equals("0") && !actualSessionId.equals("")) {
                            myHandler.obtainMessage(MESSAGE_HIDE_PROHIBITION_SIGN).sendToTarget();
                        }
                    }
                });

            }
        }
        if (!found) {

            // The beep plays on the calling thread before the toast is posted.
            playTone(800, 0.4);

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    Toast myToast = Toast.makeText(getBaseContext(), MyUtils.translate(getApplicationContext(), currentLocale, R.string.Session_Not_Found), Toast.LENGTH_LONG);

                    // Red background
                    myToast.getView().setBackgroundTintList(ColorStateList.valueOf(Color.RED));

                    myToast.show();
                }
            });
        }
    }

    /**
     * Returns the value of a "bc=" parameter found anywhere in the text, up to the next "&" or the
     * end; text without the marker is returned unchanged. "x?bc=12&y=3" gives "12", and "abc=9"
     * gives "9" because the marker also matches inside "abc=".
     */
    public String stripBarcode(String barcode) {
        String wrk = barcode;
        String marker = "bc=";
        int pos = barcode.indexOf(marker);
        if (pos != -1) {
            int endpos = barcode.indexOf("&", pos);
            if (endpos==-1) {
                wrk = barcode.substring(pos+marker.length());
            }
            else {
                wrk = barcode.substring(pos+marker.length(), endpos);
            }
        }
        return wrk;
    }

    /**
     * Parses "value<TAB>year:MM:dd/HH:mm:ss", runs on DisplayAndSaveBarcodeTask's background
     * thread and either attaches an EFN to the newest scan or stores a new row with status "none"
     * for the upload timer. It also adds a display item holding the local tn names and the tnatr
     * authorization.
     */
    public void saveScannedBarcode(String barcode) {

        MyUtils.myLog("BluetoothChat","Saving scanned Barcode...");
        // Strips line breaks the scanner may add, so they do not end up in the stored value or the
        // timestamp.
        barcode = barcode.replaceAll("(\\r|\\n)", "");
        String[] allparts = barcode.split("\\t");
        String rawBarcode = allparts[0].trim();

        // The input must hold a tab and a complete "date/time" part; the caller always builds it
        // that way.
        String timestamp = allparts[1];
        String[] timestampparts = timestamp.split("/");
        String datepart = timestampparts[0];
        String timepart = timestampparts[1];
        String[] datepart2 = datepart.split(":");
        String year = datepart2[0];
        String month = datepart2[1];
        String day = datepart2[2];
        String[] timepart2 = timepart.split(":");
        String hour = timepart2[0];
        String minute = timepart2[1];
        String second = timepart2[2];
        String efn = "";

        // Removes one surrounding pair of asterisks: "*ABC*" becomes "ABC".
        if (rawBarcode.startsWith("*") && rawBarcode.endsWith("*")) rawBarcode = rawBarcode.substring(1,rawBarcode.length()-1);

        // In "additional" mode an EFN is not stored as its own scan; with an empty display list it
        // is ignored.
        if (efnMode.equals("additional") && MyUtils.isEFN(rawBarcode)) {

            // Attach the EFN to the most recently scanned barcode
            if (this.barcodeDisplayList.size() > 0) {

                BarcodeDisplayItem barcodeDisplayItem = this.barcodeDisplayList.get(0);
                barcodeDisplayItem.setEFN(rawBarcode);
                BarcodeTableItem bti = barcodeTable.getById(barcodeDisplayItem.getId());
                bti.setEFN(rawBarcode);
                barcodeTable.setEFN(bti.getId(),rawBarcode);
                // Command "appendEFN" with status "none" makes the fresh-upload timer send the
                // existing row again, now carrying the EFN.
                barcodeTable.setCommand(bti.getId(),"appendEFN");
                barcodeTable.setStatus(bti.getId(), "none");
            }
        }
        else {
            barcode = stripBarcode(rawBarcode);

            // A code "#SEID:42#" switches to session "42"; that code is still stored and listed as
            // a scan afterwards.
            if (barcode.startsWith("#SEID:") && barcode.endsWith("#")) {
                String newsession = barcode.substring(6,barcode.length()-1);
                switchToSession(newsession);
            }
            // Local lookups: tn data supplies the names to show, and tnatr data decides whether
            // the barcode is allowed in the current session.
            TnTableItem tnti = tnTable.retrieveFirstByBarcode(barcode);
            Boolean ok = tnAtrTable.entryExistsForBarcodeAndSession(barcode,actualSessionId);

            // An item with id 0 means the barcode is not in the tn data; its names are still
            // copied into the display item.
            if (tnti.getid()==0) {
                MyUtils.myLog("saveScannedBarcode","barcode not found in tn-data.");
            }
            String auth = "unauthorized";

            if (ok) {
                auth="authorized";
                MyUtils.myLog("saveScannedBarcode","ok=true");
            }
            else {
                MyUtils.myLog("saveScannedBarcode","ok=false");
            }

            // In "only" mode every scan is an EFN, so the barcode is also stored in the EFN field;
            // in "additional" mode it stays empty until an EFN scan fills it.
            if (efnMode.equals("only")) efn = barcode;
            if (efnMode.equals("additional")) {
            }

            // The stored time is "year-MM-dd HH:mm:ss"; status "none" is what the fresh-upload
            // task selects, "upload" is the command sent, and the raw value before stripping is
            // kept beside the stripped barcode.
            long id = barcodeTable.add(barcode, year + "-" + month + "-" + day + " " + hour + ":" +minute + ":" +
                    second, actualProject, actualSessionId, "none", auth, "upload", Integer.toString(s2Battery), Integer.toString(s2Battery), deviceSerial, rawBarcode, "0", "", efn);

            BarcodeDisplayItem bdi = new BarcodeDisplayItem();
            bdi.setId(id);
            // Display text is cut to 25 characters plus "...".
            if (barcode.length()>25)
                bdi.setBarcode(barcode.substring(0,25) + "...");
            else bdi.setBarcode(barcode);
            // UpdateBarcodeDisplayList later parses this text with MyUtils.dateTimeFormat, so this
            // layout and that format must agree.
            bdi.setTimestamp(day + "." +month + "." + year + " " + hour + ":" +
                    minute + ":" + second);
            bdi.setFirstname(tnti.getfirstname());
            bdi.setLastname(tnti.getlastname());
            bdi.setSalutation(tnti.getsalutation());
            bdi.setTitle(tnti.gettitle());
            bdi.setIsAllowedForActualSession(ok);
            bdi.setEFN(efn);
            MyUtils.myLog("BluetoothChat","BarcodeDisplayItem generated...");
            // the list backs the ListView: change it on the UI thread only
            runOnUiThread(new Runnable() {
                public void run() {
                    // The insert is posted from the background thread, so it runs on the main
                    // thread before DisplayAndSaveBarcodeTask refreshes the adapter.
                    barcodeDisplayList.add(0,bdi);
                }
            });
            MyUtils.myLog("BluetoothChat","BarcodeDisplayItem added...");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the previous value.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
            MyUtils.myLog("BluetoothChat", "landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            MyUtils.myLog("BluetoothChat", "portrait");
            orientation = "portrait";
        }
    }

    public void startSessionListActivity() {
        Intent serverIntent = new Intent(this, SessionListActivity.class);
        MyUtils.myLog("STARTSESSIONLISTACTIVITY", "OldSessionId: " + oldSessionId);
        MyUtils.myLog("STARTSESSIONLISTACTIVITY", "actualSessionId: " + actualSessionId);
        MyUtils.myLog("STARTSESSIONLISTACTIVITY", "barcodeDisplayList.size(): " + barcodeDisplayList.size());
        // Remembers the session being left, for the comparison in onActivityResult.
        oldSessionId = actualSessionId;
        // Passes the configured language so the list screen can use the same locale.
        serverIntent.putExtra("language", this.currentLanguage);
        startActivityForResult(serverIntent, MY_SESSIONLIST_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent d) {
        MyUtils.myLog("SESSIONLIST", "OnActivityresult requestcode=" + requestCode + " resultcode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, d);
        MyUtils.myLog("SESSIONLIST", "Activityresult requestcode=" + requestCode + " resultcode=" + resultCode);
        // Only an OK result from the session list reloads the session; cancelling changes nothing
        // here.
        if (requestCode == MY_SESSIONLIST_ACTIVITY && resultCode == Activity.RESULT_OK) {
            getSessionId();
            updateStatistics();
            // The list shows only scans from the current session, so choosing a session starts it
            // empty.
            this.barcodeDisplayList.clear();
            MyUtils.myLog("BARCODEDISPLAYLIST","SIZE="+this.barcodeDisplayList.size());
            this.barcodeDisplayListAdapter.notifyDataSetChanged();

            if (!actualSessionId.equals("0") && !actualSessionId.equals("")) {
                myHandler.obtainMessage(MESSAGE_HIDE_PROHIBITION_SIGN).sendToTarget();
            }
            if (!actualSessionId.equals(oldSessionId) && (oldSessionId.equals("0") || oldSessionId.equals(""))) {
                MyUtils.myLog("SESSIONLISTRESULT", "NormalSync gestartet");
            }
        }
    }

    /**
     * Downloads the tnatr JSON to a file and streams it with Jackson, replacing this project's
     * tnatr rows in a single transaction; returns true on success and false on download or parse
     * failure, which rolls the transaction back.
     */
    private Boolean downloadTnAtrData2() {

        String surl = tnAtrUrl;

        String path = CMEZERTPath;
        String filename = "tnatr.json";

        // The 60-second read timeout allows for large files.
        if (MyUtils.downloadFile(surl,path,filename,connectTimeout,jsonTimeout)) {
            MyUtils.myLog("JACKSON","Download successfull!");
            JsonFactory jfactory = new JsonFactory();
            String ftr = "";
            String proj = "";
            String barcode = "";
            String sessid = "";
            int i = 0;
            JsonParser jParser = null;
            try {
                // parse the json file
                jParser = jfactory.createParser(
                        new File(Environment.getExternalStorageDirectory() + path + filename));

                // Delete and inserts share one transaction, so a parse error leaves the old rows
                // in place.
                database.beginTransaction();
                tnAtrTable.deleteForProject(actualProject);
                tnAtrTable.prepareAdd2();

                MyUtils.myLog("JACKSON","vor Äußerer while");
                // Walks tokens flatly, ignoring nesting, and stops at the first END_ARRAY, which
                // for a single list of objects is the end of the list.
                JsonToken token = jParser.nextToken();
                while(token!=null && token!=JsonToken.END_ARRAY){
                    // Remembers the last field name, then steps to its value so the string check
                    // below sees it in the same pass.
                    if(token==JsonToken.FIELD_NAME){

                        ftr = jParser.getText();

                        token=jParser.nextToken();

                    }

                    // Only string values count, so a SESSIONID sent as a JSON number writes no
                    // row.
                    if(token== JsonToken.VALUE_STRING){

                        String data = jParser.getText();

                        if (ftr.equals("PROJECT")) proj = data;
                        if (ftr.equals("BARCODE")) barcode = data;
                        // A row is written when SESSIONID arrives, using the last PROJECT and
                        // BARCODE seen, so those keys must come earlier in each object:
                        // {"PROJECT":"p","BARCODE":"b","SESSIONID":"s"} gives add2("p","b","s").
                        if (ftr.equals("SESSIONID")) {
                            i++;
                            sessid = data;
                            MyUtils.myLog("JACKSON", "saving... " + i);
                            tnAtrTable.add2(proj, barcode, sessid);
                        }

                    }

                    token=jParser.nextToken();
                }

                jParser.close();
                database.setTransactionSuccessful();
                database.endTransaction();
                MyUtils.myLog("JACKSON","fertig!");
            } catch (JsonParseException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Ending a transaction that was not marked successful rolls it back in SQLite; on
                // success it has already ended.
                if (database.inTransaction()) database.endTransaction();
                try {
                    if (jParser != null) jParser.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Reads the whole tnatr response into memory and parses it with org.json from a "TNATRList"
     * array. Unlike downloadTnAtrData2 it returns true on error.
     */
    private boolean downloadTnAtrData() {
        Boolean err = false;
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(tnAtrUrl);
        if (!err) {
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        MyUtils.myLog("downloadTnAtrData", "HTTPGET: " + line);
                    }
                } else {
                    Log.e("downloadTnAtrData", "Failed to download file");
                    err = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                err = true;
            } catch (IOException e) {
                e.printStackTrace();
                MyUtils.myLog("downloadTnAtrData", "IOException!!");
                err = true;
            }
        }
        JSONObject json = null;
        if (!err) {
            try {
                json = new JSONObject(builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                err = true;
            }
        }
        if (!err) {
            tnAtrTable.deleteForProject(actualProject);
            try {
                // Each element must hold string keys PROJECT, BARCODE and SESSIONID; a missing key
                // throws JSONException.
                JSONArray jsonList = json.getJSONArray("TNATRList");
                database.beginTransaction();
                tnAtrTable.prepareAdd2();

                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jObjS = jsonList.getJSONObject(i);

                    String proj = jObjS.getString("PROJECT");
                    String barcode = jObjS.getString("BARCODE");
                    String sessid = jObjS.getString("SESSIONID");
                    MyUtils.myLog("downloadTnAtrData", "JSON TNATR: " + " " + proj + " " + barcode + " " + sessid);
                    tnAtrTable.add2(proj, barcode, sessid);
                }
                database.setTransactionSuccessful();
                database.endTransaction();

            } catch (JSONException e) {
                Log.e("downloadTnAtrData", "JSONException: " + e.toString());
                err = true;
            }
        }
        return err;
    }

    /**
     * Downloads the tn list into memory and replaces this project's tn rows in one transaction;
     * returns true on any error, which is the meaning DownloadAndStoreTnData expects.
     */
    private boolean downloadTnData() {
        Boolean err = false;
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(tnUrl);
        if (!err) {
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        MyUtils.myLog("downloadTnData", "HTTPGET: " + line);
                    }
                } else {
                    Log.e("downloadTnData", "Failed to download file");
                    err = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                err = true;
            } catch (IOException e) {
                e.printStackTrace();
                MyUtils.myLog("downloadTnData", "IOException!!");
                err = true;
            }
        }
        JSONObject json = null;
        if (!err) {
            try {
                json = new JSONObject(builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                err = true;
            }
        }
        if (!err) {
            try {
                // Expects {"TNList":[...]} whose objects hold PROJECT, NACHNAME, VORNAME, ANREDE,
                // TITEL and BARCODE as strings.
                JSONArray jsonList = json.getJSONArray("TNList");
                database.beginTransaction();
                // The delete runs inside the transaction, so a failed parse ends it uncommitted
                // and the old rows stay.
                tnTable.deleteForProject(actualProject);
                tnTable.prepareAdd2();
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jObjS = jsonList.getJSONObject(i);

                    String proj = jObjS.getString("PROJECT");
                    String nn = jObjS.getString("NACHNAME");
                    String vn = jObjS.getString("VORNAME");
                    String sal = jObjS.getString("ANREDE");
                    String tit = jObjS.getString("TITEL");
                    String barcode = jObjS.getString("BARCODE");
                    MyUtils.myLog("downloadTnData", "JSON Session: " + " " + sal + " " + tit + " " + vn + " " + nn + " " + barcode);
                    tnTable.add2(proj, nn, vn, sal, tit, barcode);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (JSONException e) {
                Log.e("downloadTnData", "JSONException: " + e.toString());
                // Ends the open transaction without marking it successful, which rolls back the
                // delete and any inserts.
                if (database.inTransaction()) database.endTransaction();
                err = true;
            }
        }
        if (!err) MyUtils.myLog("ERROR", "FALSE");
        else MyUtils.myLog("ERROR", "TRUE");
        return err;
    }

    /**
     * Downloads {"SessionList":[...]} and replaces this project's sessions in one transaction.
     * Returns "" on success, otherwise the HTTP reason phrase or the exception message.
     */
    private String downloadSessionList() {
        String result = "";
        Boolean err = false;
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(sessionListUrl);
        if (!err) {
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        MyUtils.myLog("downloadSessionList", "HTTPGET: " + line);
                    }
                } else {
                    Log.e("downloadSessionList", "Failed to download file");
                    // A non-200 answer reports the server's reason phrase to the caller.
                    result = statusLine.getReasonPhrase();
                    err = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = e.getMessage();
                err = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = e.getMessage();
                MyUtils.myLog("downloadSessionList", "IOException!!");
                err = true;
            }
        }
        JSONObject json = null;
        if (!err) {
            try {
                json = new JSONObject(builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                result = e.getMessage();
                err = true;
            }
        }
        if (!err) {
            database.beginTransaction();
            // Deleting inside the transaction lets a JSON error roll back to the old list.
            sessionTable.deleteForProject(actualProject);
            try {
                JSONArray jsonList = json.getJSONArray("SessionList");

                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jObjS = jsonList.getJSONObject(i);

                    String id = jObjS.getString("id");
                    String titel = jObjS.getString("titel");
                    String venue = jObjS.getString("venue");
                    String starttime = jObjS.getString("starttime");
                    MyUtils.myLog("downloadSessionList", "JSON Session: " + id + " " + titel + " " + venue + " " + starttime);
                    // Every session is stored under actualProject, whatever the server sends.
                    sessionTable.add(actualProject, id, titel, venue, starttime);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (JSONException e) {
                Log.e("downloadSessionList", "JSONException: " + e.toString());
                if (database.inTransaction()) database.endTransaction();
                err = true;
                result = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Downloads the session list on a new thread and reports the result as a toast; callers see
     * the new rows only after that thread finishes.
     */
    private void initSessionList() {

        new Thread(new Runnable() {
            public void run() {
                String m = downloadSessionList();
                Message msg = new Message();
                Bundle b = new Bundle();
                if (m.equals("")) {
                    b.putString("msg", MyUtils.translate(getApplicationContext(), currentLocale, R.string.SessionList_Updated));
                } else {
                    b.putString("msg", MyUtils.translate(getApplicationContext(), currentLocale, R.string.SessionList_Not_Updated) + m);
                }
                msg.setData(b);
                toastHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Scrolls to the newest scan at the top.
     */
    public void nachoben(View view) {
        barcodeDisplayListView.setSelection(0);
    }

    /**
     * Scrolls to the oldest scan at the bottom.
     */
    public void nachunten(View view) {
        barcodeDisplayListView.setSelection(barcodeDisplayListView.getCount() - 1);
    }

    public void onSessionClick(View view) {
        MyUtils.myLog("Onsessionclick","");
        if (isScreenLocked()) return;
        new Thread(new Runnable() {
            public void run() {
                startSessionListActivity();
            }
        }).start();
        // Runs at once, before the session list returns; onActivityResult shows the new choice.
        display_actual_session();
    }

    /**
     * Gives haptic feedback only; scanning is triggered through the scanner itself.
     */
    public void scanButtonOnClick(View view) {
        MyUtils.myLog("scanButtonOnClick", "Button pressed...");
        myVib.vibrate(30);
    }

    // LongTapped Barcode in list
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu while locked, and only the barcode list offers one.
        if (isScreenLocked()) return;
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.barcodedisplaylistview) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.barcode_display_list_context_menu, menu);
            menu.findItem(R.id.authorize).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.menu_authorize));
            menu.findItem(R.id.delete).setTitle(MyUtils.translate(getApplicationContext(), currentLocale, R.string.menu_delete));
        }
    }

    /**
     * Marks the pressed row with a command for the server; the change is applied by the
     * fresh-upload timer because the row's status is reset to "none".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes barcodeDisplayList directly because the adapter is built on that
        // list.
        BarcodeDisplayItem barcodeDisplayItem = barcodeDisplayList.get(info.position);
        BarcodeTableItem bti = barcodeTable.getById(barcodeDisplayItem.getId());

        switch (item.getItemId()) {
            case R.id.authorize:
                MyUtils.myLog("CONTEXTMENU", "Authorize Position: " + (info.position));
                // Berechtigung ändern
                // Status auf none setzen

                barcodeTable.setStatus(bti.getId(), "none");
                // The entry is shown as allowed at once, before the server has confirmed it.
                barcodeTable.setCommand(bti.getId(), "authorize");

                // Berechtigung in Anzeigeliste aktualisieren
                barcodeDisplayList.get(info.position).setIsAllowedForActualSession(true);
                barcodeDisplayListAdapter.notifyDataSetChanged();
                return true;
            case R.id.delete:
                MyUtils.myLog("CONTEXTMENU", "Delete Position: " + (info.position));
                // Zum Löschen markieren
                // Status auf none setzen
                barcodeTable.setStatus(bti.getId(), "none");
                // The row stays in the table with the "delete" command until it is uploaded; only
                // the display entry is removed.
                barcodeTable.setCommand(bti.getId(), "delete");

                // Aus Anzeigeliste löschen
                barcodeDisplayList.remove(info.position);
                barcodeDisplayListAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (debugMode) Toast.makeText(getBaseContext(), "onStart called.", Toast.LENGTH_SHORT).show();
        new AsyncStatusUpdate().execute("Status (onStart): called");
    }    // end onStart()

    @Override
    protected void onResume() {

        super.onResume();
        if (this.debugMode) Toast.makeText(getBaseContext(), "onResume called.", Toast.LENGTH_SHORT).show();

        new AsyncStatusUpdate().execute("Status (onResume): called");

        // Only after EMDK is already open: on first start this is still null and onOpened does the
        // setup.
        if (emdkManager != null) {

            // Acquire the barcode manager resources
            barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

            // Add connection listener
            if (barcodeManager != null) {
                barcodeManager.addConnectionListener(this);
            }
            // onPause cleared deviceList and the barcode manager, so both are rebuilt before the
            // scanner.
            enumerateScannerDevices();
            initScanner();
            setTrigger();
            setDecoders();
            setScannerParams();
            this.startScan();
        } // end if (emdkManager != null)

    } // end onResume()

    @Override
    protected void onPause() {
        super.onPause();
        if (this.debugMode) Toast.makeText(getBaseContext(), "onPause called.", Toast.LENGTH_SHORT).show();

        new AsyncStatusUpdate().execute("Status (onPause): called");

        // Frees the scanner while the activity is not in front.
        deInitScanner();

        if (barcodeManager != null) {
            // Remove connection listener
            barcodeManager.removeConnectionListener(this);
            barcodeManager = null;
            // Cleared together with the manager because the list belongs to it; onResume
            // enumerates again.
            deviceList = null;
        } // end if (barcodeManager != null)

        if (emdkManager != null) {
            // Releases only the barcode feature and keeps emdkManager, so onResume can get a new
            // barcode manager without waiting for onOpened.
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        if (this.debugMode) Toast.makeText(getBaseContext(), "onStop called. ", Toast.LENGTH_SHORT).show();

        new AsyncStatusUpdate().execute("Status (onStop): called");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (this.debugMode) Toast.makeText(getBaseContext(), "onDestroy called.", Toast.LENGTH_SHORT).show();

        new AsyncStatusUpdate().execute("onDestroy: deInitScanner...");

        // Full teardown: scanner, connection listener and the whole EMDK manager, then
        // stopAllAndExit ends the process.
        deInitScanner();
        if (barcodeManager != null) {
            barcodeManager.removeConnectionListener(this);
            barcodeManager = null;
        }
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
        new AsyncStatusUpdate().execute("onDestroy: deInitScanner done!");

        stopAllAndExit();
    } // end onDestroy()

    /**
     * Sets the ring stream to its maximum, or for false to maxVolume / 3 * 2 in integer steps (7
     * gives 4, 15 gives 10). Silent and vibrate modes are switched to normal first so the volume
     * can be heard; flag 0 shows no volume UI.
     */
    void setBeepVolume(Boolean volume) {
        AudioManager audioManager =(AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        Integer maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        Integer ringVolume = 0;
        if (!volume) ringVolume = maxVolume / 3 * 2;
        else ringVolume = maxVolume;
        switch(audioManager.getRingerMode()){
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp","Normal mode");
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp","Silent mode");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume,0);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp","Vibrate mode");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume,0);
                break;
        }
    }

    /**
     * Second stage of start-up, run on the main thread by downloadConfig.onPostExecute whether or
     * not the download worked. It loads the config, builds views and database tables, selects a
     * session if possible and starts the battery and upload timers.
     */
    void secondOnCreate() {
        if (this.debugMode)
            Toast.makeText(getBaseContext(), "secondOncreate called.", Toast.LENGTH_SHORT).show();
        new AsyncStatusUpdate().execute("Status (secondOnCreate): called");

        // Set before saveVersion so the version file holds this number.
        AppVersion = 758;
        // Must precede everything below that reads actualProject, the URLs or the language.
        getConfig(configfileName);
        if (this.currentLanguage.equals("de")) this.currentLocale = Locale.GERMAN;
        if (this.currentLanguage.equals("en")) this.currentLocale = Locale.ENGLISH;

        saveVersion(localfileName);

        setBeepVolume(highVolume);

        setStatusViewVisibility();

        myGetS2Battery();

        // Start Initialisations for Barcodelist
        this.barcodeDisplayList = new ArrayList<BarcodeDisplayItem>();
        // The adapter is built on this list object, so the list must never be replaced, only
        // changed in place.
        this.barcodeDisplayListAdapter = new BarcodeDisplayListAdapter(this, this.barcodeDisplayList);

        barcodeDisplayListView = (ListView) findViewById(R.id.barcodedisplaylistview);
        // Enables the long-press menu handled by onCreateContextMenu.
        registerForContextMenu(barcodeDisplayListView);
        barcodeDisplayListView.setAdapter(this.barcodeDisplayListAdapter);
        // Disabled while locked; the lock switch listener enables it.
        barcodeDisplayListView.setEnabled(false);

        tv_kdcbatt = (TextView) findViewById(R.id.tv_kdcbatt);

        tv_sessiontitle = (TextView) findViewById(R.id.tv_sessiontitle);
        tv_room = (TextView) findViewById(R.id.tv_room);
        tv_starttime = (TextView) findViewById(R.id.tv_starttime);

        tv_scanned = (TextView) findViewById(R.id.tv_scanned);

        img_sync = (ImageView) findViewById(R.id.imageView1);
        img_prohibition = (ImageView) findViewById(R.id.imageView2);

        tv_kdcbatt.setText(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Batteries) + s2Battery);

        connectionButton = (ImageButton) findViewById(R.id.myScannerConnectionButton);

        dbHelper = new MyDbHelper(this);
        // All tables below share this one writable database.
        database = dbHelper.getWritableDatabase();

        sessionTable = new SessionTable(database);

        barcodeTable = new BarcodeTable(database);

        currentConfigTable = new CurrentConfigTable(database);

        tnTable = new TnTable(database);
        tnAtrTable = new TnAtrTable(database);

        // Ensures getCurrentConfig always finds a row.
        if (!currentConfigTable.isConfigAvailable()) {
            currentConfigTable.add(actualProject, "", "", "", MyUtils.emptyDate, MyUtils.emptyDate, MyUtils.emptyDate);
        }

        // The prohibition sign stays up until a session is known; the check at the end hides it
        // again.
        myHandler.obtainMessage(MESSAGE_SHOW_PROHIBITION_SIGN).sendToTarget();
        int cnt = sessionTable.countSessionsForProject(actualProject);
        // With no sessions stored yet, a download starts in the background; the count below does
        // not wait for it.
        if (cnt == 0) {
            initSessionList();
        }
        cnt = sessionTable.countSessionsForProject(actualProject);
        // Exactly one stored session is selected automatically.
        if (cnt == 1) {
            switchToSession(sessionTable.getSessionIds(actualProject).get(0));
        }
        getSessionId();
        updateStatistics();
        comChannel = new ReentrantLock();

        uploadFreshBarcodesTask = new UploadBarcodes(myHandler, "none");
        uploadErrorBarcodesTask = new UploadBarcodes(myHandler, "error");

        uploadFreshBarcodesTimer = new Timer();
        uploadErrorBarcodesTimer = new Timer();

        getS2BatteryTimer = new Timer();
        myS2BatteryTimerTask = new S2BatteryTimerTask();
        // The first run comes after one period; myGetS2Battery above has already set an initial
        // value.
        getS2BatteryTimer.schedule(myS2BatteryTimerTask, getS2BatteryFrequency * 1000, getS2BatteryFrequency * 1000);

        MyUtils.myLog("TIMER", "Created.");
        MyUtils.debug = false;

        myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        myLockSwitch = (Switch) findViewById(R.id.myLockSwitch);
        // Checking the switch unlocks the menu and list for six seconds; unchecking, by hand or by
        // the timer, locks them and cancels a pending relock.
        myLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyUtils.myLog("lockSwitch", "ON");
                    ImageButton ib = (ImageButton) findViewById(R.id.myMenuButton);
                    ib.setImageResource(R.drawable.ic_menu);
                    barcodeDisplayListView.setEnabled(true);
                    // Starting a new relock timer cancels the previous one, so each unlock gets a
                    // full six seconds.
                    if (lockTimer != null) {
                        lockTimer.cancel();
                        lockTimer.purge();
                        lockTimer = null;
                    }

                    // Created here on the main thread, so the timer thread can post the switch
                    // change back to it.
                    final Handler handler = new Handler();

                    // Lock again automatically after 6 seconds
                    lockTimer = new Timer();
                    lockTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Switch myLockSwitch = (Switch) findViewById(R.id.myLockSwitch);
                                    // setChecked(false) calls this listener again, which runs the
                                    // locking branch.
                                    myLockSwitch.setChecked(false);
                                }
                            });
                        }
                    }, 6000);
                } else {
                    MyUtils.myLog("lockSwitch", "NOT ON");
                    ImageButton ib = (ImageButton) findViewById(R.id.myMenuButton);
                    ib.setImageResource(R.drawable.ic_menu_disabled);
                    barcodeDisplayListView.setEnabled(false);
                    if (lockTimer != null) {
                        lockTimer.cancel();
                        lockTimer.purge();
                        lockTimer = null;
                    }
                }
            }

        });

        // Each timer first runs after one period, then repeats at that period.
        uploadFreshBarcodesTimer.schedule(uploadFreshBarcodesTask, freshBarcodesUploadFrequency * 1000, freshBarcodesUploadFrequency * 1000);
        uploadErrorBarcodesTimer.schedule(uploadErrorBarcodesTask, errorBarcodesUploadFrequency * 1000, errorBarcodesUploadFrequency * 1000);

        // Hides the sign shown above when a session is active after start-up.
        if (!actualSessionId.equals("0") && !actualSessionId.equals("")) {
            myHandler.obtainMessage(MESSAGE_HIDE_PROHIBITION_SIGN).sendToTarget();
        }
    }

    /**
     * On API 23 and later, reports whether read access to external storage is granted; below that
     * it returns false, so onCreate makes the request anyway.
     */
    public boolean checkPermissionForReadExternalStorage() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return false;
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rethrows after logging so the caller can react; onCreate only logs it.
     */
    public void requestPermissionForReadExternalStorage() throws Exception {
        try {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_STORAGE_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the layout, shows a progress dialog and, once write access to storage is granted,
     * requests the EMDK manager and starts the config download. Without that permission,
     * onRequestPermissionsResult continues after the user answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (this.debugMode) Toast.makeText(getBaseContext(), "onCreate called.", Toast.LENGTH_SHORT).show();

        new AsyncStatusUpdate().execute("Status (onCreate): called");

        if (!checkPermissionForReadExternalStorage()) {
            try {
                requestPermissionForReadExternalStorage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // MyUtils must be initialised before getSerialNumber is used.
        MyUtils.init(this.getApplicationContext(), debug);
        deviceSerial = MyUtils.getSerialNumber();

        // The layout must be set before findViewById can find the status view.
        setContentView(R.layout.activity_main);

        // Get the text view reference
        this.textViewStatus = (TextView) this.findViewById(R.id.textViewStatus);
        this.textViewStatus.setMovementMethod(new ScrollingMovementMethod());

        if (this.progDialog == null) {
            this.progDialog = ProgressDialog.show(MainActivity.this, null, MyUtils.translate(getApplicationContext(), currentLocale, R.string.Please_Wait), true);
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both the EMDK request and downloadConfig need storage, so they wait for this permission.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              REQUEST_WRITE_STORAGE);
        } else {
            // Create the Emdk Object
            EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), this);

            // Check the return status
            if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                this.textViewStatus.setText("Status: EMDKManager object request failed!");
                // Returning here means downloadConfig and secondOnCreate never run.
                return;
            }
            new downloadConfig().execute();
        }
    }

    /**
     * Handles only the write-storage request: a grant continues start-up as in onCreate, and a
     * denial shows a toast and exits.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Create the Emdk Object
                    EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), this);

                    // Check the return status
                    if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                        this.textViewStatus.setText("Status: EMDKManager object request failed!");
                        return;
                    }
                    // secondOnCreate runs after this download completes.
                    new downloadConfig().execute();

                } else {

                    Toast.makeText(getBaseContext(), MyUtils.translate(getApplicationContext(), currentLocale, R.string.No_Permissions), Toast.LENGTH_LONG).show();
                    stopAllAndExit();
                }
                return;
            }
        }
    }

    /**
     * Reads the battery level from the sticky ACTION_BATTERY_CHANGED intent, which a null receiver
     * returns without registering, and rounds level / scale to a percentage: level 45 of 50 gives
     * 90. Missing extras give -1 / -1, which yields 100.
     */
    public void myGetS2Battery() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        s2BatteryTimestamp = new Date();
        s2Battery = Math.round( level / (float)scale * 100 );
        MyUtils.myLog("myGetS2Battery","S2-Battery-Level: "+ s2Battery );
    }

    /**
     * Runs myGetS2Battery on the battery timer's thread.
     */
    class S2BatteryTimerTask extends TimerTask {
        @Override
        public void run() {
            myGetS2Battery();
        }
    }

    /**
     * Plays the default notification sound on a separate thread; it is used when a scan arrives
     * with no active session.
     */
    private void alarm() {
        MyUtils.myLog("ALARM","starting...");
        new Thread(new Runnable() {
            public void run() {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            }
        }).start();
    }

    /**
     * Shows counts for the current project: rows of this session with status "none", "error" and
     * "uploaded", then "uploaded" with an empty session id. It sets a view, so it must run on the
     * main thread.
     */
    private void updateStatistics() {
        String totalstat = MyUtils.translate(getApplicationContext(), currentLocale, R.string.Statistics) + barcodeTable.getCount("none", actualProject, actualSessionId) + "/"+ barcodeTable.getCount("error", actualProject, actualSessionId) + "/"+barcodeTable.getCount("uploaded", actualProject, actualSessionId)+"/"+barcodeTable.getCount("uploaded", actualProject, "");
        tv_scanned.setText(totalstat);
    }

    /**
     * Finds the display item for a table row id and copies the server's reply into it; an id no
     * longer listed changes nothing, and the result is always true. It runs on the upload timer's
     * thread, and the list is redrawn later by MESSAGE_UPDATE_BARCODEDISPLAYLIST.
     */
    private Boolean UpdateBarcodeDisplayList(long id, String barcode, String lastname, String firstname, String title, String salutation, String isAllowedStr, String TextColor, String bgColor, String doBeep, String doVibrate){
        int pos = 0;

        MyUtils.myLog("UpdateBarcodeDisplayList","Barcode="+barcode+"&Name="+lastname);
        while (pos<barcodeDisplayList.size()) {
            MyUtils.myLog("UpdateBarcodeDisplayList","POSITION==" + pos+"/"+barcodeDisplayList.size());
            if (barcodeDisplayList.get(pos).getId() == id) {
                MyUtils.myLog("UpdateBarcodeDisplayList", "FOUND @" + pos+"/"+barcodeDisplayList.size());

                MyUtils.myLog("UpdateBarcodeDisplayList","TIMESTAMP=="+barcodeDisplayList.get(pos).getTimestamp());
                MyUtils.myLog("UpdateBarcodeDisplayList","NOW=="+MyUtils.dateTimeFormat.format(new Date()));

                Date date = null;
                Date now = null;
                try {
                    // Formatting now and parsing it back gives both times the same precision
                    // before they are compared.
                    date = MyUtils.dateTimeFormat.parse(barcodeDisplayList.get(pos).getTimestamp());
                    now = MyUtils.dateTimeFormat.parse(MyUtils.dateTimeFormat.format(new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A scan shown 3 s ago gives a difference of 3000 ms, which is under the 5000 ms
                // limit and triggers the alert.
                long diff = date.getTime() - now.getTime();
                diff = Math.abs(diff);
                MyUtils.myLog("UpdateBarcodeDisplayList","DIFF=="+diff);
                // Only alert for recent scans or the newest entry
                if (diff<5000 || pos==0) {
                    // Beeps only for "1"; an empty DOVIBRATE reply means no vibration.
                    if (doBeep.equals("1")) playTone(800, 0.4);
                    if (!doVibrate.equals("")) vibrationAlert(doVibrate);
                }
                MyUtils.myLog("UpdateBarcodeDisplayList","found!");
                barcodeDisplayList.get(pos).setLastname(lastname);
                barcodeDisplayList.get(pos).setFirstname(firstname);
                barcodeDisplayList.get(pos).setTitle(title);
                barcodeDisplayList.get(pos).setSalutation(salutation);

                // "1" and "0" set authorization, and any other status leaves the current value.
                if (isAllowedStr.equals("1")) barcodeDisplayList.get(pos).setIsAllowedForActualSession(true);
                else if (isAllowedStr.equals("0")) barcodeDisplayList.get(pos).setIsAllowedForActualSession(false);

                barcodeDisplayList.get(pos).settextColor(TextColor);
                barcodeDisplayList.get(pos).setbgColor(bgColor);
                break;
            }
            pos++;
        }
        return true;
    }

    /**
     * Bound to the main looper, so vibrationStop runs there whatever thread starts the vibration.
     */
    private final Handler vibrationHandler = new Handler(Looper.getMainLooper());

    private final Runnable vibrationStop = new Runnable() {
        public void run() {
            myVib.cancel();
        }
    };

    // parameter: "on,off,count" in milliseconds
    private void vibrationAlert(String parameter) {
        // "200,100,3" means 200 ms on, 100 ms off, three pulses; fewer than three comma-separated
        // numbers or non-numeric parts throw.
        String[] p = parameter.split(",");
        long a = Long.parseLong(p[0]);
        long b = Long.parseLong(p[1]);
        int count = Integer.parseInt(p[2]);

        // A stop left over from an earlier pattern is removed first, so it cannot end this one
        // early.
        vibrationHandler.removeCallbacks(vibrationStop);
        if (count <= 0) return;

        // Repeat the on/off pair and stop after the last "on" phase
        long[] pattern = {0, a, b};
        // Repeat index 1 loops on and off without the initial zero delay.
        myVib.vibrate(pattern, 1);
        // Cancels after the last on phase: for "200,100,3" that is 200 + 2 * 300 = 800 ms.
        vibrationHandler.postDelayed(vibrationStop, a + (count - 1) * (a + b));
    }

    /**
     * Builds "#" and three random 0..255 values in hex. Values are not zero-padded, so 5, 200 and
     * 16 give "#5c810".
     */
    private String randomColor() {

        Random rand = new Random();
        int a = rand.nextInt(256);
        rand = new Random();
        int b = rand.nextInt(256);
        rand = new Random();
        int c = rand.nextInt(256);

        String aStr = Integer.toString(a, 16);
        String bStr = Integer.toString(b, 16);
        String cStr = Integer.toString(c, 16);

        String randColor = "#" + aStr + bStr + cStr;

        return randColor;
    }

    /**
     * Timer task that uploads, one at a time, every row of the current project with the given
     * status. It sets each row to "uploaded" or "error" and counts the try, so a failed "none" row
     * is picked up later by the "error" task.
     */
    class UploadBarcodes extends TimerTask {

        /**
         * The activity's myHandler, passed in so this task can ask the main thread for UI changes.
         */
        private Handler myHandler = null;
        private String barcodeStatus;
        public UploadBarcodes(Handler handler, String status) {
            super();
            this.myHandler = handler;
            MyUtils.debug = false;
            this.barcodeStatus = status;
        }
        @Override
        public void run() {

            // Runs on the timer's thread; status text goes through AsyncStatusUpdate.
            if (timerLogging) new AsyncStatusUpdate().execute("uploading " + barcodeStatus + " barcodes...");

            // Upload every record of the BarcodeTable with the given status
            myHandler.obtainMessage(MESSAGE_SHOW_SYNC).sendToTarget();

            MyUtils.myLog("MyTimerTask.run","ok, started to run...");
            // Rows are read fresh from the table on every run, so rows added or marked between
            // runs are included.
            List<BarcodeTableItem> barcodeList = barcodeTable.getBarcodesWithStatus(actualProject, this.barcodeStatus);

            MyUtils.myLog("MyTimerTask.run","barcodelist.size="+barcodeList.size());

            if (!barcodeList.isEmpty()) {
                if (timerLogging) new AsyncStatusUpdate().execute("uploading " + barcodeList.size() + " barcodes...");
                for (BarcodeTableItem item : barcodeList) {
                    if (timerLogging) new AsyncStatusUpdate().execute("uploading " + item.getBarcode() + " ...");
                    Boolean uploaded = uploadBarcodeTableItem(item);
                    // A failed upload moves the row to "error", which the slower retry task
                    // selects.
                    barcodeTable.setStatus(item.getId(), uploaded?"uploaded":"error");
                    if (timerLogging) new AsyncStatusUpdate().execute("uploading " + item.getBarcode() + " " + (uploaded?"uploaded":"error"));
                    // The counter and last-retry time change after every attempt, successful or
                    // not.
                    barcodeTable.setRetryCounter(item.getId(), item.getRetryCounter()+1);
                    barcodeTable.setLastRetry(item.getId());
                    Log.d("MYTIMERTASK","Trying to upload with status "+this.barcodeStatus);
                }
                // The statistics and list are refreshed only when something was sent; the sync
                // icon is hidden on every run.
                myHandler.obtainMessage(MESSAGE_UPDATE_STATISTICS).sendToTarget();
                myHandler.obtainMessage(MESSAGE_UPDATE_BARCODEDISPLAYLIST).sendToTarget();
            }
            // Setze Message Uploading zurück
            MyUtils.myLog("MyTimerTask.run","SENDING MESSAGE TO UI!");
            myHandler.obtainMessage(MESSAGE_HIDE_SYNC).sendToTarget();
        }
    }

    /**
     * Sends one row as a GET request with URL-encoded parameters appended to staticUrl. Success
     * needs a status line containing "HTTP/1.1 200 OK" and a last body line equal to the fixed
     * confirmation text; the KEY=value lines before it update the display item. Any exception
     * returns false.
     */
    private Boolean uploadBarcodeTableItem(BarcodeTableItem item) {
        Long itemId = 0L;
        MyUtils.debug = false;
        itemId = item.getId();
        MyUtils.myLog("uploadBarcodeTableItem", "item=" + itemId);
        MyUtils.myLog("uploadBarcodeTableItem", item.toString());
        HttpClient httpClient = new DefaultHttpClient();

        try {
            // Each value is URL-encoded as UTF-8, so spaces and "&" inside values cannot break the
            // query.
            String localstaticUrl = staticUrl + "PhoneName=" + URLEncoder.encode(item.getPhoneid(),"UTF-8");
            localstaticUrl = localstaticUrl + "&ScannerId=" + URLEncoder.encode(item.getScannerserial(),"UTF-8");
            localstaticUrl = localstaticUrl + "&SessionId=" + URLEncoder.encode(item.getSession(),"UTF-8");
            localstaticUrl = localstaticUrl + "&Barcode=" + URLEncoder.encode(item.getBarcode(),"UTF-8");
            localstaticUrl = localstaticUrl + "&BarcodeTime=" + URLEncoder.encode(MyUtils.db2datetime(item.getTimestamp()),"UTF-8");
            localstaticUrl = localstaticUrl + "&ScannerBattery=" + URLEncoder.encode(Long.toString(item.getScannerbattery()),"UTF-8");
            localstaticUrl = localstaticUrl + "&PhoneBattery=" + URLEncoder.encode(Long.toString(item.getPhonebattery()),"UTF-8");
            localstaticUrl = localstaticUrl + "&Command=" + URLEncoder.encode(item.getCommand(),"UTF-8");
            localstaticUrl = localstaticUrl + "&Kind=" + URLEncoder.encode(item.getKind(),"UTF-8");
            // An empty EFN is still sent, as an empty Efn parameter.
            localstaticUrl = localstaticUrl + "&Efn=" + URLEncoder.encode(item.getEFN(),"UTF-8");

            HttpGet httpGet = new HttpGet(localstaticUrl);

            MyUtils.myLog("uploadBarcodeTableItem", "url=" + localstaticUrl);

            HttpResponse response = httpClient.execute(httpGet);
            // The check compares the status line text, so only that exact protocol and reason
            // phrase count as success.
            if (response.getStatusLine().toString().contains("HTTP/1.1 200 OK")) {
                MyUtils.myLog("uploadBarcodeTableItem", "response ok");

                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    String line;
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String lastline = "";
                    String lastname = "";
                    String firstname = "";
                    String title = "";
                    String salutation = "";
                    String status = "";
                    String textcolor = "";
                    String bgcolor = "";
                    String doVibrate = "";
                    String doBeep = "";

                    while ((line = reader.readLine()) != null) {
                        MyUtils.myLog("uploadBarcodeTableItem", "HTTPGET: " + line);
                        // "VORNAME=" lines do not start with "NAME=", so first and last names
                        // cannot be confused.
                        if (line.startsWith("NAME=")) lastname = line.replace("NAME=", "");
                        if (line.startsWith("VORNAME=")) firstname = line.replace("VORNAME=", "");
                        if (line.startsWith("TITEL=")) title = line.replace("TITEL=", "");
                        if (line.startsWith("ANREDE=")) salutation = line.replace("ANREDE=","");
                        if (line.startsWith("STATUS=")) status = line.replace("STATUS=", "");
                        if (line.startsWith("TEXTCOLOR=")) textcolor = line.replace("TEXTCOLOR=","");
                        if (line.startsWith("BGCOLOR=")) bgcolor = line.replace("BGCOLOR=", "");
                        if (line.startsWith("DOBEEP=")) doBeep = line.replace("DOBEEP=","");
                        if (line.startsWith("DOVIBRATE=")) doVibrate = line.replace("DOVIBRATE=", "");

                        // Only the last line is checked for confirmation, so any text after it
                        // makes the upload count as failed.
                        lastline = line;
                    }
                    inputStream.close();

                    //if return-status is the expected one, return true
                    if (lastline.equals("RENVOZO: Barcode processed!")) {
                        UpdateBarcodeDisplayList(item.getId(), item.getBarcode(), lastname, firstname, title, salutation, status, textcolor, bgcolor, doBeep, doVibrate);
                        MyUtils.myLog("uploadBarcodeTableItem", "item=" + itemId + " successful!!!");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uploadBarcodeTableItem", "Exception!", e);
            MyUtils.myLog("uploadBarcodeTableItem", "item=" + itemId + " failure:");
        } finally {
            // Frees the client's connections on every path, including a return from inside the
            // try.
            httpClient.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Runs downloadTnAtrData2 in the background and reports the result as a toast on the main
     * thread.
     */
    private class DownloadAndStoreTnAtrData extends AsyncTask<Void, Void, Boolean>
    {
        protected void onPreExecute (){
            MyUtils.myLog("DownloadAndStoreTnAtrData","onPreExecute...");
        }
        /**
         * The value arriving here is the error flag from doInBackground, so true means the data
         * was not updated.
         */
        protected void onPostExecute(final Boolean success)
        {
            MyUtils.myLog("DownloadAndStoreTnAtrData","onPostExecute...");
            if (success) {
                Toast.makeText(getApplicationContext() , MyUtils.translate(getApplicationContext(), currentLocale, R.string.Participantorderdata_Not_Updated), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext() , MyUtils.translate(getApplicationContext(), currentLocale, R.string.Participantorderdata_Updated), Toast.LENGTH_SHORT).show();
            }

        }

        protected Boolean doInBackground(final Void... params)
        {
            Boolean error = false;
            MyUtils.myLog("DownloadAndStoreTnAtrData","doInBackground start...");
            // Inverted because downloadTnAtrData2 returns true on success.
            error = !downloadTnAtrData2();
            MyUtils.myLog("DownloadAndStoreTnAtrData","doInBackground finished.");

            return error;
        }
    }

    /**
     * Runs downloadTnData in the background and reports the result as a toast.
     */
    private class DownloadAndStoreTnData extends AsyncTask<Void, Void, Boolean>
    {
        protected void onPreExecute (){
            MyUtils.myLog("DownloadAndStoreTnData","onPreExecute...");
        }
        /**
         * As for tnatr, true here means the download failed.
         */
        protected void onPostExecute(final Boolean success)
        {
            MyUtils.myLog("DownloadAndStoreTnData","onPostExecute...");
            if (success) {
                Toast.makeText(getApplicationContext() , MyUtils.translate(getApplicationContext(), currentLocale, R.string.Participantdata_Not_Updated), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext() , MyUtils.translate(getApplicationContext(), currentLocale, R.string.Participantdata_Updated), Toast.LENGTH_SHORT).show();
            }

        }

        protected Boolean doInBackground(final Void... params)
        {
            Boolean error = false;

            MyUtils.myLog("DownloadAndStoreTnData","doInBackground start...");
            // downloadTnData already returns true on error, so no inversion is needed.
            error = downloadTnData();
            MyUtils.myLog("DownloadAndStoreTnData","doInBackground finished.");

            return error;
        }
    }

    /**
     * Saves scans on a background thread and then refreshes the list, scroll position and
     * statistics on the main thread.
     */
    private class DisplayAndSaveBarcodeTask extends AsyncTask<String, Void, Void> {
        protected void onPreExecute(){
            MyUtils.myLog("DisplayAndSaveBarcodeTask","onPreExecute...");
        }
        protected void onPostExecute(final Void success) {
            MyUtils.myLog("DisplayAndSaveBarcodeTask","onPostExecute...");
            // The insert posted by saveScannedBarcode is queued before this method runs, so the
            // adapter sees the new item.
            barcodeDisplayListAdapter.notifyDataSetChanged();
            barcodeDisplayListView.setSelection(0);
            updateStatistics();
        }
        protected Void doInBackground(final String... params) {
            MyUtils.myLog("DisplayAndSaveBarcodeTask","doInBackground start...");
            for (String wrk : params) {
                // Each parameter must be "value<TAB>timestamp" in the format built by the callers.
                saveScannedBarcode(wrk);
            }
            MyUtils.myLog("DisplayAndSaveBarcodeTask","doInBackground finished.");
            return null;
        }
    }

    /**
     * Created while the activity is built on the main thread, so messages sent from timer threads
     * are handled there; each code is checked on its own.
     */
    private final Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg) {

            if (msg.what == MESSAGE_UPDATE_STATISTICS)
            {
                updateStatistics();
            }
            if (msg.what == MESSAGE_SHOW_SYNC)
            {
                img_sync.setVisibility(View.VISIBLE);

            }
            if (msg.what == MESSAGE_UPDATE_BARCODEDISPLAYLIST) {
                barcodeDisplayListAdapter.notifyDataSetChanged();
                barcodeDisplayListView.setSelection(0);
            }
            if (msg.what == MESSAGE_HIDE_SYNC)
            {
                img_sync.setVisibility(View.INVISIBLE);

            }

            if (msg.what == MESSAGE_SHOW_PROHIBITION_SIGN)
            {
                img_prohibition.setVisibility(View.VISIBLE);

            }

            if (msg.what == MESSAGE_HIDE_PROHIBITION_SIGN)
            {
                img_prohibition.setVisibility(View.INVISIBLE);

            }
        }
    };

    private class downloadConfig extends AsyncTask<Void, Void, Void>
    {
        protected void onPreExecute (){
            myLog("downloadConfig","onPreExecute...");

            // onCreate normally creates the dialog already; this covers the case where it has
            // none.
            if (progDialog == null)
            {
                progDialog = ProgressDialog.show(MainActivity.this, null, MyUtils.translate(getApplicationContext(), currentLocale, R.string.Please_Wait), true);
            }
        }
        protected void onPostExecute(final Void success) {
            myLog("downloadConfig","onPostExecute...");
            // Runs whether or not the download worked, so a missing or failed download leaves the
            // config file already on storage, or the built-in defaults.
            secondOnCreate();
        }
        protected Void doInBackground(final Void... params)
        {
            myLog("downloadConfig","doInBackground start...");
            // The device serial lets the server return a per-device config; the result is ignored.
            MyUtils.downloadFile(configFileUrl + "deviceid=" + deviceSerial,CMEZERTPath,configfileName,connectTimeout,readTimeout);
            myLog("downloadConfig","doInBackground finished!");
            return null;

        }
    }

    private class AsyncUiControlUpdate extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            return params[0];
        }
        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
    /**
     * onPostExecute reads scanner_ok when it runs on the main thread, not when the task is
     * created, so the button shows the latest value.
     */
    private class AsyncButtonUpdate extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (connectionButton != null) {
                if (scanner_ok) {
                    connectionButton.setImageResource(R.drawable.my_connected);
                    connectionButton.setColorFilter(getApplicationContext().getResources().getColor(R.color.lightgreen), PorterDuff.Mode.SRC_ATOP);

                } else {
                    connectionButton.setImageResource(R.drawable.my_disconnected);
                    connectionButton.setColorFilter(getApplicationContext().getResources().getColor(R.color.lightred), PorterDuff.Mode.SRC_ATOP);
                }
                connectionButton.invalidate();
            }
        }
    }
    /**
     * Moves a status line from any thread to the main thread and appends it to the status view.
     */
    private class AsyncStatusUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (textViewStatus != null) {
                textViewStatus.append(System.getProperty("line.separator"));
                textViewStatus.append("Status: " + result);
            }
        }
    }
    /**
     * Takes one decoded barcode to the main thread, checks that a session is active, stamps the
     * current time and hands it to DisplayAndSaveBarcodeTask.
     */
    private class AsyncDataUpdate extends AsyncTask<String, Void, String> {

        @Override
        // "doInBackground" darf vor allem keine direkten UI-Änderungen machen!
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // Reloads the session for every scan, so a session chosen since the last scan is
                // used.
                getSessionId();

                // Without a session the scan is dropped and only the alarm sounds.
                if (actualSessionId.equals("") || actualSessionId.equals("0")) {
                    MyUtils.myLog("XXX", "Barcode verworfen!");
                    alarm();
                } else {
                    MyUtils.myLog("XXX", "Barcodeverarbeitung OK!");
                    String barcode = result;
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1; // January is month 0, hence +1
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);

                    // Same timestamp layout as the manual EFN entry: "year:MM:dd/HH:mm:ss" with
                    // two-digit fields.
                    String timestamp = String.format("%d:%02d:%02d/%02d:%02d:%02d", year, month, day, hour, minute, second);
                    String wrk = barcode + "\t" + timestamp;

                    DisplayAndSaveBarcodeTask backgroundTask = new DisplayAndSaveBarcodeTask();

                    // Refreshes the battery label on each accepted scan with the last value read
                    // by the battery timer.
                    tv_kdcbatt.setText(MyUtils.translate(getApplicationContext(), currentLocale, R.string.Batteries) + s2Battery);

                    // Saving runs in the background because it queries and writes several tables.
                    backgroundTask.execute(wrk);
                }
            }
        }
    }
}
