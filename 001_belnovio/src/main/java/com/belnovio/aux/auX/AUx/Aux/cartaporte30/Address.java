package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Domicilio node. Its fields and accessors come from StringFieldsNode, and this class only maps
 * them to attribute names.
 */
public class Address extends StringFieldsNode {

    @Override
    public void writeXml(Element parent) {
        Element This = parent;
        if (This == null) {
            throw new RuntimeException("Elemento parent es nulo para DomicilioCartaPorte30");
        }
        This = This.appendElement("cartaporte30:Domicilio");
        writeOptionalAttr(This, "Calle", getStreet());
        writeOptionalAttr(This, "NumeroExterior", getExteriorNumber());
        writeOptionalAttr(This, "NumeroInterior", getInteriorNumber());
        writeOptionalAttr(This, "Colonia", getNeighborhood());
        writeOptionalAttr(This, "Localidad", getLocality());
        writeOptionalAttr(This, "Referencia", getReference());
        writeOptionalAttr(This, "Municipio", getMunicipality());
        // Only Estado, Pais and CodigoPostal are required. The seven attributes before them are
        // optional on both write and read.
        writeRequiredAttr(This, "Estado", getState());
        writeRequiredAttr(This, "Pais", getCountry());
        writeRequiredAttr(This, "CodigoPostal", getPostalCode());
    }

    /**
     * Reads from the Domicilio element itself, which TransportFigure.parse locates and passes in.
     */
    public Address parse(Element parent) {
        setStreet(readOptionalAttr(parent, "Calle"));
        setExteriorNumber(readOptionalAttr(parent, "NumeroExterior"));
        setInteriorNumber(readOptionalAttr(parent, "NumeroInterior"));
        setNeighborhood(readOptionalAttr(parent, "Colonia"));
        setLocality(readOptionalAttr(parent, "Localidad"));
        setReference(readOptionalAttr(parent, "Referencia"));
        setMunicipality(readOptionalAttr(parent, "Municipio"));
        setState(readRequiredAttr(parent, "Estado"));
        setCountry(readRequiredAttr(parent, "Pais"));
        setPostalCode(readRequiredAttr(parent, "CodigoPostal"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
