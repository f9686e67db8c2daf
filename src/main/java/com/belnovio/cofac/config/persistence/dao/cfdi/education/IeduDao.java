/*
 * Persists IEDU records of income lines through five abstract methods. The Spanish-named defaults
 * only forward to them, so an implementation supplies the abstract ones and every older name
 * follows.
 */
package com.belnovio.cofac.config.persistence.dao.cfdi.education;

import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;

/**
 * DAO del complemento de instituciones educativas (IEDU) de las partidas de ingreso.
 */
public interface IeduDao {

    /** Inserta un IEDU y devuelve su identificador. */
    int insert(IeduDto dto);

    /** Actualiza un IEDU. */
    void update(IeduDto dto);

    /** Elimina un IEDU. */
    void delete(int id);

    /**
     * Takes the id that insert or create returned; obtenerIedu reaches the same lookup.
     */
    IeduDto findById(int id);

    /** El último IEDU capturado para la persona con esa CURP. */
    IeduDto findLatestByPersonaAndCurp(int personaId, String curp);

    /*
     * Los nombres con que la llaman el DAO de ingresos y las fachadas.
     */

    default int create(IeduDto dto) {
        return insert(dto);
    }

    default IeduDto obtenerIedu(int id) {
        return findById(id);
    }

    default IeduDto obtenerIeduUltimoParaPersona(int personaId, String curp) {
        return findLatestByPersonaAndCurp(personaId, curp);
    }
}
