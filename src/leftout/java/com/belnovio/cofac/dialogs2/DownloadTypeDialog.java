/*
 * Collects a filter for downloading CFDI documents in one of three modes chosen by radio buttons:
 * a whole month, a date range with optional times, or a list of UUIDs. updateEnabledStates enables
 * only the controls of the active mode. validateInput checks range and UUID input. The getters
 * turn the current control values into dates, an RFC, a complement type or a UUID list.
 * getStartDate and getEndDate throw in UUID mode, so callers check isDateFilterActive first.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.shared.catalogs.sat.ComplementTypeCatalog;

import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class DownloadTypeDialog extends BaseDialog {

    JComboBox yearComboBox;
    JComboBox monthComboBox;
    JTextField rfcReceptorField;
    JComboBox complementTypeComboBox;
    JXDatePicker fromDatePicker;
    JXDatePicker toDatePicker;
    JCheckBox timeCheckBox;
    JComboBox fromHourComboBox;
    JComboBox fromMinuteComboBox;
    JComboBox fromSecondComboBox;
    JComboBox toHourComboBox;
    JComboBox toMinuteComboBox;
    JComboBox toSecondComboBox;
    JTextArea uuidTextArea;
    ButtonGroup modeGroup;
    JRadioButton monthRadio;
    JRadioButton rangeRadio;
    JRadioButton uuidRadio;

    public DownloadTypeDialog(Window main) {
        super(main);
        setTitle("Seleccionar Tipo de Descarga");
        setHeader("Seleccionar Tipo de Descarga");
        setSubtitle("Indique la información para la descarga de CFDI's del SAT");
    }

    @Override
    protected JComponent buildPanel() {
        yearComboBox = GuiUtils.createAutocompletionComboBox();
        monthComboBox = GuiUtils.createAutocompletionComboBox();
        rfcReceptorField = GuiUtils.createTextField();

        complementTypeComboBox = GuiUtils.createAutocompletionComboBox();

        fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());

        timeCheckBox = GuiUtils.createCheckBox("Tiempo");

        fromHourComboBox = GuiUtils.createComboBox();
        fromMinuteComboBox = GuiUtils.createComboBox();
        fromSecondComboBox = GuiUtils.createComboBox();

        toHourComboBox = GuiUtils.createComboBox();
        toMinuteComboBox = GuiUtils.createComboBox();
        toSecondComboBox = GuiUtils.createComboBox();

        uuidTextArea = GuiUtils.createTextArea();
        uuidTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        modeGroup = new ButtonGroup();
        monthRadio = GuiUtils.createRadioButton("Buscar por todo un mes");
        rangeRadio = GuiUtils.createRadioButton("Buscar por rango de fechas");
        uuidRadio = GuiUtils.createRadioButton("Buscar por listado de UUID's (uno por cada línea)");

        Date dt = new Date();
        Calendar trans = DateUtils.getCalendar();
        trans.setTime(dt);
        int year = trans.get(Calendar.YEAR);
        // Years run from 2014 to the current year; items are boxed Integers, which getStartDate
        // reads through Number.
        for (int i = 2014; i <= year; i++) {
            yearComboBox.addItem(i);
        }
        yearComboBox.setSelectedItem(year);

        MonthNames.fillMonths(monthComboBox);
        // Calendar.MONTH is zero-based, so this index preselects the current month provided
        // fillMonths adds twelve months in order starting with January.
        monthComboBox.setSelectedIndex(trans.get(Calendar.MONTH));

        ComplementTypeCatalog.load(complementTypeComboBox);

        // Each NamedObject carries its number as id and a two-digit label, and the same instance
        // feeds both the from and the to combo.
        for (int i = 0; i < 24; i++) {
            NamedObject no = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
            fromHourComboBox.addItem(no);
            toHourComboBox.addItem(no);
        }
        for (int i = 0; i < 60; i++) {
            NamedObject no = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
            fromMinuteComboBox.addItem(no);
            fromSecondComboBox.addItem(no);
            toMinuteComboBox.addItem(no);
            toSecondComboBox.addItem(no);
        }
        // Defaults cover the whole day, from 00:00:00 to 23:59:59, the last item in each combo.
        fromHourComboBox.setSelectedIndex(0);
        fromMinuteComboBox.setSelectedIndex(0);
        fromSecondComboBox.setSelectedIndex(0);
        toHourComboBox.setSelectedIndex(toHourComboBox.getItemCount() - 1);
        toMinuteComboBox.setSelectedIndex(toMinuteComboBox.getItemCount() - 1);
        toSecondComboBox.setSelectedIndex(toSecondComboBox.getItemCount() - 1);

        GuiUtils.makeAutocompletionComboBox(fromHourComboBox);
        GuiUtils.makeAutocompletionComboBox(fromMinuteComboBox);
        GuiUtils.makeAutocompletionComboBox(fromSecondComboBox);
        GuiUtils.makeAutocompletionComboBox(toHourComboBox);
        GuiUtils.makeAutocompletionComboBox(toMinuteComboBox);
        GuiUtils.makeAutocompletionComboBox(toSecondComboBox);

        // Month mode is the initial mode, and the group keeps the three radios mutually exclusive.
        monthRadio.setSelected(true);
        modeGroup.add(monthRadio);
        modeGroup.add(rangeRadio);
        modeGroup.add(uuidRadio);

        // Eight columns: a label column and three fixed 40-wide time columns for the start side, a
        // 10 gap, then the same for the end side.
        JPanel pnl = new JPanel(new MigLayout("insets 10", "[]3[40!]2[40!]2[40!] 10 []3[40!]2[40!]2[40!]"));
        pnl.add(monthRadio, "span, wrap 5");
        pnl.add(GuiUtils.createSimpleLabel("Año"), "al r");
        pnl.add(yearComboBox, "span 3, growx");
        pnl.add(GuiUtils.createSimpleLabel("Mes"), "al r");
        pnl.add(monthComboBox, "span 3, growx, wrap 15");
        pnl.add(rangeRadio, "span, wrap 5");
        pnl.add(GuiUtils.createSimpleLabel("Desde"), "al r");
        pnl.add(fromDatePicker, "span 3, growx");
        pnl.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
        pnl.add(toDatePicker, "span 3, growx, wrap 5");
        pnl.add(timeCheckBox);
        pnl.add(fromHourComboBox, "w 40!");
        pnl.add(fromMinuteComboBox, "w 40!");
        pnl.add(fromSecondComboBox, "w 40!");
        // skip 1 leaves the end-side label column empty so the end time lines up under the Hasta
        // date picker.
        pnl.add(toHourComboBox, "skip 1, w 40!");
        pnl.add(toMinuteComboBox, "w 40!");
        pnl.add(toSecondComboBox, "w 40!, wrap 15");
        pnl.add(GuiUtils.createSimpleLabel("RFC Receptor"), "span 2, al r");
        pnl.add(rfcReceptorField, "span 4, growx, wrap");
        pnl.add(GuiUtils.createSimpleLabel("Con el tipo de Complemento"), "span, wrap 5");
        pnl.add(complementTypeComboBox, "span, growx, wrap 15");
        pnl.add(uuidRadio, "span, wrap 5");
        pnl.add(new JScrollPane(uuidTextArea), "span, h 60!, grow, wrap 15");
        pnl.add(buildButtons(), "span, al c");

        ActionDelegateListener adl = new ActionDelegateListener(this);
        monthRadio.addActionListener(adl);
        rangeRadio.addActionListener(adl);
        uuidRadio.addActionListener(adl);
        timeCheckBox.addActionListener(new ButtonActionListener(this));
        uuidTextArea.addKeyListener(new UuidKeyListener(this));
        // Runs once at build time so the controls match the preselected month mode before any
        // listener fires.
        updateEnabledStates();
        return pnl;
    }

    /**
     * Disables every filter control first and then enables only those of the selected mode, so a
     * mode switch never leaves another mode's controls active. In range mode the time combos also
     * follow the checkbox, and in UUID mode only the text area is editable.
     */
    final void updateEnabledStates() {
        yearComboBox.setEnabled(false);
        monthComboBox.setEnabled(false);
        rfcReceptorField.setEnabled(false);
        complementTypeComboBox.setEnabled(false);
        fromDatePicker.setEnabled(false);
        toDatePicker.setEnabled(false);
        timeCheckBox.setEnabled(false);
        fromHourComboBox.setEnabled(false);
        fromMinuteComboBox.setEnabled(false);
        fromSecondComboBox.setEnabled(false);
        toHourComboBox.setEnabled(false);
        toMinuteComboBox.setEnabled(false);
        toSecondComboBox.setEnabled(false);
        uuidTextArea.setEnabled(false);
        if (monthRadio.isSelected()) {
            yearComboBox.setEnabled(true);
            monthComboBox.setEnabled(true);
            rfcReceptorField.setEnabled(true);
            complementTypeComboBox.setEnabled(true);
        } else if (rangeRadio.isSelected()) {
            fromDatePicker.setEnabled(true);
            toDatePicker.setEnabled(true);
            timeCheckBox.setEnabled(true);
            fromHourComboBox.setEnabled(timeCheckBox.isSelected());
            fromMinuteComboBox.setEnabled(timeCheckBox.isSelected());
            fromSecondComboBox.setEnabled(timeCheckBox.isSelected());
            toHourComboBox.setEnabled(timeCheckBox.isSelected());
            toMinuteComboBox.setEnabled(timeCheckBox.isSelected());
            toSecondComboBox.setEnabled(timeCheckBox.isSelected());
            rfcReceptorField.setEnabled(true);
            complementTypeComboBox.setEnabled(true);
        } else {
            uuidTextArea.setEnabled(true);
        }
    }

    /**
     * Toggles only the six time combos without looking at the mode, relying on the checkbox being
     * enabled only in range mode.
     */
    final void updateTimeFieldsEnabled() {
        fromHourComboBox.setEnabled(timeCheckBox.isSelected());
        fromMinuteComboBox.setEnabled(timeCheckBox.isSelected());
        fromSecondComboBox.setEnabled(timeCheckBox.isSelected());
        toHourComboBox.setEnabled(timeCheckBox.isSelected());
        toMinuteComboBox.setEnabled(timeCheckBox.isSelected());
        toSecondComboBox.setEnabled(timeCheckBox.isSelected());
    }

    /**
     * False only in UUID mode, where getStartDate and getEndDate throw.
     */
    public boolean isDateFilterActive() {
        return monthRadio.isSelected() || rangeRadio.isSelected();
    }

    /**
     * Month mode gives the first day of the chosen month at 00:00:00. Range mode gives the from
     * date with the chosen time, or 00:00:00 when the time checkbox is off. A null from date fails
     * in setTime, so this is meant to run after validateInput.
     */
    public Date getStartDate() {
        Calendar trans = DateUtils.getCalendar();
        if (monthRadio.isSelected()) {
            trans.set(Calendar.YEAR, ((Number) yearComboBox.getSelectedItem()).intValue());
            // The month item's id is used directly as Calendar.MONTH, so ids must be zero-based
            // like the preselected index.
            trans.set(Calendar.MONTH, ((NamedObject) monthComboBox.getSelectedItem()).getId());
            trans.set(Calendar.DAY_OF_MONTH, 1);
            trans.set(Calendar.HOUR_OF_DAY, 0);
            trans.set(Calendar.MINUTE, 0);
            trans.set(Calendar.SECOND, 0);
        } else if (rangeRadio.isSelected()) {
            trans.setTime(fromDatePicker.getDate());
            if (timeCheckBox.isSelected()) {
                trans.set(Calendar.HOUR_OF_DAY, ((NamedObject) fromHourComboBox.getSelectedItem()).getId());
                trans.set(Calendar.MINUTE, ((NamedObject) fromMinuteComboBox.getSelectedItem()).getId());
                trans.set(Calendar.SECOND, ((NamedObject) fromSecondComboBox.getSelectedItem()).getId());
            } else {
                trans.set(Calendar.HOUR_OF_DAY, 0);
                trans.set(Calendar.MINUTE, 0);
                trans.set(Calendar.SECOND, 0);
            }
        } else {
            throw new IllegalArgumentException("getDesde no permitido para UUID");
        }
        return trans.getTime();
    }

    /**
     * In month mode the end is one millisecond before the same instant a month after getStartDate,
     * e.g. a start of 1 March 00:00:00 ends just before 1 April 00:00:00, whatever the month's
     * length. In range mode the to date gets the chosen time, or 23:59:59.
     */
    public Date getEndDate() {
        Calendar trans = DateUtils.getCalendar();
        if (monthRadio.isSelected()) {
            trans.setTime(getStartDate());
            trans.add(Calendar.MONTH, 1);
            trans.add(Calendar.MILLISECOND, -1);
        } else if (rangeRadio.isSelected()) {
            trans.setTime(toDatePicker.getDate());
            if (timeCheckBox.isSelected()) {
                trans.set(Calendar.HOUR_OF_DAY, ((NamedObject) toHourComboBox.getSelectedItem()).getId());
                trans.set(Calendar.MINUTE, ((NamedObject) toMinuteComboBox.getSelectedItem()).getId());
                trans.set(Calendar.SECOND, ((NamedObject) toSecondComboBox.getSelectedItem()).getId());
            } else {
                trans.set(Calendar.HOUR_OF_DAY, 23);
                trans.set(Calendar.MINUTE, 59);
                trans.set(Calendar.SECOND, 59);
            }
        } else {
            throw new IllegalArgumentException("getHasta no permitido para UUID");
        }
        return trans.getTime();
    }

    /**
     * Blank or whitespace-only input yields null rather than an empty string.
     */
    public String getRfcReceptor() {
        return StringUtils.trimToNull(rfcReceptorField.getText());
    }

    /**
     * Requires a selected NamedDescription item; with no selection the call on null throws.
     */
    public String getComplementType() {
        return ((NamedDescription) complementTypeComboBox.getSelectedItem()).getName();
    }

    /**
     * StringUtils.split treats consecutive newlines as one separator, so blank lines give no
     * entries, and trimming each entry also drops a trailing carriage return. Empty text gives an
     * empty list, and duplicates are not removed here.
     */
    public List<String> getUuids() {
        String[] uuids = StringUtils.split(uuidTextArea.getText().trim(), '\n');
        List<String> result = new ArrayList<String>();
        for (String uuid : uuids) {
            String i = StringUtils.trim(uuid);
            if (i.length() > 0) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Month mode needs no checks. Each failure throws a RuntimeException with user text, and only
     * the first problem is reported.
     */
    @Override
    public void validateInput() {
        if (rangeRadio.isSelected()) {
            if (fromDatePicker.getDate() == null || toDatePicker.getDate() == null) {
                throw new RuntimeException("El rango de fechas es inválido");
            }
            // Dates are compared after DateUtils.trimDate; equal days pass, so a one-day range is
            // allowed.
            Date desde = DateUtils.trimDate(fromDatePicker.getDate());
            Date hasta = DateUtils.trimDate(toDatePicker.getDate());
            if (DateUtils.gt(desde, hasta)) {
                throw new RuntimeException("La fecha 'desde' debe ser menor o igual que la fecha 'hasta'");
            }
            // With times on, the comparison is repeated on full timestamps and must be strict, so
            // equal dates with equal times, e.g. 10:00:00 to 10:00:00, are rejected.
            if (timeCheckBox.isSelected()) {
                Calendar trans = DateUtils.getCalendar();
                trans.setTime(desde);
                trans.set(Calendar.HOUR_OF_DAY, ((NamedObject) fromHourComboBox.getSelectedItem()).getId());
                trans.set(Calendar.MINUTE, ((NamedObject) fromMinuteComboBox.getSelectedItem()).getId());
                trans.set(Calendar.SECOND, ((NamedObject) fromSecondComboBox.getSelectedItem()).getId());
                desde = trans.getTime();
                trans.setTime(hasta);
                trans.set(Calendar.HOUR_OF_DAY, ((NamedObject) toHourComboBox.getSelectedItem()).getId());
                trans.set(Calendar.MINUTE, ((NamedObject) toMinuteComboBox.getSelectedItem()).getId());
                trans.set(Calendar.SECOND, ((NamedObject) toSecondComboBox.getSelectedItem()).getId());
                hasta = trans.getTime();
                if (DateUtils.gte(desde, hasta)) {
                    throw new RuntimeException("La hora inicial debe ser menor que la hora final");
                }
            }
            // The day count comes from DateUtils with the end first, and a count above 31 is
            // rejected. Without times it is computed from the trimDate values, not from the
            // 00:00:00 and 23:59:59 bounds that getStartDate and getEndDate return.
            long dias = DateUtils.getDatesDifferenceInDays(hasta, desde);
            if (dias > 31) {
                throw new RuntimeException("La diferencia de dias no debe ser mayor a 31");
            }
        }
        if (uuidRadio.isSelected()) {
            String value = uuidTextArea.getText().trim();
            if (value.length() == 0) {
                throw new RuntimeException("Debe especificar al menos un UUID para poder filtrar");
            }
            // Every trimmed line must pass RfcValidator.isValidUuid and appear once. The set
            // compares exact strings, so the same UUID in upper and lower case counts as two.
            String[] uuids = StringUtils.split(value, '\n');
            Set<String> unicos = new HashSet<String>();
            for (String uuid : uuids) {
                String i = StringUtils.trim(uuid);
                if (!RfcValidator.isValidUuid(i)) {
                    throw new RuntimeException("La cadena '" + i + "' no es un UUID válido");
                }
                if (unicos.contains(i)) {
                    throw new RuntimeException("El UUID '" + i + "' está repetido");
                }
                unicos.add(i);
            }
        }
    }
}
