/*
 * Wraps a local-taxes ImpuestosLocales node inside a Complemento element. loadFrom finds the first
 * ImpuestosLocales element under the given one, checks its version and parses it. writeXml appends
 * Complemento only when that node is set. getTimbre and setTimbre always throw, so getTfd
 * inherited from ComplementBase throws too.
 */
package com.belnovio.aux.localtaxes;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ComplementoCFD extends ComplementBase {

    ImpuestosLocales tfd;

    @Override
    public VersionedComplement getTimbre() {
        throw new RuntimeException("CFD does not implement getTimbre");
    }

    @Override
    public void setTimbre(VersionedComplement tfd) {
        throw new RuntimeException("CFD does not implement setTimbre");
    }

    public ImpuestosLocales getImpuestosLocales() {
        return tfd;
    }

    public void setImpuestosLocales(ImpuestosLocales impuestosLocales) {
        this.tfd = impuestosLocales;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para ComplementoCFD");
        }

        // With no local taxes nothing is appended, not even an empty Complemento element.
        if (getImpuestosLocales() == null) {
            return;
        }

        Element element = parent.appendElement("Complemento");

        if (getImpuestosLocales() != null) {
            getImpuestosLocales().writeXml(element);
        }
    }

    public ComplementoCFD loadFrom(Element parent) {
        Element element = parent.select("ImpuestosLocales").first();

        // When nothing matches, any ImpuestosLocales already set is kept.
        if (element != null) {
            // A missing version attribute reads as an empty string and also fails this check.
            if (!ImpuestosLocales.VERSION.equals(element.attr("version"))) {
                throw new RuntimeException("El complemento para impuestos locales version " + element.attr("version") +
                        " no es soportado");
            }

            setImpuestosLocales(new ImpuestosLocales().loadFrom(element));
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return loadFrom(parent);
    }
}
