/*
 * Edits a date as mask text. The mask built from the pattern limits typing to digits laid out as
 * the pattern is, and the committed value is that text, which getDate parses with a non-lenient
 * SimpleDateFormat. setDate and setLocalDate format dates back into text under a flag, so only
 * edits by the user reach the single user input listener. LocalDate conversions go through the
 * system default time zone.
 */
package com.belnovio.common.swing.components;

import com.belnovio.common.swing.action.UserInputListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * Text field for a date typed through a mask built from its format ("dd/MM/yyyy" by default
 * gives "##/##/####"). The date is null while the field is empty or does not hold a valid date.
 * The user input listener is told each time the user completes a date.
 */
public class DateField extends JFormattedTextField {

    private final SimpleDateFormat format;
    private UserInputListener userInputListener;
    private boolean settingValue;

    public DateField() {
        this("dd/MM/yyyy");
    }

    public DateField(String pattern) {
        format = new SimpleDateFormat(pattern);
        // Non-lenient parsing makes impossible text, such as day 31 in a 30-day month, fail
        // instead of rolling over into the next month.
        format.setLenient(false);
        try {
            // Each pattern letter becomes a digit slot and the separators stay as literals. A mask
            // that MaskFormatter rejects ends as an IllegalArgumentException.
            MaskFormatter mask = new MaskFormatter(pattern.replaceAll("[A-Za-z]", "#"));
            mask.setPlaceholderCharacter('_');
            // A partly filled mask still holds placeholders and is not valid, so the value, and
            // with it the listener call, changes only once every slot holds a digit.
            mask.setCommitsOnValidEdit(true);
            setFormatterFactory(new DefaultFormatterFactory(mask));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Formato de fecha no válido: " + pattern, e);
        }
        addPropertyChangeListener("value", e -> {
            if (!settingValue && userInputListener != null) {
                userInputListener.update(this);
            }
        });
    }

    public Date getDate() {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        try {
            return format.parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }

    public void setDate(Date date) {
        settingValue = true;
        try {
            // The value is stored as formatted text, the same form the mask commits, so getDate
            // parses both alike.
            setValue(date == null ? null : format.format(date));
        } finally {
            settingValue = false;
        }
    }

    public LocalDate getLocalDate() {
        Date date = getDate();
        // Conversion uses the system default zone, as setLocalDate does, so a date survives a
        // round trip unchanged.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public void setLocalDate(LocalDate date) {
        // The date is taken at midnight at the start of that day in the default zone.
        setDate(date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * There is only one listener: a new one replaces the last, and null turns notification off.
     */
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }
}
