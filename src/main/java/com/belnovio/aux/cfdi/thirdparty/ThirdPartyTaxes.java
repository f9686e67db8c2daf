/*
 * Groups a third party's withheld and transferred taxes under terceros:Impuestos, inside
 * terceros:Retenciones and terceros:Traslados containers. writeXml appends a container whenever
 * its list is non-null and lets each item write itself into it. parse creates a list for each
 * container it finds and fills it from that container's items in document order.
 */
package com.belnovio.aux.cfdi.thirdparty;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ThirdPartyTaxes extends XmlNode {
    /**
     * Null means no Retenciones container; an empty list still produces an empty container on
     * write.
     */
    List<ThirdPartyWithholding > withholdings;
    List<ThirdPartyTransfer> transfers;

    public List<ThirdPartyWithholding> getWithholdings() {
        return withholdings;
    }

    public void setWithholdings(List<ThirdPartyWithholding> withholdings) {
        this.withholdings = withholdings;
    }

    public List<ThirdPartyTransfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<ThirdPartyTransfer> transfers) {
        this.transfers = transfers;
    }

    @Override
    public void writeXml(Element parent) {
        // The Impuestos wrapper is always appended, even when both lists are null.
        Element element=parent.appendElement("terceros:Impuestos");
        if (this.getWithholdings()!=null){
            Element subElement=element.appendElement("terceros:Retenciones");
            for (TaxNodeBase item:this.getWithholdings())
                item.writeXml(subElement);
        }
        if (this.getTransfers()!=null){
            Element subElement=element.appendElement("terceros:Traslados");
            for (TaxNode item:this.getTransfers())
                item.writeXml(subElement);
        }
    }

    public ThirdPartyTaxes parse(Element parent) {
        Element element=parent.select("terceros|Retenciones").first();
        if (element!=null){
            Elements elements=element.select("terceros|Retencion");
            // The list is created before the loop, so a container with no terceros:Retencion
            // children round-trips as an empty list and an empty container.
            this.setWithholdings(new ArrayList<>());
            for (int index=0;index<elements.size();index++){
                Element item = elements.get(index);
                this.getWithholdings().add(new ThirdPartyWithholding().parse(item));
            }
        }
        element=parent.select("terceros|Traslados").first();
        if (element!=null){
            // The search runs inside the Traslados container only, so transfer elements elsewhere
            // under Impuestos are not collected.
            Elements elements=element.select("terceros|Traslado");
            this.setTransfers(new ArrayList<>());
            for (int index=0;index<elements.size();index++){
                Element item = elements.get(index);
                this.getTransfers().add(new ThirdPartyTransfer().parse(item));
            }
        }
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
