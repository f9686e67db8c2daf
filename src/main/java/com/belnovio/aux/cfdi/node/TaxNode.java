package com.belnovio.aux.cfdi.node;

import com.belnovio.aux.base.XmlNode;

/**
 * Tax name, rate and amount of a tax line, kept as text. Some nodes name them tax, rate and amount,
 * or name the rate tasaOCuota.
 */
public abstract class TaxNode extends XmlNode {

    String impuesto;
    String tasa;
    String importe;

    public String getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(String impuesto) {
        this.impuesto = impuesto;
    }

    public String getTasa() {
        return tasa;
    }

    public void setTasa(String tasa) {
        this.tasa = tasa;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public String getTax() {
        return impuesto;
    }

    public void setTax(String tax) {
        this.impuesto = tax;
    }

    public String getRate() {
        return tasa;
    }

    public void setRate(String rate) {
        this.tasa = rate;
    }

    public String getAmount() {
        return importe;
    }

    public void setAmount(String amount) {
        this.importe = amount;
    }

    public String getTasaOCuota() {
        return tasa;
    }

    public void setTasaOCuota(String tasaOCuota) {
        this.tasa = tasaOCuota;
    }
}
