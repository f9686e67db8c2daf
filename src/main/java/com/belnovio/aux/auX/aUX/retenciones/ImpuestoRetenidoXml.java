/*
 * Represents one withheld-tax entry and converts it to and from a retenciones:ImpRetenidos
 * element. BaseRet and Impuesto are optional, montoRet and TipoPagoRet required. Amounts stay as
 * text, so no number parsing or rounding happens here. TotalesXml builds one of these for each
 * ImpRetenidos element it finds.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ImpuestoRetenidoXml extends XmlNode {
    String baseRet; // opcional
    String impuesto; // opcional
    String montoRet; // requerido
    String tipoPagoRet; // requerido

    public String getBaseRet() {
        return baseRet;
    }

    public void setBaseRet(String baseRet) {
        this.baseRet = baseRet;
    }

    public String getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(String impuesto) {
        this.impuesto = impuesto;
    }

    public String getMontoRet() {
        return montoRet;
    }

    public void setMontoRet(String montoRet) {
        this.montoRet = montoRet;
    }

    public String getTipoPagoRet() {
        return tipoPagoRet;
    }

    public void setTipoPagoRet(String tipoPagoRet) {
        this.tipoPagoRet = tipoPagoRet;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) {
            throw new RuntimeException("Elemento parent es nulo para ImpuestoRetenidoRET10");
        }
        Element node = parent.appendElement("retenciones:ImpRetenidos");
        writeOptionalAttr(node,"BaseRet",getBaseRet());
        writeOptionalAttr(node,"Impuesto",getImpuesto());
        // The attribute name starts lowercase both here and in readImpuesto, so writing and
        // reading stay in step; changing one needs the other.
        writeRequiredAttr(node,"montoRet",getMontoRet());
        writeRequiredAttr(node,"TipoPagoRet",getTipoPagoRet());
    }

    public ImpuestoRetenidoXml readImpuesto(Element parent) {
        // Missing or blank optional attributes become null through trimToNull, whereas missing
        // required ones come back from attr as an empty string.
        setBaseRet(StringUtils.trimToNull(parent.attr("BaseRet")));
        setImpuesto(StringUtils.trimToNull(parent.attr("Impuesto")));
        setMontoRet(parent.attr("montoRet"));
        setTipoPagoRet(parent.attr("TipoPagoRet"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element child) {
        return readImpuesto(child);
    }
}
