/*
 * Maps the vehicle identification entry to a cartaporte20:IdentificacionVehicular element with
 * three attributes, all handled through the required helpers in both directions.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Vehiculo extends XmlNode {
    String configVehicular;
    /**
     * Held as placa and anioModelo but written and read as PlacaVM and AnioModeloVM. The year is
     * kept as a string, so no numeric range is enforced.
     */
    String placa;
    String anioModelo;

    public String getConfigVehicular() {
        return configVehicular;
    }

    public void setConfigVehicular(String configVehicular) {
        this.configVehicular = configVehicular;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getAnioModelo() {
        return anioModelo;
    }

    public void setAnioModelo(String anioModelo) {
        this.anioModelo = anioModelo;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para IdentificacionVehicularCartaPorte20");
        Element e = parent.appendElement("cartaporte20:IdentificacionVehicular");

        writeRequiredAttr(e, "ConfigVehicular", getConfigVehicular());
        writeRequiredAttr(e, "PlacaVM", getPlaca());
        writeRequiredAttr(e, "AnioModeloVM", getAnioModelo());
    }

    /**
     * These attribute names must match those in writeXml exactly, or a written element will not
     * read back into the same values.
     */
    public Vehiculo readFrom(Element parent){
        setConfigVehicular(readRequiredAttr(parent, "ConfigVehicular"));
        setPlaca(readRequiredAttr(parent,"PlacaVM"));
        setAnioModelo(readRequiredAttr(parent,"AnioModeloVM"));

        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
