/*
 * Reads and writes one cfdi:Concepto line item with its attributes and optional child blocks.
 * Several attributes are kept in fields inherited from TaxBase under other names: ClaveProdServ in
 * base, ClaveUnidad in rate, Descuento in amount and the CuentaPredial Numero in factor. parse and
 * writeXml use the same attribute-to-field pairs, so a parsed concept writes back with the same
 * values. Child blocks (taxes, third-party account, customs numbers, property account, concept
 * complement) are written only when set, in a fixed order after the attributes.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.auX.AUx.taxbase.TaxBase;
import com.belnovio.aux.base.XmlReadable;

public class ConceptoCFDI40 extends TaxBase{

	String objetoImp;
	ConceptoImpuestosCfdi40 impuestos;
	ConceptoCuentaTerceroCFDI40 cuentaTerceros;
	List<String> informacionAduanera;
	
	ComplementoConceptoCFDI complementoConcepto; //solo si es requerido

	
	public String getObjetoImp() {
		return objetoImp;
	}
	public void setObjetoImp(String objetoImp) {
		this.objetoImp = objetoImp;
	}
	
	
	public ConceptoImpuestosCfdi40 getImpuestos() {
		return impuestos;
	}
	public void setImpuestos(ConceptoImpuestosCfdi40 impuestos) {
		this.impuestos = impuestos;
	}
	
	
	
	public ConceptoCuentaTerceroCFDI40 getCuentaTerceros() {
		return cuentaTerceros;
	}
	public void setCuentaTerceros(ConceptoCuentaTerceroCFDI40 cuentaTerceros) {
		this.cuentaTerceros = cuentaTerceros;
	}
	
	
	
	public List<String> getInformacionAduanera() {
		return informacionAduanera;
	}
	
	
	public void setInformacionAduanera(List<String> informacionAduanera) {
		this.informacionAduanera = informacionAduanera;
	}
	
	
	public ComplementoConceptoCFDI getComplementoConcepto() {
		return complementoConcepto;
	}
	public void setComplementoConcepto(ComplementoConceptoCFDI complementoConcepto) {
		this.complementoConcepto = complementoConcepto;
	}
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ConceptoCFDI40");
		
		Element elem=parent.appendElement("cfdi:Concepto");
		
		// Each attribute is paired with the same getter and setter here and in parse; changing one
		// side alone breaks the round trip, for example ClaveProdServ read into base but written
		// from another field.
		this.writeRequiredAttr(elem, "ClaveProdServ", getBase());
		this.writeOptionalAttr(elem, "NoIdentificacion", getNoIdentificacion());
		this.writeRequiredAttr(elem, "Cantidad", getCantidad());
		this.writeRequiredAttr(elem, "ClaveUnidad", getRate());
		this.writeOptionalAttr(elem, "Unidad", getUnidad());
		this.writeRequiredAttr(elem, "Descripcion", getDescripcion());
		this.writeRequiredAttr(elem, "ValorUnitario", getValorUnitario());
		this.writeRequiredAttr(elem, "Importe", getImporte());
		this.writeOptionalAttr(elem, "Descuento", getAmount());
		this.writeRequiredAttr(elem, "ObjetoImp", getObjetoImp());
		
		
		if (getImpuestos()!=null)
			getImpuestos().writeXml(elem);
		
		if (getCuentaTerceros()!=null)
			getCuentaTerceros().writeXml(elem);
		
		// The list is null when the source had no customs entries. Both null and an empty list
		// write no InformacionAduanera elements, and each string becomes the NumeroPedimento of
		// its own element.
		if (getInformacionAduanera()!=null) {
			for (String item : getInformacionAduanera()) {
				this.writeRequiredAttr(elem.appendElement("cfdi:InformacionAduanera"), "NumeroPedimento", item);
			}
		}

		// A non-null factor is what signals that a property account exists; parse sets it only
		// when a CuentaPredial child is found.
		if (getFactor()!=null) {
			this.writeRequiredAttr(elem.appendElement("cfdi:CuentaPredial"), "Numero", getFactor());
		}

		
		//Complemento concepto requerido (solo si existe)
		if (getComplementoConcepto()!=null)
			getComplementoConcepto().writeXml(elem);

	}
	public ConceptoCFDI40 parse(Element parent) {
		
		Element xChild;
		Elements xComps;
		
		setBase(readRequiredAttr(parent,"ClaveProdServ"));
		setNoIdentificacion(readOptionalAttr(parent,"NoIdentificacion"));
		setCantidad(readRequiredAttr(parent,"Cantidad"));
		setRate(readRequiredAttr(parent,"ClaveUnidad"));
		setUnidad(readOptionalAttr(parent,"Unidad"));
		setDescripcion(readRequiredAttr(parent,"Descripcion"));
		setValorUnitario(readRequiredAttr(parent,"ValorUnitario"));
		setImporte(readRequiredAttr(parent,"Importe"));
		setAmount(readOptionalAttr(parent,"Descuento"));
		setObjetoImp(readRequiredAttr(parent,"ObjetoImp"));
		
		// jsoup select searches all descendants, and first() takes the earliest match in document
		// order; when nothing matches, the field keeps its current value.
		xChild=parent.select("cfdi|Impuestos").first();
		if (xChild!=null)
			setImpuestos(new ConceptoImpuestosCfdi40().parse(xChild));
		
		
		xChild=parent.select("cfdi|ACuentaTerceros").first();
		if (xChild!=null)
			setCuentaTerceros(new ConceptoCuentaTerceroCFDI40().parse(xChild));
		
		
		xChild=parent.select("cfdi|CuentaPredial").first();
		if (xChild!=null) {
			setFactor(readRequiredAttr(xChild, "Numero"));
		}
		
		// The leading child combinator limits the match to direct children of this concept, so
		// InformacionAduanera elements nested deeper are not collected here.
		xComps=parent.select("> cfdi|InformacionAduanera");
		if (xComps.size()>0) {
			setInformacionAduanera(new ArrayList<String>());
			for (int ind=0;ind<xComps.size();++ind) {
				xChild=xComps.get(ind);
				getInformacionAduanera().add(readRequiredAttr(xChild,"NumeroPedimento"));
			}
		}
		
		
		
		
		//Complemento Concepto CFDI (solo si existe)
		xChild=parent.select("cfdi|ComplementoConcepto").first();
		// ComplementoConceptoCFDI.parse fills only the school complement, so a block without a
		// supported iedu element ends up null, and writeXml will not emit it.
		if (xChild!=null) {
			setComplementoConcepto(new ComplementoConceptoCFDI().parse(xChild));
			if (getComplementoConcepto().getInstEducativas()==null)
				setComplementoConcepto(null); //null si no pudo leer los bloques
		}
		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}
	
}
