/*
 * Maps one carta porte 3.0 location to the attributes of a cartaporte30:Ubicacion element plus an
 * optional nested Domicilio, in both directions. writeXml appends the element under the given
 * parent and writes the twelve attributes through the required or optional helper, as each field
 * is marked. It then lets the Address write its own child inside the element. parse reads the same
 * names in the same order into this object, builds an Address only when a Domicilio is found, and
 * returns this; readXml forwards to parse. Dates and distances stay as the text given, with no
 * parsing or formatting.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Ubicacion of the cartaporte30 complement. TipoUbicacion, RFCRemitenteDestinatario and
 * FechaHoraSalidaLlegada are required, the other attributes and the Domicilio are optional. Every
 * value is kept as text.
 */
public class UbicacionCartaPorte30 extends XmlNode {

    String tipoUbicacion; // required string
    String idUbicacion; // optional string
    String rfcRemitenteDestinatario; // required string
    String nombreRemitenteDestinatario; // optional string
    String numRegIdTrib; // optional string
    String residenciaFiscal; // optional string
    String numEstacion; // optional string
    String nombreEstacion; // optional string
    String navegacionTrafico; // optional string
    String fechaHoraSalidaLlegada; // required
    String tipoEstacion; // optional string
    String distanciaRecorrida; // optional
    /**
     * Written after every attribute and read back only through the selector in parse. When this
     * field is null, no Domicilio child is written.
     */
    Address domicilio; // optional element

    public String getTipoUbicacion() { return tipoUbicacion; }
    public void setTipoUbicacion(String tipoUbicacion) { this.tipoUbicacion = tipoUbicacion; }
    public String getIdUbicacion() { return idUbicacion; }
    public void setIdUbicacion(String idUbicacion) { this.idUbicacion = idUbicacion; }
    public String getRfcRemitenteDestinatario() { return rfcRemitenteDestinatario; }
    public void setRfcRemitenteDestinatario(String rfcRemitenteDestinatario) { this.rfcRemitenteDestinatario = rfcRemitenteDestinatario; }
    public String getNombreRemitenteDestinatario() { return nombreRemitenteDestinatario; }
    public void setNombreRemitenteDestinatario(String nombreRemitenteDestinatario) { this.nombreRemitenteDestinatario = nombreRemitenteDestinatario; }
    public String getNumRegIdTrib() { return numRegIdTrib; }
    public void setNumRegIdTrib(String numRegIdTrib) { this.numRegIdTrib = numRegIdTrib; }
    public String getResidenciaFiscal() { return residenciaFiscal; }
    public void setResidenciaFiscal(String residenciaFiscal) { this.residenciaFiscal = residenciaFiscal; }
    public String getNumEstacion() { return numEstacion; }
    public void setNumEstacion(String numEstacion) { this.numEstacion = numEstacion; }
    public String getNombreEstacion() { return nombreEstacion; }
    public void setNombreEstacion(String nombreEstacion) { this.nombreEstacion = nombreEstacion; }
    public String getNavegacionTrafico() { return navegacionTrafico; }
    public void setNavegacionTrafico(String navegacionTrafico) { this.navegacionTrafico = navegacionTrafico; }
    public String getFechaHoraSalidaLlegada() { return fechaHoraSalidaLlegada; }
    public void setFechaHoraSalidaLlegada(String fechaHoraSalidaLlegada) { this.fechaHoraSalidaLlegada = fechaHoraSalidaLlegada; }
    public String getTipoEstacion() { return tipoEstacion; }
    public void setTipoEstacion(String tipoEstacion) { this.tipoEstacion = tipoEstacion; }
    public String getDistanciaRecorrida() { return distanciaRecorrida; }
    public void setDistanciaRecorrida(String distanciaRecorrida) { this.distanciaRecorrida = distanciaRecorrida; }
    public Address getDomicilio() { return domicilio; }
    public void setDomicilio(Address domicilio) { this.domicilio = domicilio; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para UbicacionCartaPorte30");
        Element ubicacion = parent.appendElement("cartaporte30:Ubicacion");
        writeRequiredAttr(ubicacion, "TipoUbicacion", getTipoUbicacion());
        // The XML name is IDUbicacion with both letters capitalised, and parse reads the same
        // spelling. A change on one side must be made on the other, or the value is lost on a
        // round trip.
        writeOptionalAttr(ubicacion, "IDUbicacion", getIdUbicacion());
        writeRequiredAttr(ubicacion, "RFCRemitenteDestinatario", getRfcRemitenteDestinatario());
        writeOptionalAttr(ubicacion, "NombreRemitenteDestinatario", getNombreRemitenteDestinatario());
        writeOptionalAttr(ubicacion, "NumRegIdTrib", getNumRegIdTrib());
        writeOptionalAttr(ubicacion, "ResidenciaFiscal", getResidenciaFiscal());
        writeOptionalAttr(ubicacion, "NumEstacion", getNumEstacion());
        writeOptionalAttr(ubicacion, "NombreEstacion", getNombreEstacion());
        writeOptionalAttr(ubicacion, "NavegacionTrafico", getNavegacionTrafico());
        writeRequiredAttr(ubicacion, "FechaHoraSalidaLlegada", getFechaHoraSalidaLlegada());
        writeOptionalAttr(ubicacion, "TipoEstacion", getTipoEstacion());
        writeOptionalAttr(ubicacion, "DistanciaRecorrida", getDistanciaRecorrida());
        if (getDomicilio() != null) {
            getDomicilio().writeXml(ubicacion);
        }
    }

    public UbicacionCartaPorte30 parse(Element ubicacion) {
        setTipoUbicacion(readRequiredAttr(ubicacion, "TipoUbicacion"));
        setIdUbicacion(readOptionalAttr(ubicacion, "IDUbicacion"));
        setRfcRemitenteDestinatario(readRequiredAttr(ubicacion, "RFCRemitenteDestinatario"));
        setNombreRemitenteDestinatario(readOptionalAttr(ubicacion, "NombreRemitenteDestinatario"));
        setNumRegIdTrib(readOptionalAttr(ubicacion, "NumRegIdTrib"));
        setResidenciaFiscal(readOptionalAttr(ubicacion, "ResidenciaFiscal"));
        setNumEstacion(readOptionalAttr(ubicacion, "NumEstacion"));
        setNombreEstacion(readOptionalAttr(ubicacion, "NombreEstacion"));
        setNavegacionTrafico(readOptionalAttr(ubicacion, "NavegacionTrafico"));
        setFechaHoraSalidaLlegada(readRequiredAttr(ubicacion, "FechaHoraSalidaLlegada"));
        setTipoEstacion(readOptionalAttr(ubicacion, "TipoEstacion"));
        setDistanciaRecorrida(readOptionalAttr(ubicacion, "DistanciaRecorrida"));
        // With no leading ">", this matches a Domicilio at any depth below the Ubicacion, and
        // first() takes the earliest one in document order.
        Element domicilio = ubicacion.select("cartaporte30|Domicilio").first();
        // When no Domicilio exists the field is left untouched. A reused instance therefore keeps
        // the previous address, while all twelve attribute fields are reassigned.
        if (domicilio != null) {
            setDomicilio(new Address().parse(domicilio));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
