/*
 * Holds the receiver of a retention document, either national (RFC, name, CURP) or foreign (tax
 * registration number, name), and maps it to a retenciones:Receptor element with a nested child.
 * Writing picks the child from Nacionalidad, while reading looks for whichever child elements
 * exist, so the two directions follow different rules. getNombre serves both branches because the
 * name lives in one field.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * getRfc is the receptor RFC and getNombre the name, shared by the Nacional and Extranjero
 * branches.
 */
public class ReceptorXml extends PairNode {
    String nacionalidad; // requerido
    // Cuando el flag es "Nacional"
    String rfcRecep;  // requerido
    String nombre; // opcional
    String curpRecep; // opcional
    // Cuando el flag es "Extranjero"
    String numRegIdTrib;

    public String getNacionalidad() {
        return nacionalidad;
    }

    public void setNacionalidad(String nacionalidad) {
        this.nacionalidad = nacionalidad;
    }

    @Override
    public String getRfc() {
        return rfcRecep;
    }

    public void setRfcRecep(String rfcRecep) {
        this.rfcRecep = rfcRecep;
    }

    @Override
    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombreRecep) {
        this.nombre = nombreRecep;
    }

    public String getCurpRecep() {
        return curpRecep;
    }

    public void setCurpRecep(String curpRecep) {
        this.curpRecep = curpRecep;
    }

    public String getNumRegIdTrib() {
        return numRegIdTrib;
    }

    public void setNumRegIdTrib(String numRegIdTrib) {
        this.numRegIdTrib = numRegIdTrib;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) {
            throw new RuntimeException("Elemento parent es nulo para ReceptorRET");
        }
        Element node = parent.appendElement("retenciones:Receptor");
        writeRequiredAttr(node,"Nacionalidad",getNacionalidad());
        // Any value other than exactly "Nacional", including null or a different case, takes the
        // Extranjero branch; for example "nacional" writes an Extranjero child in which
        // NomDenRazSocR is required.
        if("Nacional".equals(this.getNacionalidad())) {
            Element nacional = node.appendElement("retenciones:Nacional");
            writeRequiredAttr(nacional,"RFCRecep",getRfc());
            writeOptionalAttr(nacional,"NomDenRazSocR",getNombre());
            writeOptionalAttr(nacional,"CURPR",getCurpRecep());
        }
        else { // Extranjero
            Element extranjero = node.appendElement("retenciones:Extranjero");
            writeOptionalAttr(extranjero,"NumRegIdTrib",getNumRegIdTrib());
            writeRequiredAttr(extranjero,"NomDenRazSocR",getNombre());
        }
    }

    public ReceptorXml readReceptor(Element parent) {
        setNacionalidad(parent.attr("Nacionalidad"));
        // Nacionalidad is stored as read but plays no part in choosing which child to read.
        Element nacional = parent.select("retenciones|Nacional").first();
        if(nacional != null) {
            setRfcRecep(readRequiredAttr(nacional,"RFCRecep"));
            setNombre(readOptionalAttr(nacional, "NomDenRazSocR"));
            setCurpRecep(readOptionalAttr(nacional,"CURPR"));
        }
        Element extranjero = parent.select("retenciones|Extranjero").first();
        // If both children are present, this block runs second, so the Extranjero name replaces
        // the one read from Nacional.
        if(extranjero != null) {
            setNumRegIdTrib(readOptionalAttr(extranjero,"NumRegIdTrib"));
            setNombre(readRequiredAttr(extranjero,"NomDenRazSocR"));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element child) {
        return readReceptor(child);
    }
}
