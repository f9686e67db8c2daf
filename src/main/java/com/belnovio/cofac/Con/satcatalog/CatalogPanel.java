/*
 * Base panel for paged SAT catalog tables, with a toolbar for export, download and filter
 * toggling. downloadFromSat and importFromFile each build a ProgressDialog and a catalog from the
 * subclass's createImporter. Each then starts a worker thread running CatalogLoadTask or
 * CatalogFileImporter, and only after the start sets the dialog's title and message from the
 * importer's title.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.GuiUtils;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public abstract class CatalogPanel<T> extends PageableTablePanel<T> {
  protected CatalogPanel() {
    super(true);
  }

  /**
   * Four cells with 3-pixel gaps between the first three and a push before the last, so the filter
   * toggle sits at the right edge.
   */
  @Override
  protected JPanel createToolbar(final JPanel panel) {
    final JPanel toolbar = new JPanel(new MigLayout("insets 0",
        "[]3[]3[]push[]"));
    toolbar.add(GuiUtils.reporteForm(
        GuiUtils.createButton(new ExportAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(
        GuiUtils.createButton(new DownloadAction(this))));
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(
        new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))),
        "align r");
    return toolbar;
  }

  /**
   * Called once per download or import run, so each run gets a fresh catalog for the subclass's
   * record type.
   */
  protected abstract SatCatalog<T> createImporter();

  /**
   * Nothing happens unless the user presses OK; any other answer, including closing the dialog,
   * returns early.
   */
  final void downloadFromSat() {
    if (JOptionPane.showConfirmDialog(
        getParentWindow(),
        "¿Continuar con la descarga?",
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    final ProgressDialog progress = new ProgressDialog(this.getParentWindow());
    final SatCatalog importer = this.createImporter();
    final CatalogLoadTask task = new CatalogLoadTask(this, importer, progress);
    final Thread thread = new Thread(task);
    thread.setName("DownloadCatalogoSatThread");
    thread.start();
    progress.updateTitleAndMessages(importer.getTitle(), "Actualizando listado de " + importer.getTitle().toLowerCase());
  }

  /**
   * A null file from the chooser ends the method before any dialog or thread is created.
   */
  final void importFromFile() {
    final File file = FileChooserHelper.chooseText(this.getParentWindow());
    if (file == null) {
      return;
    }
    final ProgressDialog progress = new ProgressDialog(this.getParentWindow());
    final SatCatalog importer = this.createImporter();
    final CatalogFileImporter task = new CatalogFileImporter(this, progress, file, importer);
    final Thread thread = new Thread(task);
    thread.setName("DownloadCatalogoSatThread");
    thread.start();
    progress.updateTitleAndMessages(importer.getTitle(), "Actualizando listado de " + importer.getTitle().toLowerCase());
  }
}
