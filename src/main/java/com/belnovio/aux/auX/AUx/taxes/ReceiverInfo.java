/*
 * Holds the receiving party of an invoice and maps it to and from the cfdi:Receptor element. The
 * tax id and UsoCFDI use the required-attribute helpers; name, fiscal residence and foreign tax
 * registration number use the optional ones. getRfc and getNombre override PairNode getters, so
 * code working through PairNode sees this receiver's values. parse reads the attributes in the
 * same order writeXml writes them, and readXml forwards to parse on the same instance.
 */
package com.belnovio.aux.auX.AUx.taxes;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ReceiverInfo extends PairNode {
    String rfc;
    String nombre;
    String residenciaFiscal;
    String numRegIdTrib;
    String usoCfdi;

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

    public String getResidenciaFiscal() {
        return residenciaFiscal;
    }

    public void setResidenciaFiscal(String residenciaFiscal) {
        this.residenciaFiscal = residenciaFiscal;
    }

    public String getNumRegIdTrib() {
        return numRegIdTrib;
    }

    public void setNumRegIdTrib(String numRegIdTrib) {
        this.numRegIdTrib = numRegIdTrib;
    }

    public String getUsoCfdi() {
        return usoCfdi;
    }

    public void setUsoCfdi(String usoCfdi) {
        this.usoCfdi = usoCfdi;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            // A null parent fails at once with a RuntimeException, not later inside jsoup.
            throw new RuntimeException("Elemento parent es nulo para ReceptorCFDI33");
        }
        Element rec = parent.appendElement("cfdi:Receptor");
        this.writeRequiredAttr(rec, "Rfc", this.getRfc());
        this.writeOptionalAttr(rec, "Nombre", this.getNombre());
        this.writeOptionalAttr(rec, "ResidenciaFiscal", this.getResidenciaFiscal());
        this.writeOptionalAttr(rec, "NumRegIdTrib", this.getNumRegIdTrib());
        this.writeRequiredAttr(rec, "UsoCFDI", this.getUsoCfdi());
    }

    /**
     * Fills this instance in place and returns it, so new ReceiverInfo().parse(element) yields a
     * populated object.
     */
    public ReceiverInfo parse(Element parent) {
        this.setRfc(this.readRequiredAttr(parent, "Rfc"));
        this.setNombre(this.readOptionalAttr(parent, "Nombre"));
        this.setResidenciaFiscal(this.readOptionalAttr(parent, "ResidenciaFiscal"));
        this.setNumRegIdTrib(this.readOptionalAttr(parent, "NumRegIdTrib"));
        this.setUsoCfdi(this.readRequiredAttr(parent, "UsoCFDI"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
