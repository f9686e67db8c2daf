package com.belnovio.cofac.dao2;

import com.belnovio.cofac.dto.global.AddendaDto;

import java.util.List;

import org.json.JSONArray;

/**
 * Implementa el acceso a datos para la tabla de addendas.
 */
public interface AddendaDao {

    /**
     * Inserta una nueva Addenda en BD.
     *
     * @param descripcion  La descripcion de la Addenda.
     * @param layout       El layout de la Addenda.
     * @return El identificador de la Addenda creada.
     */
    int insertAddenda(String descripcion, String layout);

    /**
     * Actualiza una Addenda existente en BD.
     *
     * @param id           El identificador de la Addenda a actualizar.
     * @param descripcion  La descripcion de la Addenda.
     * @param layout       El layout de la Addenda.
     */
    void updateAddenda(int id, String descripcion, String layout);

    /**
     * Borra una Addenda de la BD.
     *
     * @param id El identificador de la Addenda a borrar.
     */
    void deleteAddenda(int id);

    /**
     * Almacena el layout de una Addenda existente en formato JSON.
     *
     * @param id  El identificador de la Addenda existente.
     * @param json El layout en formato JSON.
     */
    void saveAddendaJson(int id, JSONArray json);

    /**
     * Obtiene las Addendas registradas en el sistema.
     *
     * @return La lista de Addendas.
     */
    List<AddendaDto> findAllAddendas();

    /**
     * Obtiene el layout de una Addenda registrada en el sistema en formato JSON.
     *
     * @param id El identificador de la Addenda.
     * @return El JSON con el layout de la Addenda.
     */
    JSONArray getAddendaJson(int id);

}
