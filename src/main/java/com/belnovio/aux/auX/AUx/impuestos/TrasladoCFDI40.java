/*
 * Reads and writes one cfdi:Traslado tax transfer inside the Traslados list of ImpuestosCFDI40.
 * Base and TipoFactor are local fields, and Impuesto, tasa and Importe are inherited from TaxNode.
 * Base, Impuesto and TipoFactor are required, and TasaOCuota and Importe are optional on both read
 * and write.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

public class TrasladoCFDI40 extends TaxNode{

	String base;
	String tipoFactor;
	
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = base;
	}
	public String getTipoFactor() {
		return tipoFactor;
	}
	public void setTipoFactor(String tipoFactor) {
		this.tipoFactor = tipoFactor;
	}
	
	
	
	
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para TrasladoCFDI40");
		
		Element elem=parent.appendElement("cfdi:Traslado");
		
		// The inherited tasa value is written under the TasaOCuota attribute name, and parse reads
		// it back from the same name.
		this.writeRequiredAttr(elem, "Base", getBase());
		this.writeRequiredAttr(elem, "Impuesto",getImpuesto());
		this.writeRequiredAttr(elem, "TipoFactor",getTipoFactor());
		this.writeOptionalAttr(elem, "TasaOCuota",getTasa());
		this.writeOptionalAttr(elem, "Importe",getImporte());
	}
	public TrasladoCFDI40 parse(Element parent) {
		
		
		// ImpuestosCFDI40 calls this once per cfdi:Traslado found in its Traslados container.
		setBase(readRequiredAttr(parent,"Base"));
		setImpuesto(readRequiredAttr(parent,"Impuesto"));
		setTipoFactor(readRequiredAttr(parent,"TipoFactor"));
		setTasa(readOptionalAttr(parent,"TasaOCuota"));
		setImporte(readOptionalAttr(parent,"Importe"));
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}

	
	
}
