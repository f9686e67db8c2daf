/*
 * Background job that writes a backup of the selected company, or of all active companies, through
 * the generator and logs its progress to a text dialog. It waits until the view's backup dialog is
 * visible, then writes the start time, the outcome and the elapsed time. The dialog's close
 * control is enabled only at the end, whether the backup succeeded or failed.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.FormatUtils;

import java.io.File;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

class BackupTask implements Runnable {

  BackupTask(EmpresasView dlg, TextAreaDialog output, boolean allCompanies, PdfGenerator generator, String channel, File file) {

    this.view = dlg;
    this.output = output;
    this.allCompanies = allCompanies;
    this.generator = generator;
    this.fileName = channel;
    this.file = file;
  }

  @Override
  public void run() {

    try {
      // Polls every 500 ms so that the first messages land in a dialog that is already on screen.
      // An interrupt ends the wait early and the backup goes ahead.
      while (!view.backupDialog.isVisible()) {
        Thread.sleep(500);
      }
    } catch (InterruptedException neverThis) {
      neverThis.printStackTrace();
    }

    Date startDate = new Date();

    output.onMessage("Comenzando respaldo a las " + FormatUtils.FullDateTimeSecsFormat.format(startDate));
    output.onMessage("----------------------------------------------------------------------------------------");

    try {
      // A single-company backup uses the session's selected company id, so a company must be
      // selected in that case.
      if (!allCompanies) {
        EmpresaDto pojo = view.getCompanyService().findEmpresa(view.getAppContext().getEmpresaId());
        generator.generate(fileName, pojo, file, output);
      } else {
        List list = view.getCompanyService().listEmpresasActivas();
        generator.generateBatch(fileName, list, file, output);
        // Records today's date under a fixed key, and only after a batch backup of all companies
        // has finished without error.
        view.getCompanyService().setLocalDate("__114__", LocalDate.now());
      }

      output.onMessage("Terminado");
      output.onMessage("Archivo generado en: " + file.getAbsolutePath());
    } catch (Exception e) {

      // Failures are reported in the output dialog and not rethrown, so the caller never sees
      // them.
      output.onMessage(CatalogConstants.errorMessage(e));
    } finally {
      Date endDate = new Date();

      output.onMessage("----------------------------------------------------------------------------------------");
      output.onMessage("Respaldo concluido a las: " + FormatUtils.FullDateTimeSecsFormat.format(endDate));
      // Elapsed time is split into whole minutes and leftover seconds. For example, 125,400 ms
      // gives 125400 / 60000 = 2 minutes and (125400 - 120000) / 1000 = 5 seconds.
      long miliseconds = endDate.getTime() - startDate.getTime();
      long minutes = miliseconds / 60000;
      long seconds = (miliseconds - (minutes * 60000)) / 1000;

      output.onMessage("Tiempo transcurrido: " + FormatUtils.TwoDigitsFormat.format(minutes) +
          " minutos con " + FormatUtils.TwoDigitsFormat.format(seconds) + " segundos");
      // Placed in the finally block so the dialog can always be closed, even after an error.
      output.enableClose();
    }
  }

  final EmpresasView view;
  final PdfGenerator generator;
  final boolean allCompanies;
  final String fileName;
  final TextAreaDialog output;
  final File file;
}
