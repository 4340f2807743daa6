/*
 * Gathers static helpers for an Android app. They cover: device serial lookup through hidden
 * system properties, with fallbacks to the build serial, the Android ID or a serial file on
 * external storage; resource text in a chosen locale; GZIP plus Base64 string packing; a Luhn
 * check for 15-digit numbers; file downloads through a temp file; and conversions between display
 * and database date strings. init must run before getDeviceSerial, createFileWithSerial or any
 * path that reaches them, since they read the Android ID through the stored context. The date
 * helpers share the static formatters below and lock each one while using it.
 */
package de.renvozo.libraries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressLint("SimpleDateFormat")
public class MyUtils {
	
	/**
	 * Display form of the epoch, returned by db2datetime when parsing fails.
	 */
	public static String emptyDate = "01.01.1970 00:00:00";
	/**
	 * SimpleDateFormat keeps parse state inside the instance, so every use in this class first
	 * synchronizes on the instance it touches.
	 */
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static SimpleDateFormat dateTimeFormatNoSec = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat dbdatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat dbdateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Read only by myLog; init overwrites it.
	 */
	public static Boolean debug = false;
	/**
	 * Stays null until init runs, and is used for the Android ID lookups.
	 */
	private static Context appContext = null;
	
	/**
	 * init() should be called on every App initialization to set MyUtils params
	 * @param debugging Specify whether the app runs in normal mode or debug mode
	 */
	public static void init(Context context, boolean debugging) {
		debug = debugging;
		appContext = context;
		Log.d("MyUtils.init", debug.toString());
	}
	
	/**
	 * Reads two system properties in turn and then falls back to the build serial or Android ID.
	 * The properties are read through reflection because SystemProperties is not public API. A
	 * failed lookup is swallowed and leaves sn empty, so the next fallback runs.
	 */
	public static String getDeviceSerial() {
		String sn = "";

		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			// get is static, so the receiver passed to invoke is ignored.
			sn = (String) get.invoke(c, "ril.serialnumber");
		} catch (Exception e) {}
		
		if (sn.equals("")) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				sn = (String) get.invoke(c, "ro.lenovosn2");
			} catch (Exception e) {}
		}

		// use AndroidID as fallback
		if (sn.equals("")) { 
			// Uses Build.SERIAL unless it reports "unknown", otherwise the Android ID, which needs
			// appContext from init.
			sn = ((!"unknown".equals(android.os.Build.SERIAL))?android.os.Build.SERIAL:Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
			// Removes that fixed substring wherever it appears, e.g. "Baytrail1234" becomes
			// "1234".
			sn = sn.replace("Baytrail", ""); // eventuell vorhandene "Baytrail"-Zeichenfolge entfernen
		}
		
		return sn;
	}
	
	/**
	 * Writes the same fallback value as getDeviceSerial, but without the substring removal, and
	 * overwrites any existing file. On IOException the whole process exits with -1, so callers
	 * never see a failure.
	 */
	public static void createFileWithSerial(String pathname, String filename) {
		File file = new File(pathname+"/"+filename);
		String serial = (!"unknown".equals(android.os.Build.SERIAL))?android.os.Build.SERIAL:Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);		
		try {
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(serial);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Creates the file in a fixed folder under the storage root on first use, then reads it back.
	 * Returns the first line, or "" on an open or read error. An empty file gives null, because
	 * readLine returns null at end of file.
	 */
	public static String getSerialFromFile(String filename) {
		String serial = "";
		String pathname = Environment.getExternalStorageDirectory()+"/HS_CMEZERT";
		BufferedReader br = null;
		
		File tmpDir = new File(pathname);
		if (!tmpDir.exists()) {
		   // mkdir creates only this one level; the file is then written right away, so the exists
		   // check below finds it.
		   tmpDir.mkdir();
		   createFileWithSerial(pathname, filename);
		}
		
		// check file
		File file = new File(pathname, filename);
		// Covers a folder that exists without the file.
		if(!file.exists()){
		   createFileWithSerial(pathname, filename);
		}
		
		// open file
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			Log.e("getSerialFromFile", "Error opening file ("+filename+"): "+e.toString());
	        e.printStackTrace();
			return "";
		}
		
		try {
		    serial = br.readLine();
		    br.close();
		} catch (IOException e) {
			Log.e("getSerialFromFile", "Error reading file ("+filename+"): "+e.toString());
			return "";
		}
		
		return serial;
	}
	
	/**
	 * Tries the properties in a fixed order, and the first non-empty value wins. It then tries
	 * Build.SERIAL and finally the serial file. Returns null rather than "" when nothing is found
	 * or any step throws. A null from the file makes s.equals throw, which is caught, so the
	 * result is null.
	 */
	public static String getSerialNumber() {
		String sn = null;

		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String s = (String) get.invoke(c, "gsm.sn1");
			if (s.equals("")) s = (String) get.invoke(c, "ril.serialnumber");
			if (s.equals("")) s = (String) get.invoke(c, "ro.serialno");
			if (s.equals("")) s = (String) get.invoke(c, "sys.serialnumber");
			if (s.equals("")) s = android.os.Build.SERIAL;
			if (s.equals("") || s.equals("unknown")) s = getSerialFromFile("deviceserial.txt");
			
			if (!s.equals("")) sn = s;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sn;
	}
	
	/**
	 * Resolves the text from a copied configuration with the given locale, so the caller's context
	 * and locale stay unchanged.
	 */
	public static String translate(Context context, Locale language, int txtcodestring) {
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(language);
		Context newContext = context.createConfigurationContext(configuration);
		CharSequence text = newContext.getText(txtcodestring);
		return text.toString();
	}
	
	public static boolean isNullOrEmpty(String myString) {
	    return myString == null || "".equals(myString);
	}
	
	/**
	 * getBytes uses the platform default charset. NO_WRAP keeps the Base64 on one line and matches
	 * the flag in uncompressString. The stream's initial size is only a capacity hint.
	 */
	public static String compressString(String str) throws IOException {  
		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());  
		GZIPOutputStream gzip = new GZIPOutputStream(out);  
		gzip.write(str.getBytes());  
		gzip.close();  
		byte[] compressed = out.toByteArray();
		out.close();
		return Base64.encodeToString(compressed, Base64.NO_WRAP);
	}
	
	/**
	 * Inflates in 32-byte chunks and decodes the bytes with the platform default charset. Input
	 * that is not GZIP data raises IOException.
	 */
	public static String uncompressString(String compressed) throws IOException {
		byte[] decompressed = Base64.decode(compressed, Base64.NO_WRAP);
		final int BUFFER_SIZE = 32;  
		ByteArrayInputStream is = new ByteArrayInputStream(decompressed);  
		GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);  
		ByteArrayOutputStream string = new ByteArrayOutputStream();  
		byte[] data = new byte[BUFFER_SIZE];  
		int bytesRead;  
		while ((bytesRead = gis.read(data)) != -1) {  
		    string.write(data, 0, bytesRead);  
		}  
		gis.close();  
		is.close();  
		return string.toString();  
	}
	
    /**
     * Stores char minus '0' for each character in a fixed 15-slot array. Shorter input leaves
     * trailing zeros, and input longer than 15 overruns the array.
     */
    public static int[] toDigits(CharSequence credit) {
        int[] number = new int[15];
        for(int i = 0; i < credit.length(); ++i)
            number[i] = credit.charAt(i) - '0';
        return number;
    }
    
    // Luhn-Algorithmus
    public static boolean luhnCheck(int[] digits) {
        boolean luhn = false;
        int length = digits.length;
        int sum = 0;
        for(int i = 0; i < length; ++i) {
            int digit = digits[length - i - 1];
            if(i % 2 == 1) digit *= 2;
            if(digit > 9) digit -= 9;
            sum += digit;
        }
        if(sum % 10 == 0) luhn = true;
        return luhn;
    }
	
    /**
     * Null, empty, wrong-length or wrong-prefix input is rejected before the checksum runs.
     */
    public static Boolean isEFN(String efn) {
		if (efn==null || efn.equals("")) return false;
		if (efn.length()!=15) return false;
		if (!efn.startsWith("80276")) return false; // Fehler: Land/Aussteller
		
		// Checksummenberechnung
		int[] digits = toDigits(efn);
		return luhnCheck(digits);
	}
    
	/**
	 * Uses equals on each element, so a null element throws, while a null search just returns
	 * false.
	 */
	public static Boolean stringListContains(String[] list, String search) {
	    for (String eintrag : list) {
	        if(eintrag.equals(search)){
	        	return true;
	        }
	    }
	    return false;
	}
    
	/**
	 * path is appended to the storage root as given, so it needs a leading separator. The timeouts
	 * are in milliseconds. The body goes to "tmp_"+filename and replaces the final file only after
	 * a non-empty read, so a failed download leaves the old file in place. Returns false after a
	 * redirect, on an empty body or on IOException; the last two also delete the temp file.
	 */
	public static Boolean downloadFile(String urlString, String path, String filename, int connectiontimeout, int readtimeout) {
		try {
			File root = android.os.Environment.getExternalStorageDirectory();
			File dir = new File (root.getAbsolutePath() + path);
			dir.mkdirs();
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setConnectTimeout(connectiontimeout);
			urlConnection.setReadTimeout(readtimeout);
			urlConnection.connect();
			InputStream inputStream = urlConnection.getInputStream();
			
			// After getInputStream, getURL reports the URL reached after any followed redirects.
			// Comparing the exact strings detects a redirect.
			URL urlObject = urlConnection.getURL();
			String currentUrl = urlObject.toString();
			if (!currentUrl.equals(urlString)) { // Bei Weiterleitungen false zurückgeben
				inputStream.close();
				urlConnection.disconnect();
				return false;
			}
			
			File tmpOutputFile = new File(dir, "tmp_"+filename);
			FileOutputStream fileOutput = new FileOutputStream(tmpOutputFile);
			int totalSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the buffer
			
			// Wenn keine Weiterleitung, dann Datei downloaden
			while ((bufferLength = inputStream.read(buffer)) != -1) {
				totalSize += bufferLength;  // add the data read from the stream   
				fileOutput.write(buffer, 0, bufferLength);
			}
	
			fileOutput.close();
			inputStream.close();			
			
			File outputFile = new File(dir, filename);
			if (totalSize<=0) {
				if (tmpOutputFile.exists()) tmpOutputFile.delete(); // delete temporäre Datei, bei Fehler
				return false;
			} else {
				if (tmpOutputFile.exists()) {
					if (outputFile.exists()) outputFile.delete(); // alte Datei löschen
					tmpOutputFile.renameTo(outputFile); // tmpOutputFile in endgültige Datei umbenennen
				}
			}
		} catch (IOException e) {
			Log.e("downloadFile", "IOException: ", e);
			File root = android.os.Environment.getExternalStorageDirectory();
			File dir = new File (root.getAbsolutePath() + path);
			File tmpOutputFile = new File(dir, "tmp_"+filename);
			if (tmpOutputFile.exists()) tmpOutputFile.delete(); // delete temporäre Datei, bei Fehler
			return false;
		}
		return true;
	}
	
	/**
	 * Java % keeps the dividend's sign, so a negative remainder is shifted up by n: mod(-7, 3)
	 * gives -1 + 3 = 2. A zero n throws ArithmeticException.
	 */
	public static int mod(int k, int n) {return ((k %= n) < 0) ? k + n : k;}
	
	/**
	 * Converts "dd.MM.yyyy HH:mm:ss" to "yyyy-MM-dd HH:mm:ss" and returns the epoch in database
	 * form on a parse error. The formatters are lenient by default, so out-of-range fields roll
	 * over.
	 */
	public static String datetime2db(String input) {
		try {
			Date temp;
			// Each lock is released before the next is taken, so two locks are never held at once.
			synchronized (MyUtils.dateTimeFormat) {
				temp = MyUtils.dateTimeFormat.parse(input);
			}
			synchronized (MyUtils.dbdatetimeFormat) {
				return MyUtils.dbdatetimeFormat.format(temp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "1970-01-01 00:00:00";
		}
	}
	
	public static String date2db(String input) {
		try {
			Date temp;
			synchronized (MyUtils.dateFormat) {
				temp = MyUtils.dateFormat.parse(input);
			}
			synchronized (MyUtils.dbdateFormat) {
				return MyUtils.dbdateFormat.format(temp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "1970-01-01";
		}
	}
	
	public static String db2datetime(String input) {
		try {
			Date temp;
			synchronized (MyUtils.dbdatetimeFormat) {
				temp = MyUtils.dbdatetimeFormat.parse(input);
			}
			synchronized (MyUtils.dateTimeFormat) {
				return MyUtils.dateTimeFormat.format(temp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return emptyDate;
		}
	}
	
	public static String db2date(String input) {
		try {
			Date temp;
			synchronized (MyUtils.dbdateFormat) {
				temp = MyUtils.dbdateFormat.parse(input);
			}
			synchronized (MyUtils.dateFormat) {
				return MyUtils.dateFormat.format(temp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "01.01.1970";
		}
	}
	
	/**
	 * Drops the seconds by reformatting without them, so 12:34:59 becomes 12:34.
	 */
	public static String datetimeNoSec(String input) {
		try {
			Date temp;
			synchronized (MyUtils.dateTimeFormat) {
				temp = MyUtils.dateTimeFormat.parse(input);
			}
			synchronized (MyUtils.dateTimeFormatNoSec) {
				return MyUtils.dateTimeFormatNoSec.format(temp);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "01.01.1970 00:00";
		}
	}
	
	/**
	 * Both inputs use the database format. Returns time2 minus time1 in whole seconds, truncated
	 * toward zero, so 1500 ms gives 1. A parse failure in either input returns 0, the same as
	 * equal times.
	 */
	public static long diffInSeconds(String time1, String time2) {
	    //HH converts hour in 24 hours format (0-23), day calculation
		Log.d("TIME1:",time1);
		Log.d("TIME2:",time2);
	    Date d1 = null;
	    Date d2 = null;

	    try {
	        synchronized (MyUtils.dbdatetimeFormat) { d1 = MyUtils.dbdatetimeFormat.parse(time1); }
	    } catch(ParseException e) {
	        e.printStackTrace();
	        return 0;
	    }
	    try {
	        synchronized (MyUtils.dbdatetimeFormat) { d2 = MyUtils.dbdatetimeFormat.parse(time2); }
	    } catch(ParseException e) {
	        e.printStackTrace();
	        return 0;
	    }
	    
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        
        Log.d("MILIS1:",Long.toString(c1.getTimeInMillis()));
		Log.d("MILIS2:",Long.toString(c2.getTimeInMillis()));

	    //in seconds
	    long diff = (c2.getTimeInMillis()-c1.getTimeInMillis())/1000;
	    
	    Log.d("DIFF:",Long.toString(diff));

	    return diff;
	}
	
	/**
	 * Returns -1 on any NumberFormatException, including null input, so a real "-1" looks the same
	 * as a failure.
	 */
	public static int String2int(String value) {
        int i = -1;
        try {
        	i = Integer.parseInt(value);
        } catch (NumberFormatException nFE) {
        	System.err.println("NumberFormatException in parseInt, " + nFE.getMessage());
        }
        return i;
	}
	
	/**
	 * Logs only when init set debugging on.
	 */
	public static void myLog(String className, String message) {
		if (debug) Log.d(className, message);
	}
}
