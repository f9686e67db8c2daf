/*
 * Maps one cartaporte20:Ubicacion element to and from an object that holds its attributes as
 * strings, plus an optional nested Domicilio. writeXml appends a new element under the given
 * parent, writes each attribute through the inherited required or optional writers, and then hands
 * the new element to Domicilio.writeXml. readFrom runs the same attribute sequence in reverse and
 * builds a Domicilio from the first matching descendant. readXml only forwards to readFrom, so
 * both entry points fill and return the same instance.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Only TipoUbicacion, RFCRemitenteDestinatario and FechaHoraSalidaLlegada are required. Every
 * other attribute is optional, with the same split on read and write.
 */
public class Ubicacion extends XmlNode {

    String tipoUbicacion;
    String idUbicacion;
    /**
     * rfc maps to RFCRemitenteDestinatario and nombre to NombreRemitenteDestinatario. The other
     * fields share their attribute names.
     */
    String rfc;
    String nombre;
    String numRegIdTrib;
    String residenciaFiscal;
    String numEstacion;
    String nombreEstacion;
    String navegacionTrafico;
    /**
     * Date-time and distance values are held as text, so this class makes no format or range check
     * on them.
     */
    String fechaHoraSalidaLlegada;
    String tipoEstacion;
    String distanciaRecorrida;
    /**
     * Null here means writeXml emits no Domicilio child. It is not reset when a later read finds
     * no Domicilio element.
     */
    Domicilio domicilio;

    public String getTipoUbicacion() {
        return tipoUbicacion;
    }

    public void setTipoUbicacion(String tipoUbicacion) {
        this.tipoUbicacion = tipoUbicacion;
    }

    public String getIdUbicacion() {
        return idUbicacion;
    }

    public void setIdUbicacion(String idUbicacion) {
        this.idUbicacion = idUbicacion;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNumRegIdTrib() {
        return numRegIdTrib;
    }

    public void setNumRegIdTrib(String numRegIdTrib) {
        this.numRegIdTrib = numRegIdTrib;
    }

    public String getResidenciaFiscal() {
        return residenciaFiscal;
    }

    public void setResidenciaFiscal(String residenciaFiscal) {
        this.residenciaFiscal = residenciaFiscal;
    }

    public String getNumEstacion() {
        return numEstacion;
    }

    public void setNumEstacion(String numEstacion) {
        this.numEstacion = numEstacion;
    }

    public String getNombreEstacion() {
        return nombreEstacion;
    }

    public void setNombreEstacion(String nombreEstacion) {
        this.nombreEstacion = nombreEstacion;
    }

    public String getNavegacionTrafico() {
        return navegacionTrafico;
    }

    public void setNavegacionTrafico(String navegacionTrafico) {
        this.navegacionTrafico = navegacionTrafico;
    }

    public String getFechaHoraSalidaLlegada() {
        return fechaHoraSalidaLlegada;
    }

    public void setFechaHoraSalidaLlegada(String fechaHoraSalidaLlegada) {
        this.fechaHoraSalidaLlegada = fechaHoraSalidaLlegada;
    }

    public String getTipoEstacion() {
        return tipoEstacion;
    }

    public void setTipoEstacion(String tipoEstacion) {
        this.tipoEstacion = tipoEstacion;
    }

    public String getDistanciaRecorrida() {
        return distanciaRecorrida;
    }

    public void setDistanciaRecorrida(String distanciaRecorrida) {
        this.distanciaRecorrida = distanciaRecorrida;
    }

    public Domicilio getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(Domicilio domicilio) {
        this.domicilio = domicilio;
    }

    /**
     * Attributes are written in field order and Domicilio comes last. Domicilio is omitted when
     * null.
     */
    @Override
    public void writeXml(Element parent) {
        // The null check runs before appendElement so that the failure names this node instead of
        // surfacing from inside the append call.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para UbicacionCartaPorte20");

        // Each call appends a fresh element, so writing twice to the same parent produces two
        // Ubicacion children.
        Element e = parent.appendElement("cartaporte20:Ubicacion");

        // Each attribute name here must match the one used in readFrom, or the value is lost on a
        // write followed by a read.
        writeRequiredAttr(e, "TipoUbicacion", getTipoUbicacion());
        writeOptionalAttr(e, "IDUbicacion", getIdUbicacion());
        writeRequiredAttr(e, "RFCRemitenteDestinatario", getRfc());
        writeOptionalAttr(e, "NombreRemitenteDestinatario", getNombre());
        writeOptionalAttr(e, "NumRegIdTrib", getNumRegIdTrib());
        writeOptionalAttr(e, "ResidenciaFiscal", getResidenciaFiscal());
        writeOptionalAttr(e, "NumEstacion", getNumEstacion());
        writeOptionalAttr(e, "NombreEstacion", getNombreEstacion());
        writeOptionalAttr(e, "NavegacionTrafico", getNavegacionTrafico());
        writeRequiredAttr(e, "FechaHoraSalidaLlegada", getFechaHoraSalidaLlegada());
        writeOptionalAttr(e, "TipoEstacion", getTipoEstacion());
        writeOptionalAttr(e, "DistanciaRecorrida", getDistanciaRecorrida());

        // The Domicilio is written under e, not under parent, so it becomes a child of this
        // Ubicacion and follows all of its attributes.
        if(getDomicilio() != null) getDomicilio().writeXml(e);
    }

    /**
     * This fills the current instance. If the input has no Domicilio element, a Domicilio set
     * earlier is kept, not cleared.
     */
    public Ubicacion readFrom(Element parent){
        // Every attribute setter runs on every read, so a field set earlier on this instance is
        // replaced by whatever readOptionalAttr returns, even when the attribute is absent.
        setTipoUbicacion(readRequiredAttr(parent, "TipoUbicacion"));
        setIdUbicacion(readOptionalAttr(parent, "IDUbicacion"));
        setRfc(readRequiredAttr(parent, "RFCRemitenteDestinatario"));
        setNombre(readOptionalAttr(parent, "NombreRemitenteDestinatario"));
        setNumRegIdTrib(readOptionalAttr(parent, "NumRegIdTrib"));
        setResidenciaFiscal(readOptionalAttr(parent, "ResidenciaFiscal"));
        setNumEstacion(readOptionalAttr(parent, "NumEstacion"));
        setNombreEstacion(readOptionalAttr(parent, "NombreEstacion"));
        setNavegacionTrafico(readOptionalAttr(parent, "NavegacionTrafico"));
        setFechaHoraSalidaLlegada(readRequiredAttr(parent, "FechaHoraSalidaLlegada"));
        setTipoEstacion(readOptionalAttr(parent, "TipoEstacion"));
        setDistanciaRecorrida(readOptionalAttr(parent, "DistanciaRecorrida"));

        // select searches all descendants, and first() takes the earliest in document order, so
        // only one Domicilio is kept.
        Element leDomicilio = parent.select("cartaporte20|Domicilio").first();
        // A new Domicilio is built on each read instead of filling the existing one, so an object
        // passed in earlier through setDomicilio is swapped out, not modified. For example, two
        // reads that both contain a Domicilio leave only the second Domicilio object on this
        // instance.
        if(leDomicilio != null){
            setDomicilio(new Domicilio().read(leDomicilio));
        }
        // Returning this lets a caller chain the call, as in new Ubicacion().readFrom(el).
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        // The result is this instance, typed as XmlReadable, so a caller needs a cast to reach the
        // Ubicacion getters.
        return readFrom(parent);
    }
}
