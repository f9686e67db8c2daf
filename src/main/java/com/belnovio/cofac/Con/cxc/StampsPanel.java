/*
 * Shows stamp-package availability and a year-by-month consumption grid, and hosts the actions
 * that register a package or refresh the data. createComponent builds every widget and grid cell
 * once, with each cell showing "0". reloadHistory, reached through refresh or a plain refresh
 * click, fetches packages and consumptions in one service call and rewrites the combo, the three
 * counters and every cell. registerPackage asks for a code and runs the registration on a separate
 * thread that reports into a shared progress dialog. A refresh click while holding Ctrl and Alt
 * goes instead through a password check to the manual PCID path. createComponent must run before
 * reloadHistory, because reloadHistory writes into the fields that createComponent creates.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.Con.addenda.attribute.PasswordDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.LicenseDialog;
import com.belnovio.cofac.dto.global.support.ConsumoDtoSupport;
import com.belnovio.cofac.dto.global.support.PaqueteDtoSupport;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.time.Month;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 *     Panel para la administración de los Paqutes de Timbres.
 * </p>
 */
public class StampsPanel extends AbstractController {

    JComboBox packageCombo;
    JTextField purchasedField;
    JTextField consumedField;
    JTextField availableField;
    /**
     * Cells are keyed first by year, from 2014 through PayrollReport.currentYear, or by 0 for the
     * totals row. They are keyed second by month number 1 to 12, or by 13 for the row total. For
     * example, get(2015).get(3) is March 2015 and get(0).get(13) is the grand total.
     */
    Map<Integer, Map<Integer, JTextField>> monthlyFields;
    /**
     * This dialog is created on the first registerPackage call and then reused, so its title and
     * form title are set only once.
     */
    LicenseDialog registerDialog;
    /**
     * This dialog is also created lazily and reused. Its titles and description are reset on every
     * registration, and the same instance is handed to each registration task.
     */
    TextAreaDialog progressDialog;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected JComponent createComponent() {
        packageCombo = GuiUtils.createComboBox();
        purchasedField = GuiUtils.createTextField();
        consumedField = GuiUtils.createTextField();
        availableField = GuiUtils.createTextField();

        // The map is filled below with one row per year plus the totals row under key 0, which
        // lets reloadHistory reach every cell.
        monthlyFields = new HashMap<Integer, Map<Integer, JTextField>>();
        purchasedField.setHorizontalAlignment(JTextField.RIGHT);
        consumedField.setHorizontalAlignment(JTextField.RIGHT);
        availableField.setHorizontalAlignment(JTextField.RIGHT);

        // The same 2014 to currentYear range drives the creation loop, the layout loop and
        // reloadHistory. All three must agree, or a lookup by year finds no row.
        int from = 2014;
        int until = PayrollReport.currentYear;
        for (int year = from; year <= until; year++) {
            Map<Integer, JTextField> yearCells = new HashMap<Integer, JTextField>();
            // Month.getValue() yields 1 for JANUARY through 12 for DECEMBER, and those numbers
            // become the cell keys.
            for (Month month : Month.values()) {
                yearCells.put(month.getValue(), createMonthField(false, null));
            }
            // Key 13 holds the year's total, drawn in bold.
            yearCells.put(13, createMonthField(true, null));
            monthlyFields.put(year, yearCells);
        }
        // In the totals row, each month cell will hold that month's sum across all years, in bold.
        Map<Integer, JTextField> totalCells = new HashMap<Integer, JTextField>();
        for (Month month : Month.values()) {
            totalCells.put(month.getValue(), createMonthField(true, null));
        }
        // The grand-total cell is bold and blue.
        totalCells.put(13, createMonthField(true, Color.blue));
        // Key 0 cannot clash with a real year, because year rows start at 2014.
        monthlyFields.put(0, totalCells);


        // The form has fifteen columns. These are a 40-pixel year-label column, twelve 60-pixel
        // month columns, a 60-pixel totals column after a 5-pixel gap, and a growing filler that
        // absorbs any extra width.
        JPanel form = new JPanel(new MigLayout("insets 10", "[40!]4 [60!]4[60!]4[60!]4[60!]4[60!]4[60!]4[60!]4[60!]4[60!]4[60!]4[60!]4[60!] 5[60!] 0 [fill,grow]"));
        form.add(DefaultComponentFactory.getInstance().createSeparator("Disponibilidad de Timbres"), "span, grow, wrap");
        // The first two rows pair each action button, spanning three columns, with the package
        // combo and the three read-only counters, each counter spanning two columns.
        form.add(GuiUtils.createButton(new AddStampPackageAction(this)), "span 3, growx");
        form.add(GuiUtils.createSimpleLabel("Paquetes Adquiridos"), "skip 1, span 3, growx");
        form.add(GuiUtils.createSimpleLabel("Comprados"), "span 2, growx");
        form.add(GuiUtils.createSimpleLabel("Utilizados"), "span 2, growx");
        form.add(GuiUtils.createSimpleLabel("Disponibles"), "span 2, growx, wrap");
        form.add(GuiUtils.createButton(new RefreshHistoryAction(this)), "span 3, growx");
        form.add(packageCombo, "skip 1, span 3, growx");
        form.add(GuiUtils.setReadOnly(purchasedField), "span 2, growx");
        form.add(GuiUtils.setReadOnly(consumedField), "span 2, growx");
        // The constraint wrap 20 adds a 20-pixel gap before the history section.
        form.add(GuiUtils.setReadOnly(availableField), "span 2, growx, wrap 20");
        form.add(DefaultComponentFactory.getInstance().createSeparator("Historial de Consumo de Timbres"), "span, grow, wrap");

        // The constraint skip 1 leaves the year-label column empty, so each month name sits above
        // its own column.
        form.add(GuiUtils.createSimpleLabel("Enero"), "skip 1, al c");
        form.add(GuiUtils.createSimpleLabel("Febrero"), "al c");
        form.add(GuiUtils.createSimpleLabel("Marzo"), "al c");
        form.add(GuiUtils.createSimpleLabel("Abril"), "al c");
        form.add(GuiUtils.createSimpleLabel("Mayo"), "al c");
        form.add(GuiUtils.createSimpleLabel("Junio"), "al c");
        form.add(GuiUtils.createSimpleLabel("Julio"), "al c");
        form.add(GuiUtils.createSimpleLabel("Agosto"), "al c");
        form.add(GuiUtils.createSimpleLabel("Septiembre"), "al c");
        form.add(GuiUtils.createSimpleLabel("Octubre"), "al c");
        form.add(GuiUtils.createSimpleLabel("Noviembre"), "al c");
        form.add(GuiUtils.createSimpleLabel("Diciembre"), "al c");
        form.add(DefaultComponentFactory.getInstance().createTitle("Totales"), "al c, wrap");
        // Section rows
        for (int year = from; year <= until; year++) {
            // Rows are added in year order, oldest first. Each row is the year label, twelve month
            // cells and the bold total, matching the fifteen-column layout.
            Map<Integer, JTextField> yearCells = monthlyFields.get(year);
            form.add(GuiUtils.createSimpleLabel(Integer.toString(year)));
            for (Month month : Month.values()) {
                form.add(yearCells.get(month.getValue()), "growx");
            }
            form.add(yearCells.get(13), "growx, wrap");
        }
        // The totals row closes the grid and uses the same columns.
        Map<Integer, JTextField> sumCells = monthlyFields.get(0);
        form.add(DefaultComponentFactory.getInstance().createTitle("Totales"));
        for (Month month : Month.values()) {
            form.add(sumCells.get(month.getValue()), "growx");
        }
        form.add(sumCells.get(13), "growx, wrap");

        // The form is returned inside a scroll pane, so rows stay reachable when they exceed the
        // visible height.
        return SwingHelper.createScrollPaneDefault(form);
    }

    /**
     * Builds a read-only, right-aligned cell that shows "0". When highlight is true, the cell
     * switches to the bold form of its current font at the same size, and a non-null foreground
     * recolors the text.
     */
    private JTextField createMonthField(boolean highlight, Color foreground) {
        JTextField field = GuiUtils.createTextField();
        field.setEditable(false);
        field.setHorizontalAlignment(JTextField.RIGHT);
        field.setText("0");
        if (highlight) {
            final Font font = field.getFont();
            final Font highlightFont = new Font(font.getName(), Font.BOLD, font.getSize());
            field.setFont(highlightFont);
        }
        if (foreground != null) {
            field.setForeground(foreground);
        }
        return field;
    }


    @Override
    public void refresh() {
        // Each refresh of the controller fetches the history again from the service.
        reloadHistory();
    }


    /**
     * Solicita la contraseña de soporte y la compara con la clave esperada.
     */
    private boolean getPropertySupport() {
        PasswordDialog passwordDialog = new PasswordDialog(getWindow());
        // If showDialog3 returns false, the check fails without any password comparison.
        if (!passwordDialog.showDialog3()) {
            return false;
        }
        final char[] auxiliar = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
        final String expected = new String(auxiliar);
        return expected.equals(passwordDialog.getPassword());
    }

    /**
     * Obtiene manualmente la identificación del equipo, previa verificación de la contraseña.
     *
     * @param force Si es verdadero y no hubo error, se reinicia el PCID.
     */
    private void runManualPcid(boolean force) {
        // Nothing is read or reported unless the support password check passes.
        if (!getPropertySupport()) {
            return;
        }
        Object pcid = null;
        String exceptionMessage = null;
        boolean throwException = false;

        // The machine info text is what gets sent to reportPcidError. If reading it throws, the error
        // message is sent instead, and the forced reset is skipped.
        try {
            exceptionMessage = SystemIdentifiers.getPcId();
        } catch (Exception exception) {
            exceptionMessage = CatalogConstants.errorMessage(exception);
            throwException = true;
        }
        // Reset happens only when forced and the machine info was read without error. Errors from
        // the PCID update are swallowed and the confirmation still appears.
        if (force && !throwException) {
            try {
                // The result of this call is not used.
                getAppService().isActive();
            } catch (Exception exception) {
                // Ignorar cualquier error ...
            }
        } else {
            try {
                // This branch runs when the run is not forced or when reading the machine info
                // failed. The prefix marks the report as a manual request, followed by either the
                // text read above or the error message.
                getAppService().reportPcidError("Obtención Manual de PCID: " + exceptionMessage);
            } catch (Exception exception) {
                // Unlike the forced branch, a failure here is rethrown wrapped in a
                // RuntimeException, so the confirmation dialog below is not shown.
                throw new RuntimeException(exception);
            }
        }
        // The confirmation appears only when neither branch threw.
        JOptionPane.showMessageDialog(getWindow(), "Realizado", "Confirmación", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Asks for a package code and starts the registration on a background thread. The event
     * argument is not read.
     */
    void registerPackage(final ActionEvent event) {
        if (registerDialog == null) {
            registerDialog = new LicenseDialog(getWindow());
            registerDialog.setTitle("Registrar Paquete");
            registerDialog.setFormTitle("Capturar Código de Paquete");
        }

        // When askCode returns false, the method ends before any progress dialog or thread is
        // touched.
        if (!registerDialog.askCode()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
        }
        // Titles and description are set on every call, because the one dialog instance is shared
        // by all registrations.
        progressDialog.setTitle("Registrar Paquete");
        progressDialog.setFormTitle("Registrar Paquete");
        progressDialog.setFormDescription("Proceso para registrar un paquete de timbres ...");
        final TextAreaDialog syncDialog = progressDialog;
        // The code is read here, before the thread starts, so the task receives the value entered
        // in this call.
        final String code = registerDialog.getCode();
        // The task receives this panel, the dialog and the code, and the thread carries a fixed
        // name.
        final Thread thread = new Thread(new PackageRegistrationTask(this, syncDialog, code));
        thread.setName("RegisterPackageThread");
        thread.start();
        // The dialog is reset and shown only after the thread has been started.
        syncDialog.resetAndShow();
    }

    /**
     * Con CTRL+ALT se ejecuta la obtención manual del PCID (SHIFT la fuerza);
     * en otro caso se recarga el historial.
     *
     * @param event El evento de acción.
     */
    void handleRefreshEvent(final ActionEvent event) {
        // The modifiers are tested as bitmasks. Ctrl+Alt+Shift makes both manual and force true,
        // and Ctrl+Alt alone gives a non-forced manual run. Shift alone still reloads the history,
        // because manual needs both Ctrl and Alt.
        boolean force = (event.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;
        boolean manual = ((event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) && ((event.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK);
        if (manual) {
            runManualPcid(force);
        } else {
            reloadHistory();
        }
    }

    private void reloadHistory() {
        // One service call returns both lists, with packages on the left and monthly consumptions
        // on the right.
        final Pair<List<PaqueteDtoSupport>, List<ConsumoDtoSupport>> result = getAppService().getTimbresHistory(0);
        final List<PaqueteDtoSupport> packages = result.getLeft();
        final List<ConsumoDtoSupport> consumptions = result.getRight();
        // Revisar Paquetes
        packageCombo.removeAllItems();
        // The combo was cleared first, so repeated reloads do not stack duplicate entries. This
        // counter sums the stamp counts of all packages.
        int purchased = 0;
        for (PaqueteDtoSupport paquete : packages) {
            // Each entry is keyed by package number and shows the formatted install date followed
            // by [description:stamps]. For example, a 100-stamp package ends in ":100]".
            packageCombo.addItem(new NamedDescription(paquete.getNumero(), String.format("%s [%s:%s]", LocalDateUtils.SimpleDateFormat.format(paquete.getInstalacion()), paquete.getDescripcion(), paquete.getTimbres()), false));
            purchased += paquete.getTimbres();
        }
        // Revisar Consumos
        for (Map<Integer, JTextField> yearChildren : monthlyFields.values()) {
            // Every cell, totals included, is reset to "0" first, so months missing from the new
            // data do not keep values from an earlier load.
            for (JTextField textField : yearChildren.values()) {
                textField.setText("0");
            }
        }
        // These are per-year and per-month accumulators for the total column and the totals row.
        // AtomicInteger serves as a mutable counter stored in the maps.
        Map<Integer, AtomicInteger> yearSums = new HashMap<Integer, AtomicInteger>();
        for (int year = 2014; year <= PayrollReport.currentYear; year++) {
            yearSums.put(year, new AtomicInteger(0));
        }
        Map<Integer, AtomicInteger> monthSums = new HashMap<Integer, AtomicInteger>();
        for (Month month : Month.values()) {
            monthSums.put(month.getValue(), new AtomicInteger(0));
        }
        // This counter collects every consumption and feeds both the consumed counter and the
        // grand total.
        int used = 0;
        for (ConsumoDtoSupport consumption : consumptions) {
            // The cell is chosen by the consumption's year and month, and only years from 2014
            // through PayrollReport.currentYear have rows. If two records share a month, the cell
            // shows the last one while the sums include both.
            monthlyFields.get(consumption.getMonth().getYear()).get(consumption.getMonth().getMonthValue()).setText(Integer.toString(consumption.getConsumidos()));
            yearSums.get(consumption.getMonth().getYear()).addAndGet(consumption.getConsumidos());
            monthSums.get(consumption.getMonth().getMonthValue()).addAndGet(consumption.getConsumidos());
            used += consumption.getConsumidos();
        }
        for (int year = 2014; year <= PayrollReport.currentYear; year++) {
            // Each year row's key-13 cell gets that year's summed consumption.
            monthlyFields.get(year).get(13).setText(Integer.toString(yearSums.get(year).get()));
        }
        for (Month month : Month.values()) {
            // Each month cell in the totals row gets that month's sum across all years.
            monthlyFields.get(0).get(month.getValue()).setText(Integer.toString(monthSums.get(month.getValue()).get()));
        }
        // Worked example: packages of 100 and 50 stamps give 150 purchased. Consumptions of 30 in
        // January 2015 and 20 in March 2016 then give 50 used, 100 available, a January total of
        // 30, a March total of 20 and a grand total of 50.
        purchasedField.setText(Integer.toString(purchased));
        consumedField.setText(Integer.toString(used));
        // Available is purchased minus used, and it goes negative if consumption exceeds
        // purchases.
        availableField.setText(Integer.toString(purchased - used));
        // The grand total is the used count, which equals the sum of the twelve month totals.
        monthlyFields.get(0).get(13).setText(Integer.toString(used));
    }
}
