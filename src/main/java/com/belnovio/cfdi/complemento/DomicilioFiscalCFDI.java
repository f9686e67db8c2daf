/*
 * Fiscal address node: writeXml appends one cfdi:DomicilioFiscal element to the given parent, and
 * parse reads its attributes into the inherited string fields. Unlike DomicilioCFDI, the tag name
 * is fixed, and calle, municipio, estado, pais and codigoPostal go through the required-attribute
 * helper.
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

public class DomicilioFiscalCFDI extends StringFieldsNode {

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para DomicilioFiscalCFDI");
        }
        final Element domicilioFiscal = element.appendElement("cfdi:DomicilioFiscal");
        this.writeRequiredAttr(domicilioFiscal, "calle", this.getCalle());
        this.writeOptionalAttr(domicilioFiscal, "noExterior", this.getNoExterior());
        this.writeOptionalAttr(domicilioFiscal, "noInterior", this.getNoInterior());
        this.writeOptionalAttr(domicilioFiscal, "colonia", this.getColonia());
        this.writeOptionalAttr(domicilioFiscal, "localidad", this.getLocalidad());
        this.writeOptionalAttr(domicilioFiscal, "referencia", this.getReferencia());
        this.writeRequiredAttr(domicilioFiscal, "municipio", this.getMunicipio());
        this.writeRequiredAttr(domicilioFiscal, "estado", this.getEstado());
        this.writeRequiredAttr(domicilioFiscal, "pais", this.getPais());
        this.writeRequiredAttr(domicilioFiscal, "codigoPostal", this.getCodigoPostal());
    }

    public DomicilioFiscalCFDI parse(final Element element) {
        // Fields written as required are read raw, so a missing one becomes "" rather than null
        // and keeps any surrounding spaces. The optional ones are trimmed to null, so " " yields
        // null.
        this.setCalle(element.attr("calle"));
        this.setNoExterior(StringUtils.trimToNull(element.attr("noExterior")));
        this.setNoInterior(StringUtils.trimToNull(element.attr("noInterior")));
        this.setColonia(StringUtils.trimToNull(element.attr("colonia")));
        this.setLocalidad(StringUtils.trimToNull(element.attr("localidad")));
        this.setReferencia(StringUtils.trimToNull(element.attr("referencia")));
        this.setMunicipio(element.attr("municipio"));
        this.setEstado(element.attr("estado"));
        this.setPais(element.attr("pais"));
        this.setCodigoPostal(element.attr("codigoPostal"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        // readXml fills this instance rather than returning a new one.
        return this.parse(element);
    }
}
