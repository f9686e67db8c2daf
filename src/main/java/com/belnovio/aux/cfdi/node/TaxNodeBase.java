package com.belnovio.aux.cfdi.node;

import com.belnovio.aux.base.XmlNode;

/**
 * Tax name, rate and amount are kept exactly as given, as strings, with no numeric parsing. Some
 * nodes name the tax and the amount tax and amount.
 */
public abstract class TaxNodeBase extends XmlNode {

    String impuesto;
    String tasaOCuota;
    String importe;

    public String getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(String impuesto) {
        this.impuesto = impuesto;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public String getTasaOCuota() {
        return tasaOCuota;
    }

    public void setTasaOCuota(String tasaOCuota) {
        this.tasaOCuota = tasaOCuota;
    }

    public String getTax() {
        return impuesto;
    }

    public void setTax(String tax) {
        this.impuesto = tax;
    }

    public String getAmount() {
        return importe;
    }

    public void setAmount(String amount) {
        this.importe = amount;
    }
}
