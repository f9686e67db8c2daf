/*
 * Holds one ComprNal voucher, a national receipt referenced by its UUID_CFDI, and converts it to
 * and from XML. writeXml appends RepAux:ComprNal under the detail element; UUID_CFDI, MontoTotal
 * and RFC go through the required helper, and MetPagoAux, Moneda and TipCamb through the optional
 * one. parse reads the same six attributes into string fields and returns this, so FolioDetail can
 * add the result straight to its list.
 */
package com.belnovio.aux.Aux.folios;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;

/**
 * Formato: ComprNal 1.3/AuxiliarFolios/RepAuxFol/DetAuxFol/ComprNal
 *
 */
@Getter
@Setter
public class NationalVoucherFolio extends XmlNode {
    // Atributo requerido para UUID_CFDI
    String uuid;
    // Atributo requerido para MontoTotal
    String totalAmount;
    // Atributo requerido para RFC
    String rfc;
    // Atributo opcional para MetPagoAux
    String paymentMethod;
    // Atributo opcional para Moneda
    String currency;
    // Atributo opcional para TipCamb
    String exchangeRate;

    @Override
    public void writeXml(Element parent) {
        // The null check runs before any element is appended, so a failed call leaves the tree
        // unchanged.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AuxiliarFoliosComprobanteNacional13");
        Element element = parent.appendElement("RepAux:ComprNal");
        writeRequiredAttr(element, "UUID_CFDI", getUuid());
        writeRequiredAttr(element, "MontoTotal", getTotalAmount());
        writeRequiredAttr(element, "RFC", getRfc());
        writeOptionalAttr(element, "MetPagoAux", getPaymentMethod());
        writeOptionalAttr(element, "Moneda", getCurrency());
        writeOptionalAttr(element, "TipCamb", getExchangeRate());
    }

    /**
     * Values are kept exactly as read, with no UUID format, amount or exchange-rate checks.
     */
    public NationalVoucherFolio parse(Element element) {
        uuid=readRequiredAttr(element,"UUID_CFDI");
        totalAmount=readRequiredAttr(element,"MontoTotal");
        rfc=readRequiredAttr(element,"RFC");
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
