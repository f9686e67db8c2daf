/*
 * Maps the nomina12 payroll complement between a Java object and a jsoup element tree, in both
 * directions. writeXml appends one nomina12:Nomina element to a given parent and writes its
 * attributes. It then has each child object (Emisor, Receptor, Percepciones, Deducciones, every
 * OtroPago and Incapacidad) append itself beneath that element. readFrom takes the reverse path:
 * it pulls the attributes and builds a fresh child object for each matching child element it
 * finds. The static constants hold the prefix, namespace URI and schema location tied to the
 * nomina12 names used here.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Root of the complement; unlike its children it extends VersionedElement, and its Version
 * attribute comes from the inherited getVersion().
 */
public class Nomina12 extends VersionedElement {

    /**
     * Representa la version del complemento nomina12
     */
    public static final String version3="1.2";

    /**
     * Representa el prefijo del namespace de nomina12
     */
    public static final String prefix = "nomina12";

    /**
     * Representa el URI del nombre de espacio de nomina12
     */
    public static final String namespaceUri = "http://www.sat.gob.mx/nomina12";

    /**
     * Representa el URI del schema de ubicación de nomina12
     */
    public static final String schemaLocation= "http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina12.xsd";

    /**
     * Attributes are held as the raw strings that go into or come out of the XML, so dates and
     * amounts are never parsed or checked in this class.
     */
    String _tipoNomina;
    String _fechaPago;
    String _fechaInicialPago;
    String _fechaFinalPago;
    String _numDiasPagados;
    String _totalPercepciones;
    String _totalDeducciones;
    String _totalOtrosPagos;
    /**
     * Single child nodes: writeXml skips a null one, and readFrom replaces one only when the
     * matching child element exists.
     */
    Emisor _emisor;
    ReceptorNomina12 _receptor;
    Percepciones _percepciones;
    Deducciones _deducciones;
    /**
     * A non-null list, even an empty one, makes writeXml emit its wrapper element, while null
     * omits the wrapper.
     */
    List<OtroPago> _otrosPagos;
    List<Incapacidad> _incapacidades;

    /**
     * Hands version3 ("1.2") to the VersionedElement constructor; readFrom never reads a Version
     * attribute, so parsing does not change it.
     */
    public Nomina12() {
        super(version3);
    }

    public String getTipoNomina() {
        return _tipoNomina;
    }

    public void setTipoNomina(String tipoNomina) {
        _tipoNomina = tipoNomina;
    }

    public String getFechaPago() {
        return _fechaPago;
    }

    public void setFechaPago(String fechaPago) {
        _fechaPago = fechaPago;
    }

    public String getFechaInicialPago() {
        return _fechaInicialPago;
    }

    public void setFechaInicialPago(String fechaInicialPago) {
        _fechaInicialPago = fechaInicialPago;
    }

    public String getFechaFinalPago() {
        return _fechaFinalPago;
    }

    public void setFechaFinalPago(String fechaFinalPago) {
        _fechaFinalPago = fechaFinalPago;
    }

    public String getNumDiasPagados() {
        return _numDiasPagados;
    }

    public void setNumDiasPagados(String numDiasPagados) {
        _numDiasPagados = numDiasPagados;
    }

    public String getTotalPercepciones() {
        return _totalPercepciones;
    }

    public void setTotalPercepciones(String totalPercepciones) {
        _totalPercepciones = totalPercepciones;
    }

    public String getTotalDeducciones() {
        return _totalDeducciones;
    }

    public void setTotalDeducciones(String totalDeducciones) {
        _totalDeducciones = totalDeducciones;
    }

    public String getTotalOtrosPagos() {
        return _totalOtrosPagos;
    }

    public void setTotalOtrosPagos(String totalOtrosPagos) {
        _totalOtrosPagos = totalOtrosPagos;
    }

    public Emisor getEmisor() {
        return _emisor;
    }

    public void setEmisor(Emisor emisor) {
        _emisor = emisor;
    }

    public ReceptorNomina12 getReceptor() {
        return _receptor;
    }

    public void setReceptor(ReceptorNomina12 receptor) {
        _receptor = receptor;
    }

    public Percepciones getPercepciones() {
        return _percepciones;
    }

    public void setPercepciones(Percepciones percepciones) {
        _percepciones = percepciones;
    }

    public Deducciones getDeducciones() {
        return _deducciones;
    }

    public void setDeducciones(Deducciones deducciones) {
        _deducciones = deducciones;
    }

    public List<OtroPago> getOtrosPagos() {
        return _otrosPagos;
    }

    public void setOtrosPagos(List<OtroPago> otrosPagos) {
        _otrosPagos = otrosPagos;
    }

    public List<Incapacidad> getIncapacidades() {
        return _incapacidades;
    }

    public void setIncapacidades(List<Incapacidad> incapacidades) {
        _incapacidades = incapacidades;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent fails here with a named RuntimeException before appendElement is reached.
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para Nomina12");
        // appendElement adds the node as the last child of parent, so calling writeXml twice on
        // one parent yields two Nomina elements.
        Element node = parent.appendElement("nomina12:Nomina");
        writeRequiredAttr(node, "Version",getVersion());
        writeOptionalAttr(node, "TipoNomina",getTipoNomina());
        writeRequiredAttr(node, "FechaPago",getFechaPago());
        writeRequiredAttr(node, "FechaInicialPago",getFechaInicialPago());
        writeRequiredAttr(node, "FechaFinalPago",getFechaFinalPago());
        writeOptionalAttr(node, "NumDiasPagados",getNumDiasPagados());
        writeOptionalAttr(node, "TotalPercepciones",getTotalPercepciones());
        writeOptionalAttr(node, "TotalDeducciones",getTotalDeducciones());
        writeOptionalAttr(node, "TotalOtrosPagos",getTotalOtrosPagos());
        // The order of these calls fixes the child sequence inside Nomina: Emisor, Receptor,
        // Percepciones, Deducciones, OtrosPagos, Incapacidades.
        if(getEmisor()!=null) getEmisor().writeXml(node);
        if(getReceptor()!=null) getReceptor().writeXml(node);
        if(getPercepciones()!=null) getPercepciones().writeXml(node);
        if(getDeducciones()!=null) getDeducciones().writeXml(node);
        // The wrapper is created before the loop, so an empty list still produces an empty
        // OtrosPagos element; each OtroPago appends itself inside the wrapper.
        if(getOtrosPagos()!=null){
            Element otrosPagos = node.appendElement("nomina12:OtrosPagos");
            for (OtroPago item : getOtrosPagos()) item.writeXml(otrosPagos);
        }
        if(getIncapacidades()!=null){
            Element incapacidades = node.appendElement("nomina12:Incapacidades");
            for (Incapacidad item : getIncapacidades()) item.writeXml(incapacidades);
        }
    }

    /**
     * Fills this object from a nomina12:Nomina element and returns this. Every attribute setter is
     * called, but child objects and lists are assigned only when their element is found, so a
     * reused instance keeps earlier children otherwise.
     */
    public Nomina12 readFrom(Element element) {
        setTipoNomina(readRequiredAttr(element, "TipoNomina"));
        setFechaPago(readRequiredAttr(element, "FechaPago"));
        setFechaInicialPago(readRequiredAttr(element, "FechaInicialPago"));
        setFechaFinalPago(readRequiredAttr(element, "FechaFinalPago"));
        setNumDiasPagados(readRequiredAttr(element, "NumDiasPagados"));
        setTotalPercepciones(readOptionalAttr(element, "TotalPercepciones"));
        setTotalDeducciones(readOptionalAttr(element, "TotalDeducciones"));
        setTotalOtrosPagos(readOptionalAttr(element, "TotalOtrosPagos"));
        // nomina12|Emisor is jsoup's namespace syntax for the tag nomina12:Emisor; select searches
        // the element and all its descendants, and first() returns null when nothing matches.
        Element emisor = element.select("nomina12|Emisor").first();
        if (emisor != null) setEmisor((new Emisor()).readFrom(emisor));
        Element receptor = element.select("nomina12|Receptor").first();
        if (receptor != null) setReceptor((new ReceptorNomina12()).readFrom(receptor));
        Element percepciones = element.select("nomina12|Percepciones").first();
        if (percepciones != null) setPercepciones((new Percepciones()).readFrom(percepciones));
        Element deducciones = element.select("nomina12|Deducciones").first();
        if (deducciones != null) setDeducciones((new Deducciones()).readFrom(deducciones));
        // A new ArrayList replaces any previous list, so entries never mix across reads; a wrapper
        // with no OtroPago children gives an empty list, which writeXml turns back into an empty
        // wrapper.
        Element otrosPagos = element.select("nomina12|OtrosPagos").first();
        if (otrosPagos != null) {
            setOtrosPagos(new ArrayList<>());
            Elements elements = otrosPagos.select("nomina12|OtroPago");
            for (int i = 0; i < elements.size(); i++) {
                Element item = elements.get(i);
                getOtrosPagos().add((new OtroPago()).readFrom(item));
            }
        }
        Element incapacidades = element.select("nomina12|Incapacidades").first();
        if (incapacidades != null) {
            setIncapacidades(new ArrayList<>());
            Elements elements = incapacidades.select("nomina12|Incapacidad");
            for (int i = 0; i < elements.size(); i++) {
                Element item = elements.get(i);
                getIncapacidades().add((new Incapacidad()).readFrom(item));
            }
        }
        return this;
    }

    /**
     * Meets the XmlReadable contract by delegating to readFrom.
     */
    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
