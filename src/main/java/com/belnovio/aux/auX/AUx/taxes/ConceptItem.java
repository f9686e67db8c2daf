/*
 * Maps one invoice line, the cfdi:Concepto element, between a TaxBase-derived object and jsoup.
 * writeXml sets the attributes in a fixed order from inherited getters and then appends children.
 * These are the taxes, one cfdi:InformacionAduanera per customs number, cfdi:CuentaPredial when
 * getFactor is set, and the concept complement. parse reads the same attributes back through the
 * inherited setters and rebuilds each child, passing taxes to TaxesCfdi and the complement to
 * ConceptComplement. Values stay as strings throughout; nothing here computes or checks amounts.
 */
package com.belnovio.aux.auX.AUx.taxes;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.auX.AUx.taxbase.TaxBase;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ConceptItem  extends TaxBase {
    TaxesCfdi taxes;
    /**
     * Null when the concept has no customs entries; parse creates the list only when at least one
     * entry exists.
     */
    List<String> customsNumbers;
    ConceptComplement complement;

    public TaxesCfdi getTaxes() {
        return taxes;
    }
    public void setTaxes(TaxesCfdi taxes) {
        this.taxes = taxes;
    }
    public ConceptComplement getComplement() {
        return complement;
    }
    public void setComplement(ConceptComplement complement) {
        this.complement = complement;
    }
    public List<String> getCustomsNumbers() {
        return customsNumbers;
    }
    public void setCustomsNumbers(List<String> customsNumbers) {
        this.customsNumbers = customsNumbers;
    }
    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para ConceptoCFDI33");
        }
        // Child elements follow the fixed order taxes, customs numbers, property account,
        // complement.
        Element concepto = parent.appendElement("cfdi:Concepto");
        // The inherited base, rate, amount and factor slots carry ClaveProdServ, ClaveUnidad,
        // Descuento and the CuentaPredial number. parse uses the same mapping, so a change here
        // must be mirrored there.
        this.writeRequiredAttr(concepto,"ClaveProdServ",this.getBase());
        this.writeOptionalAttr(concepto,"NoIdentificacion",this.getNoIdentificacion());
        this.writeRequiredAttr(concepto,"Cantidad",this.getCantidad());
        this.writeRequiredAttr(concepto,"ClaveUnidad",this.getRate());
        this.writeOptionalAttr(concepto,"Unidad",this.getUnidad());
        this.writeRequiredAttr(concepto,"Descripcion",this.getDescripcion());
        this.writeRequiredAttr(concepto,"ValorUnitario",this.getValorUnitario());
        this.writeRequiredAttr(concepto,"Importe",this.getImporte());
        this.writeOptionalAttr(concepto,"Descuento",this.getAmount());
        if (this.getTaxes()!=null){
            this.getTaxes().writeXml(concepto);
        }
        if (this.getCustomsNumbers()!=null){
            for (String item:this.getCustomsNumbers()){
                // Each string becomes its own element, so a list of two numbers yields two sibling
                // cfdi:InformacionAduanera elements in list order.
                Element element=concepto.appendElement("cfdi:InformacionAduanera");
                this.writeRequiredAttr(element,"NumeroPedimento",item);
            }
        }
        if (this.getFactor()!=null){
            Element numero= concepto.appendElement("cfdi:CuentaPredial");
            this.writeRequiredAttr(numero,"Numero",this.getFactor());
        }
        if (this.getComplement()!=null){
            this.getComplement().writeXml(concepto);
        }
    }
    public ConceptItem parse(Element parent) {
        this.setBase(this.readRequiredAttr(parent,"ClaveProdServ"));
        this.setNoIdentificacion(this.readOptionalAttr(parent,"NoIdentificacion"));
        this.setCantidad(this.readRequiredAttr(parent,"Cantidad"));
        this.setRate(this.readRequiredAttr(parent,"ClaveUnidad"));
        this.setUnidad(this.readOptionalAttr(parent,"Unidad"));
        this.setDescripcion(this.readRequiredAttr(parent,"Descripcion"));
        this.setValorUnitario(this.readRequiredAttr(parent,"ValorUnitario"));
        this.setImporte(this.readRequiredAttr(parent,"Importe"));
        this.setAmount(this.readOptionalAttr(parent,"Descuento"));
        // select searches all descendants and first() takes the earliest match in document order;
        // null means the concept has no taxes.
        Element child = parent.select("cfdi|Impuestos").first();
        if (child!=null){
            this.setTaxes(new TaxesCfdi().parseXml(child));
        }
        child = parent.select("cfdi|CuentaPredial").first();
        if (child!=null){
            this.setFactor(this.readRequiredAttr(child,"Numero"));
        }
        // The leading > limits the match to direct children of this concept. The other lookups
        // here search all descendants.
        Elements elements = parent.select("> cfdi|InformacionAduanera");
        // With no matches the field keeps its previous value, null on a fresh instance, and does
        // not become an empty list.
        if (elements.size()>0){
            this.setCustomsNumbers(new ArrayList<>());
            for (int index=0;index<elements.size();index++){
                Element item = elements.get(index);
                this.getCustomsNumbers().add(this.readRequiredAttr(item,"NumeroPedimento"));
            }
        }
        child = parent.select("cfdi|ComplementoConcepto").first();
        if (child!=null){
            // ConceptComplement.parse throws on an unsupported complement version, which aborts
            // parsing of the whole concept.
            this.setComplement(new ConceptComplement().parse(child));
            // a complement without any supported child is not kept
            if (this.getComplement().getSchoolComplement()==null && this.getComplement().getThirdPartyComplement()==null){
                this.setComplement(null);
            }
        }
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
