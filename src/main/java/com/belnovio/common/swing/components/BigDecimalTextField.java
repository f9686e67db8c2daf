/*
 * Edits a BigDecimal through a custom DefaultFormatter. stringToValue checks each edit against a
 * pattern built from precision, fractionDigits and sign, and valueToString renders the value with
 * the given NumberFormat. Because invalid edits are refused and valid ones commit at once, the
 * value property changes on every accepted keystroke. A property listener turns those changes into
 * user input notifications, and setValue raises a flag so that values set from code are not
 * reported.
 */
package com.belnovio.common.swing.components;

import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.util.FormatUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DefaultFormatter;

/**
 * Text field for an amount. Its value is a BigDecimal (null while empty), shown with the given
 * format. Typing accepts at most precision digits before the point and fractionDigits after it,
 * and a minus sign only when the field is signed; each valid keystroke updates the value and
 * tells the user input listeners.
 */
public class BigDecimalTextField extends JFormattedTextField {

    private final List<UserInputListener> userInputListeners = new ArrayList<>();
    /**
     * True only while setValue runs, which marks a value change as coming from code.
     */
    private boolean settingValue;

    public BigDecimalTextField() {
        this(FormatUtils.MillionFormat, null);
    }

    /**
     * A signed field that takes as many decimals as the format shows.
     */
    public BigDecimalTextField(NumberFormat format, BigDecimal value) {
        // With -1 the integer part has no limit; a format showing at most 2 fraction digits lets 2
        // decimals be typed.
        this(-1, format.getMaximumFractionDigits(), true, BigDecimal.class, format);
        setValue(value);
    }

    /**
     * @param precision digits before the point, or -1 for no limit
     * @param fractionDigits digits after the point
     * @param signed whether negative amounts can be typed
     * @param valueClass class of the value (BigDecimal)
     * @param format format that shows the value
     */
    public BigDecimalTextField(int precision, int fractionDigits, boolean signed, Class<?> valueClass,
            NumberFormat format) {
        // For example, precision 3, fractionDigits 2 and signed build -?\d{0,3}(\.\d{0,2})?, which
        // accepts "-12.5" and "" but not "1234".
        String integerDigits = precision < 0 ? "*" : "{0," + precision + "}";
        Pattern typed = Pattern.compile((signed ? "-?" : "") + "\\d" + integerDigits
                + (fractionDigits > 0 ? "(\\.\\d{0," + fractionDigits + "})?" : ""));
        // Grouping separators are removed before matching, so a displayed "1,234.50" parses again
        // as 1234.50. Formats other than DecimalFormat use a comma.
        char grouping = format instanceof DecimalFormat
                ? ((DecimalFormat) format).getDecimalFormatSymbols().getGroupingSeparator() : ',';
        DefaultFormatter formatter = new DefaultFormatter() {
            @Override
            public Object stringToValue(String text) throws ParseException {
                String plain = text == null ? "" : text.trim().replace(String.valueOf(grouping), "");
                if (!typed.matcher(plain).matches()) {
                    throw new ParseException(text, 0);
                }
                // Partial input with no digits ("", "-", ".", "-.") matches the pattern and gives
                // a null value instead of a parse error, so the user can begin by typing a sign or
                // a point.
                return plain.replace("-", "").replace(".", "").isEmpty() ? null : new BigDecimal(plain);
            }

            @Override
            public String valueToString(Object value) throws ParseException {
                // A null value shows as an empty field.
                return value == null ? "" : format.format(value);
            }
        };
        formatter.setValueClass(valueClass);
        formatter.setOverwriteMode(false);
        // Refusing invalid edits keeps the previous text when a keystroke would break the pattern.
        // Committing on valid edits sets the value on each accepted keystroke, which is what
        // drives the user input listeners.
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        setFormatterFactory(new DefaultFormatterFactory(formatter));
        addPropertyChangeListener("value", e -> {
            if (!settingValue) {
                // The listeners are copied first, so a listener can remove itself during update.
                for (UserInputListener listener : new ArrayList<>(userInputListeners)) {
                    listener.update(this);
                }
            }
        });
    }

    @Override
    public BigDecimal getValue() {
        // Values passed to setValue must be BigDecimal or null, as this cast expects; the
        // formatter itself only produces those.
        return (BigDecimal) super.getValue();
    }

    @Override
    public void setValue(Object value) {
        // The flag is cleared in finally, so an exception in super.setValue cannot leave later
        // typing unreported.
        settingValue = true;
        try {
            super.setValue(value);
        } finally {
            settingValue = false;
        }
    }

    public void addUserInputListener(UserInputListener listener) {
        userInputListeners.add(listener);
    }

    public void removeUserInputListener(UserInputListener listener) {
        userInputListeners.remove(listener);
    }
}
