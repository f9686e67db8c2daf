/*
 * Swing catalog panel that lists the taxpayers of the 69-B listing in a paged, filterable table,
 * and can refresh that data from a download or from a local CSV file. The base class drives
 * paging: it calls countRows and loadRows with the filters built by createFilters, and the table
 * from createTable shows the returned DTOs. startDownload and startImport each run a worker on a
 * new thread and share one progress dialog, created on first use. parseCsv turns a CSV export into
 * DTOs and stores them all with a single saveAll call on the service.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.common.filter.FilterEntry;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.gui.panel.dialog.ProgressDialog;
import com.belnovio.cofac.accounting2.FileChooserUtils;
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

public class Articulo69Report extends  AbstractCatalogPanel<Articulo69Dto> {


  public Articulo69Report() {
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
  protected JPanel buildToolbar(JPanel panel) {
    // A caller-supplied panel is reused and appended to; only when none is given is a new one
    // created, with zero insets.
    if(panel==null){
      panel=new JPanel(new MigLayout("insets 0"));
    }
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
    panel.add(new JSeparator(SwingConstants.VERTICAL),"growy");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadAction2(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportRfcAction(this))));
    // The toggle is built from the split pane, the filter panel and the table panel supplied by
    // the base class; the "push, al r" constraint moves it to the right end of the toolbar.
    panel.add(GuiUtils.reporteForm(new JToggleButton(new SplitToggleAction(this, (JSplitPane)getSplitPane(),getFilterPanel(), getTablePanel()))),"push, al r");
    return panel;
  }


  @Override
  protected PojoTable  createTable(){
    // The eleven columns are keyed by DTO property names. Three share the header "Pub SAT" and
    // differ only by tooltip, and the DOF publication values that parseCsv fills have no column.
    List<PojoColumn>columns= new ArrayList<>();
    columns.add(new DefaultPojoColumn("rfc", "RFC"));
    columns.add(new DefaultPojoColumn("nombre", "Nombre", "Nombre del contribuyente"));
    columns.add(new DefaultPojoColumn("situacion", "Situación", "Situación del contribuyente"));
    columns.add(new DefaultPojoColumn("numeroFechaOficioGlobalPresuncion", "Oficio y Fecha Presución", "Número y fecha de oficio global de presunción,"));
    columns.add(new DefaultPojoColumn("publicacionSatPresuntos", "Pub SAT", "Publicación página SAT presuntos"));
    columns.add(new DefaultPojoColumn("numeroFechaOficioGlobalDesvirtuados", "Oficio y Fecha Desvirtuados", "Número y fecha de oficio global de contribuyentes que desvirtuaron"));
    columns.add(new DefaultPojoColumn("publicacionSatDesvirtuados", "Pub SAT", "Publicación página SAT desvirtuados"));
    columns.add(new DefaultPojoColumn("numeroFechaOficioGlobalDefinitivos", "Oficio y Fecha Definitivos", "Número y fecha de oficio global de definitivos"));
    columns.add(new DefaultPojoColumn("publicacionSatDefinitivos", "Pub SAT", "Publicación página SAT definitivos"));
    columns.add(new DefaultPojoColumn("numeroFechaOficioGlobalSentenciaFavorable", "Oficio y Fecha Favorable", "Número y fecha de oficio global de sentencia favorable"));
    columns.add(new DefaultPojoColumn("publicacionSatSentenciaFavorable", "Pub SAT", "Publicación página SAT sentencia favorable"));
    return new PojoTable(Articulo69Dto.class, (PojoColumn[]) columns.toArray(new PojoColumn[0]),true,true);
  }


  @Override
  protected List<FilterEntry> createFilters() {
    List<FilterEntry>filters=new ArrayList<FilterEntry>();
    // Both filters are text filters on property paths with the "e." prefix used by the service
    // queries, and both receive this panel.
    filters.add(new FilterEntry("RFC", new TextFilterProperty("e.rfc", this)));
    filters.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
    return filters;
  }


  @Override
  protected int countRows(List<Filter> filters) {
    return getService().count(filters);
  }

  @Override
  protected List<Articulo69Dto> loadRows(List<Filter> filters, List<Order> orders, int i, int rowsPerPage) {
    // The service takes the page size before the start index, which is the reverse of this
    // method's parameter order.
    return getService().find(filters,orders,rowsPerPage,i);
  }




  /**
   * The download and the import share one dialog. It is created with the panel's owner window on
   * first use and reused afterwards.
   */
  ProgressDialog progressDialog;

  final void startDownload() {
    if(progressDialog ==null){
      progressDialog=new ProgressDialog(getOwner());
    }
    ProgressDialog monitor=progressDialog;
    // The worker thread starts before start is called on the dialog, and it gets the same dialog
    // instance through monitor.
    Thread t=new Thread(new SatListDownloadTask(this,monitor));
    t.setName("DownloaderArticulo69Thread");
    t.start();
    progressDialog.start("Descargando", "http://omawww.sat.gob.mx/cifras_sat/Documents/Listado_Completo_69-B.csv");
  }


  final void startImport() {
    File file = FileChooserUtils.chooseFile(this.getOwner());
    // A null from the chooser means no file was picked, so the import ends before any dialog or
    // thread is created.
    if (file==null){
      return;
    }
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this.getOwner());
    }

    ProgressDialog monitor = progressDialog;
    Thread t = new Thread(new ImportTask(this,monitor,file));
    t.setName("ImporterArticulo69Thread");
    t.start();
    progressDialog.start("Importando", file.getName());
  }

  private void parseCsv(File csvFile,ProgressDialog monitor) {

    List<String>lines;
    try {
      // The whole file is read into memory as Cp1252 text. An I/O failure is printed and then
      // rethrown unchecked.
      lines = FileUtils.readLines(csvFile,"Cp1252");
    } catch (IOException e) {
      e.printStackTrace();
      throw new  RuntimeException(e);
    }

    //Remover encabezado
    lines.remove(0);
    lines.remove(0);
    lines.remove(0);


    List<Articulo69Dto>rows=new ArrayList<>();
    for(int i=0;i<lines.size();i++){
      System.out.println("Linea: "+(i+1));
      List<String>row=new ArrayList<>();
      String line= lines.get(i);
      int pos=0;
      while(pos+1<=line.length()){
        if(line.charAt(pos)=='"'){
          pos++;
          // A quoted field may continue on the following lines
          int end = StringUtils.indexOf(line, '"',pos);
          // A quote with no closing mark on this line pulls in the next line, appended without a
          // line break. Because i is advanced, the outer loop skips the lines merged here.
          while(end==-1){
            i=i+1;
            String lineB= lines.get(i);
            line=line+lineB;
            end = StringUtils.indexOf(line, '"',pos);
          }
          row.add(StringUtils.substring(line, pos, end));
          // Moving two positions steps over the closing quote and the comma that follows it.
          pos=end+2;
        }else{
          int end = StringUtils.indexOf(line, ',',pos);
          if(end>0){
            row.add(StringUtils.substring(line, pos, end));
            pos=end+1;

          }else{
            row.add(StringUtils.substring(line, pos));
            pos=line.length();
          }
        }
      }

      // A trailing comma leaves no text for the loop to read, so the empty last field is added
      // here; in the example above the row becomes 1, ABC, x and "".
      if(line.charAt(line.length()-1)==','){
        row.add("");
      }

      // Fields 0, 6 and 16 are ignored, and each record needs at least 18 fields or get throws.
      // The first three values are stored as read; the rest are trimmed, and blanks become null.
      Articulo69Dto row69=new Articulo69Dto();
      row69.setRfc(row.get(1));
      row69.setNombre(row.get(2));
      row69.setSituacion(row.get(3));
      row69.setNumeroFechaOficioGlobalPresuncion(StringUtils.trimToNull(row.get(4)));
      row69.setPublicacionSatPresuntos(StringUtils.trimToNull(row.get(5)));
      row69.setPublicacionDofPresuntos(StringUtils.trimToNull(row.get(7)));
      row69.setNumeroFechaOficioGlobalDesvirtuados(StringUtils.trimToNull(row.get(8)));
      row69.setPublicacionSatDesvirtuados(StringUtils.trimToNull(row.get(9)));
      row69.setPublicacionDofDesvirtuados(StringUtils.trimToNull(row.get(10)));
      row69.setNumeroFechaOficioGlobalDefinitivos(StringUtils.trimToNull(row.get(11)));
      row69.setPublicacionSatDefinitivos(StringUtils.trimToNull(row.get(12)));
      row69.setPublicacionDofDefinitivos(StringUtils.trimToNull(row.get(13)));
      row69.setNumeroFechaOficioGlobalSentenciaFavorable(StringUtils.trimToNull(row.get(14)));
      row69.setPublicacionSatSentenciaFavorable(StringUtils.trimToNull(row.get(15)));
      row69.setPublicacionDofSentenciaFavorable(StringUtils.trimToNull(row.get(17)));


      rows.add(row69);
    }
    // All parsed rows are saved in one call at the end, so a parse failure on any line saves
    // nothing from this file.
    getService().saveAll(rows);
  }
}
