/*
 * Shows a time picker preset to the given hour and minute, titled as the start or end field, and
 * passes the chosen time to a callback set with setCallbacks when OK is pressed. Callbacks are
 * never taken from the host activity, so a dialog restored from saved state has none and closes
 * itself in onCreate.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;

public class TimePickerDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {
	private TimePicker timePicker;
	private TimePickerCallbacks callbacks;

	public static TimePickerDialog newInstance(int selectedField,int hour,int minute) {
		TimePickerDialog dialog = new TimePickerDialog();
		Bundle args = new Bundle();
		args.putInt("selectedField",selectedField);
		args.putInt("hour", hour);
		args.putInt("minute", minute);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callbacks live only in a field set by setCallbacks, so a recreated instance has none;
		// dismissing it avoids an OK button that could report to nothing.
		if(savedInstanceState != null && this.callbacks == null) {
			dismiss();
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int selectedField = getArguments().getInt("selectedField");
		int hour = getArguments().getInt("hour");
		int minute = getArguments().getInt("minute");
		
		LayoutInflater inflater = LayoutInflater.from(new android.support.v7.view.ContextThemeWrapper(getContext(),R.style.AppTheme));
		View v = inflater.inflate(R.layout.dialog_timepicker, null);
		
		this.timePicker = (TimePicker) v.findViewById(R.id.tp_timepicker);
		// Whether the picker shows 12- or 24-hour time follows the device's time format setting.
		this.timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		this.timePicker.setCurrentHour(hour);
		this.timePicker.setCurrentMinute(minute);
		
		// selectedField 0 picks the start heading, and any other value picks the end heading.
		int headingResId = selectedField == 0 ? R.string.dialog_timepicker_start_date_heading : R.string.dialog_timepicker_end_date_heading;
		
		return new MaterialDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getContext(),R.style.AppTheme))
			.title(headingResId)
			.customView(v,false)
			.negativeText(R.string.dialog_cancel)
			.positiveText(R.string.dialog_ok)
			.onPositive(this)
			.build();
	}

	public void setCallbacks(TimePickerCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		// Clearing focus first lets a value still being typed into the picker take effect before
		// the hour and minute are read.
		this.timePicker.clearFocus();
		this.callbacks.onTimeSet(this.timePicker.getCurrentHour(),this.timePicker.getCurrentMinute());
		dismiss();
	}
	
	public interface TimePickerCallbacks {
		public void onTimeSet(int hour, int minute);
	}
}
