/*
 * Swing report panel that lists received payment-retention records for the current company in a
 * sortable table, with filters, column sums and per-record actions. The base panel drives the data
 * path: buildQueryFilters assembles conditions from the column filters and the year, period and
 * bank-status combos, and countRecords and loadRecords pass them to the service. initFilters
 * creates those combos, and buildQueryFilters and buildTopToolbar both rely on it having run
 * first. Column visibility is loaded under TABLE_KEY in createTable and saved back in
 * columnsChanged. processImport splits incoming records into new and existing by UUID, then
 * downloads, parses, checks and stores each new one, saving its XML before the record.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.sat.cfdi.retenciones.Comprobante;
import com.belnovio.sat.cfdi.descarga.CfdiRecord;
import com.belnovio.aux.cancel.SatFielConnection;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.SatUtil;
import com.belnovio.cofac.table.filters.FilterEntry;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.gui.panels.cfdi.dialogs.SelectEmitidosDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.gui.panels.support.ConfirmStampDialog;
import com.belnovio.cofac.gui.panels.support.ProgressDialog;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.ReportFilterAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalTimePojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

/**
 * Listens for column changes on its own table so that each show or hide of a column is saved
 * through columnsChanged.
 */
public class RetencionPagoRecibidaPanel extends BaseReportPanel<RetencionPagoRecibidoDto> implements ColumnsChangedListener {
    Logger logger = Logger.getLogger(RetencionPagoRecibidaPanel.class);

    /**
     * Year and period together give the date filter on e.fechaexpedicion; the bank-status combo
     * holds NamedObject ids 0 to 5, which buildQueryFilters maps to conditions on e.statusbanco.
     */
    private JComboBox anioCombo;
    private JComboBox periodoCombo;
    private JComboBox statusBancoCombo;

    /**
     * onReset sets this to null before the base reset runs; no other code in this class reads or
     * writes it.
     */
    List<String> selectedIds;

    public RetencionPagoRecibidaPanel() {
        super(true, true);
    }

    @Override
    public String getTitle() {
        return "Comprobantes \u00bb Retenciones de Pago Recibidas";
    }

    @Override
    public String getDescription() {
        return "Administración de las retenciones e información de pago recibidas";
    }

    @Override
    protected String getDeleteLabel() {
        return "Eliminar";
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar las retenciones seleccionadas";
    }

    /**
     * Created on the first importFromEmitidos call and reused afterwards; its title, header and
     * description are set again on every import.
     */
    TextDialog importDialog;

    @Override
    protected PojoTable createTable() {
        // The map is keyed by column property, which mapAccessor reads for each column;
        // columnsChanged writes the same key shape, so a saved choice returns on the next load.
        Map<String, Boolean> columnVisibility = getCfdiService().loadColumnVisibility(TABLE_KEY);
        List<PojoColumn> allColumns = new ArrayList<>();
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "version"), "version", "Versión", "Versión del Comprobante"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "complemento"), "complemento", "Complemento", "Complemento que Incorpora"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "status"), "status", "Status", "Status"));
        allColumns.add(new LocalTimePojoColumn(mapAccessor(columnVisibility, "fechaExpedicion"), "fechaExpedicion", "F. Expedición", "Fecha de Expedición", SatUtil.DATE_TIME_FORMAT));
        allColumns.add(new KeyedPojoColumn(mapAccessor(columnVisibility, "emisorNombre"), "emisorNombre", "Emisor", "Nombre del Emisor").setKeys("emi.nombre"));
        allColumns.add(new KeyedPojoColumn(mapAccessor(columnVisibility, "emisorRfc"), "emisorRfc", "RFC", "RFC del Emisor").setKeys("emi.rfc"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "lugarExpedicion"), "lugarExpedicion", "Lugar Exp.", "Lugar de Expedición"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "tipo"), "tipo", "Tipo", "Tipo de Retención"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "folio"), "folio", "Folio", "Folio de la Retención"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "descripcion"), "descripcion", "Descripción", "Descripción"));
        allColumns.add(new LocalTimePojoColumn(mapAccessor(columnVisibility, "inicio"), "inicio", "Inicio", "Fecha de inicio", LocalDateUtils.SimpleDateFormat));
        allColumns.add(new LocalTimePojoColumn(mapAccessor(columnVisibility, "termino"), "termino", "Término", "Fecha de término", LocalDateUtils.SimpleDateFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "totalOperacion"), "totalOperacion", "Total Operación", "Monto Total de la Operación", FormatUtils.MillionFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "totalGravado"), "totalGravado", "Total Gravado", "Monto Total Gravado", FormatUtils.MillionFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "totalExento"), "totalExento", "Total Exento", "Monto Total Exento", FormatUtils.MillionFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "totalRetenido"), "totalRetenido", "Total Retenido", "Monto Total Retenido", FormatUtils.MillionFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "utilidadBimestral"), "utilidadBimestral", "Utilidad Bimestral", "Utilidad Bimestral", FormatUtils.MillionFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "isrCorrespondiente"), "isrCorrespondiente", "ISR Correspondiente", "ISR Correspondiente", FormatUtils.MillionFormat));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "statusBanco"), "statusBanco", "Bancos", "Status del CFDI en Bancos"));
        allColumns.add(new DefaultPojoColumn(mapAccessor(columnVisibility, "uuid"), "uuid", "UUID", "Identificador Único Universal (Universally Unique IDentifier)"));
        // The sort index counts enabled columns only, so hidden columns are skipped. Example: with
        // version and complemento hidden and status shown, status takes index 0 and
        // fechaExpedicion index 1. If fechaExpedicion is hidden, its check never runs, sortIndex
        // stays -1 and no default sort is added.
        int sortIndex = -1;
        int activeIndex = -1;
        for (int i = 0; i < allColumns.size(); i++) {
            PojoColumn column = allColumns.get(i);
            if (column.isEnabled()) {
                activeIndex += 1;
                if ("fechaExpedicion".equals(column.getProperty())) {
                    sortIndex = activeIndex;
                    break;
                }
            }
        }
        // toArray into DefaultPojoColumn[] throws ArrayStoreException unless every column added
        // above is a DefaultPojoColumn or a subtype of it.
        PojoTable pojoTable = new PojoTable(RetencionPagoRecibidoDto.class, allColumns.stream().toArray(DefaultPojoColumn[]::new), true, true);
        pojoTable.addColumnsChangedListener(this);
        // Descending on the issue date puts the newest retentions first.
        if (sortIndex >= 0) {
            pojoTable.getPojoModel().addSort(sortIndex, PojoTableModel.SORT_DIR.DESC);
        }
        // The label starts with all four totals at zero; SumasSelectionListener is given the table
        // and this label and is registered for selection changes.
        LabelWithValueHeaderLabel sumasLabel = new LabelWithValueHeaderLabel("Sumas:", "Operación=0, Gravado=0, Exento=0, Retenido=0");
        pojoTable.addHeaderLabel(sumasLabel);
        pojoTable.getSelectionModel().addListSelectionListener(new SumasSelectionListener(this, pojoTable, sumasLabel));
        // Argument order matters: the colorer takes not-selected/not-cancelled,
        // selected/not-cancelled, selected/cancelled, then not-selected/cancelled, which is not
        // the order in which the variables are declared.
        Color selectedNotCancelled = new Color(0xff9999);
        Color notSelectedNotCancelled = new Color(0xffff99);
        Color selectedCancelled = new Color(0xccffcc);
        Color notSelectedCancelled = new Color(0x66ff66);
        pojoTable.setCellColorer(new RetencionCellColorer(this, pojoTable, notSelectedNotCancelled, selectedNotCancelled, selectedCancelled, notSelectedCancelled));
        return pojoTable;
    }

    @Override
    protected void onReset() {
        selectedIds = null;
        super.onReset();
    }

    @Override
    protected boolean isAddEnabled() {
        return false;
    }

    @Override
    protected List<FilterEntry> createColumnFilters() {
        // Filter keys use the query aliases e for the retention and emi for the emitter, the same
        // keys the Emisor and RFC columns carry. The status combo offers three fixed values.
        List<FilterEntry> filterEntries = new ArrayList<>();
        filterEntries.add(new FilterEntry("Status", new ComboFilterProperty("e.status", this, new Object[]{"Pendiente", "Vigente", "Cancelado"})));
        filterEntries.add(new FilterEntry("Emisor", new TextFilterProperty("emi.nombre", this)));
        filterEntries.add(new FilterEntry("RFC", new TextFilterProperty("emi.rfc", this)));
        filterEntries.add(new FilterEntry("Tipo", new TextFilterProperty("e.tipo", this)));
        filterEntries.add(new FilterEntry("Folio", new TextFilterProperty("e.folio", this)));
        filterEntries.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        filterEntries.add(new FilterEntry("UUID", new TextFilterProperty("e.uuid", this)));
        filterEntries.add(new FilterEntry("Complemento", new TextFilterProperty("e.complemento", this)));
        return filterEntries;
    }

    @Override
    protected List<Filter> buildQueryFilters() {
        // The base class may return null, so a fresh list is started in that case.
        List<Filter> filters = super.buildQueryFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // The date range comes from the year and period combos and is merged into the list by
        // CurrencyUtils.addFilter.
        Filter periodoFilter = CofacUtils.buildFilter(anioCombo, periodoCombo, "e.fechaexpedicion");
        CurrencyUtils.addFilter(filters, periodoFilter);
        int selectedStatusValue = ((NamedObject) statusBancoCombo.getSelectedItem()).getId();
        if (selectedStatusValue == 1) { // Pendientes
            filters.add(FilterFactory.eq("e.status", "Vigente"));
            filters.add(FilterFactory.or(FilterFactory.isNul("e.statusbanco"), FilterFactory.in("e.statusbanco", new String[]{"Por Pagar", "Por Descontar", "Abonada"})));
        } else if (selectedStatusValue == 2) {
            filters.add(FilterFactory.eq("e.statusbanco", "Pagada"));
        } else if (selectedStatusValue == 3) {
            filters.add(FilterFactory.eq("e.statusbanco", "Devuelta"));
        } else if (selectedStatusValue == 4) {
            filters.add(FilterFactory.eq("e.statusbanco", "Descontada"));
        } else if (selectedStatusValue == 5) {
            filters.add(FilterFactory.eq("e.statusbanco", "Cancelada"));
        }
        return filters;
    }

    @Override
    protected int countRecords(List<Filter> filters) {
        return getCfdiService().countByFilters(filters);
    }

    @Override
    protected List<RetencionPagoRecibidoDto> loadRecords(List<Filter> filters, List<Order> orders, int limit, int offset) {
        // The service takes offset before limit, the reverse of this method's parameter order.
        return getCfdiService().findRetenciones(filters, orders, offset, limit);
    }

    @Override
    protected JComponent initFilters() {
        // The combos are created and filled before super.initFilters. They must exist before the
        // toolbar is built and before buildQueryFilters reads them.
        anioCombo = GuiUtils.createAutocompletionComboBox();
        periodoCombo = GuiUtils.createAutocompletionComboBox();
        statusBancoCombo = GuiUtils.createAutocompletionComboBox();
        CofacUtils.fillYearCombo(anioCombo, true);
        CofacUtils.fillPeriodCombo(periodoCombo, true);
        // These ids must stay in step with the branches in buildQueryFilters.
        statusBancoCombo.addItem(new NamedObject(0, "Todos"));
        statusBancoCombo.addItem(new NamedObject(1, "Pendientes"));
        statusBancoCombo.addItem(new NamedObject(2, "Pagados"));
        statusBancoCombo.addItem(new NamedObject(3, "Devueltos"));
        statusBancoCombo.addItem(new NamedObject(4, "Descontados"));
        statusBancoCombo.addItem(new NamedObject(5, "Cancelados"));
        statusBancoCombo.setSelectedItem(0);
        // The listener is attached only after the combos are filled, so filling them fires no
        // filter events.
        FilterItemListener listener = new FilterItemListener(this);
        anioCombo.addItemListener(listener);
        periodoCombo.addItemListener(listener);
        statusBancoCombo.addItemListener(listener);
        return super.initFilters();
    }

    @Override
    protected JPanel buildTopToolbar(JPanel toolBar) {
        // The report panel lays out three labels on one row, then wraps so each combo sits under
        // its label.
        JPanel toolPanel = new JPanel(new MigLayout("insets 0"));
        JPanel reportPanel = new JPanel(new MigLayout("insets 0"));
        reportPanel.add(GuiUtils.createBoldLabel("Año"));
        reportPanel.add(GuiUtils.createBoldLabel("Periodo"));
        reportPanel.add(GuiUtils.createBoldLabel("Status Banco"), "wrap");
        reportPanel.add(anioCombo, "growx");
        reportPanel.add(periodoCombo, "growx");
        reportPanel.add(statusBancoCombo, "growx");
        {
            toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        }
        toolPanel.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolPanel.add(reportPanel);
        toolPanel.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReportFilterAction(this))));
        // An empty label at full width pushes the split-pane toggle to the right edge.
        toolPanel.add(new JLabel(), "width 100%");
        JToggleButton toggleButton = new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getMasterPanel(), getDetailPanel()));
        toolPanel.add(GuiUtils.reporteForm(toggleButton), "align right");
        return toolPanel;
    }

    @Override
    protected JPanel buildActionToolbar(JPanel itemsPanel) {
        // The left inset of 30 sets these buttons apart. The view and print actions come first and
        // the delete and import actions follow, each group closed by a separator, before the base
        // class adds its own controls.
        JPanel toolPanel = new JPanel(new MigLayout("insets 0 30 0 0"));
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetencionPagoRecibidoXmlAction(this))));
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetencionPagoRecibidoPdfAction(this))));
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetencionPagoRecibidoImprimirAction(this))));
        toolPanel.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetencionPagoRecibidoEliminarAction(this))));
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetencionPagoRecibidoEliminarPdfAction(this))));
        toolPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RetencionPagoRecibidoImportarAction(this))));
        toolPanel.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        return super.buildActionToolbar(toolPanel);
    }

    /**
     * Key used both to load column visibility in createTable and to save it in columnsChanged.
     */
    static final String TABLE_KEY = "RetencionPagoRecibidas";

    /**
     * Saves the visibility of every column under TABLE_KEY. For a MapValueColumn the key is its
     * property followed by its key; for the rest it is the bare property, which is the name
     * createTable passes to mapAccessor.
     */
    public void columnsChanged(List<PojoColumn> pojoColumns) {
        Map<String, Boolean> map = new HashMap<>();
        for (PojoColumn column : pojoColumns) {
            if (column instanceof MapValueColumn) {
                MapValueColumn col = (MapValueColumn) column;
                map.put(col.getProperty() + col.getKey(), col.isEnabled());
            } else {
                map.put(column.getProperty(), column.isEnabled());
            }
        }
        getRetencionService().saveColumnVisibility(TABLE_KEY, map);
    }

    @Override
    protected void deleteSelected() {
        // The selection is read before the prompt. showConfirmDialog returns 0 only for OK, so
        // cancel or closing the dialog aborts.
        List<RetencionPagoRecibidoDto> cfdis = getSelectedDtos();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar los cfdis seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
            return;
        }
        // Each record is deleted in the service and then removed from the table model, one at a
        // time. If a service call throws, the records handled before it are already gone from
        // both.
        for (RetencionPagoRecibidoDto cfdi : cfdis) {
            getRetencionService().deleteRetencion(cfdi.getId());
            getTable().getPojoModel().deletePojo(cfdi);
        }
    }

    final void importXmlFiles() {
        // A null result means the chooser was dismissed, so nothing starts.
        File[] files = FileChooserUtils.chooseFiles(getParentWindow());
        if (files == null) {
            return;
        }
        List<File> fileList = Arrays.asList(files);
        ProgressDialog dialog = new ProgressDialog(getParentWindow());
        // The worker thread starts before dialog.start, so the import runs off the event thread
        // while the progress dialog is shown.
        Thread thread = new Thread(new ImportRunnable(this, dialog, fileList));
        thread.setName("ImportThread");
        thread.start();
        dialog.start("Importación de CFDI's", "Importación de CFDI's Emitidos");
    }

    final void importFromEmitidos() {
        // Two dialogs must be accepted in turn, the stamp confirmation and then the selection
        // dialog; declining either returns before any thread is started.
        ConfirmStampDialog confirmStampDialog = new ConfirmStampDialog(getParentWindow(), false);
        if (!confirmStampDialog.confirmed()) {
            return;
        }
        boolean includeCancelled = confirmStampDialog.isIncludeCancelled();
        SelectEmitidosDialog dialog = new SelectEmitidosDialog(getParentWindow());
        if (!dialog.showAndCheck()) {
            return;
        }
        // trimToNull turns a blank config value into null.
        String rfc = StringUtils.trimToNull(getCfdiService().getConfigValue("__004__"));
        if (importDialog == null) {
            importDialog = new TextDialog(getParentWindow());
        }
        importDialog.setTitle("Importación");
        importDialog.setHeaderText("Importación de Retenciones Recibidas");
        importDialog.setDescriptionText("Proceso de Importación de Retenciones Recibidas");
        TextDialog dialogUsed = importDialog;
        Thread thread = new Thread(new ImportEmitidosRunnable(this, dialog, dialogUsed,
                includeCancelled, rfc));
        thread.setName("ImportDesdeEmitidosThread");
        thread.start();
        dialogUsed.clear();
    }

    final void processImport(TextDialog dialog, SatFielConnection satFielConnection, String empresaRfc, final List<CfdiRecord> cfdiRecords, Map<String, CfdiStatusDto> currentStatus, ObjectMapper objectMapper) {
        // The count is taken before the loop, because the loop empties cfdiRecords, the caller's
        // own list. That list must therefore support remove. Example: 5 records, 2 of whose UUIDs
        // are in currentStatus, give 3 to insert and 2 to check, and the message reads "Se
        // encontraron 5 Retenciones, 3 nuevas y 2 existentes".
        int importingCfdis = cfdiRecords.size();
        List<CfdiRecord> insertItems = new ArrayList<>();
        List<CfdiRecord> checkItems = new ArrayList<>();
        while (cfdiRecords.size() > 0) {
            CfdiRecord record = cfdiRecords.remove(0);
            if (currentStatus.containsKey(record.getUuid())) {
                checkItems.add(record);
            } else {
                insertItems.add(record);
            }
        }
        dialog.appendText("Se encontraron " + importingCfdis + " Retenciones, " + insertItems.size() + " nuevas y " + checkItems.size() + " existentes");
        if (insertItems.size() > 0) {
            dialog.appendText("Descargando retenciones nuevos ...");
            String suffix = " de " + Integer.toString(insertItems.size());
            for (int i = 0; i < insertItems.size(); i++) {
                dialog.appendText(Integer.toString(i + 1) + suffix);
                CfdiRecord item = insertItems.get(i);
                // A record without XML is reported and skipped without calling the download.
                if (item.getXml() == null) {
                    dialog.appendText("IGNORADO por que la retención está cancelada y el XML no está disponible");
                    continue;
                }
                // Download failures arrive through item.getError instead of an exception, so the
                // error is checked right after the call.
                byte[] xmlContent = satFielConnection.download(item);
                if (item.getError() != null) {
                    dialog.appendText("ERROR [" + item.getFolio() + "]" + item.getUuid() + ": " + item.getError());
                    continue;
                }
                FacturacionRetencionPagoRecibidoDto retention;
                {
                    // Parsing, conversion to the DTO, applying the cancellation data and the
                    // receptor RFC check all fail into one catch. A failing item is reported and
                    // skipped before anything is stored. A null empresaRfc makes the equals call
                    // throw, which is reported the same way.
                    Comprobante comprobante;
                    try {
                        comprobante = CfdiXml.readRetenciones(xmlContent);
                        retention = CfdiSatHelper.toRetentionReceivedDto(comprobante, objectMapper);
                        CfdiSatHelper.applyCancellationToRetentionReceived(retention, item, objectMapper);
                        if (!empresaRfc.equals(comprobante.getReceptor().getRfc())) {
                            throw new RuntimeException("El RFC [" + comprobante.getReceptor().getRfc() + "] del receptor es diferente al RFC [" + empresaRfc + "] del contribuyente");
                        }
                    } catch (Exception e) {
                        dialog.appendText("ERROR [" + item.getFolio() + "]" + item.getUuid() + ": " + MonthNames.describeError(e));
                        continue;
                    }
                }
                // The XML is stored first, under the UUID with an .xml suffix, because the
                // retention needs its id. If saving the retention fails, that XML is deleted
                // again; a failure of the delete is only printed.
                String saveName = item.getUuid() + ".xml";
                int xmlId = getRetencionService().saveXmlFile(saveName, xmlContent);
                retention.setXmlId(xmlId);
                try {
                    getRetencionService().saveRetencion(retention);
                } catch (Exception e) {
                    dialog.appendText("ERROR [" + item.getFolio() + "]" + item.getUuid() + ": " + MonthNames.describeError(e));
                    try {
                        getRetencionService().deleteXmlById(xmlId);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        if (checkItems.size() > 0) {
            dialog.appendText("Verificando si algún Comprobante existente ha sido cancelado ...");
        }
    }

    private void notImplemented(boolean confirm) {
        throw new RuntimeException("Pendiente de Implementar");
    }

    final void downloadXml() {
        // Works on the single selected record. The XML file is found through the company file
        // cache and opened as a copy named after the UUID.
        RetencionPagoRecibidoDto retencion = getSelectedDto();
        File file = DocumentFileCache.getXmlFileForCompany(getEmpresa(), retencion.getXmlId(), getCfdiService());
        DocumentFileCache.openCopy(file, DocumentFileCache.joinName(retencion.getUuid(), "xml"));
    }

    final void openPdf() {
        // The PDF is fetched through the cache by company id, retention id and UUID, the same
        // triple printPdf uses.
        RetencionPagoRecibidoDto retencion = getSelectedDto();
        GuiUtils.openFile(DocumentFileCache.loadPdfOther(getCfdiService(), getEmpresa().getId(), retencion.getId(), retencion.getUuid()));
    }

    final void printPdf() {
        // These attributes (A4, one copy, one side, staple) preselect the options in the print
        // dialog. Only services that accept an auto-detected input stream are listed, and a null
        // result means the user cancelled.
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        attributes.add(Finishings.STAPLE);
        PrintService printService = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
        if (printService == null) {
            return;
        }
        try {
            // Every selected record must have an XML id above 0. Assert.isTrue throws otherwise,
            // the outer catch wraps that in a RuntimeException, and the documents before it have
            // already been sent.
            List<RetencionPagoRecibidoDto> cfdis = getSelectedDtos();
            for (RetencionPagoRecibidoDto cfdi : cfdis) {
                Assert.isTrue(cfdi.getXmlId() > 0, "Algún CFDI no ha sido timbrado");
                PDDocument document = null;
                try {
                    document = PDDocument.load(DocumentFileCache.loadPdfOther(getCfdiService(), getEmpresa().getId(), cfdi.getId(), cfdi.getUuid()));
                    // Each document gets its own PrinterJob bound to the chosen service.
                    // silentPrint prints without opening a second dialog.
                    PrinterJob printJob = PrinterJob.getPrinterJob();
                    printJob.setPrintService(printService);
                    document.silentPrint(printJob);
                } finally {
                    // The document is closed whether or not printing succeeds; an IOException from
                    // close is ignored.
                    if (document != null) {
                        try {
                            document.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final void deletePdf() {
        RetencionPagoRecibidoDto retencion = getSelectedDto();
        // The stored PDF is deleted by retention id. Then writePdfByNameOther is called with the
        // company id and UUID, the values the open and print paths also pass to the cache.
        getCfdiService().deletePdfById(retencion.getId());
        DocumentFileCache.writePdfByNameOther(getEmpresa().getId(), retencion.getUuid());
        JOptionPane.showMessageDialog(getParentWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    private void noOp(boolean confirm) {
    }
}
