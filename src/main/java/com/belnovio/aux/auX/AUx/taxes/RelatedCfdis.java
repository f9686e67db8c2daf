/*
 * Models a set of related invoices, one relation type shared by any number of UUIDs. It is written
 * as a cfdi:CfdiRelacionados element with one cfdi:CfdiRelacionado child per UUID. writeXml emits
 * the children in list order, and parse rebuilds the list from the children it finds.
 */
package com.belnovio.aux.auX.AUx.taxes;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RelatedCfdis extends XmlNode {
    String relationType;
    List<String> uuids;
    public String getRelationType() {
        return relationType;
    }
    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }
    public List<String> getUuids() {
        return uuids;
    }
    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para CfdiRelacionadosCFDI");
        }
        Element rel = parent.appendElement("cfdi:CfdiRelacionados");
        this.writeRequiredAttr(rel,"TipoRelacion",this.getRelationType());
        // uuids must be non-null here, since a for-each over a null list throws
        // NullPointerException. An empty list yields the wrapper with only TipoRelacion.
        for (String item:this.getUuids()){
            Element uuid = rel.appendElement("cfdi:CfdiRelacionado");
            this.writeRequiredAttr(uuid,"UUID",item);
        }
    }
    public RelatedCfdis parse(Element parent)  {
        this.setRelationType(this.readRequiredAttr(parent,"TipoRelacion"));
        // The list is replaced on every parse, so parsing into a reused instance does not pile up
        // UUIDs from an earlier call.
        this.setUuids(new ArrayList<>());
        Elements elements = parent.select("cfdi|CfdiRelacionado");
        for (int index=0;index<elements.size();index++){
            Element element = elements.get(index);
            this.getUuids().add(this.readRequiredAttr(element,"UUID"));
        }
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
