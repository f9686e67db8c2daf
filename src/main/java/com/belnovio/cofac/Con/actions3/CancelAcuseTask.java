/*
 * Downloads the SAT cancellation acknowledgment PDF for one IngresoDto, stores it through the
 * record service and opens the cached copy. It opens a portal client through SatInvoiceSupport,
 * loads the issuer page and searches by the invoice's UUID. It goes on to the download only when
 * there is exactly one match. Progress text goes to the ProgressDialog, and a failure is shown in
 * an error dialog queued through SwingInvoker. Once the try block is entered, the finally block
 * closes the client if one was opened and hides the progress on both paths.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

import java.util.List;

import javax.swing.JOptionPane;

import org.springframework.util.Assert;

class CancelAcuseTask implements Runnable {
    final ProgressDialog progress;
    final IngresoDto ingreso;
    final IngresosEmitidosPanel controller;

    CancelAcuseTask(IngresosEmitidosPanel controller, ProgressDialog progress, IngresoDto ingreso) {
        this.controller = controller;
        this.progress = progress;
        this.ingreso = ingreso;
    }

    @Override
    public void run() {
        try {
            // The half-second pause happens before any work; an interrupt is ignored and the task
            // carries on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // do nothing
        }

        // The RFC handed to the portal login comes from the empresa service under a fixed key.
        String rfc = controller.getEmpresaService().nombrePorClave("__004__");
        CfdiPortalClient navigator = null;
        try {
            progress.setSubtitle("Conectando con el sitio del SAT...");

            navigator = SatInvoiceSupport.openDownloadConnection(controller.getEmpresaService(), controller.getWindow(), rfc);

            progress.setSubtitle("Buscando CFDI ...");
            navigator.loadEmisorPage();

            List<ScrapedInvoice> recordList = navigator.searchEmitidoByUuids(
                CollectionUtils.toList(ingreso.getUuid()));
            // Zero matches and several matches both become exceptions that the catch below
            // reports. Only a single match reaches the download.
            if (recordList.size() == 0) {
                throw new RuntimeException("No se encontró el CFDI en la página del SAT");
            } else if (recordList.size() > 1) {
                throw new RuntimeException("La página del SAT arrojó mas de un CFDI con el UUID");
            }

            ScrapedInvoice record = recordList.get(0);

            // Spring's Assert.notNull throws IllegalArgumentException with this message, which the
            // catch shows to the user. A record without acuse parameters is never downloaded.
            Assert.notNull(record.getAcuseParams(), "El SAT no tiene habilitado la descarga del acuse de cancelación par éste CFDI");

            byte[] acuse = navigator.downloadPdf(record);
            Assert.notNull(acuse, "Ocurrió un error al descargar el acuse de cancelación");

            // save
            int acuseId = controller.getRecordService().updateCfdiXml(ingreso.getId(), acuse);
            // The id returned by updateCfdiXml is stored on the in-memory DTO, so it carries the
            // saved acknowledgment's id.
            ingreso.setCancelacionId(acuseId);

            // The file that is opened comes from ReportCache, keyed by company id, ingreso id and
            // UUID, rather than from the downloaded bytes.
            GuiUtils.openFile(ReportCache.cachedAcusePdf(
                    controller.getEmpresaService(),
                    controller.getSessionContext().getEmpresaId(),
                    ingreso.getId(), ingreso.getUuid()));
        } catch (Exception e) {
            e.printStackTrace();
            // The error is shown through invokeLater. The return still runs the finally, so
            // disconnect and hideProgress happen on both paths.
            SwingInvoker.invokeLater(() -> JOptionPane.showMessageDialog(progress, CatalogConstants.errorMessage(e),
                    "Error", JOptionPane.ERROR_MESSAGE));
            return;
        } finally {
            if (navigator != null) {
                // Disconnect errors are swallowed so hideProgress is always reached.
                try {
                    navigator.close();
                } catch (Exception e2) {
                }
            }
            progress.hideProgress();
        }
    }
}
