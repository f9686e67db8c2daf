/*
 * Models a cfdi:Impuestos summary: two optional totals plus optional lists of retentions and
 * transfers. parse reads the totals, then finds the first Retenciones and Traslados containers and
 * collects every item under each. Retencion items are read via fromElement and TrasladoCFDI40
 * items via parse. writeXml emits the totals, then a Retenciones container followed by a Traslados
 * container, each only when its list is non-null.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class ImpuestosCFDI40 extends XmlNode  {
	
	String totalImpuestosRetenidos;
	String totalImpuestosTrasladados;
	
	
	List<Retencion> retenciones;
	List<TrasladoCFDI40> traslados;
	
	
	public String getTotalImpuestosRetenidos() {
		return totalImpuestosRetenidos;
	}
	public void setTotalImpuestosRetenidos(String totalImpuestosRetenidos) {
		this.totalImpuestosRetenidos = totalImpuestosRetenidos;
	}
	public String getTotalImpuestosTrasladados() {
		return totalImpuestosTrasladados;
	}
	public void setTotalImpuestosTrasladados(String totalImpuestosTrasladados) {
		this.totalImpuestosTrasladados = totalImpuestosTrasladados;
	}
	
	
	
	
	
	public List<Retencion> getRetenciones() {
		return retenciones;
	}
	public void setRetenciones(List<Retencion> retenciones) {
		this.retenciones = retenciones;
	}
	public List<TrasladoCFDI40> getTraslados() {
		return traslados;
	}
	public void setTraslados(List<TrasladoCFDI40> traslados) {
		this.traslados = traslados;
	}
	
	
	
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ImpuestosCFDI40");
		
		Element elem=parent.appendElement("cfdi:Impuestos");
		
		this.writeOptionalAttr(elem, "TotalImpuestosRetenidos", getTotalImpuestosRetenidos());
		this.writeOptionalAttr(elem, "TotalImpuestosTrasladados", getTotalImpuestosTrasladados());
		
		// A null list writes no container, but an empty list writes an empty cfdi:Retenciones
		// element; parse yields an empty list when the container exists with no items.
		if (getRetenciones()!=null) {
			Element elemSub=elem.appendElement("cfdi:Retenciones");
			for (Retencion item : getRetenciones())
				item.writeXml(elemSub);
		}
		
		if (getTraslados()!=null) {
			Element elemSub=elem.appendElement("cfdi:Traslados");
			for (TrasladoCFDI40 item : getTraslados())
				item.writeXml(elemSub);
		}

	}
	public ImpuestosCFDI40 parse(Element parent) {
		
		Element xChild;
		Elements xComps;
		
		// trimToNull turns a missing attribute (empty string from jsoup) or a whitespace-only one
		// into null, so the total stays unset instead of holding a blank value.
		setTotalImpuestosRetenidos(StringUtils.trimToNull(parent.attr("TotalImpuestosRetenidos")));
		setTotalImpuestosTrasladados(StringUtils.trimToNull(parent.attr("TotalImpuestosTrasladados")));
		
		
		xChild=parent.select("cfdi|Retenciones").first();
		if (xChild!=null) {
			// The item selector runs inside the container found above, and xChild is then reused
			// as the loop variable, which is safe because xComps is already computed.
			xComps=xChild.select("cfdi|Retencion");
			setRetenciones(new ArrayList<Retencion>());
			for (int ind=0;ind<xComps.size();++ind) {
				xChild=xComps.get(ind);
				// Retencion is built through fromElement, unlike the other nodes in this file,
				// which use parse.
				getRetenciones().add(new Retencion().fromElement(xChild));
			}
		}
		
		
		xChild=parent.select("cfdi|Traslados").first();
		if (xChild!=null) {
			xComps=xChild.select("cfdi|Traslado");
			setTraslados(new ArrayList<TrasladoCFDI40>());
			for (int ind=0;ind<xComps.size();++ind) {
				xChild=xComps.get(ind);
				getTraslados().add(new TrasladoCFDI40().parse(xChild));
			}
		}

		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}
}
