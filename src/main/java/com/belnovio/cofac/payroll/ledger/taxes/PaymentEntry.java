/*
 * Wraps one of three records (an incoming payment, an outgoing payment or an account receivable)
 * together with its date. For both payment kinds, it also holds the tax breakdown parsed from the
 * record's MXN tax data. Each constructor sets exactly one record field and leaves the other two
 * null, so callers tell the kind apart by which getter returns non-null.
 */
package com.belnovio.cofac.payroll.ledger.taxes;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;

import java.util.Date;
import java.util.Map;

public class PaymentEntry {

    /**
     * The tax-name map is passed straight to TaxAmounts, which uses it to translate raw tax keys
     * before classifying them.
     */
    public PaymentEntry(CobroRealizadoDto incomingPayment, Map<String, String> arrayOfTaxNames) {
        this.cobro = incomingPayment;
        this.fecha = incomingPayment.getFechaPago();
        this.taxes = new TaxAmounts(incomingPayment.getImpuestosMxn(), arrayOfTaxNames);
    }

    public PaymentEntry(PagoRealizadoDto outgoingPayment, Map<String, String> arrayOfTaxNames) {
        this.pago = outgoingPayment;
        this.fecha = outgoingPayment.getFechaPago();
        this.taxes = new TaxAmounts(outgoingPayment.getImpuestosMxn(), arrayOfTaxNames);
    }

    /**
     * Receivable entries get no TaxAmounts, so getTaxes returns null for them.
     */
    public PaymentEntry(CuentaPorCobrarDto accountRecivable) {
        this.cuenta = accountRecivable;
        this.fecha = accountRecivable.getFecha();
    }
    CobroRealizadoDto cobro;
    PagoRealizadoDto pago;
    CuentaPorCobrarDto cuenta;
    Date fecha;
    TaxAmounts taxes;

    public CobroRealizadoDto getCobro() {
        return cobro;
    }

    public PagoRealizadoDto getPago() {
        return pago;
    }

    public CuentaPorCobrarDto getCuenta() {
        return cuenta;
    }

    public Date getFecha() {
        return fecha;
    }

    public TaxAmounts getTaxes() {
        return taxes;
    }
}
