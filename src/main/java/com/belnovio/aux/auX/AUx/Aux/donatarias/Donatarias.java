/*
 * Writes and reads the donat:Donatarias element of version 1.1, which carries an authorization
 * number, an authorization date and a legend, all stored through setters this class inherits
 * rather than declares.
 */
package com.belnovio.aux.auX.AUx.Aux.donatarias;

import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Donatarias extends com.belnovio.aux.cfdi.node.VersionedNode {

    public static final String VERSION = "1.1";
    public static final String PREFIX = "donat";
    public static final String NAMESPACE = "http://www.sat.gob.mx/donat";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/donat/donat11.xsd";
    public Donatarias(){
        super(VERSION);
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para Donatarias11");
        // The prefix is written literally and matches PREFIX. Attribute names here are lower camel
        // case, unlike those of the CartaPorte classes.
        Element e = parent.appendElement("donat:Donatarias");
        writeRequiredAttr(e, "version", getVersion());
        writeRequiredAttr(e, "noAutorizacion", getNoAutorizacion());
        writeRequiredAttr(e, "fechaAutorizacion", getFechaAutorizacion());
        writeRequiredAttr(e, "leyenda", getLeyenda());
    }

    public Donatarias readFrom(Element parent) {
        // Uses jsoup's attr directly, which returns an empty string for a missing attribute, so an
        // absent value cannot be told apart from an empty one. The version attribute is never
        // read, so it stays at the constructor's value.
        setNoAutorizacion(parent.attr("noAutorizacion"));
        setFechaAutorizacion(parent.attr("fechaAutorizacion"));
        setLeyenda(parent.attr("leyenda"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
