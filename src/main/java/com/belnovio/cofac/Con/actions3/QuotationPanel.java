/*
 * A Swing panel that lists quotations page by page, filtered by status, client, RFC, series, folio
 * and a year/period pair. From the toolbar the user can create, clone, edit, delete, cancel, open,
 * print and email quotations. The package-level methods below work on the selected rows through
 * the data and record services, then refresh the affected rows in the table model. reloadData
 * refreshes the shared tax list, the __804__ flag and the catalog cache that onInit creates; these
 * feed the quotation dialogs and the invoice flow. createInvoice merges one or more quotes for the
 * same client and currency into a new CFDI 4.0 income document, hands it to IngresoPanel, marks
 * the quotes as invoiced and can start a background stamping task.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dialogs.CotizacionDialog;
import com.belnovio.cofac.dialogs.CotizacionPartidasDialog;
import com.belnovio.cofac.ingreso.ui.IngresoPanel;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;

/**
 * Pages CotizacionDto rows through the superclass and listens for column changes, so that column
 * visibility is saved back to the stored configuration under TABLE_NAME.
 */
public class QuotationPanel
        extends PojoPagedPanel<CotizacionDto>
        implements ColumnsChangedListener {

    /**
     * Tax list for the category Factura, loaded in reloadData and left null while the session is
     * inactive. It is passed to every CotizacionDialog and, as this.taxes, to IngresoPanel,
     * because createInvoice has a local map with the same name.
     */
    private List<ImpuestoDto> taxes;
    /**
     * Created in createButtonPanel and read by getFilters, so the button panel must be built
     * before filters are requested.
     */
    private JComboBox yearCombo;
    private JComboBox periodCombo;
    /**
     * Created on first use in sendEmail and kept for later sends.
     */
    private TextAreaDialog mailDialog;
    /**
     * Assigned in onInit. reloadData clears it, and createInvoice reads its code list, its
     * currencies, and passes it to IngresoPanel.
     */
    protected CatalogCache services;
    /**
     * Reset and then set in reloadData; createInvoice reads it to decide whether the sales-agent
     * list is loaded.
     */
    private boolean autoSerieEnabled;
    Object lock = new Object();

    boolean paymentsEnabled;
    /**
     * One configuration key shared by createTable, which reads the column visibility map, and
     * columnsChanged, which writes it back.
     */
    static final String TABLE_NAME = "Cotizaciones";

    public QuotationPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Comprobantes » Cotizaciones";
    }

    @Override
    public String getDescription() {
        return "Generación de cotizaciones";
    }

    /**
     * Builds the toolbar from action objects that each receive this panel, grouped by separators,
     * with the year and period selectors in a small labelled grid.
     */
    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));

        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();

        // Both combos are filled before SelectionResetListener is attached further down, so the
        // items added here fire no events into that listener.
        FormUtils.fillYears(yearCombo, true);
        FormUtils.fillMonthPeriods(periodCombo, true);

        JPanel period = new JPanel(new MigLayout("insets 0"));
        period.add(GuiUtils.createBoldLabel("Año"));
        period.add(GuiUtils.createBoldLabel("Periodo"), "wrap");
        period.add(yearCombo, "growx");
        period.add(periodCombo, "growx");

        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(period);
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddQuoteAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CloneInvoiceAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyCfdiAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteQuoteAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction2(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelQuoteAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowLinesAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreateInvoiceAction(this))));
        // An empty label with 100% width takes up the free space and pushes the navigator toggle
        // to the right edge.
        buttonPanel.add(new JLabel(), "width 100%");
        // The content component must be a JSplitPane, or this cast throws. The action also
        // receives the table and search panels it switches between.
        buttonPanel.add(GuiUtils.reporteForm(
                new JToggleButton(new NavigatorFilterAction(this,
                        (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))), "align right");
        // One listener serves both combos, so changing either the year or the period triggers it.
        SelectionResetListener listener = new SelectionResetListener(this);
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        return buttonPanel;
    }

    @Override
    protected PojoTable createTable() {

        // Stored booleans keyed by column property decide which columns start visible;
        // columnsChanged writes this same map whenever the user changes the columns.
        Map map = getDataService().mapaBooleanosPorClave(TABLE_NAME);
        List columns = new ArrayList();
        // Columns built with ColumnBuilder also carry export fields. The client name and RFC use
        // the same query paths (cl.nombre, cl.rfc) as the text filters in createFilters.
        columns.add(new ColumnBuilder(isEnabledFor(map, "sucursal"),
                "sucursal", "Sucursal",
                "Sucursal que hizo la cotización (en blanco indica que es matriz)").setExportFields("su.alias"));
        columns.add(new ColumnBuilder(isEnabledFor(map, "cotizador"),
                "cotizador", "Cotizador", "Persona que realizó la cotización").setExportFields("co.nombre"));
        columns.add(new ColumnBuilder(isEnabledFor(map, "clienteNombre"),
                "clienteNombre", "Cliente", "Nombre del cliente").setExportFields("cl.nombre"));
        columns.add(new ColumnBuilder(isEnabledFor(map, "clienteRfc"),
                "clienteRfc", "RFC", "RFC del cliente").setExportFields("cl.rfc"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "contacto"),
                "contacto", "Contacto", "Contacto con el cliente"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "correo"),
                "correo", "Correo", "Correo del cliente"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "serie"),
                "serie", "Serie", "Serie"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "folio"),
                "folio", "Folio", "Folio de la cotización"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "motivo"),
                "motivo", "Motivo", "Motivo o razón de la cotización"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "fecha"),
                "fecha", "Fecha", "Fecha", CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "vigencia"),
                "vigencia", "Vigencia", "Vigencia", CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "total"),
                "total", "Total", "Total", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "moneda"),
                "moneda", "Moneda", "Moneda utilizada"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "status"),
                "status", "Status", "Status"));
        columns.add(new DefaultPojoColumn(isEnabledFor(map, "cfdis"),
                "cfdis", "CFDIs", "Indica los CFDI's que se han generado utilizando esta cotización"));
        // The column array keeps the insertion order above, and the sort indices below depend on
        // that order.
        PojoTable table = new PojoTable(CotizacionDto.class,
                (PojoColumn[]) columns.toArray(new PojoColumn[columns.size()]), true, true);
        table.addColumnsChangedListener(this);
        // Indices 9 and 7 are the positions of fecha and folio in the list above. Rows therefore
        // sort by date descending, then by folio descending. Adding or removing a column before
        // them shifts both indices.
        table.getPojoModel().addSort(9, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(7, PojoTableModel.SORT_DIR.DESC);
        // Five colours are handed to CotizacionStatusColorer in a fixed order; the colorer's
        // parameter order decides which status each one marks.
        Color enviadaColor = new Color(0xFFFF99);
        Color facturadaAltColor = new Color(0xFF9999);
        Color backColor = new Color(0x99D6FF);
        Color pendientColor = new Color(0xCCFFCC);
        Color facturadaColor = new Color(0x66FF66);
        table.setCellColorer(new CotizacionStatusColorer(this,
                table, pendientColor, facturadaColor, enviadaColor, backColor, facturadaAltColor));
        return table;
    }

    @Override
    public void onInit() {
        // Created before delegating to super.onInit(), because reloadData calls
        // services.clearCache() without a null check and needs the cache to exist.
        this.services = new CatalogCache(getCompanyService(),
                getDataService(),
                getRecordService(),
                getGenericQuerier(),
                getObjectMapper());
        super.onInit();
    }

    @Override
    protected void reloadData() {
        // Both values are reset first. With an inactive session, taxes then stays null and the
        // flag stays false instead of keeping the previous company's data.
        this.taxes = null;
        this.autoSerieEnabled = false;
        services.clearCache();
        if (getSession().isActive()) {
            // Loaded only for an active session; CotizacionDialog and IngresoPanel receive
            // whatever this leaves, including null.
            this.taxes = getDataService().listImpuestosPorClave("Factura");
            this.autoSerieEnabled = getDataService().existePorClave("__804__");
        }
        super.reloadData();
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List filters = new ArrayList();
        // Enviada, Facturada and Cancelada are the values written by sendEmail, createInvoice and
        // cancelQuotation. Pendiente is the status that deleteSelected, openPdf and sendEmail test
        // for.
        filters.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("e.status", this,
                new Object[]{"Pendiente", "Enviada", "Facturada", "Cancelada"})));
        filters.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("cl.nombre", this)));
        filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("cl.rfc", this)));
        filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("e.serie", this)));
        filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
        return filters;
    }

    @Override
    protected List<Filter> getFilters() {
        // The superclass may return null. A fresh list is used in that case, so the date filter
        // can still be added.
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList();
        }
        // buildFilter turns the selected year and period into a filter on e.fecha. addIfNotNull
        // skips it when no filter is built, so the date range is then not restricted here.
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fecha"));
        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getDataService().countCotizaciones(filters);
    }

    @Override
    protected List<CotizacionDto> loadPojos(List<Filter> filters, List<Order> orders, int first, int maxResults) {
        // The data service takes maxResults before first, the reverse of this method's parameter
        // order.
        return getDataService().findCotizaciones(filters, orders, maxResults, first);
    }

    @Override
    protected void onAdd() {
        // Seeds a blank quotation and an empty line list for the dialog. On save, the stored row
        // is fetched by the id the dialog reports and inserted at the top of the table.
        CotizacionDialog dialog = new CotizacionDialog(getWindow(), getCompanyService(), getDataService(),
                getRecordService(), 0, taxes);
        dialog.setFormTitle("Crear Cotización");
        CotizacionDto cotizacion = new CotizacionDto();
        cotizacion.setSerie("COT");
        cotizacion.setFolio(0);
        cotizacion.setFecha(new Date());
        cotizacion.setTotal(NumericUtils.ZERO);
        cotizacion.setMoneda("MXN");
        // An empty JSON object keeps impuestosJson parseable, since createInvoice hands every
        // non-blank value to new JSONObject.
        cotizacion.setImpuestosJson(new JSONObject().toString());
        List partidas = new ArrayList();
        if (dialog.loadCotizacion(cotizacion, partidas)) {
            int id = dialog.getCotizacionId();
            cotizacion = getDataService().findCotizacion(FilterBuilders.byId(id));
            // Inserting at index 0 shows the new quote first without reloading the page; the
            // selection is cleared so no stale row stays selected.
            getTable().getPojoModel().insertPojo(cotizacion, 0);
            getTable().clearSelection();
        }
    }

    final void cloneSelected() {
        // Reads the row the user selected; its stored lines are fetched fresh and changed in place
        // below.
        CotizacionDto cotizacionBase = getTable().getSelectedPojo();
        List<PartidaCotizacionDto> partidas = getDataService().findPartidasCotizacion(cotizacionBase.getId());
        CotizacionDto cotizacion = DtoCopier.copyCotizacion(cotizacionBase);
        // Id and folio go back to 0, the same values onAdd starts with, so the copy is handled
        // like a new quotation.
        cotizacion.setId(0);
        cotizacion.setFolio(0);
        // copied lines get temporary negative ids so they are saved as new rows
        int id = -1;
        // For three lines, the ids become -1, -2 and -3, in list order.
        for (PartidaCotizacionDto partida : partidas) {
            partida.setId(id--);
        }
        CotizacionDialog dialog = new CotizacionDialog(getWindow(), getCompanyService(), getDataService(),
                getRecordService(), 0, taxes);
        dialog.setFormTitle("Clonar Cotización");
        if (dialog.loadCotizacion(cotizacion, partidas)) {
            // id is reused here to hold the id of the saved copy, which is then re-read and
            // inserted at the top.
            id = dialog.getCotizacionId();
            cotizacion = getDataService().findCotizacion(FilterBuilders.byId(id));
            getTable().getPojoModel().insertPojo(cotizacion, 0);
            getTable().clearSelection();
        }
    }

    @Override
    protected void onDoubleClick() {
        CotizacionDto cotizacionBase = getSelectedDto();
        List partidas = getDataService().findPartidasCotizacion(cotizacionBase.getId());
        CotizacionDialog dialog = new CotizacionDialog(getWindow(), getCompanyService(), getDataService(),
                getRecordService(), 0, taxes);
        dialog.setFormTitle("Editar Cotización");
        if (dialog.loadCotizacion(cotizacionBase, partidas)) {
            CotizacionDto cotizacion = getDataService().findCotizacion(FilterBuilders.byId(cotizacionBase.getId()));
            getTable().getPojoModel().updatePojo(cotizacion);
        }
    }

    @Override
    protected void deleteSelected() {
        CotizacionDto cotizacion = getSelectedDto();
        // showConfirmDialog returns 0 only for OK; Cancel or closing the window returns another
        // value and aborts the deletion.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la cotización seleccionada?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != 0) {
            return;
        }
        // A quote that is not Pendiente needs a second confirmation, shown at warning level.
        if (!"Pendiente".equals(cotizacion.getStatus())) {
            if (JOptionPane.showConfirmDialog(getWindow(), "La cotización no se encuentra pendiente ¿Desea continuar?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != 0) {
                return;
            }
        }
        // The record service is called before the row is removed, so if the call throws, the row
        // stays in the table.
        getRecordService().cancelCotizacion(cotizacion.getId());
        getTable().getPojoModel().deletePojo(cotizacion);
    }

    final void openPdf() {
        CotizacionDto cotizacion = getSelectedDto();
        File file;
        // A Pendiente quote is read fresh from the data service into a new temp file each time.
        // Any other status uses the file that ReportCache provides.
        if ("Pendiente".equals(cotizacion.getStatus())) {
            byte[] data = getDataService().findBytesCotizacion(cotizacion.getId());
            try {
                file = File.createTempFile("cofac", ".pdf");
                // The temp file is deleted only when the JVM exits, so every open of a pending
                // quote adds one file until then.
                file.deleteOnExit();
            } catch (IOException ex) {
                // Failures creating or writing the temp file are rethrown unchecked and the viewer
                // is not opened.
                throw new RuntimeException(ex);
            }
            try {
                FileUtils.writeByteArrayToFile(file, data);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            file = ReportCache.cachedCotizacionPdf(getDataService(), getSession().getEmpresaId(), cotizacion);
        }
        GuiUtils.openFile(file);
    }

    final void printSelected() {
        // Presets A4, one copy, one-sided and stapled for the print dialog; the user can change
        // these before confirming.
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(MediaSizeName.ISO_A4);
        aset.add(new Copies(1));
        aset.add(Sides.ONE_SIDED);
        aset.add(Finishings.STAPLE);
        // The dialog lists every service that accepts auto-sensed input streams, with the default
        // service preselected, and opens at screen position 200,200 without a parent frame.
        PrintService pss = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(),
                DocFlavor.INPUT_STREAM.AUTOSENSE,
                aset
        );
        // A null service means the user cancelled the dialog, so nothing is printed.
        if (pss == null) {
            return;
        }
        try {
            List<CotizacionDto> cotizacions = getSelectedDtos();
            // Every selected quote is loaded from ReportCache and printed silently to the one
            // chosen service. The first exception ends the loop and is rethrown unchecked, so the
            // later quotes are not printed.
            for (CotizacionDto cotizacion : cotizacions) {
                PDDocument document = null;
                try {
                    document = PDDocument.load(ReportCache.cachedCotizacionPdf(getDataService(), getSession().getEmpresaId(), cotizacion));
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(pss);
                    document.silentPrint(job);
                } finally {
                    // The document is closed in finally even when printing fails, and an error
                    // while closing is ignored.
                    if (document != null) {
                        try {
                            document.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    final void deletePdf() {
        CotizacionDto cotizacion = getSelectedDto();
        // Removes the selected quote's cached PDF through ReportCache. The message is shown after
        // the call returns, without checking what the cache held.
        ReportCache.deleteCotizacionCache(getSession().getEmpresaId(), cotizacion);
        JOptionPane.showMessageDialog(getWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void sendEmail() {
        CotizacionDto cotizacion = getSelectedDto();
        // The account chooser returns -1 when no account is selected; the method then stops before
        // building the message.
        int correoAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(),
                getSession(), getWindow());
        if (correoAccountId == -1) {
            return;
        }
        // The company name from the session's company fills $$EMPRESA, together with the quote
        // fields that cotizacionParams supplies.
        String empresaAlias = getCompanyService().findEmpresa(getSession().getEmpresaId()).getNombre();
        Map params = CfdiReportUtils.cotizacionParams(cotizacion, empresaAlias);
        String subject = FormUtils.replacePlaceholders(QuotationPanel.getMailSubjectTemplate(), params);
        String text = FormUtils.replacePlaceholders(QuotationPanel.getMailBodyTemplate(), params);
        ContactDialog d = new ContactDialog(getWindow(), true, true);
        // A quote with no enviado value gets the first-send title, otherwise the resend title.
        d.setTitle((cotizacion.getEnviado() == null ? "Envío" : "Reenvío") + " de Cotización por Correo Electrónico");
        d.setFormTitle("Cliente: " + cotizacion.getClienteNombre());
        d.setFormDescription("Rellene la información requerida");
        d.buildLayout();
        d.setSize(900, 650);
        // If the contact dialog is dismissed, nothing is saved and the row stays unchanged.
        if (!d.load(cotizacion.getCorreo(), subject, text)) {
            return;
        }
        if (mailDialog == null) {
            mailDialog = new TextAreaDialog(getWindow());
        }
        mailDialog.setTitle("Envio de Correo");
        mailDialog.setFormTitle("Envio de Correo");
        mailDialog.setFormDescription("Envio de comprobantes al correo electrónico");
        String cc = d.getEmail();
        // The address, subject and content entered in the dialog are stored together with the
        // chosen account and the quote id.
        getRecordService().saveCotizacionNotas(correoAccountId, cotizacion.getId(), cc, d.getSubject(), d.getContactData());
        // Only Pendiente moves to Enviada. A Facturada or Cancelada quote keeps its status when it
        // is sent again.
        if ("Pendiente".equals(cotizacion.getStatus())) {
            cotizacion.setStatus("Enviada");
        }
        // enviado keeps the first address it receives; later sends do not overwrite it.
        if (cotizacion.getEnviado() == null) {
            cotizacion.setEnviado(cc);
        }
        // The row object was changed directly, so updatePojo refreshes its display without a
        // reload.
        getTable().getPojoModel().updatePojo(cotizacion);
        JOptionPane.showMessageDialog(getWindow(), "La cotización ha sido enviada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void viewDetails() {
        CotizacionDto cotizacion = getSelectedDto();
        // Lines are read from the data service on every call and handed to
        // CotizacionPartidasDialog with the quote.
        List<PartidaCotizacionDto> partidas = getDataService().findPartidasCotizacion(cotizacion.getId());
        new CotizacionPartidasDialog(getWindow()).loadItems(cotizacion, partidas);
    }

    final void cancelQuotation() {
        CotizacionDto cotizacion = getSelectedDto();
        // Any answer other than OK, including closing the window, leaves the quote unchanged.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea marcar como cancelada la cotización?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != 0) {
            return;
        }
        // The status is written through setCotizacionNota and mirrored on the row object, so the
        // table shows Cancelada without a reload.
        getRecordService().setCotizacionNota(cotizacion.getId(), "Cancelada");
        cotizacion.setStatus("Cancelada");
        getTable().getPojoModel().updatePojo(cotizacion);
    }

    final void createCfdi() {
        List<CotizacionDto> cotizaciones = getSelectedDtos();
        // Every selected row goes into one invoice. The remote series list for Factura must not be
        // empty, or an unchecked exception reports it before any other work.
        List series = getCompanyService().listValoresRemoto(getSession().getEmpresaId(), "Factura");
        if (series.size() == 0) {
            throw new RuntimeException("No existen series disponibles para la categoria: " + "Factura");
        }
        createInvoice(cotizaciones, series);
    }

    /**
     * Builds one new income CFDI from the given quotes, lets the user finish it in IngresoPanel,
     * then marks the quotes as invoiced and can start stamping. The first loop validates before
     * any document exists: a different client, a different currency or a Cancelada quote throws.
     * The same loop sums the amounts, joins the quote labels and merges the per-key tax entries.
     * The local map taxes shadows the field of the same name.
     */
    private void createInvoice(List<CotizacionDto> cotizaciones, List<String> series) {
        int sucursalId = 0;
        // Holds a positive client id found among the quotes, or 0 if none has one. Quotes with 0
        // pass the check below. For example, client ids 0, 12, 12 give 12, while 12 and 15
        // together throw.
        int clienteId = cotizaciones.stream().filter(x -> (x.getClienteId() > 0)).map(x -> x.getClienteId()).findAny().orElse(0);
        int domicilioId = 0;
        // The list must be non-empty. The first quote's currency is the one every other quote must
        // match.
        String moneda = cotizaciones.get(0).getMoneda();
        BigDecimal subtotal = NumericUtils.ZERO;
        BigDecimal descuento = NumericUtils.ZERO;
        BigDecimal total = NumericUtils.ZERO;
        StringBuilder cotizacionLabels = new StringBuilder();
        List<PartidaCotizacionDto> partidas = new ArrayList();
        Map<String, CfdiImpuestoDto> taxes = new HashMap();
        for (CotizacionDto cotizacion : cotizaciones) {
            // Branch and address take the first positive value seen. Later, different values are
            // ignored, unlike the client, which must match.
            if ((cotizacion.getSucursalId() > 0) && (sucursalId == 0)) {
                sucursalId = cotizacion.getSucursalId();
            }
            if ((cotizacion.getClienteId() > 0) && (clienteId != cotizacion.getClienteId())) {
                throw new RuntimeException("Todas las cotizaciones deben ser al mismo cliente");
            }
            if ((cotizacion.getDomicilioId() > 0) && (domicilioId == 0)) {
                domicilioId = cotizacion.getDomicilioId();
            }
            if (!moneda.equals(cotizacion.getMoneda())) {
                throw new RuntimeException("Todas las cotizaciones deben ser emitidas con la misma moneda");
            }
            if ("Cancelada".equals(cotizacion.getStatus())) {
                throw new RuntimeException("La cotización está cancelada");
            }
            partidas.addAll(getDataService().findPartidasCotizacion(cotizacion.getId()));
            // sumAmounts accumulates each quote's subtotal, discount and total into the running
            // values that later go onto the new document.
            subtotal = CfdiReportUtils.sumAmounts(subtotal, cotizacion.getSubtotal());
            descuento = CfdiReportUtils.sumAmounts(descuento, cotizacion.getDescuento());
            total = CfdiReportUtils.sumAmounts(total, cotizacion.getTotal());
            if (cotizacionLabels.length() > 0) {
                cotizacionLabels.append(", ");
            }
            cotizacionLabels.append(CfdiReportUtils.cotizacionLabel(cotizacion));
            // Tax entries merge by key. If two quotes hold the same key with v values 16.00 and
            // 8.00, the entry built from the first quote's object gets 8.00 added to its valor. A
            // missing v counts as zero.
            if (StringUtils.isNotBlank(cotizacion.getImpuestosJson())) {
                JSONObject root = new JSONObject(cotizacion.getImpuestosJson());
                for (String key : root.keySet()) {
                    if (!taxes.containsKey(key)) {
                        taxes.put(key, new CfdiImpuestoDto(key, root.getJSONObject(key)));
                    } else {
                        BigDecimal value0 = taxes.get(key).getValor();
                        BigDecimal value1 = root.getJSONObject(key).optBigDecimal("v", NumericUtils.ZERO);
                        taxes.get(key).setValor(CfdiReportUtils.sumAmounts(value0, value1));
                    }
                }
            }
        }
        // Every persona flagged as a client, sorted by name. This one list serves the id lookup,
        // the selection dialog and IngresoPanel.
        List<PersonaDto> receptores = getDataService().findPersonas(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cliente", Boolean.TRUE)}), CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}),
                -1, -1);
        PersonaDto receptor = null;
        // With no client on any quote, or a client id absent from the list, the user must pick
        // one. Cancelling returns before any document is created.
        if (clienteId > 0) {
            receptor = receptores.stream().filter(p -> p.getId() == clienteId).findFirst().orElse(null);
        }
        if (receptor == null) {
            PersonaSelectDialog dialogo = new PersonaSelectDialog(getWindow(), getCompanyService(), getDataService(), getRecordService(), receptores, true);
            dialogo.setTitle("Seleccionar Cliente");
            dialogo.setFormTitle("Seleccionar Cliente");
            dialogo.setFormDescription("Seleccione el cliente para generar el nuevo CFDI");
            dialogo.setSize(500, 190);
            if (!dialogo.showDialog()) {
                return;
            }
            receptor = dialogo.getSelectedPersona();
            // The picked persona is appended if it is absent, so the lists handed to IngresoPanel
            // contain the chosen receiver.
            if (!receptores.contains(receptor)) {
                receptores.add(receptor);
            }
        }
        List formasPago = getDataService().listNombresCfdiRelacionado("Factura");
        List expedidos = getDataService().findSucursales(null, CollectionUtils.toList(new Order[]{Order.asc("e.id")}), -1, -1);
        // The panel receives null rather than an empty list when no branches exist.
        if (expedidos.size() == 0) {
            // A list with no branches is turned into null here, which is the value IngresoPanel
            // then receives.
            expedidos = null;
        }
        List receptoresFinales = null;
        // The sales-agent list is loaded only when the __804__ flag was enabled in reloadData,
        // otherwise null is passed.
        if (autoSerieEnabled) {
            receptoresFinales = getDataService().findAgentesVentas(null, CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}),
                    -1, -1);
        }
        JSONObject extra = new JSONObject();
        // rf is preset only when the code list has exactly one entry. rf_rec is preset only when
        // the receiver's pipe-separated fiscal regimes split into exactly one value.
        if (services.getCodeList002().size() == 1) {
            extra.put("rf", services.getCodeList002().get(0));
        }
        List<String> regimenes = FormUtils.splitPipeList(receptor.getRegimenesFiscales());
        if (regimenes.size() == 1) {
            extra.put("rf_rec", regimenes.get(0));
        }
        // coti.fo carries the joined quote labels, for example "label1, label2" for two quotes.
        extra.put("coti", new JSONObject().put("fo", cotizacionLabels.toString()));
        IngresoDto ingreso = new IngresoDto();
        ingreso.setModalidad("CFDI 4.0");
        ingreso.setSucursalId(sucursalId);
        ingreso.setPersonaId(receptor.getId());
        ingreso.setDomicilioId(domicilioId);
        // The receiver's default use takes precedence; without one, the key for general expenses
        // is used.
        ingreso.setUso(receptor.getUsoPredeterminado() == null ? DescriptionCatalog.toKey(ExpenseTypeCatalog.GENERAL_EXPENSES) : receptor.getUsoPredeterminado());
        ingreso.setCategoria("Factura");
        ingreso.setStatus("Pendiente");
        ingreso.setFechaExpedicion(new Date());
        // A series is preset only when exactly one exists; otherwise the field starts empty.
        // condicionesPago likewise takes the single entry or null.
        ingreso.setSerie(series.size() == 1 ? series.get(0) : "");
        ingreso.setFolio("");
        ingreso.setFormaPago(null);
        ingreso.setCondicionesPago(formasPago.size() == 1 ? (String) formasPago.get(0) : null);
        ingreso.setTipoComprobante("ingreso");
        ingreso.setExportacion(DescriptionCatalog.toKey(DispositionTypeCatalog.notApplicable));
        ingreso.setMetodoPago(null);
        ingreso.setCuentaPago(null);
        // The place of issue is the stored name under the key __016__.
        ingreso.setLugarExpedicion(getDataService().nombrePorClave("__016__"));
        ingreso.setDescuento(null);
        ingreso.setMotivoDescuento("");
        ingreso.setMoneda(moneda);
        ingreso.setTipoCambio(null);
        ingreso.setSubtotal(subtotal);
        ingreso.setDescuento(descuento);
        ingreso.setTotal(total);
        // The quote currency must match a code in services.getMonedas(); otherwise Optional.get
        // throws NoSuchElementException and no document is shown.
        ingreso.setTotalLetra(CfdiReportUtils.amountInWords(total, services.getMonedas().stream().filter(x -> moneda.equals(x.getCodigo())).findFirst().get()));
        // Merged taxes are sorted by their natural order before serialising, so the JSON does not
        // depend on HashMap iteration order.
        ingreso.setImpuestos(TaxUtils.taxListToJson(taxes.values().stream().sorted().collect(Collectors.toList())));
        ingreso.setConfirmacion(null);
        ingreso.setXmlId(0);
        ingreso.setUuid(null);
        ingreso.setEnviado(null);
        ingreso.setFoliosCfdiId(0);
        ingreso.setCertificadoEmisor(null);
        ingreso.setDonatariaId(0);
        ingreso.setDonatariaObjetoSocialId(0);
        ingreso.setOrigenId(0);
        ingreso.setNominaId(0);
        ingreso.setContabilidad(null);
        ingreso.setStatusBanco(null);
        ingreso.setTipoDocumento(null);
        ingreso.setExtra(extra.toString());
        List<PartidaIngresoDto> items = new ArrayList();
        int itemId = -1;
        // Lines get ids -1, -2 and so on, in the order the quotes were given. Codes and units are
        // trimmed, and a null becomes empty.
        for (PartidaCotizacionDto partida : partidas) {
            PartidaIngresoDto item = new PartidaIngresoDto();
            item.setId(itemId--);
            item.setCodigoSat(null);
            item.setUnidadSat(null);
            item.setCodigo(StringUtils.trimToEmpty(partida.getCodigo()));
            item.setUnidad(StringUtils.trimToEmpty(partida.getUnidad()));
            item.setDescripcion(partida.getDescripcion());
            item.setCantidad(partida.getCantidad());
            item.setCostoUnitario(partida.getPrecio());
            item.setImporte(partida.getImporte());
            item.setDescuento(partida.getDescuento());
            item.setComentarios("");
            item.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.taxObject));
            item.setImpuestos(partida.getImpuestosJson());
            items.add(item);
            // A non-empty code is looked up as a product. When one is found, its SAT code and unit
            // replace the nulls set above; otherwise they stay null.
            if (item.getCodigo().length() > 0) {
                ProductoDto prod = getDataService().findProducto(FilterBuilders.eq("e.codigo", item.getCodigo()));
                if (prod != null) {
                    item.setCodigoSat(prod.getCodigoSat());
                    item.setUnidadSat(prod.getUnidadSat());
                }
            }
        }
        // receptores fills two positions. The branch list and the sales-agent list may be null, as
        // set above.
        IngresoPanel panel = new IngresoPanel(getWindow(), services, ingreso, items, Collections.EMPTY_MAP, expedidos, receptores,
                receptoresFinales, receptores, this.taxes, series, formasPago);
        panel.setTitle("Comprobante Emitido");
        panel.setFormTitle("Crear CFDI 4.0 desde Cotización");
        panel.setFormDescription("Rellene la información requerida");
        // A false result means the document was not completed. The quotes are left untouched and
        // no stamping is offered.
        if (!panel.initialize()) {
            return;
        }
        StringBuilder emails = new StringBuilder();
        // The selected rows are captured before the quote objects change and are restored
        // afterwards through SwingHelper.reselectRows.
        int[] selectedRows = getTable().getSelectedRows();
        for (CotizacionDto cotizacion : cotizaciones) {
            // The cfdis value is read back from the record service using the id that ingreso holds
            // once initialize returns. The status becomes Facturada on the row object.
            cotizacion.setCfdis(getRecordService().findCotizacionEstado(cotizacion.getId(), ingreso.getId()));
            cotizacion.setStatus("Facturada");
            // Each address is added once, checked by a substring test on the joined string. For
            // example, two quotes with the same address add it only once.
            if (cotizacion.getCorreo() != null && !emails.toString().contains(cotizacion.getCorreo())) {
                if (emails.length() > 0) {
                    emails.append(", ");
                }
                emails.append(cotizacion.getCorreo());
            }
        }
        SwingHelper.reselectRows(getTable(), selectedRows);
        int opc = JOptionPane.showOptionDialog(getWindow(), "El CFDI ha sido creado, ¿Desea Timbrarlo?", "Timbrar CFDI",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new Object[]{"Solo Timbrar", "Timbrar y Enviar por Correo", "No hacer nada"},
                "Timbrar y Enviar por Correo");
        boolean facturar = false;
        boolean email = false;
        // Option 0 stamps, option 1 stamps and emails, and option 2 or closing the dialog (-1)
        // returns. email is never true without facturar.
        if (opc == 0) {
            facturar = true;
        } else if (opc == 1) {
            facturar = true;
            email = true;
        }
        if ((!facturar) && (!email)) {
            return;
        }
        // The saved document is re-read by id, so the stamping task works on the stored version
        // rather than the panel's object.
        ingreso = getDataService().findIngreso(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", ingreso.getId())}));
        final boolean _email = email;
        TextAreaDialog logDialog = new TextAreaDialog(getWindow());
        logDialog.setTitle("Timbrado");
        logDialog.setFormTitle("Timbrado");
        logDialog.setFormDescription("Timbrado de comprobantes");
        // Stamping runs on a separate named thread, started before the log dialog is shown, so the
        // Swing event thread is not tied up by the task. The task receives the log dialog, the
        // document, the email choice and the collected addresses.
        Thread thread = new Thread(new SendInvoiceTask(this, logDialog, ingreso, _email, emails));
        thread.setName("TimbrarThread");
        thread.start();
        logDialog.resetAndShow();
    }

    /**
     * Rebuilds the whole visibility map on each change. A MapValueColumn is stored under its
     * property and key joined into one string, so property "valor" with key "01" becomes
     * "valorO1"-style "valor01"; other columns use just the property. The map is saved under
     * TABLE_NAME, which createTable reads.
     */
    public void columnsChanged(List<PojoColumn> columns) {
        Map<String, Boolean> map = new HashMap();
        for (PojoColumn col : columns) {
            if ((col instanceof MapValueColumn)) {
                MapValueColumn mvCol = (MapValueColumn) col;
                map.put(mvCol.getProperty() + mvCol.getKey(), mvCol.isEnabled());
            } else {
                map.put(col.getProperty(), col.isEnabled());
            }
        }
        getRecordService().setConfiguracionMapa(TABLE_NAME, map);
    }

    /**
     * Placeholders prefixed with $$ are replaced by FormUtils.replacePlaceholders, using the map
     * that CfdiReportUtils.cotizacionParams builds in sendEmail.
     */
    static String getMailSubjectTemplate() {
        return "$$EMPRESA - Envio de Cotización $$SERIE/$$FOLIO";
    }

    /**
     * HTML body that ContactDialog loads for editing. Accented letters are written as numeric
     * character references, so the markup stays ASCII. The placeholders are company, contact,
     * motive, and the quoter's name, phone and email.
     */
    static String getMailBodyTemplate() {
        StringBuilder body = new StringBuilder();
        body.append("<html>");
        body.append("<head>");
        body.append("</head>");
        body.append("<body>");
        // Empty paragraphs with a zero top margin act as blank lines between the text blocks.
        body.append("<p style=\"margin-top: 0\">");
        body.append("<b>$$EMPRESA</b>");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("Envia la cotizaci&#243;n solicitada por <b>$$CONTACTO,</b> sobre <b>$$MOTIVO.");
        body.append("</b>");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("Atentamente");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("$$COTIZADOR_NOMBRE");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("Tel&#233;fono: $$COTIZADOR_TELEFONO");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("Correo: $$COTIZADOR_CORREO");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("</p>");
        body.append("<p style=\"margin-top: 0\">");
        body.append("Nota: &#233;sta direcci&#243;n se utiliza solo para envio de correos, favor de no ");
        body.append("responder a &#233;sta direcci&#243;n electr&#243;nica.");
        body.append("</p>");
        body.append("</body>");
        body.append("</html>");
        return body.toString();
    }
}
