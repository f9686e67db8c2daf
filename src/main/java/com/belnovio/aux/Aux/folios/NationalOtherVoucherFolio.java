/*
 * Holds one ComprNalOtr voucher, a national receipt keyed by the CFD_CBB_Serie and CFD_CBB_NumFol
 * attributes rather than the UUID_CFDI used by NationalVoucherFolio, and converts it to and from
 * XML. writeXml appends RepAux:ComprNalOtr under the detail element. CFD_CBB_NumFol, MontoTotal
 * and RFC go through the required helper; the series, payment method, currency and exchange rate
 * go through the optional one. parse reads all seven attributes back into string fields and
 * returns this.
 */
package com.belnovio.aux.Aux.folios;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;

/**
 * Formato: ComprNalOtr 1.3/AuxiliarFolios/RepAuxFol/DetAuxFol/ComprNalOtr
 *
 */
@Getter
@Setter
public class NationalOtherVoucherFolio extends XmlNode {
    // Atributo opcional para CFD_CBB_Serie
    String serie;
    // Atributo requerido para CFD_CBB_NumFol
    String folioNumber;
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
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AuxiliarFoliosComprobanteNacionalOtro13");
        // The element name carries the RepAux prefix literally, matching the RepAux|ComprNalOtr
        // selector that FolioDetail uses to find these elements on parse.
        Element element = parent.appendElement("RepAux:ComprNalOtr");
        writeOptionalAttr(element, "CFD_CBB_Serie", getSerie());
        writeRequiredAttr(element, "CFD_CBB_NumFol", getFolioNumber());
        writeRequiredAttr(element, "MontoTotal", getTotalAmount());
        writeRequiredAttr(element, "RFC", getRfc());
        writeOptionalAttr(element, "MetPagoAux", getPaymentMethod());
        writeOptionalAttr(element, "Moneda", getCurrency());
        writeOptionalAttr(element, "TipCamb", getExchangeRate());
    }

    /**
     * Reads the same seven attributes that writeXml writes, so a parsed voucher writes back the
     * same set, though their output order follows writeXml.
     */
    public NationalOtherVoucherFolio parse(Element element) {
        serie=readOptionalAttr(element,"CFD_CBB_Serie");
        folioNumber=readRequiredAttr(element,"CFD_CBB_NumFol");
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
