/*
 * Maps a nomina:Nomina element, with its root attributes and up to four child groups, to fields
 * and back. writeXml emits the root attributes first. It then emits the nomina:Percepciones,
 * nomina:Deducciones, nomina:Incapacidades and nomina:HorasExtras containers in that order, and
 * each child is written by PercepcionNomina11, DeduccionNomina11, IncapacidadNomina11 or
 * HorasExtraNomina11. parse walks the same groups in the same order and creates a fresh list only
 * when the matching container exists. The getters and setters share the list fields by reference,
 * so edits to a returned list change what the next writeXml emits.
 */
package com.belnovio.aux.cfdi.nomina;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The attribute read and write helpers and getVersion called below are inherited, not declared
 * here.
 */
public class Nomina11 extends VersionedElement {
    /**
     * Handed to the superclass by the constructor. parse never reads the Version attribute back.
     */
    public static final String VERSION = "1.1";
    /**
     * Used to build the tag names that writeXml writes. The parse selectors and the child classes
     * spell nomina literally, so changing PREFIX alone would stop parse from finding the
     * containers that writeXml produced.
     */
    public static final String PREFIX = "nomina";
    public static final String NAMESPACE = "http://www.sat.gob.mx/nomina";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina11.xsd";

    /**
     * Root-level attributes, held as text exactly as read or set. For each one, writeXml chooses
     * between writeRequiredAttr and writeOptionalAttr.
     */
    String registroPatronal;
    String numEmpleado;
    String curp;
    String tipoRegimen;
    String numSeguridadSocial;
    String fechaPago;
    String fechaInicialPago;
    String fechaFinalPago;
    String numDiasPagados;
    String departamento;
    String clabe;
    String banco;
    String fechaInicioRelLaboral;
    String antiguedad;
    String puesto;
    String tipoContrato;
    String tipoJornada;
    String periodicidadPago;
    String salarioBaseCotApor;
    String riesgoPuesto;
    String salarioDiarioIntegrado;
    /**
     * Written as TotalGravado and TotalExento on nomina:Percepciones. They are never computed from
     * the list, so they match it only if the caller keeps them in step.
     */
    String percepcionesTotalGravado;
    String percepcionesTotalExento;
    /**
     * Null means writeXml skips nomina:Percepciones entirely. An empty list still writes the
     * container with its totals but no children.
     */
    List<PercepcionNomina11> percepciones;
    /**
     * Written on nomina:Deducciones; like the perception totals, they are independent of the
     * deducciones list.
     */
    String deduccionesTotalGravado;
    String deduccionesTotalExento;
    List<DeduccionNomina11> deducciones;
    /**
     * These two groups have no totals. Null omits the container, and an empty list writes it with
     * no children.
     */
    List<IncapacidadNomina11> incapacidades;
    List<HorasExtraNomina11> horasExtras;


    /**
     * Passes VERSION to the VersionedElement constructor; this class has no setter for the
     * version.
     */
    public Nomina11(){
        super(VERSION);
    }

    public String getRegistroPatronal() {
        return registroPatronal;
    }

    public void setRegistroPatronal(String registroPatronal) {
        this.registroPatronal = registroPatronal;
    }

    public String getNumEmpleado() {
        return numEmpleado;
    }

    public void setNumEmpleado(String numEmpleado) {
        this.numEmpleado = numEmpleado;
    }

    public String getCurp() {
        return curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    public String getTipoRegimen() {
        return tipoRegimen;
    }

    public void setTipoRegimen(String tipoRegimen) {
        this.tipoRegimen = tipoRegimen;
    }

    public String getNumSeguridadSocial() {
        return numSeguridadSocial;
    }

    public void setNumSeguridadSocial(String numSeguridadSocial) {
        this.numSeguridadSocial = numSeguridadSocial;
    }

    public String getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(String fechaPago) {
        this.fechaPago = fechaPago;
    }

    public String getFechaInicialPago() {
        return fechaInicialPago;
    }

    public void setFechaInicialPago(String fechaInicialPago) {
        this.fechaInicialPago = fechaInicialPago;
    }

    public String getFechaFinalPago() {
        return fechaFinalPago;
    }

    public void setFechaFinalPago(String fechaFinalPago) {
        this.fechaFinalPago = fechaFinalPago;
    }

    public String getNumDiasPagados() {
        return numDiasPagados;
    }

    public void setNumDiasPagados(String numDiasPagados) {
        this.numDiasPagados = numDiasPagados;
    }

    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public String getClabe() {
        return clabe;
    }

    public void setClabe(String clabe) {
        this.clabe = clabe;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public String getFechaInicioRelLaboral() {
        return fechaInicioRelLaboral;
    }

    public void setFechaInicioRelLaboral(String fechaInicioRelLaboral) {
        this.fechaInicioRelLaboral = fechaInicioRelLaboral;
    }

    public String getAntiguedad() {
        return antiguedad;
    }

    public void setAntiguedad(String antiguedad) {
        this.antiguedad = antiguedad;
    }

    public String getPuesto() {
        return puesto;
    }

    public void setPuesto(String puesto) {
        this.puesto = puesto;
    }

    public String getTipoContrato() {
        return tipoContrato;
    }

    public void setTipoContrato(String tipoContrato) {
        this.tipoContrato = tipoContrato;
    }

    public String getTipoJornada() {
        return tipoJornada;
    }

    public void setTipoJornada(String tipoJornada) {
        this.tipoJornada = tipoJornada;
    }

    public String getPeriodicidadPago() {
        return periodicidadPago;
    }

    public void setPeriodicidadPago(String periodicidadPago) {
        this.periodicidadPago = periodicidadPago;
    }

    public String getSalarioBaseCotApor() {
        return salarioBaseCotApor;
    }

    public void setSalarioBaseCotApor(String salarioBaseCotApor) {
        this.salarioBaseCotApor = salarioBaseCotApor;
    }

    public String getRiesgoPuesto() {
        return riesgoPuesto;
    }

    public void setRiesgoPuesto(String riesgoPuesto) {
        this.riesgoPuesto = riesgoPuesto;
    }

    public String getSalarioDiarioIntegrado() {
        return salarioDiarioIntegrado;
    }

    public void setSalarioDiarioIntegrado(String salarioDiarioIntegrado) {
        this.salarioDiarioIntegrado = salarioDiarioIntegrado;
    }

    public String getPercepcionesTotalGravado() {
        return percepcionesTotalGravado;
    }

    public void setPercepcionesTotalGravado(String percepcionesTotalGravado) {
        this.percepcionesTotalGravado = percepcionesTotalGravado;
    }

    public String getPercepcionesTotalExento() {
        return percepcionesTotalExento;
    }

    public void setPercepcionesTotalExento(String percepcionesTotalExento) {
        this.percepcionesTotalExento = percepcionesTotalExento;
    }

    /**
     * Returns the live list, not a copy, so additions made through it appear in the next writeXml
     * output.
     */
    public List<PercepcionNomina11> getPercepciones() {
        return percepciones;
    }

    public void setPercepciones(List<PercepcionNomina11> percepciones) {
        this.percepciones = percepciones;
    }

    public String getDeduccionesTotalGravado() {
        return deduccionesTotalGravado;
    }

    public void setDeduccionesTotalGravado(String deduccionesTotalGravado) {
        this.deduccionesTotalGravado = deduccionesTotalGravado;
    }

    public String getDeduccionesTotalExento() {
        return deduccionesTotalExento;
    }

    public void setDeduccionesTotalExento(String deduccionesTotalExento) {
        this.deduccionesTotalExento = deduccionesTotalExento;
    }

    public List<DeduccionNomina11> getDeducciones() {
        return deducciones;
    }

    public void setDeducciones(List<DeduccionNomina11> deducciones) {
        this.deducciones = deducciones;
    }

    public List<IncapacidadNomina11> getIncapacidades() {
        return incapacidades;
    }

    public void setIncapacidades(List<IncapacidadNomina11> incapacidades) {
        this.incapacidades = incapacidades;
    }

    public List<HorasExtraNomina11> getHorasExtras() {
        return horasExtras;
    }

    public void setHorasExtras(List<HorasExtraNomina11> horasExtras) {
        this.horasExtras = horasExtras;
    }

    /**
     * Appends a nomina:Nomina child to the given parent and fills it. Attributes go out in the
     * order of the calls below, which jsoup preserves. A null parent throws before any child is
     * appended.
     */
    @Override
    public void writeXml(Element element) {
        if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para " + "Nomina11CFDI");
        }
        // Uses plain appendElement with the prefix inside the tag name, so no xmlns declaration is
        // added here; the timbre classes go through appendNamespaced instead.
        Element nominaElement = element.appendElement(PREFIX + ":Nomina");
        // Version comes from the inherited getVersion rather than from a field of this class.
        writeRequiredAttr(nominaElement,"Version",getVersion());
        // Optional here: RegistroPatronal, NumSeguridadSocial, Departamento, CLABE, Banco,
        // FechaInicioRelLaboral through TipoJornada, and the three after PeriodicidadPago.
        // Required: NumEmpleado, CURP, TipoRegimen, FechaPago, FechaInicialPago, FechaFinalPago,
        // NumDiasPagados and PeriodicidadPago.
        writeOptionalAttr(nominaElement,"RegistroPatronal",getRegistroPatronal());
        writeRequiredAttr(nominaElement,"NumEmpleado",getNumEmpleado());
        writeRequiredAttr(nominaElement,"CURP",getCurp());
        writeRequiredAttr(nominaElement,"TipoRegimen",getTipoRegimen());
        writeOptionalAttr(nominaElement,"NumSeguridadSocial",getNumSeguridadSocial());
        writeRequiredAttr(nominaElement,"FechaPago",getFechaPago());
        writeRequiredAttr(nominaElement,"FechaInicialPago",getFechaInicialPago());
        writeRequiredAttr(nominaElement,"FechaFinalPago",getFechaFinalPago());
        writeRequiredAttr(nominaElement,"NumDiasPagados",getNumDiasPagados());
        writeOptionalAttr(nominaElement,"Departamento",getDepartamento());
        writeOptionalAttr(nominaElement,"CLABE",getClabe());
        writeOptionalAttr(nominaElement,"Banco",getBanco());
        writeOptionalAttr(nominaElement,"FechaInicioRelLaboral",getFechaInicioRelLaboral());
        writeOptionalAttr(nominaElement,"Antiguedad",getAntiguedad());
        writeOptionalAttr(nominaElement,"Puesto",getPuesto());
        writeOptionalAttr(nominaElement,"TipoContrato",getTipoContrato());
        writeOptionalAttr(nominaElement,"TipoJornada",getTipoJornada());
        writeRequiredAttr(nominaElement,"PeriodicidadPago",getPeriodicidadPago());
        writeOptionalAttr(nominaElement,"SalarioBaseCotApor",getSalarioBaseCotApor());
        writeOptionalAttr(nominaElement,"RiesgoPuesto",getRiesgoPuesto());
        writeOptionalAttr(nominaElement,"SalarioDiarioIntegrado",getSalarioDiarioIntegrado());
        // The container is appended only for a non-null list. Totals go on the container, and then
        // each entry appends its own nomina:Percepcion under it, in list order. For example, two
        // entries with TotalGravado "100.00" give one nomina:Percepciones carrying that attribute
        // and holding two nomina:Percepcion children.
        if (getPercepciones() != null)  {
            Element percepcionesElement = nominaElement.appendElement(PREFIX + ":Percepciones");
            writeOptionalAttr(percepcionesElement,"TotalGravado",getPercepcionesTotalGravado());
            writeOptionalAttr(percepcionesElement,"TotalExento",getPercepcionesTotalExento());
            for (PercepcionNomina11 percepcion : getPercepciones()){
                percepcion.writeXml(percepcionesElement);
            }

        }

        // Deductions follow the same pattern: a container only for a non-null list, totals on the
        // container, and one nomina:Deduccion per entry.
        if (getDeducciones() != null)  {
            Element deduccionesElement = nominaElement.appendElement(PREFIX + ":Deducciones");
            writeOptionalAttr(deduccionesElement,"TotalGravado",getDeduccionesTotalGravado());
            writeOptionalAttr(deduccionesElement,"TotalExento",getDeduccionesTotalExento());
            for (DeduccionNomina11 deduccion : getDeducciones()){
                deduccion.writeXml(deduccionesElement);
            }

        }

        // Incapacidades and HorasExtras carry no totals, so only the children are written under
        // each container.
        if (getIncapacidades() != null )  {
            Element incapacidadesElement = nominaElement.appendElement(PREFIX + ":Incapacidades");
            for (IncapacidadNomina11 incapacidad : getIncapacidades()){
                incapacidad.writeXml(incapacidadesElement);
            }

        }

        // Appended last, so in the output this group always follows the other three.
        if (getHorasExtras() != null  )  {
            Element horasExtrasElement =  nominaElement.appendElement(PREFIX + ":HorasExtras");
            for (HorasExtraNomina11 horaExtra : getHorasExtras()){
                horaExtra.writeXml(horasExtrasElement);
            }

        }
    }

    /**
     * Fills this instance from a nomina:Nomina element and returns it. Root attributes mirror the
     * write side's required and optional choice. The child groups are found with jsoup selectors,
     * where nomina|X matches elements whose tag name is nomina:X.
     */
    public Nomina11 parse(Element element){
        setRegistroPatronal(readOptionalAttr(element,"RegistroPatronal"));
        setNumEmpleado(readRequiredAttr(element,"NumEmpleado"));
        setCurp(readRequiredAttr(element,"CURP"));
        setTipoRegimen(readRequiredAttr(element,"TipoRegimen"));
        setNumSeguridadSocial(readOptionalAttr(element,"NumSeguridadSocial"));
        setFechaPago(readRequiredAttr(element,"FechaPago"));
        setFechaInicialPago(readRequiredAttr(element,"FechaInicialPago"));
        setFechaFinalPago(readRequiredAttr(element,"FechaFinalPago"));
        setNumDiasPagados(readRequiredAttr(element,"NumDiasPagados"));
        setDepartamento(readOptionalAttr(element,"Departamento"));
        setClabe(readOptionalAttr(element,"CLABE"));
        setBanco(readOptionalAttr(element,"Banco"));
        setFechaInicioRelLaboral(readOptionalAttr(element,"FechaInicioRelLaboral"));
        setAntiguedad(readOptionalAttr(element,"Antiguedad"));
        setPuesto(readOptionalAttr(element,"Puesto"));
        setTipoContrato(readOptionalAttr(element,"TipoContrato"));
        setTipoJornada(readOptionalAttr(element,"TipoJornada"));
        setPeriodicidadPago(readRequiredAttr(element,"PeriodicidadPago"));
        setSalarioBaseCotApor(readOptionalAttr(element,"SalarioBaseCotApor"));
        setRiesgoPuesto(readOptionalAttr(element,"RiesgoPuesto"));
        setSalarioDiarioIntegrado(readOptionalAttr(element,"SalarioDiarioIntegrado"));
        // select searches descendants, and first() returns null when nothing matches. A missing
        // container therefore leaves percepciones and both totals as they were; on a fresh
        // instance they stay null, and writeXml then omits the group again.
        Element percepcionesElement = element.select("nomina|Percepciones").first();
        if (percepcionesElement != null){
            setPercepcionesTotalGravado(readOptionalAttr(percepcionesElement,"TotalGravado"));
            setPercepcionesTotalExento(readOptionalAttr(percepcionesElement,"TotalExento"));
            // Each matching nomina:Percepcion becomes a new PercepcionNomina11, in document order.
            // The list is replaced rather than appended to, so parsing into a reused instance
            // drops that group's earlier entries. An empty container parses to an empty list.
            Elements elements = percepcionesElement.select("nomina|Percepcion");
            setPercepciones(new ArrayList<>());
            for (int i=0;i<elements.size();i++){
                Element percepcionElement = elements.get(i);
                getPercepciones().add( new PercepcionNomina11().parse(percepcionElement));
            }

        }

        // Deductions follow the same steps: the group is left as it was when no container exists;
        // otherwise a new list gets one DeduccionNomina11 per nomina:Deduccion.
        Element deduccionesElement = element.select("nomina|Deducciones").first();
        if (deduccionesElement != null){
            setDeduccionesTotalGravado(readOptionalAttr(deduccionesElement,"TotalGravado"));
            setDeduccionesTotalExento(readOptionalAttr(deduccionesElement,"TotalExento"));
            Elements elements = deduccionesElement.select("nomina|Deduccion");
            setDeducciones(new ArrayList<>());
            for (int i=0;i<elements.size();i++){
                Element deduccionElement = elements.get(i);
                getDeducciones().add( new DeduccionNomina11().parse(deduccionElement));
            }
        }

        // Incapacidades are read the same way, without totals.
        Element incapacidadesElement = element.select("nomina|Incapacidades").first();
        if (incapacidadesElement != null){
            Elements elements = incapacidadesElement.select("nomina|Incapacidad");
            setIncapacidades(new ArrayList<>());
            for (int i=0;i<elements.size();i++){
                Element incapacidadElement = elements.get(i);
                getIncapacidades().add( new IncapacidadNomina11().parse(incapacidadElement));
            }
        }

        // Gated on the container like the others; a new list is built even when no
        // nomina:HorasExtra is found.
        Element horasExtrasElement = element.select("nomina|HorasExtras").first();
        if (horasExtrasElement != null){
            Elements elements = element.select("nomina|HorasExtra");
            setHorasExtras(new ArrayList<>());
            for (int i=0;i<elements.size();i++){
                Element horaExtraElement = elements.get(i);
                getHorasExtras().add( new HorasExtraNomina11().parse(horaExtraElement));
            }
        }
        // Returning this lets callers write new Nomina11().parse(e).
        return this;
    }

    /**
     * The XmlReadable entry point fills this same instance rather than creating a new one.
     */
    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
