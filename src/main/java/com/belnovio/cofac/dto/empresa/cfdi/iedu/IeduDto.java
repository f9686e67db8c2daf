/*
 * Education complement data, all as strings: student name, CURP, level, RVOE and payer RFC.
 */
package com.belnovio.cofac.dto.empresa.cfdi.iedu;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IeduDto extends AbstractDto {
    int id;
    String alumno;
    String curp;
    String nivelEducativo;
    String rfcPago;
    String rvoe;
}
