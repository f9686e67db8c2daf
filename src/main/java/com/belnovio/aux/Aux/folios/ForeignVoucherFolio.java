/*
 * Holds one ComprExt foreign-invoice voucher inside a folio detail and converts it to and from
 * XML. writeXml appends a RepAux:ComprExt under the detail element and writes NumFactExt and
 * MontoTotal through the required helper, and TaxID, MetPagoAux, Moneda and TipCamb through the
 * optional one. parse reads the same six attributes back into string fields and returns this.
 * Amounts and rates stay as strings, so no formatting or rounding happens here.
 */
package com.belnovio.aux.Aux.folios;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;

/**
 * Formato: ComprExt 1.3/AuxiliarFolios/RepAuxFol/DetAuxFol/ComprExt
 *
 */
@Getter
@Setter
public class ForeignVoucherFolio extends XmlNode {
    // Atributo requerido para NumFactExt
    String invoiceNumber;
    // Atributo opcional para TaxID
    String taxId;
    // Atributo requerido para MontoTotal
    String totalAmount;
    // Atributo opcional para MetPagoAux
    String paymentMethod;
    // Atributo opcional para Moneda
    String currency;
    // Atributo opcional para TipCamb
    String exchangeRate;

    @Override
    public void writeXml(Element parent) {
        // Fails fast with an unchecked exception before anything is appended, so no partial
        // element is left on a null parent.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AuxiliarFoliosComprobanteExtranjero13");
        Element element = parent.appendElement("RepAux:ComprExt");
        writeRequiredAttr(element, "NumFactExt", getInvoiceNumber());
        writeOptionalAttr(element, "TaxID", getTaxId());
        writeRequiredAttr(element, "MontoTotal", getTotalAmount());
        writeOptionalAttr(element, "MetPagoAux", getPaymentMethod());
        writeOptionalAttr(element, "Moneda", getCurrency());
        writeOptionalAttr(element, "TipCamb", getExchangeRate());
    }

    /**
     * Every field is reassigned, so reusing an instance for a second element keeps nothing from
     * the first.
     */
    public ForeignVoucherFolio parse(Element element) {
        invoiceNumber=readRequiredAttr(element,"NumFactExt");
        taxId=readOptionalAttr(element,"TaxID");
        totalAmount=readRequiredAttr(element,"MontoTotal");
        paymentMethod=readOptionalAttr(element,"MetPagoAux");
        currency=readOptionalAttr(element,"Moneda");
        exchangeRate=readOptionalAttr(element,"TipCamb");
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
