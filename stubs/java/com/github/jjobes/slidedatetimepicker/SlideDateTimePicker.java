/*
 * Stand-in for com.github.jjobes:slidedatetimepicker's SlideDateTimePicker (the library is not
 * served), written from the app's calls (PWDateTimePickerPreference): a Builder taking the
 * framework FragmentManager, the listener, the initial, minimum and maximum dates and the dialog
 * title and message; show() and setListener(). show() puts up a date dialog and then a time dialog
 * (device time zone) and hands the chosen date, kept within the minimum and maximum, to the
 * listener; cancelling either dialog tells the listener onDateTimeCancel().
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    private final FragmentManager mFragmentManager;
    private SlideDateTimeListener mListener;
    private Date mInitialDate;
    private Date mMinDate;
    private Date mMaxDate;
    private String mTitle;
    private String mMessage;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setListener(SlideDateTimeListener listener) {
        mListener = listener;
    }

    /**
     * Unlike the library, which shows one dialog with date and time tabs, this stub shows a
     * framework date dialog and then a separate time dialog.
     */
    public void show() {
        PickerDialogFragment fragment = new PickerDialogFragment();
        fragment.mPicker = this;
        fragment.setRetainInstance(true); // keeps the picker across a configuration change
        fragment.show(mFragmentManager, "SlideDateTimePicker");
    }

    private void dateTimeSet(Calendar chosen) {
        long ms = chosen.getTimeInMillis();
        if (mMinDate != null) ms = Math.max(ms, mMinDate.getTime());
        if (mMaxDate != null) ms = Math.min(ms, mMaxDate.getTime());
        if (mListener != null) mListener.onDateTimeSet(new Date(ms));
    }

    private void cancelled() {
        if (mListener != null) mListener.onDateTimeCancel();
    }

    public static class Builder {
        private final SlideDateTimePicker mPicker;

        /**
         * The library's Builder takes the support library's FragmentManager; this stub takes the
         * framework android.app.FragmentManager instead.
         */
        public Builder(FragmentManager fragmentManager) {
            mPicker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) { mPicker.mListener = listener; return this; }

        public Builder setInitialDate(Date date) { mPicker.mInitialDate = date; return this; }

        public Builder setMinDate(Date date) { mPicker.mMinDate = date; return this; }

        public Builder setMaxDate(Date date) { mPicker.mMaxDate = date; return this; }

        public Builder setDialogTitle(String title) { mPicker.mTitle = title; return this; }

        public Builder setDialogMessage(String message) { mPicker.mMessage = message; return this; }

        public SlideDateTimePicker build() { return mPicker; }
    }

    /** Hosts the date dialog; the time dialog follows once a date is set. */
    public static class PickerDialogFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        SlideDateTimePicker mPicker;
        private final Calendar mChosen = Calendar.getInstance();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mPicker.mInitialDate != null) mChosen.setTime(mPicker.mInitialDate);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, mChosen.get(Calendar.YEAR),
                    mChosen.get(Calendar.MONTH), mChosen.get(Calendar.DAY_OF_MONTH));
            if (mPicker.mMinDate != null) dialog.getDatePicker().setMinDate(mPicker.mMinDate.getTime());
            if (mPicker.mMaxDate != null) dialog.getDatePicker().setMaxDate(mPicker.mMaxDate.getTime());
            titleAndMessage(dialog);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            mPicker.cancelled();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            mChosen.set(year, month, dayOfMonth);
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, mChosen.get(Calendar.HOUR_OF_DAY),
                    mChosen.get(Calendar.MINUTE), true);
            dialog.setOnCancelListener(d -> mPicker.cancelled());
            titleAndMessage(dialog);
            dialog.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mChosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mChosen.set(Calendar.MINUTE, minute);
            mChosen.set(Calendar.SECOND, 0);
            mPicker.dateTimeSet(mChosen);
        }

        private void titleAndMessage(AlertDialog dialog) {
            if (mPicker.mTitle != null) dialog.setTitle(mPicker.mTitle);
            if (mPicker.mMessage != null) dialog.setMessage(mPicker.mMessage);
        }
    }
}
