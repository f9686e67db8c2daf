/*
 * Catalog panel that lists certificate records (serie, RFC, validity range, status) through the
 * inherited paging service, and fills them either by a background download or by importing a
 * pipe-delimited text file. Both start methods reuse one lazily created TaskProgressDialog, start
 * a named worker thread that gets the panel, its source and the dialog, and then open the dialog.
 * importFile parses the file from a stored line offset, checks every row, hands the batch to the
 * service with a progress callback and then stores the new offset, so a later import resumes where
 * this one ended.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.global.CsdEmitidoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

import com.belnovio.cofac.filters.model.FilterEntry;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.ui.panels.progress.TaskProgressDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.accounting2.FileChooserUtils;

public class CsdListPanel extends AbstractCatalogPanel<CsdEmitidoDto> {
  /**
   * Shared by both start methods and created on first use, so repeated downloads and imports reuse
   * the same dialog window.
   */
  TaskProgressDialog progressDialog;

  public CsdListPanel() {
    super(true);
  }

  @Override
  public String getName() {
    return "Global » CSD Emitidos";
  }

  @Override
  public String getDescription() {
    return "Maneja el Listado de CSD Emitidos por el SAT";
  }

  @Override
  protected JPanel buildToolbar(JPanel toolbar) {
    // A toolbar supplied by the caller is filled in place; a new MIG-layout panel is built only
    // when none is given.
    if (toolbar == null) {
      toolbar = new JPanel(new MigLayout("insets 0"));
    }
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportCsdAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
    // The empty label stretched to full width pushes the split toggle to the far right.
    toolbar.add(new JLabel(), "width 100%");
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitToggleAction(this,
        (JSplitPane) getSplitPane(), getTableScroll(), getDetailPanel()))));
    return toolbar;
  }

  @Override
  protected PojoTable createTable() {
    return new PojoTable(CsdEmitidoDto.class, new PojoColumn[]{

        new DefaultPojoColumn("serie", "Serie", "Número de Serie"),
        new DefaultPojoColumn("rfc", "RFC", "Registro Federal de Contribuyente"),
        new DefaultPojoColumn("desde", "Desde", "Válido desde",
            FormatUtils.FullDateTimeFormat),
        new DefaultPojoColumn("hasta", "Hasta", "Válido hasta",
            FormatUtils.FullDateTimeFormat),
        new DefaultPojoColumn("status", "Status", "Status"),

    }, false, true);
  }

  @Override
  protected List<FilterEntry> createFilters() {
    final List<FilterEntry> list = new ArrayList<>();
    list.add(new FilterEntry("Serie", new TextFilterProperty("e.serie", this)));
    list.add(new FilterEntry("RFC", new TextFilterProperty("e.rfc", this)));
    return list;
  }

  @Override
  protected int countRecords(final List<Filter> filters) {
    return getService().count(filters);
  }

  @Override
  protected List<CsdEmitidoDto> loadPage(final List<Filter> filters, final List<Order> orders,
      final int start, final int limit) {
    // The service takes limit before start, the reverse of this method's parameter order.
    return getService().query(filters, orders, limit, start);
  }

  final void startDownload() {
    if (progressDialog == null) {
      progressDialog = new TaskProgressDialog(getFrame());
    }
    final TaskProgressDialog dialog = progressDialog;
    // A missing or empty configured path makes Assert.hasText throw IllegalArgumentException
    // before any thread is created.
    final String path = getService().getConfig("__002__");
    Assert.hasText(path, "No se ha definido la configuracion de la ruta para el archivo .txt de los CSD emitidos por el SAT");
    final Runnable runnable = new DownloaderRunnable(this, path, dialog);
    final Thread thread = new Thread(runnable);
    thread.setName("DownloaderThread");
    thread.start();
    progressDialog.start("Descargando", path);
  }

  final void startImport() {
    final File file = FileChooserUtils.chooseFile(getFrame());
    // A cancelled file chooser returns null and the import is not started.
    if (file == null) {
      return;
    }
    if (progressDialog == null) {
      progressDialog = new TaskProgressDialog(getFrame());
    }
    final TaskProgressDialog dialog = progressDialog;
    // Resets the shared dialog to 0 of 100, since an earlier run may have left other progress
    // values.
    dialog.setValue(0);
    dialog.setMax(100);
    final Runnable runnable = new ImporterRunnable(this, file, dialog);
    final Thread thread = new Thread(runnable);
    thread.setName("ImporterThread");
    thread.start();
    progressDialog.start("Importando", "");
  }

  private boolean importFile(final File file, final TaskProgressDialog dialog) {
    // line index where the previous import stopped
    final int offset = getService().getConfigInt("__1000__");
    List<String> lines;
    List<CsdEmitidoDto> records = new ArrayList<>();
    dialog.setCancelable(false);
    dialog.setStatus("Leyendo archivo...");
    try {
      lines = FileUtils.readLines(file);
    } catch (final IOException e) {
      throw new RuntimeException("Ocurrió un error al leer el archivo: " + CatalogConstants.describe(e));
    }
    // Dialog visibility serves as the cancel signal: if it was closed while the file was read, the
    // method returns false without touching the stored offset.
    if (!dialog.isVisible()) {
      return false;
    }
    System.out.println("Lines: " + lines.size());
    // The first line is treated as a header, so an empty file or one with only a header is
    // rejected.
    if (lines.size() <= 1) {
      throw new RuntimeException("El archivo no contiene informacion");
    }
    dialog.setStatus("Buscando registros nuevos...");
    // An offset of 0 means no earlier import, so parsing starts at index 1 past the header;
    // otherwise it resumes at the stored index. Example: stored 500 with 520 lines parses indexes
    // 500 to 519, giving 20 records.
    int i = offset == 0 ? 1 : offset;
    for (; i < lines.size(); i++) {
      final String line = lines.get(i);
      // Splits on a literal pipe. String.split drops trailing empty tokens, so a line whose last
      // field is empty yields 4 tokens and is rejected as badly formatted.
      final String[] tokens = line.split("\\|");
      if (tokens.length != 5) {
        throw new RuntimeException("La linea " + (i + 1) + " tiene un formato incorrecto");
      }
      final CsdEmitidoDto csd = new CsdEmitidoDto();
      csd.setSerie(StringUtils.trimToEmpty(tokens[0]));
      csd.setDesde(FormatUtils.parse(FormatUtils.TimestampFormat, tokens[1]));
      csd.setHasta(FormatUtils.parse(FormatUtils.TimestampFormat, tokens[2]));
      csd.setRfc(StringUtils.trimToEmpty(tokens[3]));
      csd.setStatus(StringUtils.trimToEmpty(tokens[4]));
      // Each row must have a 20-character serie, two dates that parse (null from parse counts as
      // malformed), a 12- or 13-character RFC and a one-character status; the first failure aborts
      // the whole import with its 1-based line number, and nothing from that file is saved.
      if (csd.getSerie().length() != 20) {
        throw new RuntimeException("La serie esta mal formada en la linea: " + (i + 1));
      }
      if (csd.getDesde() == null) {
        throw new RuntimeException("La fecha inicial esta mal formada en la linea: " + (i + 1));
      }
      if (csd.getHasta() == null) {
        throw new RuntimeException("La fecha final esta mal formada en la linea: " + (i + 1));
      }
      if (csd.getRfc().length() < 12 || csd.getRfc().length() > 13) {
        throw new RuntimeException("El rfc esta mal formado en la linea: " + (i + 1));
      }
      if (csd.getStatus().length() != 1) {
        throw new RuntimeException("El status esta mal formado en la linea: " + (i + 1));
      }
      records.add(csd);
      // Closing the dialog mid-loop breaks out after the current record is added; the check after
      // the loop then returns false and discards the batch.
      if (!dialog.isVisible()) {
        break;
      }
    }
    if (!dialog.isVisible()) {
      return false;
    }
    System.out.println("Importando: " + records.size());
    // No records means the stored offset was already at or beyond the line count, so nothing is
    // new since the last import.
    if (records.size() == 0) {
      JOptionPane.showMessageDialog(getFrame(), "No se encontraron cambios en el archivo desde la última importación con un total de registros: " + lines.size(), "Sin Cambios", JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    dialog.setStatus("Importando " + records.size() + " registros...");
    // Switches the dialog to determinate progress sized to the record count before the batch and
    // an ImportCallback bound to the same dialog go to the service.
    dialog.setIndeterminate(false);
    dialog.setMax(records.size());
    dialog.setValue(0);
    getService().importRecords(records, new ImportCallback(this, dialog));
    // Drops the references to both lists before requesting garbage collection, since a large file
    // can hold many lines.
    lines = null;
    records = null;
    System.gc();
    // Here i equals lines.size(), because the loop ends early only on a hidden dialog, and that
    // case returned above. Example: a 520-line file stores 520, so the next import starts at index
    // 520.
    getService().setConfig("__1000__", i);
    return true;
  }
}
