/*
 * Maps the carta porte 3.0 vehicle element to four text fields and back. writeXml appends a new
 * cartaporte30:IdentificacionVehicular child to the parent it is given and writes all four
 * attributes through the required-attribute helper. parse reads the same four names from an
 * element into this object, and readXml only forwards to parse. No value is converted, so a weight
 * or model year goes out exactly as it was set or read.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Vehicle written inside Autotransporte. All four attributes are required and kept as text.
 */
public class IdentificacionVehicularCartaPorte30 extends XmlNode {

    String configVehicular; // required string
    String pesoBrutoVehicular; // required
    String placaVM; // required string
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
        // A null parent stops here with a message naming this class, before any child element is
        // added.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para IdentificacionVehicularCartaPorte30");
        Element vehiculo = parent.appendElement("cartaporte30:IdentificacionVehicular");
        writeRequiredAttr(vehiculo, "ConfigVehicular", getConfigVehicular());
        writeRequiredAttr(vehiculo, "PesoBrutoVehicular", getPesoBrutoVehicular());
        writeRequiredAttr(vehiculo, "PlacaVM", getPlacaVM());
        writeRequiredAttr(vehiculo, "AnioModeloVM", getAnioModeloVM());
    }

    /**
     * Fills this instance in place and returns it, so new
     * IdentificacionVehicularCartaPorte30().parse(element) reads in one line. All four fields are
     * reassigned on every call, so reusing an instance leaves no value from an earlier element.
     */
    public IdentificacionVehicularCartaPorte30 parse(Element vehiculo) {
        setConfigVehicular(readRequiredAttr(vehiculo, "ConfigVehicular"));
        setPesoBrutoVehicular(readRequiredAttr(vehiculo, "PesoBrutoVehicular"));
        setPlacaVM(readRequiredAttr(vehiculo, "PlacaVM"));
        setAnioModeloVM(readRequiredAttr(vehiculo, "AnioModeloVM"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
