/*
 * Builds a report panel where the user picks a date range and an employer registration, then
 * writes a workers file for the SUA. reloadEmployerRegistrations fills the combo from the keys of
 * a settings section and enables the inputs only while the context is active. generateWorkersFile
 * reads those inputs, asks the service for the lines, lets the user choose a destination and
 * writes the file. The pickers and combo are created in createPanel, so the other two methods rely
 * on it having run first.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * Panel para importaciones al SUA.
 *
 */
public class SuaImportPanel extends ReportPanelBase
{
    JXDatePicker fromDatePicker, toDatePicker;
    JComboBox employerRegistrationCombo;

    @Override
    public String getTitle()
    {
        return "Nómina » Importaciones al SUA";
    }

    @Override
    public String getDescription()
    {
        return "Genera los formatos de importación de movimientos para el SUA";
    }

    @Override
    protected JComponent createPanel()
    {
        // Both pickers default to the current date.
        this.fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        this.toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        this.employerRegistrationCombo = GuiUtils.createAutocompletionComboBox();
        // Three columns: right-aligned labels, inputs fixed at 120 pixels, and the generate button
        // spanning the three rows.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]"));
        panel.add(GuiUtils.createSimpleLabel("Desde"), "al r");
        panel.add(fromDatePicker, "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateWorkersFileAction(this))), "spany 3, wrap");
        panel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
        panel.add(toDatePicker, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        panel.add(employerRegistrationCombo, "growx, wrap");
        return panel;
    }

    @Override
    protected void reloadEmployerRegistrations()
    {
        fromDatePicker.setEnabled(getContext().isActive());
        toDatePicker.setEnabled(getContext().isActive());
        employerRegistrationCombo.setEnabled(getContext().isActive());
        // The items are cleared even when the context is inactive, which leaves an empty, disabled
        // combo.
        employerRegistrationCombo.removeAllItems();
        if (getContext().isActive()) {
            JSONObject section = getSettings().getSection("__070__");
            List<String> me = new ArrayList<>();
            for (String reg : section.keySet()) {
                me.add(reg);
            }
            // Registrations are listed in natural string order, so registration B follows
            // registration A whatever order the settings keys come in.
            me.stream().sorted().forEach((reg) -> {
                employerRegistrationCombo.addItem(reg);
            });
            // With no registrations the index is set to -1, so nothing is selected and
            // generateWorkersFile rejects the null selection.
            employerRegistrationCombo.setSelectedIndex(me.size() > 0 ? 0 : -1);
        }
    }

    final void generateWorkersFile()
    {
        Date from = fromDatePicker.getDate();
        Date to = toDatePicker.getDate();
        String regPat = (String) employerRegistrationCombo.getSelectedItem();
        // A null date from either picker raises a RuntimeException before the service is called.
        if (!(from != null && to != null)) {
            throw new RuntimeException("La fecha desde o hasta es incorrecta");
        }
        if (regPat == null) {
            throw new RuntimeException("El registro patronal es requerido");
        }
        // The service is queried before the chooser opens, so the lines are fetched even if the
        // user then cancels.
        List<String> lines = getService().listWorkers(from, to, regPat);
        // The suggested name joins the registration and the from date formatted with
        // SimpleDateFormatGuion; the to date is not part of it.
        File file = FileChooserUtils.chooseFile(getWindow(), new File("Trabajadores-" + regPat + "-" + FormatUtils.SimpleDateFormatGuion.format(from) + ".txt"), "sua");
        // A null file means the chooser was dismissed, so nothing is written.
        if (file == null) {
            return;
        }
        // An existing file is overwritten only after the user confirms with OK.
        if (file.exists() && JOptionPane.showConfirmDialog(getDialogOwner(), "El archivo ya existe, ¿Desea reemplazarlo?", "Archivo Existente", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The lines are written with the Cp1252 encoding, and the false argument replaces the
            // file's contents instead of appending to them.
            FileUtils.writeLines(file, "Cp1252", lines, false);
            JOptionPane.showMessageDialog(getDialogOwner(), "Archivo Generado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
}
