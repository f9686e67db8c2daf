/*
 * Journal-entry page that lists entries in a paged table filtered by year, period and type, and
 * drives creation, duplication, editing, renumbering, type change, deletion, viewing, PDF export
 * and sending. The toolbar combos feed getFilters, and countRecords and fetchRecords pass those
 * filters to the entry service. Create, duplicate and edit each assert the consecutive-numbering
 * setting, load and sort two account lists, and open the PolizaPanel wizard. On confirmation,
 * create and duplicate copy the wizard's values into the DTO and insert a row, while edit
 * refetches the entry and updates its row. Toolbar actions built with this page call back into
 * these methods and work on the table's current selection.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.EditAction2;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.assetdisposal.dialog.ChangeTypeDialog;
import com.belnovio.cofac.assetdisposal.dialog.PeriodoDialog;
import com.belnovio.cofac.assetdisposal.dialog.PolizaPanel;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.assetdisposal.dialog.TransferMovementsDialog;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.accounting2.PolizaSigner;
import com.belnovio.cofac.reporte.jasper.PolizaReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.comparator.AbstractCodeTextProvider;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.springframework.util.Assert;

public class PolizaPage extends BaseReportPanel implements PropertyChangeListener {
   /**
    * The three combos stay null until buildToolbar runs, and getFilters dereferences typeCombo's
    * selection, so filtering depends on the toolbar having been built.
    */
   JComboBox yearCombo;
   JComboBox periodCombo;
   JComboBox typeCombo;

   public PolizaPage() {
      super(false, true);
   }

   @Override
   public String getPageTitle() {
      return "Contabilidad » Pólizas";
   }

   @Override
   public String getPageDescription() {
      return "Administración de las pólizas de contabilidad";
   }

   @Override
   protected String getAddLabel() {
      return "Agregar nueva póliza";
   }

   @Override
   protected String getEditLabel() {
      return "Modificar información de la póliza seleccionada";
   }

   @Override
   protected String getDeleteLabel() {
      return "Eliminar la póliza seleccionada";
   }

   /**
    * Empty-DTO hook behind createEmptyDto. It yields null here, while createPoliza builds its own
    * PolizaDto with default values.
    */
   protected PolizaDto createDto() {
      return null;
   }

   /**
    * Identity hook reached through the AbstractDto overload below, which casts to PolizaDto first;
    * a DTO of another type fails that cast with ClassCastException.
    */
   protected PolizaDto prepareDto(final PolizaDto dto) {
      return dto;
   }

   @Override
   protected JPanel buildToolbar(final JPanel content) {
      yearCombo = GuiUtils.createAutocompletionComboBox();
      periodCombo = GuiUtils.createAutocompletionComboBox();
      typeCombo = GuiUtils.createAutocompletionComboBox();
      CofacUtils.fillYearCombo(yearCombo, true);
      CofacUtils.fillPeriodCombo(periodCombo, true);
      // Type ids: -1 means no type filter, because getFilters skips ids below 0, while 3, 1 and 2
      // are matched against e.tipo. Egreso as 2 is the same id that AgregarEgresoAction passes to
      // createPoliza.
      typeCombo.addItem(new NamedObject(-1, "Todos"));
      typeCombo.addItem(new NamedObject(3, "Diario"));
      typeCombo.addItem(new NamedObject(1, "Ingreso"));
      typeCombo.addItem(new NamedObject(2, "Egreso"));
      // The wrap after the Tipo label ends the first MigLayout row, so each combo sits in the
      // second row under its own label.
      final JPanel panel = new JPanel(new MigLayout("insets 0"));
      panel.add(GuiUtils.createBoldLabel("Año"));
      panel.add(GuiUtils.createBoldLabel("Periodo"));
      panel.add(GuiUtils.createBoldLabel("Tipo"), "wrap");
      panel.add(yearCombo);
      panel.add(periodCombo);
      panel.add(typeCombo);
      final JPanel southGroup = new JPanel(new MigLayout("insets 0"));
      // Each button wraps an action built with this page, and those actions call back into the
      // methods below; EliminarPolizaAction, for one, calls deletePolizas.
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
      southGroup.add(new JSeparator(JSeparator.VERTICAL), "growy");
      southGroup.add(panel);
      southGroup.add(new JSeparator(JSeparator.VERTICAL), "growy");
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new PolizaToolbarAction(this))));
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new PreCalculoHost(this))));
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction2(this))));
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportPdfAction(this))));
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarPolizaAction(this))));
      southGroup.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarPolizasAction(this))));
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintPolizaMenuAction(this))));
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalculoNominaController(this))));
      southGroup.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
      southGroup.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendPolizasAction(this))));
      // An empty label taking 100% of the width pushes the split-pane toggle to the far right of
      // the row.
      southGroup.add(new JLabel(), "width 100%");
      // The cast fails with ClassCastException if getSplitPane returns anything other than a
      // JSplitPane.
      southGroup.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getLeftPanel(), getRightPanel()))));
      // One listener instance is shared by all three combos. It is attached only after they are
      // filled, so the selection events fired while items are added do not reach it.
      final FilterChangeListener listener = new FilterChangeListener(this);
      yearCombo.addItemListener(listener);
      periodCombo.addItemListener(listener);
      typeCombo.addItemListener(listener);
      return southGroup;
   }

   @Override
   protected PojoTable createTable() {
      final List<PojoColumn> columns = new ArrayList<PojoColumn>();
      columns.add(new DefaultPojoColumn("ejercicio", "Ejercicio", "Año de la póliza"));
      columns.add(new DefaultPojoColumn("periodo", "Periodo", "Mes de la póliza"));
      columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de la póliza", FormatUtils.SimpleDateFormat));
      // The KeyedPojoColumn ties the displayed tipoString to the query key e.tipo, the same key
      // getFilters uses for the type filter.
      columns.add(new KeyedPojoColumn("tipoString", "Tipo", "Indica si es póliza de diario, ingresos o egresos").setKeys("e.tipo"));
      columns.add(new DefaultPojoColumn("numero", "Número", "Número de póliza"));
      columns.add(new DefaultPojoColumn("concepto", "Concepto", "Concepto de la póliza"));
      columns.add(new DefaultPojoColumn("totalCargo", "Total Cargo", "Monto total de cargo", FormatUtils.MillionFormat));
      columns.add(new DefaultPojoColumn("totalAbono", "Total Abono", "Monto total de abono", FormatUtils.MillionFormat));
      columns.add(new DefaultPojoColumn("descripcionMetodo", "Método", "Método de pago"));
      columns.add(new DefaultPojoColumn("codigoMoneda", "Moneda", "Código de moneda"));
      columns.add(new DefaultPojoColumn("tipoCambio", "T. Cambio", "Tipo de cambio cuando la moneda no es el peso mexicano", FormatUtils.MillionFormat));
      return new PojoTable(PolizaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
   }

   @Override
   protected List<FilterEntry> createFilters() {
      final List<FilterEntry> filters = new ArrayList<FilterEntry>();
      // Both properties receive this page and use the e.-prefixed keys that getFilters also uses
      // for date and type.
      filters.add(new FilterEntry("Numero", new IntegerFilterProperty("e.numero", this)));
      filters.add(new FilterEntry("Concepto", new TextFilterProperty("e.concepto", this)));
      return filters;
   }

   @Override
   public void afterInsert() {
      super.afterInsert();
      // The base handling runs first, and only then does the permission object get its insert
      // callback with this page.
      getPermisos().onInsert(this);
   }

   @Override
   public void afterUpdate() {
      super.afterUpdate();
      getPermisos().onUpdate(this);
   }

   @Override
   public void propertyChange(final PropertyChangeEvent evt) {
      // Any property change, whatever its name or value, resets the page.
      reset();
   }

   @SuppressWarnings("unchecked")
   @Override
   protected List<Filter> getFilters() {
      // The superclass may return null; a new list is used then, so the date and type filters can
      // still be added.
      List<Filter> filters = super.getFilters();
      if (filters == null) {
         filters = new ArrayList<Filter>();
      }
      // A date filter on e.fecha is built from the selected year and period and added through
      // CurrencyUtils.addDateFilter.
      CurrencyUtils.addDateFilter(filters, CofacUtils.buildFilter(yearCombo, periodCombo, "e.fecha"));
      final NamedObject item = (NamedObject) typeCombo.getSelectedItem();
      if (item.getId() > -1) {
         filters.add(FilterFactory.eq("e.tipo", Integer.valueOf(item.getId())));
      }
      return filters;
   }

   void createPoliza(final int tipo) {
      // Only Ejercicio or Periodo pass the assertion, and any other value throws with the message.
      // A null value fails earlier, with NullPointerException on equals.
      final String tipoConsecutivo = getPolizaService().getConfigValue("__031__");
      Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
      // cuentas holds every account from getCuentas, while padres holds only the accounts matching
      // e.inactiva = false. Both lists are sorted in place, so they must be mutable, before they
      // go to the wizard.
      final List<CuentaContableDto> cuentas = getPolizaService().getCuentas();
      final List<CuentaContableDto> padres = getPolizaService().findCuentas(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), null, -1, -1);
      Collections.sort(cuentas, new AbstractCodeTextProvider());
      Collections.sort(padres, new CuentasComparator(this));
      final PolizaPanel wizard = new PolizaPanel(getParentWindow(), getSesion(), getPolizaService(), getMovimientoService(), getPermisos(), tipoConsecutivo, cuentas, padres, tipo, false);
      wizard.setTitle("Creación de Póliza");
      wizard.setSubtitle("Captura de Póliza Contable");
      wizard.setDescription("Capture la información de la póliza así como la relación de movimientos");
      // Defaults for a new entry: today's date, the requested type with its display name, number
      // 0, an empty concept and zero totals.
      final PolizaDto dto = new PolizaDto();
      dto.setFecha(new Date());
      dto.setTipo(tipo);
      dto.setTipoString(CofacUtils.getJournalTypeName(dto.getTipo()));
      dto.setNumero(0);
      dto.setConcepto("");
      dto.setTotalCargo(NumericUtils.ZERO);
      dto.setTotalAbono(NumericUtils.ZERO);
      // The wizard starts with an empty movement list and reports whether the user confirmed. On
      // cancel the table is left unchanged.
      final boolean confirmed = wizard.loadPoliza(dto, new ArrayList());
      if (confirmed) {
         // The id, date, number, concept and totals are read back from the wizard, so the new row
         // shows the values the wizard ended with rather than the defaults set above.
         dto.setId(wizard.getPolizaId());
         dto.setFecha(wizard.getFecha());
         dto.setNumero(wizard.getNumero());
         dto.setConcepto(wizard.getConcepto2());
         dto.setTotalCargo(wizard.getTotalCargo());
         dto.setTotalAbono(wizard.getTotalAbono());
         // Ejercicio and periodo come from the final date. Calendar.MONTH is zero-based, so a
         // March date gives 2 + 1 = period 3.
         final Calendar calendar = DateUtils.getCalendar();
         calendar.setTime(dto.getFecha());
         final int year = calendar.get(Calendar.YEAR);
         final int period = calendar.get(Calendar.MONTH) + 1;
         dto.setEjercicio(year);
         dto.setPeriodo(period);
         getPojoTable().getPojoModel().insertPojo(dto);
         reloadTable();
      }
   }

   final void duplicatePoliza() {
      // Works on the single selected entry. The cast and the getId call assume that an entry is
      // selected.
      final PolizaDto original = (PolizaDto) getSelectedItem();
      // The copy gets id 0, number 0 and today's date, as a new entry does in createPoliza. Its
      // modification date, payment method, currency and exchange rate are cleared, and whatever
      // else PaymentMapper.copy carries over is kept.
      final PolizaDto dto = PaymentMapper.copy(original);
      dto.setId(0);
      dto.setFecha(new Date());
      dto.setNumero(0);
      dto.setFechaModificacion(null);
      dto.setClaveMetodo(null);
      dto.setDescripcionMetodo(null);
      dto.setCodigoMoneda(null);
      dto.setDescripcionMoneda(null);
      dto.setTipoCambio(null);
      // Movements are fetched by the original's id. Each then has its id, póliza id and
      // contabilidad cleared, which detaches them from the original entry.
      final List<PolizaMovimientoDto> movimientos = getPolizaService().getMovimientos(original.getId());
      for (final PolizaMovimientoDto movto : movimientos) {
         movto.setId(0);
         movto.setPolizaId(0);
         movto.setContabilidad(null);
      }
      final String tipoConsecutivo = getPolizaService().getConfigValue("__031__");
      Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
      final List<CuentaContableDto> cuentas = getPolizaService().getCuentas();
      final List<CuentaContableDto> padres = getPolizaService().findCuentas(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), null, -1, -1);
      Collections.sort(cuentas, new AbstractCodeTextProvider());
      // Same configuration check and account loading as createPoliza, except that padres is sorted
      // with CuentasDuplicadoComparator.
      Collections.sort(padres, new CuentasDuplicadoComparator(this));
      final PolizaPanel wizard = new PolizaPanel(getParentWindow(), getSesion(), getPolizaService(), getMovimientoService(), getPermisos(), tipoConsecutivo, cuentas, padres, dto.getTipo(),
         false);
      wizard.setTitle("Creación de Póliza");
      wizard.setSubtitle("Captura de Póliza Contable");
      wizard.setDescription("Capture la información de la póliza así como la relación de movimientos");
      // On confirmation the wizard's values are copied back, and ejercicio and periodo are derived
      // exactly as in createPoliza.
      final boolean confirmed = wizard.loadPoliza(dto, movimientos);
      if (confirmed) {
         dto.setId(wizard.getPolizaId());
         dto.setFecha(wizard.getFecha());
         dto.setNumero(wizard.getNumero());
         dto.setConcepto(wizard.getConcepto2());
         dto.setTotalCargo(wizard.getTotalCargo());
         dto.setTotalAbono(wizard.getTotalAbono());
         final Calendar calendar = DateUtils.getCalendar();
         calendar.setTime(dto.getFecha());
         final int year = calendar.get(Calendar.YEAR);
         final int period = calendar.get(Calendar.MONTH) + 1;
         dto.setEjercicio(year);
         dto.setPeriodo(period);
         getPojoTable().getPojoModel().insertPojo(dto);
         reloadTable();
      }
   }

   @Override
   protected void editPoliza() {
      final String tipoConsecutivo = getPolizaService().getConfigValue("__031__");
      Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
      // Uses the table's selected entry. After the configuration check, an entry in a closed
      // period stops the edit with RuntimeException before any account is loaded.
      final PolizaDto original = (PolizaDto) getPojoTable().getSelectedPojo();
      if (getPolizaService().isPeriodoCerrado(original.getEjercicio(), original.getPeriodo())) {
         throw new RuntimeException("El periodo ha sido cerrado");
      }
      final List<CuentaContableDto> cuentas = getPolizaService().getCuentas();
      final List<CuentaContableDto> padres = getPolizaService().findCuentas(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), null, -1, -1);
      Collections.sort(cuentas, new AbstractCodeTextProvider());
      Collections.sort(padres, new CuentasEditComparator(this));
      // Not final, because the list is fetched again when renumbering is needed.
      List<PolizaMovimientoDto> movimientos = getPolizaService().getMovimientos(original.getId());
      try {
         // toMap throws on duplicated movement numbers, which are then renumbered
         movimientos.stream().collect(Collectors.toMap(m -> Integer.toString(m.getNumero()), m -> m));
      } catch (final IllegalStateException e) {
         // Example: two movements both numbered 3 make toMap throw. fixNumeros then runs for the
         // entry, and the list is fetched again, so the wizard receives the renumbered movements;
         // the collected map itself is never kept.
         getMovimientoService().fixNumeros(original.getId());
         movimientos = getPolizaService().getMovimientos(original.getId());
      }
      final PolizaPanel wizard = new PolizaPanel(getParentWindow(), getSesion(), getPolizaService(), getMovimientoService(), getPermisos(), tipoConsecutivo, cuentas, padres, original.getTipo(),
         false);
      wizard.setTitle("Edición de Póliza");
      wizard.setSubtitle("Edición de Póliza Contable");
      wizard.setDescription("Capture la información de la póliza así como la relación de movimientos");
      // The original DTO goes to the wizard. On confirmation the row is replaced with a copy
      // fetched by id, so it shows the service's values rather than the wizard's.
      final boolean confirmed = wizard.loadPoliza(original, movimientos);
      if (confirmed) {
         final PolizaDto dto = getPolizaService().findPoliza(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", original.getId())}));
         getPojoTable().getPojoModel().updatePojo(dto);
      }
   }

   final void renumberRange() {
      // The ids of all selected rows go to PeriodoDialog. After confirmation every selected row is
      // shifted by the same offset in the table model; for example, offset 5 turns numbers 10, 11
      // and 12 into 15, 16 and 17.
      final List<PolizaDto> selected = getSelectedItems();
      final List<Integer> ids = CollectionUtils.getIds(selected);
      final PeriodoDialog dialog = new PeriodoDialog(getParentWindow(), getMovimientoService(), ids);
      if (dialog.isConfirmed()) {
         final int desplazamiento = dialog.getOffset();
         for (final PolizaDto poliza : selected) {
            poliza.setNumero(poliza.getNumero() + desplazamiento);
            getPojoTable().getPojoModel().updatePojo(poliza);
         }
      }
   }

   final void changeTipo() {
      // Single selected entry. On confirmation the row gets the new type, its matching display
      // name and the number parsed by the dialog, so tipoString stays in step with tipo.
      final PolizaDto poliza = (PolizaDto) getSelectedItem();
      final ChangeTypeDialog dialog = new ChangeTypeDialog(getParentWindow(), getMovimientoService(), poliza);
      if (dialog.isConfirmed()) {
         poliza.setTipo(dialog.getSelectedType());
         poliza.setTipoString(CofacUtils.getJournalTypeName(poliza.getTipo()));
         poliza.setNumero(dialog.parseNumber());
         getPojoTable().getPojoModel().updatePojo(poliza);
      }
   }

   @Override
   protected void deletePolizas() {
      // Any answer other than OK leaves every row untouched.
      if (JOptionPane.showConfirmDialog(getParentWindow(), getDeleteMessage(), "Eliminar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
         return;
      }
      // The raw cast views the selected pojos as PolizaDto without checking their element types.
      final List<PolizaDto> listaBorrados = (List<PolizaDto>) (List) getPojoTable().getSelectedPojos();
      // For each entry its movements are deleted first and the row is removed after, and
      // afterDelete runs once per entry rather than once for the whole batch.
      for (final PolizaDto entry : listaBorrados) {
         getMovimientoService().deleteMovimientos(entry.getId());
         getPojoTable().getPojoModel().deletePojo(entry);
         this.afterDelete();
      }
   }

   @Override
   protected int countRecords(final List filters) {
      // Both the count and the fetch pass the same filter list from getFilters to the service.
      return getPolizaService().countPolizas(filters);
   }

   @Override
   protected List fetchRecords(final List filters, final List orders, final int offset, final int limit) {
      // The service takes limit before offset, the reverse of this method's parameter order.
      return getPolizaService().findPolizas(filters, orders, limit, offset);
   }

   final void viewPoliza() {
      final PolizaDto poliza = (PolizaDto) getPojoTable().getSelectedPojo();
      final PolizaViewDialog dialog = new PolizaViewDialog(this.getParentWindow(), getPolizaService(), getMovimientoService());
      dialog.setTitle("Ver Póliza");
      dialog.setSubtitle("Ver Póliza Contable");
      // Periods 1 to 12 get the plain description. A higher period, for example 13, gets the red
      // notice that the entry belongs to the fiscal year.
      if (poliza.getPeriodo() <= 12) {
         dialog.setDescription("Póliza del periodo");
      } else {
         dialog.setDescription("<html><font color=\"red\">LA PÓLIZA ES DEL EJERCICIO</font></html>");
      }
      dialog.show(poliza);
   }

   final void openPeriodoDialog() {
      // The transfer dialog receives both services; this method only builds it and queries
      // isConfirmed.
      final TransferMovementsDialog dialog = new TransferMovementsDialog(getParentWindow(), getPolizaService(), getMovimientoService());
      dialog.isConfirmed();
   }

   void sendPolizas(final boolean firmar, final boolean conFirmas) {
      final List<PolizaDto> polizas = getSelectedItems();
      // An empty selection throws RuntimeException instead of returning quietly; exportPdf does
      // the same.
      if (polizas.size() == 0) {
         throw new RuntimeException("No hay pólizas seleccionadas en la tabla");
      }
      // firmar chooses between signing through PolizaSigner and showing PolizaReport directly.
      // Both paths get the selected ids and the conFirmas flag, and the report's opcion parameter
      // is fixed at 1.
      final List<Integer> ids = polizas.stream().map(p -> p.getId()).collect(Collectors.toList());
      if (firmar) {
         PolizaSigner.firmarPolizas(this.getParentWindow(), getService(JasperReportService.class), ids, conFirmas);
      } else {
         final Map<String, Object> parameters = new HashMap<>();
         parameters.put("opcion", new Integer(1));
         parameters.put("ids", ids);
         parameters.put("conFirmas", conFirmas);
         getService(JasperReportService.class).showAwt(PolizaReport.class, parameters);
      }
   }

   final void exportPdf() {
      final List<PolizaDto> polizas = getSelectedItems();
      if (polizas.size() == 0) {
         throw new RuntimeException("No hay pólizas seleccionadas en la tabla");
      }
      final File file = FileChooserUtils.chooseSaveFile(this.getParentWindow(), "Polizas-Exportar");
      // A null file from the chooser ends the export before any thread is started.
      if (file == null) {
         return;
      }
      final ProgressDialog dialogo = new ProgressDialog(getParentWindow());
      // The thread is started before dialogo.open, so ExportPolizasTask, which holds the dialog,
      // may begin working before the dialog is shown.
      final Thread thread = new Thread(new ExportPolizasTask(this, polizas, dialogo, file));
      thread.setName("ExportarPolizasThread");
      thread.start();
      dialogo.open("Exportación de Pólizas", "Formato PDF");
   }

   @Override
   protected AbstractDto prepareDto(AbstractDto dto) {
      // Bridges the generic hook to the typed overload; the cast requires a PolizaDto.
      return this.prepareDto((PolizaDto) dto);
   }

   @Override
   protected AbstractDto createEmptyDto() {
      return this.createDto();
   }
}
