package com.belnovio.cfdi.wrapper;

import com.belnovio.cfdi.pagos20.DoctoRelacionadoImpuestoTrasladoDR;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoRetencion20;
import com.belnovio.cfdi.pagos20.PagoImpuestoTrasladoP;
import com.belnovio.cfdi.complemento.RetencionCFDI;
import com.belnovio.cfdi.complemento.TrasladoCFDI;
import com.belnovio.aux.auX.AUx.taxes.ConceptTransferTax;
import com.belnovio.aux.auX.AUx.taxes.ConceptoRetencion;
import com.belnovio.fiscal.xml.cfdi.v33.RetencionePago;
import com.belnovio.aux.auX.AUx.taxes.TransferTax;
import com.belnovio.fiscal.xml.cfdi.v40.ConceptoRetencionCFDI;
import com.belnovio.fiscal.xml.cfdi.v40.ConceptoTransferTaxCFDI;
import com.belnovio.fiscal.xml.cfdi.v40.Retencion;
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
     * carry only value and description.
     */
    String name;

    String value;

    /**
     * Factor type of the source, read from getFactorType or a getTipoFactor variant. Null when the
     * source has none.
     */
    String unit;

    String code;

    String description;


    Item(TrasladoCFDI n){
        this.setValue(n.getValue());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }

    /**
     * Retention sources map only value and description, so name, unit and code stay null here.
     * Callers must not assume every Item has a code.
     */
    Item(RetencionCFDI n){
        this.setValue(n.getValue());
        this.setDescription(n.getDescription());
    }

    Item(TransferTax n){
        this.setValue(n.getValue());
        this.setUnit(n.getFactorType());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }

    Item(RetencionePago n){
        this.setValue(n.getValue());
        this.setDescription(n.getDescription());
    }

    Item(TrasladoCFDI40 n){
        this.setName(n.getBase());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactor());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }


    Item(Retencion n){
        this.setValue(n.getValue());
        this.setDescription(n.getDescription());
    }

    Item(ConceptTransferTax n){
        this.setName(n.getBase());
        this.setValue(n.getValue());
        this.setUnit(n.getFactorType());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }

    Item(ConceptoRetencion n){
        this.setName(n.getBase());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactor());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }

    Item(ConceptoTransferTaxCFDI n){
        this.setName(n.getBase());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactor());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }

    Item(ConceptoRetencionCFDI n){
        this.setName(n.getBase());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactor());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }


    /**
     * Payment and related-document taxes read their suffixed getters (BaseP, TipoFactorP, BaseDR,
     * TipoFactorDR) into the same generic fields. Consumers can then treat comprobante, concepto
     * and payment taxes alike.
     */
    Item(PagoImpuestoTrasladoP n){
        this.setName(n.getBaseP());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactorP());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }


    Item(com.belnovio.cfdi.pagos20.PagoRetencion20 n){
        this.setValue(n.getValue());
        this.setDescription(n.getDescription());
    }

    Item(DoctoRelacionadoImpuestoTrasladoDR n){
        this.setName(n.getBaseDR());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactorDR());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }

    /**
     * Unlike the other retention constructors, this one also fills name, unit and code.
     */
    Item(DoctoRelacionadoRetencion20 n){
        this.setName(n.getBase());
        this.setValue(n.getValue());
        this.setUnit(n.getTipoFactor());
        this.setCode(n.getCode());
        this.setDescription(n.getDescription());
    }




}
