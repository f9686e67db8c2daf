/*
 * Persistence contract for an ingreso stored together with its partidas, related CFDIs and carta
 * porte data. Insert and update take that whole set in one call, findById returns the carta porte
 * data, and findOptions returns an OpcionesParaCartaPorteDto. The default methods add no behavior:
 * each forwards its arguments unchanged to one of the four abstract operations. An implementation
 * therefore writes only those four, and every alias follows them.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.support.OpcionesParaCartaPorteDto;

import java.util.List;

/**
 * DAO de los ingresos con complemento carta porte.
 */
public interface CartaPorteDao {

    int insert(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados, CartaPorteDto cartaPorte);

    void update(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados, CartaPorteDto cartaPorte);

    CartaPorteDto findById(int id);

    OpcionesParaCartaPorteDto findOptions();

    /*
     * Los nombres con que la llaman las fachadas y el generador del XML.
     */

    default int saveIngresoCartaPorte(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados, CartaPorteDto cartaPorte) {
        return insert(ingreso, partidas, cfdiRelacionados, cartaPorte);
    }

    default void updateIngresoCartaPorte(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados, CartaPorteDto cartaPorte) {
        update(ingreso, partidas, cfdiRelacionados, cartaPorte);
    }

    /**
     * The id goes straight to findById, so findByIngresoId, obtenerCartaPorte and findById all use
     * the same key.
     */
    default CartaPorteDto findByIngresoId(int id) {
        return findById(id);
    }

    default CartaPorteDto obtenerCartaPorte(int id) {
        return findById(id);
    }

    default OpcionesParaCartaPorteDto obtenerOpciones() {
        return findOptions();
    }
}
