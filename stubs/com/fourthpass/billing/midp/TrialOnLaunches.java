/*
 * Stand-in for a billing library's launch-counting trial, which no registry serves. It answers as
 * for a user who never paid: each check counts one launch in a record store of its own, and the
 * trial has expired once the count passes LAUNCHES. Nothing lifts or raises the limit.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    private static final int LAUNCHES = 5;

    /** Counts this launch; true, expired, past the limit or when the count cannot be kept. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore rs = RecordStore.openRecordStore("TrialOnLaunches", true);
            int count = 1;
            if (rs.getNumRecords() > 0) {
                count = Integer.parseInt(new String(rs.getRecord(1))) + 1;
            }
            byte[] data = Integer.toString(count).getBytes();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            return count > LAUNCHES;
        } catch (Exception e) {
            return true;
        }
    }

    /** The game marks the check done for this run; every launch is counted all the same. */
    public static void setIsCheckedExpiration() {
    }
}
