/*
 * Maps an address to and from a cartaporte30:Domicilio element. Writing sets ten attributes on a
 * new child element, and parse reads the same ten names back. Calle through Municipio go through
 * the optional helpers, while Estado, Pais and CodigoPostal go through the required ones. The
 * values live in accessors inherited from StringFieldsNode, so this class declares no fields of
 * its own.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Address extends StringFieldsNode {

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para DomicilioCartaPorte30");
        }
        // Reassigning the local to the new child makes every following attribute land on
        // Domicilio, not on the caller's element.
        element = element.appendElement("cartaporte30:Domicilio");
        writeOptionalAttr(element, "Calle", getCalle());
        writeOptionalAttr(element, "NumeroExterior", getNumeroExterior());
        writeOptionalAttr(element, "NumeroInterior", getNumeroInterior());
        writeOptionalAttr(element, "Colonia", getColonia());
        writeOptionalAttr(element, "Localidad", getLocalidad());
        writeOptionalAttr(element, "Referencia", getReferencia());
        writeOptionalAttr(element, "Municipio", getMunicipio());
        writeRequiredAttr(element, "Estado", getEstado());
        writeRequiredAttr(element, "Pais", getPais());
        writeRequiredAttr(element, "CodigoPostal", getCodigoPostal());
    }

    /**
     * Attributes are read straight off parent, so parent must be the Domicilio element itself, not
     * its container. It returns this, so a caller can create and fill an Address in one
     * expression.
     */
    public Address parse(Element parent) {
        setCalle(readOptionalAttr(parent, "Calle"));
        setNumeroExterior(readOptionalAttr(parent, "NumeroExterior"));
        setNumeroInterior(readOptionalAttr(parent, "NumeroInterior"));
        setColonia(readOptionalAttr(parent, "Colonia"));
        setLocalidad(readOptionalAttr(parent, "Localidad"));
        setReferencia(readOptionalAttr(parent, "Referencia"));
        setMunicipio(readOptionalAttr(parent, "Municipio"));
        setEstado(readRequiredAttr(parent, "Estado"));
        setPais(readRequiredAttr(parent, "Pais"));
        setCodigoPostal(readRequiredAttr(parent, "CodigoPostal"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
