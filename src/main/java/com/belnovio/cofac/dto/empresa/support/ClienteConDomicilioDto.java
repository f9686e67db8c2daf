/*
 * Carries a customer together with one address, flattened into plain strings and ids, with a
 * Lombok getter and setter for every field.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ClienteConDomicilioDto extends AbstractDto {
    int id;
    String correoElectronico;
    String domicilio;
    int domicilioId;
    String nombre;
    String numeroCliente;
    String referencia;
    String rfc;
    String telefonoCelular;
    String telefonoOficina;
    String usoPredeterminado;
}
