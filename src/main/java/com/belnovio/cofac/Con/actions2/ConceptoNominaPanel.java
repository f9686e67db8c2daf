/*
 * Maintenance screen for the global list of payroll concepts, built on the paged-table base panel.
 * The base class calls countPojos and fetchPojos with the current filters to fill pages. The
 * filter list comes from createSearchOptions and the columns from createTable. Add, edit and
 * delete each go through the company service and then re-read or remove rows in the table model,
 * so the table stays in step with stored data. initConcepts bulk-loads predefined concepts on a
 * background LoadConceptsTask, which uses the buildConcepto overloads to assemble each DTO.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.ConceptoNominaDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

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

/** Mantenimiento a Percepciones y Deducciones. */
public class ConceptoNominaPanel extends PageableTablePanel<ConceptoNominaDto> {

  public ConceptoNominaPanel() {
    // The true flag is passed straight to the paged-table base class.
    super(true);
  }

  @Override
  public String getTitle() {
    return "Global » Conceptos de Nómina";
  }

  @Override
  public String getDescription() {
    return "Administra el listado de conceptos de nómina globales a todas las empresas";
  }

  @Override
  protected String getAddTooltip() {
    return "Agregar un nuevo concepto de nómina";
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar información del concepto seleccionado";
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar el concepto seleccionado";
  }

  @Override
  protected String getAddLabel() {
    return "Agregar Concepto";
  }

  @Override
  protected String getEditLabel() {
    return "Editar Concepto";
  }

  @Override
  protected String getDeleteLabel() {
    return "Eliminar Concepto";
  }

  @Override
  protected String getDeleteConfirmMessage() {
    return "¿Desea eliminar el concepto seleccionado?";
  }

  @Override
  protected JPanel createToolbar(JPanel panel) {
    // A caller may pass its own panel to receive the buttons; when it passes none, a new MigLayout
    // panel with zero insets is created.
    if (panel == null) {
      panel = new JPanel(new MigLayout("insets 0"));
    }
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
    panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new InitConceptsAction(this))));
    panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectedRowsAction(this))));
    // An empty label set to 100% width takes up the free space, which pushes the filter toggle
    // after it to the far right edge.
    panel.add(new JLabel(), "width 100%");
    // The main component is cast to JSplitPane, so this toolbar depends on the base panel building
    // a split pane; any other component type throws ClassCastException here.
    panel.add(
        GuiUtils.reporteForm(
            new JToggleButton(
                new FilterToggleAction(
                    this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))));
    return panel;
  }

  @Override
  protected PojoTable createTable() {
    final PojoTable table =
        new PojoTable(
            ConceptoNominaDto.class,
            new PojoColumn[] {
              new DefaultPojoColumn("clave", "Clave", "Clave del Concepto"),
              new DefaultPojoColumn("descripcion", "Descripción", "Descripción del Concepto"),
              new DefaultPojoColumn("tipo", "Tipo", "Indica si el concepto es perceción o deducción"),
              new DefaultPojoColumn(
                  "virtual",
                  "Virtual",
                  "Indica si éste concepto es fiscal o solamente se utiliza como soporte durante"
                      + " el cálculo"),
              new DefaultPojoColumn(
                  "capturable", "Capturable", "Indica si este concepto puede capturarse en las incidencias"),
              new DefaultPojoColumn(
                  "satClave", "Clave SAT", "La clave de percepción o deducción según el catálogo del SAT"),
              new DefaultPojoColumn(
                  "satDescripcion",
                  "Descripción SAT",
                  "Descripción de la percepción o deducción según el catálogo del SAT")
            },
            false,
            true);
    // Two sort keys are added: column index 2 (tipo) descending, then column index 0 (clave)
    // ascending, following the column array order above.
    table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
    table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.ASC);
    return table;
  }

  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    final List<FilterPropertyWrapper> list = new ArrayList<>();
    // Each filter names the entity path in "e.field" form that the query layer filters on; these
    // paths line up one for one with the table columns.
    list.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
    list.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
    list.add(
        new FilterPropertyWrapper(
            "Tipo",
            new ComboFilterProperty(
                "e.tipo",
                this,
                new Object[] {"Percepcion", "Deduccion"})));
    list.add(new FilterPropertyWrapper("Virtual", new BooleanFilterProperty("e.virtual", this)));
    list.add(new FilterPropertyWrapper("Capturable", new BooleanFilterProperty("e.capturable", this)));
    list.add(new FilterPropertyWrapper("Clave SAT", new TextFilterProperty("e.satClave", this)));
    list.add(
        new FilterPropertyWrapper("Descripción SAT", new TextFilterProperty("e.satDescripcion", this)));
    return list;
  }

  @Override
  protected void onAdd() {
    // The same dialog class serves add and edit; here it gets a null DTO.
    final ConceptoNominaDialog dialog = new ConceptoNominaDialog(getWindow(), getCompanyService(), null);
    dialog.setFormTitle("Agregar Concepto");
    // Only when loadDto reports true is the row re-read by the new id from the dialog, so the
    // table shows the values as stored rather than the dialog's copy.
    if (dialog.loadDto(null)) {
      final int id = dialog.getId();
      final ConceptoNominaDto dto =
          getCompanyService()
              .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
      getTable().getPojoModel().insertPojo(dto);
    }
  }

  @Override
  protected void onEdit() {
    final ConceptoNominaDto dto = getSelectedPojo();
    final ConceptoNominaDialog dialog = new ConceptoNominaDialog(getWindow(), getCompanyService(), null);
    dialog.setFormTitle("Modificar Concepto");
    // After a successful edit the concept is fetched again by the original id and replaces the old
    // row through updatePojo.
    if (dialog.loadDto(dto)) {
      final ConceptoNominaDto dto1 =
          getCompanyService()
              .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
      getTable().getPojoModel().updatePojo(dto1);
    }
  }

  @Override
  protected void deleteSelected() {
    final List<ConceptoNominaDto> list = getSelectedPojos();
    // Any answer other than OK cancels the whole deletion. OK returns 0, the same value as
    // YES_OPTION.
    if (JOptionPane.showConfirmDialog(
            getWindow(),
            "¿Desea eliminar los conceptos seleccionados?",
            "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE)
        != JOptionPane.YES_OPTION) {
      return;
    }
    // Each concept is deleted in the service first and only then removed from the model. If a
    // service call throws, the loop stops, and the rows already processed stay deleted.
    for (final ConceptoNominaDto dto : list) {
      getCompanyService().deleteConceptoNomina(dto.getId());
      getTable().getPojoModel().deletePojo(dto);
    }
  }

  @Override
  protected int countPojos(final List<Filter> filters) {
    return getCompanyService().countConceptosNomina(filters);
  }

  @Override
  protected List<ConceptoNominaDto> fetchPojos(
      final List<Filter> filters, final List<Order> orders, final int start, final int count) {
    // The page window is forwarded with count before start, together with the same filters and
    // orders the base panel passed in.
    return getCompanyService().findConceptosNomina(filters, orders, count, start);
  }

  /**
   * This refuses to run when the service returns any concept at all, so predefined concepts are
   * only loaded into an empty catalogue. The RuntimeException goes back to the caller, and no
   * dialog or thread is created.
   */
  final void initConcepts() {
    if (getCompanyService().findConceptosNomina(null, null, -1, -1).size() > 0) {
      throw new RuntimeException(
          "Existen conceptos registrados, elimínelos todos y vuelva a ejecutar la inicialización");
    }
    final ProgressDialog progressDialog = new ProgressDialog(getWindow());
    // The load runs on its own named thread so the Swing thread stays free to show the progress
    // dialog. The dialog's title and messages are set right after the thread starts.
    final Thread thread = new Thread(new LoadConceptsTask(this, progressDialog));
    thread.setName("ImportarConceptosThread");
    thread.start();
    progressDialog.updateTitleAndMessages(
        "Importación de Conceptos", "Conceptos predeterminados del SAT");
  }

  /**
   * Non-virtual concept whose own description, SAT key and SAT description all come from the
   * NamedDescription. The description is used twice: once as descripcion and once as
   * satDescripcion.
   */
  final ConceptoNominaDto buildConcepto(
      final String clave,
      final String tipo,
      final boolean capturable,
      final NamedDescription description) {
    return buildConcepto(
        clave,
        description.getDescription(),
        tipo,
        false,
        capturable,
        description.getName(),
        description.getDescription());
  }

  /**
   * Non-virtual concept with its own descripcion; only the SAT key and SAT description come from
   * the NamedDescription.
   */
  final ConceptoNominaDto buildConcepto(
      final String clave,
      final String descripcion,
      final String tipo,
      final boolean capturable,
      final NamedDescription description) {
    return buildConcepto(
        clave,
        descripcion,
        tipo,
        false,
        capturable,
        description.getName(),
        description.getDescription());
  }

  /**
   * Virtual concept with no SAT mapping: virtual is true and both SAT fields are empty strings.
   */
  final ConceptoNominaDto buildConcepto(
      final String clave,
      final String descripcion,
      final String tipo,
      final boolean capturable) {
    return buildConcepto(clave, descripcion, tipo, true, capturable, "", "");
  }

  /**
   * All overloads end here. Only descripcion goes through FormUtils.textBeforeParen;
   * satDescripcion keeps the text exactly as given.
   */
  final ConceptoNominaDto buildConcepto(
      final String clave,
      final String descripcion,
      final String tipo,
      final boolean virtual,
      final boolean capturable,
      final String satClave,
      final String satDescripcion) {
    final ConceptoNominaDto dto = new ConceptoNominaDto();
    dto.setClave(clave);
    dto.setDescripcion(FormUtils.textBeforeParen(descripcion));
    dto.setTipo(tipo);
    dto.setVirtual(virtual);
    dto.setCapturable(capturable);
    dto.setSatClave(satClave);
    dto.setSatDescripcion(satDescripcion);
    return dto;
  }
}
