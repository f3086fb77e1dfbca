/*
 * Keeps an event log in three parallel app-private files (message lines, timestamps and values)
 * named from an MD5 of the gateway uid and logger name. The constructor loads all three, newest
 * line first, and reads the last accepted event time from the "event" preferences. Events arrive
 * through writeToLogsAndStorageToFile, which filters them by that time and by timestamps already
 * in the log, then appends to each file and list. A LoggerListView set with registerView is
 * refreshed after writes, and clear deletes the message file and saves the last accepted time.
 */
package com.zenlavo.xhome.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlavo.xhome.utils.Global;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public class EventLogger {

    /**
     * Set through registerView; while non-null, every write refreshes it and then notifies the
     * update listener.
     */
    public LoggerListView mListView;
    private EventLoggerInterface listener;

    public void setOnUpdateListener(EventLoggerInterface listener) {
        this.listener = listener;
    }

    /**
     * Writes reach this only while a list view is registered.
     */
    public void updated() {
        if (listener != null)
            listener.onUpdate();
    }

    public interface EventLoggerInterface {
        void onUpdate();
    }

    /**
     * Each list holds its file's lines in reverse order, newest first; entries of one event share
     * an index as long as every write succeeds.
     */
    private LinkedList<String> logs;
    private LinkedList<String> timestamp_logs;
    private LinkedList<String> value_logs;

    private String name;
    private String mFileName;
    /**
     * Time of the newest accepted event; -1 when the preferences hold none, so the first event
     * with a non-negative time passes.
     */
    private long mMaxTimeStamp;

    public EventLogger(Context context, String name) {
        this.name = name;
        // Hashing gives a fixed 32-character hex file name per gateway and logger, whatever
        // characters the name holds.
        mFileName = md5(Global.GATEWAY_P2PUuid + "_" + this.name);

        logs = getLogsFromFile(context, mFileName);
        timestamp_logs = getLogsFromFile(context, mFileName + "timestamp");
        value_logs = getLogsFromFile(context, mFileName + "value");

        SharedPreferences prefs = context.getSharedPreferences("event", Context.MODE_PRIVATE);
        mMaxTimeStamp = prefs.getLong(mFileName, -1);
    }

    /**
     * Inserts each line at the front so the list ends newest first; a read failure, such as a
     * missing file, creates an empty file in append mode and returns what was read so far.
     */
    private LinkedList<String> getLogsFromFile(Context context, String fileName) {
        LinkedList<String> logs = new LinkedList<String>();
        // Get event logs
        try {
            FileInputStream fin = context.openFileInput(fileName);
            DataInputStream in = new DataInputStream(fin);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                logs.add(0, strLine);
            }
            in.close();
            fin.close();
        } catch (Exception e) {
            try {
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
                fos.close();
            } catch (Exception f) {
                f.printStackTrace();
            }
            e.printStackTrace();
        }

        return logs;
    }

    /**
     * Stores mMaxTimeStamp under the file name as key, so events up to that time stay rejected
     * after the log is gone; this is the only place the preference is written.
     */
    public void clear(Context context) {
        context.deleteFile(mFileName);

        SharedPreferences.Editor editor = context.getSharedPreferences("event", Context.MODE_PRIVATE).edit();
        editor.putLong(mFileName, mMaxTimeStamp).commit();
    }

    public String getName() {
        return name;
    }

    public void writeToLogsAndStorageToFile(Context context, Smart_EventModel event, String message, float value) {
        writeToLogsAndStorageToFile(context, event.time, message, value);
    }

    private void writeToLogsAndStorageToFile(Context context, long time, String message, float value) {
        // Check if event is all ready in the logs
        if (time > mMaxTimeStamp || time >= System.currentTimeMillis()) {
            // Set to the passing event's time before the duplicate check.
            mMaxTimeStamp = time;

            if (!isAlreadyInLogs(context, time)) {
                String strTime = Smart_EventModel.getDate(time);
                writeToLogsAndStorageToFile(context, strTime + " " + message, time, value);
            }
        }
    }

    /**
     * Reloads the message file into logs, replacing the in-memory list, then compares each line's
     * first 19 characters with the formatted time; lines of 18 characters or fewer are skipped so
     * substring cannot throw.
     */
    private boolean isAlreadyInLogs(Context context, long time) {
        logs = getLogs(context);
        String strTime = Smart_EventModel.getDate(time);
        for (String existingLog : logs) {
            if ((existingLog.length() > 18) && strTime.equals(existingLog.substring(0, 19)))
                return true;
        }
        return false;
    }

    /**
     * Appends line, time and value, each with a newline, to its own file and to the front of its
     * list; a failure in one file is printed and the other two are still written.
     */
    public void writeToLogsAndStorageToFile(Context context, String logLine, long logtime, float logvalue) {
        Log.e("EventLogger", "writeToLogsAndStorageToFile line:" + logLine);

        // Write to Storage File
        try {
            logLine = logLine + "\n";
            FileOutputStream fos = context.openFileOutput(mFileName, Context.MODE_APPEND);
            fos.write(logLine.getBytes());
            fos.close();
            logs.add(0, logLine);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListView != null)
            mListView.updateLogger(context, this);


        // Write to Storage File Time
        try {
            String logTime = String.valueOf(logtime) + "\n";
            FileOutputStream fos = context.openFileOutput(mFileName + "timestamp", Context.MODE_APPEND);
            fos.write(logTime.getBytes());
            fos.close();
            timestamp_logs.add(0, logTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListView != null)
            mListView.updateLogger(context, this);


        // Write to Storage File Value
        try {

            String valueFloat = String.valueOf(logvalue) + "\n";
            FileOutputStream fos = context.openFileOutput(mFileName + "value", Context.MODE_APPEND);
            fos.write(valueFloat.getBytes());
            fos.close();
            value_logs.add(0, valueFloat);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mListView != null) {
            mListView.updateLogger(context, this);
            updated();
        }

    }

    public LinkedList<String> getLogs(Context context) {
        return getLogsFromFile(context, mFileName);
    }

    public LinkedList<String> getTimeLogs(Context context) {
        return getLogsFromFile(context, mFileName + "timestamp");
    }

    public LinkedList<String> getValueLogs(Context context) {
        return getLogsFromFile(context, mFileName + "value");
    }

    public void registerView(LoggerListView listView) {
        mListView = listView;
    }

    /**
     * Hex MD5 of the string's default-charset bytes, left-padded with zeros because BigInteger
     * drops them: a digest starting with byte 0x0a gives 31 digits and one pad. Null input returns
     * null.
     */
    public static String md5(String s) {
        if (s != null) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            digest.update(s.getBytes());
            BigInteger bigInt = new BigInteger(1, digest.digest());
            String hash = bigInt.toString(16);
            while (hash.length() < 32)
                hash = "0" + hash;
            return hash;
        }

        return null;
    }
}
