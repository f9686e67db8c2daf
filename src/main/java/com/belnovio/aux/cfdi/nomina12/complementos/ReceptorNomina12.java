/*
 * Converts the nomina12 Receptor node to and from a jsoup element. writeXml appends one
 * nomina12:Receptor element to a parent and writes its attributes in a fixed order. It then lets
 * each Subcontratacion in the list append itself directly under that element. readFrom reads the
 * same attributes back and rebuilds the list from nomina12:SubContratacion children. Nomina12
 * calls both methods for its Receptor child.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Nodo Receptor para Nomina12
 */
public class ReceptorNomina12 extends XmlNode{
    /**
     * Every attribute is stored as a plain string exactly as it appears in the XML; no value is
     * parsed or checked here.
     */
    String _curp;
    String _numSeguridadSocial;
    String _fechaInicioRelLaboral;
    String _antiguedad;
    String _tipoContrato;
    /**
     * Held as text rather than a boolean, so any attribute value passes through unchanged in both
     * directions.
     */
    String _sindicalizado;
    String _tipoJornada;
    String _tipoRegimen;
    String _numEmpleado;
    String _departamento;
    String _puesto;
    String _riesgoPuesto;
    String _periodicidadPago;
    String _banco;
    String _cuentaBancaria;
    String _salarioBaseCotApor;
    String _salarioDiarioIntegrado;
    String _claveEntFed;
    /**
     * When this list is null or empty, writeXml writes no SubContratacion children; readFrom
     * assigns a list only when at least one such child exists.
     */
    List<Subcontratacion> _subcontratacion;

    public String getCurp() {
        return _curp;
    }

    public void setCurp(String curp) {
        _curp = curp;
    }

    public String getNumSeguridadSocial() {
        return _numSeguridadSocial;
    }

    public void setNumSeguridadSocial(String numSeguridadSocial) {
        _numSeguridadSocial = numSeguridadSocial;
    }

    public String getFechaInicioRelLaboral() {
        return _fechaInicioRelLaboral;
    }

    public void setFechaInicioRelLaboral(String fechaInicioRelLaboral) {
        _fechaInicioRelLaboral = fechaInicioRelLaboral;
    }

    public String getAntiguedad() {
        return _antiguedad;
    }

    public void setAntiguedad(String antiguedad) {
        _antiguedad = antiguedad;
    }

    public String getTipoContrato() {
        return _tipoContrato;
    }

    public void setTipoContrato(String tipoContrato) {
        _tipoContrato = tipoContrato;
    }

    public String getSindicalizado() {
        return _sindicalizado;
    }

    public void setSindicalizado(String sindicalizado) {
        _sindicalizado = sindicalizado;
    }

    public String getTipoJornada() {
        return _tipoJornada;
    }

    public void setTipoJornada(String tipoJornada) {
        _tipoJornada = tipoJornada;
    }

    public String getTipoRegimen() {
        return _tipoRegimen;
    }

    public void setTipoRegimen(String tipoRegimen) {
        _tipoRegimen = tipoRegimen;
    }

    public String getNumEmpleado() {
        return _numEmpleado;
    }

    public void setNumEmpleado(String numEmpleado) {
        _numEmpleado = numEmpleado;
    }

    public String getDepartamento() {
        return _departamento;
    }

    public void setDepartamento(String departamento) {
        _departamento = departamento;
    }

    public String getPuesto() {
        return _puesto;
    }

    public void setPuesto(String puesto) {
        _puesto = puesto;
    }

    public String getRiesgoPuesto() {
        return _riesgoPuesto;
    }

    public void setRiesgoPuesto(String riesgoPuesto) {
        _riesgoPuesto = riesgoPuesto;
    }

    public String getPeriodicidadPago() {
        return _periodicidadPago;
    }

    public void setPeriodicidadPago(String periodicidadPago) {
        _periodicidadPago = periodicidadPago;
    }

    public String getBanco() {
        return _banco;
    }

    public void setBanco(String banco) {
        _banco = banco;
    }

    public String getCuentaBancaria() {
        return _cuentaBancaria;
    }

    public void setCuentaBancaria(String cuentaBancaria) {
        _cuentaBancaria = cuentaBancaria;
    }

    public String getSalarioBaseCotApor() {
        return _salarioBaseCotApor;
    }

    public void setSalarioBaseCotApor(String salarioBaseCotApor) {
        _salarioBaseCotApor = salarioBaseCotApor;
    }

    public String getSalarioDiarioIntegrado() {
        return _salarioDiarioIntegrado;
    }

    public void setSalarioDiarioIntegrado(String salarioDiarioIntegrado) {
        _salarioDiarioIntegrado = salarioDiarioIntegrado;
    }

    public String getClaveEntFed() {
        return _claveEntFed;
    }

    public void setClaveEntFed(String claveEntFed) {
        _claveEntFed = claveEntFed;
    }

    public List<Subcontratacion> getSubContratacion() {
        return _subcontratacion;
    }

    public void setSubContratacion(List<Subcontratacion> subcontratacion) {
        _subcontratacion = subcontratacion;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent is rejected with a RuntimeException before any element is appended.
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para ReceptorNomina12CFDI");
        Element node = parent.appendElement("nomina12:Receptor");
        // Call order sets attribute order. The required attributes are Curp, TipoContrato,
        // TipoRegimen, NumEmpleado, PeriodicidadPago and ClaveEntFed, the same six that readFrom
        // reads as required; all others go through writeOptionalAttr.
        writeRequiredAttr(node, "Curp", getCurp());
        writeOptionalAttr(node, "NumSeguridadSocial", getNumSeguridadSocial());
        writeOptionalAttr(node, "FechaInicioRelLaboral",getFechaInicioRelLaboral());
        writeOptionalAttr(node, "Antig\u00fcedad",getAntiguedad());
        writeRequiredAttr(node, "TipoContrato",getTipoContrato());
        writeOptionalAttr(node, "Sindicalizado",getSindicalizado());
        writeOptionalAttr(node, "TipoJornada",getTipoJornada());
        writeRequiredAttr(node, "TipoRegimen",getTipoRegimen());
        writeRequiredAttr(node, "NumEmpleado",getNumEmpleado());
        writeOptionalAttr(node, "Departamento",getDepartamento());
        writeOptionalAttr(node, "Puesto",getPuesto());
        writeOptionalAttr(node, "RiesgoPuesto",getRiesgoPuesto());
        writeRequiredAttr(node, "PeriodicidadPago",getPeriodicidadPago());
        writeOptionalAttr(node, "Banco",getBanco());
        writeOptionalAttr(node, "CuentaBancaria",getCuentaBancaria());
        writeOptionalAttr(node, "SalarioBaseCotApor",getSalarioBaseCotApor());
        writeOptionalAttr(node, "SalarioDiarioIntegrado",getSalarioDiarioIntegrado());
        writeRequiredAttr(node, "ClaveEntFed",getClaveEntFed());
        // Subcontratacion entries are written after all attributes, each as a direct child of
        // node, in list order.
        if(getSubContratacion()!=null && getSubContratacion().size()>0){
            getSubContratacion().forEach((item)->{
                item.writeXml(node);
            });
        }
    }

    /**
     * Reads every attribute into this instance and returns this. The subcontracting list is
     * replaced only when matching children are found, so a reused instance keeps an older list if
     * the new element has none.
     */
    public ReceptorNomina12 readFrom(Element element) {
        setCurp(readRequiredAttr(element, "Curp"));
        setNumSeguridadSocial(readOptionalAttr(element, "NumSeguridadSocial"));
        setFechaInicioRelLaboral(readOptionalAttr(element, "FechaInicioRelLaboral"));
        setAntiguedad(readOptionalAttr(element, "Antig\u00fcedad"));
        setTipoContrato(readRequiredAttr(element, "TipoContrato"));
        setSindicalizado(readOptionalAttr(element, "Sindicalizado"));
        setTipoJornada(readOptionalAttr(element, "TipoJornada"));
        setTipoRegimen(readRequiredAttr(element, "TipoRegimen"));
        setNumEmpleado(readRequiredAttr(element, "NumEmpleado"));
        setDepartamento(readOptionalAttr(element, "Departamento"));
        setPuesto(readOptionalAttr(element, "Puesto"));
        setRiesgoPuesto(readOptionalAttr(element, "RiesgoPuesto"));
        setPeriodicidadPago(readRequiredAttr(element, "PeriodicidadPago"));
        setBanco(readOptionalAttr(element, "Banco"));
        setCuentaBancaria(readOptionalAttr(element, "CuentaBancaria"));
        setSalarioBaseCotApor(readOptionalAttr(element, "SalarioBaseCotApor"));
        setSalarioDiarioIntegrado(readOptionalAttr(element, "SalarioDiarioIntegrado"));
        setClaveEntFed(readRequiredAttr(element, "ClaveEntFed"));
        // jsoup's select matches at any depth below element, not only direct children, and returns
        // an empty Elements rather than null when nothing matches, which the size check relies on.
        Elements subContratacion = element.select("nomina12|SubContratacion");
        if (subContratacion.size()>0){
            setSubContratacion(new ArrayList<>());
            // Each match gets its own new Subcontratacion, appended in document order to the list
            // assigned just above.
            subContratacion.forEach((item)->{
                getSubContratacion().add((new Subcontratacion()).readFrom(item));
            });
        }
        return this;
    }

    /**
     * Delegates to readFrom so XmlReadable callers get this same instance back.
     */
    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
