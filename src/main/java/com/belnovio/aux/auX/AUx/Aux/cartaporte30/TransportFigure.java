/*
 * Models one cartaporte30:TiposFigura entry: a required TipoFigura, five optional attributes, zero
 * or more TransportPart children and an optional Address child. writeXml appends the element and
 * sets its attributes. Each part and then the address write themselves beneath it, so
 * PartesTransporte output comes before Domicilio. parse mirrors this: it turns every
 * cartaporte30|PartesTransporte match into a TransportPart and the first cartaporte30|Domicilio
 * match into an Address.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TransportFigure extends XmlNode {
    String figureType;
    String rfcFigure;
    String licenseNumber;
    String figureName;
    String taxIdNumber;
    String fiscalResidence;
    /**
     * This stays null unless it is set, or parse finds at least one PartesTransporte. writeXml
     * skips a null list, so leaving it unset is allowed.
     */
    List<TransportPart> transportParts;
    /**
     * When this is null, writeXml writes no Domicilio child, and parse leaves it null when it
     * finds none.
     */
    Address address;

    public String getFigureType() {
        return figureType;
    }

    public void setFigureType(String tipoFigura) {
        this.figureType = tipoFigura;
    }

    public String getRfcFigure() {
        return rfcFigure;
    }

    public void setRfcFigure(String rFCFigura) {
        this.rfcFigure = rFCFigura;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String numLicencia) {
        this.licenseNumber = numLicencia;
    }

    public String getFigureName() {
        return figureName;
    }

    public void setFigureName(String nombreFigura) {
        this.figureName = nombreFigura;
    }

    public String getTaxIdNumber() {
        return taxIdNumber;
    }

    public void setTaxIdNumber(String numRegIdTribFigura) {
        this.taxIdNumber = numRegIdTribFigura;
    }

    public String getFiscalResidence() {
        return fiscalResidence;
    }

    public void setFiscalResidence(String residenciaFiscalFigura) {
        this.fiscalResidence = residenciaFiscalFigura;
    }

    public List<TransportPart> getTransportParts() {
        return transportParts;
    }

    public void setTransportParts(List<TransportPart> partesTransporte) {
        this.transportParts = partesTransporte;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address domicilio) {
        this.address = domicilio;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para TiposFiguraCartaPorte30");
        }
        // element is assigned only once so the lambda below can capture it. Reassigning it would stop
        // the code compiling.
        Element element = parent.appendElement("cartaporte30:TiposFigura");
        writeRequiredAttr(element, "TipoFigura", getFigureType());
        writeOptionalAttr(element, "RFCFigura", getRfcFigure());
        writeOptionalAttr(element, "NumLicencia", getLicenseNumber());
        writeOptionalAttr(element, "NombreFigura", getFigureName());
        writeOptionalAttr(element, "NumRegIdTribFigura", getTaxIdNumber());
        writeOptionalAttr(element, "ResidenciaFiscalFigura", getFiscalResidence());
        // An empty, non-null list writes nothing, the same as null.
        if (getTransportParts() != null) {
            getTransportParts().forEach(p -> p.writeXml(element));
        }
        if (getAddress() != null) {
            getAddress().writeXml(element);
        }
    }

    public TransportFigure parse(Element parent) {
        // TipoFigura is the only attribute here read through the required helper.
        setFigureType(readRequiredAttr(parent, "TipoFigura"));
        setRfcFigure(readOptionalAttr(parent, "RFCFigura"));
        setLicenseNumber(readOptionalAttr(parent, "NumLicencia"));
        setFigureName(readOptionalAttr(parent, "NombreFigura"));
        setTaxIdNumber(readOptionalAttr(parent, "NumRegIdTribFigura"));
        setFiscalResidence(readOptionalAttr(parent, "ResidenciaFiscalFigura"));

        // Jsoup's select searches all descendants, not only direct children, so PartesTransporte
        // elements nested deeper are collected too.
        Elements partesTransporte = parent.select("cartaporte30|PartesTransporte");
        // The list is created only when matches exist. With no parts, the field keeps its previous
        // value, which is null on a fresh instance.
        if (partesTransporte.size() > 0) {
            setTransportParts(new ArrayList<>());
            for (Element dom : partesTransporte) {
                getTransportParts().add(new TransportPart().parse(dom));
            }
        }

        // Only the first Domicilio in document order is used, and any later matches are ignored.
        Element domicilio = parent.select("cartaporte30|Domicilio").first();
        if (domicilio != null) {
            setAddress(new Address().parse(domicilio));
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
