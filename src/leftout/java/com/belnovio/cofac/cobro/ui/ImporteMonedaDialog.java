/*
 * Edits the amount paid on one movement of a receivable (CuentaPorCobrarDto) or payable
 * (CuentaPorPagarDto) account; the constructor that was used decides which, and both the labels
 * and the tax calls branch on whether cuentaCobrar is null. A caller constructs the dialog and
 * then calls one of the aux overloads, which builds the content, copies the movement's values into
 * the fields, attaches user-input listeners and returns the result of showDialog. Each user edit
 * runs recalcularImportes, which derives saldo insoluto, the MXN amount and the tax breakdown
 * shown in the MonedaPanel. The caller then reads the results through the getters, and
 * validateInput enforces the limits on rate and amount.
 */
package com.belnovio.cofac.cobro.ui;

import static com.belnovio.common.util.FormatUtils.MillionFormatSixDigits;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.createTextField;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.eq;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.cobro.base.BaseDialog;
import com.belnovio.cofac.cobro.base.MonedaPanel;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class ImporteMonedaDialog extends BaseDialog {

    /**
     * Read-only; it shows the payment currency code that aux received as monedaOrigen.
     */
    JTextField referenciaField;

    BigDecimalTextField tipoCambioField;

    JTextField conceptoField;

    JTextField monedaField;

    JLabel tipoCambioLabel;

    /**
     * Rate from the payment currency to the account currency, seeded from the movement; it is the
     * one rate field not wrapped in setReadOnly, and getTipoCambio reads it.
     */
    BigDecimalTextField tipoCambioAmount;

    JTextField parcialidadField;

    BigDecimalTextField saldoAnteriorField;

    BigDecimalTextField importePagadoField;

    BigDecimalTextField saldoInsolutoField;

    BigDecimalTextField importePagadoMxnField;

    /**
     * Currency and rate of the payment itself, stored by aux before the listeners are attached;
     * recalcularImportes reads both.
     */
    String monedaOrigen;

    BigDecimal tipoCambio;

    MonedaPanel impuestosPanel;

    CuentaPorCobrarDto cuentaCobrar;

    CuentaPorPagarDto cuentaPagar;

    /**
     * Invoice line items, passed unchanged to CfdiTaxUtils each time the tax breakdown is
     * recomputed.
     */
    List<? extends CfdiPartidaDto> partidas;

    /**
     * Receivable variant: cuentaPagar stays null, so every cuentaCobrar != null check in the class
     * takes the receivable branch.
     */
    public ImporteMonedaDialog(
            final Window owner,
            final CuentaPorCobrarDto cuentaCobrar,
            final List<CfdiImpuestoDto> impuestos,
            final List<? extends CfdiPartidaDto> partidas
    ) {
        super(owner);
        this.cuentaCobrar = cuentaCobrar;
        this.partidas = partidas;
        this.impuestosPanel = new MonedaPanel(impuestos);
        setTitle("Importe Cobrado");
        setHeaderTitle("Modificar Importe Cobrado");
        setHeaderMessage("Los campos con asterisco (*) son obligatorios");
    }

    /**
     * Payable variant: cuentaCobrar stays null, so the labels read Pago and CxP and
     * recalcularImportes uses cuentaPagar's CFDI subtotal and discount.
     */
    public ImporteMonedaDialog(
            final Window owner,
            final CuentaPorPagarDto cuentaPagar,
            final List<CfdiImpuestoDto> impuestos,
            final List<? extends CfdiPartidaDto> partidas
    ) {
        super(owner);
        this.cuentaPagar = cuentaPagar;
        this.partidas = partidas;
        this.impuestosPanel = new MonedaPanel(impuestos);
        setTitle("Importe Pagado");
        setHeaderTitle("Modificar Importe Pagado");
        setHeaderMessage("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        this.referenciaField = createTextField();
        // Every numeric field is created with the same createBigDecimal arguments and the
        // MillionFormatSixDigits format, so amounts and rates display the same way.
        this.tipoCambioField = createBigDecimal(10, 6, MillionFormatSixDigits);
        this.conceptoField = createTextField();
        this.monedaField = createTextField();
        this.tipoCambioLabel = createSimpleLabel();
        this.tipoCambioAmount = createBigDecimal(10, 6, MillionFormatSixDigits);
        this.parcialidadField = createTextField();
        this.saldoAnteriorField = createBigDecimal(10, 6, MillionFormatSixDigits);
        this.importePagadoField = createBigDecimal(10, 6, MillionFormatSixDigits);
        this.saldoInsolutoField = createBigDecimal(10, 6, MillionFormatSixDigits);
        this.importePagadoMxnField = createBigDecimal(10, 6, MillionFormatSixDigits);
        // There are four columns: labels, two fixed 100-pixel value columns, and a fixed 350-pixel
        // column in which the taxes panel spans seven rows beside the fields.
        final JPanel panel = new JPanel(new MigLayout("insets 10",
                "[]3[100!]3[100!]0[350!]"));
        panel.add(createSimpleLabel("Moneda y T.C. Usados en el " + ((this.cuentaCobrar != null) ? "Cobro" : "Pago")), "al r");
        panel.add(setReadOnly(this.referenciaField), "growx");
        panel.add(setReadOnly(this.tipoCambioField), "growx, wrap");
        panel.add(createSimpleLabel("Concepto de la " + ((this.cuentaCobrar != null) ? "CxC" : "CxP")), "al r");
        panel.add(setReadOnly(this.conceptoField), "span, growx, wrap");
        panel.add(createSimpleLabel("Moneda de la " + ((this.cuentaCobrar != null) ? "CxC" : "CxP")), "al r");
        panel.add(setReadOnly(this.monedaField), "growx");
        panel.add(this.impuestosPanel, "spanx, spany 7, align r, aligny t, wrap");
        panel.add(this.tipoCambioLabel, "al r");
        panel.add(this.tipoCambioAmount, "growx, wrap");
        panel.add(createSimpleLabel("Parcialidad"), "al r");
        panel.add(setReadOnly(this.parcialidadField), "growx, wrap");
        panel.add(createSimpleLabel("Saldo Anterior"), "al r");
        panel.add(setReadOnly(this.saldoAnteriorField), "growx, wrap");
        panel.add(createBoldLabel("Importe Pagado (*)"), "al r");
        panel.add(this.importePagadoField, "growx, wrap");
        panel.add(createSimpleLabel("Saldo Insoluto"), "al r, aligny t");
        panel.add(setReadOnly(this.saldoInsolutoField), "aligny t, growx, wrap");
        panel.add(createBoldLabel("Importe Pagado MXN (*)"), "al r");
        panel.add(setReadOnly(this.importePagadoMxnField), "growx, wrap");
        panel.add(createAcceptCancelPanel(), "span, al c");
        // Pressing Enter in Importe Pagado fires getAcceptAction.
        bindEnterAction(this.importePagadoField, getAcceptAction());
        return panel;
    }

    /**
     * Derives the dependent values from the current field contents; it runs only from the
     * user-input listeners that aux attaches.
     */
    private void recalcularImportes() {
        final BigDecimal saldoAnterior = (BigDecimal) this.saldoAnteriorField.getValue();
        final BigDecimal importePagado = safeBg((BigDecimal) this.importePagadoField.getValue());
        // Saldo insoluto always follows the typed amount, and validateInput later rejects it if it
        // is negative.
        this.saldoInsolutoField.setValue(bgDel(saldoAnterior, importePagado));
        BigDecimal tc = safeBg((BigDecimal) this.tipoCambioAmount.getValue());
        // A zero rate is replaced by ONE so that bgDivide never receives zero; for example, a tc
        // of 0 becomes 1, and in the payment-in-base branch the MXN value is then redondear of
        // importePagado divided by 1.
        if (eqZero(tc)) {
            tc = ONE;
        }
        // esMonedaBase asks whether the account is in the base currency and esMonedaOrigen asks
        // whether the payment is; both come from CurrencyUtils.esMonedaBase, each with its own
        // side's currency and rate.
        final boolean esMonedaBase = (this.cuentaCobrar != null) ?
                CurrencyUtils.esMonedaBase(this.cuentaCobrar.getMoneda(),
                this.cuentaCobrar.getTipoCambio()) :
                CurrencyUtils.esMonedaBase(this.cuentaPagar.getMoneda(),
                this.cuentaPagar.getTipoCambio());
        final boolean esMonedaOrigen = CurrencyUtils.esMonedaBase(this.monedaOrigen, this.tipoCambio);
        // There are three cases for the MXN amount: an account in base currency takes
        // importePagado unchanged; a payment in base currency divides it by tc; otherwise it is
        // divided by tc, multiplied by the payment rate and then rounded with
        // CurrencyUtils.redondear.
        if (esMonedaBase) {
            this.importePagadoMxnField.setValue(importePagado);
        } else if (esMonedaOrigen) {
            this.importePagadoMxnField.setValue(CurrencyUtils.redondear(bgDivide(importePagado, tc)));
        } else {
            this.importePagadoMxnField.setValue(CurrencyUtils.redondear(bgMuliply(bgDivide(importePagado, tc),
                    this.tipoCambio)));
        }
        // Taxes are redistributed only for a positive amount; a zero or negative amount clears the
        // panel instead.
        if (gtZero(importePagado)) {
            BigDecimal tipoCambioCont = tc;
            // When neither side is the base currency and tc is exactly ONE, which includes a tc of
            // 0 replaced above, the rate passed to the tax distribution is null rather than 1.
            if (!esMonedaBase && !esMonedaOrigen) {
                if (eq(tc, ONE)) {
                    tipoCambioCont = null;
                }
            }
            // CfdiTaxUtils fills this JSON object, which then replaces the panel's taxes; the two
            // branches differ only in which account supplies the currency, subtotal and discount.
            final JSONObject object = new JSONObject();
            if (this.cuentaCobrar != null) {
                CfdiTaxUtils.applyTaxDistributionWithCurrency(object,
                        this.cuentaCobrar.getDocSubtotal(),
                        this.cuentaCobrar.getDocDescuento(), this.monedaOrigen, this.tipoCambio,
                        this.cuentaCobrar.getMoneda(), tipoCambioCont, this.impuestosPanel.getImpuestos(), this.partidas, importePagado
                );
            } else {
                CfdiTaxUtils.applyTaxDistributionWithCurrency(object,
                        this.cuentaPagar.getCfdiSubtotal(),
                        this.cuentaPagar.getCfdiDescuento(), this.monedaOrigen, this.tipoCambio,
                        this.cuentaPagar.getMoneda(), tipoCambioCont, this.impuestosPanel.getImpuestos(), this.partidas, importePagado
                );
            }
            this.impuestosPanel.setImpuestosJson(object);
        } else {
            this.impuestosPanel.clearImpuestos();
        }
    }

    /**
     * Receivable overload. The fields are assigned only in buildContent, so initContent is called
     * before they are filled, and monedaOrigen and tipoCambio are stored before any listener can
     * run recalcularImportes.
     */
    public boolean aux(final String monedaOrigen, final BigDecimal tipoCambio,
                       final CuentaPorCobrarMovimientoDto detalle) {
        initContent();
        this.monedaOrigen = monedaOrigen;
        this.tipoCambio = tipoCambio;
        this.referenciaField.setText(this.monedaOrigen);
        this.tipoCambioField.setValue(this.tipoCambio);
        this.conceptoField.setText(detalle.getCuentaConcepto());
        this.monedaField.setText(detalle.getMoneda());
        this.tipoCambioLabel.setText("<html> Tipo de Cambio de <u>" + monedaOrigen
                + "</u> a <u>" + detalle.getMoneda() + "</u></html>");
        this.tipoCambioAmount.setValue(detalle.getTipoCambio());
        this.parcialidadField.setText(Integer.toString(detalle.getParcialidad()));
        this.saldoAnteriorField.setValue(detalle.getSaldoAnterior());
        // The fields take the stored movement values as they are, without recomputing them;
        // recalcularImportes runs only after the user edits a field.
        this.importePagadoField.setValue(detalle.getImportePagado());
        this.saldoInsolutoField.setValue(detalle.getSaldoInsoluto());
        this.importePagadoMxnField.setValue(detalle.getImportePagadoMxn());
        this.impuestosPanel.setImpuestosJson(detalle.getImpuestosJson());
        this.importePagadoField.addUserInputListener(comp -> recalcularImportes());
        // The rate listener is attached only if the field is editable when aux runs.
        if (this.tipoCambioAmount.isEditable()) {
            this.tipoCambioAmount.addUserInputListener(comp -> recalcularImportes());
        }
        this.importePagadoField.requestFocus();
        // Returns whatever showDialog returns; the getters then read the edited values.
        return showDialog();
    }

    /**
     * Payable overload; it follows the same steps as the receivable one, reading the same
     * properties from a CuentaPorPagarMovimientoDto.
     */
    public boolean aux(final String monedaOrigen, final BigDecimal tipoCambio,
                       final CuentaPorPagarMovimientoDto detalle) {
        initContent();
        this.monedaOrigen = monedaOrigen;
        this.tipoCambio = tipoCambio;
        this.referenciaField.setText(this.monedaOrigen);
        this.tipoCambioField.setValue(this.tipoCambio);
        this.conceptoField.setText(detalle.getCuentaConcepto());
        this.monedaField.setText(detalle.getMoneda());
        this.tipoCambioLabel.setText("<html> Tipo de Cambio de <u>" + monedaOrigen
                + "</u> a <u>" + detalle.getMoneda() + "</u></html>");
        this.tipoCambioAmount.setValue(detalle.getTipoCambio());
        this.parcialidadField.setText(Integer.toString(detalle.getParcialidad()));
        this.saldoAnteriorField.setValue(detalle.getSaldoAnterior());
        this.importePagadoField.setValue(detalle.getImportePagado());
        this.saldoInsolutoField.setValue(detalle.getSaldoInsoluto());
        this.importePagadoMxnField.setValue(detalle.getImportePagadoMxn());
        this.impuestosPanel.setImpuestosJson(detalle.getImpuestosJson());
        this.importePagadoField.addUserInputListener(comp -> recalcularImportes());
        if (this.tipoCambioAmount.isEditable()) {
            this.tipoCambioAmount.addUserInputListener(comp -> recalcularImportes());
        }
        this.importePagadoField.requestFocus();
        return showDialog();
    }

    /**
     * A zero rate is returned as null, so both callers and validateInput treat it as not given.
     */
    public BigDecimal getTipoCambio() {
        final BigDecimal tc = safeBg((BigDecimal) this.tipoCambioAmount.getValue());
        return eqZero(tc) ? null : tc;
    }

    public BigDecimal getImportePagado() {
        return safeBg((BigDecimal) this.importePagadoField.getValue());
    }

    /**
     * Returns the value last placed in the field, either from the movement or by
     * recalcularImportes; nothing is recomputed here.
     */
    public BigDecimal getSaldoInsoluto() {
        return (BigDecimal) this.saldoInsolutoField.getValue();
    }

    public BigDecimal getImportePagadoMxn() {
        return (BigDecimal) this.importePagadoMxnField.getValue();
    }

    public JSONObject getImpuestosJson() {
        return this.impuestosPanel.getImpuestosJson();
    }

    /**
     * The checks run in order, and the first failure throws a RuntimeException carrying its
     * message; for example, an amount of 0 fails the second check even when the rate is valid.
     */
    @Override
    protected void validateInput() {
        /* Tipo de cambio */
        final BigDecimal tipoCambio = getTipoCambio();
        if (tipoCambio != null && ltZero(tipoCambio)) {
            throw new RuntimeException("El tipo de cambio no debe ser negativo");
        }
        /* Importe Pagado */
        final BigDecimal importePagado = getImportePagado();
        if (lteZero(importePagado)) {
            throw new RuntimeException("El importe pagado debe ser mayor que cero");
        }
        final BigDecimal saldoInsoluto = getSaldoInsoluto();
        if (ltZero(saldoInsoluto)) {
            throw new RuntimeException("El importe pagado no debe ser mayor al saldo de la cuenta");
        }
    }
}
