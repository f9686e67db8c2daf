/*
 * Dialog that collects the options for a payroll calculation run and can launch it as a
 * pre-calculation on a background thread. Changing the periodicity or year reloads the period
 * list, and selecting a period fills in its pay date. Validation and the launch both happen in
 * onConfirm. The launch fills a non-modal PtuReportDialog with a title and date range, then starts
 * an AguinaldoCalcTask. Callers call reloadOptions to show the dialog, then read the chosen values
 * through the getters.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CalculoNominaDialog extends FormDialog {

   /**
    * Used only as the fallback source of named periods when calculoService returns none.
    */
   DataAccess periodoService;
   CatalogoDao calculoService;
   RecordService nominaService;
   /**
    * Built once per createContent and reused by every run; startCalculo clears its previous
    * results before each new one.
    */
   PtuReportDialog progressDialog;
   EmpresaDto empresa;

   String empresaClave;
   ActionEventDisableableComboBox periodicidadCombo;
   ActionEventDisableableComboBox anioCombo;
   JComboBox periodoCombo;
   JCheckBox preCalculoCheck;
   DatePickerField fechaPagoPicker;
   JCheckBox subsidioCheck;
   JCheckBox isrCheck;
   JCheckBox empleadosCheck;
   JTextField empleadosField;

   public CalculoNominaDialog(Window parent, DataAccess service,
            CatalogoDao calculoService, RecordService nominaService,
            EmpresaDto empresa, String empresaClave) {
      super(parent);
      this.periodoService = service;
      this.calculoService = calculoService;
      this.nominaService = nominaService;
      this.empresa = empresa;
      this.empresaClave = empresaClave;
      this.setTitle("Ejecutar Cálculo de Nómina");
      this.setFormTitle("Ejecutar Cálculo de Nómina");
      this.setFormDescription("Indique las opciónes para el cálculo de nómina");
   }

   @Override
   protected JComponent createContent() {
      // Non-modal, so it can show progress while this dialog stays open and the calculation thread
      // runs.
      progressDialog = new PtuReportDialog(this, calculoService);
      progressDialog.setTitle("Cálculo de Nómina");
      progressDialog.setModal(false);
      progressDialog.setEmpresa(empresa);
      progressDialog.buildLayout();
      periodicidadCombo = new ActionEventDisableableComboBox(false);
      anioCombo = new ActionEventDisableableComboBox(false);
      periodoCombo = GuiUtils.createComboBox();
      preCalculoCheck = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
      fechaPagoPicker = new DatePickerField();
      subsidioCheck = GuiUtils
               .createCheckBox("Realizar Ajuste Mensual de Subsidio (se debe hacer en el último pago del mes)");
      isrCheck = GuiUtils
               .createCheckBox("Realizar Ajuste Mensual de ISR (se debe hacer en el último pago del mes)");
      empleadosCheck = GuiUtils
               .createCheckBox("Habilitar el cálculo para algunos empleados (números separados por coma)");
      empleadosField = GuiUtils.createTextField();

      periodicidadCombo.addItem("Semanal");
      periodicidadCombo.addItem("Decenal");
      periodicidadCombo.addItem("Catorcenal");
      periodicidadCombo.addItem("Quincenal");
      periodicidadCombo.addItem("Mensual");
      // Offers every year from 2014 up to one past the current year, with the current year
      // preselected.
      for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) {
         anioCombo.addItem(i);
      }
      anioCombo.setSelectedItem(PayrollReport.currentYear);
      periodoCombo.setRenderer(new StatusCellRenderer());

      JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[100!]10[240!]"));
      panel.add(GuiUtils.createSimpleLabel("Seleccione el Periodo de Cálculo"), "wrap");
      panel.add(periodicidadCombo, "growx");
      panel.add(anioCombo, "growx");
      panel.add(periodoCombo, "growx, wrap 20");
      panel.add(preCalculoCheck, "growx");
      panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "align r");
      panel.add(fechaPagoPicker, "w 100!, wrap");
      panel.add(subsidioCheck, "span, wrap");
      panel.add(isrCheck, "span, wrap 20");
      panel.add(empleadosCheck, "span, wrap");
      panel.add(empleadosField, "span, growx, wrap 20");
      panel.add(this.createAcceptCancelPanel(), "span, align center");
      // Periodicity and year both reload the period list; choosing a period only refreshes the pay
      // date.
      periodicidadCombo.addActionListener(event -> loadPeriodos());
      anioCombo.addActionListener(event -> loadPeriodos());
      periodoCombo.addActionListener(event -> onPeriodoChanged());
      empleadosCheck.addActionListener(event -> onEmpleadosToggled());

      // Pre-calculation is ticked by default, so a plain confirm launches the task in onConfirm.
      preCalculoCheck.setSelected(true);
      // Only the subsidy adjustment can be ticked by the user at first; the ISR adjustment starts
      // disabled.
      isrCheck.setEnabled(false);
      return panel;
   }

   private void loadPeriodos() {
      String periodicidad = (String) periodicidadCombo.getSelectedItem();
      int anio = (int) anioCombo.getSelectedItem();

      // Named periods come from calculoService first, filtered by periodicity and year and sorted
      // by period number; the -1 arguments are passed for both paging values.
      List<PeriodoNominaDto> namedPeriodos = calculoService.findPeriodosNomina(
               CollectionUtils.toList(
                        FilterFactory.eq("e.periodicidad", periodicidad),
                        FilterFactory.eq("e.anio", anio)),
               CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);

      // Only when the first source has nothing for this periodicity and year is periodoService
      // asked with the same filters.
      if (namedPeriodos.size() == 0) {
         namedPeriodos = periodoService.findPeriodosNomina(
                  CollectionUtils.toList(
                           FilterFactory.eq("e.periodicidad", periodicidad),
                           FilterFactory.eq("e.anio", anio)),
                  CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
      }
      List<CalculoNominaDto> calculos = calculoService
               .findCalculosNomina(
                        CollectionUtils.toList(
                                 FilterFactory.eq("e.periodicidad", periodicidad),
                                 FilterFactory.eq("e.anio", anio)),
                        CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
      // Indexes existing calculations by period number; a repeated number keeps the last one in
      // ascending order.
      Map<Integer, CalculoNominaDto> map = new HashMap<>();
      for (CalculoNominaDto calculo : calculos) {
         map.put(calculo.getPeriodo(), calculo);
      }

      periodoCombo.removeAllItems();
      for (PeriodoNominaDto namedPeriodo : namedPeriodos) {
         // Pairs each named period with its calculation, or with null when none exists, which
         // makes the period count as not calculated.
         PayrollPeriod periodo = new PayrollPeriod(map.get(namedPeriodo.getPeriodo()), namedPeriodo);
         if (periodoCombo.getItemCount() == 0) {
            periodoCombo.insertItemAt(periodo, 0);
         } else {
            periodoCombo.addItem(periodo);
         }
      }

      // Select the period following the last one already calculated
      int selectedPos = -1;
      // Scans from the end, so the match nearest the end wins; on a match at the last position the
      // index is not advanced past the list.
      for (int i = periodoCombo.getItemCount() - 1; i >= 0; i--) {
         if (map.containsKey(((PayrollPeriod) periodoCombo.getItemAt(i)).getNamedPeriod().getId())) {
            selectedPos = i;
            if (selectedPos < periodoCombo.getItemCount() - 1) {
               selectedPos++;
            }
            break;
         }
      }
      // Without a match, the first period is chosen if any exist; with an empty list, -1 leaves
      // nothing selected.
      periodoCombo.setSelectedIndex(selectedPos >= 0 ? selectedPos : namedPeriodos.size() > 0 ? 0 : -1);
   }

   private void onPeriodoChanged() {
      PayrollPeriod periodo = (PayrollPeriod) periodoCombo.getSelectedItem();
      if (periodo != null) {
         // A calculated period shows its stored pay date; any other gets a date derived from the
         // period and the company key.
         fechaPagoPicker.setLocalDate(periodo.isCalculated() ? periodo.getPayDate()
                  : PayrollReport.shiftedDate(periodo, empresaClave));
      } else {
         // An empty or cleared period list also clears the date, which onConfirm then rejects.
         fechaPagoPicker.setLocalDate(null);
      }
   }

   private void onEmpleadosToggled() {
      empleadosField.setEnabled(empleadosCheck.isSelected());
   }

   /**
    * Rebuilds the layout, fills the periods with the periodicity and year events switched off so
    * loading does not trigger a second reload, syncs the employee field state, then shows the
    * dialog and returns its result.
    */
   public boolean reloadOptions() {
      buildLayout();
      periodicidadCombo.setEventEnabled(false);
      anioCombo.setEventEnabled(false);
      loadPeriodos();
      // Keeps the employee field's enabled state matching its checkbox after the rebuild.
      onEmpleadosToggled();
      periodicidadCombo.setEventEnabled(true);
      anioCombo.setEventEnabled(true);
      return super.showDialog();
   }

   public String getPeriodicidad() {
      return (String) periodicidadCombo.getSelectedItem();
   }

   public int getAnio() {
      return (int) anioCombo.getSelectedItem();
   }

   public PayrollPeriod getPeriodo() {
      return (PayrollPeriod) periodoCombo.getSelectedItem();
   }

   public LocalDate getFechaPago() {
      return fechaPagoPicker.getLocalDate();
   }

   public boolean isAjusteSubsidio() {
      return subsidioCheck.isSelected();
   }

   public boolean isAjusteIsr() {
      return isrCheck.isSelected();
   }

   /**
    * Splits on commas, trims each piece and skips blanks; for example "4, 7,,9" yields [4, 7, 9].
    * A non-numeric piece makes Integer.parseInt throw NumberFormatException.
    */
   public List<Integer> getEmpleadoIds() {
      List<Integer> empleadoIds = new ArrayList<>();
      if (empleadosCheck.isSelected()) {
         String[] ids = StringUtils.split(empleadosField.getText(), ',');
         for (String id : ids) {
            if (StringUtils.trim(id).length() > 0) {
               empleadoIds.add(Integer.parseInt(StringUtils.trim(id)));
            }
         }
      }
      // Returns null rather than an empty list when the box is unticked or no id was given.
      return empleadoIds.size() == 0 ? null : empleadoIds;
   }

   @Override
   public void onConfirm() {
      // Each failed check throws a RuntimeException carrying the message for the user.
      if (periodoCombo.getSelectedItem() == null) {
         throw new RuntimeException("Seleccione un periodo válido");
      }
      PayrollPeriod periodo = (PayrollPeriod) periodoCombo.getSelectedItem();
      if (fechaPagoPicker.getLocalDate() == null) {
         throw new RuntimeException("Indique una fecha de pago");
      }
      // The employee list is only required when its checkbox is ticked.
      if (empleadosCheck.isSelected() &&
               (getEmpleadoIds() == null || getEmpleadoIds().size() == 0)) {
         throw new RuntimeException("Indique al menos un número de empleado");
      }
      LocalDate fechaPago = getFechaPago();
      // A pay day of the 20th or earlier triggers the warning; for example the 15th asks for
      // confirmation, while the 28th does not.
      if (subsidioCheck.isSelected() && fechaPago != null && fechaPago.getDayOfMonth() <= 20) {
         StringBuilder message = new StringBuilder();
         message.append("<html><body>");
         message.append("El ajuste de subsidio se debe realizar en el último pago del mes.<br>");
         message.append("Por la fecha de pago es posible que no sea el último, aun así ¿Desea continuar?<br>");
         message.append("</body></html>");
         int opc = JOptionPane.showConfirmDialog(this, message.toString(), "Confirmación",
                  JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
         // OK_OPTION and YES_OPTION share the same value, so OK continues; cancel or closing the
         // prompt keeps the dialog open without running.
         if (opc != JOptionPane.YES_OPTION) {
            this.setKeepOpen(true);
            return;
         }
      }
      // Only a pre-calculation is launched here, and the dialog then stays open; otherwise it
      // returns without setting keep-open.
      if (preCalculoCheck.isSelected()) {
         startCalculo(periodo);
         this.setKeepOpen(true);
      }
   }

   private void startCalculo(PayrollPeriod period) {
      // Clears results left from a previous run so the progress dialog does not show stale data.
      progressDialog.setCalculo(null);
      progressDialog.setCfdis(null);
      progressDialog.setRegistros(null);
      progressDialog.setMetadatos(null);
      progressDialog.setIdentificaciones(null);
      // Captures the form values on the calling thread before the worker starts, so the task
      // receives fixed values rather than reading the controls later.
      int anio = getAnio();
      String periodicidad = getPeriodicidad();
      LocalDate fecha = getFechaPago();
      boolean ajusteSubsidio = isAjusteSubsidio();
      boolean ajusteIsr = isAjusteIsr();
      progressDialog.setFormTitle(
               "Cálculo: " + periodicidad + ", Año: " + anio +
                        ", Periodo: " + FormatUtils.TwoDigitsFormat.format(period.getNamedPeriod().getId()));
      // The description shows the period range and the literal PRE-CALCULO in place of the pay
      // date.
      progressDialog.setFormDescription(
               "Del " + period.getStart().format(LocalDateUtils.DayMonthFormat) +
                        " al " + period.getEnd().format(LocalDateUtils.DayMonthFormat) +
                        ", con fecha de pago el día: PRE-CALCULO");

      Thread thread = new Thread(new AguinaldoCalcTask(this, anio, period, periodicidad,
               fecha, ajusteSubsidio, ajusteIsr));
      thread.setName("CalculoNominaThread");
      thread.start();
      // Called after the thread has started, so the progress dialog opens while the task is
      // already running.
      progressDialog.showText(null, true);
   }
}
