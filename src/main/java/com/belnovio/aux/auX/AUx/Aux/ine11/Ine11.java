/*
 * Holds the INE complement, version 1.1, and converts it to and from an ine:INE element. writeXml
 * writes Version, TipoProceso and the optional TipoComite and IdContabilidad, then has each
 * EntidadIne11 append itself, and refuses lists larger than 76. parse reads the same attributes
 * and builds one EntidadIne11 per ine:Entidad found. Values stay as strings, and the entity list
 * stays null when none is given or found.
 */
package com.belnovio.aux.auX.AUx.Aux.ine11;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * Complemento del INE, versión 1.1
 */
public class Ine11 extends VersionedElement {
    /**
     * Handed to the superclass by the constructor and read back through getVersion() in writeXml;
     * parse does not read a Version attribute.
     */
    public static final String VERSION = "1.1";
    /**
     * writeXml and the parse selectors spell 'ine' out literally, so a change here must be
     * repeated there.
     */
    public static final String PREFIX = "ine";
    public static final String NAMESPACE = "http://www.sat.gob.mx/ine";
    public static final String SCHEMA_LOCATION = " http://www.sat.gob.mx/sitio_internet/cfd/ine/ine11.xsd";

    String tipoProceso;
    String tipoComite;
    /**
     * This identifier is set at complement level; EntidadIne11 keeps its own per-entity list of
     * accounting identifiers.
     */
    String idContabilidad;
    List<EntidadIne11> entidades;

    public Ine11() {
        super(VERSION);
    }

    /**
     * Getter para TipoProceso
     */
    public String getTipoProceso() {
        return this.tipoProceso;
    }

    /**
     * Setter para TipoProceso
     */
    public void setTipoProceso(String tipoProceso) {
        this.tipoProceso = tipoProceso;
    }

    /**
     * Getter para TipoComite
     */
    public String getTipoComite() {
        return this.tipoComite;
    }

    /**
     * Setter para TipoComite
     */
    public void setTipoComite(String tipoComite) {
        this.tipoComite = tipoComite;
    }

    /**
     * Getter para IdContabilidad
     */
    public String getIdContabilidad() {
        return this.idContabilidad;
    }

    /**
     * Setter para IdContabilidad
     */
    public void setIdContabilidad(String idContabilidad) {
        this.idContabilidad = idContabilidad;
    }

    /**
     * Getter para Entidades
     */
    public List<EntidadIne11> getEntidades() {
        return entidades;
    }

    /**
     * Setter para Entidades
     */
    public void setEntidades(List<EntidadIne11> entidades) {
        this.entidades = entidades;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Ine11");

        // The element is appended before the size check below, so a list that fails that check
        // still leaves this element and its attributes in parent.
        var eINE = parent.appendElement("ine:INE");

        writeRequiredAttr(eINE, "Version", getVersion());
        writeRequiredAttr(eINE, "TipoProceso", getTipoProceso());
        writeOptionalAttr(eINE, "TipoComite", getTipoComite());
        writeOptionalAttr(eINE, "IdContabilidad", getIdContabilidad());

        if (getEntidades() != null) {

            // Example: 76 entities are written, while 77 throw here before any ine:Entidad is
            // appended. parse applies no such limit, so a parsed object can fail when written.
            if (getEntidades().size() > 76)
                throw new RuntimeException("El límite de entidades es 76 para el complemento del INE");

            for (EntidadIne11 entidad : getEntidades()) {
                entidad.writeXml(eINE);
            }
        }

    }

    public Ine11 parse(Element parent) {

        this.setTipoProceso(readRequiredAttr(parent, "TipoProceso"));
        this.setTipoComite(readOptionalAttr(parent, "TipoComite"));
        this.setIdContabilidad(readOptionalAttr(parent, "IdContabilidad"));

        // Selects every ine:Entidad below the element, in document order; parent is expected to be
        // the ine:INE element itself.
        var eEntidades = parent.select("ine|Entidad");

        if (eEntidades.size() > 0) {
            this.setEntidades(new ArrayList<>());

            for (int i = 0; i < eEntidades.size(); i++) {
                var eEntidad = eEntidades.get(i);
                this.getEntidades().add(new EntidadIne11().parse(eEntidad));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
