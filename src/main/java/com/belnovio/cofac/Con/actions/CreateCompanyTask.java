/*
 * Creates a company record and, when restoreBackup is set, loads a backup into the company's
 * schema with an external tool and then applies pending schema updates to it. Progress goes to
 * wizardProgress, whose dialog is hidden at the end of every run. On success, UI changes are
 * posted through SwingInvoker: the new company becomes current and is added to the view's combo
 * box and selected. A failure after the record exists shows the error and deletes the company,
 * while a failed save throws out of run.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.jobs.index.CommandRunner;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.migration.SchemaTaskContract;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;

import java.awt.Color;
import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.springframework.core.env.Environment;

/**
 * Crea una nueva empresa, opcionalmente restaurando un respaldo.
 */
class CreateCompanyTask implements Runnable {
    final ProgressDialog wizardProgress;
    final boolean restoreBackup;
    final EmpresaDto company;
    final String sourceSchema;
    final File backupFile;
    final EmpresasView context;

    CreateCompanyTask(EmpresasView context, ProgressDialog wizardProgress,
                      boolean restoreBackup, EmpresaDto company, String sourceSchema, File backupFile) {
        this.context = context;
        this.wizardProgress = wizardProgress;
        this.restoreBackup = restoreBackup;
        this.company = company;
        this.sourceSchema = sourceSchema;
        this.backupFile = backupFile;
    }

    @Override
    public void run() {
        try {
            // Damos tiempo a que se muestre el dialogo.
            try {
                // Half-second pause so the progress dialog can appear; an interrupt only shortens
                // it.
                Thread.sleep(500);
            } catch (InterruptedException ex) { /* ignore */ }

            // Actualizamos el formulario de progreso.
            wizardProgress.setProgressIndeterminate(true);
            wizardProgress.setSubtitle("Creando nueva empresa ...");
            // A fresh company is saved as empty; one that will receive a backup is not.
            boolean empty = !restoreBackup;
            // Creamos el registro de la empresa dentro de la base de datos.
            EmpresaDto empresa = context.getCompanyService().saveEmpresaWithFlag(company, empty);
            // An id of zero means the save failed and the alias carries the message; this throw is
            // outside the inner catch, so nothing is deleted and only the outer finally runs.
            if (empresa.getId() == 0) {
                throw new RuntimeException(empresa.getAlias());
            }

            try {
                if (restoreBackup) {
                    wizardProgress.setSubtitle("Cargando respaldo ...");
                    // Restauramos el schema de la empresa
                    String schema = Query.buildEmpresaSchema(empresa.getId());
                    Environment environment = context.getBean(Environment.class);
                    String server = environment.getProperty("database.server");
                    String port = environment.getProperty("database.port");
                    String password = environment.getProperty("database.pass");
                    // Connection settings come from the Spring Environment; database and user are
                    // both fixed to cofac.
                    String[] args = new String[]{
                            "-m", "restore",
                            "-h", server,
                            "-p", port,
                            "-d", "cofac",
                            "-U", "cofac",
                            "-P", password,
                            "-s", sourceSchema,
                            "-n", schema,
                            "-f", backupFile.getAbsolutePath()
                    };
                    CommandRunner.runTool(args);
                    // Actualizamos el schema de la empresa
                    wizardProgress.setSubtitle("Aplicando actualizaciones ...");
                    // Starts an isolated call for the new company id, around the version read and
                    // the update steps below.
                    context.getAppContext().startIsolatedCall(empresa.getId());

                    // Actualizamos el numero de la versión del esquema.
                    try {
                        RecordService recordService = context.getRecordService();
                        BigDecimal version = context.getCatalogoDao().montoPorClave("__000__");
                        // A zero version is treated as 2.41. Example: with updates 2.40, 2.42 and
                        // 2.50 and a base of 2.41, only 2.42 and 2.50 run, in the order getUpdates
                        // returns them.
                        if (NumericUtils.eqZero(version)) {
                            version = NumericUtils.newBg("2.41");
                        }
                        List<SchemaTaskContract> updates = context.getUpdateBase().getUpdates();
                        final BigDecimal baseVersion = version;
                        List<SchemaTaskContract> list = updates.stream()
                                .filter(item -> NumericUtils.gt(item.getVersion(), baseVersion)).collect(Collectors.toList());
                        for (SchemaTaskContract step : list) {
                            ((DatabaseUpdate) step).setUpdates(wizardProgress);
                            step.execute(empresa);
                            // The version is recorded after each successful step, so a failure
                            // partway through leaves it at the last step that completed.
                            recordService.setConfiguracionDecimal("__000__", step.getVersion());
                        }
                    } finally {
                        // The isolated call to the company ends even when a step fails.
                        context.getAppContext().endIsolatedCall();
                    }
                }
                // The add and select are done with setEventEnabled(false), and onEmpresaChanged is
                // then called explicitly once.
                SwingInvoker.runOnEdt(() -> {
                    // La empresa fue seleccionada y señalada para que se usara.
                    context.getAppContext().setCompanyId(empresa.getId());
                    NamedObject obj = (NamedObject) context.empresaCombo.getSelectedItem();
                    context.empresaCombo.setEventEnabled(false);
                    context.empresaCombo.addItem(new NamedObject(empresa.getId(), empresa.getAlias(), empresa));
                    context.empresaCombo.setSelectedIndex(context.empresaCombo.getItemCount() - 1);
                    context.empresaCombo.setEventEnabled(true);
                    // If the previously selected company was inactive, the combo's foreground is
                    // reset to black for the new selection.
                    if (obj != null && ((EmpresaDto) obj.getObject()).isInactiva()) {
                        context.empresaCombo.setForeground(Color.black);
                    }
                    // Actualizamos los catálogos de la empresa seleccionada
                    context.onEmpresaChanged();
                });
                // Actualizamos las nóminas de la empresa creada.
                if (restoreBackup) {
                    try {
                        // A failure here is only printed; the company is kept.
                        context.getRecordService().recalcularNominas();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingInvoker.runOnEdt(() -> {
                    // The error is shown on the EDT, then the company record created above is
                    // deleted from this thread.
                    JOptionPane.showMessageDialog(wizardProgress, CatalogConstants.errorMessage(ex),
                            "Error", JOptionPane.ERROR_MESSAGE);
                });
                wizardProgress.setSubtitle("Eliminando empresa creada...");
                context.getCompanyService().deleteEmpresa(empresa.getId());
            }
        } finally {
            // Runs on every outcome, including the zero-id exception.
            wizardProgress.hideProgress();
        }
    }
}
