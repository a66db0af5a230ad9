/*
 * Static helpers that print the current time and given dates in fixed patterns, parse the slash
 * date form back, check text length and ask the system for network state, total memory and private
 * files. Every date helper goes through format, which builds a new formatter on each call.
 */
package jp.valvavel.ninow2.Common;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats, text checks and device queries shared by the tasks and screens.
 */
public class Utility {
    // 日付の書式
    private static final String DATE_FORMAT = "yyyy/MM/dd";
    private static final String PARSE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";

    private static String format(String pattern, Date date) {
        // A new SimpleDateFormat per call, as one instance must not be shared between threads; the
        // Japan locale fixes the output whatever the device language.
        return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
    }

    /** True when a network connection is up. */
    public static boolean CheckNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the read text is not empty and no longer than max. */
    public static boolean checkText(String text, int max) {
        // Null or empty gives false; with max 10 a 10-character text passes and an 11-character
        // one fails.
        return text != null && !text.isEmpty() && text.length() <= max;
    }

    /** Reads a date in the run date's form, yyyy/MM/dd. */
    public static Date convertDate(String date) throws ParseException {
        // The formatter is lenient by default, so a month of 13 rolls into the next year instead
        // of failing; ParseException comes only when the start of the text does not fit the
        // pattern.
        return new SimpleDateFormat(DATE_FORMAT, Locale.JAPAN).parse(date);
    }

    /** yyyy/MM/dd, the form of getToday and of the run date. */
    public static String formatDate(Date date) {
        return format(DATE_FORMAT, date);
    }

    /** yyyy-MM-dd, the date part of a report time sent to the server. */
    public static String formatDateParse(Date date) {
        return format(PARSE_FORMAT, date);
    }

    /** HH:mm:ss now. */
    public static String getTime() {
        return format(TIME_FORMAT, new Date());
    }

    /** yyyy/MM/dd HH:mm:ss now. */
    public static String getNow() {
        return format(DATE_FORMAT + " " + TIME_FORMAT, new Date());
    }

    /** yyyy/MM/dd today. */
    public static String getToday() {
        return format(DATE_FORMAT, new Date());
    }

    /** The instruct number after its P or D: today as yyyyMMdd and the cycle number in four digits. */
    public static String getInstructNo(int no) {
        // %04d pads to at least four digits after the eight date digits, e.g. 7 gives 0007; 12345
        // keeps all five, as nothing is cut.
        return format("yyyyMMdd", new Date()) + String.format(Locale.JAPAN, "%04d", no);
    }

    /** The device's total memory in bytes. */
    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is read after getMemoryInfo has filled the info object.
        return info.totalMem;
    }

    /** True when the app's private file of that name exists. */
    public static boolean fileExists(Context context, String name) {
        // getFileStreamPath only builds the path in the app's private files folder; the file is
        // not opened.
        return context.getFileStreamPath(name).exists();
    }
}
