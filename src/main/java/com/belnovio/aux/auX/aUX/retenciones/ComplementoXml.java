/*
 * Reads the complement section of a retention document: the base class parses the element, then a
 * tfd:TimbreFiscalDigital element inside it, when present, is parsed and kept as the stamp. Both
 * parse and readXml go through readComplemento, so both read paths pick up the stamp.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital10;
import com.belnovio.aux.retenciones.base.ComplementoRetenciones;

import org.jsoup.nodes.Element;

public class ComplementoXml extends ComplementoRetenciones {
    TimbreFiscalDigital10 timbre;

    @Override
    public TimbreFiscalDigital10 getTimbre() {
        return timbre;
    }

    @Override
    public void setTimbre(VersionedComplement complement) {
        // The cast means any complement other than a TimbreFiscalDigital10 fails with
        // ClassCastException.
        this.timbre = (TimbreFiscalDigital10) complement;
    }

    public ComplementoXml readComplemento(Element parent) {
        ComplementoRetenciones retenciones = super.parse(parent);
        // Only the first matching stamp is used; without one, timbre keeps whatever value it
        // already had.
        Element tfd = parent.select("tfd|TimbreFiscalDigital").first();
        if(tfd != null) {
            setTimbre(new TimbreFiscalDigital10().parse(tfd));
        }
        return (ComplementoXml) retenciones;
    }

    @Override
    public ComplementoRetenciones parse(Element child) {
        return readComplemento(child);
    }

    @Override
    public XmlReadable readXml(Element child) {
        return readComplemento(child);
    }
}
