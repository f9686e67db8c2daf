/*
 * Represents one cce11:DescripcionesEspecificas element that a mercancia may repeat, holding
 * brand, model, sub-model and serial number as strings. writeXml appends the element under the
 * given parent and parse reads the same four attributes back. Marca is handled as required and the
 * other three as optional in both directions, so a read followed by a write keeps the same
 * attribute names.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DescripcionesEspecificasCce11 extends XmlNode {

    String marca;
    String modelo;
    String subModelo;
    String numeroSerie;

    public String getMarca() {
        return this.marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getNumeroSerie() {
        return numeroSerie;
    }

    public void setNumeroSerie(String numeroSerie) {
        this.numeroSerie = numeroSerie;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getSubModelo() {
        return subModelo;
    }

    public void setSubModelo(String subModelo) {
        this.subModelo = subModelo;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para DescripcionesEspecificasCce11");

        // The parent passed in is the cce11:Mercancia element of the owning MercanciaCce11, so
        // descriptions nest directly under their mercancia.
        var eDescripciones = parent.appendElement("cce11:DescripcionesEspecificas");
        writeRequiredAttr(eDescripciones, "Marca", getMarca());
        writeOptionalAttr(eDescripciones, "Modelo", getModelo());
        writeOptionalAttr(eDescripciones, "SubModelo", getSubModelo());
        writeOptionalAttr(eDescripciones, "NumeroSerie", getNumeroSerie());
    }

    /**
     * Reads only the attributes of the element itself, looks at no children, and returns this so
     * the caller can add the result to a list in one expression.
     */
    public DescripcionesEspecificasCce11 parse(Element parent) {
        setMarca(readRequiredAttr(parent, "Marca"));
        setModelo(readOptionalAttr(parent, "Modelo"));
        setSubModelo(readOptionalAttr(parent, "SubModelo"));
        setNumeroSerie(readOptionalAttr(parent, "NumeroSerie"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
