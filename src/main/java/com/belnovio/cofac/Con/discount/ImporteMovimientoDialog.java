/*
 * Modal form for one movement's paid amount. After construction, loadCobro or loadPago builds the
 * layout, fills the fields from the movement, wires the recalculation listeners and shows the
 * dialog. Each edit of the paid amount, or of the rate when it is editable, reruns recalcAmounts,
 * which refreshes the saldo insoluto, the MXN amount and the prorated taxes. onConfirm validates
 * the result, and the getters read it back from the fields after the dialog closes.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.base.TaxPanel;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Edits the amount of one collection or payment movement. Which constructor ran decides whether
 * cuentaPorCobrar or cuentaPorPagar is set; the other stays null, and every branch below tests
 * cuentaPorCobrar to pick the side.
 */
public class ImporteMovimientoDialog extends FormDialog
{
   JTextField monedaField;
   BigDecimalTextField tipoCambioDocField;
   JTextField conceptoField;
   JTextField monedaCuentaField;
   JLabel tipoCambioLabel;
   BigDecimalTextField tipoCambioInputField;
   JTextField parcialidadField;
   BigDecimalTextField saldoAnteriorField;
   BigDecimalTextField importePagadoField;
   BigDecimalTextField saldoInsolutoField;
   BigDecimalTextField importePagadoMxnField;
   /**
    * The document currency and rate given to loadCobro or loadPago. recalcAmounts uses them to
    * choose the MXN conversion and to prorate taxes, so they must be set before any recalculation.
    */
   String moneda;
   BigDecimal tipoCambio;
   TaxPanel impuestosPanel;
   CuentaPorCobrarDto cuentaPorCobrar;
   CuentaPorPagarDto cuentaPorPagar;
   /**
    * The document lines, decimal places and rounding flag are passed unchanged to
    * TaxUtils.fillTaxesJsonProrated.
    */
   List<? extends CfdiPartidaDto> partidas;
   int decimalPlaces;
   boolean redondear;

   public ImporteMovimientoDialog (Window parent, CuentaPorCobrarDto cuenta, List<CfdiImpuestoDto> impuestos, List<? extends CfdiPartidaDto> partidas, int decimalPlaces, boolean redondear)
   {
      super(parent);

      this.cuentaPorCobrar = cuenta;
      this.partidas = partidas;
      this.decimalPlaces = decimalPlaces;
      this.redondear = redondear;
      // The tax panel is built here from the given tax list, so it exists before createContent
      // places it.
      this.impuestosPanel = new TaxPanel(impuestos);

      setTitle("Importe Cobrado");
      setFormTitle("Modificar Importe Cobrado");
      setFormDescription("Los campos con asterisco (*) son obligatorios");
   }

   public ImporteMovimientoDialog (Window parent, CuentaPorPagarDto cuenta, List<CfdiImpuestoDto> impuestos, List<? extends CfdiPartidaDto> partidas, int decimalPlaces, boolean redondear)
   {
      super(parent);

      this.cuentaPorPagar = cuenta;
      this.partidas = partidas;
      this.decimalPlaces = decimalPlaces;
      this.redondear = redondear;
      this.impuestosPanel = new TaxPanel(impuestos);

      setTitle("Importe Pagado");
      setFormTitle("Modificar Importe Pagado");
      setFormDescription("Los campos con asterisco (*) son obligatorios");
   }

   @Override
   protected JComponent createContent ()
   {
      this.monedaField = GuiUtils.createTextField();
      // All amount fields are created with the same arguments and the MillionFormatSixDigits
      // format.
      this.tipoCambioDocField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.conceptoField = GuiUtils.createTextField();
      this.monedaCuentaField = GuiUtils.createTextField();
      this.tipoCambioLabel = GuiUtils.createSimpleLabel();
      this.tipoCambioInputField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.parcialidadField = GuiUtils.createTextField();
      this.saldoAnteriorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.importePagadoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.saldoInsolutoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      this.importePagadoMxnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

      // The columns are right-aligned labels, two 100-pixel value columns, and a 350-pixel column
      // where the tax panel spans eight rows. The last row comes after a 15-pixel gap and holds
      // the accept and cancel buttons.
      JPanel master = new JPanel(new MigLayout("insets 10", "[]3[100!]3[100!]0[350!]", "[]3[]3[]3[]3[]3[]3[]3[]3[]3[] 15 []"));

      // The labels switch wording on the same null test that selects the account side.
      master.add(GuiUtils.createSimpleLabel("Moneda y T.C. Usados en el " + ((cuentaPorCobrar != null) ? "Cobro" : "Pago")), "al r");
      master.add(GuiUtils.setReadOnly(monedaField), "growx");
      master.add(GuiUtils.setReadOnly(tipoCambioDocField), "growx, wrap");

      master.add(GuiUtils.createSimpleLabel("Concepto de la " + ((cuentaPorCobrar != null) ? "CxC" : "CxP")), "al r");
      master.add(GuiUtils.setReadOnly(conceptoField), "span, growx, wrap");

      master.add(GuiUtils.createSimpleLabel("Moneda de la " + ((cuentaPorCobrar != null) ? "CxC" : "CxP")), "al r");
      master.add(GuiUtils.setReadOnly(monedaCuentaField), "growx");
      // Placed in the third row and spanning eight rows down, so it sits beside the rows from the
      // account currency through the MXN amount.
      master.add(this.impuestosPanel, "spanx, spany 8, align r, aligny t, wrap");

      master.add(tipoCambioLabel, "al r");
      master.add(tipoCambioInputField, "growx, wrap");

      master.add(GuiUtils.createSimpleLabel("Parcialidad"), "al r");
      master.add(GuiUtils.setReadOnly(parcialidadField), "growx, wrap");

      master.add(GuiUtils.createSimpleLabel("Saldo Anterior"), "al r");
      master.add(GuiUtils.setReadOnly(saldoAnteriorField), "growx, wrap");

      master.add(GuiUtils.createBoldLabel("Importe Pagado (*)"), "al r");
      master.add(importePagadoField, "growx, wrap");

      master.add(GuiUtils.createSimpleLabel("Saldo Insoluto"), "al r");
      master.add(GuiUtils.setReadOnly(saldoInsolutoField), "aligny t, growx, wrap");

      master.add(GuiUtils.createBoldLabel("Importe Pagado MXN (*)"), "al r");
      master.add(GuiUtils.setReadOnly(importePagadoMxnField), "growx, wrap");

      // An empty label fills the tenth row, so the buttons land after the 15-pixel gap.
      master.add(GuiUtils.createSimpleLabel(), "wrap");

      master.add(createAcceptCancelPanel(), "span, al c");

      // Enter in the paid amount jumps straight to the accept button.
      bindEnterNavigation(importePagadoField, getAcceptButton());

      return master;
   }

   /**
    * Rebuilds the derived values from the paid amount and exchange rate. Saldo insoluto = saldo
    * anterior − importe pagado, for example 1000 − 400 = 600. An empty paid amount counts as zero.
    */
   private void recalcAmounts ()
   {
      final BigDecimal saldoAnterior = saldoAnteriorField.getValue();
      final BigDecimal importePagado = NumericUtils.safeBg(importePagadoField.getValue());
      this.saldoInsolutoField.setValue(NumericUtils.bgDel(saldoAnterior, importePagado));

      BigDecimal tc = NumericUtils.safeBg(tipoCambioInputField.getValue());
      // An empty or zero rate becomes 1, so the divisions below never divide by zero.
      if (NumericUtils.eqZero(tc))
         tc = NumericUtils.ONE;

      // isPesoAmount is asked with the account's own currency and rate, read from whichever of
      // cuentaPorCobrar or cuentaPorPagar is set.
      boolean pesosCuenta = (cuentaPorCobrar != null)
            ? CfdiReportUtils.isPesoAmount(cuentaPorCobrar.getMoneda(), cuentaPorCobrar.getTipoCambio())
            : CfdiReportUtils.isPesoAmount(cuentaPorPagar.getMoneda(), cuentaPorPagar.getTipoCambio());
      // The document side uses the currency and rate passed to loadCobro or loadPago.
      boolean pesosDocumento = CfdiReportUtils.isPesoAmount(moneda, tipoCambio);
      // Order matters. If the account is in pesos, the paid amount is already MXN, whatever the
      // document currency.
      if (pesosCuenta)
         importePagadoMxnField.setValue(importePagado);
      else if (pesosDocumento)
         importePagadoMxnField.setValue(CfdiReportUtils.round2(NumericUtils.bgDivide(importePagado, tc)));
      else
         importePagadoMxnField.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.bgDivide(importePagado, tc), tipoCambio)));

      // Taxes are prorated only for a positive amount; zero or negative clears the panel.
      if (NumericUtils.gtZero(importePagado))
      {
         // Between two non-peso currencies, a rate of exactly 1 (including the zero fallback
         // above) is passed to the proration as null.
         if (!pesosCuenta && !pesosDocumento && NumericUtils.eq(tc, NumericUtils.ONE))
            tc = null;

         JSONObject impuestosJson = new JSONObject();
         // The cobro side passes the subtotal and discount from getDocSubtotal and
         // getDocDescuento, and the pago side from getCfdiSubtotal and getCfdiDescuento; all other
         // arguments are the same.
         if (cuentaPorCobrar != null)
            TaxUtils.fillTaxesJsonProrated(impuestosJson, cuentaPorCobrar.getDocSubtotal(), cuentaPorCobrar.getDocDescuento(), moneda, tipoCambio, cuentaPorCobrar.getMoneda(), tc, impuestosPanel.getTaxes(), partidas, importePagado, decimalPlaces, redondear);
         else
            TaxUtils.fillTaxesJsonProrated(impuestosJson, cuentaPorPagar.getCfdiSubtotal(), cuentaPorPagar.getCfdiDescuento(), moneda, tipoCambio, cuentaPorPagar.getMoneda(), tc, impuestosPanel.getTaxes(), partidas, importePagado, decimalPlaces, redondear);
         // The prorated taxes replace whatever the panel showed, including the values loaded from
         // the movement.
         impuestosPanel.setValues(impuestosJson);
      }
      else
         impuestosPanel.clearValues();
   }

   /**
    * buildLayout must run first so the fields exist. The stored values are shown before the
    * listeners are attached, so the dialog opens with the saved saldo, MXN amount and taxes until
    * the user edits.
    */
   public boolean loadCobro (String moneda, BigDecimal tipoCambio, CuentaPorCobrarMovimientoDto movCobro)
   {
      // Creates the fields, so nothing below may run before it.
      buildLayout();
      this.moneda = moneda;
      this.tipoCambio = tipoCambio;

      monedaField.setText(this.moneda);
      tipoCambioDocField.setValue(this.tipoCambio);

      conceptoField.setText(movCobro.getCuentaConcepto());
      monedaCuentaField.setText(movCobro.getMoneda());
      tipoCambioLabel.setText("<html> Tipo de Cambio de <u>" + moneda + "</u>" + " a <u>" + movCobro.getMoneda() + "</u></html>");
      // The rate loaded here is the movement's own rate, while tipoCambioDocField shows the
      // document rate given by the caller.
      tipoCambioInputField.setValue(movCobro.getTipoCambio());
      parcialidadField.setText(Integer.toString(movCobro.getParcialidad()));
      saldoAnteriorField.setValue(movCobro.getSaldoAnterior());
      importePagadoField.setValue(movCobro.getImportePagado());
      saldoInsolutoField.setValue(movCobro.getSaldoInsoluto());
      importePagadoMxnField.setValue(movCobro.getImportePagadoMxn());
      impuestosPanel.setValues(movCobro.getImpuestosJson());

      importePagadoField.addUserInputListener(e -> recalcAmounts());
      // Recalculation on rate edits is wired only when the rate field is editable.
      if (tipoCambioInputField.isEditable())
         tipoCambioInputField.addUserInputListener(e -> recalcAmounts());

      importePagadoField.requestFocus();

      // Blocks until the dialog closes; the getters below read the fields after this returns.
      return showDialog();
   }

   /**
    * Same sequence as loadCobro, for the payable side.
    */
   public boolean loadPago (String moneda, BigDecimal tipoCambio, CuentaPorPagarMovimientoDto movPago)
   {
      buildLayout();
      this.moneda = moneda;
      this.tipoCambio = tipoCambio;

      monedaField.setText(this.moneda);
      tipoCambioDocField.setValue(this.tipoCambio);

      conceptoField.setText(movPago.getCuentaConcepto());
      monedaCuentaField.setText(movPago.getMoneda());
      tipoCambioLabel.setText("<html> Tipo de Cambio de <u>" + moneda + "</u>" + " a <u>" + movPago.getMoneda() + "</u></html>");
      tipoCambioInputField.setValue(movPago.getTipoCambio());
      parcialidadField.setText(Integer.toString(movPago.getParcialidad()));
      saldoAnteriorField.setValue(movPago.getSaldoAnterior());
      importePagadoField.setValue(movPago.getImportePagado());
      saldoInsolutoField.setValue(movPago.getSaldoInsoluto());
      importePagadoMxnField.setValue(movPago.getImportePagadoMxn());
      impuestosPanel.setValues(movPago.getImpuestosJson());

      importePagadoField.addUserInputListener(e -> recalcAmounts());
      if (tipoCambioInputField.isEditable())
         tipoCambioInputField.addUserInputListener(e -> recalcAmounts());

      importePagadoField.requestFocus();

      return showDialog();
   }

   /**
    * An empty or zero rate is reported as null, not zero.
    */
   public BigDecimal getTipoCambio ()
   {
      // safeBg turns an empty field into zero first, and zero then becomes null. A negative rate
      // is returned as is, so onConfirm can reject it.
      BigDecimal bg = NumericUtils.safeBg(tipoCambioInputField.getValue());
      return NumericUtils.eqZero(bg) ? null : bg;
   }

   public BigDecimal getImportePagado ()
   {
      // An empty field reads as zero, never null.
      return NumericUtils.safeBg(importePagadoField.getValue());
   }

   public BigDecimal getSaldoInsoluto ()
   {
      // Returns whatever the read-only field holds, which is the loaded saldo until a
      // recalculation replaces it.
      return saldoInsolutoField.getValue();
   }

   public BigDecimal getImportePagadoMxn ()
   {
      return importePagadoMxnField.getValue();
   }

   public JSONObject getImpuestosJson ()
   {
      // The values shown in the tax panel, either loaded from the movement or produced by the last
      // recalculation.
      return impuestosPanel.getValues();
   }

   @Override
   protected void onConfirm ()
   {
      final BigDecimal tipoCambio = getTipoCambio();
      // Zero or empty rates already came back as null and pass this check.
      if (tipoCambio != null && NumericUtils.ltZero(tipoCambio))
         throw new RuntimeException("El tipo de cambio no debe ser negativo");
      // A zero or empty paid amount fails here, since getImportePagado maps empty to zero.
      if (NumericUtils.lteZero(getImportePagado()))
         throw new RuntimeException("El importe pagado debe ser mayor que cero");
      // Example: a saldo anterior of 1000 with a paid amount of 1200 leaves -200 and is rejected,
      // while a payment of 1000 leaves 0 and passes.
      if (NumericUtils.ltZero(getSaldoInsoluto()))
         throw new RuntimeException("El importe pagado no debe ser mayor al saldo de la cuenta");
   }
}
