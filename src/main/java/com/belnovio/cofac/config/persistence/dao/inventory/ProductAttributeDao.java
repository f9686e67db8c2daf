/*
 * Stores product attributes and attribute groups by id, and resolves a group plus a JSON object of
 * values to an entity id. Reads follow a count, paged list and single-row find pattern driven by
 * Filter lists. Every default method is an alias that forwards to one abstract method, so
 * implementations write only the abstract ones. Some aliases create rows while others only look
 * up.
 */
package com.belnovio.cofac.config.persistence.dao.inventory;

import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

import org.json.JSONObject;

/**
 * DAO de los atributos de producto, sus grupos y las entidades (combinaciones de valores) de cada
 * grupo.
 */
public interface ProductAttributeDao {

    /**
     * Returns the new attribute's id; saveAtributoProducto is the same call.
     */
    int insertAttribute(AtributoProductoDto dto);

    void updateAttribute(AtributoProductoDto dto);

    void deleteAttribute(int id);

    /**
     * Returns the new group's id; saveGrupoAtributoProducto is the same call.
     */
    int insertGroup(GrupoAtributoProductoDto dto);

    void updateGroup(GrupoAtributoProductoDto dto);

    void deleteGroup(int id);

    /** La entidad del grupo con esos valores; si no existe, la crea. */
    int getOrCreateEntity(int groupId, JSONObject json);

    /** La entidad del grupo con esos valores, o 0 si no existe. */
    int findEntityId(int groupId, JSONObject json);

    /**
     * Pair it with listAttributes using the same filters so the total and the pages agree.
     */
    int countAttributes(List<Filter> filters);

    List<AtributoProductoDto> listAttributes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    AtributoProductoDto findAttribute(List<Filter> filters);

    int countGroups(List<Filter> filters);

    List<GrupoAtributoProductoDto> listGroups(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    GrupoAtributoProductoDto findGroup(List<Filter> filters);

    int countEntities(List<Filter> filters);

    List<EntidadAtributoDto> listEntities(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    EntidadAtributoDto findEntity(List<Filter> filters);

    /**
     * Takes a raw List and returns a plain Object, so neither the filters nor the result are
     * type-checked.
     */
    Object findAttributeObject(List filters);

    /*
     * Los nombres con que la llaman las fachadas y los DAOs de productos, movimientos y ventas.
     */

    default int saveAtributoProducto(AtributoProductoDto dto) {
        return insertAttribute(dto);
    }

    default void removeAtributoProducto(int id) {
        deleteAttribute(id);
    }

    default int saveGrupoAtributoProducto(GrupoAtributoProductoDto dto) {
        return insertGroup(dto);
    }

    default void removeGrupoAtributoProducto(int id) {
        deleteGroup(id);
    }

    /**
     * Both this and getEntidadId go through getOrCreateEntity, so they insert a new entity when no
     * entity of the group has these values.
     */
    default int saveProductoAttributes(int groupId, JSONObject json) {
        return getOrCreateEntity(groupId, json);
    }

    /**
     * Despite the lookup-like name, this can create an entity; findEntidadId or
     * buscarEntidadAtributo return 0 for a missing one without writing.
     */
    default int getEntidadId(int groupId, JSONObject json) {
        return getOrCreateEntity(groupId, json);
    }

    default int buscarEntidadAtributo(int groupId, JSONObject json) {
        return findEntityId(groupId, json);
    }

    /**
     * Never writes; returns 0 when no entity of the group has these values, the same as
     * buscarEntidadAtributo.
     */
    default int findEntidadId(int groupId, JSONObject json) {
        return findEntityId(groupId, json);
    }

    default int contarAtributosProducto(List<Filter> filters) {
        return countAttributes(filters);
    }

    default List<AtributoProductoDto> listarAtributosProducto(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listAttributes(filters, orders, pageSize, pageNumber);
    }

    /**
     * Same query as listarAtributosProducto, kept under a second name.
     */
    default List<AtributoProductoDto> listAtributos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listAttributes(filters, orders, pageSize, pageNumber);
    }

    default AtributoProductoDto obtenerAtributoProducto(List<Filter> filters) {
        return findAttribute(filters);
    }

    default int contarGruposAtributoProducto(List<Filter> filters) {
        return countGroups(filters);
    }

    default List<GrupoAtributoProductoDto> listarGruposAtributoProducto(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listGroups(filters, orders, pageSize, pageNumber);
    }

    /**
     * Same query as listarGruposAtributoProducto.
     */
    default List<GrupoAtributoProductoDto> findGrupos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listGroups(filters, orders, pageSize, pageNumber);
    }

    default GrupoAtributoProductoDto obtenerGrupoAtributoProducto(List<Filter> filters) {
        return findGroup(filters);
    }

    default GrupoAtributoProductoDto findGrupo(List<Filter> filters) {
        return findGroup(filters);
    }

    default int contarEntidadesAtributo(List<Filter> filters) {
        return countEntities(filters);
    }

    default List<EntidadAtributoDto> listarEntidadesAtributo(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listEntities(filters, orders, pageSize, pageNumber);
    }

    default EntidadAtributoDto obtenerEntidadAtributo(List<Filter> filters) {
        return findEntity(filters);
    }

    default EntidadAtributoDto findEntidad(List<Filter> filters) {
        return findEntity(filters);
    }

    /**
     * Returns an entity, not an attribute or a group: the same single row as findEntidad and
     * obtenerEntidadAtributo.
     */
    default EntidadAtributoDto findOne(List<Filter> filters) {
        return findEntity(filters);
    }
}
