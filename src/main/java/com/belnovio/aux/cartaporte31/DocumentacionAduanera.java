/*
 * Holds one customs document entry as four string attributes and maps it to and from a
 * cartaporte31:DocumentacionAduanera element, with TipoDocumento required and the other three
 * optional in both writeXml and parse.
 */
package com.belnovio.aux.cartaporte31;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Detalle de la documentación aduanera.
 */
public class DocumentacionAduanera extends XmlNode {

    /** Atributo TipoDocumento */
    String tipoDocumento;

    /** Atributo NumPedimento */
    String numPedimento;

    /** Atributo IdentDocAduanero */
    String identDocAduanero;

    /** Atributo RFCImpo */
    String rfcImpo;

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String valor) {
        this.tipoDocumento = valor;
    }

    public String getNumPedimento() {
        return numPedimento;
    }

    public void setNumPedimento(String valor) {
        this.numPedimento = valor;
    }

    public String getIdentDocAduanero() {
        return identDocAduanero;
    }

    public void setIdentDocAduanero(String valor) {
        this.identDocAduanero = valor;
    }

    public String getRfcImpo() {
        return rfcImpo;
    }

    public void setRfcImpo(String valor) {
        this.rfcImpo = valor;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent raises a RuntimeException before any node is created.
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para DocumentacionAduaneraCartaPorte31");
        Element nodo = parent.appendElement("cartaporte31:DocumentacionAduanera");
        // Values are written as stored; nothing here checks NumPedimento against IdentDocAduanero,
        // so any mix of the optional ones, including none, is emitted as given.
        writeRequiredAttr(nodo, "TipoDocumento", getTipoDocumento());
        writeOptionalAttr(nodo, "NumPedimento", getNumPedimento());
        writeOptionalAttr(nodo, "IdentDocAduanero", getIdentDocAduanero());
        writeOptionalAttr(nodo, "RFCImpo", getRfcImpo());
    }

    @Override
    public XmlReadable readXml(Element elemento) {
        return parse(elemento);
    }

    /**
     * All four setters run on every call, so an optional attribute absent from the element
     * replaces an earlier value with whatever readOptionalAttr returns for absence.
     */
    public DocumentacionAduanera parse(Element elemento) {
        this.setTipoDocumento(readRequiredAttr(elemento, "TipoDocumento"));
        this.setNumPedimento(readOptionalAttr(elemento, "NumPedimento"));
        this.setIdentDocAduanero(readOptionalAttr(elemento, "IdentDocAduanero"));
        this.setRfcImpo(readOptionalAttr(elemento, "RFCImpo"));
        return this;
    }
}
