/*
 * Shows Articulo69Dto records in a pageable, filterable Swing table whose counts and pages come
 * from getCompanyService, and adds export, download, import and filter-toggle buttons to its
 * toolbar. Download and import each start a named background thread, passing it this panel and one
 * shared ProgressDialog that is created on first use. parseCsv reads a Cp1252 CSV file, splits
 * each row into fields, honouring quoted values that may contain commas or line breaks, maps fixed
 * field positions onto Articulo69Dto setters and saves every row in one service call.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Articulo69Panel extends PageableTablePanel<Articulo69Dto> {

  /**
   * Created lazily by the first download or import and then reused, so both actions report through
   * the same dialog instance.
   */
  ProgressDialog importer;

  public Articulo69Panel() {
    super(true);
  }

  @Override
  public String getTitle() {
    return "Global » Artículo 69-B";
  }

  @Override
  public String getDescription() {
    return "Listado de los RFC's que aparecen en el listado 69-B";
  }

  @Override
  protected JPanel createToolbar(JPanel toolbar) {
    // Builds its own layout only when the caller passes no toolbar; otherwise the buttons are
    // appended to the given panel.
    if (null == toolbar) {
      toolbar = new JPanel(new MigLayout("insets 0"));
    }
    toolbar.add(GuiUtils
        .reporteForm(GuiUtils.createButton(new ExportAction(Articulo69Panel.this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils
        .reporteForm(GuiUtils.createButton(new DownloadRfcAction(Articulo69Panel.this))));
    toolbar.add(GuiUtils
        .reporteForm(GuiUtils.createButton(new ImportRfcAction(Articulo69Panel.this))));
    // "push, al r" pushes the filter toggle to the right edge; getMainComponent is cast to
    // JSplitPane, so the main component must be a split pane or this throws ClassCastException.
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(
            new FilterToggleAction(Articulo69Panel.this, (JSplitPane) getMainComponent(),
                getTablePanel(), getOptionsPanel()))),
        "push, al r");
    return toolbar;
  }

  @Override
  protected PojoTable createTable() {
    // Each property name must match an Articulo69Dto property; the Dof publication fields that
    // parseCsv fills are not shown as columns.
    List<PojoColumn> pojoColumns = new ArrayList<>();
    pojoColumns.add(new DefaultPojoColumn("rfc", "RFC"));
    pojoColumns.add(new DefaultPojoColumn("nombre", "Nombre", "Nombre del contribuyente"));
    pojoColumns.add(new DefaultPojoColumn("situacion", "Situación", "Situación del contribuyente"));
    pojoColumns.add(new DefaultPojoColumn("numeroFechaOficioGlobalPresuncion", "Oficio y Fecha Presución", "Número y fecha de oficio global de presunción,"));
    pojoColumns.add(new DefaultPojoColumn("publicacionSatPresuntos", "Pub SAT", "Publicación página SAT presuntos"));
    pojoColumns.add(new DefaultPojoColumn("numeroFechaOficioGlobalDesvirtuados", "Oficio y Fecha Desvirtuados", "Número y fecha de oficio global de contribuyentes que desvirtuaron"));
    pojoColumns.add(new DefaultPojoColumn("publicacionSatDesvirtuados", "Pub SAT", "Publicación página SAT desvirtuados"));
    pojoColumns.add(new DefaultPojoColumn("numeroFechaOficioGlobalDefinitivos", "Oficio y Fecha Definitivos", "Número y fecha de oficio global de definitivos"));
    pojoColumns.add(new DefaultPojoColumn("publicacionSatDefinitivos", "Pub SAT", "Publicación página SAT definitivos"));
    pojoColumns.add(new DefaultPojoColumn("numeroFechaOficioGlobalSentenciaFavorable", "Oficio y Fecha Favorable", "Número y fecha de oficio global de sentencia favorable"));
    pojoColumns.add(new DefaultPojoColumn("publicacionSatSentenciaFavorable", "Pub SAT", "Publicación página SAT sentencia favorable"));
    return new PojoTable(Articulo69Dto.class,
        pojoColumns.toArray(new PojoColumn[pojoColumns.size()]), true, true);
  }

  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    List<FilterPropertyWrapper> properties = new ArrayList<>();
    // The filter paths carry an "e." prefix, unlike the bare property names used for the table
    // columns.
    properties.add(new FilterPropertyWrapper("RFC",
            new TextFilterProperty("e.rfc", Articulo69Panel.this)));
    properties.add(new FilterPropertyWrapper("Nombre",
            new TextFilterProperty("e.nombre", Articulo69Panel.this)));
    return properties;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    return getCompanyService().countArticulos69(filters);
  }

  @Override
  protected List<Articulo69Dto> fetchPojos(List<Filter> filters,
      List<Order> orders, int maxResults, int firstResult) {
    // The service takes firstResult before maxResults, the reverse of this method's parameter
    // order.
    return getCompanyService().findArticulos69(filters, orders, firstResult, maxResults);
  }

  /**
   * Keeps the Swing event thread free by running the download task on its own thread; the dialog
   * text is set only after that thread has started.
   */
  final void downloadCsv69B() {
    if (null == importer) {
      importer = new ProgressDialog(getWindow());
    }
    Runnable importerTask = new Csv69BDownloadTask(Articulo69Panel.this, importer);
    Thread thread = new Thread(importerTask);
    thread.setName("DownloaderArticulo69Thread");
    thread.start();
    importer.updateTitleAndMessages("Descargando", "http://omawww.sat.gob.mx/cifras_sat/Documents/Listado_Completo_69-B.csv");
  }

  /**
   * A cancelled chooser returns null, and then no dialog is created and no thread is started.
   */
  final void importRfcFile() {
    File documento = FileChooserHelper.chooseText(getWindow());
    if (null == documento) {
      return;
    }
    if (null == importer) {
      importer = new ProgressDialog(getWindow());
    }
    Runnable importerTask = new FileImportTask(Articulo69Panel.this, importer, documento);
    Thread thread = new Thread(importerTask);
    thread.setName("ImporterArticulo69Thread");
    thread.start();
    importer.updateTitleAndMessages("Importando", documento.getName());
  }

  void parseCsv(File documento, ProgressDialog importer) {
    List<String> lines;
    try {
      // Loads the whole file into memory; an IOException is rethrown unchecked, so the calling
      // task sees a RuntimeException.
      lines = FileUtils.readLines(documento, "Cp1252");
    } catch (IOException ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    // Skip the first three lines of the file
    lines.remove(0);
    // A file with fewer than three lines makes these removals throw IndexOutOfBoundsException.
    lines.remove(0);
    lines.remove(0);
    List<Articulo69Dto> l69 = new ArrayList<>();
    // l is also advanced inside the loop when a quoted value spans lines, so those continuation
    // lines are not parsed again as rows.
    for (int l = 0; l<lines.size(); l++) {
      System.out.println("Linea: "+(l + 1));
      List<String> values = new ArrayList<>();
      String s = lines.get(l);
      if (s.isEmpty()) {
        continue;
      }
      // p marks the start of the next field and each pass consumes one field; for 1,"A, B",X the
      // passes give "1" (p becomes 2), "A, B" (closing quote at 7, p becomes 9) and "X" (p becomes
      // 10, ending the loop).
      int p = 0;
      while (p + 1 <= s.length()) {
        if (s.charAt(p) == '"') {
          p++;
          int i = StringUtils.indexOf(s, '"', p);
          // A quoted value may continue on the following lines
          while (-1 == i) {
            // The next line is joined with no separator, so the line break inside the value is
            // dropped; a file that ends before the closing quote makes lines.get throw
            // IndexOutOfBoundsException.
            s = s+lines.get(++l);
            i = StringUtils.indexOf(s, '"', p);
          }
          values.add(StringUtils.substring(s, p, i));
          // Adding 2 skips both the closing quote and the comma that follows it.
          p = i+2;
        } else {
          int i = StringUtils.indexOf(s, ',', p);
          if (i > 0) {
            String value = StringUtils.substring(s, p, i);
            values.add(value);
            p = i+1;
          } else {
            // With no comma left, the rest of the line is the last field, and moving p to the end
            // stops the loop.
            String value = StringUtils.substring(s, p);
            values.add(value);
            p = s.length();
          }
        }
      }
      // A trailing comma ends the loop without yielding its empty last field, so add it here. Empty
      // lines were skipped above.
      if (s.charAt(s.length()-1) == ',') {
        values.add("");
      }
      // Fields map by fixed position: indexes 0, 6 and 16 are never read, and a row with fewer
      // than 18 values throws IndexOutOfBoundsException; rfc, nombre and situacion are stored as
      // read, while the others are trimmed and stored as null when blank.
      Articulo69Dto pojo = new Articulo69Dto();
      pojo.setRfc(values.get(1));
      pojo.setNombre(values.get(2));
      pojo.setSituacion(values.get(3));
      pojo.setNumeroFechaOficioGlobalPresuncion(StringUtils.trimToNull(values.get(4)));
      pojo.setPublicacionSatPresuntos(StringUtils.trimToNull(values.get(5)));
      pojo.setPublicacionDofPresuntos(StringUtils.trimToNull(values.get(7)));
      pojo.setNumeroFechaOficioGlobalDesvirtuados(StringUtils.trimToNull(values.get(8)));
      pojo.setPublicacionSatDesvirtuados(StringUtils.trimToNull(values.get(9)));
      pojo.setPublicacionDofDesvirtuados(StringUtils.trimToNull(values.get(10)));
      pojo.setNumeroFechaOficioGlobalDefinitivos(StringUtils.trimToNull(values.get(11)));
      pojo.setPublicacionSatDefinitivos(StringUtils.trimToNull(values.get(12)));
      pojo.setPublicacionDofDefinitivos(StringUtils.trimToNull(values.get(13)));
      pojo.setNumeroFechaOficioGlobalSentenciaFavorable(StringUtils.trimToNull(values.get(14)));
      pojo.setPublicacionSatSentenciaFavorable(StringUtils.trimToNull(values.get(15)));
      pojo.setPublicacionDofSentenciaFavorable(StringUtils.trimToNull(values.get(17)));
      l69.add(pojo);
    }
    // Nothing is saved until every line has been parsed, so a failure on any row stops the method
    // before this call.
    getCompanyService().saveArticulos69(l69);
  }
}
