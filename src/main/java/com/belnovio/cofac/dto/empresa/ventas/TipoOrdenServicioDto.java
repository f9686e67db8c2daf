/*
 * Defines a kind of service order with its series and flags for repair, disabled, and itemizing
 * materials or service separately.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TipoOrdenServicioDto extends AbstractDto {
    int id;
    String descripcion;
    boolean desglosarMaterial;
    boolean desglosarServicio;
    boolean deshabilitado;
    String nombre;
    boolean reparacion;
    String serie;
}
