/*
 * Models the dividendos complement as a versioned element with at most one DividOUtil child and at
 * most one Remanente child. writeXml emits dividendos:Dividendos with its Version attribute and
 * then each child that is set. parse finds the children and delegates to their own parse methods.
 */
package com.belnovio.complemento.dividendos;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Complemento de dividendos o utilidades distribuidos. <br>
 */
public class Dividendos extends VersionedElement
{
	/**
	 * VERSION is passed to the superclass constructor and comes back through getVersion() as the
	 * Version attribute on write.
	 */
	public final static String VERSION = "1.0";
	public final static String NOMBRE = "dividendos";
	public final static String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/dividendos";
	public final static String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/1/dividendos/dividendos.xsd";

	DividendoUtilidad dividendoUtilidad;
	Remanente remanente;

	public Dividendos()
	{
		super(VERSION);
	}

	public DividendoUtilidad getDividendoUtilidad()
	{
		return dividendoUtilidad;
	}

	public void setDividendoUtilidad(DividendoUtilidad dividendoUtilidad)
	{
		this.dividendoUtilidad = dividendoUtilidad;
	}

	public Remanente getRemanente()
	{
		return remanente;
	}

	public void setRemanente(Remanente remanente)
	{
		this.remanente = remanente;
	}


	@Override
	public void writeXml(Element parent)
	{
		if (parent == null)
			throw new RuntimeException("Elemento parent es nulo para DividendosRET10");
		// Children follow the Version attribute in the order DividOUtil, then Remanente.
		Element self = parent.appendElement("dividendos:Dividendos");
		writeRequiredAttr(self, "Version", getVersion());

		if (this.getDividendoUtilidad() != null)
			getDividendoUtilidad().writeXml(self);

		if (this.getRemanente() != null)
			getRemanente().writeXml(self);
	}

	public Dividendos parse(Element elem) {
		// select scans the whole subtree, so only the first DividOUtil and the first Remanente are
		// kept. A missing child leaves its field unchanged.
		Element dividOutilElement = elem.select("dividendos|DividOUtil").first();
		if(dividOutilElement != null) {
			this.setDividendoUtilidad(new DividendoUtilidad().parse(dividOutilElement));
		}
		Element remanenteElement = elem.select("dividendos|Remanente").first();
		if(remanenteElement != null) {
			this.setRemanente(new Remanente().parse(remanenteElement));
		}
		return this;
	}

	@Override
	public XmlReadable readXml(Element element) {
		return parse(element);
	}
}
