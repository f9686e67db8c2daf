/*
 * Represents one transport party as a cartaporte20:TiposFigura element, with identifying
 * attributes, an optional list of parts and an optional address. writeXml emits the attributes,
 * then each FiguraParte in list order, then the Domicilio. readFrom rebuilds the same shape from
 * an element. When the input has no parts or no address, the list or address stays null, and both
 * writeXml and callers of the getters must allow for that.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Figura extends XmlNode {
    String tipoFigura;
    String rfcFigura;
    String numLicencia;
    String nombreFigura;
    String numRegIdTribFigura;
    String residenciaFiscalFigura;
    /**
     * Null rather than empty when no PartesTransporte element was read. readFrom puts a fresh list
     * here each time it finds parts.
     */
    List<FiguraParte> partesTransporte;
    Domicilio domicilio;

    public String getTipoFigura() {
        return tipoFigura;
    }

    public void setTipoFigura(String tipoFigura) {
        this.tipoFigura = tipoFigura;
    }

    public String getRfcFigura() {
        return rfcFigura;
    }

    public void setRfcFigura(String rfcFigura) {
        this.rfcFigura = rfcFigura;
    }

    public String getNumLicencia() {
        return numLicencia;
    }

    public void setNumLicencia(String numLicencia) {
        this.numLicencia = numLicencia;
    }

    public String getNombreFigura() {
        return nombreFigura;
    }

    public void setNombreFigura(String nombreFigura) {
        this.nombreFigura = nombreFigura;
    }

    public String getNumRegIdTribFigura() {
        return numRegIdTribFigura;
    }

    public void setNumRegIdTribFigura(String numRegIdTribFigura) {
        this.numRegIdTribFigura = numRegIdTribFigura;
    }

    public String getResidenciaFiscalFigura() {
        return residenciaFiscalFigura;
    }

    public void setResidenciaFiscalFigura(String residenciaFiscalFigura) {
        this.residenciaFiscalFigura = residenciaFiscalFigura;
    }

    public List<FiguraParte> getPartesTransporte() {
        return partesTransporte;
    }

    public void setPartesTransporte(List<FiguraParte> partesTransporte) {
        this.partesTransporte = partesTransporte;
    }

    public Domicilio getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(Domicilio domicilio) {
        this.domicilio = domicilio;
    }

    @Override
    public void writeXml(Element parent) {
        // The class is named Figura, but the element it writes is TiposFigura, which is the tag
        // Figuras searches for when reading.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para TiposFiguraCartaPorte20");

        Element e = parent.appendElement("cartaporte20:TiposFigura");

        writeRequiredAttr(e, "TipoFigura", getTipoFigura());
        writeOptionalAttr(e, "RFCFigura", getRfcFigura());
        writeOptionalAttr(e, "NumLicencia", getNumLicencia());
        writeOptionalAttr(e, "NombreFigura", getNombreFigura());
        writeOptionalAttr(e, "NumRegIdTribFigura", getNumRegIdTribFigura());
        writeOptionalAttr(e, "ResidenciaFiscalFigura", getResidenciaFiscalFigura());

        // Skipped when null, so a Figura without parts writes no PartesTransporte children.
        if(getPartesTransporte() != null)
            getPartesTransporte().forEach(p -> p.writeXml(e));

        if(getDomicilio() != null)
            getDomicilio().writeXml(e);
    }

    public Figura readFrom(Element parent){
        setTipoFigura(readRequiredAttr(parent,"TipoFigura"));
        setRfcFigura(readOptionalAttr(parent,"RFCFigura"));
        setNumLicencia(readOptionalAttr(parent,"NumLicencia"));
        setNombreFigura(readOptionalAttr(parent,"NombreFigura"));
        setNumRegIdTribFigura(readOptionalAttr(parent,"NumRegIdTribFigura"));
        setResidenciaFiscalFigura(readOptionalAttr(parent,"ResidenciaFiscalFigura"));

        // select searches all descendants, not only direct children, so nested PartesTransporte
        // elements are collected too. The list keeps their document order.
        Elements lePartesTransporte = parent.select("cartaporte20|PartesTransporte");
        if(lePartesTransporte.size()>0){
            // A new list is created only when at least one match exists; otherwise the field stays
            // null.
            setPartesTransporte(new ArrayList<FiguraParte>());
            Iterator i = lePartesTransporte.iterator();
            while(i.hasNext()){
                Element lePartesTransporte_ = (Element) i.next();
                getPartesTransporte().add(new FiguraParte().read(lePartesTransporte_));
            }
        }

        // Only the first Domicilio in document order is read, and any further ones are ignored.
        Element leDomicilio = parent.select("cartaporte20|Domicilio").first();
        if(leDomicilio!=null){
            setDomicilio(new Domicilio().read(leDomicilio));
        }

        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
