/*
 * Branch address with an alias. It repeats the fields of DomicilioBaseDto but does not extend it,
 * so it has no personaId.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SucursalDto extends AbstractDto {
    int id;
    String alias;
    String calle;
    String codigoPostal;
    String colonia;
    String estado;
    String exterior;
    String interior;
    String localidad;
    String municipio;
    String pais;
    String referencia;
}
