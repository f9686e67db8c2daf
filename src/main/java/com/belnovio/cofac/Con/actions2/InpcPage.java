/*
 * Shows INPC records in a pageable table filtered by year, and starts their download from Banxico.
 * createToolbar builds the year combo, the read-only token field and the action buttons, and
 * changing the year calls reset. The overridden hooks buildFilters, countPojos and fetchPojos
 * supply the year filter, the row count and each page from the company service. downloadInpcs runs
 * a full import on a background thread when no INPC exists, and otherwise counts the records for
 * one chosen year. yearComboBox and tokenField are assigned only in createToolbar, so every other
 * method needs it to have run first.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.addenda.attribute.BanxicoTokenDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class InpcPage extends PageableTablePanel<InpcDto> {
  JComboBox yearComboBox;
  JTextField tokenField;

  public InpcPage() {
    super(true);
  }

  @Override
  public String getTitle() {
    return "Global » INPC's";
  }

  @Override
  public String getDescription() {
    return "Listado de todos los INPC's";
  }

  @Override
  protected String getAddTooltip() {
    return "Agregar nuevo INPC";
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar el INPC seleccionado";
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar el INPC seleccionado";
  }

  @Override
  protected JPanel createToolbar(JPanel panel) {
    // The token setting is read once, when the toolbar is built. editBanxicoToken refreshes the
    // field after the token is changed.
    final String token = this.getCompanyService().findNameToken("__321__");
    yearComboBox = GuiUtils.createAutocompletionComboBox();
    tokenField = GuiUtils.createTextField();
    FormUtils.fillYears(yearComboBox, 2014, true, true);
    // Index 0 is the initial filter. buildFilters casts the selected item to NamedObject, so this
    // combo must only ever hold NamedObject entries.
    yearComboBox.setSelectedIndex(0);
    JPanel INPCPanelDate = new JPanel(new MigLayout("insets 0"));
    INPCPanelDate.add(GuiUtils.createBoldLabel("Año"), "wrap");
    INPCPanelDate.add(yearComboBox);
    tokenField.setText(token);
    final JPanel infoPanel = new JPanel(new MigLayout("insets 0"));
    infoPanel.add(GuiUtils.createSimpleLabel("Token Banxico (requerido para la descarga)"), "wrap");
    infoPanel.add(GuiUtils.setReadOnly(tokenField));
    JPanel INPCPanel = new JPanel(new MigLayout("insets 0"));
    INPCPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
    INPCPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    INPCPanel.add(INPCPanelDate);
    INPCPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    INPCPanel.add(infoPanel);
    INPCPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new BanxicoTokenAction(this))));
    INPCPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new BanxicoDownloadAction(this))));
    // The cast needs getMainComponent to return a JSplitPane. Any other component throws
    // ClassCastException while the toolbar is being built.
    INPCPanel.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) this.getMainComponent(), getTablePanel(), this.getOptionsPanel()))), "push, align r");

    // The listener is attached after the initial setSelectedIndex(0), so building the toolbar does
    // not itself trigger a reset.
    yearComboBox.addActionListener(e -> {
      reset();
    });
    return INPCPanel;
  }

  @Override
  protected PojoTable createTable() {
    final PojoTable resultsTable = new PojoTable(InpcDto.class, new PojoColumn[]{
      new DefaultPojoColumn("desde", "Desde", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
      new DefaultPojoColumn("hasta", "Hasta", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
      new DefaultPojoColumn("inpc", "INPC", "Índice Nacional de Precios al Consumidor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))}, false, true);
    // Column 0 is "Desde", so the most recent periods are listed first.
    resultsTable.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);
    return resultsTable;
  }

  @Override
  protected List<Filter> buildFilters() {
    List<Filter> filters = super.buildFilters();
    if (filters == null) {
      filters = new ArrayList<>();
    }
    // The year filter targets e.desde and is added only when buildFilter returns non-null. A
    // selection that yields no filter leaves the query unrestricted by year.
    CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter((NamedObject) yearComboBox.getSelectedItem(), null, "e.desde"));
    return filters;
  }

  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    final List<FilterPropertyWrapper> properties = new ArrayList<>();
    // The free-text "Mes" search targets the same e.desde column as the year combo, so both
    // restrictions apply together.
    properties.add(new FilterPropertyWrapper("Mes", new TextFilterProperty("e.desde", this)));
    return properties;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    return getCompanyService().countInpcs(filters);
  }

  @Override
  protected List<InpcDto> fetchPojos(List<Filter> filters, List<Order> sorts, int pageSize, int startRowIndex) {
    // The base class passes pageSize before startRowIndex, while the service takes them in the
    // opposite order, hence the swap.
    return getCompanyService().findInpcs(filters, sorts, startRowIndex, pageSize);
  }

  final void downloadInpcs() {
    // A null filter list counts every INPC row, so zero means the catalogue is empty and a full
    // import is offered.
    if (getCompanyService().countInpcs(null) == 0) {
      // With OK_CANCEL_OPTION, pressing OK returns OK_OPTION, which has the same value (0) as
      // YES_OPTION, so this test passes on OK.
      if (JOptionPane.showConfirmDialog(this.getWindow(), "El catálogo está vacío, ¿Desea importar todos los INPC's de Banxico (puede tardar algunos minutos)?",
        "Descarga Total",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        Thread task;
        ProgressDialog progressDialog = new ProgressDialog(this.getWindow());
        // The task receives the progress dialog so it can report to it. The title and message are
        // set just after the thread starts.
        task = new Thread(new InpcDownloadTask(this, progressDialog));
        task.setName("InpcBanxicoThread");
        task.start();
        progressDialog.updateTitleAndMessages("Descargando...", "Importanción inicial INPC's");
      }
    } else {
      YearSelectorDialog yearSelectorDialog = new YearSelectorDialog(this.getWindow());
      yearSelectorDialog.setFormDescription("Seleccione un mes para la descarga");
      final boolean confirmar = yearSelectorDialog.showYearSelector();
      if (confirmar) {
        // The left and right dates of this pair bound the count below for the selected year.
        Pair<LocalDate, LocalDate> pair = FormUtils.periodLocalDates(yearSelectorDialog.getSelectedYear(), -1);
        int createdRecords = getCompanyService().countInpcsBetween(pair.getLeft(), pair.getRight());
        // The table is reloaded only when at least one record is counted. The message below
        // reports the count in every case, including zero.
        if (createdRecords > 0) {
          reset();
        }
        JOptionPane.showMessageDialog(this.getWindow(), "Se crearon o actualizaron " + Integer.toString(createdRecords) + " registros", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  final void editBanxicoToken() {
    BanxicoTokenDialog dialog = new BanxicoTokenDialog(this.getWindow(), this.getCompanyService());
    // The field changes only when the dialog is confirmed, so a cancelled edit keeps the token
    // shown before.
    if (dialog.isConfirmed()) {
      tokenField.setText(dialog.getToken());
    }
  }
}
