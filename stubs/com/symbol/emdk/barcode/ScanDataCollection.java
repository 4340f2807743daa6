// Stand-in for Zebra's EMDK (a device SDK that no registry serves): only what MainActivity calls.
package com.symbol.emdk.barcode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** What the scanner hands its DataListener after a trigger: the result and the decoded labels. */
public class ScanDataCollection {

    public static class ScanData {
        private final String data;
        private final String labelType;
        private final String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        public ScanData(String data, String labelType) {
            this.data = data;
            this.labelType = labelType;
        }

        public String getData() {
            return data;
        }

        public String getLabelType() {
            return labelType;
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData;

    public ScanDataCollection(ScannerResults result, ScanData... data) {
        this.result = result;
        this.scanData = new ArrayList<ScanData>(Arrays.asList(data));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
