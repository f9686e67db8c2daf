/*
 * Modal form for capturing a payroll payment. createContent builds the fields and loads the
 * issuer-account list. loadPayment fills the fields from the PagoRealizadoDto and its JSON tax
 * string, then shows the dialog. onConfirm validates the input, writes it back into that same DTO
 * and hands it to the RecordService. The payroll tax figures travel as one JSON object whose keys
 * are shared by loadPayment and onConfirm. The add and edit issuer-account methods open a
 * BankAccountDialog and refresh the combo from the reloaded account record.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class PayrollPaymentDialog extends FormDialog {
   DataAccess catalogService;
   CatalogoDao accountService;
   RecordService paymentService;
   String companyCode;
   /**
    * Listed in the Aplica Para combo after a leading empty item; the chosen entry decides which
    * deductible options loadDeductibleOptions fetches.
    */
   List<String> applicableTypes;
   PagoRealizadoDto payment; // payment to capture/edit
   /**
    * When null, a new payment is persisted through applyPagoIds instead of savePago.
    */
   CuentaPorPagarMovimientoDto pendingMovement; // payable movement to attach, may be null
   List<Integer> movementIds; // ids passed along when saving
   /**
    * Checked against the Monto Total field in onConfirm; a smaller amount rejects the form.
    */
   BigDecimal minimumAmount; // minimum amount for payment

   JTextField conceptField;
   JComboBox applyToCombo;
   JComboBox deductibleForCombo;
   JXDatePicker paymentDatePicker;
   JComboBox paymentMethodCombo;
   BigDecimalTextField amountField;
   JTextField operationNumberField;
   JComboBox issuerAccountCombo;
   JTextField commentsField;
   /**
    * The twelve tax fields map one to one onto keys of the JSON string kept in impuestosMxn;
    * createContent makes the eight from subsidyField down to fonacotField read-only.
    */
   BigDecimalTextField taxableAmountField;
   BigDecimalTextField taxableDeductiblePctField;
   BigDecimalTextField exemptAmountField;
   BigDecimalTextField exemptDeductiblePctField;
   BigDecimalTextField subsidyField;
   BigDecimalTextField ptuField;
   BigDecimalTextField isrWithheldField;
   BigDecimalTextField isrRefundField;
   BigDecimalTextField isrCompensatedField;
   BigDecimalTextField imssField;
   BigDecimalTextField infonavitField;
   BigDecimalTextField fonacotField;

   /**
    * Only stores the collaborators and sets the titles; no widgets are built here.
    */
   public PayrollPaymentDialog(Window window, DataAccess catalogService, CatalogoDao accountService,
                               RecordService paymentService, String companyCode, List<String> applicableTypes,
                               PagoRealizadoDto payment, CuentaPorPagarMovimientoDto pendingMovement,
                               List<Integer> movementIds, BigDecimal minimumAmount) {
      super(window);
      this.catalogService = catalogService;
      this.accountService = accountService;
      this.paymentService = paymentService;
      this.companyCode = companyCode;
      this.applicableTypes = applicableTypes;
      this.payment = payment;
      this.pendingMovement = pendingMovement;
      this.movementIds = movementIds;
      this.minimumAmount = minimumAmount;
      setTitle("Capturar Pago");
      setFormTitle("Nuevo Pago de Nómina");
      setFormDescription("Los campos con asterisco (*) son obligatorios");
   }

   /**
    * Builds every widget, fills the combos, lays everything out with MigLayout and wires the
    * Enter-key focus order, returning the main panel.
    */
   @Override
   protected JComponent createContent() {
      // Bank accounts with no persona_id, ordered by account number, are fetched once per build;
      // accounts created later through addIssuerAccount are appended to the combo rather than
      // queried again.
      final List<CuentaBancariaDto> accountList = this.accountService.findCuentasBancarias(
            CollectionUtils.toList(FilterFactory.isNull("e.persona_id")),
            CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);

      this.conceptField = GuiUtils.createTextField();
      this.applyToCombo = GuiUtils.createAutocompletionComboBox();
      this.deductibleForCombo = GuiUtils.createAutocompletionComboBox();
      this.paymentDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
      this.paymentMethodCombo = GuiUtils.createComboBox();
      // All numeric fields are built with the same arguments and six-decimal format, so amounts
      // and percentages share one display style.
      this.amountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.operationNumberField = GuiUtils.createTextField();
      this.issuerAccountCombo = GuiUtils.createComboBox();
      this.commentsField = GuiUtils.createTextField();

      this.taxableAmountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.taxableDeductiblePctField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.exemptAmountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.exemptDeductiblePctField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.subsidyField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.ptuField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.isrWithheldField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.isrRefundField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.imssField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.isrCompensatedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.fonacotField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.infonavitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

      // The empty first item lets Aplica Para stay blank; both loadDeductibleOptions and onConfirm
      // turn it into null.
      this.applyToCombo.addItem("");
      for (String tipo : applicableTypes) {
         applyToCombo.addItem(tipo);
      }
      this.applyToCombo.setSelectedIndex(0);

      // Definir el combo de catálogo de formas de pago
      PaymentFormCatalog.listPaymentForms().forEach(description -> paymentMethodCombo.addItem(DescriptionCatalog.toKey(description)));
      // Autocompletion is attached only after the payment-form keys have been added.
      new ComboBoxAutoCompletion(paymentMethodCombo);

      // Catálogo de cuentas
      this.issuerAccountCombo.addItem(new NamedObject(0, "")); // opción vacía
      for (final CuentaBancariaDto account : accountList) {
         this.issuerAccountCombo.addItem(
               new NamedObject(account.getId(), account.getBancoNombre() + "/" + account.getCuenta(), account));
      }

      // The combo takes the spare width while the add and edit buttons keep their natural size
      // beside it.
      final JPanel panel2 = new JPanel(new MigLayout("insets 0", "[grow]2[]2[]"));
      panel2.add(this.issuerAccountCombo, "growx");
      panel2.add(GuiUtils.createButton(new AddSourceAccountAction3(this)));
      panel2.add(GuiUtils.createButton(new EditSourceAccountAction2(this)));

      // Two label/field pairs per row; each wrap after the second field starts the next row.
      final JPanel panel3 = new JPanel(new MigLayout("insets 8 10 0 10", "[]3[100!]20[]3[100!]"));
      panel3.setBorder(BorderFactory.createTitledBorder("Proporcione la información de pagos de Nómina"));
      panel3.add(GuiUtils.createBoldLabel("Importe Gravado"), "al r");
      panel3.add(this.taxableAmountField, "growx");
      panel3.add(GuiUtils.createBoldLabel("% Deducible"), "al r");
      panel3.add(this.taxableDeductiblePctField, "growx, wrap");
      panel3.add(GuiUtils.createBoldLabel("Importe Exento"), "al r");
      panel3.add(this.exemptAmountField, "growx");
      panel3.add(GuiUtils.createBoldLabel("% Deducible"), "al r");
      panel3.add(this.exemptDeductiblePctField, "growx, wrap");
      panel3.add(GuiUtils.createBoldLabel("Subsidio"), "al r");
      // From here on the fields are read-only, so the user types only the taxable and exempt
      // amounts and their deductible percentages; the other values come from the JSON read in
      // loadPayment.
      panel3.add(GuiUtils.setReadOnly(this.subsidyField), "growx");
      panel3.add(GuiUtils.createBoldLabel("PTU"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.ptuField), "growx, wrap");
      panel3.add(GuiUtils.createBoldLabel("ISR Retenido"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.isrWithheldField), "growx");
      panel3.add(GuiUtils.createBoldLabel("Reintegro de ISR"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.isrRefundField), "growx, wrap");
      panel3.add(GuiUtils.createBoldLabel("IMSS"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.imssField), "growx");
      panel3.add(GuiUtils.createBoldLabel("ISR Compensado"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.isrCompensatedField), "growx, wrap");
      panel3.add(GuiUtils.createBoldLabel("Fonacot"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.fonacotField), "growx");
      panel3.add(GuiUtils.createBoldLabel("Infonavit"), "al r");
      panel3.add(GuiUtils.setReadOnly(this.infonavitField), "growx, wrap");

      // Five columns: labels, three input columns, and a growing last column that receives the tax
      // panel.
      final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[150!][100!] [300,fill,grow]"));

      panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
      panel.add(this.conceptField, "span 3, growx");
      // The tax panel spans the remaining columns and six rows, so it sits beside the general
      // fields from Concepto down to No. de Operación.
      panel.add(panel3, "spanx, spany 6, align r, aligny t, wrap");

      panel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
      panel.add(this.applyToCombo, "span 2, growx, wrap");

      panel.add(GuiUtils.createSimpleLabel("Deducible Por"), "right");
      panel.add(this.deductibleForCombo, "span 3, growx, wrap");

      panel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
      panel.add(this.paymentDatePicker, "growx");
      panel.add(GuiUtils.createSimpleLabel("dd/mm/aaaa hh:mm:ss"), "spanx 2, wrap");

      panel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
      panel.add(this.paymentMethodCombo, "span 3, growx, wrap");

      panel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
      panel.add(this.amountField, "growx, wrap");

      panel.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
      panel.add(this.operationNumberField, "growx, wrap");

      // Panel de cuentas
      panel.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right");
      panel.add(panel2, "span 3, growx, wrap");

      panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
      panel.add(this.commentsField, "span, growx, wrap 15");

      panel.add(createAcceptCancelPanel(), "span, center");

      addWindowListener(new ParentActivatedHandler4(this));

      // Enter moves focus through the general fields in screen order. For the combos, the binding
      // goes on the editor component, because that is the component holding focus while the user
      // types.
      bindEnterNavigation(conceptField, applyToCombo);
      bindEnterNavigation((JComponent) applyToCombo.getEditor().getEditorComponent(), deductibleForCombo);
      bindEnterNavigation((JComponent) deductibleForCombo.getEditor().getEditorComponent(), paymentDatePicker);
      bindEnterNavigation(paymentDatePicker, paymentMethodCombo);
      bindEnterNavigation((JComponent) paymentMethodCombo.getEditor().getEditorComponent(), amountField);
      bindEnterNavigation(amountField, operationNumberField);
      bindEnterNavigation(operationNumberField, commentsField);
      bindEnterNavigation(commentsField, getAcceptButton());

      // A second chain walks the tax panel, read-only fields included, and ends on the Accept
      // button.
      bindEnterNavigation(taxableAmountField, taxableDeductiblePctField);
      bindEnterNavigation(taxableDeductiblePctField, exemptAmountField);
      bindEnterNavigation(exemptAmountField, exemptDeductiblePctField);
      bindEnterNavigation(exemptDeductiblePctField, subsidyField);
      bindEnterNavigation(subsidyField, ptuField);
      bindEnterNavigation(ptuField, isrWithheldField);
      bindEnterNavigation(isrWithheldField, isrRefundField);
      bindEnterNavigation(isrRefundField, imssField);
      bindEnterNavigation(imssField, infonavitField);
      bindEnterNavigation(infonavitField, fonacotField);
      bindEnterNavigation(fonacotField, getAcceptButton());

      return panel;
   }

   /**
    * Rebuilds the Deducible Por choices from the current Aplica Para value. The list always starts
    * with an empty item, and company-specific items from TaxUtils are added only when a type is
    * selected. Choosing the blank first item leaves just that empty entry.
    */
   private void loadDeductibleOptions() {
      deductibleForCombo.removeAllItems();
      deductibleForCombo.addItem("");
      String aplicaPara = StringUtils.stripToNull((String) applyToCombo.getSelectedItem());
      if (aplicaPara != null) {
         TaxUtils.fillDiscountSalesItems(companyCode, aplicaPara, deductibleForCombo);
      }
   }

   final void focusConcept() {
      conceptField.requestFocus();
   }

   /**
    * Fills the form from payment and returns showDialog's result. buildLayout runs before any
    * field is touched. Aplica Para is set before loadDeductibleOptions so the deductible list
    * matches it. The stored deducible is selected only once that list exists; otherwise the value
    * would not be among the items.
    */
   public boolean loadPayment() {
      buildLayout();
      this.conceptField.setText(payment.getConcepto());
      this.applyToCombo.setSelectedItem(payment.getAplicaPara());
      this.loadDeductibleOptions();
      this.deductibleForCombo.setSelectedItem(payment.getDeducible());
      this.paymentDatePicker.setDate(payment.getFechaPago());
      this.paymentMethodCombo.setSelectedItem(payment.getFormaPago());
      this.amountField.setValue(payment.getMonto());
      this.operationNumberField.setText(payment.getNumeroOperacion());
      // Selecciona la cuenta emisora
      if (payment.getCuentaEmisorId() > 0) {
         // A linear scan matches NamedObject ids. An id not found among the loaded accounts leaves
         // the current selection unchanged.
         for (int i = 0; i < this.issuerAccountCombo.getItemCount(); ++i) {
            final NamedObject no = (NamedObject) this.issuerAccountCombo.getItemAt(i);
            if (payment.getCuentaEmisorId() == no.getId()) {
               this.issuerAccountCombo.setSelectedIndex(i);
               break;
            }
         }
      }
      this.commentsField.setText(payment.getComentarios());


      // The stored tax text must parse as a JSON object, or the constructor throws. Missing keys
      // fall back to zero through optBigDecimal, so "{}" loads with every tax field at 0.
      JSONObject taxes = new JSONObject(payment.getImpuestosMxn());

      this.taxableAmountField.setValue(taxes.optBigDecimal("gravado", NumericUtils.ZERO));
      this.taxableDeductiblePctField.setValue(taxes.optBigDecimal("gravado_por_ded", NumericUtils.ZERO));
      this.exemptAmountField.setValue(taxes.optBigDecimal("exento", NumericUtils.ZERO));
      this.exemptDeductiblePctField.setValue(taxes.optBigDecimal("exento_por_ded", NumericUtils.ZERO));
      this.subsidyField.setValue(taxes.optBigDecimal("sub_empl", NumericUtils.ZERO));
      this.ptuField.setValue(taxes.optBigDecimal("ptu", NumericUtils.ZERO));
      this.isrWithheldField.setValue(taxes.optBigDecimal("isr_ret", NumericUtils.ZERO));
      this.isrRefundField.setValue(taxes.optBigDecimal("isr_rein", NumericUtils.ZERO));
      this.isrCompensatedField.setValue(taxes.optBigDecimal("isr_comp", NumericUtils.ZERO));
      this.imssField.setValue(taxes.optBigDecimal("imss", NumericUtils.ZERO));
      this.infonavitField.setValue(taxes.optBigDecimal("infonavit", NumericUtils.ZERO));
      this.fonacotField.setValue(taxes.optBigDecimal("fonacot", NumericUtils.ZERO));

      // Added only after the fields are filled, so the programmatic selections above do not
      // trigger it. After that, every Aplica Para change rebuilds the deductible list and clears
      // the Deducible Por choice. A JComboBox item listener hears both the deselected and the
      // selected item, so one change can rebuild the list twice.
      this.applyToCombo.addItemListener(i -> loadDeductibleOptions());

      return showDialog();
   }

   /**
    * Validates, copies the form into payment, serializes the tax fields to JSON, asks for
    * confirmation when needed, then persists. Validation failures are thrown as RuntimeException
    * with a Spanish message, and all of them happen before payment is modified.
    */
   @Override
   public void onConfirm() {
      String concepto = StringUtils.trimToNull(conceptField.getText());
      if (concepto == null) {
         throw new RuntimeException("El concepto es requerido");
      }
      // A blank Aplica Para or Deducible Por is stored as null rather than as an empty string.
      String aplicaPara = StringUtils.trimToNull((String) applyToCombo.getSelectedItem());
      String deducible = StringUtils.trimToNull((String) deductibleForCombo.getSelectedItem());
      Date fechaPago = paymentDatePicker.getDate();
      if (fechaPago == null) {
         throw new RuntimeException("La fecha de pago es requerida");
      }
      String formaPago = (String) paymentMethodCombo.getSelectedItem();
      if (formaPago == null) {
         throw new RuntimeException("La forma de pago es requerida");
      }
      BigDecimal monto = amountField.getValue();
      // Example: with minimumAmount 500, an entered 499.99 is rejected, while exactly 500 passes
      // because only a strictly smaller amount fails.
      if (NumericUtils.lt(monto, minimumAmount)) {
         throw new RuntimeException("El monto total " +
               "'" + FormatUtils.MillionFormat.format(monto) + "' debe ser igual o mayor que" +
               " " +
               "'" + FormatUtils.MillionFormat.format(minimumAmount) + "'");
      }
      NamedObject cuentaEmisora = (NamedObject) issuerAccountCombo.getSelectedItem();

      payment.setConcepto(concepto);
      payment.setAplicaPara(aplicaPara);
      payment.setDeducible(deducible);
      payment.setFechaPago(fechaPago);
      payment.setFormaPago(formaPago);
      payment.setMonto(monto);
      // Monto and MontoMxn receive the same value; no exchange rate is applied here.
      payment.setMontoMxn(monto);
      payment.setNumeroOperacion(StringUtils.trimToEmpty(operationNumberField.getText()));
      // The empty first item carries id 0, so choosing it saves the same value as having no
      // selection at all.
      payment.setCuentaEmisorId((cuentaEmisora != null) ? cuentaEmisora.getId() : 0);
      payment.setComentarios(StringUtils.trimToNull(commentsField.getText()));

      // These keys must match the ones read in loadPayment, or values saved here will reload as
      // zero.
      JSONObject taxes = new JSONObject();

      taxes.put("gravado", taxableAmountField.getValue());
      taxes.put("gravado_por_ded", taxableDeductiblePctField.getValue());
      taxes.put("exento", exemptAmountField.getValue());
      taxes.put("exento_por_ded", exemptDeductiblePctField.getValue());
      taxes.put("sub_empl", subsidyField.getValue());
      taxes.put("ptu", ptuField.getValue());
      taxes.put("isr_ret", isrWithheldField.getValue());
      taxes.put("isr_rein", isrRefundField.getValue());
      taxes.put("isr_comp", isrCompensatedField.getValue());
      taxes.put("imss", imssField.getValue());
      taxes.put("infonavit", infonavitField.getValue());
      taxes.put("fonacot", fonacotField.getValue());

      payment.setImpuestosMxn(taxes.toString());

      // Pide confirmación si algún % de deducción es cero
      BigDecimal porDedGravado = taxableDeductiblePctField.getValue();
      BigDecimal porDedExento = exemptDeductiblePctField.getValue();

      // A zero in either percentage triggers the prompt. Cancel sets keep-open and returns before
      // any service call, but payment already holds the form values by then.
      if (NumericUtils.eqZero(porDedGravado) || NumericUtils.eqZero(porDedExento)) {
         if (JOptionPane.showConfirmDialog(this, "El % de deducción para gravado o exento es cero, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            setKeepOpen(true);
            return;
         }
      }

      // Id 0 marks a new payment. Without a pendingMovement it goes through applyPagoIds with the
      // ids. Otherwise savePago receives the movement wrapped in a one-item list, plus the ids. A
      // payment with a non-zero id is passed to cancelPago.
      if (payment.getId() == 0) {
         if (pendingMovement == null) {
            paymentService.applyPagoIds(payment, movementIds);
         } else {
            paymentService.savePago(payment, CollectionUtils.toList(pendingMovement), movementIds);
         }
      } else {
         paymentService.cancelPago(payment);
      }
   }

   /**
    * Opens a BankAccountDialog on a new CuentaBancariaDto. On success it reloads the saved account
    * by the id the dialog reports, then appends it as the last item and selects it. The label uses
    * the same bank/account format as createContent.
    */
   final void addIssuerAccount() {
      List monedas = catalogService.listMonedasActivas();
      BankAccountDialog dialog = BankAccountDialog.createSimple(this, catalogService, accountService, paymentService, monedas);
      dialog.setFormTitle("Agregar Cuenta del Contribuyente");
      if (dialog.showForCuenta(new CuentaBancariaDto())) {
         int cuentaId = dialog.getCuentaBancariaId();
         CuentaBancariaDto cuenta = accountService.findCuentaBancaria(FilterBuilders.byId(cuentaId));
         issuerAccountCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
         issuerAccountCombo.setSelectedIndex(issuerAccountCombo.getItemCount() - 1);
      }
   }

   /**
    * Edits the selected account, then swaps in a freshly loaded copy so the label shows the saved
    * changes. It expects the selected item to be an account entry.
    */
   final void editIssuerAccount() {
      CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject) issuerAccountCombo.getSelectedItem()).getObject();
      List monedas = catalogService.listMonedasActivas();
      BankAccountDialog dialog = BankAccountDialog.createSimple(this, catalogService, accountService, paymentService, monedas);
      dialog.setFormTitle("Modificar Cuenta del Contribuyente");

      if (dialog.showForCuenta(cuenta)) {
         CuentaBancariaDto cuentaActualizada = accountService.findCuentaBancaria(FilterBuilders.byId(cuenta.getId()));
         NamedObject newItem = new NamedObject(cuentaActualizada.getId(), cuentaActualizada.getBancoNombre() + "/" + cuentaActualizada.getCuenta(), cuentaActualizada);
         // Removing and inserting at the same index keeps the account's position in the list. The
         // explicit reselect restores the selection that the removal cleared.
         int selectedIndex = issuerAccountCombo.getSelectedIndex();
         issuerAccountCombo.removeItemAt(selectedIndex);
         issuerAccountCombo.insertItemAt(newItem, selectedIndex);
         issuerAccountCombo.setSelectedIndex(selectedIndex);
      }
   }
}
