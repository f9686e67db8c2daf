/*
 * Maps one Traslado element to three text fields and back. FuelConcept.writeXml calls writeXml
 * with its Traslados container, and FuelConcept.parse calls parse with each Traslado it selects,
 * so writeXml takes the parent while parse takes the element itself. Both directions use the same
 * three attribute names, all through the required path.
 */
package com.belnovio.aux.auX.AUx.Aux.fuelaccount;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * One Traslado entry under a fuel concept. It borrows FuelAccountStatement.PREFIX, so both stay in
 * the same namespace.
 */
public class TaxTransfer extends XmlNode {
    String tax;
    String rateOrFee;
    String amount;

    public String getTax() {
        return tax;
    }

    public void setTax(String impuesto) {
        this.tax = impuesto;
    }

    public String getRateOrFee() {
        return rateOrFee;
    }

    public void setRateOrFee(String tasaOCuota) {
        this.rateOrFee = tasaOCuota;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String importe) {
        this.amount = importe;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para TrasladoEcc12");
        }
        // Reassigning element to the appended child puts the three attributes on Traslado instead
        // of on the shared Traslados container.
        element = element.appendElement(FuelAccountStatement.PREFIX + ":Traslado");
        writeRequiredAttr(element, "Impuesto", getTax());
        writeRequiredAttr(element, "TasaOCuota", getRateOrFee());
        writeRequiredAttr(element, "Importe", getAmount());
    }

    /**
     * Values are kept as the raw attribute text, so rates and amounts round-trip without
     * reformatting.
     */
    public TaxTransfer parse(Element parent) {
        setTax(readRequiredAttr(parent, "Impuesto"));
        setRateOrFee(readRequiredAttr(parent, "TasaOCuota"));
        setAmount(readRequiredAttr(parent, "Importe"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        // readXml fills and returns this same instance, so callers holding the XmlReadable
        // reference see the parsed values.
        return parse(parent);
    }
}
