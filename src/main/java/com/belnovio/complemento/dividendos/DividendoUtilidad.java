/*
 * Carries the eight attributes of a dividendos:DividOUtil element as plain strings and converts
 * them both ways with jsoup. writeXml appends the element under a given parent, and parse, reached
 * through readXml, reads the same attributes back into the fields. Four attributes go through the
 * required helpers and four through the optional ones. Values are never parsed as numbers here, so
 * amounts keep whatever text they had.
 */
package com.belnovio.complemento.dividendos;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 *  Nodo que representa el elemento Dividendo Utilidad. <br>
 */
public class DividendoUtilidad extends XmlNode
{
	/**
	 * Each field holds one attribute's raw text. The attribute names are fixed in writeXml and
	 * parse; for example, tipoDivOUtil maps to CveTipDivOUtil and retExtDivExt to
	 * MontRetExtDivExt.
	 */
	String tipoDivOUtil;
	String isrAcreditadoMexico;
	String isrAcreditadoExtranjero;
	String retExtDivExt;
	String tipoSocioDistribuyente;
	String isrAcreditadoNacional;
	String divAcumNacional;
	String divAcumExtranjero;


	public String getTipoDivOUtil()
	{
		return tipoDivOUtil;
	}

	public void setTipoDivOUtil(String tipoDivOUtil)
	{
		this.tipoDivOUtil = tipoDivOUtil;
	}

	public String getIsrAcreditadoMexico()
	{
		return isrAcreditadoMexico;
	}

	public void setIsrAcreditadoMexico(String isrAcreditadoMexico)
	{
		this.isrAcreditadoMexico = isrAcreditadoMexico;
	}

	public String getIsrAcreditadoExtranjero()
	{
		return isrAcreditadoExtranjero;
	}

	public void setIsrAcreditadoExtranjero(String isrAcreditadoExtranjero)
	{
		this.isrAcreditadoExtranjero = isrAcreditadoExtranjero;
	}

	public String getRetExtDivExt()
	{
		return retExtDivExt;
	}

	public void setRetExtDivExt(String retExtDivExt)
	{
		this.retExtDivExt = retExtDivExt;
	}

	public String getTipoSocioDistribuyente()
	{
		return tipoSocioDistribuyente;
	}

	public void setTipoSocioDistribuyente(String tipoSocioDistribuyente)
	{
		this.tipoSocioDistribuyente = tipoSocioDistribuyente;
	}

	public String getIsrAcreditadoNacional()
	{
		return isrAcreditadoNacional;
	}

	public void setIsrAcreditadoNacional(String isrAcreditadoNacional)
	{
		this.isrAcreditadoNacional = isrAcreditadoNacional;
	}

	public String getDivAcumNacional()
	{
		return divAcumNacional;
	}

	public void setDivAcumNacional(String divAcumNacional)
	{
		this.divAcumNacional = divAcumNacional;
	}

	public String getDivAcumExtranjero()
	{
		return divAcumExtranjero;
	}

	public void setDivAcumExtranjero(String divAcumExtranjero)
	{
		this.divAcumExtranjero = divAcumExtranjero;
	}


	/**
	 * Genera el XML DividendoUtilidad.
	 *
	 * @param parent El parent del nodo DvidendosRET10.
	 */
	@Override
	public void writeXml(Element parent) {
		// A null parent throws before any element is appended.
		if (parent == null)
			throw new RuntimeException("Elemento parent es nulo para DividendoUtilidadRET10");
		Element self = parent.appendElement("dividendos:DividOUtil");
		// Attributes are written in this order. CveTipDivOUtil, MontISRAcredRetMexico,
		// MontISRAcredRetExtranjero and TipoSocDistrDiv use writeRequiredAttr, and the other four
		// use writeOptionalAttr.
		writeRequiredAttr(self, "CveTipDivOUtil", getTipoDivOUtil());
		writeRequiredAttr(self, "MontISRAcredRetMexico", getIsrAcreditadoMexico());
		writeRequiredAttr(self, "MontISRAcredRetExtranjero", getIsrAcreditadoExtranjero());
		writeOptionalAttr(self, "MontRetExtDivExt", getRetExtDivExt());
		writeRequiredAttr(self, "TipoSocDistrDiv", getTipoSocioDistribuyente());
		writeOptionalAttr(self, "MontISRAcredNal", getIsrAcreditadoNacional());
		writeOptionalAttr(self, "MontDivAcumNal", getDivAcumNacional());
		writeOptionalAttr(self, "MontDivAcumExt", getDivAcumExtranjero());
	}

	public DividendoUtilidad parse(Element elem) {

		// Every field is assigned on each call, optional ones included, so parsing into a reused
		// instance replaces all eight values instead of merging them with old ones.
		setTipoDivOUtil(readRequiredAttr(elem, "CveTipDivOUtil"));
		setIsrAcreditadoMexico(readRequiredAttr(elem,"MontISRAcredRetMexico"));
		setIsrAcreditadoExtranjero(readRequiredAttr(elem,"MontISRAcredRetExtranjero"));
		setRetExtDivExt(readOptionalAttr(elem,"MontRetExtDivExt"));
		setTipoSocioDistribuyente(readRequiredAttr(elem,"TipoSocDistrDiv"));
		setIsrAcreditadoNacional(readOptionalAttr(elem,"MontISRAcredNal"));
		setDivAcumNacional(readOptionalAttr(elem,"MontDivAcumNal"));
		setDivAcumExtranjero(readOptionalAttr(elem,"MontDivAcumExt"));

		// Returns this so Dividendos.parse can build and store the node in one expression.
		return this;
	}

	@Override
	public XmlReadable readXml(Element element) {
		return parse(element);
	}
}
