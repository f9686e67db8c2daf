/*
 * Contract for persona records and their two address kinds, fiscal and carta porte. A persona is
 * written together with its list of fiscal addresses, and each address kind also has its own
 * insert and update. Both kinds share one delete by id. Reads take Filter lists, and only the
 * listing calls add Order and page arguments. Every default method forwards its arguments
 * unchanged to a single abstract method, so an implementation supplies only the abstract set and
 * all aliases stay consistent with it.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

import org.json.JSONObject;

/**
 * DAO de personas (clientes y proveedores) y de sus domicilios fiscales y de carta porte.
 */
public interface PersonaDomicilioService {

    int insertPersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios);

    void updatePersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios);

    void deletePersona(int id);

    /**
     * Both mark methods select the persona by an RFC string instead of the numeric id used
     * elsewhere, and they return a PersonaDto.
     */
    PersonaDto markClienteByRfc(String rfc);

    PersonaDto markProveedorByRfc(String rfc);

    void updateTipoProveedorServicio(int id, String tipoProveedor, String tipoServicio);

    /**
     * puedeEliminarPersona returns this JSONObject unchanged, so the result of that check has
     * whatever shape this method gives it.
     */
    JSONObject countReferences(int id);

    /**
     * Argument order matters: origenId is the source and destinoId the target, and movePersona
     * passes them in that same order.
     */
    void transferReferences(int origenId, int destinoId);

    int insertDomicilioFiscal(DomicilioFiscalDto dto);

    void updateDomicilioFiscal(DomicilioFiscalDto dto);

    int insertDomicilioCartaPorte(DomicilioCartaPorteDto dto);

    void updateDomicilioCartaPorte(DomicilioCartaPorteDto dto);

    /**
     * One delete, taking only an id, serves both fiscal and carta porte addresses; removeDomicilio
     * forwards here.
     */
    void deleteDomicilio(int id);

    int nextNumeroCartaPorte();

    int countPersonas(List<Filter> filters);

    List<PersonaDto> findPersonas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    PersonaDto findPersona(List<Filter> filters);

    DomicilioFiscalDto findDomicilioFiscal(List<Filter> filters);

    /**
     * Takes Order but no page size or number, so all matching fiscal addresses come back in one
     * list.
     */
    List<DomicilioFiscalDto> findDomiciliosFiscales(List<Filter> filters, List<Order> orders);

    List<ClienteConDomicilioDto> findClientesConDomicilio(List<Filter> filters);

    DomicilioCartaPorteDto findDomicilioCartaPorte(List<Filter> filters);

    /**
     * contarDomiciliosCp forwards here, so this count can serve as the total for
     * findDomiciliosCartaPorte paging when both calls receive the same filters.
     */
    int countDomicilios(List<Filter> filters);

    List<DomicilioCartaPorteDto> findDomiciliosCartaPorte(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    /**
     * Takes a raw List and returns Object, so findGeneric's typed filter list passes through
     * without element checks, and callers must cast the result themselves.
     */
    Object findPersonaByFilters(List list);

    /*
     * Los nombres con que la llaman los demás DAOs, las fachadas y la API remota.
     */

    default int insert(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        return insertPersona(dto, domicilios);
    }

    default int create(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        return insertPersona(dto, domicilios);
    }

    default int save(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        return insertPersona(dto, domicilios);
    }

    default int savePersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        return insertPersona(dto, domicilios);
    }

    default int crear(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        return insertPersona(dto, domicilios);
    }

    /**
     * update and editar both call updatePersona, which takes the persona and its fiscal address
     * list together.
     */
    default void update(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        updatePersona(dto, domicilios);
    }

    default void editar(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
        updatePersona(dto, domicilios);
    }

    /**
     * delete, removePersona and eliminar all reach the same deletePersona(id).
     */
    default void delete(int id) {
        deletePersona(id);
    }

    default void removePersona(int id) {
        deletePersona(id);
    }

    default void eliminar(int id) {
        deletePersona(id);
    }

    default JSONObject puedeEliminarPersona(int id) {
        return countReferences(id);
    }

    default void movePersona(int origenId, int destinoId) {
        transferReferences(origenId, destinoId);
    }

    default int saveDomicilioFiscal(DomicilioFiscalDto dto) {
        return insertDomicilioFiscal(dto);
    }

    default int saveDomicilioCartaPorte(DomicilioCartaPorteDto dto) {
        return insertDomicilioCartaPorte(dto);
    }

    default void removeDomicilio(int id) {
        deleteDomicilio(id);
    }

    /**
     * Seven lookups here forward to findPersona, findById among them. findById takes a Filter list
     * rather than an id, so an id lookup has to be written as a filter.
     */
    default PersonaDto findOne(List<Filter> filters) {
        return findPersona(filters);
    }

    default PersonaDto find(List<Filter> filters) {
        return findPersona(filters);
    }

    default PersonaDto findFirst(List<Filter> filters) {
        return findPersona(filters);
    }

    default PersonaDto findAny(List<Filter> filters) {
        return findPersona(filters);
    }

    default PersonaDto findById(List<Filter> filters) {
        return findPersona(filters);
    }

    default PersonaDto findByCriteria(List<Filter> filters) {
        return findPersona(filters);
    }

    default Object findGeneric(List<Filter> filters) {
        return findPersonaByFilters(filters);
    }

    default PersonaDto obtenerPersona(List<Filter> filters) {
        return findPersona(filters);
    }

    /**
     * Both count aliases use countPersonas. Pass them the same filters as findPage, listarPersonas
     * or obtenerListaParaCatalogo so the total matches the pages.
     */
    default int contarPersonas(List<Filter> filters) {
        return countPersonas(filters);
    }

    default int obtenerCantidadParaCatalogo(List<Filter> filters) {
        return countPersonas(filters);
    }

    /**
     * findOne and findPage match BaseDao's signatures, but this interface does not extend BaseDao
     * and has no count(List<Filter>).
     */
    default List<PersonaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findPersonas(filters, orders, pageSize, pageNumber);
    }

    default List<PersonaDto> listarPersonas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findPersonas(filters, orders, pageSize, pageNumber);
    }

    default List<PersonaDto> obtenerListaParaCatalogo(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findPersonas(filters, orders, pageSize, pageNumber);
    }

    /**
     * Despite its general name, findDomicilio returns a fiscal address only; a carta porte address
     * comes from obtenerDomicilioCp.
     */
    default DomicilioFiscalDto findDomicilio(List<Filter> filters) {
        return findDomicilioFiscal(filters);
    }

    default DomicilioFiscalDto obtenerDomicilioFiscal(List<Filter> filters) {
        return findDomicilioFiscal(filters);
    }

    /**
     * findDomicilios likewise lists fiscal addresses only; carta porte addresses are listed
     * through listarDomiciliosCp.
     */
    default List<DomicilioFiscalDto> findDomicilios(List<Filter> filters, List<Order> orders) {
        return findDomiciliosFiscales(filters, orders);
    }

    default List<DomicilioFiscalDto> obtenerDomiciliosFiscales(List<Filter> filters, List<Order> orders) {
        return findDomiciliosFiscales(filters, orders);
    }

    default List<ClienteConDomicilioDto> obtenerClientesConDomicilioFiscal(List<Filter> filters) {
        return findClientesConDomicilio(filters);
    }

    /**
     * Takes no arguments, so the number it returns does not depend on any persona or filter.
     */
    default int obtenerDomicilioCpSiguienteNumero() {
        return nextNumeroCartaPorte();
    }

    default DomicilioCartaPorteDto obtenerDomicilioCp(List<Filter> filters) {
        return findDomicilioCartaPorte(filters);
    }

    default int contarDomiciliosCp(List<Filter> filters) {
        return countDomicilios(filters);
    }

    default List<DomicilioCartaPorteDto> listarDomiciliosCp(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findDomiciliosCartaPorte(filters, orders, pageSize, pageNumber);
    }
}
