/*
 * Builds a dialog that collects the parameters for a SAT withholdings download in one of two modes
 * chosen by radio buttons: a month search (year, month, optional day range, issuer RFC and
 * complement type) or a list of UUIDs. createContent creates and lays out the widgets, fills the
 * fixed combos and attaches listeners that are each built with the dialog. It ends by setting the
 * enabled state and the day lists. Callers read the choice through isMonthSearch, getDateRanges,
 * getRfc, getComplementType and getUuids. onConfirm checks only the UUID mode.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.aux.aux.countries.IncomeKindCatalog;

import java.awt.Font;
import java.awt.Window;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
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

public class DownloadTypeDialog2  extends FormDialog
{
    JComboBox yearCombo;
    JComboBox monthCombo;

    JTextField rfcField;
    JComboBox complementCombo;

    JCheckBox filterByDayCheckBox;
    /**
     * refreshDays switches this combo's events off with setEventEnabled(false) while it rebuilds
     * the items, then switches them back on.
     */
    ActionEventDisableableComboBox dayFromCombo;
    /**
     * Holds only the days from the selected day-from onward; refreshDayTo rebuilds it.
     */
    JComboBox dayToCombo;

    JTextArea uuidArea;

    /**
     * Puts monthRadio and uuidRadio in one group, so selecting one deselects the other.
     */
    ButtonGroup dateRadioGroup;
    JRadioButton monthRadio;
    JRadioButton uuidRadio;

    public DownloadTypeDialog2(Window pWindow) {
        super(pWindow);

        setTitle("Seleccionar Tipo de Descarga");
        setFormTitle("Seleccionar Tipo de Descarga");
        setFormDescription("Indique la información para la descarga de Retenciones del SAT");
    }

    @Override
    protected JComponent createContent() {
        //Creación de componentes
        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();

        rfcField = GuiUtils.createTextField();
        complementCombo = GuiUtils.createAutocompletionComboBox();

        filterByDayCheckBox = GuiUtils.createCheckBox("Habilitar Filtrado por Día");
        dayFromCombo = new ActionEventDisableableComboBox(false);
        GuiUtils.makeAutocompletionComboBox(dayFromCombo);
        dayToCombo = GuiUtils.createAutocompletionComboBox();

        uuidArea = GuiUtils.createTextArea();
        uuidArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        dateRadioGroup = new ButtonGroup();
        monthRadio = GuiUtils.createRadioButton("Buscar por Mes");
        uuidRadio = GuiUtils.createRadioButton("Buscar por listado de UUID's (uno por cada línea)");

        //Poblar combos fijos
        YearMonth now = YearMonth.now();
        // Years run from the current year Y down to 2014 inclusive, newest first, which gives
        // Y-2013 items.
        for(int i=now.getYear();i>=2014;i--) {
            yearCombo.addItem(i);
        }
        yearCombo.setSelectedItem(now.getYear());
        CatalogConstants.fillMonthComboFixed(monthCombo);
        // Selection is by position, so month 1..12 maps to index 0..11; refreshDays and
        // getDateRanges read the item id instead.
        monthCombo.setSelectedIndex(now.getMonthValue()-1);
        IncomeKindCatalog.incomeKinds.fillComboBox(complementCombo);

        // Month mode is the default, and the radio is selected before updateFieldStates runs at
        // the end, so the month fields start enabled.
        monthRadio.setSelected(true);
        dateRadioGroup.add(monthRadio);
        dateRadioGroup.add(uuidRadio);

        //Configuración del layout
        JPanel panel = new JPanel(new MigLayout("insets 10","[]3[40!]2[40!]2[40!] 10 []3[40!]2[40!]2[40!]2[40!]"));
        panel.add(monthRadio,"span, wrap 5");
        panel.add(GuiUtils.createSimpleLabel("Año"),"al r");
        panel.add(yearCombo,"span 3, growx");
        panel.add(GuiUtils.createSimpleLabel("Mes"),"skip 1, al r");
        panel.add(monthCombo,"span 3, growx, wrap 15");
        panel.add(filterByDayCheckBox, "span 4");
        panel.add(GuiUtils.createSimpleLabel("Desde"),"al r");
        panel.add(dayFromCombo, "w 40!, wrap");
        // skip 4 puts Hasta in the same column as Desde, so dayToCombo sits directly under
        // dayFromCombo.
        panel.add(GuiUtils.createSimpleLabel("Hasta"),"skip 4, al r");
        panel.add(dayToCombo, "w 40!, wrap");
        panel.add(GuiUtils.createSimpleLabel("RFC Emisor"),"span 2, al r");
        panel.add(rfcField, "span 4, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Con el tipo de Complemento"),"span, wrap");
        panel.add(complementCombo,"span, growx, wrap 15");

        panel.add(uuidRadio,"span, wrap 5");
        panel.add(new JScrollPane(uuidArea), "span, h 60!, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        //Attach listeners
        RefreshActionListener m = new RefreshActionListener(this);
        monthRadio.addActionListener(m);
        uuidRadio.addActionListener(m);
        monthCombo.addActionListener( new ClickDelegateListener(this));
        yearCombo.addActionListener( new ClickDelegateListener(this));
        filterByDayCheckBox.addActionListener( new ShowActionListener(this));
        dayFromCombo.addItemListener( new TimeCheckListener(this));
        uuidArea.addKeyListener(new UpperCaseTextKeyAdapter(this));

        // Order matters: refreshDays casts the selected year and month items, so both combos must
        // already hold a selection, as set above.
        updateFieldStates();
        refreshDays();
        return panel;
    }

    /**
     * Disables year, month, RFC, complement, the day-filter checkbox and the UUID area, then
     * re-enables only the fields of the selected radio; in month mode the two day combos follow
     * the checkbox.
     */
    final void updateFieldStates() {
        //Se deshabilitan como parte de un estado inicial.
        yearCombo.setEnabled(false);
        monthCombo.setEnabled(false);

        rfcField.setEnabled(false);
        complementCombo.setEnabled(false);
        filterByDayCheckBox.setEnabled(false);

        uuidArea.setEnabled(false);

        if(monthRadio.isSelected()) {
            yearCombo.setEnabled(true);
            monthCombo.setEnabled(true);
            rfcField.setEnabled(true);
            complementCombo.setEnabled(true);
            filterByDayCheckBox.setEnabled(true);
            dayFromCombo.setEnabled(filterByDayCheckBox.isSelected());
            dayToCombo.setEnabled(filterByDayCheckBox.isSelected());
        } else {
            uuidArea.setEnabled(true);
        }
    }

    /**
     * Rebuilds dayFromCombo with one NamedObject per day of the chosen month (day as id, two-digit
     * label), then rebuilds dayToCombo. The month id goes straight into Calendar.MONTH, which
     * counts from 0, so id 3 gives 30 days and items 01 to 30.
     */
    final void refreshDays() {
        int y = ((Number)yearCombo.getSelectedItem()).intValue();
        int m = ((NamedObject)monthCombo.getSelectedItem()).getId();
        Calendar fc = DateUtils.getCalendar();
        // The day is set to 1 before year and month, so that a current day such as 31 cannot roll
        // the lenient calendar into the next month when a shorter month is set.
        fc.set(Calendar.DAY_OF_MONTH, 1);
        fc.set(Calendar.YEAR, y);
        fc.set(Calendar.MONTH, m);
        int maxDays = fc.getActualMaximum(Calendar.DAY_OF_MONTH);

        // With events off, removing and adding items does not reach the day-from item listener;
        // refreshDayTo is instead called once at the end.
        dayFromCombo.setEventEnabled(false);
        dayFromCombo.removeAllItems();
        for(int i=1;i<=maxDays;i++) {
            dayFromCombo.addItem(new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i)));
        }
        dayFromCombo.setSelectedIndex(0);
        dayFromCombo.setEventEnabled(true);
        refreshDayTo();
    }

    /**
     * Syncs only the two day combos with the checkbox and leaves every other field as it is.
     */
    final void updateDayFilterState() {
        dayFromCombo.setEnabled(filterByDayCheckBox.isSelected());
        dayToCombo.setEnabled(filterByDayCheckBox.isSelected());
    }

    /**
     * Copies the day-from items from the selected index to the end and selects the first, so the
     * end day can never come before the start day. For example, in a 30-day month with day-from at
     * index 4 (day 05), dayToCombo holds 05 to 30 with 05 selected.
     */
    final void refreshDayTo() {
        int from = dayFromCombo.getSelectedIndex();
        dayToCombo.removeAllItems();
        for(int i=from;i<dayFromCombo.getItemCount();i++) {
            dayToCombo.addItem(dayFromCombo.getItemAt(i));
        }
        dayToCombo.setSelectedIndex(0);
    }

    public boolean isMonthSearch() {
        return monthRadio.isSelected();
    }

    /**
     * Returns one date per day for a day-filtered month search, otherwise only the first of the
     * month. The month id counts from 0, hence the +1 for LocalDate: year Y, id 2 and days 05 to
     * 07 give Y-03-05, Y-03-06 and Y-03-07. Throws IllegalArgumentException in UUID mode.
     */
    public List<LocalDate> getDateRanges() {
        if (monthRadio.isSelected()) {
            LocalDate fromDate = LocalDate.of(((Number)yearCombo.getSelectedItem()).intValue(),((NamedObject)monthCombo.getSelectedItem()).getId() + 1 ,1);
            List<LocalDate> lst = new ArrayList<>();
            if (filterByDayCheckBox.isSelected()) {
                int dayFrom = ((NamedObject) dayFromCombo.getSelectedItem()).getId();
                int dayTo = ((NamedObject) dayToCombo.getSelectedItem()).getId();
                fromDate = fromDate.withDayOfMonth(dayFrom);
                lst.add(fromDate);
                for (int dy = dayFrom + 1; dy <= dayTo; dy++) {
                    fromDate = fromDate.plusDays(1);
                    lst.add(fromDate);
                }
            } else {
                lst.add(fromDate);
            }
            return lst;
        }
        throw new IllegalArgumentException("getRangos no permitido para UUID");
    }

    public boolean isDayFilterActive() {
        return monthRadio.isSelected() && filterByDayCheckBox.isSelected();
    }

    /**
     * Returns null when the field is empty or only whitespace.
     */
    public String getRfc() {
        return StringUtils.trimToNull(rfcField.getText());
    }

    public String getComplementType() {
        return ((NamedDescription)complementCombo.getSelectedItem()).getName();
    }

    /**
     * Splits on line feeds, trims each line so that spaces and carriage returns go, and drops
     * blank lines. Unlike onConfirm, it neither validates nor removes duplicates.
     */
    public List<String> getUuids() {
        String[] uid = StringUtils.split(uuidArea.getText().trim(),'\n');
        List<String> uids = new ArrayList<>();
        for(String u: uid) {
            String uu = StringUtils.trim(u);
            if (uu.length() > 0) {
                uids.add(uu);
            }
        }
        return uids;
    }

    /**
     * Rejects input by throwing RuntimeException with a message: empty text, any line that fails
     * RfcValidator.isValidUuid, or a UUID that appears twice. Month mode passes with no checks.
     */
    @Override
    public void onConfirm() {
        if (uuidRadio.isSelected()) {
            String data = uuidArea.getText().trim();
            if (data.length() == 0) { // NOPMD
                throw new RuntimeException("Debe especificar al menos un UUID para poder filtrar");
            }
            String[] uid = StringUtils.split(data, '\n');
            // The set holds each UUID already seen, so a repeat is reported at its second
            // occurrence.
            Set<String> uids = new HashSet<>();
            for (String u : uid) {
                String uu = StringUtils.trim(u);
                if (!RfcValidator.isValidUuid(uu)) {
                    throw new RuntimeException("La cadena '" + uu + "' no es un UUID válido"); // NOPMD
                }
                if (uids.contains(uu)) {
                    throw new RuntimeException("El UUID '" + uu + "' está repetido"); // NOPMD
                }
                uids.add(uu);
            }
        }
    }
}
