/*
 * Holds an addenda by name with its rfcs string. toString returns the name, so list components
 * display it.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AddendaDto extends AbstractDto {
    int id;
    String nombre;
    String rfcs;

    @Override
    public String toString() {
        return nombre;
    }
}
