/*
 * Base for SAT catalog panels that adds download and import actions and the shared refresh logic.
 * Both actions start a background thread and open a ProgressDialog. The worker ends in
 * loadRecords, which parses every pipe-separated line through the subclass before it saves
 * anything. It then either bulk-saves into an empty table or compares each record by key with what
 * is stored. Subclasses supply parsing, keys, change detection and the ConfigService calls.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.util.GuiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public abstract class CatalogPanel<T> extends AbstractCatalogPanel<T> {

    protected CatalogPanel() {
        super(true);
    }

    @Override
    protected JPanel buildToolbar(JPanel panel) {
        // Four columns with 3-pixel gaps; the push before the last column sends the split toggle
        // to the right edge.
        JPanel toolbar = new JPanel(new MigLayout("insets 0", "[]3[]3[]push[]"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CatalogDownloadAction(this))));
        // The cast requires getSplitPane to return a JSplitPane, otherwise building the toolbar
        // throws ClassCastException.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitToggleAction(this, (JSplitPane) this.getSplitPane(), this.getTable(), this.getScrollPane()))), "align r");
        return toolbar;
    }

    /**
     * Asks for confirmation first; with OK_CANCEL_OPTION the OK answer returns OK_OPTION, which
     * has the same value as YES_OPTION, so Cancel or closing the dialog ends here without starting
     * anything.
     */
    final void downloadCatalog() {
        int result = JOptionPane.showConfirmDialog(this.getOwner(), "\u00bfContinuar con la descarga?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this.getOwner());
        // The download runs on its own named thread, and the dialog is opened on the caller
        // afterwards so the worker can report progress to it.
        Thread thread = new Thread(new CatalogDownloader(this, progressDialog));
        thread.setName("DownloadCatalogoSatThread");
        thread.start();

        progressDialog.open(this.getCatalogLabel(), "Actualizando listado de " + this.getCatalogLabel().toLowerCase());
    }

    /**
     * A null file means the chooser was cancelled; otherwise the chosen file is handed to
     * CatalogFileLoader on the same kind of worker thread.
     */
    final void importCatalog() {
        final File file = FileChooserUtils.chooseFile(this.getOwner());
        if (file == null) {
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this.getOwner());
        Thread thread = new Thread(new CatalogFileLoader(this, progressDialog, file));
        thread.setName("DownloadCatalogoSatThread");
        thread.start();

        progressDialog.open(this.getCatalogLabel(), "Actualizando listado de " + this.getCatalogLabel().toLowerCase());
    }

    /**
     * All lines are parsed before any save, so one bad line aborts the whole load with nothing
     * written, and ResetTask is not scheduled in that case.
     */
    void loadRecords(final ProgressDialog progressDialog, List<String> records) {
        progressDialog.setMaximum(records.size());
        final ConfigService configService = this.getConfigService();

        List<T> catalogRecords = new ArrayList<>();
        for (int index = 0; index < records.size(); index++) {
            String record = records.get(index);
            // splitPreserveAllTokens keeps empty fields, so "A||B" yields three values and later
            // fields keep their indexes even when one is blank.
            final String[] values = StringUtils.splitPreserveAllTokens(record, '|');
            try {
                T entry = this.parseRecord(values);
                catalogRecords.add(entry);
            } catch (Exception exception) {
                throw new RuntimeException("Error al obtener el registro " + (index + 1) + ": " + MonthNames.describeError(exception));
            }
        }

        // An empty catalog is filled in one batch; otherwise only new or changed records are saved
        if (useBulkLoad() && this.countRecords(null) == 0) {
            progressDialog.setMessage("Cargando registros " + Integer.toString(catalogRecords.size()) + " (puede tardar algunos minutos)");
            this.saveBatch(configService, catalogRecords);
        } else {
            progressDialog.setMessage("Buscando registros actuales...");
            Map<String, T> existing = this.loadExistingByKey();

            final String count = Integer.toString(records.size());
            progressDialog.setMessage("Procesando registros 0/" + count);
            for (int index = 0; index < catalogRecords.size(); index++) {
                progressDialog.setValue(index + 1);
                progressDialog.setMessage("Procesando registros " + Integer.toString(index + 1) + "/" + count);
                T entry = catalogRecords.get(index);
                // remove takes each matched record out of the map: a record whose key is absent is
                // saved as new. A key repeated in the input is also not found the second time, so
                // it is saved again. Stored records missing from the input stay in the map and are
                // left untouched.
                T current = existing.remove(this.keyOf(entry));
                if (current == null || this.isChanged(current, entry)) {
                    this.saveRecord(configService, entry);
                }
            }
        }
        SwingInvoker.invokeLater(new ResetTask(this));
    }

    /**
     * With the default false, countRecords is never consulted and every load takes the per-record
     * comparison path.
     */
    protected boolean useBulkLoad() {
        return false;
    }

    protected abstract String getCatalogLabel();

    protected abstract String getCatalogKey();

    protected abstract int getExpectedRecordCount();

    protected abstract T parseRecord(final String[] values);

    // Overridden by panels that support bulk loading
    protected void saveBatch(ConfigService configService, List<T> records) {
    }

    protected abstract Map<String, T> loadExistingByKey();

    /**
     * Must return the same key that loadExistingByKey uses for its map, or every entry is treated
     * as new.
     */
    protected abstract String keyOf(final T record);

    protected abstract boolean isChanged(final T current, final T entry);

    protected abstract void saveRecord(ConfigService configService, final T entry);
}
