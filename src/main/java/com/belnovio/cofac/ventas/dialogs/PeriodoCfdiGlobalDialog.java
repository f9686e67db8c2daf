/*
 * Modal form for choosing a store and a reporting period (day, week, month or bimester) for a
 * global CFDI. createContent loads the branches through CatalogoDao, builds one bordered panel per
 * period kind and groups the four radio buttons so that only one kind is chosen at a time;
 * actualizarHabilitados keeps only the chosen kind's inputs enabled. After confirmation, callers
 * read the choice through getSelectedSucursal, describePeriodo, getRangoFechas and toJson. Each of
 * these branches on the same radio buttons, so they only work once createContent has built the
 * components.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.MesesSat;
import com.belnovio.aux.catalog.PeriodicidadSat;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class PeriodoCfdiGlobalDialog extends FormDialog {

    /**
     * Catalog access, used once in createContent to load the branch list.
     */
    CatalogoDao sucursalService;

    JComboBox sucursalCombo;
    JRadioButton diaOption, semanaOption, mesOption, bimestreOption;
    ButtonGroup periodoGroup;

    JXDatePicker diaPicker, semanaPicker;
    JComboBox anioMesCombo, mesCombo;
    JComboBox anioBimestreCombo, bimestreCombo;

    /**
     * Only stores the service and sets the titles; the components are built later in
     * createContent.
     */
    public PeriodoCfdiGlobalDialog(Window w, CatalogoDao sucursalService) {
        super(w);
        this.sucursalService = sucursalService;
        setTitle("Seleccionar Periodo para CFDI Global");
        setFormTitle("Seleccionar Periodo CFDI Global");
        setFormDescription("Indique el periodo para la creación de CFDI al Público");
    }

    @Override
    protected JComponent createContent() {

        // Branches are fetched with no filter and ordered by alias ascending, so the combo lists
        // them by alias after the head-store entry.
        List<SucursalDto> sucursales = sucursalService.findSucursales(null,
                CollectionUtils.toList(Order.asc("e.alias")), -1, -1);

        sucursalCombo = GuiUtils.createComboBox();
        diaOption = GuiUtils.createRadioButton("Ventas por Día");
        semanaOption = GuiUtils.createRadioButton("Ventas por Semana");
        mesOption = GuiUtils.createRadioButton("Ventas por Mes");
        bimestreOption = GuiUtils.createRadioButton("Ventas por Bimestre");

        periodoGroup = new ButtonGroup();
        periodoGroup.add(diaOption);
        periodoGroup.add(semanaOption);
        periodoGroup.add(mesOption);
        periodoGroup.add(bimestreOption);

        diaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        // The week picker shows the week number and year, and its month view displays week
        // numbers, so a week is chosen by picking any day in it.
        semanaPicker = GuiUtils.createDatePicker(new SimpleDateFormat("w - yyyy"), new Date());
        semanaPicker.getMonthView().setShowingWeekNumber(true);

        anioMesCombo = GuiUtils.createComboBox();
        mesCombo = GuiUtils.createComboBox();

        anioBimestreCombo = GuiUtils.createComboBox();
        bimestreCombo = GuiUtils.createComboBox();

        // Iniciar combobox
        sucursalCombo.addItem(new NamedObject(0, "Tienda Matriz"));
        // Index 0 is the head-store entry with id 0; each branch follows with its own id and
        // alias.
        for (SucursalDto sucursal : sucursales) {
            sucursalCombo.addItem(new NamedObject(sucursal.getId(), sucursal.getAlias()));
        }
        // With at least one branch nothing is preselected, which forces an explicit choice that
        // onConfirm checks; with no branches the head store is preselected. For example, three
        // branches give four items and index -1.
        sucursalCombo.setSelectedIndex(sucursales.size() > 0 ? -1 : 0);
        Calendar calendario = DateUtils.getCalendar();
        calendario.setTime(new Date());
        int anioActual = calendario.get(Calendar.YEAR);
        // Both year combos list the years in ascending order up to the current year and start on
        // the current year.
        for (int i = 2014; i <= anioActual; i++) {
            anioMesCombo.addItem(i);
            anioBimestreCombo.addItem(i);
        }
        // setSelectedItem matches the boxed Integer by equals, so the current year is found among
        // the added items.
        anioMesCombo.setSelectedItem(anioActual);
        anioBimestreCombo.setSelectedItem(anioActual);
        // Month ids run from 0 to 11, matching Calendar month numbering; getRangoFechas adds the
        // id as months, and toJson adds 1 to get the catalog name.
        for (int i = 0; i <= 11; i++) {
            mesCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
        }
        // Bimester ids are 1-based, from 1 to 6; getRangoFechas turns id n into a start-month
        // offset of 2n-2.
        bimestreCombo.addItem(new NamedObject(1, "Bimestre 1"));
        bimestreCombo.addItem(new NamedObject(2, "Bimestre 2"));
        bimestreCombo.addItem(new NamedObject(3, "Bimestre 3"));
        bimestreCombo.addItem(new NamedObject(4, "Bimestre 4"));
        bimestreCombo.addItem(new NamedObject(5, "Bimestre 5"));
        bimestreCombo.addItem(new NamedObject(6, "Bimestre 6"));

        // PayrollReport.currentMonth is used directly as a zero-based combo index, and
        // biweeklyPeriod's result minus one is used as the bimester index.
        mesCombo.setSelectedIndex(PayrollReport.currentMonth);
        bimestreCombo.setSelectedIndex(PayrollReport.biweeklyPeriod(PayrollReport.currentMonth) - 1);

        // Each period kind gets its own sub-panel with fixed-width label and input columns, and
        // its radio button spans both columns on top.
        JPanel pnlDia = new JPanel(new MigLayout("insets 0", "[50!]5[120!]"));
        pnlDia.add(diaOption, "span 2, align left, wrap");
        pnlDia.add(new JLabel("Desde"), "align left");
        pnlDia.add(diaPicker, "align left, growx, wrap");

        JPanel pnlSemana = new JPanel(new MigLayout("insets 0", "[50!]5[90!]"));
        pnlSemana.add(semanaOption, "span 2, align left, wrap");
        pnlSemana.add(new JLabel("Desde"), "align left");
        pnlSemana.add(semanaPicker, "align left, growx, wrap");

        JPanel pnlMes = new JPanel(new MigLayout("insets 0", "[50!]5[90!]"));
        pnlMes.add(mesOption, "span 2, align left, wrap");
        pnlMes.add(new JLabel("Año"), "align left");
        pnlMes.add(anioMesCombo, "align left, growx, wrap");
        pnlMes.add(new JLabel("Desde"), "align left");
        pnlMes.add(mesCombo, "align left, growx, wrap");

        JPanel pnlBimestre = new JPanel(new MigLayout("insets 0", "[50!]5[170!]"));
        pnlBimestre.add(bimestreOption, "span 2, align left, wrap");
        pnlBimestre.add(new JLabel("Año"), "align left");
        pnlBimestre.add(anioBimestreCombo, "align left, growx, wrap");
        pnlBimestre.add(new JLabel("Desde"), "align left");
        pnlBimestre.add(bimestreCombo, "align left, growx, wrap");

        pnlDia.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        pnlSemana.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        pnlMes.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        pnlBimestre.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel pnlSucursal = new JPanel(new MigLayout("insets 0"));
        pnlSucursal.add(GuiUtils.createSimpleLabel("Indique si el CFDI es para la tienda Matriz o una Sucursal: "));
        pnlSucursal.add(sucursalCombo, "w 300!");

        JPanel content = new JPanel(new MigLayout("insets 10", "[]5[]5[]5[]"));
        content.add(pnlSucursal, "span, wrap 3");
        content.add(pnlDia, "grow");
        content.add(pnlSemana, "grow");
        content.add(pnlMes, "grow");
        content.add(pnlBimestre, "grow, wrap 15");
        content.add(createAcceptCancelPanel(), "span, al center");

        // One listener instance is attached to all four radio buttons; the click handling lives in
        // EditarClienteListener.
        EditarClienteListener listener = new EditarClienteListener(this);
        diaOption.addActionListener(listener);
        semanaOption.addActionListener(listener);
        mesOption.addActionListener(listener);
        bimestreOption.addActionListener(listener);
        // Day mode is the default; setSelected fires no action event, so this line does not run
        // the radio listeners.
        diaOption.setSelected(true);

        return content;
    }

    /**
     * Enables only the inputs of the selected period kind. Because setSelected fires no action
     * events, code that selects an option programmatically must call this afterwards, as
     * openMonthMode does.
     */
    final void actualizarHabilitados() {
        diaPicker.setEnabled(diaOption.isSelected());
        semanaPicker.setEnabled(semanaOption.isSelected());
        anioMesCombo.setEnabled(mesOption.isSelected());
        mesCombo.setEnabled(mesOption.isSelected());
        anioBimestreCombo.setEnabled(bimestreOption.isSelected());
        bimestreCombo.setEnabled(bimestreOption.isSelected());
    }

    /**
     * buildLayout runs first; then month mode is preselected, the inputs are enabled to match, and
     * focus goes to the accept button. The result is whatever showDialog returns.
     */
    public boolean openMonthMode() {
        buildLayout();
        mesOption.setSelected(true);
        actualizarHabilitados();
        getAcceptButton().requestFocus();
        return showDialog();
    }

    /**
     * Returns the chosen NamedObject, whose id is 0 for the head store or else a branch id; it is
     * null while nothing has been chosen.
     */
    public NamedObject getSelectedSucursal() {
        return (NamedObject) sucursalCombo.getSelectedItem();
    }

    /**
     * Gives a human-readable label for the chosen period. Anything other than day, week or month,
     * including no selection, is described as a bimester.
     */
    public String describePeriodo() {
        if (diaOption.isSelected()) {
            return "Día: " + FormatUtils.SimpleDateFormat.format(diaPicker.getDate());
        }
        if (semanaOption.isSelected()) {
            Date d1 = DateUtils.trimDate(semanaPicker.getDate());
            Calendar calendario = DateUtils.getCalendar();
            calendario.setTime(d1);
            // The week number is read from the picked day before the calendar is moved back to
            // Monday.
            int semana = calendario.get(Calendar.WEEK_OF_YEAR);
            // Walks back to the week's Monday, zero steps if already Monday, then on to Sunday;
            // e.g. a Wednesday pick is described as that week's Monday to Sunday.
            while (calendario.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calendario.add(Calendar.DAY_OF_YEAR, -1);
            }
            d1 = calendario.getTime();
            calendario.add(Calendar.DAY_OF_YEAR, 6);
            Date d2 = DateUtils.dateEndDay(calendario.getTime());
            return "Semana " + Integer.toString(semana) + " del " + FormatUtils.SimpleDateFormat.format(d1) + " al " + FormatUtils.SimpleDateFormat.format(d2);
        }
        if (mesOption.isSelected()) {
            int anio = ((Number) anioMesCombo.getSelectedItem()).intValue();
            NamedObject mes = (NamedObject) mesCombo.getSelectedItem();
            return mes.getName() + " del " + Integer.toString(anio);
        }
        int anio = ((Number) anioBimestreCombo.getSelectedItem()).intValue();
        NamedObject bimestre = (NamedObject) bimestreCombo.getSelectedItem();
        return bimestre.getName() + " del " + Integer.toString(anio);
    }

    /**
     * Returns {start, end} of the chosen period as an inclusive range, from midnight of the first
     * day to the end-of-day bound of the last day. Like describePeriodo, it treats any unmatched
     * selection as a bimester.
     */
    public Date[] getRangoFechas() {
        if (diaOption.isSelected()) {
            // d1 is the picked day trimmed by DateUtils.trimDate, and d2 is the end-of-day bound
            // of that same day, so a single day yields a one-day range.
            Date d1 = DateUtils.trimDate(diaPicker.getDate());
            Date d2 = DateUtils.dateEndDay(d1);
            return new Date[]{d1, d2};
        }
        if (semanaOption.isSelected()) {
            Date d1 = DateUtils.trimDate(semanaPicker.getDate());
            Calendar calendario = DateUtils.getCalendar();
            calendario.setTime(d1);
            // A Monday pick is kept as it is; any other day walks back one day at a time, so a
            // Thursday takes three steps. The end is six days later, the Sunday, at its end-of-day
            // bound.
            if (calendario.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                while (calendario.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    calendario.add(Calendar.DAY_OF_YEAR, -1);
                }
                d1 = calendario.getTime();
            }
            calendario.add(Calendar.DAY_OF_YEAR, 6);
            Date d2 = DateUtils.dateEndDay(calendario.getTime());
            return new Date[]{d1, d2};
        }
        if (mesOption.isSelected()) {
            int anio = ((Number) anioMesCombo.getSelectedItem()).intValue();
            NamedObject mes = (NamedObject) mesCombo.getSelectedItem();
            Calendar calendario = DateUtils.getCalendar();
            // Starts from January 1 of the chosen year at 00:00:00.000; the time fields are zeroed
            // so that no time of day carries over from the calendar's initial value.
            calendario.set(Calendar.YEAR, anio);
            calendario.set(Calendar.DAY_OF_YEAR, 1);
            calendario.set(Calendar.HOUR_OF_DAY, 0);
            calendario.set(Calendar.MINUTE, 0);
            calendario.set(Calendar.SECOND, 0);
            calendario.set(Calendar.MILLISECOND, 0);
            // Adding the zero-based month id moves to the first of that month, so id 1 gives
            // February 1.
            calendario.add(Calendar.MONTH, mes.getId());
            Date d1 = calendario.getTime();
            // One month later minus one millisecond is the last instant of the chosen month, so
            // February ends on the 28th or 29th without any day-count table.
            calendario.add(Calendar.MONTH, 1);
            calendario.add(Calendar.MILLISECOND, -1);
            Date d2 = calendario.getTime();
            return new Date[]{d1, d2};
        }
        int anio = ((Number) anioBimestreCombo.getSelectedItem()).intValue();
        NamedObject bimestre = (NamedObject) bimestreCombo.getSelectedItem();
        Calendar calendario = DateUtils.getCalendar();
        calendario.set(Calendar.YEAR, anio);
        calendario.set(Calendar.DAY_OF_YEAR, 1);
        calendario.set(Calendar.HOUR_OF_DAY, 0);
        calendario.set(Calendar.MINUTE, 0);
        calendario.set(Calendar.SECOND, 0);
        calendario.set(Calendar.MILLISECOND, 0);
        // Bimester n starts 2n-2 months after January 1: bimester 3 starts on May 1 and, after two
        // months minus one millisecond, ends at the last instant of June 30.
        calendario.add(Calendar.MONTH, (bimestre.getId() * 2) - 2);
        Date d1 = calendario.getTime();
        calendario.add(Calendar.MONTH, 2);
        calendario.add(Calendar.MILLISECOND, -1);
        Date d2 = calendario.getTime();
        return new Date[]{d1, d2};
    }

    /**
     * Builds the periodicity key and the month key, both taken from the PeriodicidadSat and
     * MesesSat catalogs through DescriptionCatalog.toKey, plus the year. If no option is selected,
     * the object is returned empty.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        if (diaOption.isSelected()) {
            LocalDate day = LocalDateUtils.toLocalDate(diaPicker.getDate());
            result.put("periodicidad", DescriptionCatalog.toKey(PeriodicidadSat.DIARIA));
            // Day and week modes use the month of the picked date, left-padded to two digits for
            // the catalog lookup (March becomes "03"), and the year of that same date.
            result.put("meses", DescriptionCatalog.toKey(MesesSat.catalog.findByName(StringUtils.leftPad(Integer.toString(day.getMonthValue()), 2, '0'))));
            result.put("anio", day.getYear());
        } else if (semanaOption.isSelected()) {
            LocalDate day = LocalDateUtils.toLocalDate(semanaPicker.getDate());
            result.put("periodicidad", DescriptionCatalog.toKey(PeriodicidadSat.SEMANAL));
            result.put("meses", DescriptionCatalog.toKey(MesesSat.catalog.findByName(StringUtils.leftPad(Integer.toString(day.getMonthValue()), 2, '0'))));
            result.put("anio", day.getYear());
        } else if (mesOption.isSelected()) {
            int anio = ((Number) anioMesCombo.getSelectedItem()).intValue();
            NamedObject mes = (NamedObject) mesCombo.getSelectedItem();
            result.put("periodicidad", DescriptionCatalog.toKey(PeriodicidadSat.MENSUAL));
            // The zero-based month id is shifted by one before padding, so id 0 looks up "01" and
            // id 11 looks up "12".
            result.put("meses", DescriptionCatalog.toKey(MesesSat.catalog.findByName(StringUtils.leftPad(Integer.toString(mes.getId() + 1), 2, '0'))));
            result.put("anio", anio);
        } else if (bimestreOption.isSelected()) {
            int anio = ((Number) anioBimestreCombo.getSelectedItem()).intValue();
            NamedObject bimestre = (NamedObject) bimestreCombo.getSelectedItem();
            result.put("periodicidad", DescriptionCatalog.toKey(PeriodicidadSat.BIMESTRAL));
            // Bimester names are looked up unpadded as the id plus 12, so bimester 1 looks up "13"
            // and bimester 6 looks up "18".
            result.put("meses", DescriptionCatalog.toKey(MesesSat.catalog.findByName(Integer.toString(bimestre.getId() + 12))));
            result.put("anio", anio);
        }
        return result;
    }

    /**
     * Each failed check throws a RuntimeException whose message names the missing choice;
     * returning normally means the input passed.
     */
    @Override
    protected void onConfirm() {

        // This check is needed because the branch combo starts unselected whenever branches exist.
        if (sucursalCombo.getSelectedItem() == null) {
            throw new RuntimeException("Indique si la creación es para la tienda matriz o una sucursal");
        }

        // Only the inputs of the selected period kind are checked; a picker whose date was cleared
        // returns null and is rejected.
        if (diaOption.isSelected()) {
            if (diaPicker.getDate() == null) {
                throw new RuntimeException("Seleccione un día válido");
            }
        } else if (semanaOption.isSelected()) {
            if (semanaPicker.getDate() == null) {
                throw new RuntimeException("Seleccione una semana válida");
            }
        } else if (mesOption.isSelected()) {
            if (mesCombo.getSelectedIndex() < 0) {
                throw new RuntimeException("Seleccione un mes válido");
            }
        } else if (bimestreOption.isSelected()) {
            if (bimestreCombo.getSelectedIndex() < 0) {
                throw new RuntimeException("Seleccione un bimestre válido");
            }
        }
    }
}
