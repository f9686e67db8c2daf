/*
 * Serializable contact record of strings: name, rfc, phone, email and contact person, plus street,
 * numbers, colonia, locality, municipality, state, postal code and reference.
 */
package com.belnovio.cofac.dto.global.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PropietarioDtoSupport implements Serializable {
    String calle;
    String codigoPostal;
    String colonia;
    String contacto;
    String correo;
    String estado;
    String exterior;
    String interior;
    String localidad;
    String municipio;
    String nombre;
    String referencia;
    String rfc;
    String telefono;
}
