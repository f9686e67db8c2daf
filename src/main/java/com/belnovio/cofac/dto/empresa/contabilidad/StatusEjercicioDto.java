/*
 * Holds twelve three-letter String fields from abr to sep, a polizaId and a status; fields after
 * id are declared alphabetically, so their order implies no sequence.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StatusEjercicioDto extends AbstractDto {
    int id;
    String abr;
    String ago;
    String dic;
    String ene;
    String feb;
    String jul;
    String jun;
    String mar;
    String may;
    String nov;
    String oct;
    int polizaId;
    String sep;
    String status;
}
