/*
 * Issued withholding CFDI record. It holds the receptor, the issue and cancellation timestamps and
 * the covered period from inicio to termino. It also carries the operation, taxed, exempt and
 * withheld totals, and the send markers.
 */
package com.belnovio.cofac.dto.empresa.cfdi.retencionpago;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RetencionPagoEmitidoDto extends AbstractDto {
    int id;
    int cancelacionId;
    String complemento;
    String descripcion;
    /**
     * enviado and enviadoCancelacion are strings, unlike the boolean importado.
     */
    String enviado;
    String enviadoCancelacion;
    String extra;
    LocalDateTime fechaCancelacion;
    LocalDateTime fechaExpedicion;
    String folio;
    boolean importado;
    String impuestos;
    LocalDate inicio;
    BigDecimal isrCorrespondiente;
    String lugarExpedicion;
    int receptorId;
    String receptorNombre;
    String receptorRfc;
    String status;
    String statusBanco;
    LocalDate termino;
    String tipo;
    String tipoDocumento;
    BigDecimal totalExento;
    BigDecimal totalGravado;
    BigDecimal totalOperacion;
    BigDecimal totalRetenido;
    BigDecimal utilidadBimestral;
    /**
     * Null until set, as are all the String and date fields here.
     */
    String uuid;
    String version;
    int xmlId;
}
