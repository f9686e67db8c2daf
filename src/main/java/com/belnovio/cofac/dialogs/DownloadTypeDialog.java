/*
 * Dialog that collects the filter for a download of withholding documents in one of three modes
 * chosen by radio buttons: a whole month, a date range with optional time of day, or an explicit
 * list of UUIDs. createContent builds and fills every input, wires the mode radios, time checkbox
 * and UUID area to helper listeners, and calls updateFieldStates so only the current mode's inputs
 * are enabled. onConfirm validates the range and UUID modes. Callers then read the filter through
 * isDateFilter, the two date-time getters, getRfcReceptor, getComplementType and getUuids; the
 * date getters throw in UUID mode.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.aux.countries.IncomeKindCatalog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

import java.awt.Font;
import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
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

public class DownloadTypeDialog extends FormDialog {

    JComboBox yearCombo;
    JComboBox monthCombo;
    JTextField rfcReceptorField;
    JComboBox complementTypeCombo;
    JXDatePicker fromDatePicker;
    JXDatePicker toDatePicker;
    JCheckBox timeCheckBox;
    JComboBox fromHourCombo;
    JComboBox fromMinuteCombo;
    JComboBox fromSecondCombo;
    JComboBox toHourCombo;
    JComboBox toMinuteCombo;
    JComboBox toSecondCombo;
    JTextArea uuidsArea;
    ButtonGroup modeGroup;
    JRadioButton monthRadio;
    JRadioButton rangeRadio;
    JRadioButton uuidRadio;

    public DownloadTypeDialog(Window parent) {
        super(parent);
        setTitle("Seleccionar Tipo de Descarga");
        setFormTitle("Seleccionar Tipo de Descarga");
        setFormDescription("Indique la información para la descarga de Retenciones del SAT");
    }

    @Override
    protected JComponent createContent() {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();
        rfcReceptorField = GuiUtils.createTextField();
        complementTypeCombo = GuiUtils.createAutocompletionComboBox();
        fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        timeCheckBox = GuiUtils.createCheckBox("Tiempo");
        fromHourCombo = GuiUtils.createComboBox();
        fromMinuteCombo = GuiUtils.createComboBox();
        fromSecondCombo = GuiUtils.createComboBox();
        toHourCombo = GuiUtils.createComboBox();
        toMinuteCombo = GuiUtils.createComboBox();
        toSecondCombo = GuiUtils.createComboBox();
        uuidsArea = GuiUtils.createTextArea();
        uuidsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        modeGroup = new ButtonGroup();
        monthRadio = GuiUtils.createRadioButton("Buscar por todo un mes");
        rangeRadio = GuiUtils.createRadioButton("Buscar por rango de fechas");
        uuidRadio = GuiUtils.createRadioButton("Buscar por listado de UUID's (uno por cada línea)");
// Fill combos
        YearMonth yearMonth = YearMonth.now();
        // Years run from the current year down to 2014, newest first, giving currentYear - 2014 +
        // 1 choices. Items are Integer, so the autoboxed setSelectedItem below matches them by
        // equals.
        for (int year = yearMonth.getYear(); year >= 2014; year--) {
            yearCombo.addItem(Integer.valueOf(year));
        }
        yearCombo.setSelectedItem(yearMonth.getYear());
// Fill month
        CatalogConstants.fillMonthComboFixed(monthCombo);
        // getMonthValue is 1-based and the combo index is 0-based, so month 3 selects index 2.
        // getFromDateTime adds 1 back to the selected item's id, so month ids are read as
        // zero-based.
        monthCombo.setSelectedIndex(yearMonth.getMonthValue() - 1);
// Fill satComplemento
        IncomeKindCatalog.incomeKinds.fillComboBox(complementTypeCombo);
// Hours
        for (int i = 0; i < 24; ++i) {
            // The same NamedObject goes into both combos. Its id holds the number later used for
            // LocalTime and Calendar; its name is the two-digit text shown.
            NamedObject obj = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
            fromHourCombo.addItem(obj);
            toHourCombo.addItem(obj);
        } // for
//Mins,Secs
        for (int i = 0; i < 60; ++i) {
            NamedObject obj = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
            fromMinuteCombo.addItem(obj);
            fromSecondCombo.addItem(obj);
            toMinuteCombo.addItem(obj);
            toSecondCombo.addItem(obj);
        } // for
//per default desde 00:00:00 hasta 23:59:59
        fromHourCombo.setSelectedIndex(0);
        fromMinuteCombo.setSelectedIndex(0);
        fromSecondCombo.setSelectedIndex(0);
        // Items are 0..23 and 0..59 in order, so the last index selects the maximum value.
        toHourCombo.setSelectedIndex(toHourCombo.getItemCount() - 1);
        toMinuteCombo.setSelectedIndex(toMinuteCombo.getItemCount() - 1);
        toSecondCombo.setSelectedIndex(toSecondCombo.getItemCount() - 1);
// enable autocompletion
        GuiUtils.makeAutocompletionComboBox(fromHourCombo);
        GuiUtils.makeAutocompletionComboBox(fromMinuteCombo);
        GuiUtils.makeAutocompletionComboBox(fromSecondCombo);
        GuiUtils.makeAutocompletionComboBox(toHourCombo);
        GuiUtils.makeAutocompletionComboBox(toMinuteCombo);
        GuiUtils.makeAutocompletionComboBox(toSecondCombo);
//Group
        monthRadio.setSelected(true);
        modeGroup.add(monthRadio);
        modeGroup.add(rangeRadio);
        modeGroup.add(uuidRadio);
        // Columns: a label, three fixed 40px cells, a 10px gap, a second label, then three more
        // 40px cells. The time row reuses these cells.
        JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]3[40!]2[40!]2[40!] 10 []3[40!]2[40!]2[40!]"));
        mainPanel.add(monthRadio, "span, wrap 5");
        mainPanel.add(GuiUtils.createSimpleLabel("Año"), "al r");
        mainPanel.add(yearCombo, "span 3, growx");
        mainPanel.add(GuiUtils.createSimpleLabel("Mes"), "al r");
        mainPanel.add(monthCombo, "span 3, growx, wrap 15");
        mainPanel.add(rangeRadio, "span, wrap 5");
        mainPanel.add(GuiUtils.createSimpleLabel("Desde"), "al r");
        mainPanel.add(fromDatePicker, "span 3, growx");
        mainPanel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
        mainPanel.add(toDatePicker, "span 3, growx, wrap 5");
        mainPanel.add(timeCheckBox);
        mainPanel.add(fromHourCombo, "w 40!");
        mainPanel.add(fromMinuteCombo, "w 40!");
        mainPanel.add(fromSecondCombo, "w 40!");
        // skip 1 leaves the 'Hasta' label column empty, so the end-time combos sit under the
        // end-date picker.
        mainPanel.add(toHourCombo, "skip 1, w 40!");
        mainPanel.add(toMinuteCombo, "w 40!");
        mainPanel.add(toSecondCombo, "w 40!, wrap 15");
        mainPanel.add(GuiUtils.createSimpleLabel("RFC Receptor"), "span 2, al r");
        mainPanel.add(rfcReceptorField, "span 4, growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Con el tipo de Complemento"), "span, wrap 5");
        mainPanel.add(complementTypeCombo, "span, growx, wrap 15");
        mainPanel.add(uuidRadio, "span, wrap 5");
        mainPanel.add(new JScrollPane(uuidsArea), "span, h 60!, grow, wrap 15");
        mainPanel.add(this.createAcceptCancelPanel(), "span, al c");
// Bind listeners
        DialogActionListener actionListener = new DialogActionListener(this);
        monthRadio.addActionListener(actionListener);
        rangeRadio.addActionListener(actionListener);
        uuidRadio.addActionListener(actionListener);
        timeCheckBox.addActionListener(new FilterToggleListener(this));
        uuidsArea.addKeyListener(new UpperCaseInputKeyListener(this));
//Update states
        this.updateFieldStates();
        return mainPanel;
    }

    /**
     * Disables everything first, then enables the current mode's inputs. Month mode enables year,
     * month, RFC and complement type. Range mode enables both pickers, the checkbox, RFC and
     * complement type, plus the six time combos only while the checkbox is ticked. UUID mode
     * enables only the text area.
     */
    final void updateFieldStates() {
// Disable all
        yearCombo.setEnabled(false);
        monthCombo.setEnabled(false);
        rfcReceptorField.setEnabled(false);
        complementTypeCombo.setEnabled(false);
        fromDatePicker.setEnabled(false);
        toDatePicker.setEnabled(false);
        timeCheckBox.setEnabled(false);
        fromHourCombo.setEnabled(false);
        fromMinuteCombo.setEnabled(false);
        fromSecondCombo.setEnabled(false);
        toHourCombo.setEnabled(false);
        toMinuteCombo.setEnabled(false);
        toSecondCombo.setEnabled(false);
        uuidsArea.setEnabled(false);
// now by radio
        if (monthRadio.isSelected()) {
            yearCombo.setEnabled(true);
            monthCombo.setEnabled(true);
            rfcReceptorField.setEnabled(true);
            complementTypeCombo.setEnabled(true);
        } else if (rangeRadio.isSelected()) {
            fromDatePicker.setEnabled(true);
            toDatePicker.setEnabled(true);
            timeCheckBox.setEnabled(true);
            fromHourCombo.setEnabled(timeCheckBox.isSelected());
            fromMinuteCombo.setEnabled(timeCheckBox.isSelected());
            fromSecondCombo.setEnabled(timeCheckBox.isSelected());
            toHourCombo.setEnabled(timeCheckBox.isSelected());
            toMinuteCombo.setEnabled(timeCheckBox.isSelected());
            toSecondCombo.setEnabled(timeCheckBox.isSelected());
            rfcReceptorField.setEnabled(true);
            complementTypeCombo.setEnabled(true);
        } else {
            uuidsArea.setEnabled(true);
        }
    }

    /**
     * Only makes the six time combos follow the checkbox; it does not look at the selected mode.
     */
    final void updateTimeFieldStates() {
        fromHourCombo.setEnabled(timeCheckBox.isSelected());
        fromMinuteCombo.setEnabled(timeCheckBox.isSelected());
        fromSecondCombo.setEnabled(timeCheckBox.isSelected());
        toHourCombo.setEnabled(timeCheckBox.isSelected());
        toMinuteCombo.setEnabled(timeCheckBox.isSelected());
        toSecondCombo.setEnabled(timeCheckBox.isSelected());
    }

    /**
     * False only in UUID mode.
     */
    public boolean isDateFilter() {
        return (monthRadio.isSelected() || rangeRadio.isSelected());
    }

    /**
     * Month mode returns day 1 at 00:00:00 of the chosen year and month, e.g. month id 1 gives
     * month 2, day 1. Range mode returns the from-picker date at 00:00:00, or at the chosen hour,
     * minute and second when the checkbox is ticked. UUID mode throws.
     */
    public LocalDateTime getFromDateTime() {
        if (monthRadio.isSelected()) {
            return LocalDateTime.of(((Number) yearCombo.getSelectedItem()).intValue()
                , ((NamedObject) monthCombo.getSelectedItem()).getId() + 1, 1, 0, 0, 0);
        } else if (rangeRadio.isSelected()) {
            LocalDate localDate;
            int hour = 0, min = 0, sec = 0;
            localDate = LocalDateUtils.toLocalDate(
                fromDatePicker.getDate());
            if (timeCheckBox.isSelected()) {
                hour = ((NamedObject) fromHourCombo.getSelectedItem()).getId();
                min = ((NamedObject) fromMinuteCombo.getSelectedItem()).getId();
                sec = ((NamedObject) fromSecondCombo.getSelectedItem()).getId();
            }
            return LocalDateTime.of(localDate, LocalTime.of(hour, min, sec));
        } else {
            throw new IllegalArgumentException("getDesde no permitido para UUID");
        }
    } // getFromDateTime

    public LocalDateTime getToDateTime() {
// Retornamos el ultimo segundo de ese mes en ese año
        if (monthRadio.isSelected()) {
            // Adding one month and then subtracting one second lands on the month's last second,
            // e.g. month 2 of a leap year ends on day 29 at 23:59:59.
            return this.getFromDateTime().plusMonths(1L).minusSeconds(1L);
        } else if (rangeRadio.isSelected()) {
            // Without the time checkbox the range ends at 23:59:59 of the to-date, so the whole
            // end day is included.
            int hour = 23, min = 59, sec = 59;
            if (timeCheckBox.isSelected()) {
                hour = ((NamedObject) toHourCombo.getSelectedItem()).getId();
                min = ((NamedObject) toMinuteCombo.getSelectedItem()).getId();
                sec = ((NamedObject) toSecondCombo.getSelectedItem()).getId();
            }
            return LocalDateTime.of(LocalDateUtils.toLocalDate(toDatePicker.getDate()), LocalTime.of(hour, min, sec));
        } else {
            throw new IllegalArgumentException("getHasta no permitido para UUID");
        }
    } // getToDateTime

    public String getRfcReceptor() {
        return StringUtils.trimToNull(rfcReceptorField.getText());
    }

    public String getComplementType() {
        return ((NamedDescription) complementTypeCombo.getSelectedItem()).getName();
    }

    /**
     * StringUtils.split yields no empty tokens for consecutive newlines, trimming also removes a
     * trailing carriage return, and lines of only spaces are skipped. Order is kept, and
     * duplicates are not removed here.
     */
    public List<String> getUuids() {
        String[] uuids = StringUtils.split(uuidsArea.getText().trim(), '\n');
        List<String> list = new ArrayList<>();
        for (String uuid : uuids) {
            String trimmed = StringUtils.trim(uuid);
            if (trimmed.length() > 0) {
                list.add(trimmed);
            }
        }
        return list;
    }

    @Override
    public void onConfirm() {
        // Only range and UUID modes are validated; month mode passes without checks.
        if (this.rangeRadio.isSelected()) {
// check valid dates
            if (fromDatePicker.getDate() == null || toDatePicker.getDate() == null) {
                throw new RuntimeException("El rango de fechas es inválido");
            }
            // Dates are compared without times first, so a from-date after the to-date fails
            // whatever the times are.
            Date desde = DateUtils.trimDate(fromDatePicker.getDate());
            Date hasta = DateUtils.trimDate(toDatePicker.getDate());
            if (DateUtils.gt(desde, hasta)) {
                throw new RuntimeException("La fecha 'desde' debe ser menor o igual que la fecha 'hasta'");
            }
//Checamos horas
            if (timeCheckBox.isSelected()) {
                // Both ends are rebuilt on the trimmed dates with the chosen times and must be
                // strictly increasing, so equal from and to instants on the same day fail.
                Calendar c = DateUtils.getCalendar();
                c.setTime(desde);
                c.set(Calendar.HOUR_OF_DAY, ((NamedObject) fromHourCombo.getSelectedItem()).getId());
                c.set(Calendar.MINUTE, ((NamedObject) fromMinuteCombo.getSelectedItem()).getId());
                c.set(Calendar.SECOND, ((NamedObject) fromSecondCombo.getSelectedItem()).getId());
                desde = c.getTime();
                c.setTime(hasta);
                c.set(Calendar.HOUR_OF_DAY, ((NamedObject) toHourCombo.getSelectedItem()).getId());
                c.set(Calendar.MINUTE, ((NamedObject) toMinuteCombo.getSelectedItem()).getId());
                c.set(Calendar.SECOND, ((NamedObject) toSecondCombo.getSelectedItem()).getId());
                hasta = c.getTime();
                if (DateUtils.gte(desde, hasta)) {
                    throw new RuntimeException("La hora inicial debe ser menor que la hora final");
                }
            }
// Checamos no pasarse del limite de 31 dias
            long diffDays = DateUtils.getDatesDifferenceInDays(hasta, desde);
            if (diffDays > 31L) {
                throw new RuntimeException("La diferencia de dias no debe ser mayor a 31");
            }
        } // es rango
        if (this.uuidRadio.isSelected()) {
            String upper = uuidsArea.getText().trim();
            if (upper.length() == 0) {
                throw new RuntimeException("Debe especificar al menos un UUID para poder filtrar");
            }
//checamos que sea un listado de uuids validos
            String[] uuids = StringUtils.split(upper, '\n');
            Set<String> uuidSet = new HashSet<>();
            for (String uuid : uuids) {
                String trimmed = StringUtils.trim(uuid);
                if (!RfcValidator.isValidUuid(trimmed)) {
                    throw new RuntimeException("La cadena '" + trimmed + "' no es un UUID válido");
                }
                if (uuidSet.contains(trimmed)) {
                    throw new RuntimeException("El UUID '" + trimmed + "' está repetido");
                }
                uuidSet.add(trimmed);
            }
        } // es uuids
    }
} // class
