/*
 * Declares a serializable type with no fields, so Lombok generates no accessors.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaPartidaDto implements Serializable {

}
