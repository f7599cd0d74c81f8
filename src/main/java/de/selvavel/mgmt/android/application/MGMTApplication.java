/*
 * Turns on crash reporting as the process starts. ACRA is first initialised with the report fields
 * from the annotation, then set to show a toast and given an extra sender built from this
 * Application.
 */
package de.selvavel.mgmt.android.application;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ACRAConfigurationException;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import res.StringRes;

import app.net.CrashReportSender;

@ReportsCrashes(customReportContent = {
        ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.ANDROID_VERSION,
        ReportField.PACKAGE_NAME,
        ReportField.REPORT_ID,
        ReportField.BUILD,
        ReportField.STACK_TRACE
},

mailTo = "support@crashreports.example")
public class MGMTApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialisation comes first because the lines below adjust ACRA's configuration and error
        // reporter.
        ACRA.init(this);
        try {
            ACRA.getConfig().setResToastText(StringRes.crashToastText);
            ACRA.getConfig().setMode(ReportingInteractionMode.TOAST);
            ACRA.getErrorReporter().addReportSender(new CrashReportSender(this));
        } catch (ACRAConfigurationException e) {
            // A configuration failure is only printed and start-up goes on, so any setting after
            // the failing call is never applied.
            e.printStackTrace();
        }
    }
}
