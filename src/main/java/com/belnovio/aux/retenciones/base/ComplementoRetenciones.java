/*
 * Holds the optional child complements of a retention voucher's Complemento node and moves them
 * between jsoup elements and these fields. parse looks up each known child by prefix and tag under
 * the given element. It stores fully parsed objects for arrendamiento en fideicomiso, dividendos,
 * enajenación de acciones and plataformas tecnológicas, and bare instances for the rest. writeXml
 * goes the other way for those four complements only, appending a retenciones:Complemento element
 * that holds them, and skips the node entirely when all four are null. readXml is the XmlReadable
 * entry point and simply delegates to parse.
 */
package com.belnovio.aux.retenciones.base;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.retencionpago.arrendamientofideicomiso.ArrendamientoEnFideicomiso;
import com.belnovio.complemento.dividendos.Dividendos;
import com.belnovio.aux.retencionpago.enajenacionacciones.EnajenacionDeAcciones;
import com.belnovio.complemento.fideicomisonoempresarial.FideicomisoNoEmpresarial;
import com.belnovio.aux.retencionpago.intereses.Intereses;
import com.belnovio.complemento.intereseshipotecarios.InteresesHipotecarios;
import com.belnovio.aux.retencionpago.operacionesderivados.OperacionesDerivados;
import com.belnovio.complemento.pagosextranjeros.PagosExtranjeros;
import com.belnovio.cfdi.complemento.planesderetiro.PlanesRetiroConstants;
import com.belnovio.aux.retencionpago.planesderetiro.PlanesDeRetiro11;
import com.belnovio.aux.retencionpago.plataformastecnologicas.ServiciosPlataformasTecnologicas;
import com.belnovio.aux.retencionpago.premios.Premios;
import com.belnovio.cfdi.complemento.sectorfinanciero.SectorFinancieroConstants;

import org.jsoup.nodes.Element;

/**
 * Nodo Complemento de un comprobante de retenciones.
 */
public abstract class ComplementoRetenciones extends ComplementBase
{
    /**
     * Each field is one optional child complement, and null means parse did not find the element
     * or nothing was ever set. The fields are package-private, so classes in this package can also
     * change them without going through the setters.
     */
    ArrendamientoEnFideicomiso arrendamientoEnFideicomiso;
    Dividendos dividendos;
    EnajenacionDeAcciones enajenacionDeAcciones;
    FideicomisoNoEmpresarial fideicomisoNoEmpresarial;
    Intereses intereses;
    InteresesHipotecarios interesesHipotecarios;
    OperacionesDerivados operacionesDerivados;
    PagosExtranjeros pagosExtranjeros;
    /**
     * Unlike most neighbouring fields, this one and sectorFinanciero are typed as the constants
     * classes of their complements rather than as node classes with their own parse or write
     * logic.
     */
    PlanesRetiroConstants planesRetiro;
    PlanesDeRetiro11 planesRetiro11;
    Premios premios;
    SectorFinancieroConstants sectorFinanciero;
    ServiciosPlataformasTecnologicas plataformasTecnologicas;

    public ArrendamientoEnFideicomiso getArrendamientoEnFideicomiso() {
        return arrendamientoEnFideicomiso;
    }

    public void setArrendamientoEnFideicomiso(ArrendamientoEnFideicomiso arrendamientoEnFideicomiso) {
        this.arrendamientoEnFideicomiso = arrendamientoEnFideicomiso;
    }

    public Dividendos getDividendos() {
        return dividendos;
    }

    public void setDividendos(Dividendos dividendos) {
        this.dividendos = dividendos;
    }

    public EnajenacionDeAcciones getEnajenacionDeAcciones() {
        return enajenacionDeAcciones;
    }

    public void setEnajenacionDeAcciones(EnajenacionDeAcciones enajenacionDeAcciones) {
        this.enajenacionDeAcciones = enajenacionDeAcciones;
    }

    public FideicomisoNoEmpresarial getFideicomisoNoEmpresarial() {
        return fideicomisoNoEmpresarial;
    }

    public void setFideicomisoNoEmpresarial(FideicomisoNoEmpresarial fideicomisoNoEmpresarial) {
        this.fideicomisoNoEmpresarial = fideicomisoNoEmpresarial;
    }

    public Intereses getIntereses() {
        return intereses;
    }

    public void setIntereses(Intereses intereses) {
        this.intereses = intereses;
    }

    public InteresesHipotecarios getInteresesHipotecarios() {
        return interesesHipotecarios;
    }

    public void setInteresesHipotecarios(InteresesHipotecarios interesesHipotecarios) {
        this.interesesHipotecarios = interesesHipotecarios;
    }

    public OperacionesDerivados getOperacionesDerivados() {
        return operacionesDerivados;
    }

    public void setOperacionesDerivados(OperacionesDerivados operacionesDerivados) {
        this.operacionesDerivados = operacionesDerivados;
    }

    public PagosExtranjeros getPagosExtranjeros() {
        return pagosExtranjeros;
    }

    public void setPagosExtranjeros(PagosExtranjeros pagosExtranjeros) {
        this.pagosExtranjeros = pagosExtranjeros;
    }

    public PlanesRetiroConstants getPlanesRetiro() {
        return planesRetiro;
    }

    public void setPlanesRetiro(PlanesRetiroConstants planesRetiro) {
        this.planesRetiro = planesRetiro;
    }

    public PlanesDeRetiro11 getPlanesRetiro11() {
        return planesRetiro11;
    }

    public void setPlanesRetiro11(PlanesDeRetiro11 planesRetiro11) {
        this.planesRetiro11 = planesRetiro11;
    }

    public Premios getPremios() {
        return premios;
    }

    public void setPremios(Premios premios) {
        this.premios = premios;
    }

    public SectorFinancieroConstants getSectorFinanciero() {
        return sectorFinanciero;
    }

    public void setSectorFinanciero(SectorFinancieroConstants sectorFinanciero) {
        this.sectorFinanciero = sectorFinanciero;
    }

    public ServiciosPlataformasTecnologicas getPlataformasTecnologicas() {
        return plataformasTecnologicas;
    }

    public void setPlataformasTecnologicas(ServiciosPlataformasTecnologicas plataformasTecnologicas) {
        this.plataformasTecnologicas = plataformasTecnologicas;
    }

    /**
     * Escribe el XML necesario para representar el complemento de retenciones.
     *
     * @param parent El nodo padre.
     */
    @Override
    public void writeXml(Element parent) {
        // A null parent fails before anything is appended, so the caller never receives a
        // half-built node.
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para ComplementoRET10");
        }
        // Si no hay ningún complemento que escribir no se genera el nodo
        if (this.getDividendos() == null && this.getEnajenacionDeAcciones() == null
                && this.getPlataformasTecnologicas() == null
                && this.getArrendamientoEnFideicomiso() == null) {
            // Returning here means a complement holding only the other slots, such as intereses or
            // premios after parse, produces no Complemento element at all.
            return;
        }
        // The Complemento element is appended once, and the children that are set go into it in a
        // fixed order: dividendos, enajenación de acciones, plataformas tecnológicas, then
        // arrendamiento, each writing its own element under self.
        Element self = parent.appendElement("retenciones:Complemento");
        if (this.getDividendos() != null) {
            this.getDividendos().writeXml(self);
        }
        if (this.getEnajenacionDeAcciones() != null) {
            this.getEnajenacionDeAcciones().writeXml(self);
        }
        if (this.getPlataformasTecnologicas() != null) {
            this.getPlataformasTecnologicas().writeXml(self);
        }
        if (this.getArrendamientoEnFideicomiso() != null) {
            this.getArrendamientoEnFideicomiso().writeXml(self);
        }
    }

    /**
     * Fills this instance from elem and returns it. Setters run only for elements that are found,
     * so reusing an instance keeps earlier values for anything absent in the new input. A null
     * elem throws NullPointerException at the first select.
     */
    public ComplementoRetenciones parse(Element elem) {
        // jsoup's select searches elem and all its descendants, and first() returns the earliest
        // match in document order or null, so any further matches of the same selector are
        // ignored. The part before the bar is the namespace prefix and the part after it is the
        // tag name.
        Element arrendamientoEIElement = elem.select("arrendamientoenfideicomiso|Arrendamientoenfideicomiso").first();
        // For fideicomiso, intereses, hipotecarios, derivados, pagos a extranjeros, both planes de
        // retiro, premios and sector financiero only presence is recorded: an empty instance is
        // stored and the element's content is not read.
        if (arrendamientoEIElement != null) {
            // Arrendamiento and dividendos are built through their parse methods and enajenación
            // and plataformas through parseElement; all four keep the element's parsed content.
            this.setArrendamientoEnFideicomiso(new ArrendamientoEnFideicomiso().parse(arrendamientoEIElement));
        }

        Element dividendosElement = elem.select("dividendos|Dividendos").first();
        if (dividendosElement != null) {
            this.setDividendos(new Dividendos().parse(dividendosElement));
        }

        Element enajenacionDeAcciones = elem.select("enajenaciondeacciones|EnajenaciondeAcciones").first();
        if (enajenacionDeAcciones != null) {
            this.setEnajenacionDeAcciones(new EnajenacionDeAcciones().parseElement(enajenacionDeAcciones));
        }

        Element fideiNoEmpresarial = elem.select("fideicomisonoempresarial|Fideicomisonoempresarial").first();
        if (fideiNoEmpresarial != null) {
            this.setFideicomisoNoEmpresarial(new FideicomisoNoEmpresarial());
        }

        Element interesesElement = elem.select("intereses|Intereses").first();
        if (interesesElement != null) {
            this.setIntereses(new Intereses());
        }

        Element interesesHipotecariosElement = elem.select("intereseshipotecarios|Intereseshipotecarios").first();
        if (interesesHipotecariosElement != null) {
            this.setInteresesHipotecarios(new InteresesHipotecarios());
        }

        Element operacionesDerivadosElement = elem.select("operacionesconderivados|Operacionesconderivados").first();
        if (operacionesDerivadosElement != null) {
            this.setOperacionesDerivados(new OperacionesDerivados());
        }

        Element pagosextranjerosElement = elem.select("pagosaextranjeros|Pagosaextranjeros").first();
        if (pagosextranjerosElement != null) {
            this.setPagosExtranjeros(new PagosExtranjeros());
        }

        Element planesDeRetiroElement = elem.select("planesderetiro|Planesderetiro").first();
        if (planesDeRetiroElement != null) {
            this.setPlanesRetiro(new PlanesRetiroConstants());
        }


        // Both retirement-plan lookups use the tag Planesderetiro and differ only in prefix. An
        // element with prefix planesderetiro fills planesRetiro, while one with prefix
        // planesderetiro11 fills planesRetiro11.
        Element planesDeRetiroElement11 = elem.select("planesderetiro11|Planesderetiro").first();
        if (planesDeRetiroElement11 != null) {
            this.setPlanesRetiro11(new PlanesDeRetiro11());
        }
        Element premiosElement = elem.select("premios|Premios").first();
        if (premiosElement != null) {
            this.setPremios(new Premios());
        }

        Element sectorFinancieroElement = elem.select("sectorfinanciero|SectorFinanciero").first();
        if (sectorFinancieroElement != null) {
            this.setSectorFinanciero(new SectorFinancieroConstants());
        }

        // The prefix here is plataformasTecnologicas and the tag ServiciosPlataformasTecnologicas.
        // The element's content is parsed and kept, and it is one of the four children writeXml
        // can emit again.
        Element servicosPlataformasTecnologicasElement = elem.select("plataformasTecnologicas|ServiciosPlataformasTecnologicas").first();
        if (servicosPlataformasTecnologicasElement != null) {
            this.setPlataformasTecnologicas(new ServiciosPlataformasTecnologicas().parseElement(servicosPlataformasTecnologicasElement));
        }
        // Returning this lets readXml hand back the same instance, now populated.
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // The returned XmlReadable is this object itself, so callers can cast it back to its
        // concrete ComplementoRetenciones subclass.
        return parse(element);
    }
}
