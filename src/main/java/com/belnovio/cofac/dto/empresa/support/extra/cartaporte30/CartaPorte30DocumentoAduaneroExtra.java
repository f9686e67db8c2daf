/*
 * Describes one customs document of a goods line: document type, identifier, pedimento number and
 * importer RFC.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte30;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CartaPorte30DocumentoAduaneroExtra implements Serializable {
    String identificador;
    String numeroPedimento;
    String rfcImportador;
    String tipoDocumento;
}
