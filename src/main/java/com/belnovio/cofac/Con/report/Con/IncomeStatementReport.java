/*
 * Builds the income statement options form and turns the chosen year, month, mode and movement
 * filter into parameters for JasperReportService. It also handles a three-step drill-down through
 * report hyperlinks: the statement opens account annexes through openAnnexes, the annexes open
 * MovimientosAuxiliares for one account through openAccountMovements, and those open a
 * ComprobanteReportData report through openAccountEntries. The year-end checkbox and the period
 * combo are enabled by rules tied to the selected mode. The account tree that the movements report
 * needs is built lazily, cached in two fields and dropped by reloadData.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.view.JRHyperlinkListener;

/**
 * Generate the income statement reports. The report include two types:
 * <p>
 * <ul>
 * <li>With a cumulative number</li>
 * <li>Comparing current year vs the last year</li>
 * </ul>
 */
public class IncomeStatementReport extends AbstractFormPanel {

    JComboBox yearCombo;
    JComboBox periodCombo;
    JCheckBox yearEndCheck;

    ButtonGroup periodGroup;

    JRadioButton accumulatedRadio;
    JRadioButton comparisonRadio;

    JComboBox movementTypeCombo;

    /**
     * Holds every catalog account wrapped as a tree node and keyed by account id. It stays null
     * until the first movements drill-down builds it, and reloadData resets it.
     */
    Map<Integer, CuentaContableTreeDto> accountTreeById;

    /**
     * Holds the accounts whose parent id is 0. It is built and reset together with
     * accountTreeById, and a null value here is the signal to rebuild both.
     */
    List<CuentaContableTreeDto> rootAccounts;


    @Override
    public String getTitle() {
        return "Reportes " + '\u00bb' + " Estado de Resultados";
    }

    @Override
    public String getDescription() {
        return "Generar el reporte del estado de resultados";
    }

    @Override
    protected JComponent createFormContent() {

        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        yearEndCheck = GuiUtils.createCheckBox("Fin del Ejercicio");

        periodGroup = new ButtonGroup();

        accumulatedRadio = GuiUtils.createRadioButton("Periodo con Acumulado");
        comparisonRadio = GuiUtils.createRadioButton("Ejercicio Actual vs Ejercicio Anterior");

        movementTypeCombo = GuiUtils.createComboBox();

        // cargamos el combo de año
        Calendar today = DateUtils.getCalendar();
        today.setTime(new Date());

        // Lists every year from 2014 through the current calendar year, and the preselection below
        // picks the last one.
        for (int year = 2014; year <= today.get(Calendar.YEAR); year++) {
            yearCombo.addItem(year);
        }
        yearCombo.setSelectedIndex(yearCombo.getItemCount() - 1);

        // cargamos el combo de mes
        CatalogConstants.fillMonthComboFixed(periodCombo);
        periodCombo.setSelectedIndex(0);

        movementTypeCombo.addItem(new NamedObject(1, "Todas"));
        movementTypeCombo.addItem(new NamedObject(2, "Cuentas con Saldo"));
        // The movement filter defaults to the id 2 option, and generateReport sends the selected
        // id as tipoMov.
        movementTypeCombo.setSelectedIndex(1);

        JPanel panel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));

        panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generaci\u00f3n del reporte"), "span, width 100%, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Ejercicio"), "align right");
        panel.add(yearCombo, "gapleft 10, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Periodo"), "align right");
        panel.add(periodCombo, "gapleft 10, growx");
        panel.add(yearEndCheck, "gapleft 10, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel());
        panel.add(accumulatedRadio, "gapleft 10, span 2, wrap");

        panel.add(GuiUtils.createSimpleLabel());
        panel.add(comparisonRadio, "gapleft 10, span 2, wrap");

        panel.add(GuiUtils.createSimpleLabel("Tipo de Movimiento"), "align right");
        panel.add(movementTypeCombo, "gapleft 10, span 2, growx, wrap 30px");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResumenVentasGenerarAction(this))), "span 3, align right");

        // Grouping the radios makes them mutually exclusive. Accumulated is the default mode,
        // which keeps the year-end checkbox disabled on first display.
        periodGroup.add(accumulatedRadio);
        periodGroup.add(comparisonRadio);
        accumulatedRadio.setSelected(true);

        ResumenVentasRefreshListener refreshListener = new ResumenVentasRefreshListener(this);
        accumulatedRadio.addActionListener(refreshListener);
        comparisonRadio.addActionListener(refreshListener);

        // Applies the enabling rules once for the defaults, because the listeners only react to
        // later clicks.
        updateYearEndEnabled();

        yearEndCheck.addActionListener(new PeriodComboListener(this));

        updateComparisonFields();

        return panel;
    }

    /**
     * Year-end only applies in comparison mode, so the checkbox is disabled while accumulated mode
     * is selected. The period rule is re-run afterwards because it depends on both controls.
     */
    final void updateYearEndEnabled() {

        if (accumulatedRadio.isSelected()) {
            yearEndCheck.setEnabled(false);
        } else {
            yearEndCheck.setEnabled(true);
        }

        updateComparisonFields();

    }

    /**
     * The period is needed unless comparison mode runs to year end. Accumulated mode leaves the
     * combo enabled, comparison with year-end unchecked leaves it enabled, and comparison with
     * year-end checked disables it.
     */
    final void updateComparisonFields() {

        periodCombo.setEnabled((accumulatedRadio.isSelected() || !yearEndCheck.isSelected()));

    }

    @Override
    protected void reloadData() {
        yearCombo.setEnabled(getSession().isActive());
        periodCombo.setEnabled(getSession().isActive());
        yearEndCheck.setEnabled(getSession().isActive());
        accumulatedRadio.setEnabled(getSession().isActive());
        comparisonRadio.setEnabled(getSession().isActive());
        movementTypeCombo.setEnabled(getSession().isActive());

        // Dropping the cached tree makes openAccountMovements reload the catalog the next time it
        // is used.
        accountTreeById = null;
        rootAccounts = null;

        // The blanket enables above would leave the year-end checkbox and the period combo on
        // whatever the mode, so the mode rules are reapplied here. When the session is inactive,
        // every control stays disabled.
        if (getSession().isActive()) {
            updateYearEndEnabled();
        }
    }

    void generateReport(ActionEvent event) {

        int year = ((Number) yearCombo.getSelectedItem()).intValue();
        int month = ((NamedObject) (periodCombo.getSelectedItem())).getId();
        int tipoPol = 1;

        // tipoPol is 2 only for comparison mode with year-end checked. Every other combination
        // sends 1, including accumulated mode with the checkbox left checked from earlier.
        if (comparisonRadio.isSelected() && yearEndCheck.isSelected()) {
            tipoPol = 2;
        }


        // Hyperlinks clicked in the rendered statement are routed to openAnnexes.
        final JRHyperlinkListener annexListener = hyperlink -> openAnnexes(hyperlink);

        Map<String, Object> params = new HashMap<>();
        params.put("linkListener", annexListener);
        params.put("ejercicio", year);
        params.put("mes", month);
        params.put("tipoPol", tipoPol);
        params.put("tipoMov", ((NamedObject) movementTypeCombo.getSelectedItem()).getId());

        if (accumulatedRadio.isSelected()) {
            params.put("reporte", "EstadoResultadosPeriodoConAcumulado");
        } else {
            params.put("reporte", "EstadoResultadosAnioActualVsAnterior");
        }
        getBean(JasperReportService.class).showAwt(DelegatingReportData.class, params);
    }

    /**
     * Rebuilds arguments from the clicked link and opens AnexosAlCatalogo over the link's date
     * range, for either one account or a comma-separated list of accounts.
     */
    public void openAnnexes(JRPrintHyperlink hyperlink) {
        List<JRPrintHyperlinkParameter> parameters = hyperlink.getHyperlinkParameters().getParameters();

        // Collectors.toMap throws if two parameters share a name or if a value is null.
        Map<String, Object> args = parameters.stream().collect(Collectors.toMap(
                param -> param.getName(),
                param -> param.getValue()
        ));

        List<Integer> cuentas = new ArrayList<>();


        LocalDate desde = LocalDateUtils.toLocalDate((java.util.Date) args.get("desde"));
        LocalDate hasta = LocalDateUtils.toLocalDate((java.util.Date) args.get("hasta"));
        final String tipo = (String) args.get("tipo");

        // A single cuentaId takes priority; otherwise the cuentas string is split on commas into
        // ids.
        if (args.containsKey("cuentaId")) {
            cuentas.add((Integer) args.get("cuentaId"));
        } else {
            cuentas.addAll(CollectionUtils.stringCommaToIntegerList((String) args.get("cuentas")));
        }

        // For "acumulado" links the start moves to January 1 of the same year, so a range that
        // begins on the first of May becomes year-to-date.
        if ("acumulado".equals(tipo)) {
            desde = LocalDate.of(desde.getYear(), Month.JANUARY, 1);
        }

        final JRHyperlinkListener listener = link -> openAccountMovements(link);

        // The same map is reused for the annex report, so the link's own parameters are cleared
        // first.
        args.clear();
        args.put("linkListener", listener);
        args.put("cuentas", cuentas);
        args.put("desde", desde.atStartOfDay());
        // The end becomes the last nanosecond of that day, so movements at any time on the final
        // date are included.
        args.put("hasta", hasta.atTime(23, 59, 59, 999999999));
        args.put("reporte", "AnexosAlCatalogo");
        getBean(JasperReportService.class).showAwt(DelegatingReportData.class, args);

    }

    /**
     * Opens MovimientosAuxiliares with movement filter 2 for the account named in the clicked
     * link, and builds the account tree cache on first use.
     */
    public void openAccountMovements(JRPrintHyperlink hyperlink) {

        List<JRPrintHyperlinkParameter> parameters = hyperlink.getHyperlinkParameters().getParameters();

        Map<String, Object> args = parameters.stream().collect(Collectors.toMap(
                param -> param.getName(),
                param -> param.getValue()
        ));

        if (rootAccounts == null) {
            rootAccounts = new ArrayList<>();
            accountTreeById = new HashMap<>();

            // Reads the whole catalog in ascending account-code order, passing -1 for both paging
            // arguments.
            List<CuentaContableDto> list = getCatalogoDao().findCuentasContables(null, CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
            for (CuentaContableDto dto : list) {
                accountTreeById.put(dto.getId(), CuentaContableTreeDto.toNormal(dto));
            }

            // All nodes exist before this pass, so a child is attached whatever the order of
            // parent and child in the list. The list is consumed from the front and ends empty.
            while (list.size() > 0) {
                CuentaContableDto dto = list.remove(0);

                CuentaContableTreeDto child = accountTreeById.get(dto.getId());

                // A parent id of 0 marks a root. A child whose parent id is not in the catalog is
                // attached nowhere and is left out of rootAccounts.
                if (dto.getSubcuentaDeId() == 0) {
                    rootAccounts.add(child);
                } else {
                    if (accountTreeById.containsKey(dto.getSubcuentaDeId())) {
                        CuentaContableTreeDto parent = accountTreeById.get(dto.getSubcuentaDeId());
                        parent.agregarHijo(child);
                    }
                }
            }
        }

        // The link must carry cuentaId as an Integer, because unboxing a missing value throws.
        int cuentaId = (Integer) args.get("cuentaId");

        java.util.Date desde = (java.util.Date) args.get("desde");
        java.util.Date hasta = (java.util.Date) args.get("hasta");

        CuentaContableTreeDto treeDto = accountTreeById.get(cuentaId);
        // The report receives the account's tree node, which holds any children attached above,
        // instead of a plain id.
        List<CuentaContableTreeDto> cuentas = CollectionUtils.toList(treeDto);

        final JRHyperlinkListener listener = link -> openAccountEntries(link);

        args.clear();
        args.put("linkListener", listener);
        args.put("reporte", "MovimientosAuxiliares");
        args.put("desde", desde);
        args.put("hasta", hasta);
        args.put("tipoMov", 2);
        args.put("cuentas", cuentas);

        getBean(JasperReportService.class).showAwt(DelegatingReportData.class, args);
    }

    /**
     * Opens ComprobanteReportData with opcion 1 for the single id carried by the link.
     */
    public void openAccountEntries(JRPrintHyperlink hyperlink) {
        List<JRPrintHyperlinkParameter> parameters = hyperlink.getHyperlinkParameters().getParameters();

        // The first parameter is read by position, not by name, and it must be an Integer.
        Object id = parameters.get(0).getValue();

        List<Integer> foliosDbId = CollectionUtils.toList((Integer) id);

        Map<String, Object> args = new HashMap<>();
        args.put("opcion", new Integer(1));
        args.put("ids", foliosDbId);
        getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, args);
    }
}
