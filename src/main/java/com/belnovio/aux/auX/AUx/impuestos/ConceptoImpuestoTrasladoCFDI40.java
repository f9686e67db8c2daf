/*
 * Reads and writes one concept-level cfdi:Traslado tax transfer. Base and TipoFactor live in this
 * class, while Impuesto, the rate and Importe come from TaxNode. Base, Impuesto and TipoFactor are
 * required; TasaOCuota and Importe are optional in both directions.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

public class ConceptoImpuestoTrasladoCFDI40 extends TaxNode{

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
			throw new RuntimeException("Elemento parent es nulo para ConceptoImpuestoTrasladoCFDI40");
		
		Element elem=parent.appendElement("cfdi:Traslado");
		
		// Attribute order here is the order they appear on the emitted element; the TasaOCuota
		// value is taken from the inherited tasa field.
		this.writeRequiredAttr(elem, "Base", getBase());
		this.writeRequiredAttr(elem, "Impuesto",getImpuesto());
		this.writeRequiredAttr(elem, "TipoFactor",getTipoFactor());
		this.writeOptionalAttr(elem, "TasaOCuota",getTasa());
		this.writeOptionalAttr(elem, "Importe",getImporte());
	}
	public ConceptoImpuestoTrasladoCFDI40 parse(Element parent) {
		
		// TasaOCuota and Importe are read as optional, so a transfer that only records a base, tax
		// and factor type still parses.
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
