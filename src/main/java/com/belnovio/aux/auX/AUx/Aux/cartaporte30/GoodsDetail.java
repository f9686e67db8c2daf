/*
 * Holds the weight data for one goods entry and serializes it as a cartaporte30:DetalleMercancia
 * element. writeXml and parse use the same five attribute names in the same order. Every value
 * stays a String, so no arithmetic and no check of the weight unit happens here.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class GoodsDetail extends XmlNode {
    /**
     * These fields are package-private, so other classes in this package can reach them directly
     * as well as through the accessors.
     */
    String weightUnit;
    String grossWeight;
    String netWeight;
    String tareWeight;
    String pieceCount;

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public String getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(String grossWeight) {
        this.grossWeight = grossWeight;
    }

    public String getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(String netWeight) {
        this.netWeight = netWeight;
    }

    public String getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(String tareWeight) {
        this.tareWeight = tareWeight;
    }

    public String getPieceCount() {
        return pieceCount;
    }

    public void setPieceCount(String pieceCount) {
        this.pieceCount = pieceCount;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para DetalleMercanciaCartaPorte30");
        }
        // From here on, element is the new child, and the caller's parent gets no attributes of
        // its own.
        element = element.appendElement("cartaporte30:DetalleMercancia");
        writeRequiredAttr(element, "UnidadPesoMerc", getWeightUnit());
        writeRequiredAttr(element, "PesoBruto", getGrossWeight());
        writeRequiredAttr(element, "PesoNeto", getNetWeight());
        writeRequiredAttr(element, "PesoTara", getTareWeight());
        // NumPiezas is the only attribute passed to the optional helper; the four weight values
        // all use the required one.
        writeOptionalAttr(element, "NumPiezas", getPieceCount());
    }

    /**
     * Attributes are read directly from parent, so parent must be the DetalleMercancia element.
     * Each setter overwrites whatever value the instance held before.
     */
    public GoodsDetail parse(Element parent) {
        setWeightUnit(readRequiredAttr(parent, "UnidadPesoMerc"));
        setGrossWeight(readRequiredAttr(parent, "PesoBruto"));
        setNetWeight(readRequiredAttr(parent, "PesoNeto"));
        setTareWeight(readRequiredAttr(parent, "PesoTara"));
        setPieceCount(readOptionalAttr(parent, "NumPiezas"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
