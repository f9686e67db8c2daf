/*
 * Imports a list of CFDI XML files one by one while advancing a ProgressDialog. Each file is
 * parsed into a FacturacionIngresoDto and rejected if its UUID is already stored. Its status can
 * be refreshed from the SAT before the XML is saved as a file record and registered with
 * timbrarIngreso. Failed files are collected as IngresoDto rows describing the error. After the
 * loop the panel reset is queued, followed by either an error table dialog or a completion dialog.
 * A CofacException aborts the remaining files and suppresses the completion dialog.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

class CfdiImportTask implements Runnable{

    final ProgressDialog progress;
    final List<File> files;
    final IngresosEmitidosPanel controller;

    CfdiImportTask(IngresosEmitidosPanel controller, ProgressDialog progress, List<File> files) {
        this.controller = controller;
        this.progress = progress;
        this.files = files;
    }

    public void run() {

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Each failed file adds one row here; the rows feed the error table shown after the loop.
        List<IngresoDto> errores = new ArrayList<>();

        boolean cancel = false;
        try {
            // Both flags are read once before the loop. actualizar_status turns on a SAT status
            // query per file, and eliminar_despues deletes each file after a successful import.
            boolean actualizar_status = controller.getCompanyService().existsByName("__057__");
            boolean eliminar_despues = controller.getCompanyService().existsByName("__058__");

            // The query bean is fetched even when status updates are off; it is only used inside
            // the actualizar_status branch.
            CfdiStatusQuery query = controller.getBean(CfdiStatusQuery.class);

            // The bar moves to determinate mode with one step per file, so the third of five files
            // shows 3/5.
            progress.setProgressIndeterminate(false);
            progress.setProgressMaximum(files.size());
            progress.setSubtitle("Cargando CFDI's 0/" + files.size());

            // register invoice
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);

                // Declared outside the try so the error handler can copy receptor, serie, folio
                // and total. It stays null if reading or converting the XML failed.
                FacturacionIngresoDto docIncome = null;
                try {
                    progress.setSubtitle("Cargando CFDI " + (i + 1) + "/" + files.size());
                    progress.setProgress(i + 1);

                    NodeAccessors xmlEntity = CfdiXml.readCfdi(file);
                    docIncome = SatInvoiceSupport.toIncomeDto(xmlEntity, null, null);

                    // Zero means no file record has been saved yet; the rollback below only calls
                    // cancelCotizacionLegacy for a positive id.
                    int fileXmlId = 0, fileXmlcopyId = 0;
                    try {
                        // A UUID that is already stored raises SatGeneralError. That deletes the
                        // source file and is then dropped by the outer handler, so duplicates
                        // never reach the error list.
                        if (controller.getEmpresaService().existePorClaveAlterna(docIncome.getUuid())) {
                            throw new SatGeneralError("El CFDI con '" + docIncome.getUuid() + "' ya fue importado");
                        }

                        // status from SAT
                        if (actualizar_status) {
                            String statusSat = query.queryStatus(xmlEntity).getEstado();
                            if (statusSat != null) {
                                docIncome.setStatus(statusSat);
                                // The cancellation date is set to now only when the SAT reports
                                // exactly "Cancelado"; any other non-null status clears it. A null
                                // status leaves the DTO unchanged.
                                docIncome.setFechaCancelacion("Cancelado".equals(statusSat) ? new Date() : null);
                            }
                        }

                        // nombre de archivo
                        String outputFile = ReportCache.xmlFileName(docIncome.getUuid());

                        // read bytes from file
                        byte[] xmlData = FileUtils.readFileToByteArray(file);

                        // save
                        fileXmlId = controller.getRecordService().saveArchivoConfiguracion(outputFile, xmlData);
                        // The saved XML's id links the income record to its file before
                        // registration.
                        docIncome.setXmlId(fileXmlId);

                        controller.getRecordService().timbrarIngreso(docIncome);

                        // The file is deleted only after timbrarIngreso has returned. A failed
                        // registration therefore leaves the file in place.
                        if (eliminar_despues) {
                            FileUtils.deleteQuietly(file);
                        }

                    } catch (SatGeneralError e1) {
                        // no queremos que vuelva a salir el mismo error
                        FileUtils.deleteQuietly(file);
                        throw e1;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // If registration fails after the XML was saved, cancelCotizacionLegacy is
                        // called with that id. Its own failure is only printed, so the original
                        // exception is still rethrown.
                        if (fileXmlId > 0) {
                            try {
                                controller.getRecordService().cancelCotizacionLegacy(fileXmlId);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        if (fileXmlcopyId > 0) {
                            try {
                                controller.getRecordService().cancelCotizacionLegacy(fileXmlcopyId);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        throw e1;
                    }

                } catch (CofacException e) {
                    // CofacException leaves the loop entirely, so the files after it are not
                    // processed.
                    throw e;
                } catch (SatGeneralError e) {
                    // ignore error, because we deleted the file
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // An IngresoDto is reused as an error row. modalidad holds the file name and
                    // status holds the message, which match the Archivo and Error columns.
                    IngresoDto errorIngreso = new IngresoDto();
                    errorIngreso.setModalidad(file.getName());

                    // the file may have failed before it could be read
                    if (docIncome != null) {
                        errorIngreso.setPersonaNombre(docIncome.getReceptor().getNombre());
                        errorIngreso.setPersonaRfc(docIncome.getReceptor().getRfc());

                        errorIngreso.setTipoComprobante(docIncome.getTipoComprobante());
                        errorIngreso.setSerie(docIncome.getSerie());
                        errorIngreso.setFolio(docIncome.getFolio());
                        errorIngreso.setTotal(docIncome.getTotal());
                    }

                    // error
                    errorIngreso.setStatus(CatalogConstants.errorMessage(e1));

                    errores.add(errorIngreso);
                }
            }
            } catch(CofacException e) {
                // cancel only suppresses the completion dialog; errors gathered before the abort
                // are still shown.
                cancel = true;
            } catch (Exception fail) {
                // Any other escaping exception is wrapped and thrown. The finally still hides the
                // progress and queues the reset first, and no dialog follows.
                throw new RuntimeException(fail);
            } finally {
             progress.hideProgress();
             // ResetRunnable2 is queued whether the import finished, aborted or failed.
             SwingInvoker.invokeLater(new ResetRunnable2(this));
            }

            // The table and dialog are created inside the Runnable queued through SwingInvoker,
            // not on the import thread.
            if (errores.size() > 0) {

                SwingInvoker.invokeLater(new Runnable() {
                    public void run() {
                PojoTable table = new PojoTable(IngresoDto.class,
                    new PojoColumn[]{
                            new DefaultPojoColumn("modalidad", "Archivo", "Nombre del archivo"),
                            new DefaultPojoColumn("personaNombre", "Receptor", "Nombre del Receptor"),
                            new DefaultPojoColumn("personaRfc", "RFC", "RFC del receptor"),
                            new DefaultPojoColumn("tipoComprobante", "Tipo", "Tipo de comprobante"),
                            new DefaultPojoColumn("serie", "Serie"),
                            new DefaultPojoColumn("folio", "Folio"),
                            new DefaultPojoColumn("total", "Total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                            new DefaultPojoColumn("status", "Error")
                    }, false, true);

                table.setSortingType(PojoTable.SORTING_ENABLED);
                table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
                table.getPreferredScrollableViewportSize().setSize(100, 50);

                // The dialog is owned by the panel's window and is sized to 700 by 500 after
                // buildLayout.
                SingleTableDialog errorDialog = new SingleTableDialog(controller.getWindow(), table);
                errorDialog.setTitle("Errores");
                errorDialog.setFormTitle("Errores en la Importación");
                errorDialog.setHeaderDescription("Listado de CFDI's que no se importaron debido a errores");
                errorDialog.buildLayout();
                errorDialog.setSize(700,500);
                // showWithItems fills the rows and shows the dialog.
                new ListTask(CfdiImportTask.this, errorDialog, errores).run();
                    }
                });
            } else if (!cancel) {
                // The completion dialog appears only when no file failed and no CofacException
                // stopped the run.
                SwingInvoker.invokeLater(new ImportDoneDialogTask(this));
            }
    }
}
