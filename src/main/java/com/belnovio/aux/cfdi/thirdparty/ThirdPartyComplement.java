/*
 * Represents the on-behalf-of-third-parties complement, terceros:PorCuentadeTerceros. It holds the
 * third party's tax id and name plus three optional children: fiscal address, property account and
 * taxes. writeXml emits the version from VersionedElement and the attributes, then passes each
 * non-null child to its own writer in the order fiscal info, property account, taxes. parse reads
 * the attributes with the inherited readers and hands the first matching descendant of each child
 * type to a new instance of its class. The version attribute is not read here; ConceptComplement
 * checks it against VERSION before calling parse.
 */
package com.belnovio.aux.cfdi.thirdparty;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ThirdPartyComplement extends VersionedElement {
    public static final String VERSION="1.1";
    public static final String PREFIX="terceros";
    public static final String NAMESPACE="http://www.sat.gob.mx/terceros";
    public static final String SCHEMA_LOCATION="http://www.sat.gob.mx/sitio_internet/cfd/terceros/terceros11.xsd";

    String rfc;
    String nombre;
    /**
     * Null when the element has no terceros:InformacionFiscalTercero descendant; the same holds
     * for propertyAccount and taxes.
     */
    ThirdPartyFiscalInfo fiscalInfo;
    ThirdPartyPropertyAccount propertyAccount;
    ThirdPartyTaxes taxes;

    public ThirdPartyComplement(){
        super(VERSION);
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public ThirdPartyFiscalInfo getFiscalInfo() {
        return fiscalInfo;
    }

    public void setFiscalInfo(ThirdPartyFiscalInfo fiscalInfo) {
        this.fiscalInfo = fiscalInfo;
    }

    public ThirdPartyPropertyAccount getPropertyAccount() {
        return propertyAccount;
    }

    public void setPropertyAccount(ThirdPartyPropertyAccount propertyAccount) {
        this.propertyAccount = propertyAccount;
    }

    public ThirdPartyTaxes getTaxes() {
        return taxes;
    }

    public void setTaxes(ThirdPartyTaxes taxes) {
        this.taxes = taxes;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para Ine11");
        }
        Element element = parent.appendElement("terceros:PorCuentadeTerceros");
        this.writeRequiredAttr(element,"version",this.getVersion());
        this.writeRequiredAttr(element,"rfc",this.getRfc());
        this.writeOptionalAttr(element,"nombre",this.getNombre());

        // Child order in the output follows these three blocks, whatever order the setters were
        // called in.
        if (this.getFiscalInfo()!=null){
            this.getFiscalInfo().writeXml(element);
        }

        if (this.getPropertyAccount()!=null){
            this.getPropertyAccount().writeXml(element);
        }

        if (this.getTaxes()!=null){
            this.getTaxes().writeXml(element);
        }
    }

    public ThirdPartyComplement parse(Element parent)  {
        this.setRfc(this.readRequiredAttr(parent,"rfc"));
        this.setNombre(this.readOptionalAttr(parent,"nombre"));
        // select also searches nested descendants, and first() keeps only the earliest match, so a
        // second matching element is ignored.
        Element element=parent.select("terceros|InformacionFiscalTercero").first();
        if (element!=null){
            this.setFiscalInfo(new ThirdPartyFiscalInfo().parse(element));
        }
        element=parent.select("terceros|CuentaPredial").first();
        if (element!=null){
            this.setPropertyAccount(new ThirdPartyPropertyAccount().parse(element));
        }
        element=parent.select("terceros|Impuestos").first();
        if (element!=null){
            this.setTaxes(new ThirdPartyTaxes().parse(element));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
