/*
 * Models the root cartaporte30:CartaPorte element and drives serialization of the whole tree below
 * it. writeXml appends the element and writes Version plus ten scalar attributes in a fixed order.
 * It then delegates to Ubicaciones, Mercancias and, when set, FiguraTransporte, and each appends
 * its own subtree. parse walks the same structure back, filling the scalar fields from attributes
 * and building each child object from the first matching descendant of its name. NAMESPACE_PREFIX
 * holds the same prefix that is spelled literally in each element name and selector of this
 * package.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Complemento Carta Porte versión 3.0
 *
 * Esta clase encapsula la información del complemento Carta Porte en su versión 3.0.
 */
public class CartaPorte30 extends VersionedElement {

    /** Versión del complemento Carta Porte */
    public static final String VERSION = "3.0";

    /** Prefijo predeterminado del namespace utilizado por Carta Porte */
    public static final String NAMESPACE_PREFIX = "cartaporte30";

    /** URI del namespace de Carta Porte 3.0 */
    public static final String NAMESPACE_URI = "http://www.sat.gob.mx/CartaPorte30";

    /** Ruta al esquema (XSD) del complemento Carta Porte 3.0 */
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/CartaPorte/CartaPorte30.xsd";

    String idCcp; // optional string
    String transpInternac; // required
    String regimenAduanero; // optional string
    String entradaSalidaMerc; // optional string
    String paisOrigenDestino; // optional string
    String viaEntradaSalida; // optional string
    /**
     * Kept as text like every scalar here, so this class does no numeric parsing or rounding; the
     * attribute text passes through as the helpers give it.
     */
    String totalDistRec; // optional
    String registroIstmo; // optional string
    String ubicacionPoloOrigen; // optional string
    String ubicacionPoloDestino; // optional string

    /**
     * ubicaciones and mercancias are written without null checks, so both must be set before
     * writeXml; figuraTransporte may stay null.
     */
    Ubicaciones ubicaciones;
    MercanciasCartaPorte30 mercancias;
    FiguraTransporte figuraTransporte;

    /**
     * Passes VERSION to the base class, so getVersion returns "3.0" for every instance; parse
     * never changes it because it does not read the Version attribute.
     */
    public CartaPorte30() {
        super(VERSION);
    }

    public String getIdCcp() {
        return idCcp;
    }

    public void setIdCcp(String idCcp) {
        this.idCcp = idCcp;
    }

    public String getTranspInternac() {
        return transpInternac;
    }

    public void setTranspInternac(String transpInternac) {
        this.transpInternac = transpInternac;
    }

    public String getRegimenAduanero() {
        return regimenAduanero;
    }

    public void setRegimenAduanero(String regimenAduanero) {
        this.regimenAduanero = regimenAduanero;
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

    public String getRegistroIstmo() {
        return registroIstmo;
    }

    public void setRegistroIstmo(String registroIstmo) {
        this.registroIstmo = registroIstmo;
    }

    public String getUbicacionPoloOrigen() {
        return ubicacionPoloOrigen;
    }

    public void setUbicacionPoloOrigen(String ubicacionPoloOrigen) {
        this.ubicacionPoloOrigen = ubicacionPoloOrigen;
    }

    public String getUbicacionPoloDestino() {
        return ubicacionPoloDestino;
    }

    public void setUbicacionPoloDestino(String ubicacionPoloDestino) {
        this.ubicacionPoloDestino = ubicacionPoloDestino;
    }

    public Ubicaciones getUbicaciones() {
        return ubicaciones;
    }

    public void setUbicaciones(Ubicaciones ubicaciones) {
        this.ubicaciones = ubicaciones;
    }

    public MercanciasCartaPorte30 getMercancias() {
        return mercancias;
    }

    public void setMercancias(MercanciasCartaPorte30 mercancias) {
        this.mercancias = mercancias;
    }

    public FiguraTransporte getFiguraTransporte() {
        return figuraTransporte;
    }

    public void setFiguraTransporte(FiguraTransporte figuraTransporte) {
        this.figuraTransporte = figuraTransporte;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para CartaPorte30");
        // The element name carries the literal cartaporte30 prefix; parse uses cartaporte30|Tag
        // selectors, which jsoup matches against the tag name cartaporte30:Tag, so writing and
        // reading agree only while both spellings stay in step.
        Element cartaPorte30 = parent.appendElement("cartaporte30:CartaPorte");
        // Attributes are emitted in the order of these calls, so reordering them changes attribute
        // order in the output but not which attributes appear.
        writeRequiredAttr(cartaPorte30, "Version", getVersion());
        writeOptionalAttr(cartaPorte30, "IdCCP", getIdCcp());
        writeRequiredAttr(cartaPorte30, "TranspInternac", getTranspInternac());
        writeOptionalAttr(cartaPorte30, "RegimenAduanero", getRegimenAduanero());
        writeOptionalAttr(cartaPorte30, "EntradaSalidaMerc", getEntradaSalidaMerc());
        writeOptionalAttr(cartaPorte30, "PaisOrigenDestino", getPaisOrigenDestino());
        writeOptionalAttr(cartaPorte30, "ViaEntradaSalida", getViaEntradaSalida());
        writeOptionalAttr(cartaPorte30, "TotalDistRec", getTotalDistRec());
        writeOptionalAttr(cartaPorte30, "RegistroISTMO", getRegistroIstmo());
        writeOptionalAttr(cartaPorte30, "UbicacionPoloOrigen", getUbicacionPoloOrigen());
        writeOptionalAttr(cartaPorte30, "UbicacionPoloDestino", getUbicacionPoloDestino());
        // Child order is fixed here as Ubicaciones, Mercancias, then FiguraTransporte, no matter
        // in which order the setters were called.
        getUbicaciones().writeXml(cartaPorte30);
        getMercancias().writeXml(cartaPorte30);
        // FiguraTransporte is optional; when the field is null no element is appended at all.
        if (getFiguraTransporte() != null) {
            getFiguraTransporte().writeXml(cartaPorte30);
        }
    }

    /**
     * Populates this instance in place and returns it; calling parse on an object that already
     * holds data overwrites each scalar field with the newly read value.
     */
    public CartaPorte30 parse(Element cartaPorte30) {
        // Leer atributos
        setIdCcp(readOptionalAttr(cartaPorte30, "IdCCP"));
        setTranspInternac(readRequiredAttr(cartaPorte30, "TranspInternac"));
        setRegimenAduanero(readOptionalAttr(cartaPorte30, "RegimenAduanero"));
        setEntradaSalidaMerc(readOptionalAttr(cartaPorte30, "EntradaSalidaMerc"));
        setPaisOrigenDestino(readOptionalAttr(cartaPorte30, "PaisOrigenDestino"));
        setViaEntradaSalida(readOptionalAttr(cartaPorte30, "ViaEntradaSalida"));
        setTotalDistRec(readOptionalAttr(cartaPorte30, "TotalDistRec"));
        setRegistroIstmo(readOptionalAttr(cartaPorte30, "RegistroISTMO"));
        setUbicacionPoloOrigen(readOptionalAttr(cartaPorte30, "UbicacionPoloOrigen"));
        setUbicacionPoloDestino(readOptionalAttr(cartaPorte30, "UbicacionPoloDestino"));

        // Ubicaciones
        Element ubicaciones = cartaPorte30.select("cartaporte30|Ubicaciones").first();
        setUbicaciones(new Ubicaciones().parse(ubicaciones));

        // Mercancias
        Element mercancias = cartaPorte30.select("cartaporte30|Mercancias").first();
        setMercancias(new MercanciasCartaPorte30().parse(mercancias));

        // FiguraTransporte
        Element figuraTransporte = cartaPorte30.select("cartaporte30|FiguraTransporte").first();
        // The field is set only when a FiguraTransporte element exists; otherwise it keeps its
        // previous value, which is null on a fresh instance.
        if (figuraTransporte != null) {
            setFiguraTransporte(new FiguraTransporte().parse(figuraTransporte));
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Delegates to parse, so generic callers receive this same populated object.
        return this.parse(element);
    }
}
