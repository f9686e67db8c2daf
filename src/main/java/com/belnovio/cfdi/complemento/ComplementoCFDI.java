/*
 * Aggregates the supported complements of a CFDI under one cfdi:Complemento element: donations,
 * local taxes, payroll 1.1 and 1.2, fuel account statement and the digital stamp. parse looks for
 * each complement by namespaced tag and rejects versions it does not support by throwing
 * RuntimeException. Payroll complements are collected as lists, and each other complement is read
 * from the first match only. writeXml emits nothing when every complement is null, and otherwise
 * writes them in a fixed order with the stamp last.
 */
package com.belnovio.cfdi.complemento;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.aux.auX.AUx.Aux.fuelaccount.FuelAccountStatement;
import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.nomina.Nomina11;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital10;

public class ComplementoCFDI extends ComplementBase{
	/**
	 * Exposed through getTfd and getTimbre and set only through setTimbre, so the ComplementBase
	 * contract reaches the stamp without knowing its concrete type.
	 */
	TimbreFiscalDigital10 tfd;
	Donatarias donatarias;
	ImpuestosLocales impuestosLocales;
	List<Nomina11> nominas;
	List<Nomina12> nominas12;
	
	FuelAccountStatement estadoCuentaCombustible;

	
	
	public TimbreFiscalDigital10 getTfd() {
		return tfd;
	}
	/**
	 * The cast means only a TimbreFiscalDigital10 can be stored; any other VersionedComplement
	 * fails with ClassCastException.
	 */
	@Override
	public void setTimbre(VersionedComplement _t) {
		tfd=(TimbreFiscalDigital10)_t;
	}
	
	
	
	public Donatarias getDonatarias() {
		return donatarias;
	}
	public void setDonatarias(Donatarias donatarias) {
		this.donatarias = donatarias;
	}
	
	
	
	
	public ImpuestosLocales getImpuestosLocales() {
		return impuestosLocales;
	}
	public void setImpuestosLocales(ImpuestosLocales impuestosLocales) {
		this.impuestosLocales = impuestosLocales;
	}
	
	
	
	public List<Nomina11> getNominas() {
		return nominas;
	}
	public void setNominas(List<Nomina11> nominas) {
		this.nominas = nominas;
	}
	
	
	
	public List<Nomina12> getNominas12() {
		return nominas12;
	}
	public void setNominas12(List<Nomina12> nominas12) {
		this.nominas12 = nominas12;
	}
	
	
	
	public FuelAccountStatement getEstadoCuentaCombustible() {
		return estadoCuentaCombustible;
	}
	public void setEstadoCuentaCombustible(FuelAccountStatement estadoCuentaCombustible) {
		this.estadoCuentaCombustible = estadoCuentaCombustible;
	}
	@Override
	public void writeXml(Element parent) {
		if (parent==null)
			throw new RuntimeException("Elemento parent es nulo para ComplementoCFDI");
		
		// The check covers all six fields, so a new complement field must also be added here or it
		// will never be written when it is the only one set.
		if (getTfd()==null  
				&& getDonatarias()==null
				&& getNominas()==null 
				&& getNominas12()==null
				&& getImpuestosLocales()==null
				&& getEstadoCuentaCombustible()==null
				)
			return; //no hay complemento
		
		Element elem=parent.appendElement("cfdi:Complemento");
		if (getDonatarias()!=null)
			getDonatarias().writeXml(elem);
		if (getImpuestosLocales()!=null)
			getImpuestosLocales().writeXml(elem);
		
		if (getNominas()!=null)
			for (Nomina11 item : getNominas())
				item.writeXml(elem);

		if (getNominas12()!=null)
			for (Nomina12 item : getNominas12())
				item.writeXml(elem);
		
		if (getEstadoCuentaCombustible()!=null)
			getEstadoCuentaCombustible().writeXml(elem);

		
		// The stamp is written after every other complement regardless of the order in which parse
		// found them.
		if (getTfd()!=null)
			getTfd().writeXml(elem);
	}
	
	public ComplementoCFDI parse(Element parent) {
		
		Elements xComps;
		Element xChild;
		
		//Donatarias
		xChild=parent.select("donat|Donatarias").first();
		if (xChild!=null) {
			// jsoup returns an empty string for a missing attribute, so a complement without a
			// version is rejected just like one with an unsupported version.
			if (!"1.1".equals(xChild.attr("version")))
				throw new RuntimeException("El complemento para donatarias version "+ xChild.attr("version") + " no es soportado");
			
			setDonatarias(new Donatarias().readFrom(xChild));
		}
		
		
		//Impuestos Locales
		xChild=parent.select("implocal|ImpuestosLocales").first();
		if (xChild!=null) {
			if (!"1.0".equals(xChild.attr("version")))
				throw new RuntimeException("El complemento para impuestos locales version "+ xChild.attr("version") + " no es soportado");
			setImpuestosLocales(new ImpuestosLocales().loadFrom(xChild));				
		}
		
		
		//Nomina
		xComps=parent.select("nomina|Nomina");
		// The list stays null when no payroll element exists, which writeXml treats as nothing to
		// write; each found element is parsed into its own entry in document order.
		if (xComps.size()>0) {
			setNominas(new ArrayList<Nomina11>());
			
			for (int ind=0;ind<xComps.size();++ind) {
				xChild=xComps.get(ind);
				
				getNominas().add(new Nomina11().parse(xChild));
			}
			
		}
		
		//Nomina 1.2
		xComps=parent.select("nomina12|Nomina");
		if (xComps.size()>0) {
			setNominas12(new ArrayList<Nomina12>());
			
			for (int ind=0;ind<xComps.size();++ind) {
				xChild=xComps.get(ind);
				
				getNominas12().add(new Nomina12().readFrom(xChild));
			}
			
		}
		
		
		//Estado Cuenta Combustible
		xChild=parent.select("ecc12|EstadoDeCuentaCombustible").first();
		if (xChild!=null) {
			if (!"1.2".equals(xChild.attr("version")))
				throw new RuntimeException("El complemento para estado de cuenta de combustibles version "+ xChild.attr("version") + " no es soportado");
			setEstadoCuentaCombustible(new FuelAccountStatement().parse(xChild));
		}
		
		
		
		//Timbre 
		xChild=parent.select("tfd|TimbreFiscalDigital").first();
		if (xChild!=null) {
			if (!"1.0".equals(xChild.attr("version")))
				throw new RuntimeException("El complemento para TFD version "+ xChild.attr("version") + " no es soportado");
			setTimbre(new TimbreFiscalDigital10().parse(xChild));
		}
			
		
		return this;
	}
	/**
	 * Returns the same object as getTfd, or null when no stamp was parsed or set.
	 */
	@Override
	public VersionedComplement getTimbre() {
		return getTfd();
	}
	@Override
	public XmlReadable readXml(Element parent) {
		return parse(parent);
	}

}
