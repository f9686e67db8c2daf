/*
 * Gathers a full version 3.0 carta porte complement: route locations, goods lines, truck, two
 * trailers, two operators, two notified parties, insurance, permits, totals and
 * international-transport data. It reuses the version 2.0 location, transport and figure types and
 * adds only its own goods type. Any field change in those 2.0 classes therefore also changes what
 * this class carries and serializes.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte30;

import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CartaPorte30Extra implements Serializable {
    String aseguradoraCarga;
    String aseguradoraMa;
    String aseguradoraRc;
    CartaPorte20TransporteExtra autotransporte;
    String configTransporte;
    String direccion;
    String esLogisticaInversaRecoleccionDevolucion;
    /**
     * Jackson reads and writes this field under the JSON name id_ccp instead of idCcp.
     */
    @JsonProperty("id_ccp")
    String idCcp;
    List<CartaPorte30MercanciaExtra> mercancias;
    CartaPorte20FiguraExtra notificadoDos;
    CartaPorte20FiguraExtra notificadoUno;
    String numeroPermisoSct;
    CartaPorte20FiguraExtra operadorDos;
    CartaPorte20FiguraExtra operadorUno;
    String paisOrigen;
    BigDecimal pesoBrutoVehicular;
    String polizaCarga;
    String polizaMa;
    String polizaRc;
    BigDecimal primaCarga;
    String regimenAduanero;
    String registroIstmo;
    CartaPorte20TransporteExtra remolqueDos;
    CartaPorte20TransporteExtra remolqueUno;
    String tipoPermisoSct;
    String tipoSeguroCarga;
    String tipoTransporte;
    BigDecimal totalDistanciaEnKm;
    /**
     * This is a plain int, so an unset total reads as 0 rather than null.
     */
    int totalMercancias;
    BigDecimal totalPeso;
    String totalPesoUnidad;
    String transporteInternacional;
    String ubicacionPoloDestino;
    String ubicacionPoloOrigen;
    List<CartaPorte20UbicacionExtra> ubicaciones;
}
