/*
 * Maps the carta porte 3.1 vehicle element to four text fields and back, with the same four
 * attributes as the 3.0 vehicle but under the cartaporte31 prefix. writeXml appends a
 * cartaporte31:IdentificacionVehicular child under the given parent and writes every attribute
 * through the required-attribute helper. fromElement reads the attributes from an element into
 * this object and returns it, and readXml forwards to fromElement. Nothing is converted or
 * validated here.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Vehículo del autotransporte. Every value is kept as text.
 */
public class IdentificacionVehicular extends XmlNode {

    String configVehicular; // required
    String pesoBrutoVehicular; // required
    String placaVM; // required
    String anioModeloVM; // required

    public String getConfigVehicular() { return configVehicular; }
    public void setConfigVehicular(String configVehicular) { this.configVehicular = configVehicular; }
    public String getPesoBrutoVehicular() { return pesoBrutoVehicular; }
    public void setPesoBrutoVehicular(String pesoBrutoVehicular) { this.pesoBrutoVehicular = pesoBrutoVehicular; }
    public String getPlacaVM() { return placaVM; }
    public void setPlacaVM(String placaVM) { this.placaVM = placaVM; }
    public String getAnioModeloVM() { return anioModeloVM; }
    public void setAnioModeloVM(String anioModeloVM) { this.anioModeloVM = anioModeloVM; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para IdentificacionVehicularCartaPorte31");
        Element e = parent.appendElement("cartaporte31:IdentificacionVehicular");
        writeRequiredAttr(e, "ConfigVehicular", getConfigVehicular());
        writeRequiredAttr(e, "PesoBrutoVehicular", getPesoBrutoVehicular());
        writeRequiredAttr(e, "PlacaVM", getPlacaVM());
        writeRequiredAttr(e, "AnioModeloVM", getAnioModeloVM());
    }

    /**
     * Fills and returns this instance. Every field is reassigned, so reuse keeps no old value, and
     * the element's tag name is never checked.
     */
    public IdentificacionVehicular fromElement(Element element) {
        setConfigVehicular(readRequiredAttr(element, "ConfigVehicular"));
        setPesoBrutoVehicular(readRequiredAttr(element, "PesoBrutoVehicular"));
        setPlacaVM(readRequiredAttr(element, "PlacaVM"));
        setAnioModeloVM(readRequiredAttr(element, "AnioModeloVM"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return fromElement(element);
    }
}
