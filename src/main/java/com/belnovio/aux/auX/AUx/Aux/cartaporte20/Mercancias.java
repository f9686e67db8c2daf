/*
 * Models the goods section: summary attributes, the list of Mercancia items and up to four
 * transport-mode blocks. writeXml appends a cartaporte20:Mercancias element and writes the
 * attributes. It then writes each item in list order, followed by the non-null transport blocks in
 * the order Autotransporte, TransporteMaritimo, TransporteAereo, TransporteFerroviario. readFrom
 * reads the attributes, appends every Mercancia descendant to the existing list, and builds each
 * transport block only when its element is found. The list is the only state carried between
 * calls, so reading into a used instance adds to what is already there.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Mercancias extends XmlNode {
    /**
     * Totals are stored as given. Nothing here sums the items or compares NumTotalMercancias with
     * the list size, so the caller must keep them consistent.
     */
    String pesoBrutoTotal;
    String unidadPeso;
    String pesoNetoTotal;
    String numTotalMercancias;
    String cargoPorTasacion;
    /**
     * Starts empty so readFrom can add to it directly and writeXml can iterate when no items were
     * set. A null passed to setMercancias makes writeXml throw NullPointerException.
     */
    List<Mercancia> mercancias = new ArrayList<>();
    /**
     * Each transport block is independent, and null means absent. writeXml and readFrom allow any
     * combination, from none to all four.
     */
    Autotransporte autotransporte;
    TransporteMaritimo transporteMaritimo;
    TransporteAereo transporteAereo;
    TransporteFerroviario transporteFerroviario;

    public String getPesoBrutoTotal() {
        return pesoBrutoTotal;
    }

    public void setPesoBrutoTotal(String pesoBrutoTotal) {
        this.pesoBrutoTotal = pesoBrutoTotal;
    }

    public String getUnidadPeso() {
        return unidadPeso;
    }

    public void setUnidadPeso(String unidadPeso) {
        this.unidadPeso = unidadPeso;
    }

    public String getPesoNetoTotal() {
        return pesoNetoTotal;
    }

    public void setPesoNetoTotal(String pesoNetoTotal) {
        this.pesoNetoTotal = pesoNetoTotal;
    }

    public String getNumTotalMercancias() {
        return numTotalMercancias;
    }

    public void setNumTotalMercancias(String numTotalMercancias) {
        this.numTotalMercancias = numTotalMercancias;
    }

    public String getCargoPorTasacion() {
        return cargoPorTasacion;
    }

    public void setCargoPorTasacion(String cargoPorTasacion) {
        this.cargoPorTasacion = cargoPorTasacion;
    }

    public List<Mercancia> getMercancias() {
        return mercancias;
    }

    public void setMercancias(List<Mercancia> mercancias) {
        this.mercancias = mercancias;
    }

    public Autotransporte getAutotransporte() {
        return autotransporte;
    }

    public void setAutotransporte(Autotransporte autotransporte) {
        this.autotransporte = autotransporte;
    }

    public TransporteMaritimo getTransporteMaritimo() {
        return transporteMaritimo;
    }

    public void setTransporteMaritimo(TransporteMaritimo transporteMaritimo) {
        this.transporteMaritimo = transporteMaritimo;
    }

    public TransporteAereo getTransporteAereo() {
        return transporteAereo;
    }

    public void setTransporteAereo(TransporteAereo transporteAereo) {
        this.transporteAereo = transporteAereo;
    }

    public TransporteFerroviario getTransporteFerroviario() {
        return transporteFerroviario;
    }

    public void setTransporteFerroviario(TransporteFerroviario transporteFerroviario) {
        this.transporteFerroviario = transporteFerroviario;
    }


    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para MercanciaCartaPorte20");
        Element e = parent.appendElement("cartaporte20:Mercancias");

        writeRequiredAttr(e, "PesoBrutoTotal", getPesoBrutoTotal());
        writeRequiredAttr(e, "UnidadPeso", getUnidadPeso());
        writeOptionalAttr(e, "PesoNetoTotal", getPesoNetoTotal());
        writeRequiredAttr(e, "NumTotalMercancias", getNumTotalMercancias());
        writeOptionalAttr(e, "CargoPorTasacion", getCargoPorTasacion());

        // Items are written before the transport blocks, so the child order in the output does not
        // depend on the order in which the setters were called.
        getMercancias().forEach(m -> m.writeXml(e));
        if(getAutotransporte() != null) getAutotransporte().writeXml(e);
        if(getTransporteMaritimo() != null) getTransporteMaritimo().writeXml(e);
        if(getTransporteAereo() != null) getTransporteAereo().writeXml(e);
        if(getTransporteFerroviario() != null) getTransporteFerroviario().writeXml(e);
    }

    public Mercancias readFrom(Element parent){
        setPesoBrutoTotal(readRequiredAttr(parent, "PesoBrutoTotal"));
        setUnidadPeso(readRequiredAttr(parent, "UnidadPeso"));
        setPesoNetoTotal(readOptionalAttr(parent, "PesoNetoTotal"));
        setNumTotalMercancias(readRequiredAttr(parent, "NumTotalMercancias"));
        setCargoPorTasacion(readOptionalAttr(parent, "CargoPorTasacion"));

        // The tag match is exact, so this does not match the enclosing cartaporte20:Mercancias
        // element; matches come from any depth, in document order.
        Iterator i = parent.select("cartaporte20|Mercancia").iterator();
        while(i.hasNext()){
            Element leMercancia = (Element) i.next();
            getMercancias().add(new Mercancia().read(leMercancia));
        }

        // first() returns null when the element is absent, which leaves the field at its previous
        // value, null for a new instance.
        Element leAutotransporte =  parent.select("cartaporte20|Autotransporte").first();
        if(leAutotransporte != null){
            setAutotransporte(new Autotransporte().read(leAutotransporte));
        }

        // The blocks use different readers: TransporteMaritimo and TransporteAereo are built with
        // parseXml, the other two with read.
        Element leTransporteMaritimo = parent.select("cartaporte20|TransporteMaritimo").first();
        if(leTransporteMaritimo != null){
            setTransporteMaritimo(new TransporteMaritimo().parseXml(leTransporteMaritimo));
        }

        Element leTransporteAereo = parent.select("cartaporte20|TransporteAereo").first();
        if(leTransporteAereo != null){
            setTransporteAereo(new TransporteAereo().parseXml(leTransporteAereo));
        }

        Element leTransporteFerroviario = parent.select("cartaporte20|TransporteFerroviario").first();
        if(leTransporteFerroviario != null){
            setTransporteFerroviario(new TransporteFerroviario().read(leTransporteFerroviario));
        }

        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
