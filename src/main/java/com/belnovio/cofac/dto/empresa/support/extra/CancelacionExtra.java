/*
 * Holds the extra data of a cancellation: a reason and a substitution UUID.
 */
package com.belnovio.cofac.dto.empresa.support.extra;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CancelacionExtra implements Serializable {
    String motivo;
    String uuidSustitucion;
}
