/*
 * Reads and writes a cfdi:Receptor element that uses lowercase rfc and nombre attributes and an
 * optional nested cfdi:Domicilio. writeXml treats rfc as required and nombre as optional, and
 * writes the address only when present. parse mirrors this, building the address through
 * DomicilioCFDI.domicilio().
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

public class ReceptorCFDI extends PairNode{

	String rfc;
	String nombre;
	DomicilioCFDI domicilio;
	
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
	
	
	
	
	public DomicilioCFDI getDomicilio() {
		return domicilio;
	}
	public void setDomicilio(DomicilioCFDI domicilio) {
		this.domicilio = domicilio;
	}
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ReceptorCFDI");
		
		Element elem=parent.appendElement("cfdi:Receptor");
		
		this.writeRequiredAttr(elem, "rfc", getRfc());
		this.writeOptionalAttr(elem, "nombre",getNombre());
		if (getDomicilio()!=null)
			getDomicilio().writeXml(elem);
	}
	public ReceptorCFDI parse(Element parent) {
		// The rfc is taken as-is, so a missing attribute becomes an empty string rather than null,
		// while nombre is trimmed to null when blank.
		setRfc(parent.attr("rfc"));
		setNombre(StringUtils.trimToNull(parent.attr("nombre")));
		
		
		// Only the first cfdi:Domicilio found anywhere under the element is read; without one, the
		// address field keeps its current value.
		Element xChild=parent.select("cfdi|Domicilio").first();
		if (xChild!=null)
			setDomicilio(DomicilioCFDI.domicilio().parse(xChild));
		
		
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}

}
