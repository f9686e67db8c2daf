/*
 * Describes one vehicle or trailer for the carta porte data: its name, type and subtype, the party
 * that owns or leases it with that party's tax data, its plate, model, axle and tyre counts, and
 * an address inherited from DomicilioBaseDto. The two-argument constructor maps a TransporteDto
 * and an optional DomicilioFiscalDto into these fields. It uses the owner id and the rented flag
 * to decide whether the owner's name goes under propietario or arrendador. The no-argument
 * constructor and the setters serve Jackson and direct filling.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte20;

import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CartaPorte20TransporteExtra extends DomicilioBaseDto {

    @JsonProperty("nombre")
    String nombre;
    @JsonProperty("tipo")
    String tipo;
    @JsonProperty("subtipo")
    String subtipo;

    /**
     * The constructor fills at most one of propietario and arrendador. The other stays null and is
     * dropped from the JSON.
     */
    @JsonProperty("propietario")
    String propietario;
    @JsonProperty("arrendador")
    String arrendador;

    @JsonProperty("rfc")
    String rfc;

    @JsonProperty("id_fiscal")
    String identificacionFiscal;

    @JsonProperty("resi_fiscal")
    String residenciaFiscal;

    @JsonProperty("placa")
    String placa;

    @JsonProperty("modelo")
    String modelo;

    /**
     * ejes and llantas are primitive counts, so they read 0 when not set and are never null.
     */
    @JsonProperty("ejes")
    int ejes;
    @JsonProperty("llantas")
    int llantas;

    public CartaPorte20TransporteExtra() {
    }

    /**
     * transporte must be non-null, because its getters are called straight away. domicilio may be
     * null.
     */
    public CartaPorte20TransporteExtra(TransporteDto transporte, DomicilioFiscalDto domicilio) {
        this.nombre = transporte.getNombre();
        this.tipo = transporte.getTipo();
        this.subtipo = transporte.getSubtipo();

        // An owner id of 0 or less means no owner name is written at all. For example, id 7 with
        // isRentado() true puts the name in arrendador only, id 7 with isRentado() false puts it
        // in propietario only, and id 0 sets neither.
        if(transporte.getPropietarioId()>0){
            if(transporte.isRentado()){
                this.arrendador =transporte.getPropietario();
            }else{
                this.propietario =transporte.getPropietario();
            }
        }

        // Unlike the name, the owner's RFC, tax id and residence are copied without the id check.
        // They can therefore appear even when neither propietario nor arrendador is set.
        this.rfc = transporte.getPropietarioRfc();
        this.identificacionFiscal = transporte.getPropietarioIdentificacionFiscal();
        this.residenciaFiscal = transporte.getPropietarioPaisResidencia();

        this.placa = transporte.getPlaca();
        this.modelo = transporte.getModelo();
        this.ejes = transporte.getEjes();
        this.llantas = transporte.getLlantas();

        // A null domicilio skips all ten address fields. Otherwise each field is copied through
        // the inherited setters, so no reference to domicilio is kept.
        if(domicilio!=null){
            this.setCalle(domicilio.getCalle());
            this.setExterior(domicilio.getExterior());
            this.setInterior(domicilio.getInterior());
            this.setColonia(domicilio.getColonia());
            this.setLocalidad(domicilio.getLocalidad());
            this.setReferencia(domicilio.getReferencia());
            this.setMunicipio(domicilio.getMunicipio());
            this.setEstado(domicilio.getEstado());
            this.setPais(domicilio.getPais());
            this.setCodigoPostal(domicilio.getCodigoPostal());
        }
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getSubtipo() {
        return subtipo;
    }

    public void setSubtipo(String subtipo) {
        this.subtipo = subtipo;
    }

    public String getPropietario() {
        return propietario;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }

    public String getArrendador() {
        return arrendador;
    }

    public void setArrendador(String arrendador) {
        this.arrendador = arrendador;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getIdentificacionFiscal() {
        return identificacionFiscal;
    }

    public void setIdentificacionFiscal(String identificacionFiscal) {
        this.identificacionFiscal = identificacionFiscal;
    }

    public String getResidenciaFiscal() {
        return residenciaFiscal;
    }

    public void setResidenciaFiscal(String residenciaFiscal) {
        this.residenciaFiscal = residenciaFiscal;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public int getEjes() {
        return ejes;
    }

    /**
     * Stores the value as given. The constructor fills it from transporte.getEjes(), and llantas
     * is filled the same way from getLlantas().
     */
    public void setEjes(int ejes) {
        this.ejes = ejes;
    }

    public int getLlantas() {
        return llantas;
    }

    public void setLlantas(int llantas) {
        this.llantas = llantas;
    }
}
