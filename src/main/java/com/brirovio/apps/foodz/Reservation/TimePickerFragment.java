/*
 * Shows a time dialog that starts on the current hour and minute. The clock style follows the
 * device's 24-hour setting. The result goes to the hosting ReservationActivity by a cast.
 */
package com.brirovio.apps.foodz.Reservation;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.brirovio.apps.foodz.ReservationActivity;

import java.util.Calendar;

/**
 * Time picker of the reservation screen, opened on the current time; hands the chosen time to
 * ReservationActivity.DisplayNewTime.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public TimePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        // The last argument only changes how the dialog displays time; the values it returns are
        // the same either way.
        return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * hourOfDay is always 0 to 23, even in 12-hour display, so 9 PM arrives as 21. The cast
     * requires a ReservationActivity host.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((ReservationActivity) getActivity()).DisplayNewTime(hourOfDay, minute);
    }
}
