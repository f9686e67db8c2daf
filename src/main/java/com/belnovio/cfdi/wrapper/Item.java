/*
 * Holds one tax line as five strings (base, impuesto, tipoFactor, tasaOCuota and importe), filled
 * by one package-private constructor per source tax class. The sources cover comprobante, concept,
 * payment and related-document taxes from several packages. CfdiWrapper, Invoice, Detail and
 * Voucher pick the constructor through overload resolution on the element type. Every constructor
 * sets impuesto and importe. The other three fields depend on what the source exposes, so any of
 * them may be null.
 */
package com.belnovio.cfdi.wrapper;

import com.belnovio.cfdi.pagos20.DoctoRelacionadoImpuestoTrasladoDR;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoRetencion20;
import com.belnovio.cfdi.pagos20.PagoImpuestoTrasladoP;
import com.belnovio.cfdi.complemento.RetencionCFDI;
import com.belnovio.cfdi.complemento.TrasladoCFDI;
import com.belnovio.aux.auX.AUx.taxes.ConceptTransferTax;
import com.belnovio.aux.auX.AUx.taxes.ConceptoRetencion;
import com.belnovio.aux.auX.AUx.taxes.Retencion;
import com.belnovio.aux.auX.AUx.taxes.TransferTax;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestoRetencion;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestoTrasladoCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.TrasladoCFDI40;

import lombok.Getter;
import lombok.Setter;

/**
 *   Item que describe un impuesto (traslado o retención) del comprobante, de un concepto, de un pago
 *   o de un documento relacionado
 */
@Getter
@Setter
public class Item {

    /**
     * Holds the tax base for sources that expose one. It stays null for the retention sources that
     * carry only impuesto and importe.
     */
    String base;

    String impuesto;

    String tipoFactor;

    String tasaOCuota;

    String importe;


    /**
     * A traslado without base or tipoFactor: only impuesto, tasaOCuota and importe are copied, so
     * base and tipoFactor stay null.
     */
    Item(TrasladoCFDI n){
        this.setImpuesto(n.getImpuesto());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }

    /**
     * Retention sources map only impuesto and importe, so base, tipoFactor and tasaOCuota stay null
     * here. Callers must not assume every Item has a tasaOCuota.
     */
    Item(RetencionCFDI n){
        this.setImpuesto(n.getImpuesto());
        this.setImporte(n.getImporte());
    }

    /**
     * Reads tipoFactor from getFactorType. base stays null for this source.
     */
    Item(TransferTax n){
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getFactorType());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }

    Item(Retencion n){
        this.setImpuesto(n.getImpuesto());
        this.setImporte(n.getImporte());
    }

    /**
     * Comprobante-level traslado with all five fields copied.
     */
    Item(TrasladoCFDI40 n){
        this.setBase(n.getBase());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactor());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }


    Item(com.belnovio.aux.auX.AUx.impuestos.Retencion n){
        this.setImpuesto(n.getImpuesto());
        this.setImporte(n.getImporte());
    }

    /**
     * Same mapping as the TransferTax constructor, plus a base taken from getBase.
     */
    Item(ConceptTransferTax n){
        this.setBase(n.getBase());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getFactorType());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }

    /**
     * A retention source that fills all five fields, like ConceptoImpuestoRetencion below, so here
     * a retention does have base, tipoFactor and tasaOCuota.
     */
    Item(ConceptoRetencion n){
        this.setBase(n.getBase());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactor());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }

    Item(ConceptoImpuestoTrasladoCFDI40 n){
        this.setBase(n.getBase());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactor());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }

    Item(ConceptoImpuestoRetencion n){
        this.setBase(n.getBase());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactor());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }


    /**
     * Payment-level traslado. base and tipoFactor come from the P-suffixed getters getBaseP and
     * getTipoFactorP.
     */
    Item(PagoImpuestoTrasladoP n){
        this.setBase(n.getBaseP());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactorP());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }


    /**
     * Payment-level retention: only impuesto and importe are copied.
     */
    Item(com.belnovio.cfdi.pagos20.PagoRetencion20 n){
        this.setImpuesto(n.getImpuesto());
        this.setImporte(n.getImporte());
    }

    /**
     * Related-document traslado. base and tipoFactor come from getBaseDR and getTipoFactorDR.
     */
    Item(DoctoRelacionadoImpuestoTrasladoDR n){
        this.setBase(n.getBaseDR());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactorDR());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }

    /**
     * Unlike the other retention constructors, this one also fills base, tipoFactor and tasaOCuota.
     */
    Item(DoctoRelacionadoRetencion20 n){
        this.setBase(n.getBase());
        this.setImpuesto(n.getImpuesto());
        this.setTipoFactor(n.getTipoFactor());
        this.setTasaOCuota(n.getTasaOCuota());
        this.setImporte(n.getImporte());
    }




}
