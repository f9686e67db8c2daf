/*
 * Builds the screen for bulk-downloading CFDIs from the SAT portal and launches the download for
 * the chosen companies and months. buildBody loads the active companies with monthly defaults,
 * which a saved JSON setting can override, then fills the type, authentication, year and month
 * combos and wires their listeners. startImport confirms, starts the 100 ms elapsedTimer and fires
 * "ImportStarted", which locks the period combos through propertyChange. It then splits the month
 * range into daily and monthly date ranges, orders the companies by their stored authentication
 * setting, lays out a progress grid and hands all of this to a DownloadTask on one worker thread.
 * cancelImport sets an AtomicBoolean that throwIfCancelled turns into a CofacException, and it
 * also interrupts that thread.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.Con.dialogs2.MessageDialog;
import com.belnovio.cofac.Con.addenda.attribute.CompanySelectionDialog;
import com.belnovio.cofac.Con.base.SetTextDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;

public class SatBulkImportPanel extends BaseContentPanel implements ActionListener, PropertyChangeListener {
    /**
     * Property name used both to register listeners (this panel and ImportAction) and to fire an
     * import's start event (false to true) and stop event (true to false).
     */
    private final String importStartedKey = "ImportStarted";

    JComboBox serviceCombo;
    JComboBox typeCombo;
    JComboBox authCombo;
    JComboBox yearCombo;
    JComboBox startMonthCombo;
    JComboBox endMonthCombo;
    JLabel statusLabel;
    JTextField receptorRfcField;
    JComboBox receptorComplementCombo;
    JTextField emisorRfcField;
    JComboBox emisorComplementCombo;
    JLabel elapsedLabel;
    JScrollPane progressScroll;
    /**
     * Thread running the DownloadTask of the latest import; it is replaced on each start and
     * interrupted by cancelImport.
     */
    Thread workerThread;
    /**
     * Ticks into actionPerformed; its running state is also what ImportAction, confirmCanClose and
     * startImport treat as an import in progress.
     */
    Timer elapsedTimer;
    /**
     * Wall-clock millis at import start, from which actionPerformed derives the elapsed time.
     */
    long startTime;
    /**
     * Error lines per CFDI direction read by showErrors; null and empty both mean that side had no
     * errors.
     */
    List<String> emitidosErrors;
    List<String> recibidosErrors;
    JFileChooser fileChooser;
    /**
     * All active companies loaded by buildBody; selectedCompanies starts as this same list and is
     * replaced only when the selector dialog is accepted.
     */
    List<EmpresaDescargaMasivaDtoSupport> companies;
    List<EmpresaDescargaMasivaDtoSupport> selectedCompanies;
    JLabel selectionLabel;
    MessageDialog currentTask;
    // Signals cancellation between threads.
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);

    @Override
    public String getTitle() {
        return "Global » Descarga del SAT (Hasta 2 mil diarios)";
    }

    @Override
    public String getDescription() {
        return "Realizar descarga masiva de CFDI's conectándose al 'Portal o Página web del SAT'. Puede realizarse con FIEL o Contraseña. Está limitado a 2 mil CFDI's diarios por RFC";
    }

    @Override
    protected JComponent buildBody() {
        companies = new ArrayList<>();

        List<EmpresaDto> dtos = getGlobalService().listEmpresasActivas();
        EmpresaDescargaMasivaDtoSupport dto;
        // Each active company gets a support DTO with "Mensual" as both emission and reception
        // frequency, which loadSavedFrequencies may later override.
        for (EmpresaDto empresa : dtos) {
            dto = new EmpresaDescargaMasivaDtoSupport();

            dto.setId(empresa.getId());
            dto.setAlias(empresa.getAlias());
            dto.setRfc(empresa.getRfc());

            dto.setNombre(empresa.getNombre());
            dto.setEmision("Mensual");
            dto.setRecepcion("Mensual");

            companies.add(dto);
        }

        // Same list instance, so until the selector is used every active company is selected,
        // matching the label text below.
        selectedCompanies = companies;
        selectionLabel = GuiUtils.createBoldLabel("Todas las empresas seleccionadas");

        // Must run after companies is filled, since it only updates entries already in that list.
        loadSavedFrequencies();

        serviceCombo = GuiUtils.createAutocompletionComboBox();
        typeCombo = GuiUtils.createAutocompletionComboBox();
        authCombo = GuiUtils.createAutocompletionComboBox();
        yearCombo = GuiUtils.createAutocompletionComboBox();
        startMonthCombo = GuiUtils.createAutocompletionComboBox();
        endMonthCombo = GuiUtils.createAutocompletionComboBox();

        receptorRfcField = GuiUtils.createTextField();
        receptorComplementCombo = GuiUtils.createAutocompletionComboBox();

        emisorRfcField = GuiUtils.createTextField();
        emisorComplementCombo = GuiUtils.createAutocompletionComboBox();

        statusLabel = GuiUtils.createBoldLabel("Sin Errores");
        elapsedLabel = new JLabel();

        progressScroll = new JScrollPane();
        progressScroll.setSize(100, 50);
        progressScroll.getVerticalScrollBar().setUnitIncrement(6);

        // The panel itself is the listener, so each tick calls actionPerformed to refresh the
        // elapsed-time label.
        elapsedTimer = new Timer(100, this);// Dispara cada décima de segundo

        serviceCombo.addItem("Servicio 4.0");
        serviceCombo.setSelectedIndex(0);

        if (getSession().getLicense().isPdv() || getSession().getLicense().isContabilidad()) {
            typeCombo.addItem("TODO");
            typeCombo.addItem("Emitidos");
            typeCombo.addItem("Recibidos");
        } else
            typeCombo.addItem("Emitidos");
        typeCombo.setSelectedIndex(0);

        authCombo.addItem("Primero FIEL luego Contraseña");
        authCombo.addItem("Primero Contraseña luego FIEL");
        authCombo.addItem("Solo FIEL");
        authCombo.addItem("Solo Contraseña");
        authCombo.addItem("Aleatorio");
        authCombo.setSelectedIndex(0);

        ComplementFilter.initializeComboBox(receptorComplementCombo);
        ComplementFilter.initializeComboBox(emisorComplementCombo);

        YearMonth actual = YearMonth.now();
        // Years run from the current one down to 2014, newest first, added as boxed Integers,
        // which is why startImport reads the selection through Number.
        for (int i = actual.getYear(); i >= 2014; i--)
            yearCombo.addItem(i);
        yearCombo.setSelectedItem(actual.getYear());

        CatalogConstants.fillMonthComboFixed(startMonthCombo);
        // Selects the current month by zero-based position; populateEndMonths and startImport then
        // read the item's NamedObject id.
        startMonthCombo.setSelectedIndex(actual.getMonthValue() - 1);

        JPanel upperPanel = new JPanel(new MigLayout("insets 0", "[90lp] 15 []5[100lp] 10 []5[100lp] 10 []5[100lp] 15 [] 15 []"));
        upperPanel.add(GuiUtils.createSimpleLabel("Conectar a"), "al c");
        upperPanel.add(GuiUtils.createSimpleLabel("Importar CFDI's"));
        upperPanel.add(typeCombo, "growx");
        upperPanel.add(GuiUtils.createSimpleLabel("Año"));
        upperPanel.add(yearCombo, "growx");
        upperPanel.add(GuiUtils.createSimpleLabel("Mes Desde"));
        upperPanel.add(startMonthCombo, "growx");
        upperPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAction(this))), "spany 2");
        upperPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelImportAction(this))), "spany 2, wrap");
        upperPanel.add(serviceCombo, "growx");
        upperPanel.add(GuiUtils.createSimpleLabel("Descargar como"));
        upperPanel.add(authCombo, "span 3, growx");
        upperPanel.add(GuiUtils.createSimpleLabel("Mes Hasta"));
        upperPanel.add(endMonthCombo, "growx");

        JPanel filtersPanel = new JPanel(new MigLayout("insets 0", "[]3[100!]10[]3[]"));
        filtersPanel.add(GuiUtils.createSimpleLabel("RFC Receptor (Emitidos)"));
        filtersPanel.add(receptorRfcField, "growx");
        filtersPanel.add(GuiUtils.createSimpleLabel("Complemento"));
        filtersPanel.add(receptorComplementCombo, "growx, wrap");
        filtersPanel.add(GuiUtils.createSimpleLabel("RFC Emisor (Recibidos)"));
        filtersPanel.add(emisorRfcField, "growx");
        filtersPanel.add(GuiUtils.createSimpleLabel("Complemento"));
        filtersPanel.add(emisorComplementCombo, "growx");

        JPanel panel = new JPanel(new MigLayout("insets 0", "[]3[fill,grow]", "[]3[]5[]5[]3[]3[fill,grow]"));
        panel.add(upperPanel, "span, wrap"); // Componentes de selección de periodos y tipo de información
        panel.add(filtersPanel, "span, wrap"); // Componentes de filtros de información
        panel.add(selectionLabel, "span, wrap"); // Etiqueta de empresas elegidas
        panel.add(DefaultComponentFactory.getInstance().createTitle("Progreso:"));
        panel.add(elapsedLabel, "growx, wrap"); // Indicador de tiempo
        panel.add(progressScroll, "span, grow"); // Panel de progreso

        // Only the SELECTED half of an item change is handled, so the filters update once per type
        // switch and not again on the deselection event.
        typeCombo.addItemListener((ItemEvent event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                updateFieldStates();
            }
        });

        startMonthCombo.addItemListener(new ComboSelectionListener(this));

        statusLabel.addMouseListener(new ClickListener(this));

        selectionLabel.addMouseListener(new PanelClickAdapter(this));
        selectionLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The panel listens to its own start and stop events so that propertyChange can lock and
        // unlock the period combos.
        addListener(importStartedKey, this);
        // Called last because the end-month list is derived from the start month selected above.
        populateEndMonths();

        return panel;
    }

    /**
     * Reads the "__1003__" name token as a JSON object keyed by company id, each value holding
     * "emi" and "rec" strings. For example {"7":{"emi":"Mensual","rec":"Mensual"}} changes only
     * the company with id 7, and companies without a key keep their defaults. Any JSONException,
     * including a missing "emi" or "rec", ends the loop silently, so companies already visited
     * keep their new values and the rest keep "Mensual".
     */
    private void loadSavedFrequencies() {
        String value = StringUtils.trimToNull(getGlobalService().findNameToken("__1003__"));
        // Sin configuración guardada se conservan los valores por defecto
        if (value == null)
            return;
        try {
            JSONObject json = new JSONObject(value);

            EmpresaDescargaMasivaDtoSupport dto;
            JSONObject obj;
            String key;
            for (EmpresaDescargaMasivaDtoSupport valor : companies) {
                key = Integer.toString(valor.getId());
                if (!json.has(key))
                    continue;

                dto = valor;
                obj = json.getJSONObject(key);

                dto.setEmision(obj.getString("emi"));
                dto.setRecepcion(obj.getString("rec"));
            }
        } catch (JSONException ignore) {
        }
    }

    private void updateFieldStates() {
        String value = (String) typeCombo.getSelectedItem();
        boolean matchTodo = "TODO".equals(value);
        boolean isEmitido = matchTodo || "Emitidos".equals(value);
        boolean isRecibido = matchTodo || "Recibidos".equals(value);

        receptorRfcField.setEditable(isEmitido);
        receptorComplementCombo.setEnabled(isEmitido);
        emisorRfcField.setEditable(isRecibido);
        emisorComplementCombo.setEnabled(isRecibido);
    }

    /**
     * Refills the end-month combo with months from the selected start id through 11, so the range
     * cannot end before it starts. A start id of 9 gives three items (9, 10 and 11), and the
     * first, equal to the start, is selected. The ids are zero-based months, matching their later
     * use as Calendar.MONTH.
     */
    final void populateEndMonths() {
        endMonthCombo.removeAllItems();

        int startIndex = ((NamedObject) startMonthCombo.getSelectedItem()).getId();
        while (startIndex <= 11) {
            endMonthCombo.addItem(new NamedObject(startIndex, CatalogConstants.monthNameByIndex(startIndex)));
            ++startIndex;
        }

        endMonthCombo.setSelectedIndex(0);
    }

    private void setCancelRequested(boolean value) {
        cancelRequested.set(value);
    }

    /**
     * Lets code polling the shared flag abort with a CofacException once cancelImport has set it;
     * startImport clears the flag before each run.
     */
    final void throwIfCancelled() {
        if (cancelRequested.get()) {
            throw new CofacException();
        }
    }

    /**
     * Refuses to close the panel while the elapsed timer runs, that is, while an import is active.
     */
    @Override
    public boolean confirmCanClose() {
        if (elapsedTimer.isRunning()) {
            JOptionPane.showMessageDialog(getParentWindow(), "La descarga se está realizando", "Mensaje", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value is true on the start event and false on the stop events; only the service,
        // type, year and month combos are toggled.
        boolean runningImport = (Boolean) evt.getNewValue();

        serviceCombo.setEnabled(!runningImport);
        typeCombo.setEnabled(!runningImport);
        yearCombo.setEnabled(!runningImport);
        startMonthCombo.setEnabled(!runningImport);
        endMonthCombo.setEnabled(!runningImport);
    }

    /**
     * Builds a single text with an emitted section and a received section, each written only when
     * its list has entries, and shows it in a non-wrapping dialog. offset and threshold hold the
     * two counts for the header; 2 emitted errors and no received ones give "2 errores en emitidos
     * y 0 errores en recibidos".
     */
    final void showErrors() {
        if ((emitidosErrors == null || emitidosErrors.size() == 0)
                && (recibidosErrors == null || recibidosErrors.size() == 0))
            return;

        int offset;
        int threshold;
        String ending = System.getProperty("line.separator");
        StringBuilder message = new StringBuilder();

        threshold = offset = 0;

        if (emitidosErrors != null && emitidosErrors.size() > 0) {
            offset = emitidosErrors.size();
            message.append("ERRORES DE CFDI'S EMITIDOS");
            message.append(ending);
            for (String error : emitidosErrors) {
                message.append(error);
                message.append(ending);
            }
        }

        if (recibidosErrors != null && recibidosErrors.size() > 0) {
            threshold = recibidosErrors.size();
            // The two blank separator lines are added only when the emitted section was written
            // first.
            if (message.length() > 0) {
                message.append(ending);
                message.append(ending);
            }
            message.append("ERRORES DE CFDI'S RECIBIDOS");
            message.append(ending);
            for (String error : recibidosErrors) {
                message.append(error);
                message.append(ending);
            }
        }

        SetTextDialog dialog = new SetTextDialog(getParentWindow());

        dialog.setTitle("Errores");
        dialog.setFormTitle("Errores ocurridos en la importación masiva");
        dialog.setHeaderDescription(offset + " errores en emitidos y "
                + threshold + " errores en recibidos");
        dialog.buildLayout();

        dialog.disableLineWrap();
        dialog.setText(message.toString());

        dialog.setSize(800, 500);
        dialog.showDialog();
    }

    /**
     * Opens the selector over the full company list; the selection is replaced only when reset()
     * returns true, and the label reports all companies whenever the chosen count equals the total
     * count.
     */
    final void openCompanySelector() {
        CompanySelectionDialog dialog = new CompanySelectionDialog(getParentWindow(), getGlobalService(), companies);

        dialog.setTitle("Selector de Empresas");
        dialog.setFormTitle("Selector de Empresas");
        dialog.setHeaderDescription("Seleccione una o varias empresas para la descarga masiva");
        dialog.buildLayout();

        dialog.setSize(700, 500);

        if (dialog.reset()) {
            selectedCompanies = dialog.getSelectedCompanies();
            if (companies.size() == selectedCompanies.size()) {
                selectionLabel.setText("Todas las empresas seleccionadas");
            } else {
                selectionLabel.setText(selectedCompanies.size() + " empresas seleccionadas");
            }
        }
    }


    /**
     * On each timer tick, splits the elapsed milliseconds into hours, minutes, seconds and the
     * tenths digit. For 3,725,300 ms the tenths digit is 300 / 100 = 3, seconds are 3725 % 60 = 5,
     * minutes are 62 % 60 = 2 and hours are 1, giving 01:02:05:3, with the first three parts
     * passed through TwoDigitsFormat.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        long interval = System.currentTimeMillis() - startTime;

        long milis = interval % 1000 / 100;
        long seconds = interval / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 60;

        StringBuilder message = new StringBuilder();
        message.append(FormatUtils.TwoDigitsFormat.format(hours));
        message.append(":");
        message.append(FormatUtils.TwoDigitsFormat.format(minutes));
        message.append(":");
        message.append(FormatUtils.TwoDigitsFormat.format(seconds));
        message.append(":");
        message.append(milis);

        elapsedLabel.setText(message.toString());
    }

    /**
     * Prepares the whole run on the calling thread and returns once the worker thread has started;
     * its two explicit failure paths after the timer starts stop the timer and fire the stop event
     * before throwing, so the panel is not left locked.
     */
    final void startImport() {
        // Fails before asking for confirmation when the selector left no company chosen.
        if (selectedCompanies.size() == 0)
            throw new RuntimeException("No hay empresas seleccionadas");

        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Continuar con la importación masiva?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
            return;

        // The check-and-start runs under the timer's lock so that two overlapping calls cannot
        // both pass the isRunning test; the second one throws instead.
        synchronized (elapsedTimer) {
            if (elapsedTimer.isRunning())
                throw new RuntimeException("El proceso de importación se está ejecutando");

            startTime = System.currentTimeMillis();
            scheduleLabelText(elapsedLabel, "00:00.0");
            elapsedTimer.start();

            // The start event locks the period combos through propertyChange, and clearing the
            // cancel flag keeps an earlier cancellation from aborting this run.
            fireBooleanChange(importStartedKey, false, true);

            setCancelRequested(false);
            currentTask = null;
        }

        // Obtener datos de interfaz
        String typeString = typeCombo.getSelectedItem().toString();
        String authString = authCombo.getSelectedItem().toString();

        int year = ((Number) yearCombo.getSelectedItem()).intValue();
        int startMonth = ((NamedObject) startMonthCombo.getSelectedItem()).getId();
        int endMonth = ((NamedObject) endMonthCombo.getSelectedItem()).getId();

        // Set to midnight on the first day of the start month in the chosen year; the loops below
        // advance this same instance day by day.
        Calendar calendar = DateUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, startMonth);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        int ultimoDia;

        String mesString;
        List<DateRangeFilter> fechasDia;

        List<DateRangeFilter> fechas = new ArrayList<>();
        List<DateRangeFilter> mesesSolicitados = new ArrayList<>();

        // Generar fechas
        for (int mes = startMonth; mes <= endMonth; ++mes) {
            // Prepara fecha
            mesString = CatalogConstants.monthNameByIndex(mes);

            // Obtenemos el útlimo día del mes
            ultimoDia = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Generamos arreglo de días y avanzamos con intervalos de un día
            fechasDia = new ArrayList<>();
            // Each day spans 00:00:00.000 to 23:59:59.999: the loop adds one day, steps back 1 ms
            // for the end, then adds the millisecond back so the calendar sits on the next
            // midnight. After a month's last day the calendar is on the first of the next month,
            // so the next getActualMaximum reads that month. February 2024 yields 29 days and a
            // monthly range from the 1st at 00:00:00.000 to the 29th at 23:59:59.999.
            for (int dia = 1; dia <= ultimoDia; ++dia) {
                DateRangeFilter fecha = new DateRangeFilter(mesString, dia);

                fecha.startDate = calendar.getTime();

                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                fecha.endDate = calendar.getTime();

                fechasDia.add(fecha);

                calendar.add(Calendar.MILLISECOND, 1);
            }

            // Generar fecha de solicitud mensual
            DateRangeFilter solicitud = new DateRangeFilter(mesString);

            // Establecer inicio mensual
            solicitud.startDate = fechasDia.get(0).startDate;
            // Establecer final mensual
            solicitud.endDate = fechasDia.get(fechasDia.size() - 1).endDate;

            // Almacenar
            mesesSolicitados.add(solicitud);
            // fechas collects every day of the whole range in order, while mesesSolicitados holds
            // one range per month.
            fechas.addAll(fechasDia);
        }

        Map<Integer, JLabel> labels = new HashMap<>();
        Map<Integer, StatusLabelGroup> labels_emisores = new HashMap<>();
        Map<Integer, StatusLabelGroup> labels_receptores = new HashMap<>();

        // Eight columns: one for the company or direction caption, then seven count columns whose
        // headers follow; the first header cell is left empty.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[50!,l] [80!,c] [80!,c] [80!,c] [80!,c] [80!,c] [80!,c] [80!,c]"));
        panel.add(new JLabel());

        panel.add(new JLabel("Actuales"));
        panel.add(new JLabel("Encontrados"));
        panel.add(new JLabel("Por Descargar"));
        panel.add(new JLabel("Descargados"));
        panel.add(new JLabel("Nuevos"));
        panel.add(new JLabel("Con Error"));
        panel.add(new JLabel("Actualizados"), "wrap 10"); // Skip de 10 identado

        boolean isEmisores;
        isEmisores = "Emitidos".equals(typeString) || "TODO".equals(typeString);

        boolean isReceptores;
        isReceptores = "Recibidos".equals(typeString) || "TODO".equals(typeString);

        Color inactiveForeground = new Color(0x8A0808);
        Color activeForeground = new Color(0x868A08);
        Color successForeground = new Color(0x0B610B);

        StatusLabelGroup group;
        List<EmpresaDescargaMasivaDtoSupport> threadCompanies = new ArrayList<>();

        // Except with "Aleatorio", each selected company is checked against its own "__045__"
        // catalog value, read while that company's context is selected. A missing value or
        // "Ignorar" skips the company, "Con Fiel" puts it in the FIEL list, and any other value
        // puts it in the password list. The finally block restores the previous company context
        // even when the lookup fails.
        if (!"Aleatorio".equals(authString)) {
            CatalogoDao dao = getCatalogoDao();

            List<EmpresaDescargaMasivaDtoSupport> conFiel = new ArrayList<>();
            List<EmpresaDescargaMasivaDtoSupport> conContraseña = new ArrayList<>();

            for (EmpresaDescargaMasivaDtoSupport dto : selectedCompanies) {
                try {
                    getEmpresaContext().selectEmpresa(dto.getId());
                    String value = StringUtils.trimToNull(dao.nombrePorClave("__045__"));
                    if (value == null || "Ignorar".equals(value))
                        continue;

                    if ("Con Fiel".equals(value)) {
                        conFiel.add(dto);
                    } else {
                        conContraseña.add(dto);
                    }
                } catch (RuntimeException e) {
                    // A lookup failure stops the timer and fires the stop event before rethrowing,
                    // so the period combos are unlocked again.
                    elapsedTimer.stop();
                    fireBooleanChange(importStartedKey, true, false);
                    throw e;
                } finally {
                    getEmpresaContext().restoreEmpresaId();
                }
            }

            // Each list is sorted by the DTOs' natural ordering, then the lists are concatenated
            // in the order the authentication choice asks for.
            Collections.sort(conFiel);
            Collections.sort(conContraseña);

            if ("Primero FIEL luego Contraseña".equals(authString)) {
                threadCompanies.addAll(conFiel);
                threadCompanies.addAll(conContraseña);
            } else if ("Primero Contraseña luego FIEL".equals(authString)) {
                threadCompanies.addAll(conContraseña);
                threadCompanies.addAll(conFiel);
            } else if ("Solo FIEL".equals(authString)) {
                threadCompanies.addAll(conFiel);
            } else {// Solo contraseña
                threadCompanies.addAll(conContraseña);
            }
        } else {
            // "Aleatorio" takes the selection as it is, without reading or filtering by the
            // setting.
            threadCompanies.addAll(selectedCompanies);
        }

        // Reached when every company was skipped or none matched the chosen method; the timer is
        // stopped and the combos unlocked before the exception.
        if (threadCompanies.size() == 0) {
            elapsedTimer.stop();
            fireBooleanChange(importStartedKey, true, false);

            throw new RuntimeException("No existen empresas con los criterios proporcionados");
        }

        JLabel uiLabel;
        // For each company: a bold "Pendiente ..." label in the inactive colour, stored in labels
        // by company id, then the alias and status rows and one counter row per enabled direction;
        // a 15 gap after the last counter row separates companies.
        for (EmpresaDescargaMasivaDtoSupport dto : threadCompanies) {
            uiLabel = new JLabel("Pendiente ...");
            uiLabel.setFont(new Font(uiLabel.getFont().getFamily(), Font.BOLD, uiLabel.getFont().getSize()));
            uiLabel.setForeground(inactiveForeground);

            labels.put(dto.getId(), uiLabel);

            panel.add(new JLabel(dto.getAlias()), "align left, span 6, wrap 0");
            panel.add(uiLabel, "align left, span 6, wrap 0");

            if (isEmisores) {
                group = new StatusLabelGroup(this);

                panel.add(new JLabel("Emitidos"));
                panel.add(group.statusLabel1);
                panel.add(group.statusLabel2);
                panel.add(group.statusLabel3);
                panel.add(group.statusLabel4);
                panel.add(group.statusLabel5);
                panel.add(group.statusLabel6);
                // When both directions are shown, the 15 gap goes after the received row instead
                // of this one.
                panel.add(group.statusLabel7, (isReceptores ? "wrap 0" : "wrap 15")); // Skip de 15

                labels_emisores.put(dto.getId(), group);
            }

            if (isReceptores) {
                group = new StatusLabelGroup(this);

                panel.add(new JLabel("Recibidos"));
                panel.add(group.statusLabel1);
                panel.add(group.statusLabel2);
                panel.add(group.statusLabel3);
                panel.add(group.statusLabel4);
                panel.add(group.statusLabel5);
                panel.add(group.statusLabel6);
                panel.add(group.statusLabel7, "wrap 15"); // Skip de 15

                labels_receptores.put(dto.getId(), group);
            }
        }

        // Resets the shared status label for the new run.
        statusLabel.setForeground(Color.black);
        statusLabel.setText("Sin Errores");

        // Replaces any earlier run's progress grid with the new one.
        progressScroll.setViewportView(panel);

        // Un solo hilo para la ejecución de varios
        workerThread = new Thread(new DownloadTask(this, threadCompanies, labels, activeForeground, isEmisores, labels_emisores,
                mesesSolicitados, isReceptores, labels_receptores, fechas, successForeground));
        // startImport returns once the thread starts; from here the timer keeps running and the
        // combos stay locked.
        workerThread.setName("ImportacionMasivaSatPaginaThread");
        workerThread.start();
    }

    /**
     * Queues the colour change as a LabelColorTask through SwingInvoker.invokeLater rather than
     * setting it on the caller's thread.
     */
    void scheduleLabelColor(JLabel label, Color color) {
        SwingInvoker.invokeLater(new LabelColorTask(this, label, color));
    }

    /**
     * Same as scheduleLabelColor but for text, through LabelTextUpdater; startImport uses it to
     * reset the elapsed label.
     */
    void scheduleLabelText(JLabel label, String text) {
        SwingInvoker.invokeLater(new LabelTextUpdater(this, label, text));
    }

    /**
     * Sets the cancel flag first so that throwIfCancelled fails from then on, waits on
     * ShowCancelMessageTask through invokeAndWait, and only then interrupts the worker, which ends
     * any interruptible sleep or wait it is blocked in.
     */
    final void cancelImport() {
        setCancelRequested(true);
        SwingInvoker.invokeAndWait(new ShowCancelMessageTask(this));
        workerThread.interrupt();
    }
}
