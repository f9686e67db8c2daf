/*
 * Captures or edits one payment received from a single client across a set of receivable accounts,
 * and passes it to RecordService to be saved. loadCobro fills the form from a cobro and its rows,
 * attaches the item listeners last, and shows the dialog. Combo changes then go through
 * itemStateChanged to refresh dependent fields, and a currency change reprices every row through
 * recalculatePagos and resets the total. Per-row amounts are edited in ImporteMovimientoDialog,
 * and bank accounts are added or edited through BankAccountDialog. onConfirm validates the form,
 * checks the peso total against the rows, and then saves a new cobro or updates the existing one.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.SpeiCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.HtmlMessages;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements ItemListener so that one handler serves the four combos whose selection drives other
 * fields; the listener is registered only in loadCobro.
 */
public class PaymentCaptureDialog4 extends FormDialog implements ItemListener {
   CatalogoDao service;
   RecordService paymentService;
   DataAccess catalogService;
   String empresaCodigo;
   List<String> aplicaParaOptions;
   /**
    * Receivable accounts keyed by account id; each row looks up its own account with
    * getCuentaId(). The constructor takes the client from the first value, and that client is used
    * for the whole dialog.
    */
   Map<Integer, CuentaPorCobrarDto> cuentasPorCobrar;
   List<MonedaDto> monedas;
   /**
    * Tax lines per account id, passed unchanged to tax prorating in recalculatePagos and to
    * ImporteMovimientoDialog; partidasByCuenta below follows the same pattern.
    */
   Map<Integer, List<CfdiImpuestoDto>> impuestosByCuenta;
   Map<Integer, List<PartidaIngresoDto>> partidasByCuenta;
   /**
    * Turns an account's ingresoLugarExpedicion text into the integer code that
    * TaxUtils.fillTaxesJsonProrated takes.
    */
   Function<String, Integer> lugarExpedicionCodigo;
   /**
    * Passed through to tax prorating and to the per-row amount dialog.
    */
   boolean impuestosActivos;
   JTextField conceptoField;
   JComboBox aplicaParaCombo;
   JComboBox acumulableCombo;
   DateTimePanel2 fechaPagoPicker;
   JComboBox formaPagoCombo;
   ActionEventDisableableComboBox monedaCombo;
   BigDecimalTextField tipoCambioField;
   BigDecimalTextField montoField;
   JTextField numeroOperacionField;
   JComboBox cuentaClienteCombo;
   JComboBox cuentaContribuyenteCombo;
   JComboBox tipoCadenaCombo;
   JTextField certificadoPagoField;
   JTextField cadenaPagoField;
   JTextField selloPagoField;
   JTextField comentariosField;
   /**
    * Taken from the first receivable account; it filters the client bank-account query and is
    * written to the saved cobro.
    */
   int clienteId;
   /**
    * Zero until a cobro with an id is loaded or a new one is saved; onConfirm saves when it is
    * zero and updates otherwise.
    */
   int cobroId;
   /**
    * Copied from the loaded cobro and written back unchanged on confirm, as is emisorXmlId.
    */
   int emisorId;
   int emisorXmlId;
   /**
    * Rows of the cobro; each links to a receivable account through getCuentaId().
    */
   PojoTable movimientosTable;

   public PaymentCaptureDialog4(
	     Window ventana,
	     DataAccess catalogService,
	     CatalogoDao service,
	     RecordService paymentService,
	     String empresaCodigo,
	     List<String> aplicaParaOptions,
	     Map<Integer, CuentaPorCobrarDto> cuentasPorCobrar,
	     List<MonedaDto> monedas,
	     Map<Integer, List<CfdiImpuestoDto>> impuestosByCuenta,
	     Map<Integer, List<PartidaIngresoDto>> partidasByCuenta,
	     Function<String, Integer> lugarExpedicionCodigo,
	     boolean impuestosActivos) {
	  super(ventana);
	  this.catalogService = catalogService;
	  this.service = service;
	  this.paymentService = paymentService;
	  this.empresaCodigo = empresaCodigo;
	  this.aplicaParaOptions = aplicaParaOptions;
	  this.cuentasPorCobrar = cuentasPorCobrar;
	  this.monedas = monedas;
	  this.impuestosByCuenta = impuestosByCuenta;
	  this.partidasByCuenta = partidasByCuenta;
	  this.lugarExpedicionCodigo = lugarExpedicionCodigo;
	  this.impuestosActivos = impuestosActivos;
	  // iterator().next() throws NoSuchElementException on an empty map, so callers must pass at
	  // least one receivable account.
	  CuentaPorCobrarDto cuenta = cuentasPorCobrar.values().iterator().next();
	  this.clienteId = cuenta.getClienteId();
	  this.setTitle("Capturar Cobro");
	  this.setFormTitle("Nuevo cobro para: " + cuenta.getClienteNombre());
	  this.setFormDescription("Los campos con asterisco (*) son obligatorios");
   }

   @Override
   protected JComponent createContent() {
	  // Client accounts are those whose persona_id equals the client; taxpayer accounts below are
	  // those with no persona; both lists are ordered by account number.
	  List<CuentaBancariaDto> cuentasCliente = this.service.findCuentasBancarias(
		    CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", Integer.valueOf(this.clienteId))}),
		    CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}),
		    -1,
		    -1);
	  List<CuentaBancariaDto> cuentasContribuyente = this.service.findCuentasBancarias(
		    CollectionUtils.toList(new Filter[]{FilterFactory.isNull("e.persona_id")}),
		    CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}),
		    -1,
		    -1);
	  this.conceptoField = GuiUtils.createTextField();
	  this.aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
	  this.acumulableCombo = GuiUtils.createAutocompletionComboBox();
	  this.fechaPagoPicker = new DateTimePanel2();
	  this.formaPagoCombo = GuiUtils.createComboBox();
	  this.monedaCombo = new ActionEventDisableableComboBox();
	  this.tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
	  this.montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
	  this.numeroOperacionField = GuiUtils.createTextField();
	  this.cuentaClienteCombo = GuiUtils.createComboBox();
	  this.cuentaContribuyenteCombo = GuiUtils.createComboBox();
	  this.tipoCadenaCombo = GuiUtils.createComboBox();
	  this.certificadoPagoField = GuiUtils.createTextField();
	  this.cadenaPagoField = GuiUtils.createTextField();
	  this.selloPagoField = GuiUtils.createTextField();
	  this.comentariosField = GuiUtils.createTextField();
	  // The blank first item means no apply-to value; refreshAcumulableCombo treats it as no
	  // selection and leaves only a blank in the accumulable combo.
	  this.aplicaParaCombo.addItem("");
	  for (String aplicaPara : this.aplicaParaOptions) {
		 this.aplicaParaCombo.addItem(aplicaPara);
	  }
	  this.aplicaParaCombo.setSelectedIndex(0);
	  // Rows are CuentaPorCobrarMovimientoDto objects, read by property name; the amount columns
	  // use the same six-decimal format as the rate and amount fields.
	  this.movimientosTable = new PojoTable(CuentaPorCobrarMovimientoDto.class, new PojoColumn[]{
		  new DefaultPojoColumn("cuentaConcepto", "CxC", "Concepto de la cuenta por cobrar"),
		  new DefaultPojoColumn("moneda", "Moneda"),
		  new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
		  new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de parcialidad"),
		  new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", "Saldo anterior", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
		  new DefaultPojoColumn("importePagado", "Pagado", "Importe pagado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
		  new DefaultPojoColumn("saldoInsoluto", "Saldo Ins", "Saldo insoluto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
		  new DefaultPojoColumn("importePagadoMxn", "Pagado MXN", "Importe pagado en pesos mexicanos", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
	  }, false, false);
	  // Editing uses getSelectedRow(), which returns the first selected row.
	  this.movimientosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	  // The preferred viewport is small; the layout row sized 150 and set to grow gives the table
	  // its real height.
	  this.movimientosTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
	  this.movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
	  JScrollPane scroll = new JScrollPane(this.movimientosTable);
	  // getParent() returns the scroll pane's viewport only after the table has been placed in the
	  // JScrollPane, so this line must follow that step; it paints the area below the rows white.
	  this.movimientosTable.getParent().setBackground(Color.white);
	  // Items are the catalog keys; updateFormaPagoDependents looks each key back up in
	  // PaymentFormCatalog.catalog to get its numeric code.
	  PaymentFormCatalog.listPaymentFormsAlt().forEach(i -> formaPagoCombo.addItem(DescriptionCatalog.toKey(i)));
	  new ComboBoxAutoCompletion(this.formaPagoCombo);
	  // The blank first entry means no chain type; while it is selected, updateTipoCadenaFields
	  // clears and locks the three payment-chain fields.
	  this.tipoCadenaCombo.addItem("");
	  SpeiCatalog.TRANSFER_REGISTRY.fillComboBoxWithKeys(this.tipoCadenaCombo);
	  new ComboBoxAutoCompletion(this.tipoCadenaCombo);
	  for (MonedaDto moneda : monedas) {
		 this.monedaCombo.addItem(moneda.getCodigo());
	  }
	  // Index 0 is a placeholder with id 0 and no account object. onConfirm skips the format check
	  // for it and saves id 0, and loadCobro searches only for ids above 0.
	  this.cuentaClienteCombo.addItem(new NamedObject(0, ""));
	  for (CuentaBancariaDto cuenta : cuentasCliente) {
		 this.cuentaClienteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
	  }
	  this.cuentaContribuyenteCombo.addItem(new NamedObject(0, ""));
	  for (CuentaBancariaDto cuenta : cuentasContribuyente) {
		 this.cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
	  }
	  JPanel botonesCliente = new JPanel(new MigLayout("insets 0"));
	  botonesCliente.add(GuiUtils.createButton(new AgregarCuentaOrigenAction(this)));
	  botonesCliente.add(GuiUtils.createButton(new EditSourceAccountAction(this)));
	  JPanel botonesContribuyente = new JPanel(new MigLayout("insets 0"));
	  botonesContribuyente.add(GuiUtils.createButton(new AgregarCuentaDestinoPorFormaAction(this)));
	  botonesContribuyente.add(GuiUtils.createButton(new EditCuentaDestinoAction(this)));
	  // Five columns: a label, a fixed 120 field, a label, a fixed 120 field, and a growing 300
	  // column that holds the account buttons and widens spanning fields.
	  JPanel form = new JPanel(new MigLayout(
		    "insets 10", "[]5[120!]10[]5[120!] 5 [300,fill,grow]", "[][][][][][][][][][][][][][150,fill,grow]15[]"));
	  form.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
	  form.add(this.conceptoField, "span 3, growx, wrap");
	  form.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
	  form.add(this.aplicaParaCombo, "span 2, growx, wrap");
	  form.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
	  form.add(this.acumulableCombo, "span 3, growx, wrap");
	  form.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
	  form.add(this.fechaPagoPicker, "growx");
	  form.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "gapleft 20, wrap");
	  form.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
	  form.add(this.formaPagoCombo, "span 3, growx, wrap");
	  form.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
	  form.add(this.monedaCombo, "growx");
	  form.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
	  form.add(this.tipoCambioField, "growx, wrap");
	  form.add(GuiUtils.createBoldLabel("Monto Total"), "right");
	  form.add(this.montoField, "growx");
	  form.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
	  form.add(this.numeroOperacionField, "growx, wrap");
	  form.add(GuiUtils.createSimpleLabel("Cuenta del Cliente"), "right");
	  form.add(this.cuentaClienteCombo, "span 3, growx");
	  form.add(botonesCliente, "al l, wrap");
	  form.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
	  form.add(this.cuentaContribuyenteCombo, "span 3, growx");
	  form.add(botonesContribuyente, "al l, wrap");
	  form.add(GuiUtils.createSimpleLabel("Tipo Cadena"), "right");
	  form.add(this.tipoCadenaCombo, "growx");
	  form.add(GuiUtils.createSimpleLabel("Certificado de Pago"), "skip 1, right");
	  form.add(this.certificadoPagoField, "span, growx, wrap");
	  form.add(GuiUtils.createSimpleLabel("Cadena de Pago"), "right");
	  form.add(this.cadenaPagoField, "span 2, growx");
	  form.add(GuiUtils.createSimpleLabel("Sello de Pago"), "right");
	  form.add(this.selloPagoField, "span, growx, wrap");
	  form.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
	  form.add(this.comentariosField, "span, growx, wrap 15");
	  form.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyChargeAction(this))), "skip 1, span, al l, wrap");
	  form.add(scroll, "span, grow, wrap");
	  form.add(this.createAcceptCancelPanel(), "span, center");
	  this.addWindowListener(new WindowActivatedListener(this));
	  // Enter moves focus along this chain. Editable combos bind their editor component, because
	  // that component holds focus while the user types. The account combos and payment-chain
	  // fields are left out, so Enter goes from the operation number to comments and then to the
	  // accept button.
	  this.bindEnterNavigation(this.conceptoField, this.aplicaParaCombo);
	  this.bindEnterNavigation((JComponent) this.aplicaParaCombo.getEditor().getEditorComponent(), this.acumulableCombo);
	  this.bindEnterNavigation((JComponent) this.acumulableCombo.getEditor().getEditorComponent(), this.fechaPagoPicker.getDatePicker().getEditor());
	  this.bindEnterNavigation(this.fechaPagoPicker.getDatePicker().getEditor(), this.fechaPagoPicker.getTimeField());
	  this.bindEnterNavigation(this.fechaPagoPicker.getTimeField(), this.formaPagoCombo);
	  this.bindEnterNavigation((JComponent) this.formaPagoCombo.getEditor().getEditorComponent(), this.monedaCombo);
	  this.bindEnterNavigation(this.monedaCombo, this.tipoCambioField);
	  this.bindEnterNavigation(this.tipoCambioField, this.montoField);
	  this.bindEnterNavigation(this.montoField, this.numeroOperacionField);
	  this.bindEnterNavigation(this.numeroOperacionField, this.comentariosField);
	  this.bindEnterNavigation(this.comentariosField, this.getAcceptButton());
	  return form;
   }

   /**
    * Dispatches by event source; each handler updates the fields that depend on that combo.
    */
   @Override
   public void itemStateChanged(ItemEvent e) {
	  // Deselection events are ignored, so each change is handled once.
	  if (e.getStateChange() == ItemEvent.SELECTED) {
		 if (e.getSource() == this.aplicaParaCombo) {
			this.refreshAcumulableCombo();
		 } else if (e.getSource() == this.formaPagoCombo) {
			this.updateFormaPagoDependents();
		 } else if (e.getSource() == this.monedaCombo) {
			this.onMonedaChanged();
		 } else if (e.getSource() == this.tipoCadenaCombo) {
			this.updateTipoCadenaFields();
		 }
	  }
   }

   /**
    * Rebuilds the accumulable options from the selected apply-to value. The blank item always
    * comes first, so any earlier choice is dropped; for example, switching apply-to back to blank
    * leaves the combo holding only the blank.
    */
   private void refreshAcumulableCombo() {
	  this.acumulableCombo.removeAllItems();
	  this.acumulableCombo.addItem("");
	  // stripToNull makes a whitespace-only entry count as none, so no TaxUtils lookup runs for
	  // it.
	  String aplicaPara = StringUtils.stripToNull((String) this.aplicaParaCombo.getSelectedItem());
	  if (aplicaPara != null) {
		 TaxUtils.fillIncomeTypeItems(this.empresaCodigo, aplicaPara, this.acumulableCombo);
	  }
   }

   /**
    * Parses the selected payment form's catalog name as an integer code and enables only the
    * fields that code uses. For example, code 6 enables the client account, disables and resets
    * the taxpayer account, and disables the chain type; code 3 enables all three.
    */
   private void updateFormaPagoDependents() {
	  int codigo = Integer.parseInt(PaymentFormCatalog.catalog.find((String) this.formaPagoCombo.getSelectedItem()).getName());
	  // Bank accounts only apply to some payment method codes; the chain type only to code 3
	  this.cuentaClienteCombo.setEnabled(codigo >= 2 && codigo <= 6 || codigo == 28 || codigo == 29);
	  // Resetting a disabled combo to the placeholder keeps an account the user can no longer
	  // change from being saved with a payment form that does not use it.
	  if (!this.cuentaClienteCombo.isEnabled() && this.cuentaClienteCombo.getSelectedIndex() > 0) {
		 this.cuentaClienteCombo.setSelectedIndex(0);
	  }
	  this.cuentaContribuyenteCombo.setEnabled(codigo >= 2 && codigo <= 5 || codigo == 28 || codigo == 29);
	  if (!this.cuentaContribuyenteCombo.isEnabled() && this.cuentaContribuyenteCombo.getSelectedIndex() > 0) {
		 this.cuentaContribuyenteCombo.setSelectedIndex(0);
	  }
	  this.tipoCadenaCombo.setEnabled(codigo == 3);
	  // Notifies property listeners of the new code; because the old value is passed as null, the
	  // event fires on every call.
	  this.firePropertyChange("formaPago", null, Integer.valueOf(codigo));
	  // Reapplies the chain-field rules, since the chain type combo may have just been disabled
	  // while a value was still selected.
	  this.updateTipoCadenaFields();
   }

   /**
    * Resets the rate for the new currency, reprices the rows, and then replaces the total with the
    * sum of the rows. A peso amount sums importePagadoMxn and any other amount sums importePagado;
    * for example, rows paying 100 and 250 give a total of 350.
    */
   private void onMonedaChanged() {
	  String cuentaMoneda = (String) this.monedaCombo.getSelectedItem();
	  if ("MXN".equals(cuentaMoneda)) {
		 // MXN needs no rate, so the rate is cleared and locked. Any other currency starts at zero
		 // and must be typed in; until then, recalculatePagos prices with a rate of 1.
		 this.tipoCambioField.setValue(null);
		 this.tipoCambioField.setEditable(false);
	  } else {
		 this.tipoCambioField.setValue(NumericUtils.ZERO);
		 this.tipoCambioField.setEditable(true);
	  }
	  this.recalculatePagos();
	  // isPesoAmount receives the rate just set above, so the column summed follows the new
	  // currency.
	  boolean pesos = CfdiReportUtils.isPesoAmount(cuentaMoneda, this.tipoCambioField.getValue());
	  BigDecimal totalPagado = NumericUtils.ZERO;
	  for (int i = 0; i < this.movimientosTable.getRowCount(); ++i) {
		 CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) this.movimientosTable.getPojoModel().getPojo(i);
		 if (pesos) {
			totalPagado = NumericUtils.bgAdd(totalPagado, movimiento.getImportePagadoMxn());
		 } else {
			totalPagado = NumericUtils.bgAdd(totalPagado, movimiento.getImportePagado());
		 }
	  }
	  this.montoField.setValue(totalPagado);
   }

   /**
    * Reprices every row against the current payment currency and rate. For each row it sets the
    * exchange rate, reprorates the taxes into the row's JSON, and derives importePagadoMxn from
    * that JSON. Each row is then replaced in the model so the table repaints.
    */
   final void recalculatePagos() {
	  String cuentaMoneda = (String) this.monedaCombo.getSelectedItem();
	  BigDecimal cuentaTipoCambio = NumericUtils.safeBg(this.tipoCambioField.getValue());
	  // A rate that reads as zero after safeBg falls back to 1, so no row rate is derived from a
	  // zero payment rate.
	  if (NumericUtils.eqZero(cuentaTipoCambio)) {
		 cuentaTipoCambio = NumericUtils.ONE;
	  }
	  for (int i = 0; i < this.movimientosTable.getRowCount(); ++i) {
		 CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) this.movimientosTable.getPojoModel().getPojo(i);
		 CuentaPorCobrarDto cuenta = this.cuentasPorCobrar.get(movimiento.getCuentaId());
		 // Rate rules: if both are MXN there is no rate; the same currency gives 1; a peso
		 // document paid in a foreign currency also gives 1; otherwise the payment rate is divided
		 // by the document's rate and rounded to six places. Example: a EUR document at 19.0 paid
		 // in USD at 17.5 gives 17.5 / 19.0 = 0.921053.
		 if ("MXN".equals(movimiento.getMoneda()) && "MXN".equals(cuentaMoneda)) {
			movimiento.setTipoCambio(null);
		 } else if (cuentaMoneda.equals(movimiento.getMoneda())) {
			movimiento.setTipoCambio(NumericUtils.ONE);
		 } else if ("MXN".equals(movimiento.getMoneda())) {
			movimiento.setTipoCambio(NumericUtils.ONE);
		 } else {
			movimiento.setTipoCambio(NumericUtils.bgRound(NumericUtils.bgDivide(cuentaTipoCambio, cuenta.getTipoCambio()), 6));
		 }
		 BigDecimal documentSubTotal = cuenta.getDocSubtotal();
		 BigDecimal documentDescuento = cuenta.getDocDescuento();
		 String documentCurrencyCode = cuenta.getMoneda();
		 BigDecimal documentMoneyExchange = movimiento.getTipoCambio();
		 // The issue-place code comes from applying lugarExpedicionCodigo to the account's place
		 // text; the Integer it returns is unboxed, so it must not be null.
		 int ingresoCodLugarExpedicion = this.lugarExpedicionCodigo.apply(cuenta.getIngresoLugarExpedicion()).intValue();
		 // Receives the row's own JSON object and does not use a return value; the next line reads
		 // the prorated result back from that object.
		 TaxUtils.fillTaxesJsonProrated(
			   movimiento.getImpuestosJson(),
			   documentSubTotal,
			   documentDescuento,
			   cuentaMoneda,
			   cuentaTipoCambio,
			   documentCurrencyCode,
			   documentMoneyExchange,
			   this.impuestosByCuenta.get(movimiento.getCuentaId()),
			   this.partidasByCuenta.get(movimiento.getCuentaId()),
			   movimiento.getImportePagado(),
			   ingresoCodLugarExpedicion,
			   this.impuestosActivos);
		 // importePagadoMxn is recomputed from the JSON just filled, read against this account's
		 // tax list.
		 movimiento.setImportePagadoMxn(TaxUtils.sumTaxesFromJsonWithList(movimiento.getImpuestosJson(), this.impuestosByCuenta.get(movimiento.getCuentaId())));
		 this.movimientosTable.getPojoModel().replacePojo(movimiento, i);
	  }
   }

   /**
    * A blank chain type clears the certificate, chain and seal fields; these three fields are
    * editable exactly when a chain type is chosen.
    */
   private void updateTipoCadenaFields() {
	  String tipoCadena = StringUtils.trimToNull((String) this.tipoCadenaCombo.getSelectedItem());
	  if (tipoCadena == null) {
		 this.certificadoPagoField.setText(null);
		 this.cadenaPagoField.setText(null);
		 this.selloPagoField.setText(null);
	  }
	  this.certificadoPagoField.setEditable(tipoCadena != null);
	  this.cadenaPagoField.setEditable(tipoCadena != null);
	  this.selloPagoField.setEditable(tipoCadena != null);
   }

   /**
    * Gives focus to the concept field, the first required field.
    */
   final void focusConcepto() {
	  this.conceptoField.requestFocus();
   }

   /**
    * Fills the form from the cobro and its rows, shows the dialog, and returns the result of
    * showDialog. A cobro with id 0 is saved as new on confirm.
    */
   public boolean loadCobro(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> detalles) {
	  // The widgets are assigned only in createContent, so this call must come before any of them
	  // is touched.
	  this.buildLayout();
	  this.cobroId = cobro.getId();
	  this.emisorId = cobro.getEmitidoId();
	  this.emisorXmlId = cobro.getEmitidoXmlId();
	  this.conceptoField.setText(cobro.getConcepto());
	  this.aplicaParaCombo.setSelectedItem(cobro.getAplicaPara());
	  // Called directly because the item listeners are attached only at the end; without this
	  // call, the accumulable combo would not yet hold the options the stored value is chosen
	  // from.
	  this.refreshAcumulableCombo();
	  this.acumulableCombo.setSelectedItem(cobro.getAcumulable());
	  this.fechaPagoPicker.setDateTime(cobro.getFechaPago());
	  this.formaPagoCombo.setSelectedItem(cobro.getFormaPago());
	  // Also called directly, for the same reason, so the account and chain-field rules match the
	  // loaded payment form.
	  this.updateFormaPagoDependents();
	  this.monedaCombo.setSelectedItem(cobro.getMoneda());
	  // Editability is set here by hand to match onMonedaChanged, which must not run at this point
	  // because it would reset the loaded rate and total.
	  this.tipoCambioField.setEditable(!"MXN".equals(cobro.getMoneda()));
	  this.tipoCambioField.setValue(cobro.getTipoCambio());
	  this.montoField.setValue(cobro.getMonto());
	  this.numeroOperacionField.setText(cobro.getNumeroOperacion());
	  // Account ids above 0 are matched against the combo items; an id with no matching item
	  // leaves the placeholder selected. The taxpayer account below works the same way.
	  if (cobro.getCuentaEmisorId() > 0) {
		 for (int i = 0; i < this.cuentaClienteCombo.getItemCount(); ++i) {
			NamedObject item = (NamedObject) this.cuentaClienteCombo.getItemAt(i);
			if (cobro.getCuentaEmisorId() == item.getId()) {
			   this.cuentaClienteCombo.setSelectedIndex(i);
			   break;
			}
		 }
	  }
	  if (cobro.getCuentaReceptorId() > 0) {
		 for (int i = 0; i < this.cuentaContribuyenteCombo.getItemCount(); ++i) {
			NamedObject item = (NamedObject) this.cuentaContribuyenteCombo.getItemAt(i);
			if (cobro.getCuentaReceptorId() == item.getId()) {
			   this.cuentaContribuyenteCombo.setSelectedIndex(i);
			   break;
			}
		 }
	  }
	  // onConfirm writes extra either as an empty object or with all four chain keys; in a
	  // non-empty object, getString throws JSONException if a key is missing.
	  JSONObject jsonData = cobro.getExtra() != null ? new JSONObject(cobro.getExtra()) : new JSONObject();
	  if (jsonData.length() > 0) {
		 this.tipoCadenaCombo.setSelectedItem(jsonData.getString("tipocadena"));
		 this.certificadoPagoField.setText(jsonData.getString("certificadopago"));
		 this.cadenaPagoField.setText(jsonData.getString("cadenapago"));
		 this.selloPagoField.setText(jsonData.getString("sellopago"));
	  }
	  this.comentariosField.setText(cobro.getComentarios());
	  // The rows become the table model; later repricing and row editing replace them in that
	  // model.
	  this.movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(detalles));
	  // Listeners are attached only after every field is filled, so the selections made in code
	  // above do not trigger onMonedaChanged, which would reset the loaded rate and overwrite the
	  // loaded total.
	  this.aplicaParaCombo.addItemListener(this);
	  this.formaPagoCombo.addItemListener(this);
	  this.monedaCombo.addItemListener(this);
	  this.tipoCadenaCombo.addItemListener(this);
	  this.tipoCambioField.addFocusListener(new CobroFocusLostAdapter(this));
	  return this.showDialog();
   }

   public int getCobroId() {
	  return this.cobroId;
   }

   @Override
   public void onConfirm() {
	  String concepto = StringUtils.trimToNull(this.conceptoField.getText());
	  if (concepto == null) {
		 throw new RuntimeException("El concepto es requerido");
	  }
	  String aplicaPara = StringUtils.trimToNull((String) this.aplicaParaCombo.getSelectedItem());
	  String acumulable = StringUtils.trimToNull((String) this.acumulableCombo.getSelectedItem());
	  Date fechaPago = this.fechaPagoPicker.getDateTime();
	  if (fechaPago == null) {
		 throw new RuntimeException("La fecha es requerida");
	  }
	  String formaPago = (String) this.formaPagoCombo.getSelectedItem();
	  if (formaPago == null) {
		 throw new RuntimeException("La forma de pago es requerida");
	  }
	  String cuentaMoneda = (String) this.monedaCombo.getSelectedItem();
	  if (cuentaMoneda == null) {
		 throw new RuntimeException("La moneda es requerida");
	  }
	  BigDecimal tipoCambio = this.tipoCambioField.getValue();
	  // Only a foreign currency needs a nonzero rate; MXN may have none.
	  if (!"MXN".equals(cuentaMoneda) && (tipoCambio == null || NumericUtils.eqZero(tipoCambio))) {
		 throw new RuntimeException("El tipo de cambio es requerido");
	  }
	  BigDecimal montoTotal = NumericUtils.safeBg(this.montoField.getValue());
	  // Zero or negative totals are rejected.
	  if (NumericUtils.lteZero(montoTotal)) {
		 throw new RuntimeException("El monto es requerido");
	  }
	  NamedObject cuentaEmisor = (NamedObject) this.cuentaClienteCombo.getSelectedItem();
	  // The placeholder at index 0 has no account object, so the format check runs only for a real
	  // account, whose number must fit the selected payment form; the taxpayer account below is
	  // checked the same way.
	  if (cuentaEmisor != null && this.cuentaClienteCombo.getSelectedIndex() > 0
		    && !PaymentFormCatalog.validateOrderingAccount(formaPago, ((CuentaBancariaDto) cuentaEmisor.getObject()).getCuenta())) {
		 throw new RuntimeException(HtmlMessages.buildPayerFormatMessage(formaPago, "Cuenta del Cliente"));
	  }
	  NamedObject cuentaReceptor = (NamedObject) this.cuentaContribuyenteCombo.getSelectedItem();
	  if (cuentaReceptor != null && this.cuentaContribuyenteCombo.getSelectedIndex() > 0
		    && !PaymentFormCatalog.validateBeneficiaryAccount(formaPago, ((CuentaBancariaDto) cuentaReceptor.getObject()).getCuenta())) {
		 throw new RuntimeException(HtmlMessages.buildBeneficiaryFormatMessage(formaPago, "Cuenta del Contribuyente"));
	  }
	  // extra ends up either empty or holding all four chain values, which is the shape loadCobro
	  // reads back.
	  JSONObject extra = new JSONObject();
	  if (StringUtils.trimToNull((String) this.tipoCadenaCombo.getSelectedItem()) != null) {
		 String certificadoPago = StringUtils.trimToNull(this.certificadoPagoField.getText());
		 String cadenaPago = StringUtils.trimToNull(this.cadenaPagoField.getText());
		 String selloPago = StringUtils.trimToNull(this.selloPagoField.getText());
		 // All three values are required once any chain type is chosen.
		 if (certificadoPago == null || cadenaPago == null || selloPago == null) {
			throw new RuntimeException("Cuando el tipo de cadena es SPEI, se requieren los datos adicionales");
		 }
		 extra.put("tipocadena", (String) this.tipoCadenaCombo.getSelectedItem());
		 extra.put("certificadopago", certificadoPago);
		 extra.put("cadenapago", cadenaPago);
		 extra.put("sellopago", selloPago);
	  }
	  List<CuentaPorCobrarMovimientoDto> detalles = new ArrayList<>(this.movimientosTable.getRowCount());
	  BigDecimal pagosMxnTotal = NumericUtils.ZERO;
	  boolean pesos = CfdiReportUtils.isPesoAmount(cuentaMoneda, tipoCambio);
	  for (int i = 0; i < this.movimientosTable.getRowCount(); ++i) {
		 CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) this.movimientosTable.getPojoModel().getPojo(i);
		 pagosMxnTotal = NumericUtils.bgAdd(pagosMxnTotal, movimiento.getImportePagadoMxn());
		 detalles.add(movimiento);
	  }
	  // The total paid in pesos is the amount itself for a peso payment; otherwise it is amount
	  // times rate, rounded to two places. Example: 1000 at 17.25 gives 17250.00, and rows summing
	  // to 17249.99 would trigger the prompt below.
	  BigDecimal pagoTotalMxn = pesos ? montoTotal : CfdiReportUtils.round2(NumericUtils.bgMuliply(montoTotal, tipoCambio));
	  if (NumericUtils.ne(pagoTotalMxn, pagosMxnTotal)) {
		 // showConfirmDialog returns 0 for OK; any other answer, including closing the prompt,
		 // keeps the dialog open and returns without saving.
		 if (JOptionPane.showConfirmDialog(
			   this,
			   "El monto total pagado no es igual a la suma de importes pagados en los cfdis en pesos mexicanos: "
				     + FormatUtils.MillionFormatSixDigits.format(pagoTotalMxn)
				     + " <> "
				     + FormatUtils.MillionFormatSixDigits.format(pagosMxnTotal)
				     + ", ¿Desea continuar?",
			   "Confirmación",
			   JOptionPane.OK_CANCEL_OPTION,
			   JOptionPane.QUESTION_MESSAGE)
			   != 0) {
			this.setKeepOpen(true);
			return;
		 }
	  }
	  // Foreign-currency documents keep the amount paid in pesos inside their taxes JSON
	  for (CuentaPorCobrarMovimientoDto movimiento : detalles) {
		 CuentaPorCobrarDto cuenta = this.cuentasPorCobrar.get(movimiento.getCuentaId());
		 if (!CfdiReportUtils.isPesoAmount(cuenta.getMoneda(), cuenta.getTipoCambio())) {
			// Only rows whose account is not a peso amount get the pag_mxn key; peso documents
			// keep their JSON as repriced.
			movimiento.getImpuestosJson().put("pag_mxn", movimiento.getImportePagadoMxn());
		 }
	  }
	  CobroRealizadoDto cobro = new CobroRealizadoDto();
	  cobro.setId(this.cobroId);
	  cobro.setClienteId(this.clienteId);
	  cobro.setConcepto(concepto);
	  cobro.setAplicaPara(aplicaPara);
	  cobro.setAcumulable(acumulable);
	  cobro.setFechaPago(fechaPago);
	  cobro.setFormaPago(formaPago);
	  cobro.setMoneda(cuentaMoneda);
	  cobro.setTipoCambio(tipoCambio);
	  cobro.setNumeroOperacion(StringUtils.trimToEmpty(this.numeroOperacionField.getText()));
	  cobro.setMonto(montoTotal);
	  cobro.setCuentaEmisorId(cuentaEmisor != null ? cuentaEmisor.getId() : 0);
	  cobro.setCuentaReceptorId(cuentaReceptor != null ? cuentaReceptor.getId() : 0);
	  cobro.setExtra(extra.toString());
	  cobro.setComentarios(StringUtils.stripToNull(this.comentariosField.getText()));
	  // The peso amount and peso taxes are sent as null; this dialog does not compute them.
	  cobro.setMontoMxn(null);
	  cobro.setImpuestosMxn(null);
	  cobro.setEmitidoId(this.emisorId);
	  cobro.setEmitidoXmlId(this.emisorXmlId);
	  // A new cobro takes the id returned by saveCobro, so a later confirm on the same dialog
	  // updates it instead of saving it a second time.
	  if (this.cobroId == 0) {
		 this.cobroId = this.paymentService.saveCobro(cobro, detalles);
	  } else {
		 this.paymentService.updateCobro(cobro, detalles);
	  }
   }

   /**
    * Opens BankAccountDialog limited to the current client, with a new account already tied to
    * that client. On accept, the stored account is reloaded by id, appended to the combo and
    * selected.
    */
   final void addCuentaCliente() {
	  PersonaDto cliente = this.service.findPersona(FilterBuilders.byId(this.clienteId));
	  BankAccountDialog nuevaCuentaDialog = BankAccountDialog.createConPersonas(
		    this, this.catalogService, this.service, this.paymentService, CollectionUtils.toList(new PersonaDto[]{cliente}), this.monedas);
	  nuevaCuentaDialog.setFormTitle("Agregar Cuenta del Cliente");
	  CuentaBancariaDto nuevaCuenta = new CuentaBancariaDto();
	  nuevaCuenta.setPersonaId(this.clienteId);
	  if (nuevaCuentaDialog.showForCuenta(nuevaCuenta)) {
		 int cuentaId = nuevaCuentaDialog.getCuentaBancariaId();
		 CuentaBancariaDto cuenta = this.service.findCuentaBancaria(FilterBuilders.byId(cuentaId));
		 this.cuentaClienteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
		 this.cuentaClienteCombo.setSelectedIndex(this.cuentaClienteCombo.getItemCount() - 1);
	  }
   }

   /**
    * Edits the selected client account in BankAccountDialog, reloads it by id, and swaps the combo
    * item at the same index so the label shows the edited bank and number.
    */
   final void editCuentaCliente() {
	  CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject) this.cuentaClienteCombo.getSelectedItem()).getObject();
	  PersonaDto cliente = this.service.findPersona(FilterBuilders.byId(cuenta.getPersonaId()));
	  BankAccountDialog editarCuentaDialog = BankAccountDialog.createConPersonas(
		    this, this.catalogService, this.service, this.paymentService, CollectionUtils.toList(new PersonaDto[]{cliente}), this.monedas);
	  editarCuentaDialog.setFormTitle("Modificar Cuenta del Cliente");
	  if (editarCuentaDialog.showForCuenta(cuenta)) {
		 cuenta = this.service.findCuentaBancaria(FilterBuilders.byId(cuenta.getId()));
		 NamedObject item = new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta);
		 int index = this.cuentaClienteCombo.getSelectedIndex();
		 // Removing and then inserting at the same index keeps the item order; the selection is
		 // restored explicitly after the removal.
		 this.cuentaClienteCombo.removeItemAt(index);
		 this.cuentaClienteCombo.insertItemAt(item, index);
		 this.cuentaClienteCombo.setSelectedIndex(index);
	  }
   }

   /**
    * Same flow as addCuentaCliente, but with the simple dialog and a new account with no persona
    * set, which matches the null persona_id filter that loads taxpayer accounts.
    */
   final void addCuentaContribuyente() {
	  BankAccountDialog nuevaCuentaDialog = BankAccountDialog.createSimple(
		    this, this.catalogService, this.service, this.paymentService, this.monedas);
	  nuevaCuentaDialog.setFormTitle("Agregar Cuenta del Contribuyente");
	  CuentaBancariaDto nuevaCuenta = new CuentaBancariaDto();
	  if (nuevaCuentaDialog.showForCuenta(nuevaCuenta)) {
		 int cuentaId = nuevaCuentaDialog.getCuentaBancariaId();
		 CuentaBancariaDto cuenta = this.service.findCuentaBancaria(FilterBuilders.byId(cuentaId));
		 this.cuentaContribuyenteCombo.addItem(
			   new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
		 this.cuentaContribuyenteCombo.setSelectedIndex(this.cuentaContribuyenteCombo.getItemCount() - 1);
	  }
   }

   /**
    * Same replace-in-place flow as editCuentaCliente, for the taxpayer account combo.
    */
   final void editCuentaContribuyente() {
	  CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject) this.cuentaContribuyenteCombo.getSelectedItem()).getObject();
	  BankAccountDialog editarCuentaDialog = BankAccountDialog.createSimple(
		    this, this.catalogService, this.service, this.paymentService, this.monedas);
	  editarCuentaDialog.setFormTitle("Modificar Cuenta del Contribuyente");
	  if (editarCuentaDialog.showForCuenta(cuenta)) {
		 cuenta = this.service.findCuentaBancaria(FilterBuilders.byId(cuenta.getId()));
		 NamedObject item = new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta);
		 int index = this.cuentaContribuyenteCombo.getSelectedIndex();
		 this.cuentaContribuyenteCombo.removeItemAt(index);
		 this.cuentaContribuyenteCombo.insertItemAt(item, index);
		 this.cuentaContribuyenteCombo.setSelectedIndex(index);
	  }
   }

   /**
    * Opens ImporteMovimientoDialog for the selected row and, on accept, copies back its rate,
    * amount paid, remaining balance, peso amount and tax JSON. A foreign payment currency must
    * have a nonzero rate first; for MXN the dialog receives a null rate.
    */
   final void editSelectedMovimiento() {
	  String cuentaMoneda = (String) this.monedaCombo.getSelectedItem();
	  BigDecimal cuentaTipoCambio = null;
	  if (!"MXN".equals(cuentaMoneda)) {
		 cuentaTipoCambio = this.tipoCambioField.getValue();
		 if (cuentaTipoCambio == null || NumericUtils.eqZero(cuentaTipoCambio)) {
			throw new RuntimeException("Debe proporcionar primero el tipo de cambio para la moneda extranjera");
		 }
	  }
	  int row = this.movimientosTable.getSelectedRow();
	  CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) this.movimientosTable.getPojoModel().getPojo(row);
	  int ingresoCodLugarExpedicion = this.catalogService.countMunicipiosByEstado(movimiento.getCuentaIngresoLugarExpedicion());
	  ImporteMovimientoDialog importeDialog = new ImporteMovimientoDialog(
		    this,
		    this.cuentasPorCobrar.get(movimiento.getCuentaId()),
		    this.impuestosByCuenta.get(movimiento.getCuentaId()),
		    this.partidasByCuenta.get(movimiento.getCuentaId()),
		    ingresoCodLugarExpedicion,
		    this.impuestosActivos);
	  // Nothing on the row changes when the dialog is cancelled.
	  if (importeDialog.loadCobro(cuentaMoneda, cuentaTipoCambio, movimiento)) {
		 movimiento.setTipoCambio(importeDialog.getTipoCambio());
		 movimiento.setImportePagado(importeDialog.getImportePagado());
		 movimiento.setSaldoInsoluto(importeDialog.getSaldoInsoluto());
		 movimiento.setImportePagadoMxn(importeDialog.getImportePagadoMxn());
		 movimiento.setImpuestosJson(importeDialog.getImpuestosJson());
		 // Replacing the row in the model makes the table show the new values.
		 this.movimientosTable.getPojoModel().replacePojo(movimiento, row);
	  }
   }
}
