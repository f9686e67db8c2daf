/*
 * Groups the optional per-concept complements under a single cfdi:ComplementoConcepto element and
 * converts them between objects and jsoup elements. writeXml appends the wrapper only when at
 * least one complement is set, then hands each present complement to its own writer, school
 * complement first. parse looks up each supported complement among the given element's descendants
 * and rejects any whose version attribute differs from that class's VERSION constant. It passes
 * the rest to that complement's parser. readXml forwards to parse, so both entry points fill this
 * same instance.
 */
package com.belnovio.aux.auX.AUx.taxes;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.school.SchoolComplement;
import com.belnovio.aux.cfdi.thirdparty.ThirdPartyComplement;

import org.jsoup.nodes.Element;

public class ConceptComplement extends XmlNode {
    /**
     * Either field may be null; writeXml treats a null field as an absent complement.
     */
    SchoolComplement school;
    ThirdPartyComplement thirdParty;

    public SchoolComplement getSchoolComplement() {
        return school;
    }
    public void setSchoolComplement(SchoolComplement school) {
        this.school = school;
    }
    public ThirdPartyComplement getThirdPartyComplement() {
        return thirdParty;
    }
    public void setThirdPartyComplement(ThirdPartyComplement thirdParty) {
        this.thirdParty = thirdParty;
    }
    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para ComplementoConceptoCFDI");
        }
        if (this.getSchoolComplement()==null && this.getThirdPartyComplement()==null){
            // With no complement set nothing is appended, so the output never carries an empty
            // wrapper element.
            return;
        }
        Element element = parent.appendElement("cfdi:ComplementoConcepto");
        if (this.getSchoolComplement()!=null){
            this.getSchoolComplement().writeXml(element);
        }
        if (this.getThirdPartyComplement()!=null){
            this.getThirdPartyComplement().writeXml(element);
        }
    }
    public ConceptComplement parse(Element element) {
        Element child = element.select("iedu|instEducativas").first();
        if (child!=null) {
            // This is an exact string match against SchoolComplement.VERSION: "1.0" passes, while
            // "1.00" or a missing attribute (jsoup returns "") throws.
            if (!SchoolComplement.VERSION.equals(child.attr("version"))){
                throw new RuntimeException("El complemento para escuelas version "+child.attr("version")+" no es soportado");
            }
            this.setSchoolComplement(new SchoolComplement().parse(child));
        }
        child = element.select("terceros|PorCuentadeTerceros").first();
        if (child != null) {
            if (!ThirdPartyComplement.VERSION.equals(child.attr("version"))){
                throw new RuntimeException("El complemento para por cuenta de terceros version "+child.attr("version")+" no es soportado");
            }
            this.setThirdPartyComplement(new ThirdPartyComplement().parse(child));
        }
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
