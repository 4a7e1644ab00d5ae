package com.dortatix.sketchtaskplanner;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to a file in the app's files folder, then hands
 * the exception on to the handler that was the default before. The next start learns from
 * retrieveLastErrorReport that the last run crashed.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String ERROR_REPORT_FILE = "stack.trace";

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;

    public TopExceptionHandler(Activity activity) {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = activity.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter report = new StringWriter();
        throwable.printStackTrace(new PrintWriter(report));

        try (FileOutputStream trace = new FileOutputStream(new File(context.getFilesDir(), ERROR_REPORT_FILE))) {
            trace.write(report.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Returns true when the previous run left a crash report, and deletes it, so each report is
     * told only once.
     */
    public static boolean retrieveLastErrorReport(Context context) {
        File report = new File(context.getFilesDir(), ERROR_REPORT_FILE);
        if (!report.exists()) {
            return false;
        }
        report.delete();
        return true;
    }
}
