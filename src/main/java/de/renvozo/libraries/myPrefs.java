package de.renvozo.libraries;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Keeps key=value pairs in memory. Changes reach the file only through saveToFile, and saved()
 * reports whether put was called since the last read or save.
 */
public class myPrefs {
	
	private String fileName = "";
	private String path = "";
	private Boolean isSaved = true;
	HashMap<String, String> prefs;
	
	public myPrefs(String path, String filename) {		
		this.path = path;
		this.fileName = filename;
		this.prefs = new HashMap<String, String>();
		this.readFromFile();
	}
	
	public void readFromFile() {
	     try {
        	 // path and fileName are appended to the storage root as they are, so path needs a
        	 // leading and a trailing separator, e.g. "/HS_CMEZERT/".
        	 File f = new File(Environment.getExternalStorageDirectory() + path + fileName);
        	 FileInputStream fIn = new FileInputStream(f);
        	 Scanner sc = new Scanner(fIn);
        	 while(sc.hasNextLine()) {
        		 String tmp = sc.nextLine();        		 
        		 StringTokenizer tokens = new StringTokenizer(tmp, "=", false);
        		 // Splits on '=', keeping the key and the second token only. A line without both
        		 // is skipped.
        		 if (tokens.countTokens() < 2) continue;
        		 this.prefs.put(tokens.nextToken().trim(), tokens.nextToken().trim());
        	 }
        	 fIn.close();
	     } catch (Exception e) {
             //Da die Datei noch nicht existiert, wird sie beim Schreiben angelegt
	    	 
	     }
	     this.isSaved = true;
	}
	
	public void saveToFile() {
		try {
        	 File f = new File(Environment.getExternalStorageDirectory() + path + fileName);
		     FileOutputStream fOut = new FileOutputStream(f);
		     PrintWriter myOutWriter = new PrintWriter(fOut);
		     Iterator<Map.Entry<String, String>> iter = prefs.entrySet().iterator();
		     while(iter.hasNext()) {
		    	 Map.Entry<String, String> e = iter.next();
		    	 // Values containing '=' or line breaks will not read back unchanged.
		    	 myOutWriter.println(e.getKey() + "=" + e.getValue());
		     }
		     myOutWriter.flush();
		     myOutWriter.close();
	    	 fOut.close();
		} catch (Exception e) {
	    	 //Fehler beim Dateienzugriff
			return;
		}
		this.isSaved = true;
	}
	
	public String get(String key, String defaultValue) {
		if (this.prefs.containsKey(key)) {
			return this.prefs.get(key);
		} else {
			return defaultValue;
		}		
	}
	
	public void put(String key, String value) {
		this.prefs.put(key, value);
		this.isSaved = false;
	}
	
	public Boolean saved() {
		return this.isSaved;
	}
}
