/*
 * Modal form for choosing the expiry date of a product being returned, either from a list of known
 * dates or by typing one into a masked field. The constructor stores the inputs, and createContent
 * puts one radio button per known date plus one for the typed field into a single group.
 * showSelector displays the form, getSelectedDate turns the chosen radio into a date, and
 * onConfirm uses that to block acceptance when no date can be read.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

public class ExpiryDateDialog extends FormDialog implements ActionListener {

    String productName;
    BigDecimal amountToReturn;
    LocalDate currentExpiry;
    List<LocalDate> expiryDates;

    JTextField productField;
    BigDecimalTextField returnAmountField;
    ButtonGroup radioGroup;
    JRadioButton customDateRadio;
    JFormattedTextField dateField;
    /**
     * Each entry holds a known date, its radio button and its read-only display field, so the
     * selected radio can be mapped back to its date.
     */
    List<Triple<LocalDate, JRadioButton, JTextField>> dateOptions;

    public ExpiryDateDialog(Window owner, String productName, BigDecimal toReturn, LocalDate currentExpiry, List<LocalDate> expiryDates) {
        super(owner);
        this.productName = productName;
        this.amountToReturn = toReturn;
        this.currentExpiry = currentExpiry;
        this.expiryDates = expiryDates;

        setTitle("Selector de Caducidad");
        setFormTitle("Escriba o Seleccione una Caducidad");
        setFormDescription("Los campos con (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        //Controles
        productField = GuiUtils.createTextField();
        returnAmountField = GuiUtils.createBigDecimal();

        JRadioButton selected = null;
        radioGroup = new ButtonGroup();
        radioGroup.add(customDateRadio = GuiUtils.createRadioButton(""));
        dateField = new JFormattedTextField();
        try {
            // The mask accepts only digits in the day, month and year positions. Unfilled
            // positions show as underscores, which later makes parsing fail instead of yielding a
            // partial date.
            MaskFormatter maskFormatter = new MaskFormatter("##/##/####");
            maskFormatter.setPlaceholderCharacter('_');
            dateField.setFormatterFactory(new DefaultFormatterFactory(maskFormatter));
        } catch (ParseException e) {
            // MaskFormatter throws ParseException only for a malformed mask, so with this fixed
            // mask the rethrow is not expected to run.
            throw new RuntimeException(e);
        }
        dateOptions = new ArrayList<>();

        JPanel panel = new JPanel(new MigLayout("insets 15", "[]10[]5[400!]"));
        panel.add(GuiUtils.createSimpleLabel("Producto"), "al r");
        panel.add(GuiUtils.setReadOnly(productField), "skip 1, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("A Devolver"), "al r");
        panel.add(GuiUtils.setReadOnly(returnAmountField), "skip 1, w 120!, wrap");

        panel.add(GuiUtils.createBoldLabel("Caducidad (*)"), "al r");
        panel.add(customDateRadio);
        // With no known dates, the 15-pixel gap goes after the typed-date row to separate it from
        // the buttons; otherwise it goes after the last known date.
        panel.add(dateField, "w 120!, wrap" + (expiryDates.size() == 0 ? " 15" : ""));

        for (LocalDate options : expiryDates) {
            Triple<LocalDate, JRadioButton, JTextField> record = Triple.of(options, GuiUtils.createRadioButton(""), GuiUtils.createTextField());
            radioGroup.add(record.getMiddle());

            record.getRight().setText(options.format(LocalDateUtils.SimpleDateFormat));
            record.getRight().setEditable(false);
            dateOptions.add(record);

            panel.add(record.getMiddle(), "skip 1");
            // The gap test compares by identity with the last list element, so the trailing space
            // lands only on that element's row.
            panel.add(record.getRight(), "w 120!, wrap" + (options == expiryDates.get(expiryDates.size() - 1) ? " 15" : ""));

            // If the current expiry equals a known date, that radio is preselected below and the
            // typed field is disabled. Otherwise the typed-date radio is preselected and its field
            // is prefilled with the current expiry, or left empty when there is none.
            if (currentExpiry != null && currentExpiry.equals(options)) selected = record.getMiddle();
        }

        panel.add(createAcceptCancelPanel(), "span, al c");

        productField.setText(productName);
        returnAmountField.setValue(amountToReturn);

        if (selected == null) {
            dateField.setValue(currentExpiry != null ? LocalDateUtils.SimpleDateFormat.format(currentExpiry) : null);
            customDateRadio.setSelected(true);
        } else {
            dateField.setEnabled(false);
            selected.setSelected(true);
        }

        customDateRadio.addActionListener(this);
        dateOptions.forEach(r -> r.getMiddle().addActionListener(this));

        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every radio in the group reports here. Only the typed-date radio enables the text field,
        // so choosing a listed date greys the field out and choosing the typed date enables it
        // again.
        JRadioButton selected = (JRadioButton) e.getSource();
        dateField.setEnabled(selected == customDateRadio);
    }

    public boolean showSelector() {
        // The form is built first because dateField and the radio buttons are only created in
        // createContent.
        buildLayout();
        dateField.requestFocus();
        return showDialog();
    }

    public LocalDate getSelectedDate() {
        // A listed date is returned when its radio is selected. If the typed-date radio is
        // selected, or no listed radio is, the typed text is parsed instead.
        if (!customDateRadio.isSelected()) {
            for (Triple<LocalDate, JRadioButton, JTextField> options : dateOptions) {
                if (options.getMiddle().isSelected()) return options.getLeft();
            }
        }

        try {
            // An empty field gives a null value, which trimToEmpty turns into an empty string.
            // That string, or text still holding underscore placeholders, fails to parse, so the
            // method returns null instead of throwing.
            String value = StringUtils.trimToEmpty((String) dateField.getValue());
            return LocalDate.parse(value, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    @Override
    protected void onConfirm() {
        // Throwing here stops the dialog from confirming when neither a listed date nor a valid
        // typed date is available.
        if (getSelectedDate() == null) {
            throw new RuntimeException("La fecha de caducidad es inváida");
        }
    }
}
