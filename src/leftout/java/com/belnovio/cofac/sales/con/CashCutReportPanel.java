/*
 * Shows closed cash-register cuts in a paged report table, filtered either by one day or by a
 * month and year period picked in the toolbar. Every change to a filter control goes through
 * reloadTable, which calls the base report's reset. The overrides buildFilters, countRows and
 * fetchRows are how the base report gets its rows. The toolbar actions read the single selected
 * row and call back into showCashCut, showPrecut, printCashCut or sendCashCut, each of which opens
 * a dialog for that cut. CashCutRowColorer paints the rows.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.filters.FilterEntry;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.ui.mesas.correo.CorteCajaEmailContent;
import com.belnovio.cofac.empresa.ui.sales.dialogs.CashCutConfirmDialog;
import com.belnovio.cofac.empresa.ui.sales.dialogs.CashCutDetailDialog;
import com.belnovio.cofac.cOn.auX.con.returns.PrinterDialogDevice;
import com.belnovio.cofac.helpers.ErrorUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.helpers.FilterListFactory;
import com.belnovio.cofac.accounting2.SalesDocumentUtils;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class CashCutReportPanel extends BaseReportPanel<VentaCajaDto> implements ActionListener, ItemListener, PropertyChangeListener {

  public CashCutReportPanel() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Punto de Venta » Cortes de Caja";
  }

  @Override
  public String getDescription() {
    return "Muestra todos los cortes de caja realizados";
  }

  @Override
  protected boolean isEditable() {
    return false;
  }

  /**
   * Filter controls created in buildFilterPanel and read in buildFilters. The two radio buttons
   * are exclusive through buttonGroup and decide whether datePicker or the month and year combos
   * apply.
   */
  ButtonGroup buttonGroup;
  JRadioButton filterByDayButton;
  JXDatePicker datePicker;
  JRadioButton filterByPeriodButton;
  JComboBox monthCombo;
  JComboBox yearCombo;

  @Override
  protected JPanel buildFilterPanel(final JPanel panel) {
    buttonGroup = new ButtonGroup();
    filterByDayButton = GuiUtils.createRadioButton("Filtrar por Día");
    datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    filterByPeriodButton = GuiUtils.createRadioButton("Filtrar por Periodo");
    monthCombo = GuiUtils.createComboBox();
    yearCombo = GuiUtils.createComboBox();

    // Llena los combos
    CofacUtils.fillMonthCombo(monthCombo, true);
    CofacUtils.fillPeriodCombo(yearCombo, true);

    // Organiza los controles
    JPanel dateFilter = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
    dateFilter.add(filterByDayButton);
    dateFilter.add(filterByPeriodButton, "span 2, wrap");
    dateFilter.add(datePicker, "growx");
    dateFilter.add(monthCombo, "growx");
    dateFilter.add(yearCombo, "growx");

    JPanel toolBar = new JPanel(new MigLayout("insets 0"));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
    toolBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowCashCutAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ViewPrecutAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintCashCutAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendCashCutAction(this))));
    toolBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    toolBar.add(dateFilter);
    toolBar.add(GuiUtils
            .reporteForm(new JToggleButton(new SplitPaneToggleAction(this,
                    (JSplitPane) getSplitPane(), getLeftPanel(), getRightPanel()))),
            "push, al r");

    // The default is the period filter, with its controls enabled to match. The listeners are
    // added only after this, so building the panel does not trigger a reload.
    buttonGroup.add(filterByDayButton);
    buttonGroup.add(filterByPeriodButton);
    filterByPeriodButton.setSelected(true);
    updateFilterEnabled();

    // Registra eventos
    datePicker.addPropertyChangeListener("date", this);
    filterByDayButton.addActionListener(this);
    filterByPeriodButton.addActionListener(this);
    monthCombo.addItemListener(this);
    yearCombo.addItemListener(this);

    return toolBar;
  }

  /**
   * Fired only for the picker's "date" property, so any new day reloads the table at once.
   */
  public void propertyChange(final PropertyChangeEvent evt) {
    reloadTable();
  }

  /**
   * Shared by both radio buttons: it switches which controls are enabled, then reloads with the
   * filter mode that is now active.
   */
  public void actionPerformed(final ActionEvent e) {
    updateFilterEnabled();
    reloadTable();
  }

  private void updateFilterEnabled() {
    if (filterByDayButton.isSelected()) {
      datePicker.setEnabled(true);
      monthCombo.setEnabled(false);
      yearCombo.setEnabled(false);
    } else {
      datePicker.setEnabled(false);
      monthCombo.setEnabled(true);
      yearCombo.setEnabled(true);
    }
  }

  /**
   * Only SELECTED events count, so a combo change reloads once and not also for the item it
   * deselects.
   */
  public void itemStateChanged(final ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      if (evt.getSource() == monthCombo) {
        // Choosing the first month entry resets the year to its first entry and disables it. The
        // listener is detached around setSelectedIndex so that change does not reload on its own;
        // the single reload below covers both.
        if (monthCombo.getSelectedIndex() == 0) {
          yearCombo.removeItemListener(this);
          yearCombo.setSelectedIndex(0);
          yearCombo.setEnabled(false);
          yearCombo.addItemListener(this);
        } else if (!yearCombo.isEnabled()) {
          yearCombo.setEnabled(true);
        }
      }
      reloadTable();
    }
  }

  /**
   * A failed reset is printed and shown in an error dialog, so a bad filter or service error does
   * not escape the event handler.
   */
  private void reloadTable() {
    try {
      reset();
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getOwnerWindow(), ErrorUtils.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  protected PojoTable createTable() {
    final PojoTable table = new PojoTable(
      VentaCajaDto.class,
      new PojoColumn[]{
        new DefaultPojoColumn("fecha", "Fecha", "Fecha cuando se abrió la caja", FormatUtils.SimpleDateFormat),
        new DefaultPojoColumn("numero", "No.", "Número de corte del día"),
        new DefaultPojoColumn("cajaNombre", "Terminal", "Terminal donde se realizó el corte de caja"),
        new DefaultPojoColumn("sucursalAlias", "Sucursal", "Identificador de la sucursal"),
        new DefaultPojoColumn("apertura", "Apertura", "Hora en que se abrió la caja", FormatUtils.HourMinuteFormat),
        new DefaultPojoColumn("abrio", "Abrió", "Persona que abrió la caja"),
        new DefaultPojoColumn("precortes", "PreCortes", "Número de precortes realizados"),
        new DefaultPojoColumn("reaperturas", "Reaperturas", "Número de reaperturas realizadas"),
        new DefaultPojoColumn("cierre", "Cierre", "Hora en que se cerró la caja y realizó el corte", FormatUtils.HourMinuteFormat),
        new DefaultPojoColumn("cerro", "Cerró", "Persona que cerró la caja"),
        new DefaultPojoColumn("fondoFijo", "+Fondo Fijo", "Saldo de inicio en caja", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("totalEfectivo", "+Efectivo", "Total de ventas en efectivo", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("totalEntradas", "+Entradas", "Total de entradas varias en efectivo a la caja", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("totalSalidas", "-Salidas", "Total de salidas varias en efetivo de la caja", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("totalCaja", "Caja", "Importe total que había en caja", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("diferencia", "Diferencia", "Diferencia entre sistema y caja", FormatUtils.MillionFormatSixDigits),
        new DefaultPojoColumn("observaciones", "Obs", "Observaciones")
      }, false, true
    );

    // Sorted newest first: descending by the date column, then descending by the cut number within
    // the same day.
    table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);
    table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);

    final Color evenRowColor = UIManager.getColor("Table.background");
    final Color oddRowColor = new Color(230, 230, 255);
    table.setCellColorer(new CashCutRowColorer(this, table, oddRowColor, evenRowColor));
    return table;
  }

  /**
   * Extra text filters on the terminal name and the branch alias, both bound to this panel as
   * their listener.
   */
  protected List<FilterEntry> createFilters() {
    final List<FilterEntry> filters = new ArrayList<FilterEntry>();
    filters.add(new FilterEntry("Caja ", new TextFilterProperty("c.nombre", this)));
    filters.add(new FilterEntry("Sucursal", new TextFilterProperty("s.Alias", this)));
    return filters;
  }

  @Override
  protected List<Filter> buildFilters() {
    // The base filters may come back null, so a fresh list is started in that case before filters
    // are added to it.
    List<Filter> filters = super.buildFilters();
    if (filters == null) {
      filters = new ArrayList<Filter>();
    }
    // Restricts the report to cuts whose cierre is set, that is, cuts that were closed.
    filters.add(FilterFactory.notNull("e.cierre"));

    if (filterByDayButton.isSelected()) {
      Date fecha = datePicker.getDate();
      // An empty picker falls back to today. The date is written back without the listener
      // attached, so filling it in here does not start a second reload while filters are being
      // built.
      if (fecha == null) {
        fecha = new Date();
        datePicker.removePropertyChangeListener("date", this);
        datePicker.setDate(fecha);
        datePicker.addPropertyChangeListener("date", this);
      }
      // Covers the whole chosen day, from DateUtils.trimDate to DateUtils.dateEndDay of the same
      // date.
      filters.add(FilterFactory.between("e.fecha", DateUtils.trimDate(fecha), DateUtils.dateEndDay(fecha)));
    } else {
      // Period mode appends whatever CofacUtils.buildFilter derives from the two combos for
      // e.fecha.
      FilterBuilder.appendFilters(filters, CofacUtils.buildFilter(monthCombo, yearCombo, "e.fecha"));
    }
    return filters;
  }

  @Override
  protected int countRows(final List<Filter> filters) {
    return getService().count(filters);
  }

  @Override
  protected List<VentaCajaDto> fetchRows(final List<Filter> filters, final List<Order> orders, final int rows, final int from) {
    // The service takes the offset before the row count, so the arguments are passed in the
    // reverse of this method's parameter order.
    return getService().fetch(filters, orders, from, rows);
  }

  /**
   * Needs exactly one selected row, which ShowCashCutAction checks before enabling itself. It
   * passes 0 in the position where showPrecut passes a precut id.
   */
  final void showCashCut() {
    final VentaCajaDto corte = getSelectedPojo();
    CashCutDetailDialog dlg = new CashCutDetailDialog(getOwnerWindow(),
      getAppContext(), getService(), getReportConfig(), getReportTemplate(),
      0, corte.getId(), true);
    dlg.showDialog();
  }

  final void showPrecut() {
    final VentaCajaDto corte = getSelectedPojo();
    // Loads every precut of the selected cut in ascending time order, with -1, -1 for the paging
    // arguments.
    final List<PreCorteDto> precortes = getService().fetchList(
      FilterListFactory.eq("e.ventacaja_id", corte.getId()),
      Order.toList(Order.asc("e.hora")),
      -1, -1
    );

    // get(0) needs at least one precut. ViewPrecutAction enables only when the row's precortes
    // count is above zero. With a single precut it is shown directly and no selector appears.
    int precorteId = precortes.get(0).getId();
    if (precortes.size() > 1) {
      final AccountSelectorDialog2<PreCorteDto> dlg = new AccountSelectorDialog2<PreCorteDto>(
        getOwnerWindow(), precortes, PreCorteDto.class,
        new PojoColumn[]{
          new DefaultPojoColumn("numero", "Número"),
          new DefaultPojoColumn("hora", "Hora", FormatUtils.HourMinuteFormat),
          new DefaultPojoColumn("cajero", "Cajero"),
          new DefaultPojoColumn("totalSistema", "Por Sistema", FormatUtils.MillionFormat),
          new DefaultPojoColumn("totalCaja", "Por Caja", FormatUtils.MillionFormat)});
      dlg.setTitle("Selector de PreCortes");
      dlg.setSubtitle("Selector de PreCortes");
      dlg.setPrompt("Seleccione un precorte para visualizar");
      dlg.buildContent();
      dlg.setSize(600, 400);
      // Cancelling the selector ends the method without opening any detail dialog.
      if (!dlg.isAccepted())
        return;
      precorteId = dlg.getSelectedValue().getId();
    }

    CashCutDetailDialog dlg;
    dlg = new CashCutDetailDialog(getOwnerWindow(),
      getAppContext(), getService(), getReportConfig(), getReportTemplate(),
      precorteId, corte.getId(), true);
    dlg.showDialog();
  }

  /**
   * The user confirms the cut data first. The accepted data is then rendered with the report
   * template and handed to the ticket printer. Declining the dialog does nothing.
   */
  final void printCashCut() {
    final VentaCajaDto corte = getSelectedPojo();
    final CashCutConfirmDialog dlg = new CashCutConfirmDialog(
      getOwnerWindow(), null, 0, corte.getId()
    );
    if (dlg.showDialog()) {
      final String data = SalesDocumentUtils.renderCorteCaja(getService(), getReportTemplate(), dlg.getSelectedData());
      SalesDocumentUtils.openTicketPrinter(getOwnerWindow(), getAppContext(), null, data);
    }
  }

  /**
   * Same confirm and render steps as printCashCut. Here the rendered text goes to
   * executeEscposScript through a PrinterDialogDevice that also carries CorteCajaEmailContent
   * built from the selected cut.
   */
  final void sendCashCut() {
    final VentaCajaDto corte = getSelectedPojo();
    final CashCutConfirmDialog dlg = new CashCutConfirmDialog(
      getOwnerWindow(), null, 0, corte.getId()
    );
    if (dlg.showDialog()) {
      final String data = SalesDocumentUtils.renderCorteCaja(getService(), getReportTemplate(), dlg.getSelectedData());
      SalesDocumentUtils.executeEscposScript(
        new PrinterDialogDevice(getOwnerWindow(),
          getAppContext(), new CorteCajaEmailContent(corte), data), data);
    }
  }
}
