/*
 * Holds a file's bytes with its name, path, date and size, exposed through Lombok getters and
 * setters.
 */
package com.belnovio.cofac.dto.common;

import com.belnovio.common.dto.AbstractDto;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ArchivoDto extends AbstractDto {
    int id;
    byte[] contenido;
    Date fecha;
    String nombre;
    String ruta;
    int tamanio;
}
