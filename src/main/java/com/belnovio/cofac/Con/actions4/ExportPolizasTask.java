/*
 * Worker that writes one PDF per póliza into a chosen directory, rendering each one with
 * JasperReportService and ComprobanteReportData while it drives a ProgressDialog. The dialog
 * switches from indeterminate mode to a counter whose maximum is the size of the list.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

class ExportPolizasTask implements Runnable {
  final List polizas;
  final ProgressDialog progressWindow;
  final File directory;
  final PolizaListPanel owner;

  ExportPolizasTask(PolizaListPanel owner, List polizas, ProgressDialog progressWindow, File directory) {
    this.owner = owner;
    this.polizas = polizas;
    this.progressWindow = progressWindow;
    this.directory = directory;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException ignore) {
    }
    try {
      final JasperReportService service = owner
        .getBean(JasperReportService.class);
      int total = this.polizas.size();
      progressWindow.setSubtitle("Exportando Póliza 0/" + total);
      progressWindow.setProgressIndeterminate(false);
      progressWindow.setProgressMaximum(total);

      // With three pólizas the subtitle goes from 0/3 to 1/3, 2/3 and 3/3, and onCount receives 1,
      // 2 and 3 against a maximum of 3.
      for (int offset = 0; offset < total; offset++) {
        final PolizaDto poliza = (PolizaDto) this.polizas.get(offset);
        progressWindow.setSubtitle("Exportando Póliza " + (offset + 1) + "/" + total);
        progressWindow.onCount(offset + 1);

        // Each report is built for a single id, with option 1 and without signatures.
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("opcion", new Integer(1));
        parameters.put("ids", CollectionUtils.toList(new Integer[]{poliza.getId()}));
        parameters.put("conFirmas", false);
        byte[] data = service.createPdf(ComprobanteReportData.class, parameters);
        // The file name joins tipo, ejercicio, the periodo formatted by TwoDigitsFormat, and
        // número; a repeated name overwrites the earlier file.
        String nombre = String.format("Poliza-%s-%s-%s-%s.pdf",
            poliza.getTipoString(),
            poliza.getEjercicio(),
            FormatUtils.TwoDigitsFormat.format(poliza.getPeriodo()),
            poliza.getNumero()
        );
        FileUtils.writeByteArrayToFile(new File(directory, nombre), data);
      }

    } catch (Exception e) {
      // The first failure stops the loop and leaves the files already written in place. It is
      // rethrown unchecked on this worker thread, and the finally block hides the progress either
      // way.
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      progressWindow.hideProgress();
    }
  }
}
