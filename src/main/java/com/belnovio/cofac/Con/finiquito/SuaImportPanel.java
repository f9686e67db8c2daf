/*
 * Form panel that writes a text file of worker lines for an employer registry and a date range.
 * createFormContent builds the two date pickers, the registry combo and the generate button.
 * reloadData enables those fields and fills the combo from a JSON catalog whenever company
 * selection changes. GenerateWorkersAction then calls generateWorkersFile, which validates the
 * inputs, fetches the lines from the report service, asks for a target file and writes it. The
 * fields are null until createFormContent runs, so it must run before reloadData or generation.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SuaImportPanel extends AbstractFormPanel {
    /**
     * Shared by createFormContent, which assigns it, and by reloadData and generateWorkersFile,
     * which read it.
     */
    DatePickerField startDatePicker;
    DatePickerField endDatePicker;
    JComboBox employerRegistryCombo;

    @Override
    public String getTitle() {
        return "Nómina » Importaciones al SUA";
    }

    @Override
    public String getDescription() {
        return "Genera los formatos de importación de movimientos para el SUA";
    }

    @Override
    protected JComponent createFormContent() {
        this.startDatePicker = new DatePickerField(LocalDate.now());
        this.endDatePicker = new DatePickerField(LocalDate.now());
        this.employerRegistryCombo = GuiUtils.createAutocompletionComboBox();
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]"));
        panel.add(GuiUtils.createSimpleLabel("Desde"), "al r");
        panel.add(this.startDatePicker, "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateWorkersAction(this))), "spany 3, wrap");
        panel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
        panel.add(this.endDatePicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        panel.add(this.employerRegistryCombo, "growx, wrap");
        return panel;
    }

    @Override
    protected void reloadData() {
        // All three inputs follow company selection. The combo is cleared even when no company is
        // selected, so registries from a previously selected company never linger.
        this.startDatePicker.setEnabled(this.getCompanyContext().isCompanySelected());
        this.endDatePicker.setEnabled(this.getCompanyContext().isCompanySelected());
        this.employerRegistryCombo.setEnabled(this.getCompanyContext().isCompanySelected());
        this.employerRegistryCombo.removeAllItems();
        if (this.getCompanyContext().isCompanySelected()) {
            // The registries are the key set of the catalog object returned for this key; the
            // values stored under those keys are not used here.
            JSONObject catalog = this.getDataService().jsonObjetoPorClave("__070__");
            ArrayList registries = new ArrayList();
            Iterator iterator = catalog.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                registries.add(key);
            }

            // Sorting puts the keys in natural string order in the combo, independent of the
            // catalog's key iteration order.
            registries.stream().sorted().forEach((registry) -> {
                this.employerRegistryCombo.addItem(registry);
            });
            // Selects the first registry when there is one. With an empty catalog the index is -1,
            // which leaves no selection, and generateWorkersFile then throws because the registry
            // is required.
            this.employerRegistryCombo.setSelectedIndex(registries.size() > 0 ? 0 : -1);
        }

    }

    /**
     * Validates the inputs, loads the worker lines for the period, asks where to save them and
     * writes them out. Missing dates or a missing registry throw a RuntimeException before any
     * query runs.
     */
    final void generateWorkersFile() {
        LocalDate startDate = this.startDatePicker.getLocalDate();
        LocalDate endDate = this.endDatePicker.getLocalDate();
        String registry = (String)this.employerRegistryCombo.getSelectedItem();
        if (startDate != null && endDate != null) {
            if (registry == null) {
                throw new RuntimeException("El registro patronal es requerido");
            } else {
                // The lines are fetched before the file chooser opens, so the query runs even if
                // the user then cancels the save.
                List lines = this.getReportService().getListaPeriodo(startDate, endDate, registry);
                // The suggested name joins the registry and the formatted start date; for registry
                // R1 it is Trabajadores-R1- followed by the formatted start date and .txt.
                File file = FileChooserHelper.chooseSaveFile(this.getWindow(), new File("Trabajadores-" + registry + "-" + startDate.format(LocalDateUtils.SimpleDateFormatGuion) + ".txt"), "sua");
                if (file == null) {
                    return;
                }

                // An existing file is overwritten only after the user confirms with OK; any other
                // answer returns without writing.
                if (file.exists() && JOptionPane.showConfirmDialog(this.getWindow(), "El archivo ya existe, ¿Desea reemplazarlo?", "Archivo Existente", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }

                try {
                    // Writes with the Cp1252 encoding; append is false, so the file's previous
                    // contents are replaced.
                    FileUtils.writeLines(file, "Cp1252", lines, false);
                    JOptionPane.showMessageDialog(this.getWindow(), "Archivo Generado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException exception) {
                    // The stack trace is printed, then the IOException is wrapped in a
                    // RuntimeException, so the success message is never shown for a failed write.
                    exception.printStackTrace();
                    throw new RuntimeException(exception);
                }
            }
        } else {
            throw new RuntimeException("La fecha desde o hasta es incorrecta");
        }
    }

}
