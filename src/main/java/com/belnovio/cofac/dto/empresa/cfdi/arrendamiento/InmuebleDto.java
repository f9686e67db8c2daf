/*
 * Property record with its address parts, predial key, renta amount and a deshabilitado flag that
 * starts false.
 */
package com.belnovio.cofac.dto.empresa.cfdi.arrendamiento;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InmuebleDto extends AbstractDto {
    int id;
    String ciudad;
    String codigoPostal;
    boolean deshabilitado;
    String domicilio;
    String estado;
    String predial;
    BigDecimal renta;
}
