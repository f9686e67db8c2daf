/*
 * Reads and writes a cfdi:Traslado tax transfer with lowercase impuesto, tasa and importe
 * attributes, all held in fields inherited from TaxNode. All three are written as required.
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

public class TrasladoCFDI extends TaxNode{

	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para TrasladoCFDI");
		
		Element elem=parent.appendElement("cfdi:Traslado");
		
		this.writeRequiredAttr(elem, "impuesto", getImpuesto());
		this.writeRequiredAttr(elem, "tasa",getTasa());
		this.writeRequiredAttr(elem, "importe",getImporte());
	}
	public TrasladoCFDI parse(Element parent) {
		
		
		// trimToEmpty maps a missing attribute to an empty string, so after parsing these fields
		// are never null, unlike the optional reads in the 4.0 transfer classes.
		setImpuesto(StringUtils.trimToEmpty(parent.attr("impuesto")));
		setTasa(StringUtils.trimToEmpty(parent.attr("tasa")));
		setImporte(StringUtils.trimToEmpty(parent.attr("importe")));
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}

}
