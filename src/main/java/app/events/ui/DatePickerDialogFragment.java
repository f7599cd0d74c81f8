/*
 * Shows a date picker in a dialog and reports the chosen date to the fragment set as its target,
 * through that fragment's onActivityResult with the target request code. onCreate reads the start
 * time and an optional title resource id from the arguments. onCreateDialog then applies the
 * title, and onCreateView fills the picker from the start time. OK sends result code 0 with the
 * new time, cancel sends code 1, and reset puts the picker back to the start date.
 */
package app.events.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import res.LayoutRes;
import res.ViewIds;

public class DatePickerDialogFragment extends DialogFragment {
    /**
     * -1 means no title was given; a value above 0 is used as a string resource id, and 0 or below
     * gives a dialog without a title bar.
     */
    int titleResId = -1;
    long timeMillis = 0L;

    private DatePicker datePicker;

    /**
     * Calendar and DatePicker both count months from zero, so the fields pass across unchanged.
     */
    private void updateDatePicker() {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(timeMillis);
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the title is saved; timeMillis comes back because onCreate reads it again from the
        // arguments.
        outState.putInt("titlekey", titleResId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        if (savedInstanceState != null && titleResId == -1) {
            titleResId = savedInstanceState.getInt("titlekey", -1);
        }
        if (titleResId > 0)
            result.setTitle(titleResId);
        else {
            // requestFeature must run before the dialog's content is set, and onCreateDialog runs
            // before that happens.
            result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("timemillis"))
                timeMillis = args.getLong("timemillis");
            if (args.containsKey("titlekey"))
                titleResId = args.getInt("titlekey");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutRes.datePickerDialog, container, false);
        datePicker = (DatePicker) v.findViewById(ViewIds.datePicker);
        updateDatePicker();
        v.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // result code 1 reports a cancel to the target fragment
                DatePickerDialogFragment.this.getTargetFragment().onActivityResult(getTargetRequestCode(), 1, getActivity().getIntent());
                dismiss();

            }
        });
        v.findViewById(ViewIds.okButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing focus first lets a picker field still being edited commit its value
                // before the getters are read.
                datePicker.clearFocus();
                Intent data = new Intent();
                data.setPackage("de.selvavel.mgmt.android.ui");
                Calendar c = new GregorianCalendar();
                c.setTimeInMillis(timeMillis);
                // Only year, month and day change, so the time of day from timeMillis is kept:
                // 14:30 on 3 March with 10 April picked gives 14:30 on 10 April.
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                data.putExtra("timemillis", c.getTimeInMillis());
                // result code 0 hands the picked date to the target fragment
                getTargetFragment().onActivityResult(getTargetRequestCode(), 0, data);
                dismiss();

            }
        });
        v.findViewById(ViewIds.resetButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset goes back to timeMillis, which the OK handler never changes.
                updateDatePicker();
            }
        });

        return v;
    }
}
