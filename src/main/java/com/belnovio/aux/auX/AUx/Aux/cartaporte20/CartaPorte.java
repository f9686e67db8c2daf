/*
 * Models the root CartaPorte element of version 2.0 and converts it to and from a jsoup element
 * tree. writeXml appends a prefixed CartaPorte element and writes its attributes. It then hands
 * the new element to the Ubicaciones, Mercancias and optional Figuras children in that order, so
 * the output keeps that child sequence. readFrom runs the inverse: it reads namespaces and
 * attributes from the given element, then finds each child by prefixed tag and builds the child
 * objects from it. The version comes from the constructor, not from the XML.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import org.jsoup.nodes.Element;

public class CartaPorte extends com.belnovio.aux.base.NamespaceNode {

    public static final String VERSION = "2.0";
    public static final String PREFIX = "cartaporte20";
    public static final String NAMESPACE = "http://www.sat.gob.mx/CartaPorte20";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/CartaPorte/CartaPorte20.xsd";
    /**
     * Attribute values are kept as raw strings, and this class never parses or range-checks them.
     */
    String transpInternac;
    String entradaSalidaMerc;
    String paisOrigenDestino;
    String viaEntradaSalida;
    String totalDistRec;
    /**
     * writeXml dereferences ubicaciones and mercancias without a check, so both must be set before
     * writing; figuraTransporte may stay null.
     */
    Ubicaciones ubicaciones;
    Mercancias mercancias;
    Figuras figuraTransporte;

    public CartaPorte() {
        super(VERSION);
    }
    public String getTranspInternac() {
        return transpInternac;
    }

    public void setTranspInternac(String transpInternac) {
        this.transpInternac = transpInternac;
    }

    public String getEntradaSalidaMerc() {
        return entradaSalidaMerc;
    }

    public void setEntradaSalidaMerc(String entradaSalidaMerc) {
        this.entradaSalidaMerc = entradaSalidaMerc;
    }

    public String getPaisOrigenDestino() {
        return paisOrigenDestino;
    }

    public void setPaisOrigenDestino(String paisOrigenDestino) {
        this.paisOrigenDestino = paisOrigenDestino;
    }

    public String getViaEntradaSalida() {
        return viaEntradaSalida;
    }

    public void setViaEntradaSalida(String viaEntradaSalida) {
        this.viaEntradaSalida = viaEntradaSalida;
    }

    public String getTotalDistRec() {
        return totalDistRec;
    }

    public void setTotalDistRec(String totalDistRec) {
        this.totalDistRec = totalDistRec;
    }

    public Ubicaciones getUbicaciones() {
        return ubicaciones;
    }

    public void setUbicaciones(Ubicaciones ubicaciones) {
        this.ubicaciones = ubicaciones;
    }

    public Mercancias getMercancias() {
        return mercancias;
    }

    public void setMercancias(Mercancias mercancias) {
        this.mercancias = mercancias;
    }

    public Figuras getFiguraTransporte() {
        return figuraTransporte;
    }

    public void setFiguraTransporte(Figuras figuraTransporte) {
        this.figuraTransporte = figuraTransporte;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent is rejected with a RuntimeException before anything is appended.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para CartaPorte20");
        // Appended through the inherited appendNamespaced helper, while the child classes call
        // jsoup's appendElement directly.
        Element e = appendNamespaced(parent, "cartaporte20:CartaPorte");
        // Attributes appear in the output in the order of these calls.
        writeRequiredAttr(e, "Version", getVersion());
        writeRequiredAttr(e, "TranspInternac", getTranspInternac());
        writeOptionalAttr(e, "EntradaSalidaMerc", getEntradaSalidaMerc());
        writeOptionalAttr(e, "PaisOrigenDestino", getPaisOrigenDestino());
        writeOptionalAttr(e, "ViaEntradaSalida", getViaEntradaSalida());
        writeOptionalAttr(e, "TotalDistRec", getTotalDistRec());

        // A null Ubicaciones or Mercancias throws NullPointerException here, after the attributes
        // are already written, which leaves a partly built element under parent.
        getUbicaciones().writeXml(e);
        getMercancias().writeXml(e);
        if(getFiguraTransporte() != null)
            getFiguraTransporte().writeXml(e);
    }

    public CartaPorte readFrom(Element parent){
        // Runs before any attribute is read. The Version attribute itself is never read, so the
        // instance keeps the constructor's value.
        readNamespaces(parent);
        setTranspInternac(readRequiredAttr(parent, "TranspInternac"));
        setEntradaSalidaMerc(readOptionalAttr(parent, "EntradaSalidaMerc"));
        setPaisOrigenDestino(readOptionalAttr(parent, "PaisOrigenDestino"));
        setViaEntradaSalida(readOptionalAttr(parent, "ViaEntradaSalida"));
        setTotalDistRec(readOptionalAttr(parent, "TotalDistRec"));

        // jsoup's ns|tag selector matches an element tagged cartaporte20:Ubicaciones at any depth
        // below parent, and first() yields null when there is none; only FiguraTransporte is
        // guarded against that null.
        Element lUbicaciones = parent.select("cartaporte20|Ubicaciones").first();
        setUbicaciones(new Ubicaciones().parseXml(lUbicaciones));
        Element lMercancias = parent.select("cartaporte20|Mercancias").first();
        setMercancias(new Mercancias().readFrom(lMercancias));
        Element lFiguraTransporte = parent.select("cartaporte20|FiguraTransporte").first();
        if(lFiguraTransporte != null)
            setFiguraTransporte(new Figuras().readFrom(lFiguraTransporte));

        return this;
    }
    @Override
    public com.belnovio.aux.base.XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
