/*
 * Extends the base address with a contact, phones, e-mails and a web page, plus a predeterminado
 * flag that starts false.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomicilioFiscalDto extends DomicilioBaseDto {
    String contacto;
    String correoElectronico;
    String correoPagos;
    String paginaWeb;
    boolean predeterminado;
    String telefonoCelular;
    String telefonoOficina;
}
