/*
 * Captures or edits one payment received against a CFDI. It reads from and writes back to the
 * caller's CobroRealizadoDto, so the caller sees every confirmed change on that same object. The
 * caller constructs the dialog, may call setEsDeducible, then calls loadCobro, which builds the
 * layout, copies the DTO into the fields, attaches the aplica-para and amount listeners and shows
 * the dialog. While the dialog is open, updateMontoMxn recomputes the taxes panel and the MXN
 * amount from the typed amount. onConfirm validates the amount against the capture mode, compares
 * the ISR and IVA bases, stores the form and tax JSON in the DTO and saves a new payment through
 * the RecordService. agregarCuenta and modificarCuenta keep the receiving-account combo in step
 * with accounts edited in a nested BankAccountDialog.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.base.TaxPanel;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PaymentCaptureDialog3 extends FormDialog {
  DataAccess contribuyenteService;
  CatalogoDao bankAccountService;
  RecordService paymentService;
  String cfdiUuid;
  List<String> aplicaParaOptions;
  int decimalPlaces;
  boolean esEgreso;
  BigDecimal exchangeRate;
  BigDecimal totalOriginal;
  BigDecimal cfdiTotal;
  BigDecimal montoPagado;
  /**
   * Pending balance derived once in the constructor from cfdiTotal and montoPagado with
   * NumericUtils.bgDel; updateMontoMxn caps the taxed amount at it.
   */
  BigDecimal saldoPendiente;
  /**
   * Edited in place: loadCobro reads it, onConfirm writes every field back and assigns the new id.
   */
  CobroRealizadoDto cobroRealizado;
  List<? extends CfdiPartidaDto> cfdiLineItems;
  /**
   * Read by createContent for the label and by reloadCuentas for the item source, so it must be
   * set before loadCobro builds the layout.
   */
  boolean esDeducible;
  /**
   * Decides which amount rule onConfirm enforces against cfdiTotal.
   */
  FilterMode captureMode;
  JTextField conceptoField;
  JComboBox aplicaParaCombo;
  JComboBox acumulableCombo;
  DateTimePanel2 fechaPagoPicker;
  JComboBox formaPagoCombo;
  JTextField operacionField;
  JTextField monedaField;
  BigDecimalTextField tipoCambioField;
  BigDecimalTextField montoField;
  BigDecimalTextField montoMxnField;
  JComboBox cuentaCombo;
  JTextField comentariosField;
  com.belnovio.cofac.partidas.table.CfdiPartidaTablePanel lineItemsTable;
  TaxPanel impuestosPanel;

  public PaymentCaptureDialog3(final Window parentWindow, final DataAccess contribuyenteService,
      final CatalogoDao bankAccountService, final RecordService paymentService,
      final String cfdiUuid, final List<String> aplicaParaOptions, final int decimalPlaces,
      final boolean esEgreso, final BigDecimal exchangeRate, final BigDecimal totalOriginal,
      final BigDecimal cfdiTotal, final BigDecimal montoPagado, final CobroRealizadoDto cobroRealizado,
      final List<CfdiImpuestoDto> impuestos, final List<? extends CfdiPartidaDto> cfdiLineItems,
      final FilterMode captureMode) {
    super(parentWindow);
    this.contribuyenteService = contribuyenteService;
    this.bankAccountService = bankAccountService;
    this.paymentService = paymentService;
    this.cfdiUuid = cfdiUuid;
    this.aplicaParaOptions = aplicaParaOptions;
    this.decimalPlaces = decimalPlaces;
    this.esEgreso = esEgreso;
    this.exchangeRate = exchangeRate;
    this.totalOriginal = totalOriginal;
    this.cfdiTotal = cfdiTotal;
    this.montoPagado = montoPagado;
    this.saldoPendiente = NumericUtils.bgDel(this.cfdiTotal, this.montoPagado);
    this.cobroRealizado = cobroRealizado;
    this.cfdiLineItems = cfdiLineItems;
    this.captureMode = captureMode;
    // The initial taxes go straight into the panel; loadCobro later overwrites its values from the
    // DTO's JSON.
    this.impuestosPanel = new TaxPanel(impuestos);
    setTitle("Capturar Cobro");
    setFormTitle("Agregar Cobro con un Monto Total del CFDI de " + FormatUtils.MillionFormatSixDigits.format(cfdiTotal));
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  public void setEsDeducible(boolean isDeducible) {
    this.esDeducible = isDeducible;
  }

  @Override
  protected JComponent createContent() {
    // Only accounts whose persona_id is null are offered, sorted by account number.
    final List<CuentaBancariaDto> cuentas = bankAccountService.findCuentasBancarias(CollectionUtils.toList(new Filter[] {FilterFactory.isNull("e.persona_id")}),
        CollectionUtils.toList(new Order[] {Order.asc("e.cuenta")}), -1, -1);
    this.conceptoField = GuiUtils.createTextField();
    this.aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
    this.acumulableCombo = GuiUtils.createAutocompletionComboBox();
    this.fechaPagoPicker = new DateTimePanel2();
    this.formaPagoCombo = GuiUtils.createComboBox();
    this.operacionField = GuiUtils.createTextField();
    this.monedaField = GuiUtils.createTextField();
    this.tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.montoMxnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.cuentaCombo = GuiUtils.createComboBox();
    this.comentariosField = GuiUtils.createTextField();
    this.lineItemsTable = new com.belnovio.cofac.partidas.table.CfdiPartidaTablePanel(this.cfdiLineItems);
    final JScrollPane pane = new JScrollPane(this.lineItemsTable.getTable());
    this.lineItemsTable.getTable().setBackground(Color.white);
    // The blank first entry lets the user leave the target unset, and onConfirm turns it into
    // null.
    this.aplicaParaCombo.addItem("");
    for (final String aplicaPara : aplicaParaOptions) {
      this.aplicaParaCombo.addItem(aplicaPara);
    }
    this.aplicaParaCombo.setSelectedIndex(0);
    // The payment-form combo holds the catalog keys, not the descriptions, and the key is what
    // onConfirm stores.
    PaymentFormCatalog.listPaymentForms().forEach((description) -> this.formaPagoCombo.addItem(DescriptionCatalog.toKey(description)));
    new ComboBoxAutoCompletion(this.formaPagoCombo);
    // The id 0 placeholder lets no account be chosen; onConfirm saves its id, so the DTO gets 0.
    this.cuentaCombo.addItem(new NamedObject(0, ""));
    for (final CuentaBancariaDto dto : cuentas) {
      this.cuentaCombo.addItem(new NamedObject(dto.getId(), dto.getBancoNombre() + "/" + dto.getCuenta(), dto));
    }
    final JPanel cuentaPanel = new JPanel(new MigLayout("insets 0", "[]2[]2[]"));
    cuentaPanel.add(this.cuentaCombo, "w 260!");
    cuentaPanel.add(GuiUtils.createButton(new AddTargetAccountAction2(this)));
    cuentaPanel.add(GuiUtils.createButton(new ModifyTargetAccountAction3(this)));
    // Five columns, with the taxes panel on the right spanning nine rows and the line-items table
    // in the one row that grows vertically.
    final JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[120!] 5 [300,fill,grow]",
        "[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[150,fill,grow]15[]"));
    formPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
    formPanel.add(this.conceptoField, "span 3, growx");
    formPanel.add(this.impuestosPanel, "spanx, spany 9, align r, aligny t, wrap");
    formPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
    formPanel.add(this.aplicaParaCombo, "span 2, growx, wrap");
    // The label is fixed when the layout is built, so a later setEsDeducible call does not change
    // it.
    formPanel.add(GuiUtils.createSimpleLabel((this.esDeducible) ? "Deducible por" : "Acumulable por"), "right");
    formPanel.add(this.acumulableCombo, "span 3, growx, wrap");
    formPanel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
    formPanel.add(this.fechaPagoPicker, "growx, wrap");
    formPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
    formPanel.add(this.formaPagoCombo, "span 3, growx, wrap");
    formPanel.add(GuiUtils.createSimpleLabel("No de Operación"), "right");
    formPanel.add(this.operacionField, "growx, wrap");
    formPanel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
    formPanel.add(this.montoField, "growx");
    formPanel.add(GuiUtils.createSimpleLabel("Moneda"), "right");
    formPanel.add(GuiUtils.setReadOnly(this.monedaField), "growx, wrap");
    formPanel.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
    formPanel.add(GuiUtils.setReadOnly(this.montoMxnField), "growx");
    formPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
    formPanel.add(GuiUtils.setReadOnly(this.tipoCambioField), "growx, wrap");
    formPanel.add(GuiUtils.createSimpleLabel("Cuenta Receptora"), "right");
    formPanel.add(cuentaPanel, "span 3, growx, wrap");
    formPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
    formPanel.add(this.comentariosField, "span, growx, wrap");
    formPanel.add(pane, "span, grow, wrap 15");
    formPanel.add(createAcceptCancelPanel(), "span, center");
    addWindowListener(new ActivationRefreshListener(this));
    bindEnterNavigation(this.conceptoField, this.aplicaParaCombo);
    // Key events of an editable combo reach its editor component, so Enter navigation is bound
    // there rather than on the combo.
    bindEnterNavigation((JComponent) this.aplicaParaCombo.getEditor().getEditorComponent(), this.acumulableCombo);
    bindEnterNavigation((JComponent) this.acumulableCombo.getEditor().getEditorComponent(), this.fechaPagoPicker);
    bindEnterNavigation(this.fechaPagoPicker, this.formaPagoCombo);
    bindEnterNavigation((JComponent) this.formaPagoCombo.getEditor().getEditorComponent(), this.operacionField);
    bindEnterNavigation(this.operacionField, this.monedaField);
    bindEnterNavigation(this.monedaField, this.tipoCambioField);
    bindEnterNavigation(this.tipoCambioField, this.montoField);
    bindEnterNavigation(this.montoField, this.cuentaCombo);
    bindEnterNavigation(this.cuentaCombo, this.comentariosField);
    bindEnterNavigation(this.comentariosField, getAcceptButton());
    return formPanel;
  }

  /**
   * Rebuilds the acumulable combo, not the account combo: a blank entry, then, when aplica-para is
   * non-blank, the items TaxUtils gives for this CFDI and that choice. A blank aplica-para leaves
   * only the blank entry.
   */
  private void reloadCuentas() {
    this.acumulableCombo.removeAllItems();
    this.acumulableCombo.addItem("");
    final String s = StringUtils.stripToNull((String) this.aplicaParaCombo.getSelectedItem());
    if (s != null) {
      if (esDeducible) {
        TaxUtils.fillDiscountTypeItems(cfdiUuid, s, this.acumulableCombo);
      } else {
        TaxUtils.fillIncomeTypeItems(cfdiUuid, s, this.acumulableCombo);
      }
    }
  }

  /**
   * Called with the typed amount, and it takes currency and rate from the DTO, not from the
   * read-only fields.
   */
  final void updateMontoMxn() {
    final BigDecimal monto = NumericUtils.safeBg(this.montoField.getValue());
    final String moneda = cobroRealizado.getMoneda();
    final BigDecimal tipoCambio = cobroRealizado.getTipoCambio();
    // el monto aplicado no excede el saldo pendiente
    BigDecimal montoAplicado = monto;
    // Example: with 800 pending and 1000 typed, taxes are spread over 800 while the MXN field
    // still reflects the full 1000.
    if (NumericUtils.gt(montoAplicado, saldoPendiente)) {
      montoAplicado = this.saldoPendiente;
    }
    final JSONObject object = new JSONObject();
    TaxUtils.fillTaxesJson(object, exchangeRate, totalOriginal, moneda, tipoCambio, this.impuestosPanel.getTaxes(), this.cfdiLineItems,
        montoAplicado, decimalPlaces, esEgreso);
    this.impuestosPanel.setValues(object);
    // For another currency the MXN amount is amount times rate, e.g. 100 at 17.5 gives 1750 before
    // round2; MXN amounts are copied unchanged.
    if (!"MXN".equals(moneda)) {
      this.montoMxnField.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(monto, tipoCambio)));
    } else {
      this.montoMxnField.setValue(monto);
    }
  }

  final void focusConcepto() {
    this.conceptoField.requestFocus();
  }

  public boolean loadCobro() {
    // Fields exist only after createContent has run, so the layout is built before anything is
    // copied in.
    buildLayout();
    this.conceptoField.setText(this.cobroRealizado.getConcepto());
    this.aplicaParaCombo.setSelectedItem(this.cobroRealizado.getAplicaPara());
    // Aplica-para is set first so the acumulable list matches it before the stored acumulable
    // value is selected.
    reloadCuentas();
    this.acumulableCombo.setSelectedItem(this.cobroRealizado.getAcumulable());
    this.fechaPagoPicker.setDateTime(this.cobroRealizado.getFechaPago());
    this.formaPagoCombo.setSelectedItem(this.cobroRealizado.getFormaPago());
    // A stored payment form missing from the catalog leaves no selection, so the first catalog
    // entry is taken instead.
    if (this.formaPagoCombo.getSelectedIndex() == -1) {
      this.formaPagoCombo.setSelectedIndex(0);
    }
    this.operacionField.setText(this.cobroRealizado.getNumeroOperacion());
    this.monedaField.setText(this.cobroRealizado.getMoneda());
    this.tipoCambioField.setValue(this.cobroRealizado.getTipoCambio());
    this.montoField.setValue(this.cobroRealizado.getMonto());
    this.montoMxnField.setValue(this.cobroRealizado.getMontoMxn());
    // Ids of 0 or less skip the search; otherwise the first combo entry with the same id is
    // selected.
    if (this.cobroRealizado.getCuentaReceptorId() > 0) {
      for (int i = 0; i < this.cuentaCombo.getItemCount(); ++i) {
        final NamedObject item = (NamedObject) this.cuentaCombo.getItemAt(i);
        if (this.cobroRealizado.getCuentaReceptorId() == item.getId()) {
          this.cuentaCombo.setSelectedIndex(i);
          break;
        }
      }
    }
    this.comentariosField.setText(this.cobroRealizado.getComentarios());
    // Impuestos
    final JSONObject jsonObject = new JSONObject(this.cobroRealizado.getImpuestosMxn())
        .getJSONObject(Integer.toString(Math.max(this.cobroRealizado.getIngresoId(), this.cobroRealizado.getEgresoId())));
    this.impuestosPanel.setValues(jsonObject);
    // Listeners are attached only after the fields are filled, so the programmatic selections
    // above do not rebuild the acumulable list or trigger key handling.
    aplicaParaCombo.addItemListener((event) -> reloadCuentas());
    this.montoField.addKeyListener(new FilterKeyListener(this));
    return showDialog();
  }

  @Override
  public void onConfirm() {
    final String concepto = StringUtils.trimToNull(this.conceptoField.getText());
    if (concepto == null) {
      throw new RuntimeException("El concepto es requerido");
    }
    final String aplicaPara = StringUtils.trimToNull((String) this.aplicaParaCombo.getSelectedItem());
    final String acumulable = StringUtils.trimToNull((String) this.acumulableCombo.getSelectedItem());
    final Date fechaPago = this.fechaPagoPicker.getDateTime();
    if (fechaPago == null) {
      throw new RuntimeException("La fecha de pago es requerida");
    }
    final String formaPago = (String) this.formaPagoCombo.getSelectedItem();
    if (formaPago == null) {
      throw new RuntimeException("La forma de pago es requerida");
    }
    final String numeroOperacion = StringUtils.trimToNull(this.operacionField.getText());
    final NamedObject cuentaReceptora = (NamedObject) this.cuentaCombo.getSelectedItem();
    final BigDecimal monto = NumericUtils.safeBg(this.montoField.getValue());
    // With cfdiTotal 1160, COMPLETO rejects 1000 and PARCIAL rejects 1160 or more; any other mode
    // accepts any amount.
    if (this.captureMode == FilterMode.COMPLETO && NumericUtils.lt(monto, this.cfdiTotal)) {
      throw new RuntimeException("El monto cobrado (" + FormUtils.formatAmount(monto) +
          "), debe ser igual o mayor que el total del CFDI: " + FormUtils.formatAmount(this.cfdiTotal));
    }
    if (this.captureMode == FilterMode.PARCIAL && NumericUtils.gte(monto, this.cfdiTotal)) {
      throw new RuntimeException("El monto cobrado (" + FormUtils.formatAmount(monto) +
          "), debe ser menor que el total del CFDI: " + FormUtils.formatAmount(this.cfdiTotal));
    }
    final BigDecimal isrAmount = this.impuestosPanel.getIsrAmount();
    final BigDecimal ivaAmount = this.impuestosPanel.getIvaAmount();
    String mensaje = null;
    // Any difference between the ISR base and the IVA base needs confirmation; equal bases skip
    // the question.
    if (NumericUtils.lt(isrAmount, ivaAmount)) {
      mensaje = "La sumatoria de bases para IVA (" + FormUtils.formatAmount(ivaAmount) + ") es MAYOR a la base para ISR (" +
          FormUtils.formatAmount(isrAmount) + "), ¿Continuar?";
    }
    if (NumericUtils.gt(isrAmount, ivaAmount)) {
      mensaje = "La sumatoria de bases para IVA (" + FormUtils.formatAmount(ivaAmount) + ") es MENOR a la base para ISR (" +
          FormUtils.formatAmount(isrAmount) + "), ¿Continuar?";
    }
    if (mensaje != null) {
      if (JOptionPane.showConfirmDialog(this, mensaje, "Confirmación", JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
        // Declining keeps the dialog open and returns before any DTO field is changed.
        setKeepOpen(true);
        return;
      }
    }
    this.cobroRealizado.setConcepto(concepto);
    this.cobroRealizado.setAplicaPara(aplicaPara);
    this.cobroRealizado.setAcumulable(acumulable);
    this.cobroRealizado.setFechaPago(fechaPago);
    this.cobroRealizado.setFormaPago(formaPago);
    this.cobroRealizado.setMonto(monto);
    // The MXN amount is taken as currently shown, i.e. as last computed by updateMontoMxn or
    // loaded from the DTO.
    this.cobroRealizado.setMontoMxn(this.montoMxnField.getValue());
    this.cobroRealizado.setNumeroOperacion(numeroOperacion);
    this.cobroRealizado.setCuentaReceptorId((cuentaReceptora != null) ? cuentaReceptora.getId() : 0);
    this.cobroRealizado.setComentarios(StringUtils.trimToNull(this.comentariosField.getText()));
    // Impuestos
    final JSONObject impuestosJson = new JSONObject(this.cobroRealizado.getImpuestosMxn());
    impuestosJson.put(Integer.toString(Math.max(this.cobroRealizado.getIngresoId(), this.cobroRealizado.getEgresoId())),
        this.impuestosPanel.getValues());
    this.cobroRealizado.setImpuestosMxn(impuestosJson.toString());
    // A new payment is saved through the income path when ingresoId is set, otherwise through the
    // expense path, and the new id is written back into the DTO.
    if (this.cobroRealizado.getId() == 0) {
      if (this.cobroRealizado.getIngresoId() > 0) {
        // The batch call gets a one-element list, so the first returned id belongs to this
        // payment.
        final List<Integer> ids = this.paymentService.listCobroIds(CollectionUtils.toList(new CobroRealizadoDto[] {this.cobroRealizado}));
        this.cobroRealizado.setId(ids.get(0));
      } else if (this.cobroRealizado.getEgresoId() > 0) {
        final int id = this.paymentService.saveCobroSimple(this.cobroRealizado);
        this.cobroRealizado.setId(id);
      } else {
        throw new RuntimeException("El cobro no está asociado a ningun cfdi emitido o recibido");
      }
    } else {
      this.paymentService.cancelCobroRealizado(this.cobroRealizado);
    }
  }

  /**
   * Opens the account dialog for a new account, then reloads it by the returned id so the combo
   * entry shows the stored bank name and number, and appends and selects it.
   */
  final void agregarCuenta() {
    final List cuentas = this.contribuyenteService.listMonedasActivas();
    final BankAccountDialog dialog = BankAccountDialog.createSimple(this, this.contribuyenteService,
        this.bankAccountService, this.paymentService, cuentas);
    dialog.setFormTitle("Agregar Cuenta del Contribuyente");
    if (dialog.showForCuenta(new CuentaBancariaDto())) {
      final int cuentaBancariaId = dialog.getCuentaBancariaId();
      final CuentaBancariaDto cuenta = this.bankAccountService.findCuentaBancaria(FilterBuilders.byId(cuentaBancariaId));
      this.cuentaCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
      this.cuentaCombo.setSelectedIndex(this.cuentaCombo.getItemCount() - 1);
    }
  }

  final void modificarCuenta() {
    final CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject) this.cuentaCombo.getSelectedItem()).getObject();
    final List cuentas = this.contribuyenteService.listMonedasActivas();
    final BankAccountDialog dialog = BankAccountDialog.createSimple(this, this.contribuyenteService,
        this.bankAccountService, this.paymentService, cuentas);
    dialog.setFormTitle("Modificar Cuenta del Contribuyente");
    if (dialog.showForCuenta(cuenta)) {
      // The account is re-read after editing and its entry replaced at the same index, so the
      // label shows the edited values and the selection stays put.
      final CuentaBancariaDto cuentaActualizada = this.bankAccountService.findCuentaBancaria(FilterBuilders.byId(cuenta.getId()));
      final NamedObject item = new NamedObject(cuentaActualizada.getId(),
          cuentaActualizada.getBancoNombre() + "/" + cuentaActualizada.getCuenta(), cuentaActualizada);
      final int selectedIndex = this.cuentaCombo.getSelectedIndex();
      this.cuentaCombo.removeItemAt(selectedIndex);
      this.cuentaCombo.insertItemAt(item, selectedIndex);
      this.cuentaCombo.setSelectedIndex(selectedIndex);
    }
  }
}
