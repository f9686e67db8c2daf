/*
 * Models one ine:Entidad of the INE complement: a required entity key, an optional scope, and a
 * list of accounting identifiers. writeXml turns each identifier, a plain string, into its own
 * ine:Contabilidad child carrying an IdContabilidad attribute, and parse collects the identifiers
 * back from those children. Ine11 appends and parses these entities.
 */
package com.belnovio.aux.auX.AUx.Aux.ine11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class EntidadIne11 extends XmlNode {

    String claveEntidad;
    String ambito;
    /**
     * Null means no ine:Contabilidad children; parse creates the list only when at least one is
     * present.
     */
    List<String> contabilidades;

    public String getClaveEntidad() {
        return this.claveEntidad;
    }

    public void setClaveEntidad(String claveEntidad) {
        this.claveEntidad = claveEntidad;
    }

    public String getAmbito() {
        return ambito;
    }

    public void setAmbito(String ambito) {
        this.ambito = ambito;
    }

    public List<String> getContabilidades() {
        return contabilidades;
    }

    public void setContabilidades(List<String> contabilidades) {
        this.contabilidades = contabilidades;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para EntidadIne11");

        var eEntidad = parent.appendElement("ine:Entidad");
        writeRequiredAttr(eEntidad, "ClaveEntidad", getClaveEntidad());
        writeOptionalAttr(eEntidad, "Ambito", getAmbito());

        // Example: a list of two strings produces two ine:Contabilidad elements under ine:Entidad,
        // each carrying one IdContabilidad in list order.
        if (getContabilidades() != null) {
            for (var idContabilidad : contabilidades) {
                var eContabilidad = eEntidad.appendElement("ine:Contabilidad");
                writeRequiredAttr(eContabilidad, "IdContabilidad", idContabilidad);
            }
        }

    }

    public EntidadIne11 parse(Element parent) {
        setClaveEntidad(readRequiredAttr(parent, "ClaveEntidad"));
        setAmbito(readOptionalAttr(parent, "Ambito"));

        // The ine| selector matches the literal prefix, so input must use 'ine' for these
        // children; each IdContabilidad is read with readRequiredAttr.
        var eContabilidades = parent.select("ine|Contabilidad");

        if (eContabilidades.size() > 0) {
            setContabilidades(new ArrayList<>());

            for (int j = 0; j < eContabilidades.size(); j++) {
                var eContabilidad = eContabilidades.get(j);
                getContabilidades().add(readRequiredAttr(eContabilidad, "IdContabilidad"));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
