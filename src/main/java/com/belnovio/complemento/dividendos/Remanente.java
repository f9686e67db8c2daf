/*
 * Wraps the single ProporcionRem attribute of a dividendos:Remanente element, writing it through
 * writeRequiredAttr and reading it back directly with jsoup.
 */
package com.belnovio.complemento.dividendos;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Nodo para elemento Remanente.
 */
public class Remanente extends XmlNode
{
	//Atributos
	String proporcion;

	public String getProporcion()
	{
		return proporcion;
	}

	public void setProporcion(String proporcion)
	{
		this.proporcion = proporcion;
	}

	@Override
	public void writeXml(Element parent)
	{
		if (parent == null)
			throw new RuntimeException("Elemento parent es nulo para RemanenteRET10");
		Element self = parent.appendElement("dividendos:Remanente");
		writeRequiredAttr(self, "ProporcionRem", getProporcion());
	}

	/**
	 * A missing or blank ProporcionRem is stored as null after trimToNull, and surrounding spaces
	 * are dropped; for example, " 0.5 " becomes "0.5".
	 */
	public Remanente parse(Element elem) {

		//Attr
		setProporcion(StringUtils.trimToNull(elem.attr("ProporcionRem"))); //Requerido

		return this;
	}

	@Override
	public XmlReadable readXml(Element element) {
		return parse(element);
	}
}
