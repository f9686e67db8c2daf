/*
 * Holds one SAT grouping code account with its level and its parent account, identified by code,
 * id and name.
 */
package com.belnovio.cofac.dto.global.cfdi;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CodigoAgrupadorSatDto extends AbstractDto {
    int id;
    String cuenta;
    int nivel;
    String nombre;
    String subcuentaDe;
    int subcuentaDeId;
    String subcuentaDeNombre;
}
