/*
 * Holds the four attributes of a cfdi:ACuentaTerceros block: RFC, name, tax regime and fiscal
 * address of the third party a concept is billed on behalf of. writeXml and parse map the same
 * four fields to the same attribute names. Every attribute is handled as required in both
 * directions.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class ConceptoCuentaTerceroCFDI40 extends XmlNode{

	String rfc;
	String nombre;
	String regimenFiscal;
	String domicilioFiscal;
	
	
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
	public String getRegimenFiscal() {
		return regimenFiscal;
	}
	public void setRegimenFiscal(String regimenFiscal) {
		this.regimenFiscal = regimenFiscal;
	}
	
	
	
	
	public String getDomicilioFiscal() {
		return domicilioFiscal;
	}
	public void setDomicilioFiscal(String domicilioFiscal) {
		this.domicilioFiscal = domicilioFiscal;
	}
	
	
	
	
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ConceptoCuentaTerceroCFDI40");
		
		Element elem=parent.appendElement("cfdi:ACuentaTerceros");
		
		// The attribute names carry an ACuentaTerceros suffix, while the Java fields do not; parse
		// uses the same suffixed names.
		this.writeRequiredAttr(elem, "RfcACuentaTerceros", getRfc());
		this.writeRequiredAttr(elem, "NombreACuentaTerceros",getNombre());
		this.writeRequiredAttr(elem, "RegimenFiscalACuentaTerceros",getRegimenFiscal());
		this.writeRequiredAttr(elem, "DomicilioFiscalACuentaTerceros",getDomicilioFiscal());
	}
	public ConceptoCuentaTerceroCFDI40 parse(Element parent) {
		
		// All four reads go through readRequiredAttr, so the block is read only when every
		// attribute is present.
		setRfc(readRequiredAttr(parent,"RfcACuentaTerceros"));
		setNombre(readRequiredAttr(parent,"NombreACuentaTerceros"));
		setRegimenFiscal(readRequiredAttr(parent,"RegimenFiscalACuentaTerceros"));
		setDomicilioFiscal(readRequiredAttr(parent,"DomicilioFiscalACuentaTerceros"));
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	};
	
}
