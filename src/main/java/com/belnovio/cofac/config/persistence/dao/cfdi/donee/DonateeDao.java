package com.belnovio.cofac.config.persistence.dao.cfdi.donee;

import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;

import java.util.List;

/**
 * DAO para donatarias y sus objetos sociales.
 */
public interface DonateeDao {

    // ─── DonatariaAutorizada ─────────────────────────────────────────────────

    /** Inserta una donataria autorizada. */
    int saveDonee(DonatariaDto entidad);

    /** Actualiza una donataria autorizada. */
    void updateDonee(DonatariaDto entidad);

    /** Elimina una donataria autorizada. */
    void deleteDonee(int id);

    /** Reactiva una donataria autorizada. */
    void reactivateDonee(int id);

    // ─── DonatariaObjetoSocial ───────────────────────────────────────────────

    /** Inserta un objeto social. */
    int saveSocialObject(DonatariaObjetoSocialDto osVacio);

    /** Actualiza un objeto social. */
    void updateSocialObject(DonatariaObjetoSocialDto os);

    /** Elimina un objeto social. */
    void deleteSocialObject(int id);

    // ─── Consultas ───────────────────────────────────────────────────────────

    /** Obtiene una donataria por su ID. */
    DonatariaDto findDonee(int id);

    /** Obtiene la donataria predeterminada. */
    DonatariaDto getDefaultDonee();

    /** Lista las donatarias. */
    List<DonatariaDto> listDonees();

    /**
     * Obtiene un objeto social por su ID.
     *
     * @param id identificador del objeto social
     * @return datos del objeto social solicitado
     */
    DonatariaObjetoSocialDto findSocialObject(int id);

    /**
     * Lista los objetos sociales de donatarias.
     *
     * @return listado de objetos sociales
     */
    List<DonatariaObjetoSocialDto> listSocialObjects();
}
