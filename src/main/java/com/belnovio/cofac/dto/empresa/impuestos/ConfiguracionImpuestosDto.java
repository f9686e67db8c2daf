/*
 * Holds a JSONObject configuracion scoped by anio, mes and aplicaPara, stored and returned as set.
 */
package com.belnovio.cofac.dto.empresa.impuestos;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;
import org.json.JSONObject;

@Getter
@Setter
public class ConfiguracionImpuestosDto implements Serializable {
    int anio;
    String aplicaPara;
    JSONObject configuracion;
    int mes;
}
