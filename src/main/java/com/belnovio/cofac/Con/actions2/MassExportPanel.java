/*
 * Lets the user pick active companies, a date range, the CFDI kinds and a destination folder, then
 * hands the export to a DownloadTask2 thread. buildBody creates the controls and a Swing Timer.
 * startExport validates every option, claims the running flag under the timer's monitor, and
 * builds a progress grid with one status label and one or two counter pairs per company. The
 * worker receives those label maps and reports back through setLabelText and setLabelColor, which
 * queue the change through SwingInvoker. While the timer runs, confirmCanClose refuses to close
 * and openCompanySelector ignores clicks.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Content panel for the mass export of CFDI's. The stored XML of the issued and/or received CFDI's
 * of the chosen companies within a date range is written into a folder, named after the global
 * export formats (or each company's own ones). A single worker thread exports one company after
 * the other, and the panel listens to its own elapsed timer.
 */
public class MassExportPanel extends BaseContentPanel implements ActionListener {

    JXDatePicker fromPicker;
    JXDatePicker toPicker;
    JCheckBox emitidosCheck;
    JCheckBox recibidosCheck;
    JTextField folderField;
    JLabel selectionLabel;
    JLabel elapsedLabel;
    JScrollPane progressScroll;
    /**
     * Shared with the worker in three roles: it ticks elapsedLabel, startExport locks on it to
     * claim running, and its running state blocks closing and reselection.
     */
    Timer timer;
    /**
     * Start instant in milliseconds that actionPerformed subtracts from the current time on every
     * tick.
     */
    long startTime;
    /**
     * Cleared by the worker after each company, under the timer's lock.
     */
    boolean running;
    /**
     * All active companies, read once when the body is built. The selector always offers this full
     * list.
     */
    List<EmpresaDto> companies;
    /**
     * Either the same list object as companies or the list returned by the selector. startExport
     * lays out one progress block per entry.
     */
    List<EmpresaDto> selectedCompanies;

    @Override
    public String getTitle() {
        return "Global » Exportación Masiva de CFDI's";
    }

    @Override
    public String getDescription() {
        return "Exporta los archivos XML de los CFDI's emitidos y recibidos de varias empresas hacia una carpeta, usando el formato global de exportación";
    }

    @Override
    protected JComponent buildBody() {
        // Active companies are read only here, when the body is built.
        companies = getCompanyService().listEmpresasActivas();
        // Every company is selected until the selector replaces the list.
        selectedCompanies = companies;
        // The bold label gets a hand cursor and a MouseActionListener bound to this panel, which
        // makes it the clickable entry to the selector.
        selectionLabel = GuiUtils.createBoldLabel("Todas las empresas seleccionadas");
        selectionLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        selectionLabel.addMouseListener(new MouseActionListener(this));

        fromPicker = GuiUtils.createDatePicker();
        toPicker = GuiUtils.createDatePicker();
        // Both pickers start on the current day. startExport widens that to whole-day bounds, so
        // the default exports today's CFDI's.
        fromPicker.setDate(new Date());
        toPicker.setDate(new Date());
        emitidosCheck = GuiUtils.createCheckBox("Emitidos");
        recibidosCheck = GuiUtils.createCheckBox("Recibidos");
        emitidosCheck.setSelected(true);
        recibidosCheck.setSelected(true);
        folderField = GuiUtils.createTextField();
        // The folder is prefilled from a stored name token. trimToEmpty turns a missing value into
        // an empty field instead of null.
        folderField.setText(StringUtils.trimToEmpty(getCompanyService().findNameToken("__1111__")));

        elapsedLabel = new JLabel();
        progressScroll = new JScrollPane();
        progressScroll.getVerticalScrollBar().setUnitIncrement(6);
        // Ticks every tenth of a second; its running state is also the "export in progress" flag.
        timer = new Timer(100, this);

        // Column layout: label, fixed 120-pixel picker, label, fixed 120-pixel picker, then the
        // two checkboxes and the button, with gaps of 5, 10 and 15 between groups.
        JPanel upperPanel = new JPanel(new MigLayout("insets 0", "[]5[120!] 10 []5[120!] 15 [] 10 [] 15 []"));
        upperPanel.add(GuiUtils.createSimpleLabel("Desde"));
        upperPanel.add(fromPicker, "growx");
        upperPanel.add(GuiUtils.createSimpleLabel("Hasta"));
        upperPanel.add(toPicker, "growx");
        upperPanel.add(emitidosCheck);
        upperPanel.add(recibidosCheck);
        // The export button spans both rows of the upper grid and ends the first row.
        upperPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))), "spany 2, wrap");
        upperPanel.add(GuiUtils.createSimpleLabel("Carpeta"));
        // The folder field spans the five columns after its label on the second row.
        upperPanel.add(folderField, "span 5, growx");

        // In the outer grid the last row is fill and grow, so the progress scroll takes all
        // remaining height.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]3[fill,grow]", "[]5[]5[]3[fill,grow]"));
        panel.add(upperPanel, "span, wrap");
        panel.add(selectionLabel, "span, wrap");
        panel.add(DefaultComponentFactory.getInstance().createTitle("Progreso:"));
        panel.add(elapsedLabel, "growx, wrap");
        panel.add(progressScroll, "span, grow");
        return panel;
    }

    /**
     * Closing is refused while the elapsed timer runs, because the export is still in progress.
     */
    @Override
    public boolean confirmCanClose() {
        if (timer.isRunning()) {
            JOptionPane.showMessageDialog(getWindow(), "La exportación se está realizando", "Mensaje", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    final void openCompanySelector() {
        // While the timer runs, a click on the selection label does nothing, so the selection and
        // its label stay as they were when the export began.
        if (timer.isRunning()) {
            return;
        }
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("alias", "Alias"));
        columns.add(new DefaultPojoColumn("rfc", "RFC"));
        columns.add(new DefaultPojoColumn("nombre", "Razón Social"));
        // The dialog lists every active company with alias, RFC and name columns, whatever the
        // current selection is.
        FilterableTableDialog<EmpresaDto> dialog = new FilterableTableDialog<>(getWindow(), companies, EmpresaDto.class,
                columns.toArray(new PojoColumn[columns.size()]), true);
        dialog.setTitle("Selector de Empresas");
        dialog.setFormTitle("Selector de Empresas");
        dialog.setFormDescription("Seleccione una o varias empresas para la exportación masiva");
        dialog.buildLayout();
        dialog.setSize(700, 500);
        // The selection and label change only when the dialog is accepted.
        if (dialog.showWithoutData()) {
            selectedCompanies = dialog.getSelectedPojos();
            // Full selection is judged by count only, so choosing every company brings back the
            // default label.
            if (companies.size() == selectedCompanies.size()) {
                selectionLabel.setText("Todas las empresas seleccionadas");
            } else {
                selectionLabel.setText(selectedCompanies.size() + " empresas seleccionadas");
            }
        }
    }

    /**
     * Timer tick that shows elapsed time as HH:MM:SS:d, where d is tenths of a second.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // For an interval of 3,723,456 ms, milis is 456 / 100 = 4, seconds is 3723, minutes is 62
        // and hours is 1. After the modulo steps, seconds is 3 and minutes is 2.
        long interval = System.currentTimeMillis() - startTime;
        long milis = interval % 1000 / 100;
        long seconds = interval / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Hours is taken from the full minute count before minutes wraps, and hours itself is
        // never wrapped, so a run past a day keeps counting upward.
        seconds = seconds % 60;
        minutes = minutes % 60;
        elapsedLabel.setText(FormatUtils.TwoDigitsFormat.format(hours) + ":" + FormatUtils.TwoDigitsFormat.format(minutes)
                + ":" + FormatUtils.TwoDigitsFormat.format(seconds) + ":" + milis);
    }

    /**
     * Checks the options, lays out one progress block per company and starts the worker. Throws
     * with a user-facing message when an option is invalid.
     */
    final void startExport() {
        // The checks run in order and the first failure throws, before any confirmation, flag
        // change or layout work.
        if (selectedCompanies.size() == 0) {
            throw new RuntimeException("No hay empresas seleccionadas");
        }
        // Emitidos maps to the ingreso flag and label map and Recibidos to the egreso ones in the
        // arguments passed to the worker.
        boolean includeIngresos = emitidosCheck.isSelected();
        boolean includeEgresos = recibidosCheck.isSelected();
        if (!includeIngresos && !includeEgresos) {
            throw new RuntimeException("Seleccione al menos un tipo de CFDI");
        }
        if (fromPicker.getDate() == null || toPicker.getDate() == null) {
            throw new RuntimeException("El rango de fechas es inválido");
        }
        // The range covers whole days: from the start of the first date to the end of the last.
        Date fromDate = DateUtils.trimDate(fromPicker.getDate());
        Date toDate = DateUtils.dateEndDay(toPicker.getDate());
        // Equal dates pass, giving a range from the start to the end of that single day.
        if (DateUtils.lt(toDate, fromDate)) {
            throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
        }
        String folder = StringUtils.trimToNull(folderField.getText());
        if (folder == null) {
            throw new RuntimeException("Indique la carpeta de destino");
        }
        // isDirectory is false both for a missing path and for an existing plain file, so both get
        // the same message.
        File outputFolder = new File(folder);
        if (!outputFolder.isDirectory()) {
            throw new RuntimeException("La carpeta de destino no existe: " + folder);
        }
        // The global formats; a company with its own formats replaces them in the worker.
        String folderPattern = StringUtils.trimToEmpty(getCompanyService().findNameToken("__1112__"));
        // The name format must be non-blank, while an empty folder pattern is allowed because
        // trimToEmpty keeps it.
        String namePattern = StringUtils.trimToNull(getCompanyService().findNameToken("__1113__"));
        if (namePattern == null) {
            throw new RuntimeException("El formato global del nombre de archivo es inválido");
        }
        // Any answer other than OK, including closing the dialog, returns before the running flag
        // is touched.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Continuar con la exportación masiva?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The test and the assignment happen under the timer's monitor. A second click that
        // arrives before the worker starts the timer still finds running set and is refused.
        synchronized (timer) {
            if (timer.isRunning() || running) {
                throw new RuntimeException("El proceso de exportación se está ejecutando");
            }
            running = true;
        }

        // All three maps are keyed by company id: one status label per company, and counter pairs
        // only for the CFDI kinds that were checked.
        Map<Integer, JLabel> labels = new HashMap<>();
        Map<Integer, StatusLabelPair> ingresoLabels = new HashMap<>();
        Map<Integer, StatusLabelPair> egresoLabels = new HashMap<>();
        // The worker receives three foregrounds. The per-company status label starts with
        // inactiveForeground.
        Color inactiveForeground = new Color(0x8A0808);
        Color activeForeground = new Color(0x868A08);
        Color successForeground = new Color(0x0B610B);

        // Three columns: an 80-pixel left-aligned one for names and two centred 100-pixel ones for
        // the found and exported counters.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[80!,l] [100!,c] [100!,c]"));
        panel.add(new JLabel());
        panel.add(new JLabel("Encontrados"));
        panel.add(new JLabel("Exportados"), "wrap 10");
        for (EmpresaDto dto : selectedCompanies) {
            JLabel uiLabel = new JLabel("Pendiente ...");
            uiLabel.setFont(new Font(uiLabel.getFont().getFamily(), Font.BOLD, uiLabel.getFont().getSize()));
            uiLabel.setForeground(inactiveForeground);
            labels.put(dto.getId(), uiLabel);
            // The alias and its status label each span all three columns and end their row with no
            // gap.
            panel.add(new JLabel(dto.getAlias()), "align left, span 3, wrap 0");
            panel.add(uiLabel, "align left, span 3, wrap 0");
            if (includeIngresos) {
                StatusLabelPair pair = new StatusLabelPair(this);
                panel.add(new JLabel("Emitidos"));
                panel.add(pair.labelOne);
                // Only the last counter row of a company ends with a 15-pixel gap, so the Emitidos
                // row gets it only when no Recibidos row follows.
                panel.add(pair.labelTwo, includeEgresos ? "wrap 0" : "wrap 15");
                ingresoLabels.put(dto.getId(), pair);
            }
            if (includeEgresos) {
                StatusLabelPair pair = new StatusLabelPair(this);
                panel.add(new JLabel("Recibidos"));
                panel.add(pair.labelOne);
                panel.add(pair.labelTwo, "wrap 15");
                egresoLabels.put(dto.getId(), pair);
            }
        }
        // Setting a new viewport view discards the grid left from any earlier run.
        progressScroll.setViewportView(panel);

        // The worker receives this panel, the three label maps, the colours, both patterns, the
        // whole-day dates, the two kind flags and the folder. The thread is started without
        // waiting, so startExport returns at once.
        Thread workerThread = new Thread(new DownloadTask2(this, labels, activeForeground, folderPattern, namePattern,
                includeIngresos, ingresoLabels, fromDate, toDate, includeEgresos, egresoLabels, outputFolder, successForeground));
        workerThread.setName("ExportacionMasivaThread");
        workerThread.start();
    }

    /**
     * Defers the colour change through SwingInvoker instead of setting it directly.
     */
    final void setLabelColor(JLabel label, Color color) {
        SwingInvoker.invokeLater(new ProgressLabelColorTask(this, label, color));
    }

    /**
     * Defers the text change through SwingInvoker instead of setting it directly.
     */
    final void setLabelText(JLabel label, String text) {
        SwingInvoker.invokeLater(new ProgressLabelUpdater(this, label, text));
    }
}
