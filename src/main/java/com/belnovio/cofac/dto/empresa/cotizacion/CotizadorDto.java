/*
 * Holds one cotizador with contact data, a deshabilitado flag and an optional firma with its
 * firmaId.
 */
package com.belnovio.cofac.dto.empresa.cotizacion;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CotizadorDto extends AbstractDto {
    int id;
    String correo;
    boolean deshabilitado;
    String firma;
    int firmaId;
    String nombre;
    String telefono;
    /** Column "Firma" of the quoter list; read from firma. */
    boolean conFirma;

    /**
     * Any non-null firma, even an empty string, counts as present; firmaId is not consulted.
     */
    public boolean isConFirma() {
        return firma != null;
    }
}
