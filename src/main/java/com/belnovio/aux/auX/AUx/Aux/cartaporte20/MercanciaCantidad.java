/*
 * Holds one quantity-transported entry and maps it to and from the four attributes of a
 * cartaporte20:CantidadTransporta element.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class MercanciaCantidad extends XmlNode {
    String cantidad;
    String idOrigen;
    String idDestino;
    /**
     * The only field handled as optional; Cantidad, IDOrigen and IDDestino go through the required
     * read and write helpers.
     */
    String cvesTransporte;
    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }

    public String getIdOrigen() {
        return idOrigen;
    }

    public void setIdOrigen(String idOrigen) {
        this.idOrigen = idOrigen;
    }

    public String getIdDestino() {
        return idDestino;
    }

    public void setIdDestino(String idDestino) {
        this.idDestino = idDestino;
    }

    public String getCvesTransporte() {
        return cvesTransporte;
    }

    public void setCvesTransporte(String cvesTransporte) {
        this.cvesTransporte = cvesTransporte;
    }


    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para CantidadTransportaCartaPorte20");
        // The element is named CantidadTransporta, not after the class, so a reader must look for
        // that tag to find these entries.
        Element e = parent.appendElement("cartaporte20:CantidadTransporta");

        // IDOrigen and IDDestino are plain strings, and nothing here checks them against any other
        // element of the document.
        writeRequiredAttr(e, "Cantidad", getCantidad());
        writeRequiredAttr(e, "IDOrigen", getIdOrigen());
        writeRequiredAttr(e, "IDDestino", getIdDestino());
        writeOptionalAttr(e, "CvesTransporte", getCvesTransporte());
    }
    public MercanciaCantidad readFrom(Element parent){
        setCantidad(readRequiredAttr(parent, "Cantidad"));
        setIdOrigen(readRequiredAttr(parent, "IDOrigen"));
        setIdDestino(readRequiredAttr(parent, "IDDestino"));
        setCvesTransporte(readOptionalAttr(parent, "CvesTransporte"));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return readFrom(parent);
    }
}
