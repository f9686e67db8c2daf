/*
 * Builds a Swing form for the general ledger report, where the user picks a year, a period mode, a
 * month range and a movement filter, and sends those choices to JasperReportService as a date
 * range. The panel registers itself as the hyperlink listener of the reports it opens, so clicks
 * inside them return to gotoHyperlink. A click on an integer link opens a voucher report, and a
 * click on an account-code link opens that account's auxiliary movements report. The account tree
 * used for those lookups is built lazily on the first account click and is discarded by
 * reloadData.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.view.JRHyperlinkListener;

@SuppressWarnings({"rawtypes", "unchecked"})
public class GeneralLedgerPanel extends AbstractFormPanel implements JRHyperlinkListener {
    // Holds the three period radios, so at most one can be selected and updatePeriodFieldsEnabled
    // can branch on the one that is.
    ButtonGroup periodGroup;
    JRadioButton dayOfMonthRadio;
    JRadioButton monthRangeRadio;
    JRadioButton fiscalYearRadio;

    JComboBox yearCombo;
    JComboBox startMonthCombo;
    JComboBox endMonthCombo;
    JComboBox movementTypeCombo;

    /**
     * Caché de cuentas que componen el arbol de las mismas
     */
    Map<String, CuentaContableTreeDto> accountsByCode;
    // Top-level accounts (subcuentaDeId 0) of the tree built in gotoHyperlink; null means the tree
    // has not been built since the last reloadData.
    List<CuentaContableTreeDto> rootAccounts;

    @Override
    public String getTitle() {
        return "Reportes » Libro Mayor";
    }

    @Override
    public String getDescription() {
        return "Generar el reporte de cuentas de mayor";
    }

    @Override
    protected JComponent createFormContent() {
        periodGroup = new ButtonGroup();
        this.dayOfMonthRadio = GuiUtils
            .createRadioButton("Por Días de un Mes");
        this.monthRangeRadio = GuiUtils
            .createRadioButton("Por Rango de Meses");
        this.fiscalYearRadio = GuiUtils
            .createRadioButton("Del Ejercicio");

        this.yearCombo = GuiUtils.createAutocompletionComboBox();
        this.startMonthCombo = GuiUtils.createAutocompletionComboBox();
        this.endMonthCombo = GuiUtils.createAutocompletionComboBox();
        this.movementTypeCombo = GuiUtils.createComboBox();

        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());

        // The year combo lists every year from 2014 through the current one, and the next line
        // selects the last, that is the current year.
        for (int i = 2014; i <= calendar.get(Calendar.YEAR); i++) {
            yearCombo.addItem(i);
        }
        yearCombo.setSelectedIndex(yearCombo.getItemCount() - 1);

        CatalogConstants.fillMonthCombo(this.startMonthCombo);
        // getMonthValue is 1-based and the index is 0-based, so for example March (3) selects
        // index 2, assuming fillMonthCombo adds the months in calendar order.
        this.startMonthCombo.setSelectedIndex(YearMonth.now().getMonthValue() - 1);

        movementTypeCombo.addItem(new NamedObject(1, "Todas"));
        movementTypeCombo.addItem(new NamedObject(2, "Con movimientos"));
        movementTypeCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
        movementTypeCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
        movementTypeCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
        // Index 4 is the fifth item added above, id 5, "Movimientos o saldo no cero", which is the
        // default filter.
        movementTypeCombo.setSelectedIndex(4);

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[][80!][120!][fill,grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, growx, wrap");
        panel.add(dayOfMonthRadio, "skip 1, wrap");
        panel.add(monthRangeRadio, "skip 1, wrap");
        panel.add(fiscalYearRadio, "skip 1, wrap");
        panel.add(GuiUtils.createSimpleLabel("Ejercicio"), "al r");
        panel.add(this.yearCombo, "growx");
        panel.add(startMonthCombo, "growx, wrap");
        panel.add(this.endMonthCombo, "skip 2, growx, wrap");
        
        panel.add(GuiUtils.createSimpleLabel("Tipo de Movimiento"), "align right");
        panel.add(this.movementTypeCombo, "gapleft 10, span 2, growx, wrap 30px");        
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarReporteTabAction(this))), "span 3, align right");

        periodGroup.add(dayOfMonthRadio);
        periodGroup.add(monthRangeRadio);
        periodGroup.add(fiscalYearRadio);
        dayOfMonthRadio.setSelected(true);

        // Each radio change re-applies which month combos are editable and what they hold.
        dayOfMonthRadio.addActionListener(e -> updatePeriodFieldsEnabled());
        monthRangeRadio.addActionListener(e -> updatePeriodFieldsEnabled());
        fiscalYearRadio.addActionListener(e -> updatePeriodFieldsEnabled());
        // Changing the start month rebuilds the end list, so the end month can never precede the
        // start.
        startMonthCombo.addActionListener(e -> reloadEndMonths());
        // The start combo was filled before its listener existed, so the end combo must be filled
        // here. updatePeriodFieldsEnabled() calls setSelectedIndex on it, which throws on an empty combo.
        reloadEndMonths();

        return panel;
    }

    // Sets the month combos for the chosen mode; reloadData calls it after its blanket enable so
    // these per-mode disables win.
    private void updatePeriodFieldsEnabled() {
        if (dayOfMonthRadio.isSelected()) {
            // Index 0 of the end list is the start month itself, so day-of-month mode reports
            // exactly one month.
            endMonthCombo.setSelectedIndex(0);
            startMonthCombo.setEnabled(true);
            endMonthCombo.setEnabled(false);

        } else if (monthRangeRadio.isSelected()) {
            startMonthCombo.setEnabled(true);
            endMonthCombo.setEnabled(true);

        } else {
            // Selecting the first start month fires the start listener, which refills the end list
            // from that month; only then does selecting the last end item cover the whole year.
            startMonthCombo.setSelectedIndex(0);
            endMonthCombo.setSelectedIndex(endMonthCombo.getItemCount() - 1);
            startMonthCombo.setEnabled(false);
            endMonthCombo.setEnabled(false);
        }
    }

    // Requires a selected start month, because its id is read unconditionally. Example: if the
    // start id is 4, the end list holds ids 4 and up, and id 4 is selected.
    private void reloadEndMonths() {
        endMonthCombo.removeAllItems();
        int selectedMonthId = ((NamedObject)startMonthCombo.getSelectedItem()).getId();

        for (NamedObject monthItem : CatalogConstants.addMonthItems(new ArrayList<NamedObject>())) {
            if (monthItem.getId() >= selectedMonthId) {
                endMonthCombo.addItem(monthItem);
            }
        }

        endMonthCombo.setSelectedIndex(0);
    }

    // All inputs are enabled or disabled together by the single permission check.
    @Override
    protected void reloadData() {
        yearCombo.setEnabled(getPermissions().isAllowed());
        dayOfMonthRadio.setEnabled(getPermissions().isAllowed());
        monthRangeRadio.setEnabled(getPermissions().isAllowed());
        fiscalYearRadio.setEnabled(getPermissions().isAllowed());
        startMonthCombo.setEnabled(getPermissions().isAllowed());
        endMonthCombo.setEnabled(getPermissions().isAllowed());
        movementTypeCombo.setEnabled(getPermissions().isAllowed());

        // Caché de cuentas que componen el arbol de las mismas
        accountsByCode = null;
        rootAccounts = null;

        if (getPermissions().isAllowed()) {
            updatePeriodFieldsEnabled();
        }
    }

    void runReport(ActionEvent e) {
        // Only day-of-month mode sends 1; month-range and fiscal-year modes both send 2 and differ
        // only in the months chosen.
        int peticion = dayOfMonthRadio.isSelected() ? 1 : 2;
        int year = ((Number) yearCombo.getSelectedItem()).intValue();
        int monthStartId = ((NamedObject) startMonthCombo.getSelectedItem()).getId();
        int monthEndId = ((NamedObject) endMonthCombo.getSelectedItem()).getId();
        // Month ids are used directly as calendar months. Example: start 2 and end 4 give the
        // first day of February through the last day of April of the selected year.
        LocalDate fecha1 = YearMonth.of(year, monthStartId).atDay(1);
        LocalDate fecha2 = YearMonth.of(year, monthEndId).atEndOfMonth();
        Map parametros = new HashMap();
        // Passing this panel makes links in the rendered ledger call gotoHyperlink.
        parametros.put("linkListener", this);
        parametros.put("reporte", "LibroMayor");
        parametros.put("periodicidad", peticion);
        parametros.put("desde", fecha1);
        parametros.put("hasta", fecha2);
        parametros.put("tipoMov", ((NamedObject)movementTypeCombo.getSelectedItem()).getId());
        getBean(JasperReportService.class).showAwt(DelegatingReportData.class, parametros);
    }

    @Override
    public void gotoHyperlink(JRPrintHyperlink hyperlink) {
        Object destino = null;
        List parametros = hyperlink.getHyperlinkParameters().getParameters();
        destino = ((JRPrintHyperlinkParameter) parametros.get(0)).getValue();

        if (destino instanceof Integer) {
            // The voucher report receives a one-element id list with opcion 1.
            List<Integer> ids = CollectionUtils.toList(new Integer[]{(Integer) destino});
            Map params = new HashMap();
            params.put("opcion", new Integer(1));
            params.put("ids", ids);
            getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, params);
            return;
        }

        LocalDateTime desde = (LocalDateTime) ((JRPrintHyperlinkParameter) parametros.get(1)).getValue();
        LocalDateTime hasta = (LocalDateTime) ((JRPrintHyperlinkParameter) parametros.get(2)).getValue();

        if (rootAccounts == null) {
            rootAccounts = new ArrayList<CuentaContableTreeDto>();
            accountsByCode = new HashMap<>();
            // Accounts are fetched ordered by code ascending; first every code is mapped to a tree
            // node, then parents are linked in the loop below.
            List<CuentaContableDto> cuentas = getCatalogoDao().findCuentasContables(null, CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);

            for (CuentaContableDto cuenta: cuentas) {
                accountsByCode.put(cuenta.getCuenta(), CuentaContableTreeDto.toNormal(cuenta));
            }

            // Consumes the fetched list, placing each account either among the roots or under its
            // parent, looked up by the parent's code.
            while (cuentas.size() > 0) {
                CuentaContableDto cuenta = cuentas.remove(0);
                final CuentaContableTreeDto cuentaTree = accountsByCode.get(cuenta.getCuenta());

                if (cuenta.getSubcuentaDeId() == 0) {
                    rootAccounts.add(cuentaTree);

                } else {
                    // An account whose parent code is not in the map is left attached to nothing.
                    if (accountsByCode.containsKey(cuenta.getSubcuentaDeCuenta())) {
                        accountsByCode.get(cuenta.getSubcuentaDeCuenta()).agregarHijo(cuentaTree);
                    }
                }
            }
        }

        final String cuentaLink = (String) destino;
        // The clicked code is resolved through the cached map, and the auxiliary report receives
        // just that one account node.
        CuentaContableTreeDto cuenta = accountsByCode.get(cuentaLink);
        List<CuentaContableTreeDto> cuentas = CollectionUtils.toList(new CuentaContableTreeDto[]{cuenta});

        Map parametrosSalida = new HashMap();
        parametrosSalida.put("linkListener", this);
        parametrosSalida.put("reporte", "MovimientosAuxiliares");
        // The LocalDateTime bounds from the link are converted to Timestamp for the auxiliary
        // report.
        parametrosSalida.put("desde", Timestamp.valueOf(desde));
        parametrosSalida.put("hasta", Timestamp.valueOf(hasta));
        // The movement filter is read from the combo as it is now, not as it was when the ledger
        // was generated.
        parametrosSalida.put("tipoMov", ((NamedObject)movementTypeCombo.getSelectedItem()).getId());
        parametrosSalida.put("cuentas", cuentas);
        // Because this panel is again the link listener, links inside the auxiliary report also
        // come back to gotoHyperlink.
        getBean(JasperReportService.class).showAwt(DelegatingReportData.class, parametrosSalida);
    }
}
