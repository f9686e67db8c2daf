/*
 * Maps an address to and from a cce11:Domicilio element, storing its values through accessors
 * inherited from StringFieldsNode. Calle, Estado, Pais and CodigoPostal are handled as required
 * and the six others as optional. writeXml and parse use the same attribute names, so a read
 * followed by a write keeps every attribute. EmisorCce11, ReceptorCce11 and DestinatarioCce11 each
 * nest one of these.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DomicilioCce11 extends StringFieldsNode {

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para DomicilioCce11");

        // Attributes are written in this fixed order regardless of which setters were called or in
        // what order.
        var eDomicilio = parent.appendElement("cce11:Domicilio");
        writeRequiredAttr(eDomicilio, "Calle", getCalle());
        writeOptionalAttr(eDomicilio, "NumeroExterior", getNumeroExterior());
        writeOptionalAttr(eDomicilio, "NumeroInterior", getNumeroInterior());
        writeOptionalAttr(eDomicilio, "Colonia", getColonia());
        writeOptionalAttr(eDomicilio, "Localidad", getLocalidad());
        writeOptionalAttr(eDomicilio, "Referencia", getReferencia());
        writeOptionalAttr(eDomicilio, "Municipio", getMunicipio());
        writeRequiredAttr(eDomicilio, "Estado", getEstado());
        writeRequiredAttr(eDomicilio, "Pais", getPais());
        writeRequiredAttr(eDomicilio, "CodigoPostal", getCodigoPostal());
    }

    /**
     * Reads only the element's own attributes and returns this; finding the cce11:Domicilio
     * element is the caller's job.
     */
    public DomicilioCce11 parse(Element parent) {
        setCalle(readRequiredAttr(parent, "Calle"));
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
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
