package com.belnovio.cofac.dto.tree;

import com.belnovio.cofac.dto.global.LicenciaDto;

import java.time.LocalDateTime;

/**
 * Nodo para estructura de Arbol para las Licencias.
 */
public class LicenciaTreeNode extends CofacTreeNode<LicenciaTreeNode> {

    /**
     * Codigo de Licencia.
     */
    String codigo;
    /**
     * Tipo de licencia.
     */
    String tipo;
    /**
     * Modulos separados por comas
     */
    String modulos;
    /**
     * Fecha de instalacion
     */
    LocalDateTime instalacion;
    /**
     * Fecha de comienzo de contrato
     */
    LocalDateTime comienzo;
    /**
     * Fecha de vencimiento
     */
    LocalDateTime vencimiento;
    /**
     * Duracion con anotación en meses, semestres,
     * etc.
     */
    String duracion;
    /**
     * Tope para la emisión de timbres Fac
     */
    Integer timbresFac;
    /**
     * Tope para la emisión de timbres Pdv 
     */
    Integer timbresPdv;
    /**
     * Tope para la emisión de timbres Nom
     */
    Integer timbresNom;
    /**
     * Cuantos timbres se han consumido.
     */
    Integer timbresConsumidos;
    /**
     * Cuantos timbres disponibles quedan.
     */
    Integer timbresDisponibles;
    /**
     * Distribuidor que vendio la licencia
     */
    String distribuidor;
    /**
     * Estatus de la Licencia: OK, etc.
     */
    String status;

    /**
     * Constructor
     */
    public LicenciaTreeNode() {
    }

    /**
     * Constructor
     * @param dto Usado para crear el tree node
     */
    public LicenciaTreeNode(LicenciaDto dto) {
        // Copies the license fields from the DTO. status is not set here and stays null until
        // setStatus is called.
        this.codigo = dto.getCodigo();
        this.tipo = dto.getTipo();
        this.modulos = dto.getModulos();
        this.instalacion = dto.getInstalacion();
        this.comienzo = dto.getComienzo();
        this.vencimiento = dto.getVencimiento();
        // Joins amount and unit with one space: duracion 12 and unidad meses give "12 meses". A
        // null part is printed as the text null.
        this.duracion = String.format("%s %s", dto.getDuracion(), dto.getUnidad());
        // Each cap is boxed into its own Integer, so these fields are non-null once this
        // constructor finishes. The no-argument constructor leaves them null.
        this.timbresFac = new Integer(dto.getTimbresFac());
        this.timbresPdv = new Integer(dto.getTimbresPdv());
        this.timbresNom = new Integer(dto.getTimbresNom());
        // Consumed and available counts are copied as the DTO reports them. Nothing here
        // recomputes one from the other or from the caps.
        this.timbresConsumidos = new Integer(dto.getTimbresConsumidos());
        this.timbresDisponibles = new Integer(dto.getTimbresDisponibles());
        // status is left out of the copy, so nodes built from a DTO start with no status.
        this.distribuidor = dto.getDistribuidor();
        
    }

    /**
     * Codigo de licencia
     * @return the codigo
     */
    public String getCodigo() {
        return codigo;
    }

    /**
     * Codigo de licencia
     * @param codigo the codigo to set
     */
    public void setCodigo(String codigo) {
        // Changing codigo also changes what toString returns for this node.
        this.codigo = codigo;
    }

    /**
     * Tipo de licencia
     * @return the tipo
     */
    public String getTipo() {
        return tipo;
    }

    /**
     * Tipo de licencia
     * @param tipo the tipo to set
     */
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * Modulos incluidos separados por ","
     * @return the modulos
     */
    public String getModulos() {
        return modulos;
    }

    /**
     * Modulos incluidos separados por ","
     * @param modulos the modulos to set
     */
    public void setModulos(String modulos) {
        this.modulos = modulos;
    }

    /**
     * Fecha de la instalacion
     * @return the instalacion
     */
    public LocalDateTime getInstalacion() {
        return instalacion;
    }

    /**
     * Fecha de la instalacion
     * @param instalacion the instalacion to set
     */
    public void setInstalacion(LocalDateTime instalacion) {
        this.instalacion = instalacion;
    }

    /**
     * Fecha de comienzo de convenio
     * @return the comienzo
     */
    public LocalDateTime getComienzo() {
        return comienzo;
    }

    /**
     * Fecha de comienzo de convenio
     * @param comienzo the comienzo to set
     */
    public void setComienzo(LocalDateTime comienzo) {
        this.comienzo = comienzo;
    }

    /**
     * Fecha en la que vence la licencia
     * @return the vencimiento
     */
    public LocalDateTime getVencimiento() {
        return vencimiento;
    }

    /**
     * Fecha en la que vence la licencia
     * @param vencimiento the vencimiento to set
     */
    public void setVencimiento(LocalDateTime vencimiento) {
        this.vencimiento = vencimiento;
    }

    /**
     * Duracion con anotación en meses, semestres, etc.
     * @return the duracion
     */
    public String getDuracion() {
        return duracion;
    }

    /**
     * Duracion con anotación en meses, semestres, etc.
     * @param duracion the duracion to set
     */
    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    /**
     * Tope para la emisión de timbres Fac
     * @return the timbresFac
     */
    public Integer getTimbresFac() {
        // The caps are Integer rather than int, so callers must allow for null on nodes built with
        // the no-argument constructor.
        return timbresFac;
    }

    /**
     * Tope para la emisión de timbres Fac
     * @param timbresFac the timbresFac to set
     */
    public void setTimbresFac(Integer timbresFac) {
        this.timbresFac = timbresFac;
    }

    /**
     * Tope para la emisión de timbres Pdv
     * @return the timbresPdv
     */
    public Integer getTimbresPdv() {
        return timbresPdv;
    }

    /**
     * Tope para la emisión de timbres Pdv
     * @param timbresPdv the timbresPdv to set
     */
    public void setTimbresPdv(Integer timbresPdv) {
        this.timbresPdv = timbresPdv;
    }

    /**
     * Tope para la emisión de timbres Nom
     * @return the timbresNom
     */
    public Integer getTimbresNom() {
        return timbresNom;
    }

    /**
     * Tope para la emisión de timbres Nom
     * @param timbresNom the timbresNom to set
     */
    public void setTimbresNom(Integer timbresNom) {
        this.timbresNom = timbresNom;
    }

    /**
     * Timbres consumidos
     * @return the timbresConsumidos
     */
    public Integer getTimbresConsumidos() {
        // Stored independently of timbresDisponibles and of the caps, so setting one never adjusts
        // the others.
        return timbresConsumidos;
    }

    /**
     * Timbres consumidos
     * @param timbresConsumidos the timbresConsumidos to set
     */
    public void setTimbresConsumidos(Integer timbresConsumidos) {
        this.timbresConsumidos = timbresConsumidos;
    }

    /**
     * Timbres disponibles
     * @return the timbresDisponibles
     */
    public Integer getTimbresDisponibles() {
        return timbresDisponibles;
    }

    /**
     * Timbres disponibles
     * @param timbresDisponibles the timbresDisponibles to set
     */
    public void setTimbresDisponibles(Integer timbresDisponibles) {
        this.timbresDisponibles = timbresDisponibles;
    }

    /**
     * Distribuidor que hizo la venta
     * @return the distribuidor
     */
    public String getDistribuidor() {
        return distribuidor;
    }

    /**
     * Distribuidor que hizo la venta
     * @param distribuidor the distribuidor to set
     */
    public void setDistribuidor(String distribuidor) {
        this.distribuidor = distribuidor;
    }

    /**
     * Estatus de la Licencia
     * @return the status
     */
    public String getStatus() {
        // null unless setStatus was called, because neither constructor assigns it.
        return status;
    }

    /**
     * Estatus de la Licencia
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The node's text form is its license code alone. It returns null when codigo was never set.
     */
    @Override
    public String toString() {
        return codigo;
    }
    
    
    
}
