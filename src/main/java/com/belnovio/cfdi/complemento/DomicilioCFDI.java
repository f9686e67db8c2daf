/*
 * Address node whose element name is fixed when the instance is created. The private constructor
 * is reachable only through the two factories, which set the tag to ExpedidoEn or Domicilio.
 * writeXml appends cfdi:<tag>, sending the street-level fields through the optional-attribute
 * helper and pais through the required one, and parse fills the inherited string fields from the
 * same attributes. readXml forwards to parse on this same instance, so the tag stays whatever the
 * factory set.
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

public class DomicilioCFDI extends StringFieldsNode {
    /**
     * Local element name without prefix; writeXml prepends "cfdi:".
     */
    String tag;

    private DomicilioCFDI(final String tag) {
        this.tag = tag;
    }

    /**
     * EmisorCFDI.parse uses this factory for the issuer's cfdi:ExpedidoEn child.
     */
    public static DomicilioCFDI expedidoEn() {
        return new DomicilioCFDI("ExpedidoEn");
    }

    public static DomicilioCFDI domicilio() {
        return new DomicilioCFDI("Domicilio");
    }

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para DomicilioCFDI");
        }
        final Element domicilioElement = element.appendElement("cfdi:" + this.tag);
        this.writeOptionalAttr(domicilioElement, "calle", this.getCalle());
        this.writeOptionalAttr(domicilioElement, "noExterior", this.getNoExterior());
        this.writeOptionalAttr(domicilioElement, "noInterior", this.getNoInterior());
        this.writeOptionalAttr(domicilioElement, "colonia", this.getColonia());
        this.writeOptionalAttr(domicilioElement, "localidad", this.getLocalidad());
        this.writeOptionalAttr(domicilioElement, "referencia", this.getReferencia());
        this.writeOptionalAttr(domicilioElement, "municipio", this.getMunicipio());
        this.writeOptionalAttr(domicilioElement, "estado", this.getEstado());
        // pais is the only field passed to the required helper here. parse keeps it untrimmed, and
        // a missing attribute becomes the empty string jsoup returns.
        this.writeRequiredAttr(domicilioElement, "pais", this.getPais());
        this.writeOptionalAttr(domicilioElement, "codigoPostal", this.getCodigoPostal());
    }

    public DomicilioCFDI parse(final Element element) {
        // Every other attribute goes through trimToNull, so blank or whitespace-only values come
        // back as null; for example, calle="  " becomes null.
        this.setCalle(StringUtils.trimToNull(element.attr("calle")));
        this.setNoExterior(StringUtils.trimToNull(element.attr("noExterior")));
        this.setNoInterior(StringUtils.trimToNull(element.attr("noInterior")));
        this.setColonia(StringUtils.trimToNull(element.attr("colonia")));
        this.setLocalidad(StringUtils.trimToNull(element.attr("localidad")));
        this.setReferencia(StringUtils.trimToNull(element.attr("referencia")));
        this.setMunicipio(StringUtils.trimToNull(element.attr("municipio")));
        this.setEstado(StringUtils.trimToNull(element.attr("estado")));
        this.setPais(element.attr("pais"));
        this.setCodigoPostal(StringUtils.trimToNull(element.attr("codigoPostal")));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        return this.parse(element);
    }
}
