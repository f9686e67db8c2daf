/*
 * Donee authorization with its number, date and legend text, plus an activo flag that defaults to
 * false.
 */
package com.belnovio.cofac.dto.empresa.cfdi.donataria;

import com.belnovio.common.dto.AbstractDto;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DonatariaDto extends AbstractDto {
    int id;
    boolean activo;
    Date fechaAutorizacion;
    String leyenda;
    String noAutorizacion;
}
