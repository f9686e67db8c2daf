/*
 * Address fields shared by DomicilioCartaPorteDto and DomicilioFiscalDto, which extend it; Lombok
 * generates accessors for every field.
 */
package com.belnovio.cofac.dto.common;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomicilioBaseDto extends AbstractDto {
    int id;
    String calle;
    String codigoPostal;
    String colonia;
    String estado;
    String exterior;
    String interior;
    String localidad;
    String municipio;
    String pais;
    /**
     * Reads 0 until set, since an int has no null.
     */
    int personaId;
    String referencia;
}
