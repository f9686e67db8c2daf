/*
 * Reads and writes the cfdi:Receptor element of the 4.0 layout: RFC, name, fiscal address, foreign
 * residence and tax ID, tax regime and CFDI use. Fields live in this class, and the RFC, name and
 * regime getters override TaxBaseDetail so shared code reads these values. writeXml and parse pair
 * each field with the same attribute name.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.base.XmlReadable;

public class ReceptorCFDI40 extends TaxBaseDetail{

	String rfc;
	String nombre;
	String domicilioFiscal;
	String residenciaFiscal;
	String numRegIdTrib;
	String regimenFiscal;
	String usoCfdi;
	
	
	/**
	 * Overriding lets code that works through TaxBaseDetail get the receiver's own RFC, name and
	 * regime.
	 */
	@Override
	public String getRfc() {
		return rfc;
	}
	public void setRfc(String rfc) {
		this.rfc = rfc;
	}
	@Override
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	
	
	public String getDomicilioFiscal() {
		return domicilioFiscal;
	}
	public void setDomicilioFiscal(String domicilioFiscal) {
		this.domicilioFiscal = domicilioFiscal;
	}
	
	
	
	public String getResidenciaFiscal() {
		return residenciaFiscal;
	}
	public void setResidenciaFiscal(String residenciaFiscal) {
		this.residenciaFiscal = residenciaFiscal;
	}
	
	
	
	
	public String getNumRegIdTrib() {
		return numRegIdTrib;
	}
	public void setNumRegIdTrib(String numRegIdTrib) {
		this.numRegIdTrib = numRegIdTrib;
	}
	
	
	
	
	
	@Override
	public String getRegimenFiscal() {
		return regimenFiscal;
	}
	public void setRegimenFiscal(String regimenFiscal) {
		this.regimenFiscal = regimenFiscal;
	}
	
	
	
	
	public String getUsoCfdi() {
		return usoCfdi;
	}
	public void setUsoCfdi(String usoCfdi) {
		this.usoCfdi = usoCfdi;
	}
	
	
	
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ReceptorCFDI40");
		
		Element elem=parent.appendElement("cfdi:Receptor");
		
		// The fiscal address and regime are written as DomicilioFiscalReceptor and
		// RegimenFiscalReceptor, names that differ from the field names; ResidenciaFiscal and
		// NumRegIdTrib are the only optional attributes.
		this.writeRequiredAttr(elem, "Rfc", getRfc());
		this.writeRequiredAttr(elem, "Nombre",getNombre());
		this.writeRequiredAttr(elem, "DomicilioFiscalReceptor",getDomicilioFiscal());
		this.writeOptionalAttr(elem, "ResidenciaFiscal",getResidenciaFiscal());
		this.writeOptionalAttr(elem, "NumRegIdTrib",getNumRegIdTrib());
		this.writeRequiredAttr(elem, "RegimenFiscalReceptor", getRegimenFiscal());
		this.writeRequiredAttr(elem, "UsoCFDI", getUsoCfdi());
	}
	public ReceptorCFDI40 parse(Element parent) {
		
		
		// Five attributes are required and two are optional, matching the required/optional split
		// used in writeXml.
		setRfc(readRequiredAttr(parent,"Rfc"));
		setNombre(readRequiredAttr(parent,"Nombre"));
		setDomicilioFiscal(readRequiredAttr(parent,"DomicilioFiscalReceptor"));
		setResidenciaFiscal(readOptionalAttr(parent,"ResidenciaFiscal"));
		setNumRegIdTrib(readOptionalAttr(parent,"NumRegIdTrib"));
		setRegimenFiscal(readRequiredAttr(parent,"RegimenFiscalReceptor"));
		setUsoCfdi(readRequiredAttr(parent,"UsoCFDI"));
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}
	
}
