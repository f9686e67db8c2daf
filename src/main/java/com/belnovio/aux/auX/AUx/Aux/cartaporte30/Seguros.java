/*
 * Maps seven String fields to and from a cartaporte30:Seguros element made only of attributes.
 * writeXml appends the element under the given parent and writes the two required attributes
 * before the five optional ones. parse reads the same seven attributes into this instance and
 * returns it. Autotransporte calls writeXml on it without a null check and builds it with new
 * Seguros().parse from the first Seguros descendant.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class Seguros extends XmlNode {

    /**
     * Only AseguraRespCivil and PolizaRespCivil are required in both directions; each half of the
     * MedAmbiente and Carga pairs is optional on its own, so nothing here requires a Poliza value
     * to come with its Asegura value.
     */
    String aseguraRespCivil; // required string
    String polizaRespCivil; // required string
    String aseguraMedAmbiente; // optional string
    String polizaMedAmbiente; // optional string
    String aseguraCarga; // optional string
    String polizaCarga; // optional string
    /**
     * Kept as text, so no numeric handling happens in this class.
     */
    String primaSeguro; // optional

    public String getAseguraRespCivil() {
        return aseguraRespCivil;
    }

    public void setAseguraRespCivil(String aseguraRespCivil) {
        this.aseguraRespCivil = aseguraRespCivil;
    }

    public String getPolizaRespCivil() {
        return polizaRespCivil;
    }

    public void setPolizaRespCivil(String polizaRespCivil) {
        this.polizaRespCivil = polizaRespCivil;
    }

    public String getAseguraMedAmbiente() {
        return aseguraMedAmbiente;
    }

    public void setAseguraMedAmbiente(String aseguraMedAmbiente) {
        this.aseguraMedAmbiente = aseguraMedAmbiente;
    }

    public String getPolizaMedAmbiente() {
        return polizaMedAmbiente;
    }

    public void setPolizaMedAmbiente(String polizaMedAmbiente) {
        this.polizaMedAmbiente = polizaMedAmbiente;
    }

    public String getAseguraCarga() {
        return aseguraCarga;
    }

    public void setAseguraCarga(String aseguraCarga) {
        this.aseguraCarga = aseguraCarga;
    }

    public String getPolizaCarga() {
        return polizaCarga;
    }

    public void setPolizaCarga(String polizaCarga) {
        this.polizaCarga = polizaCarga;
    }

    public String getPrimaSeguro() {
        return primaSeguro;
    }

    public void setPrimaSeguro(String primaSeguro) {
        this.primaSeguro = primaSeguro;
    }

    @Override
    public void writeXml(Element parent) {
        // Throws before appending, so a null parent leaves no partial element behind.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para SegurosCartaPorte30");
        Element seguros = parent.appendElement("cartaporte30:Seguros");
        writeRequiredAttr(seguros, "AseguraRespCivil", this.getAseguraRespCivil());
        writeRequiredAttr(seguros, "PolizaRespCivil", this.getPolizaRespCivil());
        writeOptionalAttr(seguros, "AseguraMedAmbiente", this.getAseguraMedAmbiente());
        writeOptionalAttr(seguros, "PolizaMedAmbiente", this.getPolizaMedAmbiente());
        writeOptionalAttr(seguros, "AseguraCarga", this.getAseguraCarga());
        writeOptionalAttr(seguros, "PolizaCarga", this.getPolizaCarga());
        writeOptionalAttr(seguros, "PrimaSeguro", this.getPrimaSeguro());
    }

    /**
     * Overwrites all seven fields on each call; attributes other than these seven are ignored.
     */
    public Seguros parse(Element seguros) {
        // mandatory attributes
        this.setAseguraRespCivil(readRequiredAttr(seguros, "AseguraRespCivil"));
        this.setPolizaRespCivil(readRequiredAttr(seguros, "PolizaRespCivil"));
        // optionals
        this.setAseguraMedAmbiente(readOptionalAttr(seguros, "AseguraMedAmbiente"));
        this.setPolizaMedAmbiente(readOptionalAttr(seguros, "PolizaMedAmbiente"));
        this.setAseguraCarga(readOptionalAttr(seguros, "AseguraCarga"));
        this.setPolizaCarga(readOptionalAttr(seguros, "PolizaCarga"));
        this.setPrimaSeguro(readOptionalAttr(seguros, "PrimaSeguro"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
