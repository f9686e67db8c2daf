/*
 * Holds an issued CSD by RFC and serial, with its status and validity range.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CsdEmitidoDto implements Serializable {
    Date desde;
    Date hasta;
    String rfc;
    String serie;
    String status;
}
