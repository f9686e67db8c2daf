/*
 * Swing dialog that gathers the options for a payroll calculation run: periodicity, year, period,
 * payment date, monthly adjustment flags and an optional list of employee numbers. Changing
 * periodicity or year calls loadPeriodos, which refills the period combo and picks a default
 * period, and selecting a period calls updateFechaPago to propose a payment date. reload
 * repopulates the form with the periodicity and year events suppressed and then returns the
 * acceptance state. onAccept validates the form and, for a pre-calculation, starts
 * CalculoNominaTask on its own thread while the shared CalculoNominaDialog shows progress.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.main.dialog.BaseDialog;
import com.belnovio.cofac.accountpicker.model.PeriodoItem;
import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.accounting2.AnioConfig;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class PayrollCalculoDialog extends BaseDialog {
  ConfigService service;
  DataService nominaService;
  CrudFacade periodoService;
  EmpresaDto empresa;
  /**
   * Extra days added after the day following a period's end to propose a payment date for periods
   * without a calculation.
   */
  int offsetDays;
  ActionEventDisableableComboBox periodicidadCombo;
  ActionEventDisableableComboBox anioCombo;
  JComboBox<PeriodoItem> periodoCombo;
  JCheckBox preCalculoCheck;
  JXDatePicker fechaPagoPicker;
  JCheckBox subsidioAdjustCheck;
  JCheckBox isrAdjustCheck;
  JCheckBox empleadosCheck;
  JTextField empleadosField;
  /**
   * Created once in buildPanel and reused for every run; startCalculo clears its previous data
   * first.
   */
  CalculoNominaDialog calculoDialog;

  public PayrollCalculoDialog(Window parent, ConfigService service, DataService nominaService,
      CrudFacade periodoService, EmpresaDto empresa, int offsetDays) {
    super(parent);
    this.service = service;
    this.nominaService = nominaService;
    this.periodoService = periodoService;
    this.empresa = empresa;
    this.offsetDays = offsetDays;
    setTitle("Ejecutar Cálculo de Nómina");
    setHeaderTitle("Ejecutar Cálculo de Nómina");
    setHeaderDescription("Indique las opciónes para el cálculo de nómina");
  }

  @Override
  protected JComponent buildPanel() {
    // Calculo dialog
    calculoDialog = new CalculoNominaDialog(this, nominaService);
    calculoDialog.setTitle("Cálculo de Nómina");
    calculoDialog.setModal(false);
    calculoDialog.setEmpresa(empresa);
    calculoDialog.resetSelections();
    // Create components
    periodicidadCombo = new ActionEventDisableableComboBox(false);
    anioCombo = new ActionEventDisableableComboBox(false);
    periodoCombo = GuiUtils.createComboBox();
    
    preCalculoCheck = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
    fechaPagoPicker = new JXDatePicker();
    fechaPagoPicker.setFormats(new DateFormat[] {FormatUtils.SimpleDateFormat});
    subsidioAdjustCheck =
        GuiUtils.createCheckBox("Realizar Ajuste Mensual de Subsidio (se debe hacer en el último periodo del mes)");
    isrAdjustCheck =
        GuiUtils.createCheckBox("Realizar Ajuste Mensual de ISR (se debe hacer en el último periodo del mes)");
    empleadosCheck = GuiUtils.createCheckBox("Habilitar el cálculo para algunos empleados (números separados por coma)");
    empleadosField = GuiUtils.createTextField();
    // Add items
    periodicidadCombo.addItem("Semanal");
    periodicidadCombo.addItem("Decenal");
    periodicidadCombo.addItem("Catorcenal");
    periodicidadCombo.addItem("Quincenal");
    periodicidadCombo.addItem("Mensual");
    // Years run from 2014 up to one year past the current year, so the next year's periods can
    // already be selected.
    for (int i = 2014; i <= AnioConfig.anioActual + 1; i++) {
      anioCombo.addItem(i);
    }
    // The argument is autoboxed to Integer, which matches the Integer items added above.
    anioCombo.setSelectedItem(AnioConfig.anioActual);
    periodoCombo.setRenderer(new PeriodoNominaRenderer());
    // Create panel
    JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[100!]10[240!]"));
    // Add components
    panel.add(GuiUtils.createSimpleLabel("Seleccione el Periodo de Cálculo"), "wrap");
    panel.add(periodicidadCombo, "growx");
    panel.add(anioCombo, "growx");
    panel.add(periodoCombo, "growx, wrap 20");
    panel.add(preCalculoCheck, "growx");
    panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "align r");
    panel.add(fechaPagoPicker, "w 100!, wrap");
    panel.add(subsidioAdjustCheck, "span, wrap");
    panel.add(isrAdjustCheck, "span, wrap 20");
    panel.add(empleadosCheck, "span, wrap");
    panel.add(empleadosField, "span, growx, wrap 20");
    panel.add(buildButtonPanel(), "span, align center");

    // Listeners are attached only after the combos are filled, so adding the items above does not
    // trigger loadPeriodos while the panel is still being built.
    periodicidadCombo.addActionListener((ActionEvent e) -> {
      loadPeriodos();
    });
    anioCombo.addActionListener((ActionEvent e) -> {
      loadPeriodos();
    });
    periodoCombo.addActionListener((ActionEvent e) -> {
      updateFechaPago();
    });
    empleadosCheck.addActionListener((ActionEvent e) -> {
      updateEmpleadosField();
    });
    // Pre-calculation is on by default. The ISR adjustment box is disabled, so the user cannot
    // tick it and isIsrAdjust stays false unless code selects it.
    preCalculoCheck.setSelected(true);
    isrAdjustCheck.setEnabled(false);

    return panel;
  }

  /**
   * Loads the periods for the chosen periodicity and year in ascending period order and falls back
   * to the config service when the data service returns none. Each period is paired with any
   * existing calculation that has the same period number.
   */
  private void loadPeriodos() {
    String periodicidad = (String) periodicidadCombo.getSelectedItem();
    int anio = (Integer) anioCombo.getSelectedItem();
    List<PeriodoNominaDto> periodos = nominaService.findPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad",
        periodicidad), FilterFactory.eq("e.anio", anio)), Order.toList(Order.asc("e.periodo")), -1, -1);
    if (periodos.size() == 0) {
      periodos = service.findPeriodosNominaFallback(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad),
          FilterFactory.eq("e.anio", anio)), Order.toList(Order.asc("e.periodo")), -1, -1);
    }
    List<CalculoNominaDto> calculos = nominaService.findCalculosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad",
        periodicidad), FilterFactory.eq("e.anio", anio)), Order.toList(Order.asc("e.periodo")), -1, -1);
    // Keyed by period number; if two calculations share a number, the later one in the list wins.
    Map<Integer, CalculoNominaDto> calculosMap = new HashMap<>();
    for (CalculoNominaDto calculo : calculos) {
      calculosMap.put(calculo.getPeriodo(), calculo);
    }
    periodoCombo.removeAllItems();
    for (PeriodoNominaDto periodo : periodos) {
      PeriodoItem item = new PeriodoItem(calculosMap.get(periodo.getPeriodo()), periodo);
      // The first item is inserted instead of added because addItem on an empty combo auto-selects
      // it and fires an action event, which would run updateFechaPago before the list is complete.
      if (periodoCombo.getItemCount() == 0) {
        periodoCombo.insertItemAt(item, 0);
      } else {
        periodoCombo.addItem(item);
      }
    }
    // select the period following the last one that has a calculation
    int index = -1;
    for (int i = periodoCombo.getItemCount() - 1; i >= 0; i--) {
      PeriodoItem item = periodoCombo.getItemAt(i);
      if (calculosMap.containsKey(item.getPeriodoNomina().getPeriodo())) {
        index = i;
        if (index < periodoCombo.getItemCount() - 1) {
          index++;
        }
        break;
      }
    }
    // With no calculated period the first one is selected, and an empty list clears the selection
    // (-1).
    periodoCombo.setSelectedIndex(index >= 0 ? index : (periodos.size() > 0 ? 0 : -1));
  }

  private void updateFechaPago() {
    PeriodoItem periodoItem = (PeriodoItem) periodoCombo.getSelectedItem();
    if (periodoItem != null) {
      // An already calculated period keeps its stored payment date. Otherwise, with offsetDays =
      // 2, the date proposed is the period end plus 3 days.
      long offsetDays = 1L + this.offsetDays;
      fechaPagoPicker.setDate(
          periodoItem.hasCalculo() ? periodoItem.getFechaPago()
              : LocalDateUtils.fromLocalDate(
                  LocalDateUtils.toLocalDate(periodoItem.getFechaFin()).plusDays(offsetDays)));
    } else {
      // Reached when the period list is empty, so no stale date remains from a previous selection.
      fechaPagoPicker.setDate(null);
    }
  }

  private void updateEmpleadosField() {
    empleadosField.setEnabled(empleadosCheck.isSelected());
  }

  /**
   * Events on the periodicity and year combos are switched off while the selections are reset, so
   * loadPeriodos runs only once through the explicit call. The period combo still fires, so the
   * payment date is refreshed.
   */
  public boolean reload() {
    resetSelections();
    periodicidadCombo.setEventEnabled(false);
    anioCombo.setEventEnabled(false);
    loadPeriodos();
    updateEmpleadosField();
    periodicidadCombo.setEventEnabled(true);
    anioCombo.setEventEnabled(true);
    return isAccepted();
  }

  public String getPeriodicidad() {
    return (String) periodicidadCombo.getSelectedItem();
  }

  public int getAnio() {
    return (Integer) anioCombo.getSelectedItem();
  }

  public PeriodoItem getSelectedPeriodo() {
    return (PeriodoItem) periodoCombo.getSelectedItem();
  }

  public Date getFechaPago() {
    return fechaPagoPicker.getDate();
  }

  public boolean isSubsidioAdjust() {
    return subsidioAdjustCheck.isSelected();
  }

  public boolean isIsrAdjust() {
    return isrAdjustCheck.isSelected();
  }

  /**
   * Splits the field on commas and skips blank pieces, so "12, ,7" yields [12, 7]. A non-numeric
   * piece throws NumberFormatException. Returns null rather than an empty list when the box is
   * unchecked or no numbers were given.
   */
  public List<Integer> getEmpleadoNumeros() {
    List<Integer> vals = new ArrayList<>();
    if (empleadosCheck.isSelected()) {
      for (String s : StringUtils.split(empleadosField.getText(), ',')) {
        if (StringUtils.trim(s).length() > 0) {
          vals.add(Integer.parseInt(StringUtils.trim(s)));
        }
      }
    }
    return vals.size() == 0 ? null : vals;
  }

  /**
   * Validation errors are raised as RuntimeException carrying the message for the user. A payment
   * date is required only when pre-calculation is off. The dialog is marked accepted only when a
   * pre-calculation is started.
   */
  @Override
  public void onAccept() {
    if (periodoCombo.getSelectedItem() == null) {
      throw new RuntimeException("Seleccione un periodo válido");
    }
    PeriodoItem periodo = (PeriodoItem) periodoCombo.getSelectedItem();
    if (!preCalculoCheck.isSelected() && fechaPagoPicker.getDate() == null) {
      throw new RuntimeException("Indique una fecha de pago");
    }
    if (empleadosCheck.isSelected() && (getEmpleadoNumeros() == null || getEmpleadoNumeros().size() == 0)) {
      throw new RuntimeException("Indique al menos un número de empleado");
    }
    if (preCalculoCheck.isSelected()) {
      startCalculo(periodo);
      setIsAccepted(true);
    }
  }

  /**
   * Clears the data left on the shared dialog by the previous run, then reads the form values on
   * the calling thread before handing them to the task.
   */
  private void startCalculo(PeriodoItem periodo) {
    calculoDialog.setCalculo((CalculoNominaDto) null);
    calculoDialog.setEmpleados((List) null);
    calculoDialog.setConceptos((List) null);
    calculoDialog.setIncidencias((List) null);
    calculoDialog.setDetalles((List) null);
    int anio = getAnio();
    String periodicidad = getPeriodicidad();
    Date fechaPago = getFechaPago();
    boolean subsidioAdjust = isSubsidioAdjust();
    boolean isrAdjust = isIsrAdjust();
    // The period id is printed with two digits, and the description shows PRE-CALCULO where the
    // payment date would go.
    calculoDialog.setHeaderTitle("Cálculo: " + periodicidad + ", Año: " + anio
        + ", Periodo: " + FormatUtils.TwoDigitsFormat.format(periodo.getPeriodoNomina().getId()));
    calculoDialog.setHeaderDescription("Del "
        + FormatUtils.DayMonthFormat.format(periodo.getFechaInicio()) + " al " + FormatUtils.DayMonthFormat.format(periodo.getFechaFin()) + ", con fecha de pago el día: PRE-CALCULO");
    // The calculation runs on a separate named thread, so the event thread stays free to show the
    // progress dialog started just after.
    Thread thread = new Thread(new CalculoNominaTask(this, anio, periodo, periodicidad, fechaPago, subsidioAdjust, isrAdjust));
    thread.setName("CalculoNominaThread");
    thread.start();
    calculoDialog.showProgress(null, true);
  }
}
