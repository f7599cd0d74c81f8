/*
 * Shows a TimePicker filled from the inherited timeMillis, in the device's 12- or 24-hour style,
 * and reports to the target fragment through onActivityResult. OK merges the picked hour and
 * minute into timeMillis and sends the result in the timemillis extra. Cancel sends the activity's
 * own intent, and reset returns the picker to timeMillis without closing. The picker is set in
 * onCreateView, and the listeners depend on it.
 */
package app.events.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import res.LayoutRes;
import res.ViewIds;

/**
 * The date picker's twin for the time of day: it replaces hour and minute of the time in
 * milliseconds and keeps the date. The title, the saved state and the result codes (0 for OK, 1
 * for cancel) are those of DatePickerDialogFragment.
 */
public class TimePickerDialogFragment extends DatePickerDialogFragment {
    private TimePicker timePicker;

    /**
     * Reads the hour and minute of timeMillis in the default time zone, dropping the seconds; a
     * value at 14:37:52 sets the picker to 14 and 37.
     */
    private void updateTimePicker() {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(timeMillis);
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutRes.timePickerDialog, container, false);
        timePicker = (TimePicker) v.findViewById(ViewIds.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        updateTimePicker();
        v.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel passes the host activity's intent with code 1 rather than building one,
                // so it carries no value set by this dialog.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, getActivity().getIntent());
                dismiss();
            }
        });
        v.findViewById(ViewIds.okButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing focus first commits a value still being typed in the picker's field
                // before getHour and getMinute are read.
                timePicker.clearFocus();
                Intent retVal = new Intent();
                retVal.setPackage("de.selvavel.mgmt.android.ui");
                Calendar c = new GregorianCalendar();
                c.setTimeInMillis(timeMillis);
                // Only the time of day is replaced, to the minute; the date in timeMillis is kept.
                c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                c.set(Calendar.MINUTE, timePicker.getMinute());
                // With seconds and milliseconds zeroed, the result falls exactly on the minute.
                // For example, 14:37:52.123 on a given day, picked as 9:05, becomes 09:05:00.000
                // on that same day.
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                retVal.putExtra("timemillis", c.getTimeInMillis());
                getTargetFragment().onActivityResult(getTargetRequestCode(), 0, retVal);
                dismiss();
            }
        });
        v.findViewById(ViewIds.resetButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset only reverts the picker: nothing is sent and the dialog stays open.
                updateTimePicker();
            }
        });

        return v;
    }
}
