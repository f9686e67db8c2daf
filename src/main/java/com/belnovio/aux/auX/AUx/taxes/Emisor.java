/*
 * Represents the issuer of the document as three string attributes. Rfc and RegimenFiscal go
 * through the required-attribute helpers, and Nombre through the optional ones, both when writing
 * a prefixed Emisor element and when reading one back. The getters override those of
 * TaxBaseDetail, so code holding the base type sees these stored values.
 */
package com.belnovio.aux.auX.AUx.taxes;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;

public class Emisor extends TaxBaseDetail{

    String rfc;

    String nombre;

    String regimenFiscal;

    @Override
    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    @Override
    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String getRegimenFiscal() {
        return regimenFiscal;
    }

    public void setRegimenFiscal(String regimenFiscal) {
        this.regimenFiscal = regimenFiscal;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para EmisorCFDI33");

        Element emisor=parent.appendElement(Comprobante.PREFIX+":Emisor");
        writeRequiredAttr(emisor,"Rfc", getRfc());
        writeOptionalAttr(emisor,"Nombre", getNombre());
        writeRequiredAttr(emisor,"RegimenFiscal", getRegimenFiscal());
    }

    /**
     * Returns this, so new Emisor().readFrom(e) builds and fills an instance in one expression.
     */
    public Emisor readFrom(Element element){
        setRfc(readRequiredAttr(element,"Rfc"));
        setNombre(readOptionalAttr(element,"Nombre"));
        setRegimenFiscal(readRequiredAttr(element,"RegimenFiscal"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
