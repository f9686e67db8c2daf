/*
 * Describes one party in the carta porte data: a licence number, RFC, name, tax identification,
 * tax residence and a list of partes, plus the address fields inherited from DomicilioBaseDto. Two
 * constructors copy these values from either an OperadorDto or a PersonaDto, together with an
 * optional DomicilioFiscalDto. The no-argument constructor and the setters serve Jackson and
 * manual filling.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte20;

import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CartaPorte20FiguraExtra extends DomicilioBaseDto {
    @JsonProperty("num_lic")
    String numeroLicencia;
    @JsonProperty("rfc")
    String rfc;
    @JsonProperty("nombre")
    String nombre;
    @JsonProperty("id_fiscal")
    String identificacionFiscal;
    @JsonProperty("resi_fiscal")
    String residenciaFiscal;
    /**
     * No constructor fills partes. It stays null, and so stays absent from the JSON, unless
     * setPartes is called.
     */
    @JsonProperty("partes")
    List<String> partes;

    public CartaPorte20FiguraExtra() {
    }

    /**
     * Copies the party's identity from the operator and the address from domicilio. operadorDto is
     * dereferenced at once, so a null one throws NullPointerException, while a null domicilio just
     * leaves every address field unset. The operator's getPaisResidencia value is stored in
     * residenciaFiscal and serialized as resi_fiscal.
     */
    public CartaPorte20FiguraExtra(OperadorDto operadorDto, DomicilioFiscalDto domicilio) {
        this.numeroLicencia = operadorDto.getNumeroLicencia();
        this.rfc = operadorDto.getRfc();
        this.nombre = operadorDto.getNombre();
        this.residenciaFiscal = operadorDto.getPaisResidencia();
        this.identificacionFiscal = operadorDto.getIdentificacionFiscal();
        // The ten address values are copied one by one through the inherited setters, so this
        // object keeps no reference to domicilio.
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
    /**
     * Does the same copy as the operator constructor, but from a PersonaDto, which supplies no
     * licence. numeroLicencia is set to null, so num_lic is left out of the JSON. A null
     * propietarioDto throws NullPointerException, and a null domicilio leaves the address empty.
     */
    public CartaPorte20FiguraExtra(PersonaDto propietarioDto, DomicilioFiscalDto domicilio) {
        this.numeroLicencia = null;
        this.rfc = propietarioDto.getRfc();
        this.nombre = propietarioDto.getNombre();
        this.residenciaFiscal = propietarioDto.getPaisResidencia();
        this.identificacionFiscal = propietarioDto.getIdentificacionFiscal();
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

    public String getNumeroLicencia() {
        return numeroLicencia;
    }

    public void setNumeroLicencia(String numeroLicencia) {
        this.numeroLicencia = numeroLicencia;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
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

    public List<String> getPartes() {
        return partes;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show through
     * here.
     */
    public void setPartes(List<String> partes) {
        this.partes = partes;
    }
}
