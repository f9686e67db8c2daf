/*
 * Holds one DocumentacionAduanera entry of a goods item and converts it to and from an element
 * with attributes only and no children. writeXml appends the element and writes TipoDocumento,
 * followed by the three optional attributes in a fixed order. parse reads the same four attributes
 * back into this instance and returns it. Mercancia creates one instance per matching element and
 * asks each one to write itself.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class DocumentacionAduanera extends XmlNode {

    String tipoDocumento; // required string
    String numPedimento; // optional string
    String identDocAduanero; // optional string
    String rfcImpo; // optional string

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public String getNumPedimento() {
        return numPedimento;
    }

    public void setNumPedimento(String numPedimento) {
        this.numPedimento = numPedimento;
    }

    public String getIdentDocAduanero() {
        return identDocAduanero;
    }

    public void setIdentDocAduanero(String identDocAduanero) {
        this.identDocAduanero = identDocAduanero;
    }

    public String getRfcImpo() {
        return rfcImpo;
    }

    public void setRfcImpo(String rfcImpo) {
        this.rfcImpo = rfcImpo;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent is rejected with a RuntimeException before any element is created, so
        // nothing is partly written.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para DocumentacionAduaneraCartaPorte30");
        Element documentacionAduanera = parent.appendElement("cartaporte30:DocumentacionAduanera");
        writeRequiredAttr(documentacionAduanera, "TipoDocumento", this.getTipoDocumento());
        writeOptionalAttr(documentacionAduanera, "NumPedimento", this.getNumPedimento());
        writeOptionalAttr(documentacionAduanera, "IdentDocAduanero", this.getIdentDocAduanero());
        writeOptionalAttr(documentacionAduanera, "RFCImpo", this.getRfcImpo());
    }

    /**
     * Overwrites all four fields on each call, so reusing an instance replaces its earlier values.
     */
    public DocumentacionAduanera parse(Element documentacionAduanera) {
        // mandatory attributes
        this.setTipoDocumento(readRequiredAttr(documentacionAduanera, "TipoDocumento"));
        // optionals
        this.setNumPedimento(readOptionalAttr(documentacionAduanera, "NumPedimento"));
        this.setIdentDocAduanero(readOptionalAttr(documentacionAduanera, "IdentDocAduanero"));
        this.setRfcImpo(readOptionalAttr(documentacionAduanera, "RFCImpo"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
