/*
 * Holds the optional complements attached to one invoice line and converts them to and from a
 * jsoup element. parse finds the first educational-institution node and the first third-party
 * node, checks each one's version, and hands each to that complement's own parse. writeXml creates
 * one cfdi:ComplementoConcepto wrapper and lets each complement that is set write itself into it.
 * readXml forwards to parse and fills this same instance.
 */
package com.belnovio.cfdi.complemento;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.school.SchoolComplement;
import com.belnovio.aux.cfdi.thirdparty.ThirdPartyComplement;

public class ComplementoConceptoCFDI extends XmlNode {
    SchoolComplement schoolComplement;
    ThirdPartyComplement thirdPartyComplement;

    public SchoolComplement getSchoolComplement() {
        return this.schoolComplement;
    }

    public void setSchoolComplement(final SchoolComplement schoolComplement) {
        this.schoolComplement = schoolComplement;
    }

    public ThirdPartyComplement getThirdPartyComplement() {
        return this.thirdPartyComplement;
    }

    public void setThirdPartyComplement(final ThirdPartyComplement thirdPartyComplement) {
        this.thirdPartyComplement = thirdPartyComplement;
    }

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para ComplementoConceptoCFDI");
        }
        // With neither complement set, no wrapper is appended, so an empty
        // cfdi:ComplementoConcepto never appears in the output.
        if ((this.getSchoolComplement() == null) && (this.getThirdPartyComplement() == null)) {
            return;
        }
        final Element complementoConcepto = element.appendElement("cfdi:ComplementoConcepto");
        if (this.getSchoolComplement() != null) {
            this.getSchoolComplement().writeXml(complementoConcepto);
        }
        if (this.getThirdPartyComplement() != null) {
            this.getThirdPartyComplement().writeXml(complementoConcepto);
        }
    }

    public ComplementoConceptoCFDI parse(final Element element) {
        // select searches the element and all its descendants, and first() returns null when
        // nothing matches, so any second instEducativas node is ignored.
        final Element escuelas = element.select("iedu|instEducativas").first();
        if (escuelas != null) {
            // The version must equal "1.0" exactly; a missing attribute reads as "" from jsoup and
            // so also throws, as "1.00" would.
            if (!"1.0".equals(escuelas.attr("version"))) {
                throw new RuntimeException("El complemento para escuelas version " + escuelas.attr("version") + " no es soportado");
            }
            this.setSchoolComplement(new SchoolComplement().parse(escuelas));
        }
        final Element terceros = element.select("terceros|PorCuentadeTerceros").first();
        if (terceros != null) {
            // The third-party node follows the same rule but accepts only "1.1".
            if (!"1.1".equals(terceros.attr("version"))) {
                throw new RuntimeException("El complemento para por cuenta de terceros version " + terceros.attr("version") + " no es soportado");
            }
            this.setThirdPartyComplement(new ThirdPartyComplement().parse(terceros));
        }
        // An element holding neither node yields an instance with both complements null, which
        // ConceptoCFDI.parse then discards.
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        return this.parse(element);
    }
}
