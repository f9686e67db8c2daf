/*
 * Declares a serializable type that holds no fields and exposes no accessors.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InventarioRegistroDto implements Serializable {

}
