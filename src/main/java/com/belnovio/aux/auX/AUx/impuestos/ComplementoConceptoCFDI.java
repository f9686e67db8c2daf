/*
 * Wraps an optional educational-institution complement (iedu:instEducativas) inside a
 * cfdi:ComplementoConcepto element. writeXml emits nothing at all when that complement is absent.
 * parse accepts only version 1.0 of the block and hands it to SchoolComplement.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.school.SchoolComplement;

public class ComplementoConceptoCFDI  extends XmlNode{

	SchoolComplement instEducativas;

	public SchoolComplement getInstEducativas() {
		return instEducativas;
	}

	public void setInstEducativas(SchoolComplement instEducativas) {
		this.instEducativas = instEducativas;
	}
	
	
	
	
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ComplementoConceptoCFDI");
		
		// Returning before appendElement keeps an empty cfdi:ComplementoConcepto element out of
		// the output when there is nothing to put in it.
		if (getInstEducativas()==null )
			return;
		
		Element elem=parent.appendElement("cfdi:ComplementoConcepto");
		
		if (getInstEducativas()!=null)
			getInstEducativas().writeXml(elem);

	}
	public ComplementoConceptoCFDI parse(Element parent) {
		
		Element xChild;
		
		
		
		//Inst Educativa
		xChild=parent.select("iedu|instEducativas").first();
		if (xChild!=null) {
			// jsoup's attr returns an empty string for a missing attribute, so a block without a
			// version is rejected the same way as one with another version.
			if (!"1.0".equals(xChild.attr("version")))
				throw new RuntimeException("El complemento para escuelas version "+ xChild.attr("version") + " no es soportado");
			
			setInstEducativas(new SchoolComplement().parse(xChild));
		}
		
		
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}
	
}
