/*
 * Lists closed cash-register cuts in a paged, sorted table and lets the user open, print or e-mail
 * the selected cut or browse its precortes. Filtering has two modes, chosen with radio buttons: a
 * single day from the date picker, or a year and month period from the two combos. Every change of
 * picker, radio or combo calls onFilterChanged, whose reset makes the base panel run getFilters,
 * countPojos and loadPojos again. The action classes hold this panel as owner and call its
 * package-private show, print and send methods, each of which reads the one selected row.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.mail.con.content.CorteMailContent;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.ventas.dialogs.PaymentsPanel;
import com.belnovio.cofac.ventas.dialogs.PrintCutDialog;
import com.belnovio.cofac.ventas.dialogs.TicketPreviewDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * The panel is its own listener for the radio buttons (actionPerformed), the picker's date
 * property (propertyChange) and both combos (itemStateChanged). The widget fields below are
 * assigned in createButtonPanel and are read by getFilters and updateFilterControls.
 */
public class CashCutPanel extends PojoPagedPanel<VentaCajaDto> implements ActionListener, ItemListener, PropertyChangeListener {
  ButtonGroup buttonGroup;
  JRadioButton dayRadio;
  JXDatePicker datePicker;
  JRadioButton periodRadio;
  /**
   * fromPeriodCombo holds years and toPeriodCombo holds month periods; the two are always passed
   * together to FormUtils.buildFilter.
   */
  JComboBox fromPeriodCombo;
  JComboBox toPeriodCombo;

  public CashCutPanel() {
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
  protected boolean hasDoubleClickAction() {
    return false;
  }

  @Override
  protected JPanel createButtonPanel(JPanel rowInfoPanel) {
    buttonGroup = new ButtonGroup();
    dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
    // The picker starts at today's date, so switching to day mode shows today's cuts unless
    // another day is picked.
    datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
    fromPeriodCombo = GuiUtils.createComboBox();
    toPeriodCombo = GuiUtils.createComboBox();
    // Years go in the first combo and month periods in the second; itemStateChanged disables the
    // month combo whenever index 0 of the year combo is picked.
    FormUtils.fillYears(fromPeriodCombo, true);
    FormUtils.fillMonthPeriods(toPeriodCombo, true);

    // Two rows on three columns: the radios on top, with the period radio spanning both combo
    // columns, and below them the picker, the 60-pixel year combo and the 150-pixel month combo.
    JPanel filterPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
    filterPanel.add(dayRadio);
    filterPanel.add(periodRadio, "span 2, wrap");
    filterPanel.add(datePicker, "growx");
    filterPanel.add(fromPeriodCombo, "growx");
    filterPanel.add(toPeriodCombo, "growx");

    //Empezar a agregar los componentes;
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowCashCutAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowPreCutAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintCashCutAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendCashCutAction(this))));
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttonPanel.add(filterPanel);
    // The toggle hands the split pane, table panel and search panel to NavigatorFilterAction;
    // "push, al r" keeps it at the right edge of the row.
    buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this,
       (JSplitPane) getContentComponent(), getTablePanel(),
       getSearchPanel()))), "push, al r");
    //Agregar oyentes y grupo
    buttonGroup.add(dayRadio);
    // Grouping makes the two radios exclusive, which updateFilterControls and getFilters rely on
    // when they test only dayRadio.
    buttonGroup.add(periodRadio);
    // Period mode is the default, and updateFilterControls must run after this so the enabled widgets
    // match the selected radio.
    periodRadio.setSelected(true);
    updateFilterControls();
    // Listeners are attached only after the initial selection and enabling are in place, so
    // building the panel does not start a reload.
    datePicker.addPropertyChangeListener("date", this);
    dayRadio.addActionListener(this);
    periodRadio.addActionListener(this);
    fromPeriodCombo.addItemListener(this);
    toPeriodCombo.addItemListener(this);
    //Devolver el panel
    return buttonPanel;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Registered only for the picker's "date" property, so each new date reloads the table.
    onFilterChanged();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // A radio click first swaps which widgets are enabled and only then reloads, so getFilters
    // reads the newly chosen mode.
    updateFilterControls();
    onFilterChanged();
  }

  private void updateFilterControls() {
    if (dayRadio.isSelected()) {
      datePicker.setEnabled(true);
      fromPeriodCombo.setEnabled(false);
      toPeriodCombo.setEnabled(false);
    } else {
      datePicker.setEnabled(false);
      fromPeriodCombo.setEnabled(true);
      toPeriodCombo.setEnabled(true);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // Only SELECTED events count; a combo change also fires DESELECTED for the old item, and
    // reacting to both would reload twice.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      if (e.getSource() == fromPeriodCombo) {
        // Picking index 0 of the year combo forces the month combo back to index 0 and disables
        // it. The listener is removed around setSelectedIndex so that change does not start a
        // second reload before the single one at the end of this method.
        if (fromPeriodCombo.getSelectedIndex() == 0) {
          toPeriodCombo.removeItemListener(this);
          toPeriodCombo.setSelectedIndex(0);
          toPeriodCombo.setEnabled(false);
          toPeriodCombo.addItemListener(this);
        } else {
          // Any other year re-enables the month combo that an earlier index 0 disabled.
          if (!toPeriodCombo.isEnabled()) {
            toPeriodCombo.setEnabled(true);
          }
        }
      }
      // Both combos end here, so one selection change reloads once.
      onFilterChanged();
    }
  }

  private void onFilterChanged() {
    try {
      // A failure while reloading is printed and shown in an error dialog instead of leaving the
      // Swing listener that called this.
      reset();
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  protected PojoTable createTable() {
    //Crear la tabla con las columnas correspondientes
    PojoColumn columnas[] = new PojoColumn[]{
       //Informacion basica
       new DefaultPojoColumn("fecha", "Fecha", "Fecha cuando se abrió la caja",
          CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
       new DefaultPojoColumn("numero", "No.", "Número de corte del día"),
       new DefaultPojoColumn("cajaNombre", "Terminal", "Terminal donde se realizó el corte de caja"),
       new DefaultPojoColumn("sucursalAlias", "Sucursal", "Identificador de la sucursal"),
       new DefaultPojoColumn("apertura", "Apertura", "Hora en que se abrió la caja",
          CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
       new DefaultPojoColumn("abrio", "Abrió", "Persona que abrió la caja"),
       new DefaultPojoColumn("precortes", "PreCortes", "Número de precortes realizados"),
       new DefaultPojoColumn("reaperturas", "Reaperturas", "Número de reaperturas realizadas"),
       new DefaultPojoColumn("cierre", "Cierre", "Hora en que se cerró la caja y realizó el corte",
          CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
       new DefaultPojoColumn("cerro", "Cerró", "Persona que cerró la caja"),
       //Informacion monetaria
       new DefaultPojoColumn("fondoFijo", "+Fondo Fijo", "Saldo de inicio en caja",
          CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
       new DefaultPojoColumn("totalEfectivo", "+Efectivo", "Total de ventas en efectivo",
          CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
       new DefaultPojoColumn("totalEntradas", "+Entradas", "Total de entradas varias en efectivo a la caja",
          CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
       new DefaultPojoColumn("totalSalidas", "-Salidas", "Total de salidas varias en efectivo de la caja",
          CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
       new DefaultPojoColumn("totalCaja", "Caja", "Importe total que había en caja",
          CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
       new DefaultPojoColumn("diferencia", "Diferencia", "Diferencia entre sistema y caja",
          CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
       new DefaultPojoColumn("observaciones", "Obs", "Observaciones")};
    // Newest first: rows sort by fecha descending and, within one day, by numero descending, so
    // cut 3 of a day sits above cut 2.
    PojoTable tabla = new PojoTable(VentaCajaDto.class, columnas, false, true);
    tabla.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);
    tabla.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
    Color rowColor = UIManager.getColor("Table.background");
    Color alternateColor = new Color(230, 230, 255);
    // The colorer takes the even-row color first, so even rows get the light lavender (230, 230,
    // 255) and odd rows the look-and-feel table background.
    tabla.setCellColorer(new DifferenceRowColorer(this, tabla, alternateColor, rowColor));
    return tabla;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> filters = new ArrayList<>();
    // The search panel offers text filters on the terminal name and the branch alias; the property
    // strings are query paths handed on to the DAO.
    filters.add(new FilterPropertyWrapper("Caja ", new TextFilterProperty("c.nombre", this)));
    filters.add(new FilterPropertyWrapper("Sucursal", new TextFilterProperty("s.Alias", this)));
    return filters;
  }

  @Override
  protected List<Filter> getFilters() {
    // The base panel's filters may come back null, hence the new list before anything is added.
    List<Filter> filters = super.getFilters();
    if (filters == null) { //Crear si es necesario
      filters = new ArrayList<>();
    }
    // In both modes only cuts that have a closing time are listed.
    filters.add(FilterFactory.notNull("e.cierre"));
    if (dayRadio.isSelected()) {
      Date day = datePicker.getDate();
      // An emptied picker falls back to today. Its listener is detached while the date is set,
      // because a date change would call onFilterChanged and start another reset while filters are
      // still being built.
      if (day == null) {
        day = new Date();
        datePicker.removePropertyChangeListener("date", this);
        datePicker.setDate(day);
        datePicker.addPropertyChangeListener("date", this);
      }
      // Bounds the day from DateUtils.trimDate(day) to DateUtils.dateEndDay(day), so every cut
      // dated that day matches whatever its time.
      filters.add(FilterFactory.bw("e.fecha",
         DateUtils.trimDate(day), DateUtils.dateEndDay(day)));
    } else {
      //Agregar el filtro del periodo seleccionado, si lo hay
      CfdiReportUtils.addIfNotNull(filters,
         FormUtils.buildFilter(fromPeriodCombo, toPeriodCombo, "e.fecha"));
    }
    return filters;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    // Counts with the same filters used by loadPojos, so the page count matches the rows loaded.
    return getCatalogoDao().countVentasCaja(filters);
  }

  @Override
  protected List<VentaCajaDto> loadPojos(List<Filter> filters, List<Order> orders, int pageNo, int pageSize) {
    // The DAO takes page size before page number, the reverse of this method's parameter order.
    return getCatalogoDao().findVentasCaja(filters, orders, pageSize, pageNo);
  }

  /**
   * Muestra el corte de caja seleccionado.
   */
  final void showCashCut() {
    // ShowCashCutAction enables its button only with exactly one row selected, so there is a
    // single DTO to read here.
    VentaCajaDto selected = getSelectedDto();
    // The company record is looked up for the session's empresaId on each call and handed to the
    // payments dialog.
    EmpresaDto empresa = getGlobalService().findEmpresa(getSession().getEmpresaId());
    // Passes 0 as the precorte id, where showPreCut passes a chosen precorte's id.
    PaymentsPanel panel = new PaymentsPanel(getWindow(), getApplicationContext(),
       getCatalogoDao(), getRecordService(), getReportService(), empresa, 0, selected.getId(), true);
    panel.showDialog();
  }

  /**
   * Muestra un precorte del corte seleccionado.
   * Si hay varios, permite elegir cual mostrar.
   */
  final void showPreCut() {
    VentaCajaDto selected = getSelectedDto();
    // Precortes of the selected cut, ordered by hora ascending, so index 0 is the earliest.
    List<PreCorteDto> precortes = getCatalogoDao().findPreCortes(FilterBuilders.eq("e.ventacaja_id",
       selected.getId()), CollectionUtils.toList(Order.asc("e.hora")), -1, -1);
    // ShowPreCutAction stays disabled unless the cut counts at least one precorte, so get(0) has
    // an element; with exactly one precorte it is shown without the chooser.
    int preCorteId = precortes.get(0).getId();
    if (precortes.size() > 1) {
      FilterableTableDialog<PreCorteDto> selector = new FilterableTableDialog<>(getWindow(), precortes,
         PreCorteDto.class, new PojoColumn[]{
         new DefaultPojoColumn("numero", "Número"),
         new DefaultPojoColumn("hora", "Hora", CellRendererFactory.of(FormatUtils.HourMinuteFormat)),
         new DefaultPojoColumn("cajero", "Cajero"),
         new DefaultPojoColumn("totalSistema", "Por Sistema", CellRendererFactory.of(FormatUtils.MillionFormat)),
         new DefaultPojoColumn("totalCaja", "Por Caja", CellRendererFactory.of(FormatUtils.MillionFormat)),});
      selector.setTitle("Selector de PreCortes");
      selector.setFormTitle("Selector de PreCortes");
      selector.setFormDescription("Seleccione un precorte para visualizar");
      selector.buildLayout();
      selector.setSize(600, 400);
      // When showWithoutData returns false, the method returns and no precorte is shown.
      if (!selector.showWithoutData()) {
        return;
      }
      PreCorteDto precorte = selector.getSelectedPojo();
      preCorteId = precorte.getId();
    }
    //Mostrar el precorte elegido
    EmpresaDto empresa = getGlobalService().findEmpresa(getSession().getEmpresaId());
    // Same dialog as showCashCut, but given the chosen precorte's id.
    PaymentsPanel panel = new PaymentsPanel(getWindow(), getApplicationContext(),
       getCatalogoDao(), getRecordService(), getReportService(), empresa, preCorteId, selected.getId(), true);
    panel.showDialog();
  }

  /**
   * Imprime el corte seleccionado a un ticket.
   */
  final void printCashCut() {
    VentaCajaDto selected = getSelectedDto();
    // The dialog gets the selected cut's id; only when showDialog returns true are its options
    // rendered into report text for the printer.
    PrintCutDialog dialog = new PrintCutDialog(getWindow(), null, 0, selected.getId());
    if (dialog.showDialog()) {
      String report = VentaCfdiHelper.renderCashCutReport(getGlobalService().findEmpresa(getSession().getEmpresaId()),
         getCatalogoDao(), getReportService(), dialog.buildOptions());
      VentaCfdiHelper.createPrinterFromContext(getWindow(), getApplicationContext(), null, report);
    }
  }

  /**
   * Envía el corte seleccionado al propietario.
   */
  final void sendCashCut() {
    VentaCajaDto selected = getSelectedDto();
    PrintCutDialog dialog = new PrintCutDialog(getWindow(), null, 0, selected.getId());
    // Builds the report exactly as printCashCut does, but sends the text into a preview dialog
    // paired with mail content made from the selected cut, and executePrintScript then runs on
    // that preview.
    if (dialog.showDialog()) {
      String report = VentaCfdiHelper.renderCashCutReport(getGlobalService().findEmpresa(getSession().getEmpresaId()),
         getCatalogoDao(), getReportService(), dialog.buildOptions());
      TicketPreviewDialog preview = new TicketPreviewDialog(getWindow(), getApplicationContext(), new CorteMailContent(selected),
         report);
      VentaCfdiHelper.executePrintScript(preview, report);
    }
  }
}
