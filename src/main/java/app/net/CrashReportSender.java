/*
 * Crash reports from ACRA are written as plain "[field]=value" lines into a log file in the app's
 * external files directory. The constructor first renames a non-empty log from the previous run,
 * creates a fresh file and asks the media scanner to index both, so they can be found over USB. It
 * then opens one truncating FileWriter that every later send call writes through. send resolves
 * the configured report fields with remapFields and writes one line per field.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

public class CrashReportSender implements ReportSender
{
    /**
     * Stays null when the constructor could not open the log; send checks this and drops the
     * report rather than throwing.
     */
    private FileWriter writer = null;

    // Optional custom names for report fields
    private final Map mMapping = new HashMap();

    public CrashReportSender(final Context context)
    {
        File errorFile = new File(context.getExternalFilesDir(null), "osfm.log");
        // An empty log is not rotated, so a run without crashes does not replace the previous old
        // log with an empty one.
        if (errorFile.exists() && errorFile.length() > 0)
        {
            File dest = new File(context.getExternalFilesDir(null), "osfm.old.log");
            errorFile.renameTo(dest);
            // Both the scan broadcast and MediaScannerConnection are used to get the renamed file
            // indexed; the null callbacks mean the result is not awaited.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(dest.getAbsolutePath())));
            MediaScannerConnection.scanFile(
                            context.getApplicationContext(),
                            new String[]{dest.getAbsolutePath()},
                            null, null);
        }
        try
        {
            // createNewFile returns false when the file already exists (an empty log that was not
            // rotated); an IOException here is ignored, and the writer below still tries to open
            // the file.
            errorFile.createNewFile();
            if (errorFile.exists())
            {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(errorFile.getAbsolutePath())));
                if (errorFile.getParentFile() != null)
                {
                    MediaScannerConnection.scanFile(
                                    context,
                                    new String[]{errorFile.getAbsolutePath(), errorFile.getParentFile().getAbsolutePath()},
                                    null, null);
                }
            }
        }
        catch (IOException e)
        {
        }

        try
        {
            // append=false truncates the file, so each process starts with an empty log.
            writer = new FileWriter(errorFile, false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private Map remapFields(final Map pReport)
    {
        // The field list comes from ACRA's configuration; an empty customReportContent falls back
        // to ACRA's default field set.
        ReportField[] fields = ACRA.getConfig().customReportContent();
        if (fields.length == 0)
        {
            fields = ACRAConstants.DEFAULT_REPORT_FIELDS;
        }

        final Map finalReport = new HashMap(pReport.size());

        for (final ReportField field : fields)
        {
            // A field with a custom name in mMapping is stored under that name; otherwise it is
            // stored under the enum constant's name. A field missing from the report is stored
            // with a null value.
            if (mMapping != null && mMapping.get(field) != null)
            {
                finalReport.put(mMapping.get(field), pReport.get(field));
            }
            else
            {
                finalReport.put(field.toString(), pReport.get(field));
            }
        }
        return finalReport;
    }

    @Override
    public void send(Context context, CrashReportData errorContent)
    {
        if (writer == null)
        {
            // the log file could not be opened
            return;
        }
        final Map<String, String> finalReport = remapFields(errorContent);
        try
        {
            // Flushed, not closed: the one writer serves every report of the process.
            BufferedWriter out = new BufferedWriter(writer);
            for (Map.Entry<String, String> entry : finalReport.entrySet())
            {
                // Each entry becomes one line, for example "[STACK_TRACE]=..."; a value that
                // contains newlines spans several lines. The map is a HashMap, so fields come out
                // in no fixed order.
                out.append("[" + entry.getKey() + "]=" + entry.getValue() + "\n");
            }
            out.flush();
        }
        catch (IOException e)
        {
            // A write failure is only logged; that report is lost, and the writer is kept for
            // later reports.
            Log.e("TAG", "IO ERROR", e);
        }
    }
}
