/*
 * Describes one transport figure and maps it to and from a cartaporte31:TiposFigura element.
 * writeXml sets TipoFigura as required and five other attributes as optional, then appends every
 * PartesTransporte entry followed by one Domicilio. parse reverses this: it creates the
 * PartesTransporte list only when matches exist and loads only the first Domicilio. The plural
 * element name TiposFigura is also what FiguraTransporte selects on when reading.
 */
package com.belnovio.aux.cartaporte31;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Información de la figura de transporte.
 */
public class TipoFigura extends XmlNode {

    /** Atributo TipoFigura */
    String tipoFigura;

    /** Atributo RFCFigura */
    String rfcFigura;

    /** Atributo NumLicencia */
    String numLicencia;

    /** Atributo NombreFigura */
    String nombreFigura;

    /** Atributo NumRegIdTribFigura */
    String numRegIdTribFigura;

    /** Atributo ResidenciaFiscalFigura */
    String residenciaFiscalFigura;

    /** Lista de partes de transporte */
    List<PartesTransporte> partesTransporte;

    /** Domicilio de la figura */
    Domicilio domicilio;

    public String getTipoFigura() {
        return tipoFigura;
    }

    public void setTipoFigura(String valor) {
        this.tipoFigura = valor;
    }

    public String getRfcFigura() {
        return rfcFigura;
    }

    public void setRfcFigura(String valor) {
        this.rfcFigura = valor;
    }

    public String getNumLicencia() {
        return numLicencia;
    }

    public void setNumLicencia(String valor) {
        this.numLicencia = valor;
    }

    public String getNombreFigura() {
        return nombreFigura;
    }

    public void setNombreFigura(String valor) {
        this.nombreFigura = valor;
    }

    public String getNumRegIdTribFigura() {
        return numRegIdTribFigura;
    }

    public void setNumRegIdTribFigura(String valor) {
        this.numRegIdTribFigura = valor;
    }

    public String getResidenciaFiscalFigura() {
        return residenciaFiscalFigura;
    }

    public void setResidenciaFiscalFigura(String valor) {
        this.residenciaFiscalFigura = valor;
    }

    /**
     * Null until parse finds a PartesTransporte element or a caller sets a list; writeXml skips it
     * when null.
     */
    public List<PartesTransporte> getPartesTransporte() {
        return partesTransporte;
    }

    public void setPartesTransporte(List<PartesTransporte> valor) {
        this.partesTransporte = valor;
    }

    public Domicilio getDomicilio() {
        return domicilio;
    }

    /**
     * Stores the given reference; null means writeXml appends no Domicilio child.
     */
    public void setDomicilio(Domicilio valor) {
        this.domicilio = valor;
    }

    @Override
    public void writeXml(Element parent) {
        // Rejects a null parent with a RuntimeException before appending.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para TiposFiguraCartaPorte31");
        // This tag must match the cartaporte31|TiposFigura selector in FiguraTransporte.parse for
        // written documents to read back.
        Element nodo = parent.appendElement("cartaporte31:TiposFigura");
        writeRequiredAttr(nodo, "TipoFigura", getTipoFigura());
        writeOptionalAttr(nodo, "RFCFigura", getRfcFigura());
        writeOptionalAttr(nodo, "NumLicencia", getNumLicencia());
        writeOptionalAttr(nodo, "NombreFigura", getNombreFigura());
        writeOptionalAttr(nodo, "NumRegIdTribFigura", getNumRegIdTribFigura());
        writeOptionalAttr(nodo, "ResidenciaFiscalFigura", getResidenciaFiscalFigura());
        // PartesTransporte children come before Domicilio in the output; swapping these two blocks
        // changes the child order.
        if (getPartesTransporte() != null)
            this.getPartesTransporte().forEach(p -> p.writeXml(nodo));
        if (getDomicilio() != null)
            this.getDomicilio().writeXml(nodo);
    }

    @Override
    public XmlReadable readXml(Element elemento) {
        return parse(elemento);
    }

    public TipoFigura parse(Element elemento) {
        // All six attribute setters run on every call, replacing earlier values even when the
        // element lacks an optional attribute.
        this.setTipoFigura(readRequiredAttr(elemento, "TipoFigura"));
        this.setRfcFigura(readOptionalAttr(elemento, "RFCFigura"));
        this.setNumLicencia(readOptionalAttr(elemento, "NumLicencia"));
        this.setNombreFigura(readOptionalAttr(elemento, "NombreFigura"));
        this.setNumRegIdTribFigura(readOptionalAttr(elemento, "NumRegIdTribFigura"));
        this.setResidenciaFiscalFigura(readOptionalAttr(elemento, "ResidenciaFiscalFigura"));

        Elements listaPartes = elemento.select("cartaporte31|PartesTransporte");
        // With no matches the list is left as it was, null on a fresh instance, so writeXml writes
        // none.
        if (listaPartes.size() > 0) {
            this.setPartesTransporte(new ArrayList<>());
            for (Element e : listaPartes) {
                this.getPartesTransporte().add(new PartesTransporte().loadFrom(e));
            }
        }

        // first() returns null on no match; only the first Domicilio at any depth below this
        // element is kept, even if several exist.
        Element eDomicilio = elemento.select("cartaporte31|Domicilio").first();
        if (eDomicilio != null) {
            this.setDomicilio(new Domicilio().loadFrom(eDomicilio));
        }
        return this;
    }
}
