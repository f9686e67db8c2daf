/*
 * Shows the SAT postal code catalog as a paged, filterable table whose rows can also be added,
 * edited and deleted. Counts and pages come from the company service. Additions and edits go
 * through CodigoPostalDialog and are then pushed into the table model. Deletions call the service
 * by postal code before removing the row from the model. The toolbar places registration and row
 * actions between export and download, and createImporter supplies a CodigoPostalCatalog for
 * download or file import.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.auX.cOn.postalcode.CodigoPostalDialog;
import com.belnovio.cofac.catalog.CodigoPostalCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class CodigoPostalPanel extends CatalogPanel<CodigoPostalSatDto> {

  @Override
  public String getTitle() {
    return "Global » Códigos Postales";
  }

  @Override
  public String getDescription() {
    return "Listado de códigos postales del catálogo del SAT";
  }

  @Override
  protected String getAddTooltip() {
    return "Agrega una nuevo código postal";
  }

  @Override
  protected ImageIcon getAddIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/note_add.png");
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar la información del código postal seleccionado";
  }

  @Override
  protected ImageIcon getEditIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/note_edit.png");
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar el código postal seleccionado";
  }

  @Override
  public ImageIcon getDeleteIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/note_delete.png");
  }

  /**
   * Replaces the base toolbar with eight cells: 3-pixel gaps among the first seven and a push
   * before the last. In order they hold export, a separator, the registration, single-row and
   * multi-row actions, a second separator, download, and the right-aligned filter toggle.
   */
  @Override
  protected JPanel createToolbar(final JPanel panel) {
    final JPanel toolbar = new JPanel(new MigLayout("insets 0",
        "[]3[]3[]3[]3[]3[]3[]push[]"));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadAction(this))));
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(
        new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))),
        "align r");
    return toolbar;
  }

  /**
   * Seven columns bound by property name to CodigoPostalSatDto, matching the seven setters onAdd
   * fills from the dialog.
   */
  @Override
  protected PojoTable createTable() {
    return new PojoTable(CodigoPostalSatDto.class, new PojoColumn[] {
        new DefaultPojoColumn("codigo", "Código"),
        new DefaultPojoColumn("claveEstado",
          "Estado",
          "Clave del estado"),
        new DefaultPojoColumn("claveMunicipio",
          "Municipio",
          "Clave del municipio"),
        new DefaultPojoColumn("claveLocalidad",
          "Localidad",
          "Clave de la localidad"),
        new DefaultPojoColumn("eff",
          "Estímulo Franja Fronteriza"),
        new DefaultPojoColumn("dhv",
          "Diferencia Horario Verano"),
        new DefaultPojoColumn("dhi",
          "Diferencia Horario Invierno")
    }, false, true);
  }

  /**
   * Filters cover code, state, municipality and eff only, so locality, dhv and dhi cannot be
   * searched. The state and municipality paths are written in lower case, unlike the camel-case
   * column properties.
   */
  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    final List<FilterPropertyWrapper> list = new ArrayList<>();
    list.add(new FilterPropertyWrapper("Código", new TextFilterProperty(
        "e.codigo", this)));
    list.add(new FilterPropertyWrapper("Estado", new TextFilterProperty(
        "e.claveestado", this)));
    list.add(new FilterPropertyWrapper("Municipio", new TextFilterProperty(
        "e.clavemunicipio", this)));
    list.add(new FilterPropertyWrapper("Estímulo F.F.", new IntegerFilterProperty(
        "e.eff", this)));
    return list;
  }

  @Override
  protected int countPojos(final List<Filter> filters) {
    return this.getCompanyService().countCodigosPostales(filters);
  }

  /**
   * The service call takes offset before limit, the reverse of this method's parameter order. For
   * example, limit 50 and offset 100 arrive here and are passed on as (100, 50).
   */
  @Override
  protected List<CodigoPostalSatDto> fetchPojos(final List<Filter> filters, final List<Order> orders,
                                                 int limit, int offset) {
    return this.getCompanyService().findCodigosPostales(filters, orders, offset, limit);
  }

  /**
   * fillForm(null) opens the dialog with no existing record. Only when it returns true is a new
   * DTO built with all seven values and inserted into the table model; this method makes no direct
   * service call.
   */
  @Override
  protected void onAdd() {
    final CodigoPostalDialog editor = new CodigoPostalDialog(getParentWindow(), getCompanyService());
    editor.setFormTitle("Agregar Codigo Postal");
    if(editor.fillForm(null)) {
      final CodigoPostalSatDto pojo = new CodigoPostalSatDto();
      pojo.setCodigo(editor.getCodigo());
      pojo.setClaveEstado(editor.getClaveEstado());
      pojo.setClaveMunicipio(editor.getClaveMunicipio());
      pojo.setClaveLocalidad(editor.getClaveLocalidad());
      pojo.setEff(editor.getEstimulo());
      pojo.setDhv(editor.getDhv());
      pojo.setDhi(editor.getDhi());
      getTable().getPojoModel().insertPojo(pojo);
    }
  }

  /**
   * Edits the selected row in place. Only the state, municipality and locality keys are copied
   * back from the dialog, so code, eff, dhv and dhi keep their earlier values when updatePojo
   * refreshes the model.
   */
  @Override
  protected void onEdit() {
    final CodigoPostalSatDto pojo = getSelectedPojo();
    final CodigoPostalDialog editor = new CodigoPostalDialog(getParentWindow(), getCompanyService());
    editor.setFormTitle("Modificar CodigoPostal");
    if(editor.fillForm(pojo)) {
      pojo.setClaveEstado(editor.getClaveEstado());
      pojo.setClaveMunicipio(editor.getClaveMunicipio());
      pojo.setClaveLocalidad(editor.getClaveLocalidad());
      getTable().getPojoModel().updatePojo(pojo);
    }
  }

  /**
   * After OK, the record is removed through the service by its code first and only then from the
   * table model. If the service call throws, the row stays visible.
   */
  @Override
  protected void deleteSelected() {
    final CodigoPostalSatDto pojo = getSelectedPojo();
    if (JOptionPane.showConfirmDialog(
        getParentWindow(),
        "¿Desea eliminar el código postal seleccionado?",
        "Confirmación",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    this.getCompanyService().deleteCodigoPostal(pojo.getCodigo());
    this.getTable().getPojoModel().deletePojo(pojo);
  }

  /**
   * Supplies the catalog that CatalogPanel uses for both download and file import.
   */
  @Override
  protected SatCatalog createImporter() {
    return new CodigoPostalCatalog(getCompanyService());
  }
}
