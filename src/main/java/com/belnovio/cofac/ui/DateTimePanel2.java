/*
 * The date picker holds the day and the masked text field holds the time of day. getDateTime reads
 * both and joins them through a Calendar in the default time zone, and setDateTime splits a value
 * back into the two. The LocalDateTime overloads convert through the system default zone, so they
 * round-trip with the Date ones.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.ui.dates.DatePickerField;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * A date and a time of day in one field: a date picker and a time field (hh:mm:ss) beside it.
 * Without a date the value is null; without a time the day starts at 00:00:00.
 */
public class DateTimePanel2 extends JPanel {

	private final DatePickerField datePicker;
	private final JFormattedTextField timeField;

	public DateTimePanel2() {
		super(new BorderLayout(3, 0));
		datePicker = new DatePickerField();
		timeField = new JFormattedTextField();
		try {
			// The mask allows only digits in the three pairs and keeps the colons fixed. The '0'
			// placeholder fills untyped positions, so a partly typed time still reads as digits
			// rather than spaces.
			MaskFormatter formatter = new MaskFormatter("##:##:##");
			formatter.setPlaceholderCharacter('0');
			timeField.setFormatterFactory(new DefaultFormatterFactory(formatter));
		} catch (ParseException e) {
			// The mask text is fixed, so a ParseException could only come from it; it is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
		timeField.setColumns(6);
		// Starting at midnight gives getDateTime three numeric parts before anything is typed.
		timeField.setText("00:00:00");
		setOpaque(false);
		add(datePicker, BorderLayout.CENTER);
		add(timeField, BorderLayout.EAST);
	}

	public DatePickerField getDatePicker() {
		return datePicker;
	}

	public JFormattedTextField getTimeField() {
		return timeField;
	}

	public void setDateTime(Date dateTime) {
		datePicker.setDate(dateTime);
		// Only the time of day goes into the field, in 24-hour form such as "14:05:09"; the picker
		// keeps the date part.
		timeField.setText(dateTime == null ? "00:00:00" : new SimpleDateFormat("HH:mm:ss").format(dateTime));
	}

	public void setDateTime(LocalDateTime dateTime) {
		setDateTime(dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
	}

	/**
	 * The date joined with the time of the time field; an hour, minute or second out of range
	 * throws.
	 */
	public Date getDateTime() {
		Date date = datePicker.getDate();
		if (date == null) {
			return null;
		}
		// "08:30:00" splits into "08", "30" and "00". The mask allows exactly two digits per part,
		// so each value is 0 to 99 and only the upper bounds need a check.
		String[] parts = timeField.getText().split(":");
		int hour = Integer.parseInt(parts[0].trim());
		int minute = Integer.parseInt(parts[1].trim());
		int second = Integer.parseInt(parts[2].trim());
		if (hour > 23 || minute > 59 || second > 59) {
			throw new RuntimeException("La hora es inválida: " + timeField.getText());
		}
		// The picker's date supplies year, month and day. The fields set below replace its whole
		// time, milliseconds included, so the result is exactly the typed second.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public LocalDateTime getLocalDateTime() {
		Date dateTime = getDateTime();
		return dateTime == null ? null : LocalDateTime.ofInstant(dateTime.toInstant(), ZoneId.systemDefault());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel.setEnabled does not reach children, so the picker and the time field are switched
		// explicitly.
		super.setEnabled(enabled);
		datePicker.setEnabled(enabled);
		timeField.setEnabled(enabled);
	}
}
