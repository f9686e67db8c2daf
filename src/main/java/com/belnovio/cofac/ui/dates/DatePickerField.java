/*
 * Adds LocalDate access to JXDatePicker, which holds a java.util.Date. Each conversion goes
 * through LocalDateUtils. The display format is FormatUtils.SimpleDateFormat unless a format is
 * passed to the constructor.
 */
package com.belnovio.cofac.ui.dates;

import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Selector de fecha; el valor del campo es del tipo LocalDate.
 */
public class DatePickerField extends JXDatePicker {

	public DatePickerField() {
		super();
		setFormats(new DateFormat[] { FormatUtils.SimpleDateFormat });
	}

	public DatePickerField(LocalDate date) {
		super(LocalDateUtils.fromLocalDate(date));
		setFormats(new DateFormat[] { FormatUtils.SimpleDateFormat });
	}

	public DatePickerField(SimpleDateFormat dateFormat, LocalDate date) {
		super(LocalDateUtils.fromLocalDate(date));
		// The given format replaces the default, and it is the only format used to display and
		// parse the date.
		setFormats(new DateFormat[] { dateFormat });
	}

	/**
	 * An empty picker has a null Date, and that comes back as null instead of being converted.
	 */
	public LocalDate getLocalDate() {
		Date date = getDate();
		return date == null ? null : LocalDateUtils.toLocalDate(date);
	}

	/**
	 * A null date clears the picker without calling the converter.
	 */
	public void setLocalDate(LocalDate date) {
		setDate(date == null ? null : LocalDateUtils.fromLocalDate(date));
	}
}
