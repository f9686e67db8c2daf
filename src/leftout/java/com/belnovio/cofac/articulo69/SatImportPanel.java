/*
 * Swing tab that drives a mass download of CFDIs from the SAT web service for a chosen set of
 * companies. createContentPanel loads every company, applies the stored per-company download
 * settings, and lays out the type selector, the date range fields, the action buttons and an empty
 * results area. startImport checks and parses the inputs, starts the 100 ms elapsed timer and
 * fires the ImportStarted state so that propertyChange locks the inputs. It then builds one status
 * label and one counter row per company and direction and hands everything to a CfdiDownloadTask
 * on a new thread. Cancellation is a shared flag set by cancelImport and checked through
 * checkNotCancelled; canClose refuses while the timer runs.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.dialogs.ErrorDialog;
import com.belnovio.cofac.empresa.ui.BaseSatTab;
import com.belnovio.cofac.settings.dialogs.EmpresaSelectionDialog;
import com.belnovio.cofac.ui.tabs.state.ImportState;
import com.belnovio.cofac.util.errors.CancelledException;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permite importar información proveniente del Web Service
 */

public class SatImportPanel extends BaseSatTab implements ActionListener, PropertyChangeListener {
    /**
     * State key fired by startImport and listened to by this panel, which createContentPanel
     * registers for it.
     */
    private final String importStartedKey = "ImportStarted";
    JComboBox importTypeCombo;
    JFormattedTextField fromDateField;
    JFormattedTextField toDateField;
    JLabel errorLabel;
    JLabel elapsedLabel;
    JScrollPane resultScrollPane;
    /**
     * Replaced with a new thread on every startImport; cancelImport interrupts whichever thread
     * was started last.
     */
    Thread importThread;
    /**
     * Fires actionPerformed every 100 ms while an import runs; its running state is what canClose
     * checks, and startImport also locks on this object.
     */
    Timer elapsedTimer;
    /**
     * Baseline for the elapsed time computed in actionPerformed; reset under the timer lock when
     * an import starts.
     */
    long startTime;
    /**
     * Read by showErrors, where null and empty both count as no errors.
     */
    List<String> emitErrors;
    List<String> receivedErrors;
    JFileChooser fileChooser;
    List<EmpresaDescargaMasivaDtoSupport> companies;
    /**
     * Starts as the same list instance as companies, so everything is selected until the selection
     * dialog returns a new list.
     */
    List<EmpresaDescargaMasivaDtoSupport> selectedCompanies;
    JLabel companiesLabel;
    /**
     * Cleared to null at the start of each import.
     */
    ImportState importState;
    /**
     * Kept in an AtomicBoolean so a value set by cancelImport is seen by whichever thread calls
     * checkNotCancelled.
     */
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);

    @Override
    public String getTitle() {
        return "Global » Descarga del SAT (Web Service)";
    }

    @Override
    public String getDescription() {
        return "Realizar descarga masiva de CFDI's utilizando el 'Web Service' proporcionado por el SAT. " +
               "Solo se realiza con FIEL. Está limitado a 200 mil CFDI's diarios por RFC";
    }

    @Override
    protected JComponent createContentPanel() {
        // Every company gets a download-settings DTO that defaults to Mensual for both issuing and
        // receiving; loadCompanySettings may override these.
        List<EmpresaDto> allCompanies = getGlobalService().findEmpresas();

        companies = new ArrayList<EmpresaDescargaMasivaDtoSupport>();
        for (EmpresaDto cfdiEmpresa : allCompanies) {
            EmpresaDescargaMasivaDtoSupport dto = new EmpresaDescargaMasivaDtoSupport();
            dto.setId(cfdiEmpresa.getId());
            dto.setAlias(cfdiEmpresa.getAlias());
            dto.setRfc(cfdiEmpresa.getRfc());
            dto.setNombre(cfdiEmpresa.getNombre());

            dto.setEmision("Mensual");
            dto.setRecepcion("Mensual");

            companies.add(dto);
        }

        selectedCompanies = companies;

        companiesLabel = GuiUtils.createBoldLabel("Todas las empresas seleccionadas");

        // Must run after companies is filled, since it only updates entries already in that list.
        loadCompanySettings();

        importTypeCombo = GuiUtils.createAutocompletionComboBox();
        fromDateField = new JFormattedTextField();
        toDateField = new JFormattedTextField();

        errorLabel = GuiUtils.createBoldLabel("Sin Errores");

        elapsedLabel = new JLabel();
        resultScrollPane = new JScrollPane();
        resultScrollPane.setSize(100, 50);
        resultScrollPane.getVerticalScrollBar().setUnitIncrement(6);

        // With a 100 ms delay, each tick advances the tenths digit shown by actionPerformed.
        elapsedTimer = new Timer(100, this);

        // All three choices appear only when the license allows received or all CFDIs; otherwise
        // Emitidos is the only item, so startImport never imports received ones.
        if (getSession().getLicense().allowsReceived() || getSession().getLicense().allowsAll()) {
            importTypeCombo.addItem("TODO");
            importTypeCombo.addItem("Emitidos");
            importTypeCombo.addItem("Recibidos");
        } else {
            importTypeCombo.addItem("Emitidos");
        }
        importTypeCombo.setSelectedIndex(0);

        try {
            // Each date field gets its own mask formatter with underscores as placeholders; a bad
            // mask pattern becomes an unchecked exception.
            MaskFormatter formatter = new MaskFormatter("##/##/#### ##:##");
            formatter.setPlaceholderCharacter('_');
            fromDateField.setFormatterFactory(new DefaultFormatterFactory(formatter));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        try {
            MaskFormatter formatter = new MaskFormatter("##/##/#### ##:##");
            formatter.setPlaceholderCharacter('_');
            toDateField.setFormatterFactory(new DefaultFormatterFactory(formatter));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        JPanel panel = new JPanel(new MigLayout("insets panel", "[]5[60lp]10[][120lp]15[]15[]20[fill,grow]",
                                                "[]2[]2[]2[]2[fill,grow]"));
        panel.add(GuiUtils.createSimpleLabel("Importar CFDI's"));
        panel.add(importTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Fecha desde"), "al r");
        panel.add(fromDateField, "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))), "spany 2");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAction2(this))), "spany 2");
        panel.add(errorLabel, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Fecha hasta"), "skip 2, al r");
        panel.add(toDateField, "growx, wrap");

        panel.add(companiesLabel, "span 6, wrap");

        panel.add(GuiUtils.createColoredBoldLabel("Progreso:", UIManager.getColor("TitledBorder.titleColor")));
        panel.add(elapsedLabel, "wrap");

        panel.add(resultScrollPane, "span, grow");

        // Both mouse listeners are given this panel; the hand cursor marks the companies label as
        // clickable.
        errorLabel.addMouseListener(new CancelClickListener(this));
        companiesLabel.addMouseListener(new CompanyLabelListener(this));
        companiesLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Without this registration the type combo and date fields would stay editable during an
        // import.
        addStateListener(importStartedKey, this);

        // Default range is one month back to now, formatted with the same FullDateTimeFormat that
        // startImport uses to parse the values back.
        fromDateField.setValue(LocalDateUtils.FullDateTimeFormat.format(LocalDateTime.now().minusMonths(1)));
        toDateField.setValue(LocalDateUtils.FullDateTimeFormat.format(LocalDateTime.now()));
        return panel;
    }

    private void loadCompanySettings() {
        String jsonData = StringUtils.trimToNull(getGlobalService().getConfigValue("__1003__"));
        try {
            // A missing or blank config value becomes an empty object, so every company keeps its
            // Mensual defaults.
            JSONObject json = new JSONObject(jsonData == null ? "{}" : jsonData);
            for (EmpresaDescargaMasivaDtoSupport dto : companies) {
                String key = Integer.toString(dto.getId());
                // The JSON is an object keyed by company id as a string, and each entry holds emi
                // and rec strings; companies without an entry keep their defaults.
                if (json.has(key)) {
                    JSONObject companyJson = json.getJSONObject(key);

                    String emision = companyJson.getString("emi");
                    String recepcion = companyJson.getString("rec");

                    dto.setEmision(emision);
                    dto.setRecepcion(recepcion);
                }
            }
        } catch (JSONException e) {
            // skip
        }
    }

    private void setCancelled(boolean value) {
        cancelRequested.set(value);
    }

    /**
     * Throws CancelledException once cancelImport has set the flag; startImport clears the flag
     * again for the next run.
     */
    final void checkNotCancelled() {
        if (cancelRequested.get()) {
            throw new CancelledException();
        }
    }

    @Override
    public boolean canClose() {
        // A running timer is taken to mean that an import is in progress, so the tab cannot close
        // until it stops.
        if (elapsedTimer.isRunning()) {
            JOptionPane.showMessageDialog(getOwnerWindow(), "La descarga se está realizando", "Mensaje",
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value is true when an import starts and false when startImport backs out, so the
        // inputs are disabled and re-enabled to match.
        boolean newValue = (Boolean) evt.getNewValue();
        importTypeCombo.setEnabled(!newValue);
        fromDateField.setEnabled(!newValue);
        toDateField.setEnabled(!newValue);
    }

    final void showErrors() {
        // Returns without opening a dialog when neither list has any entries.
        if ((emitErrors == null || emitErrors.size() == 0) && (receivedErrors == null || receivedErrors.size() == 0)) {
            return;
        }
        String newLine = System.getProperty("line.separator");
        StringBuilder errorsSb = new StringBuilder();
        int emitErrorCount = 0;
        int receivedErrorCount = 0;
        if (emitErrors != null && emitErrors.size() > 0) {
            emitErrorCount = emitErrors.size();
            errorsSb.append("ERRORES DE CFDI'S EMITIDOS");
            errorsSb.append(newLine);
            for (String errorLine : emitErrors) {
                errorsSb.append(errorLine);
                errorsSb.append(newLine);
            }
        }
        if (receivedErrors != null && receivedErrors.size() > 0) {
            receivedErrorCount = receivedErrors.size();
            // Blank lines separate the two sections only when the issued section was written
            // first.
            if (errorsSb.length() > 0) {
                errorsSb.append(newLine);
                errorsSb.append(newLine);
            }
            errorsSb.append("ERRORES DE CFDI'S RECIBIDOS");
            errorsSb.append(newLine);
            for (String errorLine : receivedErrors) {
                errorsSb.append(errorLine);
                errorsSb.append(newLine);
            }
        }
        ErrorDialog errorDialog = new ErrorDialog(getOwnerWindow());
        errorDialog.setTitle("Errores");
        errorDialog.setHeaderTitle("Errores ocurridos en la importación masiva");
        // The header gives both counts, each of which may be zero.
        errorDialog.setHeaderMessage(
                emitErrorCount + " errores en emitidos y " + receivedErrorCount + " errores en recibidos");
        errorDialog.buildContent();
        errorDialog.prepareTextView();
        errorDialog.setDetailText(errorsSb.toString());
        errorDialog.setSize(800, 500);
        errorDialog.showDialog();
    }

    final void selectCompanies() {
        EmpresaSelectionDialog dialog = new EmpresaSelectionDialog(getOwnerWindow(), getGlobalService(), companies);
        dialog.setTitle("Selector de Empresas");
        dialog.setHeaderTitle("Selector de Empresas");
        dialog.setHeaderMessage("Seleccione una o varias empresas para la descarga masiva");
        dialog.buildContent();
        dialog.setSize(700, 500);
        // The selection changes only when the dialog is confirmed; the label compares list sizes,
        // not contents, to decide whether all companies are selected.
        if (dialog.showModal()) {
            selectedCompanies = dialog.getSelectedEmpresas();
            if (companies.size() == selectedCompanies.size()) {
                companiesLabel.setText("Todas las empresas seleccionadas");
            } else {
                companiesLabel.setText(selectedCompanies.size() + " empresas seleccionadas");
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Example: 3,723,456 ms elapsed gives diffSeconds 3723, diffMinutes 62 and diffHours 1, so
        // tenths is 456/100 = 4, seconds 3, minutes 2 and hours 1, and the text reads 01:02:03:4.
        long diff = System.currentTimeMillis() - startTime;
        long diffSeconds = diff / 1000;
        long diffMinutes = diffSeconds / 60;
        long diffHours = diffMinutes / 60;
        long tenths = (diff % 1000) / 100;
        long seconds = diffSeconds % 60;
        long minutes = diffMinutes % 60;
        // Hours wrap modulo 60, like minutes and seconds.
        long horas = diffHours % 60;
        StringBuilder sb = new StringBuilder();
        sb.append(FormatUtils.TwoDigitsFormat.format(horas));
        sb.append(":");
        sb.append(FormatUtils.TwoDigitsFormat.format(minutes));
        sb.append(":");
        sb.append(FormatUtils.TwoDigitsFormat.format(seconds));
        sb.append(":");
        sb.append(tenths);
        elapsedLabel.setText(sb.toString());
    }

    final void startImport() {
        // An empty selection fails before the confirmation dialog and before any state changes.
        if (selectedCompanies.size() == 0) {
            throw new RuntimeException("No hay empresas seleccionadas");
        }
        if (JOptionPane.showConfirmDialog(getOwnerWindow(), "¿Continuar con la importación masiva?", "Confirmación",
                                          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // Both values must match FullDateTimeFormat; a parse failure throws here, before the timer
        // starts or the inputs are locked.
        LocalDateTime fromDateLDT = LocalDateTime
                .parse((String) fromDateField.getValue(), LocalDateUtils.FullDateTimeFormat);
        LocalDateTime toDateLDT = LocalDateTime
                .parse((String) toDateField.getValue(), LocalDateUtils.FullDateTimeFormat);

        // The check and the start happen under one lock, so a second start while the timer runs
        // throws instead of launching another thread.
        synchronized (elapsedTimer) {
            if (elapsedTimer.isRunning()) {
                throw new RuntimeException("El proceso de importación se está ejecutando");
            }
            startTime = System.currentTimeMillis();
            setLabelText(elapsedLabel, "00:00.0");
            elapsedTimer.start();
            // Fired inside the lock, so propertyChange disables the inputs before the worker
            // thread exists.
            fireStateChange(importStartedKey, false, true);
            setCancelled(false);
            importState = null;
        }
        String value = importTypeCombo.getSelectedItem().toString();

        Date r1_fechaInicial = LocalDateUtils.fromLocalDateTime(fromDateLDT);
        Date r1_fechaFinal = LocalDateUtils.fromLocalDateTime(toDateLDT);

        Map<Integer, JLabel> companyStatusMap = new HashMap<Integer, JLabel>();
        Map<Integer, CompanyRow> emitMap = new HashMap<Integer, CompanyRow>();
        Map<Integer, CompanyRow> receivedMap = new HashMap<Integer, CompanyRow>();
        JPanel panel = new JPanel(
                new MigLayout("insets 0", "[50!,l] [80!,c] [80!,c] [80!,c] [80!,c] [80!,c] [80!,c] [80!,c]"));

        panel.add(new JLabel());
        panel.add(new JLabel("Actuales"));
        panel.add(new JLabel("Encontrados"));
        panel.add(new JLabel("Por Descargar"));
        panel.add(new JLabel("Descargados"));
        panel.add(new JLabel("Nuevos"));
        panel.add(new JLabel("Con Error"));
        panel.add(new JLabel("Actualizados"), "wrap 10");

        boolean importEmitidos = "Emitidos".equals(value) || "TODO".equals(value);
        boolean importRecibidos = "Recibidos".equals(value) || "TODO".equals(value);

        Color lightBlue = new Color(0x8A0808);
        Color green = new Color(0x868A08);
        Color brown = new Color(0x0B610B);

        // Undoes the start: it stops the timer and fires the state back to false so the inputs are
        // re-enabled before throwing.
        if (selectedCompanies.size() == 0) {
            elapsedTimer.stop();
            fireStateChange(importStartedKey, true, false);
            throw new RuntimeException("No existen empresas seleccionadas para la descarga");
        }
        // Each selected company gets a bold status label that starts as Pendiente in the color
        // held by lightBlue, stored under its id for the task.
        for (EmpresaDescargaMasivaDtoSupport cfdiEmpresaSupport : selectedCompanies) {
            JLabel label = new JLabel("Pendiente ...");
            label.setFont(new Font(label.getFont().getFamily(), Font.BOLD, label.getFont().getSize()));
            label.setForeground(lightBlue);
            companyStatusMap.put(cfdiEmpresaSupport.getId(), label);

            panel.add(new JLabel(cfdiEmpresaSupport.getAlias()), "align left, span 6, wrap 0");
            panel.add(label, "align left, span 6, wrap 0");

            if (importEmitidos) {
                CompanyRow row = new CompanyRow(this);
                panel.add(new JLabel("Emitidos"));
                panel.add(row.currentLabel);
                panel.add(row.foundLabel);
                panel.add(row.pendingLabel);
                panel.add(row.downloadedLabel);
                panel.add(row.newLabel);
                panel.add(row.errorLabel);
                // The gap after the last row is 0 when a Recibidos row follows and 15 when it
                // doesn't, so a wide gap always ends each company's block.
                panel.add(row.updatedLabel, importRecibidos ? "wrap 0" : "wrap 15");
                emitMap.put(cfdiEmpresaSupport.getId(), row);
            }
            if (importRecibidos) {
                CompanyRow row = new CompanyRow(this);
                panel.add(new JLabel("Recibidos"));
                panel.add(row.currentLabel);
                panel.add(row.foundLabel);
                panel.add(row.pendingLabel);
                panel.add(row.downloadedLabel);
                panel.add(row.newLabel);
                panel.add(row.errorLabel);
                panel.add(row.updatedLabel, "wrap 15");
                receivedMap.put(cfdiEmpresaSupport.getId(), row);
            }
        }

        errorLabel.setForeground(Color.black);
        errorLabel.setText("Sin Errores");

        // Replaces any results left from an earlier run.
        resultScrollPane.setViewportView(panel);

        // The task gets the per-company maps, the raw dates for queries and the LocalDateTime
        // range, plus three colors; the one passed last is the same color the status labels start
        // in.
        importThread = new Thread(
                new CfdiDownloadTask(this, companyStatusMap, green, importEmitidos, emitMap, r1_fechaInicial,
                                     r1_fechaFinal, importRecibidos, receivedMap, fromDateLDT, toDateLDT,
                                     brown, lightBlue));
        importThread.setName("ImportacionMasivaSatServicioThread");
        importThread.start();
    }

    /**
     * Both helpers pass the change to SwingInvoker.invokeLater instead of setting the label
     * directly.
     */
    private void setLabelColor(JLabel label, Color color) {
        SwingInvoker.invokeLater(new LabelColorTask(this, label, color));
    }

    private void setLabelText(JLabel label, String text) {
        SwingInvoker.invokeLater(new LabelTextUpdater(this, label, text));
    }

    final void cancelImport() {
        // The flag is set before anything else, so checkNotCancelled already throws by the time
        // the thread is interrupted; invokeAndWait blocks until CancelWaitMessageTask has run.
        setCancelled(true);
        SwingInvoker.invokeAndWait(new CancelWaitMessageTask(this));
        importThread.interrupt();
    }

}
