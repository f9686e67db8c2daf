/*
 * Maps a cfdi:CfdiRelacionados element to and from a jsoup element tree. The element carries one
 * TipoRelacion attribute and a list of child cfdi:CfdiRelacionado UUIDs. writeXml appends the
 * container and then one child per UUID in list order. parse reads the attribute and then every
 * matching descendant in document order. readXml delegates to parse so the node can be read
 * through the XmlReadable contract.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class CfdiRelacionadosCFDI extends XmlNode {

	String tipoRelacion;
	List<String> uuids;
	
	public String getTipoRelacion() {
		return tipoRelacion;
	}
	public void setTipoRelacion(String tipoRelacion) {
		this.tipoRelacion = tipoRelacion;
	}
	public List<String> getUuids() {
		return uuids;
	}
	public void setUuids(List<String> uuids) {
		this.uuids = uuids;
	}
	
	
	
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para CfdiRelacionadosCFDI");
		
		Element elem=parent.appendElement("cfdi:CfdiRelacionados");
		
		this.writeRequiredAttr(elem, "TipoRelacion", getTipoRelacion());
		
		// The UUID list must be non-null before writing; parse always leaves one set. An empty
		// list still writes the container with TipoRelacion and no children.
		for (String item : getUuids()) {
			this.writeRequiredAttr(elem.appendElement("cfdi:CfdiRelacionado"), "UUID", item);
		}
	}
	public CfdiRelacionadosCFDI parse(Element parent) {
		
		Element xChild;
		Elements xComps;
		
		setTipoRelacion(readRequiredAttr(parent, "TipoRelacion"));
		
		
		// A fresh list is set before the loop, so calling parse twice on one instance does not
		// append to the UUIDs from an earlier call.
		setUuids(new ArrayList<String>());
		
		xComps=parent.select("cfdi|CfdiRelacionado");
		
		for (int ind=0;ind<xComps.size();++ind) {
			xChild=xComps.get(ind);
			
			getUuids().add(readRequiredAttr(xChild,"UUID"));
		}

		return this;
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}
	
	
	
}
