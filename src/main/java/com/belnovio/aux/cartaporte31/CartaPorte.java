/*
 * Models the version 3.1 CartaPorte element and converts it to and from jsoup elements. writeXml
 * appends a cartaporte31:CartaPorte child to a given parent and emits Version and the other
 * attributes in a fixed order. It then hands the new node to the nested RegimenesAduaneros,
 * Ubicaciones, Mercancias and FiguraTransporte objects, and each appends its own subtree. parse
 * goes the other way: it fills the attribute fields, finds each nested element by namespaced
 * selector and loads it into a fresh child object. Ubicaciones and Mercancias are treated as
 * present in both directions, while RegimenesAduaneros and FiguraTransporte are skipped when
 * absent.
 */
package com.belnovio.aux.cartaporte31;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

/**
 * Nodo CartaPorte de la versión 3.1.
 */
public class CartaPorte extends VersionedElement {

    /**
     * The constructor passes this to VersionedElement, and writeXml emits getVersion() as the
     * Version attribute; parse never reads that attribute back.
     */
    public static final String VERSION = "3.1";
    /**
     * Element names and selectors in this package spell the prefix literally as cartaporte31
     * rather than reading this constant, so the two have to change together.
     */
    public static final String PREFIX = "cartaporte31";
    public static final String NAMESPACE_URI = "http://www.sat.gob.mx/CartaPorte31";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/CartaPorte/CartaPorte31.xsd";

    /** Atributo IdCCP */
    String idCcp;

    /** Atributo TranspInternac */
    String transpInternac;

    /** Atributo EntradaSalidaMerc */
    String entradaSalidaMerc;

    /** Atributo PaisOrigenDestino */
    String paisOrigenDestino;

    /** Atributo ViaEntradaSalida */
    String viaEntradaSalida;

    /** Atributo TotalDistRec */
    String totalDistRec;

    /** Atributo RegistroISTMO */
    String registroIstmo;

    /** Atributo UbicacionPoloOrigen */
    String ubicacionPoloOrigen;

    /** Atributo UbicacionPoloDestino */
    String ubicacionPoloDestino;

    /** Regímenes aduaneros */
    RegimenesAduaneros regimenesAduaneros;

    /** Ubicaciones */
    Ubicaciones ubicaciones;

    /** Mercancías */
    Mercancias mercancias;

    /** figura de transporte */
    FiguraTransporte figuraTransporte;

    public CartaPorte() {
        super(VERSION);
    }

    public String getIdCcp() {
        return idCcp;
    }

    public void setIdCcp(String valor) {
        this.idCcp = valor;
    }

    public String getTranspInternac() {
        return transpInternac;
    }

    public void setTranspInternac(String valor) {
        this.transpInternac = valor;
    }

    public String getEntradaSalidaMerc() {
        return entradaSalidaMerc;
    }

    public void setEntradaSalidaMerc(String valor) {
        this.entradaSalidaMerc = valor;
    }

    public String getPaisOrigenDestino() {
        return paisOrigenDestino;
    }

    public void setPaisOrigenDestino(String valor) {
        this.paisOrigenDestino = valor;
    }

    public String getViaEntradaSalida() {
        return viaEntradaSalida;
    }

    public void setViaEntradaSalida(String valor) {
        this.viaEntradaSalida = valor;
    }

    public String getTotalDistRec() {
        return totalDistRec;
    }

    public void setTotalDistRec(String valor) {
        this.totalDistRec = valor;
    }

    public String getRegistroIstmo() {
        return registroIstmo;
    }

    public void setRegistroIstmo(String valor) {
        this.registroIstmo = valor;
    }

    public String getUbicacionPoloOrigen() {
        return ubicacionPoloOrigen;
    }

    public void setUbicacionPoloOrigen(String valor) {
        this.ubicacionPoloOrigen = valor;
    }

    public String getUbicacionPoloDestino() {
        return ubicacionPoloDestino;
    }

    public void setUbicacionPoloDestino(String valor) {
        this.ubicacionPoloDestino = valor;
    }

    public RegimenesAduaneros getRegimenesAduaneros() {
        return regimenesAduaneros;
    }

    public void setRegimenesAduaneros(RegimenesAduaneros valor) {
        this.regimenesAduaneros = valor;
    }

    public Ubicaciones getUbicaciones() {
        return ubicaciones;
    }

    public void setUbicaciones(Ubicaciones valor) {
        this.ubicaciones = valor;
    }

    public Mercancias getMercancias() {
        return mercancias;
    }

    public void setMercancias(Mercancias valor) {
        this.mercancias = valor;
    }

    public FiguraTransporte getFiguraTransporte() {
        return figuraTransporte;
    }

    public void setFiguraTransporte(FiguraTransporte valor) {
        this.figuraTransporte = valor;
    }

    @Override
    public void writeXml(Element padre) {
        // Fails fast with a RuntimeException before appendElement is reached on a null parent.
        if (padre == null) throw new RuntimeException("Elemento parent es nulo para CartaPorte31");
        // appendElement adds the node after any children the parent already has, so calling
        // writeXml twice on one parent yields two CartaPorte nodes.
        Element nodo = padre.appendElement("cartaporte31:CartaPorte");
        // Attributes are added in this call order; Version and TranspInternac go through the
        // required-attribute helper, every other attribute through the optional one.
        writeRequiredAttr(nodo, "Version", getVersion());
        writeOptionalAttr(nodo, "IdCCP", getIdCcp());
        writeRequiredAttr(nodo, "TranspInternac", getTranspInternac());
        writeOptionalAttr(nodo, "EntradaSalidaMerc", getEntradaSalidaMerc());
        writeOptionalAttr(nodo, "PaisOrigenDestino", getPaisOrigenDestino());
        writeOptionalAttr(nodo, "ViaEntradaSalida", getViaEntradaSalida());
        writeOptionalAttr(nodo, "TotalDistRec", getTotalDistRec());
        writeOptionalAttr(nodo, "RegistroISTMO", getRegistroIstmo());
        writeOptionalAttr(nodo, "UbicacionPoloOrigen", getUbicacionPoloOrigen());
        writeOptionalAttr(nodo, "UbicacionPoloDestino", getUbicacionPoloDestino());
        // A null RegimenesAduaneros writes no child at all.
        if (getRegimenesAduaneros() != null)
            this.getRegimenesAduaneros().writeXml(nodo);
        // Ubicaciones and Mercancias are dereferenced without a null check, so both must be set
        // before writeXml; their subtrees follow RegimenesAduaneros and precede FiguraTransporte.
        this.getUbicaciones().writeXml(nodo);
        this.getMercancias().writeXml(nodo);
        if (getFiguraTransporte() != null)
            this.getFiguraTransporte().writeXml(nodo);
    }

    @Override
    public XmlReadable readXml(Element elemento) {
        // Delegates to parse so callers get the XmlReadable contract while parse keeps the
        // concrete return type for chaining.
        return parse(elemento);
    }

    public CartaPorte parse(Element elemento) {
        // Reads the same nine attributes writeXml emits apart from Version, with TranspInternac
        // the only required one.
        this.setIdCcp(readOptionalAttr(elemento, "IdCCP"));
        this.setTranspInternac(readRequiredAttr(elemento, "TranspInternac"));
        this.setEntradaSalidaMerc(readOptionalAttr(elemento, "EntradaSalidaMerc"));
        this.setPaisOrigenDestino(readOptionalAttr(elemento, "PaisOrigenDestino"));
        this.setViaEntradaSalida(readOptionalAttr(elemento, "ViaEntradaSalida"));
        this.setTotalDistRec(readOptionalAttr(elemento, "TotalDistRec"));
        this.setRegistroIstmo(readOptionalAttr(elemento, "RegistroISTMO"));
        this.setUbicacionPoloOrigen(readOptionalAttr(elemento, "UbicacionPoloOrigen"));
        this.setUbicacionPoloDestino(readOptionalAttr(elemento, "UbicacionPoloDestino"));

        // select searches all descendants, not only direct children, and first() yields null on no
        // match, which is why the optional blocks test for null.
        Element eRegimenes = elemento.select("cartaporte31|RegimenesAduaneros").first();
        if (eRegimenes != null) {
            this.setRegimenesAduaneros(new RegimenesAduaneros().loadFrom(eRegimenes));
        }

        // The first Ubicaciones match goes to Ubicaciones.parse unchecked, and that method calls
        // select on it, so input with no Ubicaciones element fails there.
        Element eUbicaciones = elemento.select("cartaporte31|Ubicaciones").first();
        this.setUbicaciones(new Ubicaciones().parse(eUbicaciones));

        // Mercancias is loaded through fromElement with the first match, also without a null
        // check.
        Element eMercancias = elemento.select("cartaporte31|Mercancias").first();
        this.setMercancias(new Mercancias().fromElement(eMercancias));

        Element eFigura = elemento.select("cartaporte31|FiguraTransporte").first();
        if (eFigura != null) {
            this.setFiguraTransporte(new FiguraTransporte().parse(eFigura));
        }
        // Returns the receiver, so parse fills this instance rather than building a new
        // CartaPorte.
        return this;
    }
}
