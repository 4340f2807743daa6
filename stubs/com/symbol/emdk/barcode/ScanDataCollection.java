// Stand-in for Zebra's EMDK (a device SDK that no registry serves): only what MainActivity calls.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Arrays;

/** What the scanner hands its DataListener after a trigger: the result and the decoded labels. */
public class ScanDataCollection {

    public static class ScanData {
        private final String data;

        public ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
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
