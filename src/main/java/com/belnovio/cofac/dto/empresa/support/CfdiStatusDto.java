/*
 * Summarizes one CFDI as six values: id, RFC, UUID, status, total and XML id. The values are set
 * through setters after the empty constructor, or copied from an IngresoDto or an EgresoDto.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiStatusDto extends AbstractDto {
    int id;
    String rfc;
    String status;
    BigDecimal total;
    String uuid;
    int xmlId;

    public CfdiStatusDto() {
    }

    /**
     * Reads one getter per field, so a null argument throws NullPointerException. Both copying
     * constructors must change together when a field is added.
     */
    public CfdiStatusDto(IngresoDto ingreso) {
        this.id = ingreso.getId();
        this.rfc = ingreso.getPersonaRfc();
        this.uuid = ingreso.getUuid();
        this.status = ingreso.getStatus();
        this.total = ingreso.getTotal();
        this.xmlId = ingreso.getXmlId();
    }

    public CfdiStatusDto(EgresoDto egreso) {
        this.id = egreso.getId();
        this.rfc = egreso.getPersonaRfc();
        this.uuid = egreso.getUuid();
        this.status = egreso.getStatus();
        this.total = egreso.getTotal();
        this.xmlId = egreso.getXmlId();
    }
}
