/*
 * Swing panel that lists payable accounts page by page, filters them by year, period, status and
 * search fields, and runs bookkeeping and payment work on the selected rows. getFilters combines
 * the base filters with the combo choices, and loadPojos sends them to the CatalogoDao. The poliza
 * methods build PolizaMovimientoDto lists and hand them to a PolizaFormPanel: per-account
 * liability entries from CFDI or payroll data, one unified liability summing several accounts, or
 * a reversal that swaps cargo and abono. The payment methods build CuentaPorPagarMovimientoDto
 * prototypes from each account's current balance and hand them to a capture dialog. After a dialog
 * reports success, the affected rows are re-read by id and replaced in the table model, and
 * exportExcel writes a temporary xlsx from report JSON for the selected year and period.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.discount.ApplyDiscountDialog;
import com.belnovio.cofac.Con.discount.CapturarPagoDialog;
import com.belnovio.cofac.Con.discount.CuentaPorPagarDialog;
import com.belnovio.cofac.Con.discount.DiscountDetailDialog;
import com.belnovio.cofac.Con.discount.MassPaymentDialog;
import com.belnovio.cofac.Con.discount.PayrollPaymentDialog;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dialogs.EmittedLinesDialog;
import com.belnovio.cofac.dialogs.PartidasDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaNominaXdata;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.util2.PolizaPrinter;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class PayableAccountsPanel extends PojoPagedPanel<CuentaPorPagarDto> implements PropertyChangeListener {

    /**
     * Year, period and status selectors in the button bar. getFilters and exportExcel cast their
     * selected items to NamedObject, so createButtonPanel must have filled them before either
     * method runs.
     */
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    protected JComboBox statusCombo;
    /**
     * Currency catalog loaded lazily by the first payment registration and then kept for the life
     * of the panel. The individual and unified payment paths pass it to CapturarPagoDialog.
     */
    List<MonedaDto> currencies;

    public PayableAccountsPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Bancos » Cuentas por Pagar";
    }

    @Override
    public String getDescription() {
        return "Muestra y administra las cuentas por pagar, pendientes y terminadas";
    }

    @Override
    protected JPanel createButtonPanel(JPanel rightPanel) {
        // All three combos use the autocompletion factory, and one item listener is attached to
        // each of them at the end of this method.
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        statusCombo = GuiUtils.createAutocompletionComboBox();
        FormUtils.fillYears(yearCombo, true);
        // Index 0 of the filled year list becomes the starting year filter.
        yearCombo.setSelectedIndex(0);
        FormUtils.fillMonthPeriods(periodCombo, true);
        // The NamedObject ids 0 to 5 are the codes that getFilters switches on. Renumbering or
        // reordering these entries must be matched there, or a choice will filter on the wrong
        // status.
        statusCombo.addItem(new NamedObject(0, "Todas"));
        statusCombo.addItem(new NamedObject(1, "Vigentes"));
        statusCombo.addItem(new NamedObject(2, "Pendientes"));
        statusCombo.addItem(new NamedObject(3, "Pagadas"));
        statusCombo.addItem(new NamedObject(4, "Canceladas"));
        statusCombo.addItem(new NamedObject(5, "Por Contabilizar"));
        // Index 2 is 'Pendientes', so the listing opens restricted to the statuses Por Pagar,
        // Abonada and Por Descontar.
        statusCombo.setSelectedIndex(2);
        JPanel filterPanel = new JPanel(new MigLayout("insets 0"));
        filterPanel.add(GuiUtils.createBoldLabel("Año"));
        filterPanel.add(GuiUtils.createBoldLabel("Periodo"));
        filterPanel.add(GuiUtils.createBoldLabel("Status"), "wrap");
        filterPanel.add(yearCombo);
        filterPanel.add(periodCombo);
        filterPanel.add(statusCombo);
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(filterPanel);
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        // The accounting menu button appears only with an accounting license. createTable and
        // createFilters use the same check to add the poliza columns and poliza filters.
        if (getSession().getLicense().isContabilidad()) {
            buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ContabilizarMenuAction(this))));
        }
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DescontarPagarAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DiscountsAction(this))));
        buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PagarAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PagosAction(this))));
        buttonPanel.add(new JLabel(), "width 100%");
        // The toggle button receives the content component cast to JSplitPane, plus the table and
        // search panels. getContentComponent must therefore already return a JSplitPane when this
        // runs, or the cast throws ClassCastException.
        buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
        // One shared listener instance, given this panel, is registered on all three combos, so a
        // change in any of them goes through PayableResetItemListener.
        PayableResetItemListener listener = new PayableResetItemListener(this);
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        statusCombo.addItemListener(listener);
        return buttonPanel;
    }

    @Override
    protected JPanel createPagingPanel(JPanel rightPanel) {
        // The two report buttons go into their own panel, which is then passed to the superclass
        // as the panel to place in the paging bar.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PartidasAction3(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ComparativeReportAction(this))));
        return super.createPagingPanel(buttonPanel);
    }

    @Override
    protected PojoTable createTable() {
        // Each column maps a CuentaPorPagarDto property to a header and tooltip. setExportFields
        // lists query field names for the column, and gives two names (egr. and ing.) where the
        // value can come from either the egreso side or the ingreso side.
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new ColumnBuilder("origen", "Origen", "Indica la procedencia de la cuenta por pagar").setExportFields("e.origen"));
        columns.add(new ColumnBuilder("beneficiarioNombre", "Beneficiario", "Nombre del beneficiario").setExportFields("ben.nombre"));
        columns.add(new ColumnBuilder("beneficiarioRfc", "RFC", "RFC del beneficiario").setExportFields("ben.rfc"));
        columns.add(new ColumnBuilder("fecha", "Fecha", "Fecha de la cuenta por pagar", CellRendererFactory.of(FormatUtils.SimpleDateFormat)).setExportFields("e.fecha"));
        columns.add(new ColumnBuilder("concepto", "Concepto", "Descripción del concepto de la cuenta por pagar").setExportFields("e.concepto"));
        columns.add(new ColumnBuilder("total", "Total", "Importe total indicado en el cfdi que ampara ésta cuenta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.total"));
        columns.add(new ColumnBuilder("pagado", "Pag/Desc", "Importe total pagado o descontado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.pagado"));
        columns.add(new ColumnBuilder("saldo", "Saldo", "Saldo actual de la cuenta por pagar", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("#saldo"));
        columns.add(new ColumnBuilder("moneda", "Moneda", "Moneda de la cuenta").setExportFields("egr.moneda","ing.moneda"));
        columns.add(new ColumnBuilder("tipoCambio", "T.C.", "Tipo de cambio de la cuenta por pagar", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("egr.tipocambio","ing.tipocambio"));
        columns.add(new ColumnBuilder("status", "Status", "Status de la cuenta por pagar").setExportFields("e.status"));
        columns.add(new ColumnBuilder("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.totalmxn"));
        columns.add(new ColumnBuilder("pagadoMxn", "Pag/Desc MXN", "Total pagado o descontado de la cuenta en pesos mexicanos", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.pagadomxn"));
        columns.add(new ColumnBuilder("cfdiTipoComprobante", "Tipo", "Tipo de comprobante del CFDI que ampara la cuenta").setExportFields("egr.tipocomprobante","ing.tipocomprobante"));
        columns.add(new ColumnBuilder("cfdiMetodoPago", "Método", "Método de pago del CFDI que ampara la cuenta").setExportFields("egr.metodopago","ing.metodopago"));
        columns.add(new ColumnBuilder("cfdiUuid", "UUID", "Folio fiscal indicado en el cfdi que ampara ésta cuenta").setExportFields("egr.uuid","ing.uuid"));
        columns.add(new ColumnBuilder("comentarios", "Comentarios").setExportFields("e.comentarios"));

        // The poliza columns are appended only with an accounting license, so column indexes after
        // 'comentarios' depend on the license. The default sort below is not affected, because its
        // index points at an earlier column.
        if (getSession().getLicense().isContabilidad()) {
            columns.add(new ColumnBuilder("polizaPasivo", "Pasivo", "Indica la póliza de pasivo para esta cuenta").setExportFields("ppa.ejercicio", "ppa.periodo", "ppa.numero"));
            columns.add(new ColumnBuilder("polizaCancelacion", "Cancelación", "Indica la póliza de inversión del pasivo para ésta cuenta").setExportFields("pcp.ejercicio", "pcp.periodo", "pcp.numero"));
        }

        PojoTable table = new PojoTable(CuentaPorPagarDto.class,
                columns.toArray(new PojoColumn[columns.size()]),
                false, true);
        // Column 3 is 'fecha' (origen 0, beneficiarioNombre 1, beneficiarioRfc 2), so rows start
        // sorted newest first.
        table.getPojoModel().addSort(3, PojoTableModel.SORT_DIR.DESC);

        // Totales de cfdi's seleccionados
        LabelWithValueHeaderLabel totalHeaderLabel = new LabelWithValueHeaderLabel("Total Seleccionado:", "0");
        // The header label starts at "0". PayableTotalListener receives the panel and this label,
        // and is called on every selection change of the table.
        table.addHeaderLabel(totalHeaderLabel);
        table.getSelectionModel().addListSelectionListener(new PayableTotalListener(this, totalHeaderLabel));
        // Five row colours are passed to PayableRowColorer in the order outdated, pending,
        // accrued, paid and canceled. The colorer also receives the table and the panel to pick
        // one per row.
        Color outdatedColor = new Color(0xF5DA81);
        Color pendingColor = new Color(0xFFFF99);
        Color accruedColor = new Color(0xFF9999);
        Color paidColor = new Color(0xCCFFCC);
        Color canceledColor = new Color(0x66ff66);
        table.setCellColorer(new PayableRowColorer(this, table, outdatedColor, pendingColor, accruedColor, paidColor, canceledColor));

        return table;
    }

    @Override
    protected void reloadData() {
        super.reloadData();
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filterProperties = new ArrayList<>();
        // Every filter property receives this panel as a listener. propertyChange below turns any
        // event it fires into a reset() of the listing.
        filterProperties.add(new FilterPropertyWrapper("Beneficiario", new TextFilterProperty("ben.nombre", this)));
        filterProperties.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("ben.rfc", this)));
        filterProperties.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        filterProperties.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto", this)));
        filterProperties.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        filterProperties.add(new FilterPropertyWrapper("Tipo de Comprobante", new ComboFilterProperty("egr.tipocomprobante", this, new Object[]{"ingreso", "egreso", "nomina"})));
        filterProperties.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("egr.serie", this)));
        filterProperties.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("egr.folio", this)));
        filterProperties.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("egr.uuid", this)));

        // The poliza-number filters exist only with an accounting license, matching the poliza
        // columns added in createTable.
        if (getSession().getLicense().isContabilidad()) {
            filterProperties.add(new FilterPropertyWrapper("No. Póliza Pasivo", new IntegerFilterProperty("ppa.numero", this)));
            filterProperties.add(new FilterPropertyWrapper("No. Póliza Pasivo Can.", new IntegerFilterProperty("pcp.numero", this)));
        }

        return filterProperties;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change event that reaches the panel triggers a full reset, whatever its
        // name or value.
        reset();
    }

    @Override
    protected List<Filter> getFilters() {
        List<Filter> filters = super.getFilters();
        // The superclass may return null here. A fresh list is created in that case so the combo
        // filters can still be appended.
        if (filters == null) {
            filters = new ArrayList<>();
        }

        // buildFilter turns the year and period selections into a filter on e.fecha. addIfNotNull
        // skips it when buildFilter returns null, and the listing then has no date restriction.
        Filter dateFilter = FormUtils.buildFilter(yearCombo, periodCombo, "e.fecha");
        CfdiReportUtils.addIfNotNull(filters, dateFilter);

        // Status
        NamedObject status = (NamedObject) statusCombo.getSelectedItem();
        // Id 0 ('Todas') adds no status filter. Id 1 excludes Cancelada and id 2 keeps three
        // pending statuses. Ids 3 and 4 match Pagada and Cancelada exactly. Id 5 ('Por
        // Contabilizar') adds two filters: the account is not canceled and e.polizapasivo_id is
        // null.
        if (status.getId() > 0) {
            if (status.getId() == 1) {
                filters.add(FilterFactory.notEq("e.status", "Cancelada"));
            } else if (status.getId() == 2) {
                filters.add(FilterFactory.in("e.status", new Object[]{"Por Pagar", "Abonada", "Por Descontar"}));
            } else if (status.getId() == 3) {
                filters.add(FilterFactory.eq("e.status", "Pagada"));
            } else if (status.getId() == 4) {
                filters.add(FilterFactory.eq("e.status", "Cancelada"));
            } else if (status.getId() == 5) {
                filters.add(FilterFactory.notEq("e.status", "Cancelada"));
                filters.add(FilterFactory.isNull("e.polizapasivo_id"));
            }
        }

        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCatalogoDao().countCuentasPorCobrarMovimientoAlternas(filters);
    }

    @Override
    protected List<CuentaPorPagarDto> loadPojos(List<Filter> filters, List<Order> orderAndPage, int page, int pageSize) {
        // The DAO takes pageSize before page, which is the reverse of this method's parameter
        // order.
        return getCatalogoDao().findCuentasPorPagar(filters, orderAndPage, pageSize, page);
    }

    @Override
    protected void onDoubleClick() {
        CuentaPorPagarDto cuenta = getSelectedDto();
        // The edit dialog is built with null as its third argument. When loadCuenta returns true,
        // the account is re-read by id and replaces the row, so the table shows stored values
        // rather than the edited DTO.
        CuentaPorPagarDialog cuentaPorPagarDialog = new CuentaPorPagarDialog(getWindow(), getRecordService(), null);
        cuentaPorPagarDialog.setFormTitle("Modificar Cuenta por Pagar");
        if (cuentaPorPagarDialog.loadCuenta(cuenta)) {
            CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updatedCuenta);
        }
    }

    @Override
    protected void deleteSelected() {
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las cuentas seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // For each selected account, cancelPolizaMovimiento is called with its id and the row is
        // then removed from the model. An exception from the service stops the loop: earlier rows
        // are already processed and later ones are left as they were.
        for (CuentaPorPagarDto selected : getSelectedDtos()) {
            getRecordService().cancelPolizaMovimiento(selected.getId());
            getTable().getPojoModel().deletePojo(selected);
        }
    }

    final void generatePolicies(boolean unique) {
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos();
        // The selected list is sorted in place by fecha, so both the background task and the
        // one-by-one dialogs visit accounts oldest first. A null fecha makes compareTo throw here.
        selectedCuentas.sort((o1, o2) -> (o1.getFecha().compareTo(o2.getFecha())));
        // xdata supplies the poliza rules JSON. PolizaTemplates is built from it under the 'Cuenta
        // Por Pagar' name, and parseJsonOrEmpty stands in for missing rules.
        CuentaPorPagarBancosCrearPolizaXdata xdata = getXdataFactory().buildPolizaBancos();
        PolizaTemplates templates = new PolizaTemplates(VentaJsonUtils.parseJsonOrEmpty(xdata.getReglasJson()),
                "Cuenta Por Pagar");

        // With unique true, all accounts are handed to one background thread and a template is
        // required. With unique false, a PolizaFormPanel opens for each account in turn, and the
        // loop stops at the first account for which createPolicyForAccount returns false.
        if (unique) {
            if (!templates.hasPolizaTemplate()) {
                throw new RuntimeException("Configure el concepto para pólizas de Cuentas por Pagar en Global -> Configuraciones Globales -> Contabilidad");
            }
            // The thread is started before the progress dialog's title and messages are set.
            // CrearPolizasXdataTask receives the panel, the dialog, the sorted accounts, xdata and
            // the templates.
            ProgressDialog progressDialog = new ProgressDialog(getWindow());
            Thread thread = new Thread(new CrearPolizasXdataTask(this, progressDialog, selectedCuentas, xdata, templates));
            thread.setName("CreacionPolizasCxpMasivasThread");
            thread.start();

            progressDialog.updateTitleAndMessages("Creación de Pólizas Masivamente", "Creación de Pólizas de Cuentas por Pagar");
        } else {
            for (int i = 0; i < selectedCuentas.size(); i++) {
                // counter is 1-based and totalSelected is the list size, giving form titles such
                // as 'Cuenta 2 de 5'. crearPoliza is passed as false on this path.
                if (!createPolicyForAccount(getWindow(), selectedCuentas.get(i), (i + 1), selectedCuentas.size(),
                        xdata, templates, false)) {
                    break;
                }
            }
        }

        // Reselection runs right after the loop or right after the thread start. In the threaded
        // case it does not wait for the task to finish.
        SwingHelper.reselectSelectedRows(getTable());
    }

    final boolean createPolicyForAccount(Window window, CuentaPorPagarDto selectedIngreso, int counter, int totalSelected,
                                         CuentaPorPagarBancosCrearPolizaXdata xdata, PolizaTemplates templates,
                                         boolean crearPoliza) {
        // The form needs two catalogs. The poliza keys are sorted with NaturalOrderComparator, so
        // '2' sorts before '10'. The active ledger accounts are ordered by account code and
        // unpaged (-1, -1).
        List<String> cuentasContables = getCatalogoDao().listClavesPoliza();
        Collections.sort(cuentasContables, new NaturalOrderComparator());
        // Reference written on each CFDI entry: the serie/folio when it has non-blank text,
        // otherwise the UUID.
        String docNumero = StringUtils.trimToNull(selectedIngreso.getCfdiSerieFolio()) != null ? selectedIngreso.getCfdiSerieFolio() : selectedIngreso.getCfdiUuid();
        List cuentasContables2 = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
        final List<PolizaMovimientoDto> movimientos = new ArrayList<>();
        int numMovimiento = 0;
        // numerarMovimientos starts true. The payroll branch clears it so its sequential numbers
        // are kept; otherwise the lines are renumbered through the templates further down.
        boolean numerarMovimientos = true;

        // A CfdiRecibido account builds its liability from the received CFDI: subtotal, discount,
        // taxes, total and, for foreign currency, an exchange difference. Any comprobante type
        // other than 'egreso' counts as isIngreso. For an egreso, every cxpMovimiento /
        // cxpMovimientoAbono choice below is swapped.
        if ("CfdiRecibido".equals(selectedIngreso.getOrigen())) {
            boolean isIngreso = !"egreso".equals(selectedIngreso.getCfdiTipoComprobante());
            boolean isMxn = CfdiReportUtils.isPesoAmount(selectedIngreso.getMoneda(), selectedIngreso.getTipoCambio());
            EgresoDto egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(selectedIngreso.getEgresoId()));
            List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
            // Relations are fetched for this beneficiary plus those with no person, limited to
            // tipopoliza 3 and agrupacion 'cxp'. indexRelaciones turns them into the nested
            // Integer/String map that every cxp builder call receives.
            Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones = PolizaUtils.indexRelaciones(
                    getCatalogoDao().findRelacionesPolizaSimple(
                            CollectionUtils.toList(
                                    FilterFactory.or(FilterFactory.eq("e.persona_id", selectedIngreso.getBeneficiarioId()), FilterFactory.isNull("e.persona_id")),
                                    FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)),
                                    FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
            BigDecimal importe = selectedIngreso.getCfdiSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(selectedIngreso.getCfdiDescuento());
            BigDecimal total = selectedIngreso.getCfdiTotal();
            List<CfdiImpuestoDto> impuestos2 = new ArrayList<>();
            // When retentions are not posted to the liability, each 'Retension' amount is added to
            // the total, so the supplier line carries the CFDI total plus retentions. Example:
            // total 1,060 with a 40 retention gives 1,100. Only with isPasivarRetenciones true do
            // retentions get their own lines further down.
            if (!xdata.isPasivarRetenciones()) {
                for (CfdiImpuestoDto impuesto : impuestos) {
                    if ("Traslado".equals(impuesto.getTipo())) {
                        impuestos2.add(impuesto);
                    } else if ("Retension".equals(impuesto.getTipo())) {
                        total = NumericUtils.bgAdd(total, impuesto.getValor());
                    }
                }
            }
            // Foreign currency: subtotal, discount and each tax value are multiplied by the tipo
            // de cambio and rounded to 2 decimals, which overwrites the values in the parsed tax
            // list. The total is converted only with isMonExtEnPesos; otherwise it stays in CFDI
            // currency and gets a difference line. Example: subtotal 100 at TC 17.5 becomes
            // 1,750.00.
            if (!isMxn) {
                importe = CfdiReportUtils.round2(NumericUtils.bgMuliply(importe, selectedIngreso.getTipoCambio()));
                descuento = CfdiReportUtils.round2(NumericUtils.bgMuliply(descuento, selectedIngreso.getTipoCambio()));
                if (xdata.isMonExtEnPesos()) {
                    total = CfdiReportUtils.round2(NumericUtils.bgMuliply(total, selectedIngreso.getTipoCambio()));
                }
                for (CfdiImpuestoDto impuesto : impuestos) {
                    impuesto.setValor(CfdiReportUtils.round2(NumericUtils.bgMuliply(impuesto.getValor(), selectedIngreso.getTipoCambio())));
                }
            }
            // First line: the subtotal under '__Subtotal__' for an income-type CFDI, or under
            // '__Descuento__' on the other builder for an egreso. Each line takes ++numMovimiento,
            // so numbers run 1, 2, 3 in creation order.
            if (isIngreso) {
                movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), "__Subtotal__", ++numMovimiento, docNumero, importe, "Doble clic para asignar cuenta de Gastos o Compras"));
            } else {
                movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), "__Descuento__", ++numMovimiento, docNumero, importe, "Doble clic para asignar cuenta de descuentos"));
            }
            // The discount gets a line only when it is positive. A null discount was already
            // turned into zero by safeBg, so it adds nothing.
            if (NumericUtils.gtZero(descuento)) {
                if (isIngreso) {
                    movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), "__Descuento__", ++numMovimiento, docNumero, descuento, "Doble clic para asignar cuenta de descuentos"));
                } else {
                    movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), "__Subtotal__", ++numMovimiento, docNumero, descuento, "Doble clic para asignar cuenta de Gastos o Compras"));
                }
            }
            // Only positive tax values become lines, and each passes 0 as the person id. Traslados
            // get a line in every case. 'Retension' gets a line only with isPasivarRetenciones,
            // because otherwise it was folded into the total. Any other tipo gets no line.
            for (CfdiImpuestoDto impuesto : impuestos) {
                if (NumericUtils.gtZero(impuesto.getValor())) {
                    String concepto = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
                    if ("Traslado".equals(impuesto.getTipo())) {
                        if (isIngreso) {
                            movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), 0, concepto, ++numMovimiento, docNumero, impuesto.getValor(), "Doble clic para asignar cuenta de " + concepto + " por pagar"));
                        } else {
                            movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), 0, concepto, ++numMovimiento, docNumero, impuesto.getValor(), "Doble clic para asignar cuenta de " + concepto + " por pagar"));
                        }
                    } else if (xdata.isPasivarRetenciones() && "Retension".equals(impuesto.getTipo())) {
                        if (isIngreso) {
                            movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), 0, concepto, ++numMovimiento, docNumero, impuesto.getValor(), "Doble clic para asignar cuenta de " + concepto));
                        } else {
                            movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), 0, concepto, ++numMovimiento, docNumero, impuesto.getValor(), "Doble clic para asignar cuenta de " + concepto));
                        }
                    }
                }
            }

            // Total de la factura
            String concepto = "__Total__";
            // The supplier line uses concept '__Total__', or '__Total__' plus the currency code
            // (for example '__Total__USD') when the total stayed in foreign currency. The help
            // text then asks for a supplier account in that currency.
            String help = "Doble clic para asignar cuenta del acreedor o proveedor";
            if (!isMxn && !xdata.isMonExtEnPesos()) {
                concepto = "__Total__" + selectedIngreso.getMoneda();
                help = "Doble clic para asignar cuenta del proveedor en moneda " + selectedIngreso.getMoneda();
            }
            if (isIngreso) {
                movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), concepto, ++numMovimiento, docNumero, total, help));
            } else {
                movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), concepto, ++numMovimiento, docNumero, total, help));
            }
            // When the total stayed in foreign currency, the gap between its peso value and its
            // nominal amount goes to '__Diferencia__' plus the currency. Example: 100 USD at TC
            // 17.5 gives totalMxn 1,750.00 and dif 1,650.00, placed on the same builder as the
            // total for an income-type CFDI. Equal amounts add no line.
            if (!isMxn && !xdata.isMonExtEnPesos()) {
                concepto = "__Diferencia__" + selectedIngreso.getMoneda();
                BigDecimal totalMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(total, selectedIngreso.getTipoCambio()));
                if (isIngreso) {
                    if (NumericUtils.gt(totalMxn, total)) {
                        BigDecimal dif = NumericUtils.bgDel(totalMxn, total);
                        movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), concepto, ++numMovimiento, docNumero, dif, "Doble clic para asignar cuenta complementaria en moneda " + selectedIngreso.getMoneda()));
                    } else if (NumericUtils.lt(totalMxn, total)) {
                        BigDecimal dif = NumericUtils.bgDel(total, totalMxn);
                        movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), concepto, ++numMovimiento, docNumero, dif, "Doble clic para asignar cuenta complementaria en moneda " + selectedIngreso.getMoneda()));
                    }
                } else {
                    if (NumericUtils.gt(totalMxn, total)) {
                        BigDecimal dif = NumericUtils.bgDel(totalMxn, total);
                        movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), concepto, ++numMovimiento, docNumero, dif, "Doble clic para asignar cuenta complementaria en moneda " + selectedIngreso.getMoneda()));
                    } else if (NumericUtils.lt(totalMxn, total)) {
                        BigDecimal dif = NumericUtils.bgDel(total, totalMxn);
                        movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), selectedIngreso.getBeneficiarioId(), concepto, ++numMovimiento, docNumero, dif, "Doble clic para asignar cuenta complementaria en moneda " + selectedIngreso.getMoneda()));
                    }
                }
            }
        } else if ("Nomina".equals(selectedIngreso.getOrigen())) {
            // A Nomina account builds its liability from payroll data loaded for this account:
            // percepciones and deducciones grouped by clave, and taxes from every related income
            // CFDI. It closes with one '__Total__' line. References use the account concepto
            // instead of a document number.
            CuentaPorPagarBancosCrearPolizaNominaXdata nominaXdata = getXdataFactory().buildPolizaNomina(selectedIngreso.getId());
            Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones = PolizaUtils.indexRelaciones(nominaXdata.getRelaciones());
            Map<String, MutablePair<BigDecimal, String>> percepciones = new HashMap<>();
            Map<String, MutablePair<BigDecimal, String>> deducciones = new HashMap<>();
            List<CfdiImpuestoDto> impuestos = new ArrayList<>();
            // The tax lists of all related payroll CFDIs are concatenated without merging, so the
            // same tax label can appear on several lines.
            for (IngresoDto ingreso : nominaXdata.getIngresos()) {
                impuestos.addAll(TaxUtils.parseTaxListJson(ingreso.getImpuestos()));
            }
            // Amounts are summed per clave with gravado plus exento, and the first record seen
            // fixes the stored description. Example: two P001 records of 1,000+200 and 800+0 give
            // a P001 total of 2,000.
            for (PercepcionConsultaDto percepcion : nominaXdata.getPercepciones()) {
                if (!percepciones.containsKey(percepcion.getClave())) {
                    percepciones.put(percepcion.getClave(), MutablePair.of(NumericUtils.ZERO, percepcion.getDescripcion()));
                }
                MutablePair<BigDecimal, String> valueDesc = percepciones.get(percepcion.getClave());
                valueDesc.setLeft(CfdiReportUtils.sumAmounts(valueDesc.getLeft(), percepcion.getImporteGravado(), percepcion.getImporteExento()));
            }
            for (DeduccionConsultaDto deduccion : nominaXdata.getDeducciones()) {
                if (!deducciones.containsKey(deduccion.getClave())) {
                    deducciones.put(deduccion.getClave(), MutablePair.of(NumericUtils.ZERO, deduccion.getDescripcion()));
                }
                MutablePair<BigDecimal, String> valueDesc = deducciones.get(deduccion.getClave());
                valueDesc.setLeft(CfdiReportUtils.sumAmounts(valueDesc.getLeft(), deduccion.getImporteGravado(), deduccion.getImporteExento()));
            }
            // Keys come from HashMaps with no set order. NaturalOrderComparator puts the lines in
            // clave order.
            List<String> keysPercepcion = percepciones.keySet().stream().collect(Collectors.toList());
            List<String> keysDeducciones = deducciones.keySet().stream().collect(Collectors.toList());
            Collections.sort(keysPercepcion, new NaturalOrderComparator());
            Collections.sort(keysDeducciones, new NaturalOrderComparator());

            for (String key : keysPercepcion) {
                MutablePair<BigDecimal, String> pair = percepciones.get(key);
                // A clave whose summed amount is zero or negative gets no line.
                if (NumericUtils.lteZero(pair.getLeft())) {
                    continue;
                }
                // A clave missing from xdata.getDesglosePercepciones becomes one summed line with
                // person id 0. A listed clave gets one line per payroll record, each with that
                // record's person id and its own exento plus gravado. The breakdown lists come
                // from xdata, not nominaXdata.
                if (!xdata.getDesglosePercepciones().contains(key)) {
                    movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), 0, pair.getRight(), ++numMovimiento, selectedIngreso.getConcepto(), pair.getLeft(), String.format("Doble clic para asignar cuenta de %s", pair.getRight())));
                    // Right after each line is created, its concepto is overwritten with the clave
                    // description.
                    movimientos.get(movimientos.size() - 1).setConcepto(pair.getRight());
                    continue;
                }
                for (PercepcionConsultaDto percepcion : nominaXdata.getPercepciones().stream().filter(p -> p.getClave().equals(key)).collect(Collectors.toList())) {
                    movimientos.add(PolizaUtils.cxpMovimiento(relaciones, selectedIngreso.getId(), percepcion.getPersonaId(), pair.getRight(), ++numMovimiento, selectedIngreso.getConcepto(), CfdiReportUtils.sumAmounts(percepcion.getImporteExento(), percepcion.getImporteGravado()), String.format("Doble clic para asignar cuenta de %s para %s", pair.getRight(), percepcion.getPersonaNombre())));
                    movimientos.get(movimientos.size() - 1).setConcepto(pair.getRight());
                }
            }
            // Deductions follow the same pattern as perceptions, built with cxpMovimientoAbono and
            // using getDesgloseDeducciones for the per-employee breakdown.
            for (String key : keysDeducciones) {
                MutablePair<BigDecimal, String> pair = deducciones.get(key);
                if (NumericUtils.lteZero(pair.getLeft())) {
                    continue;
                }
                if (!xdata.getDesgloseDeducciones().contains(key)) {
                    movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), 0, pair.getRight(), ++numMovimiento, selectedIngreso.getConcepto(), pair.getLeft(), String.format("Doble clic para asignar cuenta de %s", pair.getRight())));
                    movimientos.get(movimientos.size() - 1).setConcepto(pair.getRight());
                    continue;
                }
                for (DeduccionConsultaDto deduccion : nominaXdata.getDeducciones().stream().filter(p -> p.getClave().equals(key)).collect(Collectors.toList())) {
                    movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), deduccion.getPersonaId(), pair.getRight(), ++numMovimiento, selectedIngreso.getConcepto(), CfdiReportUtils.sumAmounts(deduccion.getImporteExento(), deduccion.getImporteGravado()), String.format("Doble clic para asignar cuenta de %s para %s", pair.getRight(), deduccion.getPersonaNombre())));
                    movimientos.get(movimientos.size() - 1).setConcepto(pair.getRight());
                }
            }
            // Every positive payroll tax becomes a cxpMovimientoAbono line with person id 0,
            // whatever its tipo.
            for (CfdiImpuestoDto impuesto : impuestos) {
                if (NumericUtils.gtZero(impuesto.getValor())) {
                    String concepto = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
                    movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), 0, concepto, ++numMovimiento, selectedIngreso.getConcepto(), impuesto.getValor(), "Doble clic para asignar cuenta de " + concepto));
                }
            }
            // The closing line takes selectedIngreso.getTotal(), not a sum of the lines built
            // above.
            movimientos.add(PolizaUtils.cxpMovimientoAbono(relaciones, selectedIngreso.getId(), 0, "__Total__", ++numMovimiento, selectedIngreso.getConcepto(), selectedIngreso.getTotal(), "Doble clic para asignar cuenta de sueldos por pagar"));
            // For an origen other than CfdiRecibido or Nomina, no branch runs: the list stays
            // empty and numbering stays enabled.
            numerarMovimientos = false;
        }

        // Placeholders for the concept template are keyed with their ${...} markers. Dates come
        // from the account's fecha with two-digit month and day (the fifth of March gives '03' and
        // '05'), plus the month name upper-cased. ${COMENTARIOS} turns null into an empty string.
        LocalDate fechaCuenta = LocalDateUtils.toLocalDate(selectedIngreso.getFecha());
        Map<String, Object> props = new HashMap<>();
        props.put("${CONT_RFC}", selectedIngreso.getBeneficiarioRfc());
        props.put("${CONT_NOMBRE}", selectedIngreso.getBeneficiarioNombre());
        props.put("${AÑO}", fechaCuenta.getYear());
        props.put("${MES}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getMonthValue()));
        props.put("${MES_LETRA}", StringUtils.upperCase(fechaCuenta.format(LocalDateUtils.StringMonthFormat)));
        props.put("${DIA}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getDayOfMonth()));
        props.put("${CONCEPTO}", selectedIngreso.getConcepto());
        props.put("${FOLIO}", selectedIngreso.getCfdiSerieFolio());
        props.put("${UUID}", selectedIngreso.getCfdiUuid());
        props.put("${TIPO_COMP}", selectedIngreso.getCfdiTipoComprobante());
        props.put("${COMENTARIOS}", StringUtils.trimToEmpty(selectedIngreso.getComentarios()));

        // Side-panel lines for the form: egreso partidas for a received CFDI, payroll ingreso
        // partidas otherwise (see loadPartidas).
        List<? extends CfdiPartidaDto> partidas = loadPartidas(CollectionUtils.toList(selectedIngreso));

        // The new poliza is tipo 3 'Diario' with the account's date, ejercicio, periodo and numero
        // 0, zero totals, and no payment method or currency data. Only the concept is rendered
        // from the template.
        PolizaDto targetPoliza = new PolizaDto();
        targetPoliza.setFecha(selectedIngreso.getFecha());
        targetPoliza.setEjercicio(0);
        targetPoliza.setPeriodo(0);
        targetPoliza.setTipo(3);
        targetPoliza.setTipoString("Diario");
        targetPoliza.setNumero(0);
        targetPoliza.setConcepto(templates.renderPolizaTemplate(props));
        targetPoliza.setTotalCargo(NumericUtils.ZERO);
        targetPoliza.setTotalAbono(NumericUtils.ZERO);
        targetPoliza.setClaveMetodo(null);
        targetPoliza.setDescripcionMetodo(null);
        targetPoliza.setCodigoMoneda(null);
        targetPoliza.setDescripcionMoneda(null);
        targetPoliza.setTipoCambio(null);
        // numberMovimientos receives the templates and props, so it runs after props is complete
        // and only for CFDI lines.
        if (numerarMovimientos) {
            PolizaUtils.numberMovimientos(movimientos, templates, props);
        }

        PolizaFormPanel polizaFormPanel = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), xdata.getTipoConsecutivo(), cuentasContables, cuentasContables2, getAccountingItems(), partidas);
        polizaFormPanel.setTitle("Creación de Póliza de Pasivo para " + selectedIngreso.getConcepto());
        polizaFormPanel.setFormTitle("Cuenta " + Integer.toString(counter) + " de " + Integer.toString(totalSelected) + ("CfdiRecibido".equals(selectedIngreso.getOrigen()) ? ". Proveedor: " + selectedIngreso.getBeneficiarioNombre() : ". Pago de Nómina"));
        // A false return from loadPoliza makes this method return false, which ends the one-by-one
        // loop in generatePolicies. On true, the account is re-read by id and replaces its row.
        if (!polizaFormPanel.loadPoliza(TipoPoliza.CxP, selectedIngreso.getId(), targetPoliza, movimientos, crearPoliza)) {
            return false;
        }

        CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(selectedIngreso.getId()));
        getTable().getPojoModel().updatePojo(updatedCuenta);

        return true;
    }

    /**
     * Crea una sola póliza de pasivo para todas las cuentas seleccionadas, agrupando sus importes
     */
    final void createPolizaUnificada() {
        // The consecutive type comes from catalog key '__031__' and must be 'Ejercicio' or
        // 'Periodo'. Assert.isTrue throws IllegalArgumentException with the configuration message
        // otherwise.
        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

        List<CuentaPorPagarDto> selectedDtos = getSelectedDtos();
        // The first selected account fixes the currency for the whole selection. isMxn only
        // changes the form title text.
        String moneda = selectedDtos.get(0).getMoneda();
        boolean isMxn = "MXN".equals(moneda);

        // Validar que todos los cfdi's estén en la misma moneda y que no sean de nómina
        for (CuentaPorPagarDto dto : selectedDtos) {
            // A currency mismatch or a payroll account in any position throws before any poliza
            // data is read.
            if (!moneda.equals(dto.getMoneda())) {
                throw new RuntimeException("La moneda debe ser la misma en todas las cuentas seleccionadas");
            }
            if ("Nomina".equals(dto.getOrigen())) {
                throw new RuntimeException("Las cuentas de nómina no pueden contabilizarse unificadas, debe ser una póliza por cada cuenta");
            }
        }

        // Acomodar por fecha cuenta por pagar
        selectedDtos.sort((o1, o2) -> (o1.getFecha().compareTo(o2.getFecha())));

        // Leer los datos de pólizas
        boolean impuestosEnPasivo = getCatalogoDao().existePorClave("__038__");
        // Settings here come from company JSON '__157__' for the templates, and from the existence
        // of catalog key '__038__' (the line above) for taxes in the liability. No xdata object is
        // used, unlike createPolicyForAccount.
        JSONObject templatesJson = getCompanyService().findJsonObjectByName("__157__");
        PolizaTemplates templates = new PolizaTemplates(templatesJson, "Cuenta Por Pagar");
        List<String> cuentasContables = getCatalogoDao().listClavesPoliza();
        Collections.sort(cuentasContables, new NaturalOrderComparator());
        List cuentasContables2 = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
        // Relations are fetched for the first account's beneficiary only. Accounts of other
        // beneficiaries in the selection are built with that same map.
        Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(
                CollectionUtils.toList(
                        FilterFactory.or(FilterFactory.eq("e.persona_id", selectedDtos.get(0).getBeneficiarioId()), FilterFactory.isNull("e.persona_id")),
                        FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)),
                        FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
        // movimientosCuenta maps a group key to its one accumulating line, for example
        // 'Gasto-__Subtotal__', 'Impuestos-' plus a tax label, or 'Proveedores-__Total__USD'. The
        // three lists keep the first-seen order of each section for the final poliza.
        Map<String, PolizaMovimientoDto> movimientosCuenta = new HashMap<>();

        // Subtotales de egresos, gastos y compras
        List<PolizaMovimientoDto> movSubtotales = new ArrayList<>();

        // Traslados e impuestos
        List<PolizaMovimientoDto> movImpuestos = new ArrayList<>();

        // Proveedores
        List<PolizaMovimientoDto> movClientes = new ArrayList<>();

        // numMovimiento stays 0 for every line built here. The numbers are assigned at the end by
        // PolizaUtils.numberMovimientos.
        int numMovimiento = 0;

        // Totalizar importes a agrupar
        for (int counter = 0; counter < selectedDtos.size(); counter++) {
            // Each account's egreso is fetched to read its tax JSON. The amounts are taken from
            // the account's CFDI subtotal, discount and total.
            CuentaPorPagarDto selectedCuenta = selectedDtos.get(counter);
            EgresoDto egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(selectedCuenta.getEgresoId()));
            List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
            BigDecimal importe = selectedCuenta.getCfdiSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(selectedCuenta.getCfdiDescuento());
            BigDecimal total = selectedCuenta.getCfdiTotal();
            List<CfdiImpuestoDto> impuestos2 = new ArrayList<>();
            // Without taxes in the liability, every tax that is not a Traslado is added to the
            // total, not only 'Retension', and only the traslados are kept for tax lines.
            if (!impuestosEnPasivo) {
                for (CfdiImpuestoDto impuesto : impuestos) {
                    if ("Traslado".equals(impuesto.getTipo())) {
                        impuestos2.add(impuesto);
                    } else {
                        total = NumericUtils.bgAdd(total, impuesto.getValor());
                    }
                }
            }
            // Foreign amounts are converted per account with that account's own tipo de cambio and
            // rounded to 2 decimals. Unlike the single-account path, the total is never converted
            // here, and a difference line follows for each foreign account.
            if (!"MXN".equals(selectedCuenta.getMoneda())) {
                // Convertir a pesos, los importes, descuento y los impuestos de los cfdi's en esa moneda
                importe = CfdiReportUtils.round2(NumericUtils.bgMuliply(importe, selectedCuenta.getTipoCambio()));
                descuento = CfdiReportUtils.round2(NumericUtils.bgMuliply(descuento, selectedCuenta.getTipoCambio()));
                for (CfdiImpuestoDto impuesto : impuestos) {
                    impuesto.setValor(CfdiReportUtils.round2(NumericUtils.bgMuliply(impuesto.getValor(), selectedCuenta.getTipoCambio())));
                }
            }

            // Acumular totales de importe
            String conceptoRef = "Gasto-__Subtotal__";
            // The first account creates the group line and registers it. Later accounts add to it
            // with addCxpCargo or addCxpAbono, so one line sums all accounts. Example: subtotals
            // 100 and 250 end as one '__Subtotal__' line of 350.
            PolizaMovimientoDto subtotalRef = movimientosCuenta.get(conceptoRef);
            if (subtotalRef == null) {
                subtotalRef = PolizaUtils.cxpMovimiento(relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), "__Subtotal__", numMovimiento, selectedCuenta.getCfdiSerieFolio(), importe, "Doble clic para asignar cuenta de Gastos o Compras");
                movSubtotales.add(subtotalRef);
                movimientosCuenta.put(conceptoRef, subtotalRef);
            } else {
                PolizaUtils.addCxpCargo(subtotalRef, relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), "__Subtotal__", selectedCuenta.getCfdiSerieFolio(), importe);
            }

            // Acumular totales de descuento
            if (NumericUtils.gtZero(descuento)) {
                conceptoRef = "Gasto-__Descuento__";
                PolizaMovimientoDto descuentoRef = movimientosCuenta.get(conceptoRef);
                if (descuentoRef == null) {
                    descuentoRef = PolizaUtils.cxpMovimientoAbono(relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), "__Descuento__", numMovimiento, selectedCuenta.getCfdiSerieFolio(), descuento, "Doble clic para asignar cuenta de descuentos");
                    movSubtotales.add(descuentoRef);
                    movimientosCuenta.put(conceptoRef, descuentoRef);
                } else {
                    PolizaUtils.addCxpAbono(descuentoRef, relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), "__Descuento__", selectedCuenta.getCfdiSerieFolio(), descuento);
                }
            }

            // Acumular totales de impuestos
            if (impuestosEnPasivo) {
                // With taxes in the liability, positive traslados accumulate on the cargo-builder
                // line and all other positive taxes on the abono-builder line, each grouped under
                // 'Impuestos-' plus its label.
                for (CfdiImpuestoDto impuesto : impuestos) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String labelImpuesto = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
                        conceptoRef = "Impuestos-" + labelImpuesto;
                        PolizaMovimientoDto impuestoRef = movimientosCuenta.get(conceptoRef);
                        if ("Traslado".equals(impuesto.getTipo())) {
                            if (impuestoRef == null) {
                                impuestoRef = PolizaUtils.cxpMovimiento(relaciones, selectedCuenta.getId(), 0, labelImpuesto, numMovimiento, selectedCuenta.getCfdiSerieFolio(), impuesto.getValor(), "Doble clic para asignar cuenta de " + labelImpuesto + " por pagar");
                                movImpuestos.add(impuestoRef);
                                movimientosCuenta.put(conceptoRef, impuestoRef);
                            } else {
                                PolizaUtils.addCxpCargo(impuestoRef, relaciones, selectedCuenta.getId(), 0, labelImpuesto, selectedCuenta.getCfdiSerieFolio(), impuesto.getValor());
                            }
                        } else {
                            if (impuestoRef == null) {
                                impuestoRef = PolizaUtils.cxpMovimientoAbono(relaciones, selectedCuenta.getId(), 0, labelImpuesto, numMovimiento, selectedCuenta.getCfdiSerieFolio(), impuesto.getValor(), "Doble clic para asignar cuenta de " + labelImpuesto);
                                movImpuestos.add(impuestoRef);
                                movimientosCuenta.put(conceptoRef, impuestoRef);
                            } else {
                                PolizaUtils.addCxpAbono(impuestoRef, relaciones, selectedCuenta.getId(), 0, labelImpuesto, selectedCuenta.getCfdiSerieFolio(), impuesto.getValor());
                            }
                        }
                    }
                }
            } else {
                // Here only the traslados kept in impuestos2 become lines, all on the cargo side.
                // The other taxes were already folded into the total.
                for (CfdiImpuestoDto impuesto : impuestos2) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String labelImpuesto = PolizaUtils.impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
                        conceptoRef = "Impuestos-" + labelImpuesto;
                        PolizaMovimientoDto impuestoRef = movimientosCuenta.get(conceptoRef);
                        if (impuestoRef == null) {
                            impuestoRef = PolizaUtils.cxpMovimiento(relaciones, selectedCuenta.getId(), 0, labelImpuesto, numMovimiento, selectedCuenta.getCfdiSerieFolio(), impuesto.getValor(), "Doble clic para asignar cuenta de " + labelImpuesto + " por pagar");
                            movImpuestos.add(impuestoRef);
                            movimientosCuenta.put(conceptoRef, impuestoRef);
                        } else {
                            PolizaUtils.addCxpCargo(impuestoRef, relaciones, selectedCuenta.getId(), 0, labelImpuesto, selectedCuenta.getCfdiSerieFolio(), impuesto.getValor());
                        }
                    }
                }
            }

            // Acumular el total por pagar
            String cuentaTotal = "__Total__";
            // Supplier totals are grouped by currency suffix: MXN accounts share
            // 'Proveedores-__Total__', while foreign ones share a key such as
            // 'Proveedores-__Total__USD'. Because the selection is single-currency, only one of
            // these keys arises.
            String help = "Doble clic para asignar cuenta del acreedor o proveedor";
            if (!"MXN".equals(selectedCuenta.getMoneda())) {
                cuentaTotal = "__Total__" + selectedCuenta.getMoneda();
                help = "Doble clic para asignar cuenta del proveedor en moneda " + selectedCuenta.getMoneda();
            }
            conceptoRef = "Proveedores-" + cuentaTotal;
            PolizaMovimientoDto clienteRef = movimientosCuenta.get(conceptoRef);
            if (clienteRef == null) {
                clienteRef = PolizaUtils.cxpMovimientoAbono(relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), cuentaTotal, numMovimiento, selectedCuenta.getCfdiSerieFolio(), total, help);
                movClientes.add(clienteRef);
                movimientosCuenta.put(conceptoRef, clienteRef);
            } else {
                PolizaUtils.addCxpAbono(clienteRef, relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), cuentaTotal, selectedCuenta.getCfdiSerieFolio(), total);
            }

            // The sign of the exchange difference depends on the tipo de cambio, not on the
            // amounts. Above 1, totalMxn − total goes to the '+Proveedores-' abono line. Otherwise
            // total − totalMxn goes to the '-Proveedores-' cargo line. Example: 100 at TC 17.5
            // adds 1,650.00; 100 at TC 0.8 adds 20.00.
            if (!"MXN".equals(selectedCuenta.getMoneda())) {
                cuentaTotal = "__Diferencia__" + selectedCuenta.getMoneda();
                BigDecimal totalMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(total, selectedCuenta.getTipoCambio()));
                if (NumericUtils.gt(selectedCuenta.getTipoCambio(), NumericUtils.ONE)) {
                    BigDecimal dif = NumericUtils.bgDel(totalMxn, total);
                    conceptoRef = "+Proveedores-" + cuentaTotal;
                    PolizaMovimientoDto difClienteRef = movimientosCuenta.get(conceptoRef);
                    if (difClienteRef == null) {
                        difClienteRef = PolizaUtils.cxpMovimientoAbono(relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), cuentaTotal, numMovimiento, selectedCuenta.getCfdiSerieFolio(), dif, "Doble clic para asignar cuenta complementaria en moneda " + selectedCuenta.getMoneda());
                        movClientes.add(difClienteRef);
                        movimientosCuenta.put(conceptoRef, difClienteRef);
                    } else {
                        PolizaUtils.addCxpAbono(difClienteRef, relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), cuentaTotal, selectedCuenta.getCfdiSerieFolio(), dif);
                    }
                } else {
                    BigDecimal dif = NumericUtils.bgDel(total, totalMxn);
                    conceptoRef = "-Proveedores-" + cuentaTotal;
                    PolizaMovimientoDto difClienteRef = movimientosCuenta.get(conceptoRef);
                    if (difClienteRef == null) {
                        difClienteRef = PolizaUtils.cxpMovimiento(relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), cuentaTotal, numMovimiento, selectedCuenta.getCfdiSerieFolio(), dif, "Doble clic para asignar cuenta complementaria en moneda " + selectedCuenta.getMoneda());
                        movClientes.add(difClienteRef);
                        movimientosCuenta.put(conceptoRef, difClienteRef);
                    } else {
                        PolizaUtils.addCxpCargo(difClienteRef, relaciones, selectedCuenta.getId(), selectedCuenta.getBeneficiarioId(), cuentaTotal, selectedCuenta.getCfdiSerieFolio(), dif);
                    }
                }
            }
        }

        // Leer concepto de plantilla
        LocalDate fechaCuenta = LocalDateUtils.toLocalDate(selectedDtos.get(0).getFecha());
        // The template props come from the first account after the date sort, that is the oldest.
        // Unlike the single-account path, ${FOLIO} and ${UUID} are not set.
        Map<String, Object> props = new HashMap<>();
        props.put("${CONT_RFC}", selectedDtos.get(0).getBeneficiarioRfc());
        props.put("${CONT_NOMBRE}", selectedDtos.get(0).getBeneficiarioNombre());
        props.put("${AÑO}", fechaCuenta.getYear());
        props.put("${MES}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getMonthValue()));
        props.put("${MES_LETRA}", StringUtils.upperCase(fechaCuenta.format(LocalDateUtils.StringMonthFormat)));
        props.put("${DIA}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getDayOfMonth()));
        props.put("${CONCEPTO}", selectedDtos.get(0).getConcepto());
        props.put("${TIPO_COMP}", selectedDtos.get(0).getCfdiTipoComprobante());
        props.put("${COMENTARIOS}", StringUtils.trimToEmpty(selectedDtos.get(0).getComentarios()));

        // Presentar resultados en PolizaFormPanel
        List<? extends CfdiPartidaDto> partidas = loadPartidas(selectedDtos);
        // The side-panel partidas come from every selected account. The poliza skeleton matches
        // the single-account one, with the oldest account's date.
        PolizaDto targetPoliza = new PolizaDto();
        targetPoliza.setFecha(selectedDtos.get(0).getFecha());
        targetPoliza.setEjercicio(0);
        targetPoliza.setPeriodo(0);
        targetPoliza.setTipo(3);
        targetPoliza.setTipoString("Diario");
        targetPoliza.setNumero(0);
        targetPoliza.setConcepto(templates.renderPolizaTemplate(props));
        targetPoliza.setTotalCargo(NumericUtils.ZERO);
        targetPoliza.setTotalAbono(NumericUtils.ZERO);
        targetPoliza.setClaveMetodo(null);
        targetPoliza.setDescripcionMetodo(null);
        targetPoliza.setCodigoMoneda(null);
        targetPoliza.setDescripcionMoneda(null);
        targetPoliza.setTipoCambio(null);
        PolizaFormPanel polizaFormPanel = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), tipoConsecutivo, cuentasContables, cuentasContables2, getAccountingItems(), partidas);
        polizaFormPanel.setTitle("Creación de Póliza de Pasivo Unificada");
        if (isMxn) {
            polizaFormPanel.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(selectedDtos.size()) + " Cuentas por Cobrar");
        } else {
            polizaFormPanel.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(selectedDtos.size()) + " Cuentas por Cobrar (Moneda: " + moneda + ")");
        }
        // Final order: subtotal and discount lines, then taxes, then supplier and difference
        // lines, and numbering is applied to that order.
        List<PolizaMovimientoDto> movimientos = new ArrayList<>();
        movimientos.addAll(movSubtotales);
        movimientos.addAll(movImpuestos);
        movimientos.addAll(movClientes);
        PolizaUtils.numberMovimientos(movimientos, templates, props);
        // loadPoliza receives the ids of all selected accounts for the one poliza. On success each
        // row is re-read by id and the selection restored.
        if (polizaFormPanel.loadPoliza(TipoPoliza.CxP, CollectionUtils.getIds(selectedDtos), targetPoliza, movimientos)) {
            // Actualizar cuentas en el table
            for (CuentaPorPagarDto selectedCuenta : selectedDtos) {
                CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(selectedCuenta.getId()));
                getTable().getPojoModel().updatePojo(updatedCuenta);
            }
            SwingHelper.reselectSelectedRows(getTable());
        }
    }

    /**
     * Crea la póliza de inversión del pasivo de la cuenta seleccionada
     */
    final void createPolizaCancelacion() {
        // Only the selected row is used, and an 'egreso' comprobante is rejected before any
        // catalog data is read.
        CuentaPorPagarDto selected = getSelectedDto();

        // ¿Es poliza de egreso?
        if ("egreso".equals(selected.getCfdiTipoComprobante())) {
            throw new RuntimeException("No se puede crear la inversión de pasivo de un CFDI de egreso");
        }

        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        List<String> cuentasContables = getCatalogoDao().listClavesPoliza();
        Collections.sort(cuentasContables, new NaturalOrderComparator());
        List cuentasContables2 = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
        // The reversal starts from the movements of the selected account's liability poliza.
        List<PolizaMovimientoDto> movimientosPasivo = getCatalogoDao().listMovimientosPoliza(selected.getPolizaPasivoId());
        // The reversal covers the whole liability poliza, so every account that shares it is linked.
        List<CuentaPorPagarDto> cuentasPoliza = getCatalogoDao().findCuentasPorPagar(
                FilterBuilders.eq("e.polizapasivo_id", selected.getPolizaPasivoId()), null, -1, -1);
        // Only a received CFDI has an egreso to load. Its cancellation date becomes the poliza
        // date.
        EgresoDto egreso = null;
        if ("CfdiRecibido".equals(selected.getOrigen())) {
            egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(selected.getEgresoId()));
        }
        List<? extends CfdiPartidaDto> partidas = loadPartidas(CollectionUtils.toList(selected));
        PolizaFormPanel polizaFormPanel = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), tipoConsecutivo, cuentasContables, cuentasContables2, getAccountingItems(), partidas);
        polizaFormPanel.setTitle("Creación de Póliza de Cancelación de Pasivo para " + selected.getConcepto());
        if ("Nomina".equals(selected.getOrigen())) {
            polizaFormPanel.setFormTitle("Pago de Nómina");
        } else if ("MXN".equals(selected.getMoneda())) {
            polizaFormPanel.setFormTitle("Proveedor: " + selected.getBeneficiarioNombre());
        } else {
            polizaFormPanel.setFormTitle("Cliente: " + selected.getBeneficiarioNombre() + " (Moneda: "
                    + selected.getMoneda() + ", TC: " + FormatUtils.MillionFormatSixDigits.format(selected.getTipoCambio()) + ")");
        }

        PolizaDto targetPoliza = new PolizaDto();
        // The date is null for payroll accounts, because no egreso was loaded for them.
        targetPoliza.setFecha(egreso != null ? egreso.getFechaCancelacion() : null);
        targetPoliza.setEjercicio(0);
        targetPoliza.setPeriodo(0);
        targetPoliza.setTipo(3);
        targetPoliza.setTipoString("Diario");
        targetPoliza.setNumero(0);
        // The reversal concept starts empty, and no template is rendered for it.
        targetPoliza.setConcepto("");
        targetPoliza.setTotalCargo(NumericUtils.ZERO);
        targetPoliza.setTotalAbono(NumericUtils.ZERO);
        targetPoliza.setClaveMetodo(null);
        targetPoliza.setDescripcionMetodo(null);
        targetPoliza.setCodigoMoneda(null);
        targetPoliza.setDescripcionMoneda(null);
        targetPoliza.setTipoCambio(null);

        // Invertir importes de los movimientos
        List<PolizaMovimientoDto> movimientosAsiento = new ArrayList<>();
        // Each liability line is copied with cargo and abono swapped and renumbered from 1,
        // keeping its account, reference and concept, with contabilidad cleared. Example: a line
        // with cargo 1,000 and abono 0 becomes cargo 0 and abono 1,000.
        for (PolizaMovimientoDto movimientoPasivo : movimientosPasivo) {
            PolizaMovimientoDto movimiento = new PolizaMovimientoDto();
            movimiento.setNumero(movimientosAsiento.size() + 1);
            movimiento.setCuentaContableId(movimientoPasivo.getCuentaContableId());
            movimiento.setCuentaContable(movimientoPasivo.getCuentaContable());
            movimiento.setCuentaContableNombre(movimientoPasivo.getCuentaContableNombre());
            movimiento.setCuentaContableNaturaleza(movimientoPasivo.getCuentaContableNaturaleza());
            movimiento.setCargo(movimientoPasivo.getAbono());
            movimiento.setAbono(movimientoPasivo.getCargo());
            movimiento.setReferencia(movimientoPasivo.getReferencia());
            movimiento.setConcepto(movimientoPasivo.getConcepto());
            movimiento.setContabilidad(null);
            movimientosAsiento.add(movimiento);
        }

        // The ids of every account sharing the liability poliza go to loadPoliza as
        // CxP_Cancelacion. On success each of those rows is refreshed, not only the selected one.
        if (polizaFormPanel.loadPoliza(TipoPoliza.CxP_Cancelacion, CollectionUtils.getIds(cuentasPoliza), targetPoliza, movimientosAsiento)) {
            // Actualizar cuentas en el table
            for (CuentaPorPagarDto cuenta : cuentasPoliza) {
                CuentaPorPagarDto updatedIngreso = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updatedIngreso);
            }
            SwingHelper.reselectSelectedRows(getTable());
        }
    }

    /**
     * Edita la póliza de pasivo o la de inversión de pasivo de la cuenta seleccionada
     */
    final void editPoliza() {
        CuentaPorPagarDto selected = getSelectedDto();
        // The liability poliza is the default. The choice dialog appears only when a reversal
        // exists (id > 0). 'Inversión de Pasivo' returns NO_OPTION and switches to the reversal,
        // and 'Cancelar' returns. Closing the dialog gives neither value and keeps the liability
        // poliza.
        int polizaId = selected.getPolizaPasivoId();
        boolean polizaPasivo = true;
        if (selected.getPolizaCancelacionId() > 0) {
            int opcion = JOptionPane.showOptionDialog(getWindow(), "Indique la póliza que desea modificar", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"}, "Póliza de Pasivo");
            if (opcion == JOptionPane.NO_OPTION) {
                polizaId = selected.getPolizaCancelacionId();
                polizaPasivo = false;
            } else if (opcion == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }

        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        PolizaDto polizaDto = getCatalogoDao().findPoliza(FilterBuilders.byId(polizaId));
        List<PolizaMovimientoDto> movimientosPoliza = getCatalogoDao().listMovimientosPoliza(polizaId);
        List<String> cuentasContables = getCatalogoDao().listClavesPoliza();
        Collections.sort(cuentasContables, new NaturalOrderComparator());
        List cuentasContables2 = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
        // The partidas come from every account sharing the liability poliza, even when the
        // reversal poliza is the one being edited.
        List<? extends CfdiPartidaDto> partidas = loadPartidas(getCatalogoDao().findCuentasPorPagar(
                FilterBuilders.eq("e.polizapasivo_id", selected.getPolizaPasivoId()),
                null, -1, -1));

        PolizaFormPanel polizaFormPanel = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), tipoConsecutivo, cuentasContables, cuentasContables2, getAccountingItems(), partidas);
        TipoPoliza tipoPoliza = null;
        if (polizaPasivo) {
            tipoPoliza = TipoPoliza.CxP;
            polizaFormPanel.setTitle("Edición de Póliza de Pasivo para " + selected.getConcepto());
        } else {
            tipoPoliza = TipoPoliza.CxP_Cancelacion;
            polizaFormPanel.setTitle("Edición de Póliza de Inversión de Pasivo para " + selected.getConcepto());
        }
        if ("MXN".equals(selected.getMoneda())) {
            polizaFormPanel.setFormTitle("Cliente: " + selected.getBeneficiarioNombre());
        } else {
            polizaFormPanel.setFormTitle("Cliente: " + selected.getBeneficiarioNombre() + " (Moneda: "
                    + selected.getMoneda() + ", TC: " + FormatUtils.MillionFormatSixDigits.format(selected.getTipoCambio()) + ")");
        }
        // The stored poliza and its movements are passed unchanged. Only the selected row is
        // refreshed afterwards.
        if (polizaFormPanel.loadPoliza(tipoPoliza, selected.getId(), polizaDto, movimientosPoliza)) {
            // Actualizar cuentas en el table
            CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(selected.getId()));
            getTable().getPojoModel().updatePojo(updatedCuenta);
            SwingHelper.reselectSelectedRows(getTable());
        }
    }

    /**
     * Muestra la póliza de pasivo o la de inversión de pasivo de la cuenta seleccionada
     */
    final void showPoliza() {
        CuentaPorPagarDto selected = getSelectedDto();
        int polizaId = selected.getPolizaPasivoId();
        // Same choice as in editPoliza: NO_OPTION switches to the reversal poliza, CANCEL_OPTION
        // returns, and any other result shows the liability poliza.
        if (selected.getPolizaCancelacionId() > 0) {
            int opcion = JOptionPane.showOptionDialog(getWindow(), "Indique la póliza que desea visualizar", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"}, "Póliza de Pasivo");
            if (opcion == JOptionPane.NO_OPTION) {
                polizaId = selected.getPolizaCancelacionId();
            } else if (opcion == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }

        PolizaDto polizaDto = getCatalogoDao().findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", polizaId)));
        List<? extends CfdiPartidaDto> partidas = loadPartidas(getCatalogoDao().findCuentasPorPagar(
                FilterBuilders.eq("e.polizapasivo_id", selected.getPolizaPasivoId()),
                null, -1, -1));
        PolizaDetailPanel polizaFormPanel = new PolizaDetailPanel(getWindow(), getCatalogoDao(), getRecordService(), partidas);
        // The viewer is non-modal, and nothing in the table is refreshed afterwards.
        polizaFormPanel.setModal(false);
        polizaFormPanel.setTitle("Ver Póliza");
        polizaFormPanel.setFormTitle("Ver Póliza Contable");
        polizaFormPanel.setFormDescription("Póliza del periodo");
        polizaFormPanel.loadPoliza(polizaDto);
    }

    /**
     * Elimina las pólizas de pasivo y de inversión de pasivo de las cuentas seleccionadas
     */
    final void deletePolizas() {
        // Only selected accounts with a liability poliza (id > 0) are considered, and the rest are
        // skipped without notice. If none remain, the action throws before asking for
        // confirmation.
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos().stream().filter(o -> o.getPolizaPasivoId() > 0).collect(Collectors.toList());
        if (selectedCuentas.size() == 0) {
            throw new RuntimeException("Ninguna cuenta ha sido contabilizada");
        }
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea continuar con el proceso de borrado de pólizas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // Validar que las cuentas no tengan pagos contabilizados
        for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
            // All accounts are validated before any deletion. One account whose payment has a
            // poliza (getPagoRealizadoPolizaId > 0) aborts the whole action with nothing changed.
            for (CuentaPorPagarMovimientoDto movimientoPago : getCatalogoDao().findCuentasPorPagarMovimiento(
                    FilterBuilders.eq("e.cuenta_id", selectedCuenta.getId()),
                    CollectionUtils.toList(Order.asc("pag.fechapago")), -1, -1)) {
                if (movimientoPago.getPagoRealizadoPolizaId() > 0) {
                    throw new RuntimeException("La cuenta '" + selectedCuenta.getConcepto() + "' ya tiene pagos que han sido contabilizados");
                }
            }
        }

        // Borrar las pólizas
        for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
            // The reversal poliza, when present, goes through cancelStatusEjercicio before the
            // liability poliza. The row is then re-read by id.
            if (selectedCuenta.getPolizaCancelacionId() > 0) {
                getRecordService().cancelStatusEjercicio(selectedCuenta.getPolizaCancelacionId());
            }
            getRecordService().cancelStatusEjercicio(selectedCuenta.getPolizaPasivoId());
            CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(selectedCuenta.getId()));
            getTable().getPojoModel().updatePojo(updatedCuenta);
        }

        SwingHelper.reselectSelectedRows(getTable());
    }

    final void printPolicies(boolean printPdf) {
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos();
        // Liability ids come first in selection order, and reversal ids are appended for the
        // accounts that have one. Example: liabilities 10 and 11 with a reversal 20 on the first
        // account give [10, 11, 20].
        List<Integer> ids = selectedCuentas.stream().map(o -> o.getPolizaPasivoId()).collect(Collectors.toList());
        selectedCuentas.stream().filter(o -> o.getPolizaCancelacionId() > 0).forEach(o -> ids.add(o.getPolizaCancelacionId()));

        // With printPdf, the ids go to PolizaPrinter. Otherwise the Jasper report for
        // ComprobanteReportData is shown with opcion 1, the ids and conFirmas false.
        if (printPdf) {
            PolizaPrinter.printPolizas(getWindow(), getBean(JasperReportService.class), ids, false);
        } else {
            Map params = new HashMap<>();
            params.put("opcion", new Integer(1));
            params.put("ids", ids);
            params.put("conFirmas", Boolean.FALSE);
            getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, params);
        }
    }

    /**
     * Abre el diálogo de descuento para la cuenta seleccionada
     */
    final void applyDiscount() {
        CuentaPorPagarDto cuenta = getSelectedDto();

        ApplyDiscountDialog discountDialog = new ApplyDiscountDialog(getWindow(), getCatalogoDao(), getRecordService(), cuenta);
        // The listing is reset only when showDialog returns true.
        if (discountDialog.showDialog()) {
            reset();
        }
    }

    /**
     * Muestra los descuentos de una cuenta
     */
    final void showDiscounts() {
        CuentaPorPagarDto cuenta = getSelectedDto();
        DiscountDetailDialog discountDialog = new DiscountDetailDialog(getWindow(), getCatalogoDao(), getRecordService(), cuenta);
        discountDialog.clearChanged();
        if (discountDialog.isChanged()) {
            reset();
        }
    }

    /**
     * Registra el pago de cada cuenta seleccionada, una por una
     */
    final void registerIndividualPayments() {
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos();

        // The currencies are fetched once and kept in the field for later payment dialogs.
        if (currencies == null) {
            currencies = getCompanyService().listMonedas();
        }

        // Pagar una por una cuenta
        for (int i = 0; i < selectedCuentas.size(); i++) {
            // Accounts are paid in selection order, one dialog each. counter, such as '2 de 5. ',
            // is passed to the dialog.
            CuentaPorPagarDto cuenta = selectedCuentas.get(i);
            String counter = Integer.toString(i + 1) + " de " + Integer.toString(selectedCuentas.size()) + ". ";

            // Las cuentas de nómina se pagan seleccionando sus CFDI's de nómina
            if ("Nomina".equals(cuenta.getOrigen())) {
                // A payroll account is handed over with its counter. Cancelling that dialog does
                // not stop the loop, unlike the CFDI branch below.
                registerNominaPayment(cuenta, counter);
            } else {
                // Indexar datos e ir acumulando, el total
                Map<Integer, CuentaPorPagarDto> cuentaPorId = new HashedMap();
                // The maps and prototype list hold only this account, in the same shape
                // registerUnifiedPayment fills for many. randPagoMxn ends equal to this one
                // prototype's peso amount.
                Map<Integer, List<CfdiImpuestoDto>> cuentaImpuestos = new HashedMap();
                Map<Integer, List<PartidaEgresoDto>> cuentaPartidas = new HashedMap();
                List<CuentaPorPagarMovimientoDto> prototipos = new ArrayList<>();
                BigDecimal randPagoMxn = NumericUtils.ZERO;
                cuentaPorId.put(cuenta.getId(), cuenta);

                // Cargar impuestos
                EgresoDto egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(cuenta.getEgresoId()));
                List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
                List<PartidaEgresoDto> partidas = getCatalogoDao().listPartidasEgreso(cuenta.getEgresoId());
                cuentaImpuestos.put(cuenta.getId(), impuestos);
                cuentaPartidas.put(cuenta.getId(), partidas);

                // Buscar pagos previos, ordenados por parcialidad descendente; el primero tiene el saldo vigente
                List<CuentaPorPagarMovimientoDto> pagosPrevios = getCatalogoDao().findCuentasPorPagarMovimiento(
                        FilterBuilders.eq("e.cuenta_id", cuenta.getId()),
                        CollectionUtils.toList(Order.desc("e.parcialidad")), -1, -1);

                // Reunir datos del primero y quedarnos con el saldo vigente
                boolean isMxn = "MXN".equals(cuenta.getMoneda());
                // The prototype starts as a first payment of the full saldo. With earlier
                // payments, it continues from the highest parcialidad: that number plus 1, with
                // its saldoInsoluto as both the previous balance and the amount. Example: last
                // parcialidad 2 with 400 left gives parcialidad 3, saldoAnterior 400,
                // importePagado 400 and saldoInsoluto 0.
                CuentaPorPagarMovimientoDto prototipo = new CuentaPorPagarMovimientoDto();
                prototipo.setCuentaId(cuenta.getId());
                prototipo.setCuentaConcepto(cuenta.getConcepto());
                prototipo.setCuentaCfdiLugarExpedicion(egreso.getLugarExpedicion());
                prototipo.setMoneda(cuenta.getMoneda());
                // The inverse of the account's tipo de cambio is stored, rounded to 6 decimals. TC
                // 17.5 gives 0.057143, and MXN gives null.
                prototipo.setTipoCambio(isMxn ? null : NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.ONE, cuenta.getTipoCambio()), 6));
                prototipo.setParcialidad(1);
                prototipo.setSaldoAnterior(cuenta.getSaldo());
                prototipo.setImportePagado(cuenta.getSaldo());
                prototipo.setSaldoInsoluto(NumericUtils.ZERO);
                prototipo.setImpuestosJson(new JSONObject());
                if (pagosPrevios.size() > 0) {
                    CuentaPorPagarMovimientoDto anterior = pagosPrevios.get(0);
                    prototipo.setParcialidad(anterior.getParcialidad() + 1);
                    prototipo.setSaldoAnterior(anterior.getSaldoInsoluto());
                    prototipo.setImportePagado(anterior.getSaldoInsoluto());
                    prototipo.setSaldoInsoluto(NumericUtils.ZERO);
                }
                // The peso amount equals the paid amount for MXN. Otherwise it is the amount times
                // the account TC, rounded to 2: 400 at 17.5 gives 7,000.00.
                prototipo.setImportePagadoMxn(isMxn ? prototipo.getImportePagado() : CfdiReportUtils.round2(NumericUtils.bgMuliply(prototipo.getImportePagado(), cuenta.getTipoCambio())));
                randPagoMxn = NumericUtils.bgAdd(randPagoMxn, prototipo.getImportePagadoMxn());
                prototipos.add(prototipo);

                // Calcular los traslados, retenciones y su distribución
                BigDecimal subtotal = cuenta.getCfdiSubtotal();
                BigDecimal descuentos = cuenta.getCfdiDescuento();
                String monedaCfdi = cuenta.getMoneda();
                BigDecimal tipoCambioCfdi = prototipo.getTipoCambio();
                // The stimulus period comes from the CFDI's lugar de expedición via
                // getEstimuloCodigoPostal, and the rounding flag from isRedondearImportes.
                // fillTaxesJsonProrated writes the taxes for the paid amount into the prototype's
                // impuestosJson.
                int periodoImpuesto = getEstimuloCodigoPostal(egreso.getLugarExpedicion());
                boolean isProrrateo = isRedondearImportes();
                TaxUtils.fillTaxesJsonProrated(prototipo.getImpuestosJson(), subtotal, descuentos, "MXN", null, monedaCfdi, tipoCambioCfdi, impuestos, partidas, prototipo.getImportePagado(), periodoImpuesto, isProrrateo);

                // Abrir ventana para capturar el pago
                PagoRealizadoDto pago = new PagoRealizadoDto();
                // Payment defaults: today's date, the cash forma key, MXN and amount randPagoMxn.
                // aplicaPara is preset only when exactly one accounting item exists.
                pago.setBeneficiarioId(cuenta.getBeneficiarioId());
                pago.setConcepto(cuenta.getConcepto());
                pago.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
                pago.setDeducible(null);
                pago.setFechaPago(new Date());
                pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
                pago.setMoneda("MXN");
                pago.setTipoCambio(null);
                pago.setNumeroOperacion(null);
                pago.setMonto(randPagoMxn);

                // Para pago en una sola exhibición se usan la fecha, forma y moneda del cfdi
                if (egreso.getMetodoPago() != null && egreso.getMetodoPago().startsWith(PaymentCatalog.SINGLE_PAYMENT.getName())) {
                    // When the egreso's metodoPago starts with the SINGLE_PAYMENT name, the CFDI's
                    // trimmed expedition date, forma de pago and currency replace the defaults.
                    // Its tipo de cambio is added when the currency is not MXN.
                    pago.setFechaPago(DateUtils.trimDate(egreso.getFechaExpedicion()));
                    pago.setFormaPago(egreso.getFormaPago());
                    pago.setMoneda(egreso.getMoneda());
                    if (!"MXN".equals(pago.getMoneda())) {
                        pago.setTipoCambio(egreso.getTipoCambio());
                    }
                }

                // The dialog receives this single account's maps, the lazily loaded currencies,
                // the counter text, the getEstimuloCodigoPostal method reference and the same
                // rounding flag used above.
                CapturarPagoDialog capturarPagoDialog = new CapturarPagoDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
                        getRfcEmpresa(), getAccountingItems(), cuentaPorId, currencies, cuentaImpuestos, cuentaPartidas, counter,
                        this::getEstimuloCodigoPostal, isRedondearImportes());
                // A false return from loadPago stops the remaining accounts. Payments already
                // saved for earlier accounts stay.
                if (!capturarPagoDialog.loadPago(pago, prototipos)) {
                    break;
                }
                CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updatedCuenta);
                // The selection is cleared after each saved payment. The loop works on its own
                // copy of the selected list, so later accounts still run.
                getTable().clearSelection();
            }
        }
    }

    /**
     * Registra un pago por cada cuenta seleccionada con los datos capturados una sola vez.
     * Solo aplica para cuentas en pesos mexicanos
     */
    final void registerMassPayments() {
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos();

        // Solo se permiten cuentas en pesos mexicanos
        for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
            // The currency check covers every selected account before the dialog opens.
            if (!"MXN".equals(selectedCuenta.getMoneda())) {
                throw new RuntimeException("Solo las cuentas en pesos pueden ser pagadas masivamente");
            }
        }
        if (currencies == null) {
            currencies = getCompanyService().listMonedas();
        }

        RecordService recordService = getRecordService();
        CatalogoDao catalogoDao = getCatalogoDao();
        MassPaymentDialog massPaymentDialog = new MassPaymentDialog(getWindow(), getCompanyService(), getCatalogoDao(), recordService, getRfcEmpresa(), getAccountingItems(), selectedCuentas);
        // Nothing is saved unless setConcepto returns true. The dialog values are then read once
        // and applied to every account.
        if (massPaymentDialog.setConcepto(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null)) {
            boolean conceptoPredeterminado = massPaymentDialog.isPredeterminado();
            String concepto = massPaymentDialog.getConcepto();
            String codigoAgrupador = massPaymentDialog.getAplicaPara();
            String codigoDeducible = massPaymentDialog.getDeduciblePor();
            boolean usarFechaPagoCuenta = massPaymentDialog.isFechaMismaCuenta();
            Date fechaPagoBanco = massPaymentDialog.getFechaPago();
            boolean usarFormaCfdiPue = massPaymentDialog.isUsarFormaCfdiPue();
            String formaPago = massPaymentDialog.getFormaPago();
            int cuentaBancariaId = massPaymentDialog.getCuentaEmisoraId();
            String comentarios = massPaymentDialog.getComentarios();

            // Registrar pago a cada cuenta
            for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
                // Each account is saved separately through savePago. An exception midway leaves
                // earlier accounts paid and later ones untouched.
                EgresoDto egreso = catalogoDao.findEgreso(FilterBuilders.byId(selectedCuenta.getEgresoId()));
                List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
                List<? extends CfdiPartidaDto> partidas = catalogoDao.listPartidasEgreso(selectedCuenta.getEgresoId());

                // Buscar pagos previos, ordenados por parcialidad descendente; el primero tiene el saldo vigente
                List<CuentaPorPagarMovimientoDto> pagosPrevios = catalogoDao.findCuentasPorPagarMovimiento(
                        FilterBuilders.eq("e.cuenta_id", selectedCuenta.getId()),
                        CollectionUtils.toList(Order.desc("e.parcialidad")), -1, -1);

                // Reunir datos del primero y quedarnos con el saldo vigente
                CuentaPorPagarMovimientoDto pago = new CuentaPorPagarMovimientoDto();
                // The balance logic matches the individual path, but no tipo de cambio is set,
                // since only MXN accounts reach here.
                pago.setCuentaId(selectedCuenta.getId());
                pago.setCuentaConcepto(selectedCuenta.getConcepto());
                pago.setCuentaCfdiLugarExpedicion(egreso.getLugarExpedicion());
                pago.setMoneda(selectedCuenta.getMoneda());
                pago.setTipoCambio(null);
                pago.setParcialidad(1);
                pago.setSaldoAnterior(selectedCuenta.getSaldo());
                pago.setImportePagado(selectedCuenta.getSaldo());
                pago.setSaldoInsoluto(NumericUtils.ZERO);
                pago.setImpuestosJson(new JSONObject());
                if (pagosPrevios.size() > 0) {
                    CuentaPorPagarMovimientoDto anterior = pagosPrevios.get(0);
                    pago.setParcialidad(anterior.getParcialidad() + 1);
                    pago.setSaldoAnterior(anterior.getSaldoInsoluto());
                    pago.setImportePagado(anterior.getSaldoInsoluto());
                    pago.setSaldoInsoluto(NumericUtils.ZERO);
                }
                // The peso amount is the paid amount itself, with no conversion.
                pago.setImportePagadoMxn(pago.getImportePagado());

                // Calcular los traslados, retenciones y su distribución
                BigDecimal subtotal = selectedCuenta.getCfdiSubtotal();
                BigDecimal descuentos = selectedCuenta.getCfdiDescuento();
                String monedaCfdi = selectedCuenta.getMoneda();
                BigDecimal tipoCambioCfdi = pago.getTipoCambio();
                int periodoImpuesto = getEstimuloCodigoPostal(egreso.getLugarExpedicion());
                boolean isProrrateo = isRedondearImportes();
                TaxUtils.fillTaxesJsonProrated(pago.getImpuestosJson(), subtotal, descuentos, "MXN", null, monedaCfdi, tipoCambioCfdi, impuestos, partidas, pago.getImportePagado(), periodoImpuesto, isProrrateo);

                // Generar el pago del cfdi
                PagoRealizadoDto pagoRealizado = new PagoRealizadoDto();
                pagoRealizado.setBeneficiarioId(selectedCuenta.getBeneficiarioId());
                // conceptoPredeterminado keeps each account's own concept. Otherwise the typed
                // concept is used for all accounts.
                pagoRealizado.setConcepto(conceptoPredeterminado ? selectedCuenta.getConcepto() : concepto);
                pagoRealizado.setAplicaPara(codigoAgrupador);
                pagoRealizado.setDeducible(codigoDeducible);
                // The payment date is either the account's own fecha or the single bank date typed
                // in the dialog.
                pagoRealizado.setFechaPago(usarFechaPagoCuenta ? selectedCuenta.getFecha() : fechaPagoBanco);
                // The CFDI's forma de pago replaces the typed one only when the option is on and
                // metodoPago equals the SINGLE_PAYMENT name exactly. The individual path tests
                // startsWith instead.
                pagoRealizado.setFormaPago((usarFormaCfdiPue && PaymentCatalog.SINGLE_PAYMENT.getName().equals(egreso.getMetodoPago())) ? egreso.getFormaPago() : formaPago);
                pagoRealizado.setMoneda("MXN");
                pagoRealizado.setTipoCambio(null);
                pagoRealizado.setNumeroOperacion(null);
                pagoRealizado.setMonto(pago.getImportePagado());
                pagoRealizado.setMontoMxn(pago.getImportePagadoMxn());
                pagoRealizado.setNumeroOperacion(null);
                pagoRealizado.setCuentaEmisorId(cuentaBancariaId);
                pagoRealizado.setCuentaReceptorId(0);
                pagoRealizado.setComentarios(comentarios);

                // Guardar el pago
                recordService.savePago(pagoRealizado, CollectionUtils.toList(pago), null);

                // Actualizar tabla
                CuentaPorPagarDto updatedCuenta = catalogoDao.findCuentaPorPagar(FilterBuilders.byId(selectedCuenta.getId()));
                getTable().getPojoModel().updatePojo(updatedCuenta);
            }
        }
    }

    /**
     * Registra un solo pago para todas las cuentas seleccionadas; si solo se selecciona
     * una cuenta de nómina, se pagan los CFDI's de nómina que se elijan de ella
     */
    final void registerUnifiedPayment() {
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos();

        // Una sola cuenta de nómina se paga con su propio diálogo
        if (selectedCuentas.size() == 1 && "Nomina".equals(selectedCuentas.get(0).getOrigen())) {
            // Exactly one payroll account takes the payroll dialog with no counter. Payroll
            // accounts in a larger selection continue on the CFDI path below.
            registerNominaPayment(selectedCuentas.get(0), null);
            return;
        }

        // Verificar que todo sea a la misma persona
        int emisorId = selectedCuentas.get(0).getBeneficiarioId();
        // emisorId stays the shared beneficiary when all rows match. The first different
        // beneficiary sets it to 0 for the payment.
        for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
            if (selectedCuenta.getBeneficiarioId() != emisorId) {
                emisorId = 0;
                break;
            }
        }

        if (currencies == null) {
            currencies = getCompanyService().listMonedas();
        }
        // Acomodar por fecha cuenta por pagar
        selectedCuentas.sort((o1, o2) -> (o1.getFecha().compareTo(o2.getFecha())));

        // Indexar datos e ir acumulando, el total
        Map<Integer, CuentaPorPagarDto> cuentaPorId = new HashedMap();
        Map<Integer, List<CfdiImpuestoDto>> cuentaImpuestos = new HashedMap();
        Map<Integer, List<PartidaEgresoDto>> cuentaPartidas = new HashedMap();
        List<CuentaPorPagarMovimientoDto> prototipos = new ArrayList<>();
        // The concept lists each account's serie/folio, or its UUID when there is no folio, after
        // 'CFDI '. The length > 5 test compares against the five characters of 'CFDI ', so a comma
        // appears only before later entries. Example: folios A1 and A2 give 'CFDI A1, A2'.
        StringBuilder pagoConcepto = new StringBuilder("CFDI ");
        BigDecimal randPagoMxn = NumericUtils.ZERO;
        // Each account adds its own prototype, built with the same balance and tax logic as the
        // individual path. randPagoMxn sums their peso amounts into the proposed payment amount.
        for (CuentaPorPagarDto cuenta : selectedCuentas) {
            cuentaPorId.put(cuenta.getId(), cuenta);
            if (pagoConcepto.length() > 5) {
                pagoConcepto.append(", ");
            }
            if (StringUtils.trimToNull(cuenta.getCfdiSerieFolio()) != null) {
                pagoConcepto.append(cuenta.getCfdiSerieFolio());
            } else if (StringUtils.trimToNull(cuenta.getCfdiUuid()) != null) {
                pagoConcepto.append(cuenta.getCfdiUuid());
            }

            // Cargar impuestos de la cuenta
            EgresoDto egreso = getCatalogoDao().findEgreso(FilterBuilders.byId(cuenta.getEgresoId()));
            List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
            cuentaImpuestos.put(cuenta.getId(), impuestos);
            List<PartidaEgresoDto> partidas = getCatalogoDao().listPartidasEgreso(cuenta.getEgresoId());
            cuentaPartidas.put(cuenta.getId(), partidas);

            // Buscar pagos previos, ordenados por parcialidad descendente; el primero tiene el saldo vigente
            List<CuentaPorPagarMovimientoDto> pagosPrevios = getCatalogoDao().findCuentasPorPagarMovimiento(
                    FilterBuilders.eq("e.cuenta_id", cuenta.getId()),
                    CollectionUtils.toList(Order.desc("e.parcialidad")), -1, -1);

            // Reunir datos del primero y quedarnos con el saldo vigente
            boolean isMxn = "MXN".equals(cuenta.getMoneda());
            CuentaPorPagarMovimientoDto prototipo = new CuentaPorPagarMovimientoDto();
            prototipo.setCuentaId(cuenta.getId());
            prototipo.setCuentaConcepto(cuenta.getConcepto());
            prototipo.setCuentaCfdiLugarExpedicion(egreso.getLugarExpedicion());
            prototipo.setMoneda(cuenta.getMoneda());
            prototipo.setTipoCambio(isMxn ? null : NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.ONE, cuenta.getTipoCambio()), 6));
            prototipo.setParcialidad(1);
            prototipo.setSaldoAnterior(cuenta.getSaldo());
            prototipo.setImportePagado(cuenta.getSaldo());
            prototipo.setSaldoInsoluto(NumericUtils.ZERO);
            prototipo.setImpuestosJson(new JSONObject());
            if (pagosPrevios.size() > 0) {
                CuentaPorPagarMovimientoDto anterior = pagosPrevios.get(0);
                prototipo.setParcialidad(anterior.getParcialidad() + 1);
                prototipo.setSaldoAnterior(anterior.getSaldoInsoluto());
                prototipo.setImportePagado(anterior.getSaldoInsoluto());
                prototipo.setSaldoInsoluto(NumericUtils.ZERO);
            }
            prototipo.setImportePagadoMxn(isMxn ? prototipo.getImportePagado() : CfdiReportUtils.round2(NumericUtils.bgMuliply(prototipo.getImportePagado(), cuenta.getTipoCambio())));
            randPagoMxn = NumericUtils.bgAdd(randPagoMxn, prototipo.getImportePagadoMxn());
            prototipos.add(prototipo);

            // Calcular los traslados, retenciones y su distribución
            BigDecimal subtotal = cuenta.getCfdiSubtotal();
            BigDecimal descuentos = cuenta.getCfdiDescuento();
            String monedaCfdi = cuenta.getMoneda();
            BigDecimal tipoCambioCfdi = prototipo.getTipoCambio();
            int periodoImpuesto = getEstimuloCodigoPostal(egreso.getLugarExpedicion());
            boolean isProrrateo = isRedondearImportes();
            TaxUtils.fillTaxesJsonProrated(prototipo.getImpuestosJson(), subtotal, descuentos, "MXN", null, monedaCfdi, tipoCambioCfdi, impuestos, partidas, prototipo.getImportePagado(), periodoImpuesto, isProrrateo);
        }

        // Abrir ventana para capturar el pago
        PagoRealizadoDto pago = new PagoRealizadoDto();
        pago.setBeneficiarioId(emisorId);
        pago.setConcepto(pagoConcepto.toString());
        pago.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
        pago.setDeducible(null);
        pago.setFechaPago(new Date());
        pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
        pago.setMoneda("MXN");
        pago.setTipoCambio(null);
        pago.setNumeroOperacion(null);
        pago.setMonto(randPagoMxn);
        CapturarPagoDialog capturarPagoDialog = new CapturarPagoDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
                getRfcEmpresa(), getAccountingItems(), cuentaPorId, currencies, cuentaImpuestos, cuentaPartidas, null,
                this::getEstimuloCodigoPostal, isRedondearImportes());
        // On success every selected row is re-read and the selection cleared. On cancel nothing in
        // the table changes.
        if (capturarPagoDialog.loadPago(pago, prototipos)) {
            for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
                CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(selectedCuenta.getId()));
                getTable().getPojoModel().updatePojo(updatedCuenta);
            }
            getTable().clearSelection();
        }
    }

    /**
     * Selecciona los CFDI's de nómina pendientes de la cuenta y registra su pago
     */
    private void registerNominaPayment(CuentaPorPagarDto selectedCuenta, String counter) {
        // Income CFDI ids linked to the payroll account are loaded. Any id already in
        // listIdsPagoRealizadoExtra is then removed, so only unpaid CFDIs are offered.
        List<Integer> relaciones = getCatalogoDao().listIdsPagoPorPagar(selectedCuenta.getId());
        List<IngresoDto> ingresos = getCatalogoDao().findIngresos(
                FilterBuilders.in("e.id", relaciones),
                null, -1, -1);

        // Excluir pagados anteriormente
        List<Integer> payedIds = getCatalogoDao().listIdsPagoRealizadoExtra(selectedCuenta.getId());
        List<IngresoDto> ingresos2 = new ArrayList<>();
        for (IngresoDto ingreso : ingresos) {
            if (!payedIds.contains(ingreso.getId())) {
                ingresos2.add(ingreso);
            }
        }

        // Cargar los ingresos de nominas por pagar
        FilterableTableDialog<IngresoDto> selectionDialog = new FilterableTableDialog<>(getWindow(), ingresos2, IngresoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("personaNombre", "Empleado"),
                new DefaultPojoColumn("personaRfc", "RFC"),
                new DefaultPojoColumn("serie", "Serie"),
                new DefaultPojoColumn("folio", "Folio"),
                new DefaultPojoColumn("uuid", "UUID", "Folio fFiscal"),
                new DefaultPojoColumn("total", "Total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        }, true);
        selectionDialog.setTitle("Selector de CFDI's de Nómina");
        selectionDialog.setFormTitle("Seleccione los CFDI's que va a pagar");
        selectionDialog.setFormDescription("Mantenga presionado control mientras da clic en la fila para seleccionar varios");
        selectionDialog.buildLayout();
        selectionDialog.setSize(700, 400);
        // A false return from showWithoutData ends the method with nothing saved.
        if (!selectionDialog.showWithoutData()) {
            return;
        }

        // Extraer registros
        List<IngresoDto> selectedIngresos = selectionDialog.getSelectedPojos();
        List<Integer> selectedIngresoIds = new ArrayList<>();

        // Calcular el total, y validar que estén pendientes
        BigDecimal pagoTotal = NumericUtils.ZERO;
        StringBuilder concepto = new StringBuilder("CFDI ");
        // Every selected income must still be "Por Pagar". One that is not aborts the payment
        // before anything is saved. The concept appends the CfdiReportUtils.amountInWords text of each
        // income after "CFDI ", separated by commas.
        for (IngresoDto ingreso : selectedIngresos) {
            if (!"Por Pagar".equals(ingreso.getStatusBanco())) {
                throw new RuntimeException("Algún cfdi ya fué marcado como pagado");
            }
            selectedIngresoIds.add(ingreso.getId());
            // pagoTotal sums each selected income's total: 5,000 and 3,200 give 8,200.
            pagoTotal = NumericUtils.bgAdd(pagoTotal, ingreso.getTotal());
            // 'CFDI ' is five characters, so the comma is inserted only once a label has been
            // added.
            if (concepto.length() > 5) {
                concepto.append(", ");
            }
            concepto.append(CfdiReportUtils.ingresoLabel(ingreso));
        }

        // Cargar info de pagos previos
        List<CuentaPorPagarMovimientoDto> pagosPrevios = getCatalogoDao().findCuentasPorPagarMovimiento(
                FilterBuilders.eq("e.cuenta_id", selectedCuenta.getId()),
                CollectionUtils.toList(Order.desc("e.parcialidad")), -1, -1);

        // Resumen de impuestos de los CFDI's seleccionados
        JSONObject taxesJson = PayrollReport.buildTaxSummary(selectedIngresoIds, getCatalogoDao());

        // Crear el pago
        PagoRealizadoDto pago = new PagoRealizadoDto();
        // The payment carries the tax summary JSON of the selected CFDIs as impuestosMxn, and its
        // amount and peso amount are both pagoTotal.
        pago.setEgresoId(0);
        // The beneficiary is the employee only when one CFDI is chosen, otherwise 0. The payment
        // date is the first selected CFDI's payroll pay date.
        pago.setBeneficiarioId(selectedIngresos.size() == 1 ? selectedIngresos.get(0).getPersonaId() : 0);
        pago.setConcepto(concepto.toString());
        pago.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
        pago.setDeducible(null);
        pago.setFechaPago(LocalDateUtils.fromLocalDate(selectedIngresos.get(0).getNominaFechaPago()));
        pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
        pago.setMoneda("MXN");
        pago.setTipoCambio(null);
        pago.setMonto(pagoTotal);
        pago.setMontoMxn(pagoTotal);
        pago.setImpuestosMxn(taxesJson.toString());
        pago.setNumeroOperacion("");
        pago.setCuentaEmisorId(0);
        pago.setCuentaReceptorId(0);
        pago.setRecibidoId(0);
        pago.setRecibidoXmlId(0);

        // Reunir datos del último pago y quedarnos con el saldo vigente
        CuentaPorPagarMovimientoDto prototipo = new CuentaPorPagarMovimientoDto();
        // Unlike the CFDI paths, this prototype pays only the chosen CFDIs, not the whole balance.
        // The parcialidad and previous balance follow the last payment when there is one.
        prototipo.setCuentaId(selectedCuenta.getId());
        prototipo.setMoneda("MXN");
        prototipo.setTipoCambio(null);
        prototipo.setParcialidad(1);
        prototipo.setSaldoAnterior(selectedCuenta.getSaldo());
        if (pagosPrevios.size() > 0) {
            CuentaPorPagarMovimientoDto anterior = pagosPrevios.get(0);
            prototipo.setParcialidad(anterior.getParcialidad() + 1);
            prototipo.setSaldoAnterior(anterior.getSaldoInsoluto());
        }
        prototipo.setImportePagado(pagoTotal);
        // saldoInsoluto is the previous balance minus pagoTotal: a saldo of 20,000 with 8,200
        // chosen leaves 11,800.
        prototipo.setSaldoInsoluto(NumericUtils.bgDel(prototipo.getSaldoAnterior(), pagoTotal));
        prototipo.setImportePagadoMxn(pagoTotal);
        // The movement carries no tax JSON; the taxes travel on the payment's impuestosMxn.
        prototipo.setImpuestosJson(null);

        PayrollPaymentDialog paymentDialog = new PayrollPaymentDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(),
                getRfcEmpresa(), getAccountingItems(), pago, prototipo, selectedIngresoIds, pagoTotal);
        // counter is null when called from registerUnifiedPayment. From the individual loop it
        // prefixes the dialog title.
        if (counter != null) {
            paymentDialog.setFormTitle(counter + paymentDialog.getFormTitle());
        }
        if (paymentDialog.loadPayment()) {
            // Actualizar tabla
            CuentaPorPagarDto updatedCuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(selectedCuenta.getId()));
            getTable().getPojoModel().updatePojo(updatedCuenta);
            getTable().clearSelection();
        }
    }

    final void showPaymentsAndDiscounts() {
        CuentaPorPagarDto selectedCuenta = getSelectedDto();
        // Payments come ordered by payment date. Discount credits are then appended as extra rows,
        // so they follow all payments regardless of their dates.
        List<CuentaPorPagarMovimientoDto> pagosRealizados = getCatalogoDao().findCuentasPorPagarMovimiento(
                FilterBuilders.eq("e.cuenta_id", selectedCuenta.getId()),
                CollectionUtils.toList(Order.asc("pag.fechapago")), -1, -1);
        List<CuentaPorPagarCreditoDto> descuentos = getCatalogoDao().findCuentasPorPagarCredito(
                FilterBuilders.eq("e.cuentadebito_id", selectedCuenta.getId()),
                CollectionUtils.toList(Order.asc("cud.fecha")), -1, -1);
        for (CuentaPorPagarCreditoDto descuento : descuentos) {
            CuentaPorPagarMovimientoDto pagoDescuento = new CuentaPorPagarMovimientoDto();
            pagoDescuento.setPagoRealizadoFecha(descuento.getCuentaCreditoFecha());
            pagoDescuento.setPagoRealizadoForma("Descuento");
            pagoDescuento.setPagoRealizadoNumeroOperacion(descuento.getCuentaCreditoConcepto());
            // Discount amounts are negated so they show as negative Monto. The forma is the
            // literal 'Descuento', and the operation-number column holds the credit account's
            // concept.
            pagoDescuento.setPagoRealizadoMonto(descuento.getImporte().negate());
            pagoDescuento.setPagoRealizadoMoneda(descuento.getCuentaCreditoMoneda());
            pagosRealizados.add(pagoDescuento);
        }
        PojoTable table = new PojoTable(CuentaPorPagarMovimientoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("pagoRealizadoConcepto", "Concepto"),
                new DefaultPojoColumn("pagoRealizadoFecha", "Fecha", "Fecha del pago", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                new DefaultPojoColumn("pagoRealizadoForma", "Forma", "Forma de pago"),
                new DefaultPojoColumn("pagoRealizadoNumeroOperacion", "No. Operación", "Indica el número de operacion en el pago o el concepto de cuenta de descuento"),
                new DefaultPojoColumn("pagoRealizadoMonto", "Monto", "Monto del pago", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("pagoRealizadoMoneda", "Moneda", "Moneda"),
                new DefaultPojoColumn("pagoRealizadoTipoCambio", "T.C.", "Tipo de cambio cuando la moneda no es pesos mexicanos"),
                new DefaultPojoColumn("pagoRealizadoPoliza", "Póliza", "Indica la póliza de egreso para este pago"),
                new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de pago o parcialidad"),
                new DefaultPojoColumn("saldoAnterior", "SaldoAnt", "Saldo de la cuenta anterior al pago en su moneda", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("importePagado", "ImpPag", "Importe pagado de la cuenta en su moneda", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("saldoInsoluto", "SaldoIns", "Saldo insoluto de la cuenta en su moneda", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("pagoRealizadoRecibidoSerieFolio", "REP Serie/Folio", "Serie y folio del CFDI de Pago generado por este pago"),
                new DefaultPojoColumn("pagoRealizadoRecibidoUuid", "REP UUID", "UUID del CFDI de Pago generado por este pago"),
        }, false, true);
        SingleTableDialog dialog = new SingleTableDialog(getWindow(), table);
        dialog.setTitle("Pagos y Descuentos");
        dialog.setFormTitle("Cuenta: " + selectedCuenta.getConcepto());
        dialog.setFormDescription("Listado de pagos y descuentos aplicados");
        dialog.buildLayout();
        dialog.setSize(900, 400);
        dialog.showWithItems(pagosRealizados);
    }

    final void showSummary() {
        List<CuentaPorPagarDto> selectedCuentas = getSelectedDtos();
        List<? extends CfdiPartidaDto> partidas = loadPartidas(selectedCuentas);

        // The dialog type follows the first selected account's origen. loadPartidas uses the same
        // test, so a mixed selection is treated as the first row's type.
        if ("CfdiRecibido".equals(selectedCuentas.get(0).getOrigen())) {
            PartidasDialog dialog = new PartidasDialog(getWindow());
            dialog.setSelectedItems(selectedCuentas.size(), (List) partidas);
        } else {
            EmittedLinesDialog dialog = new EmittedLinesDialog(getWindow());
            dialog.loadLines(selectedCuentas.size(), (List) partidas);
        }
    }

    private List<? extends CfdiPartidaDto> loadPartidas(List<CuentaPorPagarDto> selectedCuentas) {
        // The first account's origen picks the source. CfdiRecibido loads egreso partidas by
        // egreso_id. Anything else loads ingreso partidas from each account's linked payroll ids.
        // Both sort by person name, expedition date and description, unpaged.
        if ("CfdiRecibido".equals(selectedCuentas.get(0).getOrigen())) {
            List<Integer> egresoIds = new ArrayList<>();
            for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
                egresoIds.add(selectedCuenta.getEgresoId());
            }
            List<Filter> filters = CollectionUtils.toList(FilterFactory.in("e.egreso_id", egresoIds));
            List<Order> orders = CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
            return getCatalogoDao().findPartidasEgresoPaginadas(filters, orders, -1, -1);
        } else {
            List<Integer> ingresoIds = new ArrayList<>();
            for (CuentaPorPagarDto selectedCuenta : selectedCuentas) {
                ingresoIds.addAll(getCatalogoDao().listIdsPagoPorPagar(selectedCuenta.getId()));
            }
            List<Filter> filters = CollectionUtils.toList(FilterFactory.in("e.ingreso_id", ingresoIds));
            List<Order> orders = CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
            return getCatalogoDao().findPartidasIngresoPaginadas(filters, orders, -1, -1);
        }
    }

    /**
     * Genera el reporte excel del modulo
     */
    final void exportExcel() {
        // A year id of -1 is rejected with the message that the report cannot cover all years.
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }

        // selectedDates returns the start and end of the chosen year and period. The report JSON
        // for that range supplies 'empresa', 'rfc' and the 'cuentas-contabilidad' array.
        Date[] validDateRange = FormUtils.selectedDates(yearCombo, periodCombo);
        JSONObject report = getReportService().getJsonFechas(validDateRange[0], validDateRange[1]);

        // Preparar recursos del reporte
        File reportFile = null;
        FileOutputStream reportOut = null;
        try {
            // The temporary .xlsx uses the 'cofac' prefix and is deleted when the JVM exits. A
            // failure to create it is rethrown unchecked before any workbook work.
            reportFile = File.createTempFile("cofac", ".xlsx");
            reportFile.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        Workbook workbook = ExcelHelper.createWorkbookForFile(reportFile);
        IndexedColorMap colorMap = ExcelHelper.getIndexedColorMap(workbook);
        // The fonts and styles are created once and shared by all cells. Red, orange and pink
        // variants exist for both text and number cells.
        Font normalFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        Font redFont = ExcelHelper.createColoredFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        Font orangeFont = ExcelHelper.createColoredFont(workbook, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font pinkFont = ExcelHelper.createColoredFont(workbook, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font boldFont = ExcelHelper.createFont(workbook, null, 10, true, false);
        CellStyle normalStyle = workbook.createCellStyle();
        normalStyle.setFont(normalFont);
        CellStyle redStyle = workbook.createCellStyle();
        redStyle.setFont(redFont);
        CellStyle orangeStyle = workbook.createCellStyle();
        orangeStyle.setFont(orangeFont);
        CellStyle pinkStyle = workbook.createCellStyle();
        pinkStyle.setFont(pinkFont);
        CellStyle centeredStyle = workbook.createCellStyle();
        centeredStyle.setFont(normalFont);
        centeredStyle.setAlignment(HorizontalAlignment.CENTER);
        CellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);
        CellStyle sectionTitleStyle = workbook.createCellStyle();
        sectionTitleStyle.setFont(boldFont);
        sectionTitleStyle.setAlignment(HorizontalAlignment.CENTER);
        CellStyle headerStyle1 = workbook.createCellStyle();
        headerStyle1.setFont(boldFont);
        headerStyle1.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) headerStyle1).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), colorMap));
        headerStyle1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle headerStyle2 = workbook.createCellStyle();
        headerStyle2.setFont(boldFont);
        headerStyle2.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) headerStyle2).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), colorMap));
        headerStyle2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setFont(normalFont);
        // POI built-in data formats: 14 is the short date, 1 is the integer '0', and 4 is
        // '#,##0.00'.
        dateStyle.setDataFormat((short) 14);
        CellStyle intStyle = workbook.createCellStyle();
        intStyle.setFont(normalFont);
        intStyle.setDataFormat((short) 1);
        CellStyle doubleStyle = workbook.createCellStyle();
        doubleStyle.setFont(normalFont);
        doubleStyle.setDataFormat((short) 4);
        CellStyle doubleRedStyle = workbook.createCellStyle();
        doubleRedStyle.setFont(redFont);
        doubleRedStyle.setDataFormat((short) 4);
        CellStyle doubleOrangeStyle = workbook.createCellStyle();
        doubleOrangeStyle.setFont(orangeFont);
        doubleOrangeStyle.setDataFormat((short) 4);
        CellStyle doublePinkStyle = workbook.createCellStyle();
        doublePinkStyle.setFont(pinkFont);
        doublePinkStyle.setDataFormat((short) 4);
        Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
        Row headerRow;
        // Rows 0 and 1 hold company, RFC, year and period. Row 4 has merged section titles over
        // columns 0-4, 5-11 and 12-19. Row 5 holds the twenty column headers, and data starts at
        // row 6.
        headerRow = ExcelHelper.getOrCreateRow(sheet, 0);
        ExcelHelper.setCellStringStyled(headerRow, 1, "Empresa", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, 2, report.getString("empresa"), normalStyle);
        ExcelHelper.setCellStringStyled(headerRow, 5, "Año", boldStyle);
        ExcelHelper.setCellValueStyled(headerRow, 6, year, normalStyle);
        headerRow = ExcelHelper.getOrCreateRow(sheet, 1);
        ExcelHelper.setCellStringStyled(headerRow, 1, "RFC", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, 2, report.getString("rfc"), normalStyle);
        ExcelHelper.setCellStringStyled(headerRow, 5, "Periodo", boldStyle);
        ExcelHelper.setCellStringStyled(headerRow, 6, ((NamedObject) periodCombo.getSelectedItem()).getName(), normalStyle);
        headerRow = ExcelHelper.getOrCreateRow(sheet, 4);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(4, 0, 4, 4)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(4, 5, 4, 11)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(4, 12, 4, 19)));
        ExcelHelper.setCellStringStyled(headerRow, 0, "Información de la Cuenta por Pagar", sectionTitleStyle);
        ExcelHelper.setCellStringStyled(headerRow, 5, "Información de la Póliza de Pasivo", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, 12, "Información de los Pagos Realizados", headerStyle2);
        // The AtomicInteger works as a mutable column cursor: getAndIncrement writes at the
        // current column and then advances.
        AtomicInteger column = new AtomicInteger(0);
        headerRow = ExcelHelper.getOrCreateRow(sheet, 5);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Beneficiario", sectionTitleStyle);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Fecha", sectionTitleStyle);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Concepto", sectionTitleStyle);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Total", sectionTitleStyle);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Moneda", sectionTitleStyle);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Ejercicio", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Periodo", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Número", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Monto", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Cuenta", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Nombre", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Referencia", headerStyle1);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Pago", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "ISR Ded", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "ISR No Ded", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Forma", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Aplica Para", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Deducible", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Concepto", headerStyle2);
        ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), "Comentarios", headerStyle2);

        int row = 6;
        // Each account takes as many rows as its larger block of poliza entries or payments, and
        // at least one.
        JSONArray cuentas = report.getJSONArray("cuentas-contabilidad");
        for (int i = 0; i < cuentas.length(); i++) {
            JSONObject cuenta = cuentas.getJSONObject(i);
            headerRow = ExcelHelper.getOrCreateRow(sheet, row);
            column.set(0);
            BigDecimal totPolDeducible = cuenta.getBigDecimal("totPolDeducible");
            BigDecimal totPolNoDeducible = cuenta.getBigDecimal("totPolNoDeducible");
            BigDecimal totPagoDeducible = cuenta.getBigDecimal("totPagoDeducible");
            BigDecimal totPagoNoDeducible = cuenta.getBigDecimal("totPagoNoDeducible");
            CellStyle styleForCell = normalStyle;
            CellStyle styleForNums = doubleStyle;
            // When the poliza's deductible or non-deductible total differs from the payment total,
            // the poliza amounts and labels and the payment ISR amounts are drawn in red.
            if (NumericUtils.ne(totPolDeducible, totPagoDeducible) || NumericUtils.ne(totPolNoDeducible, totPagoNoDeducible)) {
                styleForCell = redStyle;
                styleForNums = doubleRedStyle;
            }
            ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), cuenta.optString("beneficiario"), normalStyle);
            ExcelHelper.setCellDateStyled(headerRow, column.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, cuenta.getString("fecha")), dateStyle);
            ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), cuenta.getString("concepto"), normalStyle);
            ExcelHelper.setCellDecimalStyled(headerRow, column.getAndIncrement(), cuenta.getBigDecimal("total"), doubleStyle);
            ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), cuenta.optString("moneda"), normalStyle);
            JSONObject postEntries = cuenta.optJSONObject("asientos");
            JSONObject paymentEntries = cuenta.optJSONObject("pagos");
            // With poliza entries, ejercicio, periodo and numero fill columns 5-7 of the first
            // row. Each entry then takes its own row from the account's first row, with monto, its
            // key under 'Cuenta', name and references in columns 8-11, without moving the cursor.
            // Without entries the cursor skips those three columns.
            if (postEntries != null) {
                ExcelHelper.setCellValueStyled(headerRow, column.getAndIncrement(), cuenta.getInt("pEjercicio"), intStyle);
                ExcelHelper.setCellValueStyled(headerRow, column.getAndIncrement(), cuenta.getInt("pPeriodo"), intStyle);
                ExcelHelper.setCellValueStyled(headerRow, column.getAndIncrement(), cuenta.getInt("pNumero"), intStyle);
                int counter = 0;
                for (String key2 : postEntries.keySet()) {
                    JSONObject psAt = postEntries.getJSONObject(key2);
                    Row movRowString = ExcelHelper.getOrCreateRow(sheet, row + (counter++));
                    ExcelHelper.setCellDecimalStyled(movRowString, column.get(), psAt.getBigDecimal("monto"), styleForNums);
                    ExcelHelper.setCellStringStyled(movRowString, column.get() + 1, key2, styleForCell);
                    ExcelHelper.setCellStringStyled(movRowString, column.get() + 2, psAt.getString("nombre"), styleForCell);
                    List<String> refList = new ArrayList();
                    JSONArray refListJson = psAt.getJSONArray("ref");
                    // Empty references are dropped and duplicates removed, and the rest are joined
                    // with ', '.
                    for (int i2 = 0; i2 < refListJson.length(); i2++) {
                        if (refListJson.getString(i2).length() > 0) {
                            refList.add(refListJson.getString(i2));
                        }
                    }
                    ExcelHelper.setCellStringStyled(movRowString, column.get() + 3, refList.stream().distinct().collect(Collectors.joining(", ")), styleForCell);
                }
            } else {
                column.set(column.get() + 3);
            }
            if (paymentEntries != null) {
                // firstColumn is 8 in both branches, so payment data starts at column 12 under
                // 'Pago'. The payments are read by the string keys '0', '1' and so on up to
                // length() − 1, each on row + j.
                int firstColumn = column.get();
                for (int j = 0; j < paymentEntries.length(); j++) {
                    JSONObject pAt = paymentEntries.getJSONObject(Integer.toString(j));
                    column.set(firstColumn + 4);
                    headerRow = ExcelHelper.getOrCreateRow(sheet, row + j);
                    ExcelHelper.setCellDateStyled(headerRow, column.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, pAt.getString("fecha")), dateStyle);
                    ExcelHelper.setCellDecimalStyled(headerRow, column.getAndIncrement(), pAt.getBigDecimal("isrDeducible"), styleForNums);
                    ExcelHelper.setCellDecimalStyled(headerRow, column.getAndIncrement(), pAt.getBigDecimal("isrNoDeducible"), styleForNums);
                    ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), pAt.getString("formaPago"), normalStyle);
                    ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), pAt.getString("aplicaPara"), normalStyle);
                    ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), pAt.getString("deducible"), normalStyle);
                    ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), pAt.getString("concepto"), normalStyle);
                    ExcelHelper.setCellStringStyled(headerRow, column.getAndIncrement(), pAt.optString("comentarios"), normalStyle);
                }
            }

            // The row advances by the taller block. Example: 3 poliza entries and 2 payments use 3
            // rows, and with neither block the account uses one row.
            row += Math.max((postEntries != null ? postEntries.length() : 1), (paymentEntries != null ? paymentEntries.length() : 1));
        }

        // Escribir al archivo y cerrar recursos
        try {
            // The workbook is written to the temp file, and the stream is closed quietly in
            // finally. An IOException is printed and rethrown unchecked, so the file is never
            // opened in that case.
            reportOut = new FileOutputStream(reportFile);
            workbook.write(reportOut);
        } catch (IOException io) {
            io.printStackTrace();
            throw new RuntimeException(io);
        } finally {
            IOUtils.closeQuietly(reportOut);
        }

        // Abrir el archivo generado
        GuiUtils.openFile(reportFile);
    }

}
