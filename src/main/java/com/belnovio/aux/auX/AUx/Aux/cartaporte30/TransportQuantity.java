/*
 * Represents one cartaporte30:CantidadTransporta record holding Cantidad, IDOrigen, IDDestino and
 * an optional CvesTransporte, all as strings. writeXml appends the element under the caller's node
 * and writes the four attributes. parse reads them back from an element and fills this instance.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class TransportQuantity extends XmlNode {
    String quantity;
    String originId;
    String destinationId;
    String transportKeys;

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String cantidad) {
        this.quantity = cantidad;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String iDOrigen) {
        this.originId = iDOrigen;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String iDDestino) {
        this.destinationId = iDDestino;
    }

    public String getTransportKeys() {
        return transportKeys;
    }

    public void setTransportKeys(String cvesTransporte) {
        this.transportKeys = cvesTransporte;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para CantidadTransportaCartaPorte30");
        }
        // From here on, element is the new child, so the caller's parent receives no attributes of
        // its own.
        element = element.appendElement("cartaporte30:CantidadTransporta");
        writeRequiredAttr(element, "Cantidad", getQuantity());
        writeRequiredAttr(element, "IDOrigen", getOriginId());
        writeRequiredAttr(element, "IDDestino", getDestinationId());
        // CvesTransporte is the only attribute sent to the optional helper; the other three use
        // the required one.
        writeOptionalAttr(element, "CvesTransporte", getTransportKeys());
    }

    /**
     * Nothing here ties IDOrigen or IDDestino to any other record, and Cantidad is never parsed as
     * a number. All four values are stored as read.
     */
    public TransportQuantity parse(Element parent) {
        setQuantity(readRequiredAttr(parent, "Cantidad"));
        setOriginId(readRequiredAttr(parent, "IDOrigen"));
        setDestinationId(readRequiredAttr(parent, "IDDestino"));
        setTransportKeys(readOptionalAttr(parent, "CvesTransporte"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
