/*
 * Carries the weight details of a goods item as five string fields and maps them to and from the
 * attributes of a cartaporte20:DetalleMercancia element.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DetalleMercancia extends XmlNode {


    /**
     * Field names are English while the XML attributes are Spanish: UnitWeight maps to
     * UnidadPesoMerc, GrossWeight to PesoBruto, NetWeight to PesoNeto, TareWeight to PesoTara and
     * PieceCount to NumPiezas.
     */
    String UnitWeight;
    String GrossWeight;
    String NetWeight;
    String TareWeight;
    String PieceCount;

    public String getUnitWeight() {
        return UnitWeight;
    }

    public void setUnitWeight(String unitWeight) {
        UnitWeight = unitWeight;
    }

    public String getGrossWeight() {
        return GrossWeight;
    }

    public void setGrossWeight(String grossWeight) {
        GrossWeight = grossWeight;
    }

    public String getNetWeight() {
        return NetWeight;
    }

    public void setNetWeight(String netWeight) {
        NetWeight = netWeight;
    }

    public String getTareWeight() {
        return TareWeight;
    }

    public void setTareWeight(String tareWeight) {
        TareWeight = tareWeight;
    }

    public String getPieceCount() {
        return PieceCount;
    }

    public void setPieceCount(String pieceCount) {
        PieceCount = pieceCount;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para DetalleMercanciaCartaPorte20");
        Element e = parent.appendElement("cartaporte20:DetalleMercancia");

        // The four weight attributes go through writeRequiredAttr and only NumPiezas through
        // writeOptionalAttr. readFrom mirrors the same split, so a round trip keeps each attribute
        // under its own name.
        writeRequiredAttr(e, "UnidadPesoMerc", getUnitWeight());
        writeRequiredAttr(e, "PesoBruto", getGrossWeight());
        writeRequiredAttr(e, "PesoNeto", getNetWeight());
        writeRequiredAttr(e, "PesoTara", getTareWeight());
        writeOptionalAttr(e, "NumPiezas", getPieceCount());
    }

    /**
     * Weights are neither parsed nor cross-checked, so gross, net and tare are carried exactly as
     * the given text.
     */
    public DetalleMercancia readFrom(Element parent){
        setUnitWeight(readRequiredAttr(parent, "UnidadPesoMerc"));
        setGrossWeight(readRequiredAttr(parent, "PesoBruto"));
        setNetWeight(readRequiredAttr(parent, "PesoNeto"));
        setTareWeight(readRequiredAttr(parent, "PesoTara"));
        setPieceCount(readOptionalAttr(parent, "NumPiezas"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
