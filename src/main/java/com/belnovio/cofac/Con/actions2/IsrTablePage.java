/*
 * Lists ISR tariff rows (lower and upper limit, fixed fee, excess percentage) in a pageable table,
 * filtered by year, regime and periodicity, with add, edit, delete and a per-year download.
 * createToolbar builds the three filter combos and the buttons, and a change in any combo calls
 * reset. buildFilters turns the current selections into equality filters, which countPojos and
 * fetchPojos pass to the company service. onAdd and onEdit open IsrDialog and, when it succeeds,
 * read the row back by id so the table shows what the service stored. downloadIsrTable hands the
 * yearly update for the chosen year to CreateRecordsTask on its own thread.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.IsrDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The base panel is used as a raw type, so pojos arrive as Object and the overrides below cast
 * them to IsrProvisionesDto themselves.
 */
public class IsrTablePage extends PageableTablePanel {
  JComboBox yearComboBox;
  JComboBox appliesToComboBox;
  JComboBox periodicityComboBox;

  public IsrTablePage() {
    super(true);
  }

  @Override
  public String getTitle() {
    return "Global » Tablas de ISR para Provisiones y Cálculos";
  }

  @Override
  public String getDescription() {
    return "Maneja las tarifas de ISR aplicables a cálculos provisionales y finales";
  }

  @Override
  protected String getAddTooltip() {
    return "Agregar nueva entrada en la tabla de ISR";
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar la entrada seleccionada";
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar la entrada seleccionada";
  }

  @Override
  protected JPanel createToolbar(JPanel panel) {
    yearComboBox = GuiUtils.createAutocompletionComboBox();
    appliesToComboBox = GuiUtils.createAutocompletionComboBox();
    // "Todas" must stay first. buildFilters treats selected index 0 as "no filter" and adds a
    // regime filter only for index > 0.
    appliesToComboBox.addItem("Todas");
    appliesToComboBox.addItem("Actividad Empresarial y Profesional");
    appliesToComboBox.addItem("Incorporacion Fiscal");
    appliesToComboBox.addItem("Arrendamiento");
    // The selected label itself is sent as the value of e.aplicapara, so each label has to equal
    // the stored text exactly for rows to match.
    appliesToComboBox.addItem("Enajenacion de Inmuebles");
    appliesToComboBox.addItem("Actividades Agricolas, Ganaderas, Silvicolas y Pesqueras");
    periodicityComboBox = GuiUtils.createAutocompletionComboBox();
    // As with the regime combo, index 0 means no periodicity filter.
    periodicityComboBox.addItem("Todas");
    periodicityComboBox.addItem("Enero");
    periodicityComboBox.addItem("Febrero");
    periodicityComboBox.addItem("Marzo");
    periodicityComboBox.addItem("Abril");
    periodicityComboBox.addItem("Mayo");
    periodicityComboBox.addItem("Junio");
    periodicityComboBox.addItem("Julio");
    periodicityComboBox.addItem("Agosto");
    periodicityComboBox.addItem("Septiembre");
    periodicityComboBox.addItem("Octubre");
    periodicityComboBox.addItem("Noviembre");
    periodicityComboBox.addItem("Diciembre");
    // Past the twelve months, the entries are periodicity kinds. Like the months, each label is
    // compared verbatim with e.periodicidad.
    periodicityComboBox.addItem("Mensual");
    periodicityComboBox.addItem("Bimestral");
    periodicityComboBox.addItem("Trimestral");
    periodicityComboBox.addItem("Semestre 1");
    periodicityComboBox.addItem("Semestre 2");
    periodicityComboBox.addItem("Por Operacion");
    FormUtils.fillYears(yearComboBox, 2014, true, true);
    yearComboBox.setSelectedIndex(0);
    // These selections are made before the listeners are added at the end of the method, so the
    // initial values do not trigger a reset.
    periodicityComboBox.setSelectedIndex(0);
    JPanel datePanel = new JPanel(new MigLayout("insets 0"));
    datePanel.add(GuiUtils.createBoldLabel("Año"));
    datePanel.add(GuiUtils.createBoldLabel("Aplica Para"));
    datePanel.add(GuiUtils.createBoldLabel("Periodicidad"), "wrap");
    datePanel.add(yearComboBox);
    datePanel.add(appliesToComboBox);
    datePanel.add(periodicityComboBox);
    JPanel tablePanel = new JPanel(new MigLayout("insets 0"));
    tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
    tablePanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    tablePanel.add(datePanel);
    tablePanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
    tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
    tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
    tablePanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    tablePanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrDownloadAction(this))));
    yearComboBox.addActionListener(event -> reset());
    appliesToComboBox.addActionListener(event -> reset());
    periodicityComboBox.addActionListener(event -> reset());
    return tablePanel;
  }

  /**
   * A new row starts with no regime or periodicity, year 0 and every amount at zero. createPojo
   * returns it to the base panel.
   */
  protected IsrProvisionesDto createEmptyDto() {
    IsrProvisionesDto isrProvisionesDto = new IsrProvisionesDto();
    isrProvisionesDto.setAplicaPara(null);
    isrProvisionesDto.setPeriodicidad(null);
    isrProvisionesDto.setAnio(0);
    isrProvisionesDto.setLimiteInferior(NumericUtils.ZERO);
    isrProvisionesDto.setLimiteSuperior(NumericUtils.ZERO);
    isrProvisionesDto.setCuotaFija(NumericUtils.ZERO);
    isrProvisionesDto.setPorcentajeExcedente(NumericUtils.ZERO);
    return isrProvisionesDto;
  }

  protected IsrProvisionesDto validate(IsrProvisionesDto dto) {
    // preparePojo routes here, so the base panel receives a copy built by DtoCopier rather than
    // the instance it passed in.
    return DtoCopier.copyIsrProvisiones(dto);
  }

  @Override
  protected PojoTable createTable() {
    final PojoTable resultsTable = new PojoTable(IsrProvisionesDto.class, new PojoColumn[]{
      new DefaultPojoColumn("aplicaPara", "Aplicable a", "Indica el régimen a quien aplica"),
      new DefaultPojoColumn("periodicidad", "Periodicidad"),
      new DefaultPojoColumn("anio", "Año"),
      new DefaultPojoColumn("limiteInferior", "Límite Inferior", CellRendererFactory.of(FormatUtils.MillionFormat)),
      new DefaultPojoColumn("limiteSuperior", "Límite Superior", CellRendererFactory.of(FormatUtils.MillionFormat)),
      new DefaultPojoColumn("cuotaFija", "Cuota Fija", CellRendererFactory.of(FormatUtils.MillionFormat)),
      new DefaultPojoColumn("porcentajeExcedente", "Porcentaje Excedente", CellRendererFactory.of(FormatUtils.MillionFormat))
    }, false, true);
    // Sorting is first by year (column 2) descending, then by periodicity (column 1) and lower
    // limit (column 3) with the default direction.
    resultsTable.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
    resultsTable.getPojoModel().addSort(1);
    resultsTable.getPojoModel().addSort(3);
    return resultsTable;
  }

  @Override
  protected List<Filter> buildFilters() {
    List<Filter> filters = super.buildFilters();
    if (filters == null) {
      filters = new ArrayList<>();
    }
    final NamedObject year = (NamedObject) yearComboBox.getSelectedItem();
    // The year's id is used as the year value, so an entry with id 2020 adds e.anio = 2020. An id
    // of zero or less adds no year filter.
    if (year.getId() > 0) {
      filters.add(FilterFactory.eq("e.anio", year.getId()));
    }
    if (appliesToComboBox.getSelectedIndex() > 0) {
      filters.add(FilterFactory.eq("e.aplicapara", appliesToComboBox.getSelectedItem()));
    }
    if (periodicityComboBox.getSelectedIndex() > 0) {
      filters.add(FilterFactory.eq("e.periodicidad", periodicityComboBox.getSelectedItem()));
    }
    return filters;
  }

  @Override
  protected void onAdd() {
    IsrDialog dialog = new IsrDialog(getWindow(), getCompanyService());
    dialog.setFormTitle("Agregar ISR");
    // When load reports success, the new row is read back by the id the dialog returns and
    // inserted into the current page without a full reset.
    if (dialog.load(null)) {
      int isrID = dialog.getRecordId();
      IsrProvisionesDto dto = getCompanyService().findIsrProvision(FilterBuilders.byId(isrID));
      getTable().getPojoModel().insertPojo(dto);
    }
  }

  @Override
  protected void onEdit() {
    final IsrProvisionesDto dto = (IsrProvisionesDto) getSelectedPojo();
    IsrDialog dialog = new IsrDialog(getWindow(), getCompanyService());
    dialog.setFormTitle("Modificar ISR");
    if (dialog.load(dto)) {
      // The row is reloaded by its id and replaces the old instance in the model, so the table
      // shows the values as stored.
      IsrProvisionesDto newDto = getCompanyService().findIsrProvision(FilterBuilders.byId(dto.getId()));
      getTable().getPojoModel().updatePojo(newDto);
    }
  }

  @Override
  protected void deleteSelected() {
    // OK_OPTION and YES_OPTION share the value 0, so OK continues and Cancel or closing returns.
    if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea eliminar las entradas seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    // Each row is deleted in the service and then from the model, one at a time. If a service call
    // throws, rows already processed stay deleted and the remaining ones stay in the table.
    for (IsrProvisionesDto dto : (List<IsrProvisionesDto>) getSelectedPojos()) {
      getCompanyService().deleteIsrProvision(dto.getId());
      getTable().getPojoModel().deletePojo(dto);
    }
  }

  @Override
  protected int countPojos(List list) {
    return getCompanyService().countIsrProvisiones(list);
  }

  @Override
  protected List fetchPojos(List filters, List sorts, int pageSize, int startRowIndex) {
    // The base class passes pageSize before startRowIndex, and the service expects the reverse
    // order.
    return getCompanyService().findIsrProvisiones(filters, sorts, startRowIndex, pageSize);
  }

  final void downloadIsrTable() {
    YearSelectorDialog yearSelectorDialog = new YearSelectorDialog(getWindow());
    boolean confirmar = yearSelectorDialog.showYearSelector();
    if (!confirmar) {
      return;
    }
    int currentYear = yearSelectorDialog.getSelectedYear();
    // The task receives this dialog for its progress. The title and message are set right after
    // the thread starts.
    ProgressDialog dialog = new ProgressDialog(this.getWindow(), false);
    Thread task = new Thread(new CreateRecordsTask(this, currentYear, dialog));
    task.setName("DownloadTablaIsrThread");
    task.start();
    dialog.updateTitleAndMessages("Actualizando Tabla de ISR", "Actualizando Tabla de ISR para el año " + currentYear);
  }

  @Override
  protected Object createPojo() {
    return createEmptyDto();
  }

  @Override
  protected Object preparePojo(Object o) {
    return validate((IsrProvisionesDto) o);
  }
}
