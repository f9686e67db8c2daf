/*
 * Imports a list of CFDI retention XML files on a background thread and reports progress through
 * the given dialog. Each file is parsed, and its receptor RFC is checked against the value looked
 * up under a fixed key. A file whose UUID is already registered is rejected; otherwise its bytes
 * are saved and the retention is recorded with the saved id. Per-file failures become error rows,
 * while a CofacException stops the whole loop. Afterwards the progress is hidden, a ResetTask2 is
 * queued, and either an error table or a done notice is queued.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class RetencionImportTask implements Runnable {
   final ProgressDialog progress;
   /**
    * Raw list, and every element must be a File: the cast below sits outside the per-file try, so
    * a bad element ends the whole import.
    */
   final List files;
   final RetencionPagoRecibidaView owner;

   RetencionImportTask(RetencionPagoRecibidaView owner, ProgressDialog progress, List files) {
      this.owner=owner;
      this.progress=progress ;
      this.files = files;
   }

   @Override
   public void run() {
      try {
         // Fixed 500 ms pause before work starts; an interrupt is only printed and the import
         // continues.
         Thread.sleep(500);
      } catch (InterruptedException ex) {
         ex.printStackTrace();
      }
      List<RetencionPagoRecibidoDto> errores = new ArrayList<RetencionPagoRecibidoDto>();
      // Set only when a CofacException aborts the loop; it suppresses the done notice when no
      // error rows were gathered.
      boolean errorRead = false;
      try {
         String rfc = owner.getQueryService().nombrePorClave("__004__");
         progress.setProgressIndeterminate(false);
         progress.setProgressMaximum(files.size());
         progress.setSubtitle("Cargando Retenciones 0/" + files.size());

         for (int i = 0; i < files.size(); i++) {
            File cfdi = (File) files.get(i);
            FacturacionRetencionPagoRecibidoDto recibido = null;
            try {
               progress.setSubtitle("Cargando CFDI " + (i + 1) + "/" + files.size());
               // Progress is set to i + 1 before each file is handled, so with 3 files the bar
               // reads 1, 2, 3 and is already full while the last file is processing.
               progress.setProgress(i + 1);
               recibido = SatInvoiceSupport.toReceivedRetentionDto(CfdiXml.readRetenciones(cfdi), owner.getObjectMapper());
               // A mismatch is an ordinary exception, so the file lands in the error table with
               // this message.
               if (!StringUtils.equals(rfc, recibido.getReceptor().getRfc())) {
                  throw new RuntimeException("Su RFC '" + rfc + "' no coincide con el RFC del receptor en el comprobante: " + recibido.getReceptor().getRfc());
               }
               // Stays 0 until the XML bytes are saved, so the cleanup below runs only when saving
               // succeeded and a later step failed.
               int recordId = 0;
               try {
                  if (owner.getQueryService().validarClaveRetencion(recibido.getUuid())) {
                     throw new SatGeneralError("El CFDI de Retenciones con UUID '" + recibido.getUuid() + "' ya fue importado");
                  }
                  String fileName = ReportCache.xmlFileName(recibido.getUuid());
                  byte[] data = FileUtils.readFileToByteArray(cfdi);
                  recordId = owner.getRecordService().saveArchivoConfiguracion(fileName, data);
                  recibido.setXmlId(recordId);
                  owner.getRecordService().timbrarRetencionRecibida(recibido);
               } catch (SatGeneralError ex) {
                  // Rethrown ahead of the generic catch so a duplicate skips the cleanup.
                  throw ex;
               } catch (Exception ex) {
                  ex.printStackTrace();
                  // Remove file
                  if (recordId > 0) {
                     try {
                        owner.getRecordService().cancelCotizacionLegacy(recordId);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
                  throw ex;
               }
            } catch (CofacException cex) {
               // Leaves the loop for the outer handler, and any remaining files are not processed.
               throw cex;
            } catch (SatGeneralError cex) {
               // Already imported: skipped without listing it as an error
            } catch (Exception ex) {
               ex.printStackTrace();
               RetencionPagoRecibidoDto dto = new RetencionPagoRecibidoDto();
               dto.setComplemento(cfdi.getName());
               // recibido is null when parsing failed, so the row then holds only the file name
               // and the message.
               if (recibido != null) {
                  dto.setVersion(recibido.getVersion());
                  dto.setEmisorNombre(recibido.getEmisor().getNombre());
                  dto.setEmisorRfc(recibido.getEmisor().getRfc());
                  dto.setTipo(recibido.getTipo());
                  dto.setFolio(recibido.getFolio());
               }
               dto.setStatus(CatalogConstants.errorMessage(ex));
               errores.add(dto);
            }
         }
      } catch (CofacException cex) {
         errorRead = true;
      } catch (Exception ex) {
         // Wrapped and thrown after finally hides the progress and queues the reset, so no dialog
         // or notice follows.
         throw new RuntimeException(ex);
      } finally {
         progress.hideProgress();
         SwingInvoker.invokeLater(new ResetTask2(this));
      }
      // Error rows win: the table is shown even when a CofacException ended the loop early.
      if (errores.size() > 0) {
         PojoColumn[] columnas = new PojoColumn[]{
            new DefaultPojoColumn("complemento", "Archivo", "Nombre del archivo"),
            new DefaultPojoColumn("version", "Version"),
            new DefaultPojoColumn("emisorNombre", "Receptor", "Nombre del Emisor"),
            new DefaultPojoColumn("emisorRfc", "RFC", "RFC del Emisor"),
            new DefaultPojoColumn("tipo", "Clave", "Clave de Retención"),
            new DefaultPojoColumn("folio", "Folio"),
            new DefaultPojoColumn("status", "Error")
         };
         PojoTable table = new PojoTable(RetencionPagoRecibidoDto.class, columnas, false, true);
         table.setSortingType(PojoTable.SORTING_ENABLED);
         table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
         table.getPreferredScrollableViewportSize().setSize(100, 50);
         SingleTableDialog errorsDialog = new SingleTableDialog(owner.getWindow(), table);
         errorsDialog.setTitle("Errores");
         errorsDialog.setFormTitle("Errores en la Importación");
         errorsDialog.setHeaderDescription("Listado de Retenciones que no se importaron debido a errores");
         errorsDialog.buildLayout();
         errorsDialog.setSize(700, 500);
         SwingInvoker.invokeLater(new ListNotifierTask(this, errorsDialog, errores));
      } else if (!errorRead) {
         SwingInvoker.invokeLater(new ImportDoneNotice(this));
      }

   }
}
