/*
 * Holds the third party's fiscal address and maps it to the terceros:InformacionFiscalTercero
 * element. All ten fields are plain strings, kept exactly as given or read, with no normalizing or
 * validation. Street, municipality, state, country and postal code use the required-attribute
 * helpers. Exterior and interior number, neighborhood, locality and reference use the optional
 * ones. writeXml and parse handle the attributes in the same order, and readXml forwards to parse
 * on the same instance.
 */
package com.belnovio.aux.cfdi.thirdparty;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ThirdPartyFiscalInfo extends XmlNode {
    /**
     * Written as calle; it is one of the five attributes handled as required in both directions.
     */
    String street;
    /**
     * Exterior and interior numbers are strings, so values like "12-B" keep their letters.
     */
    String exteriorNumber;
    String interiorNumber;
    String neighborhood;
    String locality;
    String reference;
    String municipality;
    String state;
    String country;
    /**
     * Kept as a string, so a code with leading zeros such as "01000" keeps them.
     */
    String postalCode;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getExteriorNumber() {
        return exteriorNumber;
    }

    public void setExteriorNumber(String exteriorNumber) {
        this.exteriorNumber = exteriorNumber;
    }

    public String getInteriorNumber() {
        return interiorNumber;
    }

    public void setInteriorNumber(String interiorNumber) {
        this.interiorNumber = interiorNumber;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public void writeXml(Element parent) {
        // There is no null check on parent here, unlike the tax writers; a null parent surfaces as
        // a NullPointerException from appendElement.
        Element element = parent.appendElement("terceros:InformacionFiscalTercero");
        // Attribute names are fixed strings independent of the field names, so renaming a field
        // leaves the XML unchanged.
        this.writeRequiredAttr(element, "calle", this.getStreet());
        this.writeOptionalAttr(element, "noExterior", this.getExteriorNumber());
        this.writeOptionalAttr(element, "noInterior", this.getInteriorNumber());
        this.writeOptionalAttr(element, "colonia", this.getNeighborhood());
        this.writeOptionalAttr(element, "localidad", this.getLocality());
        this.writeOptionalAttr(element, "referencia", this.getReference());
        this.writeRequiredAttr(element, "municipio", this.getMunicipality());
        this.writeRequiredAttr(element, "estado", this.getState());
        this.writeRequiredAttr(element, "pais", this.getCountry());
        this.writeRequiredAttr(element, "codigoPostal", this.getPostalCode());
    }

    /**
     * Every field of this instance is overwritten, so parsing into a reused object leaves no value
     * from an earlier address.
     */
    public ThirdPartyFiscalInfo parse(Element parent)  {
        this.setStreet(this.readRequiredAttr(parent, "calle"));
        this.setExteriorNumber(this.readOptionalAttr(parent, "noExterior"));
        this.setInteriorNumber(this.readOptionalAttr(parent, "noInterior"));
        this.setNeighborhood(this.readOptionalAttr(parent, "colonia"));
        this.setLocality(this.readOptionalAttr(parent, "localidad"));
        this.setReference(this.readOptionalAttr(parent, "referencia"));
        this.setMunicipality(this.readRequiredAttr(parent, "municipio"));
        this.setState(this.readRequiredAttr(parent, "estado"));
        this.setCountry(this.readRequiredAttr(parent, "pais"));
        this.setPostalCode(this.readRequiredAttr(parent, "codigoPostal"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
