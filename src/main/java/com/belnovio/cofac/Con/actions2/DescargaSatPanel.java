/*
 * Shows SAT bulk-download requests in a paged, filterable table and moves selected requests
 * through their stages, each stage checking the selected rows on the calling thread before any
 * work starts. Creating, verifying and downloading each hand off to a separate background thread
 * running a task object, and all three share one lazily created TextAreaDialog stored in progress,
 * which the task writes to. The two import methods take the package ZIP files of one request and
 * register every CFDI inside as issued or received, depending on whether the company RFC must be
 * the issuer or the receiver. They then store the new, existing and failed counts on the request
 * through updateSlots.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.addenda.attribute.CreateRequestDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;

/**
 * Paged table of SAT bulk-download requests. Each request goes through three stages: it is created
 * in onAdd, checked in verifyRequests, and its CFDIs are imported in downloadPackages. Rows are only
 * loaded through countPojos and fetchPojos.
 */
public class DescargaSatPanel extends PageableTablePanel<SolicitudDescargaSatDto> {

    public DescargaSatPanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Descarga del SAT (Hasta 200 mil diarios)";
    }

    @Override
    public String getDescription() {
        return "Realizar descarga masiva de CFDI's utilizando el 'Web Service' proporcionado por el SAT. Solo se realiza con FIEL. Está limitado a 200 mil CFDI's diarios por RFC";
    }

    @Override
    protected String getAddText() {
        return "Crear";
    }

    @Override
    protected String getAddTooltip() {
        return "Crear nueva solicitud de descarga masiva";
    }

    @Override
    protected ImageIcon getAddIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/star.png");
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar solicitud";
    }

    @Override
    public ImageIcon getDeleteIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/delete.png");
    }

    @Override
    protected JPanel createToolbar(final JPanel container) {
        // Eight columns match the eight components added below; the push before the last column
        // sends the filter toggle to the right edge while the other buttons stay packed at the
        // left.
        final JPanel subpanel = new JPanel(new MigLayout("insets 0", "[]5[] 5[]5[]5[] 5[]5[]push[]"));
        subpanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        subpanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        subpanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        subpanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        subpanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        subpanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new VerifyAction(this))));
        subpanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadAction(this))));
        // The cast requires the main component to be a JSplitPane, otherwise building the toolbar
        // fails with ClassCastException.
        subpanel.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) this.getMainComponent(), this.getTablePanel(), this.getOptionsPanel()))));
        // The three explanatory notes sit above the button row, one per row, so the stage rules
        // are visible next to the buttons that run them.
        final JPanel container2 = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]5[]5[] 5 [] 5 [fill,grow]"));
        container2.add(GuiUtils.createSimpleLabel("NOTA: Este es un servicio especializado del SAT que funciona en 3 etapas: solicitud, verificación y descarga."), "al l, wrap");
        container2.add(GuiUtils.createSimpleLabel("Entre la solicitud y verificación (puesta como disponible por el SAT) puede tardar hasta 48 horas, por lo que este proceso se realiza por empresa y no de manera global."), "span, al l, wrap");
        container2.add(GuiUtils.createSimpleLabel("Después de que la solicitud se marcó como verificada (status 3), se tienen 72 horas para descargar los CFDI's"), "al l, wrap");
        container2.add(subpanel, "al l, wrap");
        return container2;
    }

    @Override
    protected PojoTable<SolicitudDescargaSatDto> createTable() {
        final PojoTable<SolicitudDescargaSatDto> table = new PojoTable<>(SolicitudDescargaSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la solicitud", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
                        new DefaultPojoColumn("empresa", "Empresa"),
                        new DefaultPojoColumn("usuario", "Usuario", "Usuario que creó la solicitud"),
                        new DefaultPojoColumn("tipo", "Tipo", "Tipo de CFDI a descargar"),
                        new DefaultPojoColumn("solicitudDesde", "Desde", "Fecha de inicio del rango de búsqueda", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
                        new DefaultPojoColumn("solicitudHasta", "Hasta", "Fecha de término del rango de búsqueda", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
                        new DefaultPojoColumn("idSolicitud", "ID Solicitud", "ID de la solicitud generada por el SAT"),
                        new DefaultPojoColumn("statusSolicitud", "Status", "Status de la solicitud en el SAT"),
                        new DefaultPojoColumn("mensajeSolicitud", "Mensaje", "Motivo del status de la solicitud"),
                        new DefaultPojoColumn("ultimaVerificacion", "Verificación", "Fecha de la última verificación de status de la solicitud", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
                        new DefaultPojoColumn("totalCfdis", "CFDI's", "Total de CFDI's encontrados en la solicitud"),
                        new DefaultPojoColumn("errorDescarga", "Error", "Mensaje de error al realizar la descarga una vez verificada la solicitud"),
                        new DefaultPojoColumn("fechaDescarga", "Descargado", "Fecha en que se realizó la descarga de CFDIs de ésta solicitud", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
                        new DefaultPojoColumn("cfdisNuevos", "Nuevos", "CFDIs nuevos"),
                        new DefaultPojoColumn("cfdisExistentes", "Existentes", "CFDIs existentes"),
                        new DefaultPojoColumn("cfdisConError", "Con Error", "CFDIs con error")
                }, false, true);
        // Sorts by column 0 (creacion) descending, so the newest requests come first.
        table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        // Only free-text filters on company and SAT request id are offered; they reach countPojos
        // and fetchPojos as Filter objects.
        final List<FilterPropertyWrapper> filters = new ArrayList<FilterPropertyWrapper>();
        filters.add(new FilterPropertyWrapper("Empresa", new TextFilterProperty("empresa", this)));
        filters.add(new FilterPropertyWrapper("Id Solicitud", new TextFilterProperty("idSolicitud", this)));
        return filters;
    }

    /**
     * Mantiene information de las compañias para la aplicación
     */
    List<EmpresaDto> empresas;

    /**
     * The company list is loaded once and then cached in empresas; nothing here clears it, so
     * companies added later only show up in a new panel instance.
     */
    List<EmpresaDto> getEmpresas() {
        if (empresas == null) {
            empresas = getCompanyService().listEmpresas();
        }
        return empresas;
    }

    @Override
    protected void onAdd() {
        final CreateRequestDialog request = new CreateRequestDialog(this.getWindow(), getUpdateBase(), getAppContext(), getCompanyService(), getCatalogoDao(), getEmpresas());
        // If the dialog was not accepted, nothing is created and no thread is started.
        if (!request.isAccepted()) return;
        final int companyId = request.getSelectedCompany().getId();
        final String type = request.getSelectedType();
        final LocalDateTime fromDate = request.getFromDate();
        final LocalDateTime toDate = request.getToDate();
        // The progress dialog is created on first use and reused by every stage; its titles are
        // rewritten each time, so only one stage should run at a time.
        if (progress == null)
            progress = new TextAreaDialog(this.getWindow());
        progress.setTitle("Solicitud");
        progress.setFormTitle("Solicitud de Descarga");
        progress.setFormDescription("Realizando solicitud de Descarga");
        final TextAreaDialog dialog = progress;
        // The selected values are read into locals before the thread starts, so the task never
        // goes back to the dialog.
        Thread thread = new Thread(new SatDownloadTask(this, companyId, dialog, type, fromDate, toDate));
        thread.setName("SolicitudDescargaSatThread");
        thread.start();
        // The task is started first and the dialog shown afterwards; the task reports into the
        // same instance captured in dialog.
        dialog.resetAndShow();
    }

    @Override
    protected void deleteSelected() {
        // The selection is read before confirming, so the rows deleted are the ones selected when
        // the action was triggered.
        List<SolicitudDescargaSatDto> pojos = getSelectedPojos();
        final int option = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las solicitudes seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // OK_OPTION and YES_OPTION are both 0, so pressing OK passes; Cancel or closing the dialog
        // returns without deleting anything.
        if (JOptionPane.YES_OPTION != option) return;
        for (SolicitudDescargaSatDto invoice : pojos) {
            // Each request is removed from the backend by id and then from the table model; if a
            // call throws partway, the rows already processed stay deleted.
            getCompanyService().deleteAuditoria(invoice.getId());
            getTable().getPojoModel().deletePojo(invoice);
        }
        getTable().clearSelection();
    }

    /**
     * Verifica en el SAT las solicitudes seleccionadas (status 1 o 2)
     */
    final void verifyRequests() {
        // All rows are checked before any thread starts, so one invalid row stops the whole
        // verification.
        List<SolicitudDescargaSatDto> selectedPojos = getSelectedPojos();
        for (SolicitudDescargaSatDto request : selectedPojos) {
            // A status of "1", "2" or null passes; for example, rows with statuses "2" and "3"
            // make the second row throw.
            if (request.getStatusSolicitud() != null && !"1".equals(request.getStatusSolicitud()) && !"2".equals(request.getStatusSolicitud()))
                throw new RuntimeException(String.format("Una solicitud de %s no se encuentra status 1 o 2 (Aceptada, En Proceso)", request.getEmpresa(), request.getStatusSolicitud()));
        }
        if (progress == null)
            progress = new TextAreaDialog(this.getWindow());
        progress.setTitle("Verificación");
        progress.setFormTitle("Verificando Solicitudes");
        progress.setFormDescription("Verificando solicitudes de descarga");
        final TextAreaDialog dialog = progress;
        // The task receives the same selected list that was validated above.
        Thread thread = new Thread(new SatDownloadTask2(this, selectedPojos, dialog));
        thread.setName("VerificarDescargaSatThread");
        thread.start();
        dialog.resetAndShow();

    }

    /**
     * Descarga los CFDI's de las solicitudes seleccionadas (status 3, aún no descargadas)
     */
    final void downloadPackages() {
        // As in verifyRequests, validation runs first and one bad row aborts the whole download.
        List<SolicitudDescargaSatDto> selectedPojos = getSelectedPojos();
        for (SolicitudDescargaSatDto request : selectedPojos) {
            // Only status "3" or null passes this check.
            if (request.getStatusSolicitud() != null && !"3".equals(request.getStatusSolicitud()))
                throw new RuntimeException(String.format("Una solicitud de %s no se encuentra en status 3 (Terminada)", request.getEmpresa(), request.getStatusSolicitud()));
            // A request whose fechaDescarga is already set is refused here.
            if (request.getFechaDescarga() != null)
                throw new RuntimeException(String.format("Una solicitud de %s ya fué descargada", request.getEmpresa()));

        }
        if (progress == null)
            progress = new TextAreaDialog(this.getWindow());
        progress.setTitle("Descargando");
        progress.setFormTitle("Descargando Solicitudes");
        progress.setFormDescription("Realizando descarga para las solicitudes");
        final TextAreaDialog dialog = progress;
        Thread thread = new Thread(new DownloadRequestsTask(this, selectedPojos, dialog));
        thread.setName("VerificarDescargaSatThread");
        thread.start();
        dialog.resetAndShow();
    }

    /**
     * Un cuadro de diálogo que muestra información respecto al proceso
     */
    TextAreaDialog progress;

    /**
     * Importa masivamente los CFDI's emitidos (el RFC sea el emisor)
     */
    void importIssuedCfdis(final String rfc, final SolicitudDescargaSatDto request, final List<File> files, final TextAreaDialog dialog) {
        // Loads the UUIDs already registered for the request's date range, then reads every entry
        // of every ZIP and sorts it into new, existing or error; totals are reported and saved at
        // the end.
        final RecordService recordService = getRecordService();
        // The request range bounds the lookup, so a CFDI stored with a date outside this range
        // does not count as existing.
        final java.util.Date fromDate = LocalDateUtils.fromLocalDateTime(request.getSolicitudDesde());
        final java.util.Date toDate = LocalDateUtils.fromLocalDateTime(request.getSolicitudHasta());
        // Collectors.toMap throws IllegalStateException if two rows share a UUID; the map is used
        // only for containsKey lookups.
        final Map<String, CfdiStatusDto> registrados = getCatalogoDao().findEstatusCfdi(fromDate, toDate).stream()
                .collect(Collectors.toMap(CfdiStatusDto::getUuid, Function.identity()));
        dialog.onMessage(String.format("Se encontraron actualmente en sistema %s CFDI's Emitidos, procesando descarga...", registrados.size()));
        int nuevos = 0, existentes = 0, errores = 0;
        for (File file : files) {
            // try-with-resources closes each ZIP; a failure opening or reading the archive itself
            // is wrapped and rethrown, which skips the remaining files and the updateSlots call.
            try (final ZipFile zipFile = new ZipFile(file)) {
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Each entry has its own try, so one bad XML adds to errores and the loop
                    // continues with the next entry.
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        final byte[] xmlBytes = IOUtils.toByteArray(in);
                        final NodeAccessors dom = CfdiXml.readCfdi(xmlBytes);
                        // The conversion runs before the RFC check, so XML that cannot be parsed
                        // or converted also lands in the entry catch as an error.
                        final FacturacionIngresoDto dto = SatInvoiceSupport.toIncomeDto(dom, null, null);
                        // The company RFC must be the issuer; a mismatch throws inside the entry
                        // try and is counted as an error, not skipped silently.
                        if (!rfc.equals(dom.getEmisor().getRfc()))
                            throw new RuntimeException("El RFC [" + dom.getEmisor().getRfc() + "] del emisor es diferente al RFC [" + rfc + "] del contribuyente");
                        // UUIDs found in the database are only counted, with no writes; UUIDs
                        // imported in this run are not added to registrados.
                        if (registrados.containsKey(dto.getUuid())) {
                            existentes++;
                            continue;
                        }
                        dto.setStatus("Vigente");
                        // The XML is stored first because the dto needs the returned id in
                        // setXmlId before it is registered.
                        final int arch = recordService.saveArchivoConfiguracion(dto.getUuid() + ".xml", xmlBytes);
                        dto.setXmlId(arch);
                        try {
                            recordService.timbrarIngreso(dto);
                            nuevos++;
                        } catch (RuntimeException ex) {
                            // If registration fails, the stored XML id is passed to
                            // cancelCotizacionLegacy; a failure there is only printed, so the
                            // original exception is the one rethrown and counted.
                            try {
                                recordService.cancelCotizacionLegacy(arch);
                            } catch (Exception edeleting) {
                                edeleting.printStackTrace();
                            }
                            throw ex;
                        }
                    } catch (Exception entryEx) {
                        entryEx.printStackTrace();
                        // Every entry error is shown with the SAT request id, for example "ERROR,
                        // SolicitudId: <id>, <message>".
                        dialog.onMessage(String.format("ERROR, SolicitudId: %s, %s", request.getIdSolicitud(), CatalogConstants.errorMessage(entryEx)));
                        errores++;
                    }
                }
            } catch (Exception zipEx) {
                zipEx.printStackTrace();
                throw new RuntimeException(zipEx);
            }
        }
        // Example: one ZIP with three entries, one UUID already registered, one registered now and
        // one with another issuer RFC, gives Nuevos 1, Existentes 1, Con Error 1.
        dialog.onMessage(String.format("CFDI's Nuevos: %s", nuevos));
        dialog.onMessage(String.format("CFDI's Existentes: %s", existentes));
        dialog.onMessage(String.format("CFDI's Con Error: %s", errores));
        // The three counts are saved on the request by its internal id, and are only saved if
        // every ZIP opened.
        getCompanyService().updateSlots(request.getId(), nuevos, existentes, errores);
    }

    /**
     * Importa masivamente los CFDI's recibidos (el RFC sea el receptor)
     */
    final void importReceivedCfdis(final String rfc, final SolicitudDescargaSatDto request, final List<File> files, final TextAreaDialog dialog) {
        // Works the same way as importIssuedCfdis, but looks up existing UUIDs with
        // findEstatusCfdiEgreso, requires the company RFC as receiver, builds a
        // FacturacionEgresoDto and registers it with timbrarEgreso.
        final RecordService recordService = getRecordService();
        final java.util.Date fromDate = LocalDateUtils.fromLocalDateTime(request.getSolicitudDesde());
        final java.util.Date toDate = LocalDateUtils.fromLocalDateTime(request.getSolicitudHasta());
        final Map<String, CfdiStatusDto> registrados = getCatalogoDao().findEstatusCfdiEgreso(fromDate, toDate).stream()
                .collect(Collectors.toMap(CfdiStatusDto::getUuid, Function.identity()));
        dialog.onMessage(String.format("Se encontraron actualmente en sistema %s CFDI's Recibidos, procesando descarga...", registrados.size()));
        int nuevos = 0, existentes = 0, errores = 0;
        for (final File file : files) {
            try (final ZipFile zipFile = new ZipFile(file)) {
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        final byte[] xmlBytes = IOUtils.toByteArray(in);
                        final NodeAccessors dom = CfdiXml.readCfdi(xmlBytes);
                        final FacturacionEgresoDto dto = SatInvoiceSupport.toExpenseDto(dom, null, null);

                        // Here the company RFC must be the receiver; a mismatch counts as an error
                        // for this entry.
                        if (!rfc.equals(dom.getReceptor().getRfc()))
                            throw new RuntimeException("El RFC [" + dom.getReceptor().getRfc() + "] del receptor es diferente al RFC [" + rfc + "] del contribuyente");
                        if (registrados.containsKey(dto.getUuid())) {
                            existentes++;
                            continue;
                        }
                        dto.setStatus("Vigente");
                        final int arch = recordService.saveArchivoConfiguracion(dto.getUuid() + ".xml", xmlBytes);
                        dto.setXmlId(arch);
                        try {
                            // On failure the stored XML id is passed to cancelCotizacionLegacy and
                            // the exception is rethrown to the entry catch, as for issued CFDIs.
                            recordService.timbrarEgreso(dto);
                            nuevos++;
                        } catch (RuntimeException ex) {
                            try {
                                recordService.cancelCotizacionLegacy(arch);
                            } catch (Exception edeleting) {
                                edeleting.printStackTrace();
                            }
                            throw ex;
                        }
                    } catch (Exception entryEx) {
                        entryEx.printStackTrace();
                        dialog.onMessage(String.format("ERROR, SolicitudId: %s, %s", request.getIdSolicitud(), CatalogConstants.errorMessage(entryEx)));
                        errores++;
                    }
                }
            } catch (Exception zipEx) {
                zipEx.printStackTrace();
                throw new RuntimeException(zipEx);
            }
        }
        dialog.onMessage(String.format("CFDI's Nuevos: %s", nuevos));
        dialog.onMessage(String.format("CFDI's Existentes: %s", existentes));
        dialog.onMessage(String.format("CFDI's Con Error: %s", errores));
        // The counts are saved only after every ZIP has been read.
        getCompanyService().updateSlots(request.getId(), nuevos, existentes, errores);

    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // The total row count for the current filters is used for paging; rows are read only
        // through this method and fetchPojos.
        return getCompanyService().countSolicitudesDescarga(filters);
    }

    @Override
    protected List<SolicitudDescargaSatDto> fetchPojos(final List<Filter> filters, final List<Order> orders, final int fromIndex, final int rows) {
        // The service takes the page size before the start index, which is the reverse of this
        // method's parameter order.
        return getCompanyService().findSolicitudesDescarga(filters, orders, rows, fromIndex);
    }

}
