/*
 * Shows a date dialog that starts on the current day. The chosen date goes back to the hosting
 * activity by a cast. The dialog only works when shown from a ReservationActivity.
 */
package com.brirovio.apps.foodz.Reservation;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.brirovio.apps.foodz.ReservationActivity;

import java.util.Calendar;

/**
 * Date picker of the reservation screen, opened on today; hands the chosen date (month 1-12) to
 * ReservationActivity.DisplayNewDate.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public DatePickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, and DatePickerDialog expects the same 0-based month.
        return new DatePickerDialog(getActivity(), this, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The month is passed on as 1 to 12, so March arrives as 2 and is handed over as 3. The cast
     * requires a ReservationActivity host.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        ((ReservationActivity) getActivity()).DisplayNewDate(year, month + 1, dayOfMonth);
    }
}
