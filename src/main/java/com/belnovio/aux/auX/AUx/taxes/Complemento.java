/*
 * Maps the Complemento element of a document onto one field per supported complement, and writes
 * those fields back out. readFrom finds each complement by its prefixed tag and checks its Version
 * attribute. It then hands the element to that complement's own class to parse, and stores the
 * result through the setters. writeXml reads the same fields and appends each non-null complement
 * under a new cfdi:Complemento element, in a fixed order. getTimbre and setTimbre expose the
 * timbre field to code that only knows the base type. readFrom sets only the fields it finds, so
 * values already on the instance survive when their element is absent.
 */
package com.belnovio.aux.auX.AUx.taxes;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.CartaPorte;
import com.belnovio.aux.auX.AUx.Aux.comercioexterior11.ComercioExterior11;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.aux.auX.AUx.Aux.ine11.Ine11;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.LeyendasFiscales;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.pagos10.Pagos;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;

/**
 * Holds the supported complements. Each one is accepted only at the version checked in readFrom,
 * and an unsupported version aborts the whole read with an exception.
 */
public class Complemento extends ComplementBase {

    /**
     * Shares storage with the base-class getTimbre and setTimbre, so a timbre set through either
     * path is the one writeXml emits.
     */
    TimbreFiscalDigital11 timbreFiscalDigital;

    Donatarias donatarias;

    ImpuestosLocales impuestosLocales;

    /**
     * The only field here that is a list. null means none were read or set, and writeXml writes
     * the entries in list order.
     */
    List<Nomina12> nominas;

    Pagos pagos;

    ComercioExterior11 comercioExterior;

    Ine11 ine;

    LeyendasFiscales leyendasFiscales;

    CartaPorte cartaPorte;

    public TimbreFiscalDigital11 getTimbreFiscalDigital() {
        return timbreFiscalDigital;
    }

    @Override
    public void setTimbre(VersionedComplement tfd) {
        // The cast throws ClassCastException for any VersionedComplement that is not a
        // TimbreFiscalDigital11.
        timbreFiscalDigital=(TimbreFiscalDigital11)tfd;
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

    public List<Nomina12> getNominas() {
        return nominas;
    }

    public void setNominas(List<Nomina12> nominas) {
        this.nominas = nominas;
    }

    public Pagos getPagos() {
        return pagos;
    }

    public void setPagos(Pagos pagos) {
        this.pagos = pagos;
    }

    public ComercioExterior11 getComercioExterior() {
        return comercioExterior;
    }

    public void setComercioExterior(ComercioExterior11 comercioExterior) {
        this.comercioExterior = comercioExterior;
    }

    public Ine11 getIne() {
        return ine;
    }

    public void setIne(Ine11 ine) {
        this.ine = ine;
    }

    public LeyendasFiscales getLeyendasFiscales() {
        return leyendasFiscales;
    }

    public void setLeyendasFiscales(LeyendasFiscales leyendasFiscales) {
        this.leyendasFiscales = leyendasFiscales;
    }

    public CartaPorte getCartaPorte() {
        return cartaPorte;
    }

    public void setCartaPorte(CartaPorte cartaPorte) {
        this.cartaPorte = cartaPorte;
    }

    /**
     * readFrom uses this typed setter, so the cast in setTimbre is not involved when parsing.
     */
    public void setTimbreFiscalDigital(TimbreFiscalDigital11 timbreFiscalDigital) {
        this.timbreFiscalDigital=timbreFiscalDigital;
    }

    @Override
    public VersionedComplement getTimbre() {
        // Returns the same object as getTimbreFiscalDigital, typed as the base
        // VersionedComplement.
        return getTimbreFiscalDigital();
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails here, before the emptiness check, even when nothing would have been
        // written.
        if(parent==null)
            throw new RuntimeException("Elemento parent es nulo para ComplementoCFDI33");

        // No Complemento element is written when nothing is set. A non-null but empty nominas list
        // still passes this check and yields an empty Complemento element.
        if(getTimbreFiscalDigital()==null && getDonatarias()==null && getImpuestosLocales()==null &&
                getNominas()==null && getPagos()==null && getComercioExterior()==null && getIne()==null &&
                getLeyendasFiscales()==null && getCartaPorte()==null)
            return;

        // Comprobante.PREFIX makes this cfdi:Complemento. Each complement below is appended as a
        // child in the order of these checks, which fixes the output order regardless of input
        // order.
        Element complemento=parent.appendElement(Comprobante.PREFIX+":Complemento");

        if(getDonatarias()!=null){
            getDonatarias().writeXml(complemento);
        }

        if(getImpuestosLocales()!=null){
            getImpuestosLocales().writeXml(complemento);
        }

        if(getNominas()!=null){
            // Each entry appends its own sibling element, so a list filled by readFrom comes out
            // in the order it was read.
            for(Nomina12 nomina: getNominas()){
                nomina.writeXml(complemento);
            }
        }

        if(getPagos()!=null){
            getPagos().writeXml(complemento);
        }

        if(getComercioExterior()!=null){
            getComercioExterior().writeXml(complemento);
        }

        if(getIne()!=null){
            getIne().writeXml(complemento);
        }

        if(getLeyendasFiscales()!=null){
            getLeyendasFiscales().writeXml(complemento);
        }

        if(getCartaPorte()!=null)
            getCartaPorte().writeXml(complemento);

        // The timbre is always appended last, after every other complement, whatever its position
        // in the source document.
        if(getTimbreFiscalDigital()!=null)
            getTimbreFiscalDigital().writeXml(complemento);
    }

    /**
     * Selectors of the form prefix|Tag match the literal prefixed tag name, so complements written
     * with other prefixes are not found. Each selector searches all descendants, not only direct
     * children.
     */
    public Complemento readFrom(Element element){
        // For every complement except Nomina, only the first match is kept and further occurrences
        // are ignored.
        Element donatarias=element.select("donat|Donatarias").first();
        // Example: Version="1.0" stops the read with the message "...donatarias version 1.0 no es
        // soportado". Complements parsed before the failing one remain set on this instance.
        if(donatarias!=null){
            // A missing Version attribute also fails this check, since it never equals the
            // expected string.
            if(!"1.1".equals(donatarias.attr("Version"))){
                throw  new RuntimeException("El complemento para donatarias version "+donatarias.attr("Version")
                        +" no es soportado");
            }
            // Only the version is checked here. Parsing of the inner content is left to
            // Donatarias.readFrom.
            setDonatarias(new Donatarias().readFrom(donatarias));
        }

        Element implocal=element.select("implocal|ImpuestosLocales").first();
        if(implocal!=null){
            if(!"1.0".equals(implocal.attr("Version"))){
                throw  new RuntimeException("El complemento para impuestos locales version "+implocal.attr("Version")
                        +" no es soportado");
            }
            // ImpuestosLocales is filled through loadFrom rather than readFrom or parse, and its
            // result is stored as returned.
            setImpuestosLocales(new ImpuestosLocales().loadFrom(implocal));
        }

        // Nomina is the only complement read in multiples, and every match is kept in document
        // order. The list stays null when there are none, so writeXml skips it.
        Elements nominas=element.select("nomina12|Nomina");
        // With no match the setter is not called, so a list already on a reused instance is kept
        // rather than cleared.
        if(nominas.size()>0){
            // A fresh list replaces any earlier one before the matches are added, so results from
            // a previous read are not mixed in.
            this.setNominas(new ArrayList<>());
            for(int j=0;j<nominas.size();j++){
                Element nomina=nominas.get(j);
                // Nomina entries get no version check here, unlike every other complement in this
                // method.
                this.getNominas().add(new Nomina12().readFrom(nomina));
            }
        }

        Element pagos=element.select("pago10|Pagos").first();
        if(pagos!=null){
            if(!"1.0".equals(pagos.attr("Version"))){
                throw  new RuntimeException("El complemento para recepción de pagos version "+pagos.attr("Version")
                        +" no es soportado");
            }
            setPagos(new Pagos().parse(pagos));
        }

        Element ce11=element.select("cce11|ComercioExterior").first();
        if(ce11!=null){
            if(!"1.1".equals(ce11.attr("Version"))){
                throw  new RuntimeException("El complemento para comercio exterior version "+ce11.attr("Version")
                        +" no es soportado");
            }
            setComercioExterior(new ComercioExterior11().parse(ce11));
        }

        Element ine=element.select("ine|INE").first();
        if(ine!=null){
            if(!"1.1".equals(ine.attr("Version"))){
                throw  new RuntimeException("El complemento para el INE version "+ine.attr("Version")
                        +" no es soportado");
            }
            setIne(new Ine11().parse(ine));
        }

        Element lf=element.select("leyendasFisc|LeyendasFiscales").first();
        if(lf!=null){
            if(!"1.0".equals(lf.attr("Version"))){
                throw  new RuntimeException("El complemento para LeyendasFiscales version "+lf.attr("Version")
                        +" no es soportado");
            }
            setLeyendasFiscales(new LeyendasFiscales().parse(lf));
        }

        Element cartaporte=element.select("cartaporte20|CartaPorte").first();
        if(cartaporte!=null){
            if(!"2.0".equals(cartaporte.attr("Version"))){
                throw  new RuntimeException("El complemento para CartaPorte version "+cartaporte.attr("Version")
                        +" no es soportado");
            }
            setCartaPorte(new CartaPorte().readFrom(cartaporte));
        }

        // The timbre is checked and read last, so a version error in any earlier complement stops
        // the read before it is reached.
        Element tfd11=element.select("tfd|TimbreFiscalDigital").first();
        if(tfd11!=null){
            if(!"1.1".equals(tfd11.attr("Version"))){
                throw  new RuntimeException("El complemento para TFD version "+tfd11.attr("Version")
                        +" no es soportado");
            }
            setTimbreFiscalDigital(new TimbreFiscalDigital11().parse(tfd11));
        }
        // Returning this allows new Complemento().readFrom(element) to be passed straight to a
        // setter, as Comprobante does.
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Base-class entry point. It delegates to readFrom, so both paths give the same result and
        // the same exceptions.
        return readFrom(element);
    }
}
