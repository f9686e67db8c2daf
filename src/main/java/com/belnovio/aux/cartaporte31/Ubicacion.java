/*
 * Maps a cartaporte31:Ubicacion element to and from this object: twelve text attributes plus an
 * optional Domicilio child. writeXml appends the element under the given parent, writes the
 * attributes with the required or optional helper, then writes the address. fromElement reads the
 * same attributes and the first direct Domicilio child, and readXml delegates to it. Three
 * attributes go through the required helpers: TipoUbicacion, RFCRemitenteDestinatario and
 * FechaHoraSalidaLlegada.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Ubicación de origen o destino. Every value is kept as text.
 */
public class Ubicacion extends XmlNode {

    String tipoUbicacion; // required
    String idUbicacion; // optional
    String rfcRemitenteDestinatario; // required
    String nombreRemitenteDestinatario; // optional
    String numRegIdTrib; // optional
    String residenciaFiscal; // optional
    String numEstacion; // optional
    String nombreEstacion; // optional
    String navegacionTrafico; // optional
    /**
     * Kept as the raw attribute text. No date parsing or formatting happens in this class.
     */
    String fechaHoraSalidaLlegada; // required
    String tipoEstacion; // optional
    /**
     * This is also plain text, so any numeric format is whatever the element or caller supplied.
     */
    String distanciaRecorrida; // optional
    /**
     * Null means the element has no Domicilio child, and writeXml then writes none.
     */
    Domicilio domicilio;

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
    public Domicilio getDomicilio() { return domicilio; }
    public void setDomicilio(Domicilio domicilio) { this.domicilio = domicilio; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para UbicacionCartaPorte31");
        Element e = parent.appendElement("cartaporte31:Ubicacion");
        writeRequiredAttr(e, "TipoUbicacion", getTipoUbicacion());
        // The XML name is IDUbicacion, not IdUbicacion, and fromElement uses the same spelling.
        // Both must change together or the value stops round-tripping.
        writeOptionalAttr(e, "IDUbicacion", getIdUbicacion());
        // The attribute name spells RFC in capitals, unlike the field name, and the read side uses
        // the identical string.
        writeRequiredAttr(e, "RFCRemitenteDestinatario", getRfcRemitenteDestinatario());
        writeOptionalAttr(e, "NombreRemitenteDestinatario", getNombreRemitenteDestinatario());
        writeOptionalAttr(e, "NumRegIdTrib", getNumRegIdTrib());
        writeOptionalAttr(e, "ResidenciaFiscal", getResidenciaFiscal());
        writeOptionalAttr(e, "NumEstacion", getNumEstacion());
        writeOptionalAttr(e, "NombreEstacion", getNombreEstacion());
        writeOptionalAttr(e, "NavegacionTrafico", getNavegacionTrafico());
        writeRequiredAttr(e, "FechaHoraSalidaLlegada", getFechaHoraSalidaLlegada());
        writeOptionalAttr(e, "TipoEstacion", getTipoEstacion());
        writeOptionalAttr(e, "DistanciaRecorrida", getDistanciaRecorrida());
        // The address is appended only after every attribute is set, as the element's only child.
        if (getDomicilio() != null) {
            getDomicilio().writeXml(e);
        }
    }

    /**
     * Attribute names here mirror those in writeXml one for one, so an element written by writeXml
     * reads back into the same field values.
     */
    public Ubicacion fromElement(Element element) {
        setTipoUbicacion(readRequiredAttr(element, "TipoUbicacion"));
        setIdUbicacion(readOptionalAttr(element, "IDUbicacion"));
        setRfcRemitenteDestinatario(readRequiredAttr(element, "RFCRemitenteDestinatario"));
        setNombreRemitenteDestinatario(readOptionalAttr(element, "NombreRemitenteDestinatario"));
        setNumRegIdTrib(readOptionalAttr(element, "NumRegIdTrib"));
        setResidenciaFiscal(readOptionalAttr(element, "ResidenciaFiscal"));
        setNumEstacion(readOptionalAttr(element, "NumEstacion"));
        setNombreEstacion(readOptionalAttr(element, "NombreEstacion"));
        setNavegacionTrafico(readOptionalAttr(element, "NavegacionTrafico"));
        setFechaHoraSalidaLlegada(readRequiredAttr(element, "FechaHoraSalidaLlegada"));
        setTipoEstacion(readOptionalAttr(element, "TipoEstacion"));
        setDistanciaRecorrida(readOptionalAttr(element, "DistanciaRecorrida"));
        // Only the first direct child counts, because of the leading >, so an address nested
        // deeper is not matched. The address object builds itself through loadFrom, not
        // fromElement.
        Element domicilioElement = element.select("> cartaporte31|Domicilio").first();
        if (domicilioElement != null) {
            setDomicilio(new Domicilio().loadFrom(domicilioElement));
        }
        // Returns this, so new Ubicacion().fromElement(e) gives a filled instance.
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return fromElement(element);
    }
}
