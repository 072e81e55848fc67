/*
 * Callback given the scanner's shared result list whenever a scan run ends, failed runs included.
 */
package com.welnorex.engine;

import java.util.Hashtable;
import java.util.List;

public interface ScanResultListener {
    void onScanResults(List<Hashtable> results);
}
