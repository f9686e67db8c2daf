/*
 * Stores people (personas) who act as clients, suppliers or operators, together with their fiscal
 * and carta porte addresses, through the company query context inherited from QueryDaoSupport.
 * Writes are built as Query objects, guarded by count queries, and fail through Spring Assert,
 * which throws IllegalArgumentException and stops the method before it writes anything more.
 * updatePersona, updateDomicilio and updateProveedorTipoServicio read the stored row first and
 * send only the columns that differ. countPersonaReferences and transferPersonaReferences walk the
 * same dependent tables, and deletePersona refuses while a subset of them still points at the
 * persona. Address writes go through two private helpers that pick fiscal or carta porte behaviour
 * from whichever argument is non-null.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.mapper.partida.DomicilioCartaPorteRowMapper;
import com.belnovio.cofac.mapper.partida.DomicilioFiscalRowMapper;
import com.belnovio.cofac.mapper.partida.PersonaRowMapper;
import com.belnovio.cofac.mapper.cfdi.ClienteConDomicilioRowMapper;
import com.belnovio.cofac.core.service.empresa.PersonaService;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Relies on QueryDaoSupport for queryInt, queryList, executeUpdate, applyFilters, applyOrders,
 * singleOrNull, getJdbcTemplate and getEmpresaContext. Each write method issues its statements one
 * after another, so whether a multi-statement method is atomic depends on any transaction wrapped
 * around the call.
 */
public class PersonaServiceImpl extends QueryDaoSupport implements PersonaService
{
  /**
   * Company data context. It is used here only to look up a sales agent by id when a persona is
   * created or updated.
   */
  @Autowired
  private EmpresaDataContext dataContext;

    /**
     * Strips surrounding whitespace from five text fields on the caller's DTO and turns null into
     * an empty string. createPersona calls it only after its supplier and uniqueness checks, so
     * those checks see the values exactly as passed in.
     */
    private void trimPersonaFields(PersonaDto persona)
      {
         persona.setNombre(StringUtils.trimToEmpty(persona.getNombre()));
         persona.setRfc(StringUtils.trimToEmpty(persona.getRfc()));
         persona.setCurp(StringUtils.trimToEmpty(persona.getCurp()));
         persona.setTipoProveedor(StringUtils.trimToEmpty(persona.getTipoProveedor()));
         persona.setTipoServicio(StringUtils.trimToEmpty(persona.getTipoServicio()));
      } //end of trimPersonaFields

    @Override
    public int createPersona(PersonaDto persona, List<DomicilioFiscalDto> domiciliosFiscales)
      {
         // This branch runs only when persona is null, so the assert always throws here. Every
         // later line can therefore dereference persona.
         if (persona == null)
         {
            Assert.notNull(persona, "El dto de persona es nulo");
         } //end of if

         if (domiciliosFiscales == null)
         {
            // A null address list is treated as empty. Both address loops then do nothing, and
            // only the persona row is inserted.
            domiciliosFiscales = Collections.EMPTY_LIST;
         } //end of if

         // A supplier must carry both tipoProveedor and tipoServicio. A non-supplier may leave
         // them null, and trimPersonaFields later stores them as empty strings.
         if (persona.isProveedor())
         {
            Assert.notNull(persona.getTipoProveedor(), "Seleccione tipo de tercero cuando el contribuyente sea un proveedor");
            Assert.notNull(persona.getTipoServicio(), "Seleccione el servicio cuando el contribuyente sea un proveedor");
         } //end of if

         // Uniqueness depends on the rfc. An ordinary rfc may belong to only one persona. The two
         // generic values named in the error message below may be shared as long as the name
         // differs. Example: a second persona with rfc XAXX010101000 and a new name passes, while
         // one with the same name as an existing one fails.
         if (! "XAXX010101000".equals(persona.getRfc()) && ! "XEXX010101000".equals(persona.getRfc()))
         {
            // Counts personas that already have this rfc. Assert.isTrue(false, ...) is used to
            // throw with a message, so any match aborts before the sequence is advanced or
            // anything is written.
            if (queryInt(Query.select(getEmpresaContext().getQueryContext(), "persona as e").setProjection(Projections.count("*")).add(Restrictions.eq("e.rfc", persona.getRfc()))) > 0)
            {
               Assert.isTrue(false, "El rfc ya existe");
            } //end of if
         }
         else
         {
            // For the generic RFCs a row counts as a duplicate only when both the name and the rfc
            // match.
            if (queryInt(Query.select(getEmpresaContext().getQueryContext(), "persona as e").setProjection(Projections.count("*")).add(Restrictions.eq("e.nombre", persona.getNombre())).add(Restrictions.eq("e.rfc", persona.getRfc()))) > 0)
            {
               Assert.isTrue(false, "El nombre ya existe para los RFC's genéricos de público y extranjero");
            } //end of if
         } //end of else

          // Trimming happens here, after validation, so the insert below stores trimmed nombre,
          // rfc, curp, tipoProveedor and tipoServicio values.
          trimPersonaFields(persona);

          for (DomicilioFiscalDto domicilioFiscal : domiciliosFiscales)
          {
             // Each address goes through CurrencyUtils.normalize before the persona row exists.
             // createDomicilioFiscal calls it again on the same object later.
             CurrencyUtils.normalize(domicilioFiscal);
          } //end of for

          AgenteVentasDto agenteVentas = null;
          // An agenteVentasId of zero or less means no agent. A positive id must resolve to an
          // existing agent, otherwise the assert throws before the insert. The stored
          // agenteventas_id is taken from the loaded agent, not from the DTO.
          if (persona.getAgenteVentasId() > 0)
          {
             agenteVentas = dataContext.agenteVentasDao().findAgenteVentas(FilterBuilder.filterById(persona.getAgenteVentasId()));
             Assert.notNull(agenteVentas, "El agente de ventas no existe con el id proporcionado");
          } //end of if

          // validates that the extra data is well-formed JSON
          if (persona.getExtra() != null)
          {
             // org.json throws JSONException when the text is not a JSON object. The parsed object
             // is thrown away and the raw string is stored, so invalid text stops the method
             // before the sequence is read or any row is written.
             new JSONObject(persona.getExtra());
          } //end of if

          // The id is drawn from persona_sequence before the insert. The same value is then
          // written into the row, stamped onto every address and returned to the caller.
          int personaId = queryInt(Query.fromSequence(getEmpresaContext().getQueryContext(), "persona_sequence"));
          // Columns copied straight from the DTO keep their nulls. nombre, curp, numerocliente and
          // numeroproveedor go through trimToEmpty, and regimenesfiscales goes through trimToNull,
          // so a blank value is stored as null.
          executeUpdate(
                          Query.insert(getEmpresaContext().getQueryContext(), "persona")
                                  .addValue("id", personaId)
                                  .addValue("nombre", StringUtils.trimToEmpty(persona.getNombre()))
                                  .addValue("rfc", persona.getRfc())
                                  .addValue("curp", StringUtils.trimToEmpty(persona.getCurp()))
                                  .addValue("regimenesfiscales", StringUtils.trimToNull(persona.getRegimenesFiscales()))
                                  .addValue("paisresidencia", persona.getPaisResidencia())
                                  .addValue("identificacionfiscal", persona.getIdentificacionFiscal())
                                  .addValue("cliente", persona.isCliente())
                                  .addValue("numerocliente", StringUtils.trimToEmpty(persona.getNumeroCliente()))
                                  .addValue("usopredeterminado", persona.getUsoPredeterminado())
                                  .addValue("clientecorreoventas", persona.getClienteCorreoVentas())
                                  .addValue("clientecorreopagos", persona.getClienteCorreoPagos())
                                  .addValue("clientecredito", persona.isClienteCredito())
                                  .addValue("clientesaldoinicial", persona.getClienteSaldoInicial())
                                  .addValue("clientelimitecredito", persona.getClienteLimiteCredito())
                                  .addValue("clientediascredito", persona.getClienteDiasCredito())
                                  .addValue("clienteperiodopago", persona.getClientePeriodoPago())
                                  .addValue("clientediapago", persona.getClienteDiaPago())
                                  .addValue("agenteventas_id", (agenteVentas != null ? agenteVentas.getId() : null))
                                  .addValue("proveedor", persona.isProveedor())
                                  .addValue("numeroproveedor", StringUtils.trimToEmpty(persona.getNumeroProveedor()))
                                  .addValue("tipoProveedor", persona.getTipoProveedor())
                                  .addValue("tipoServicio", persona.getTipoServicio())
                                  .addValue("proveedorcorreopagos", persona.getProveedorCorreoPagos())
                                  .addValue("proveedorcredito", persona.isProveedorCredito())
                                  .addValue("proveedordiascredito", persona.getProveedorDiasCredito())
                                  .addValue("operador", persona.isOperador())
                                  .addValue("extra", persona.getExtra())
            );

          // Addresses are written only after the persona row exists, and each one gets the new
          // persona id first. That order matters because createDomicilioFiscal asserts personaId >
          // 0, and it also requires each incoming address to have an id of zero or less.
          for (DomicilioFiscalDto domicilioFiscal : domiciliosFiscales)
          {
             domicilioFiscal.setPersonaId(personaId);
             createDomicilioFiscal(domicilioFiscal);
          } //end of for

          return personaId;
      } //end of createPersona

    @Override
    public void updatePersona(PersonaDto persona, List<DomicilioFiscalDto> domiciliosFiscales)
    {
       // As in createPersona, this branch runs only for a null persona, so the assert always
       // throws.
       if (persona == null)
       {
          Assert.notNull(persona, "El dto de persona es nulo");
       }

       // Same supplier rule as createPersona. Unlike creation, no trimming is applied, so values
       // are compared and stored exactly as given.
       if (persona.isProveedor())
       {
          Assert.notNull(persona.getTipoProveedor(), "Seleccione tipo de tercero cuando el contribuyente sea un proveedor");
          Assert.notNull(persona.getTipoServicio(), "Seleccione el servicio cuando el contribuyente sea un proveedor");
       } //end of if

       // The stored row is the baseline for every comparison below. A persona id with no row fails
       // here, before any statement is executed.
       PersonaDto fromDb = findPersona(FilterFactory.toList(FilterFactory.eq("e.id", persona.getId())));
       Assert.notNull(fromDb, "La persona no fue encontrada con el id indicado");
       // A column is added to this update only when its new value differs from the stored one, so
       // an unchanged DTO produces no UPDATE at all.
       Query update = Query.update(getEmpresaContext().getQueryContext(), "persona");

       if (Helper.isDiff(fromDb.getNombre(), persona.getNombre()))
       {
          update.addValue("nombre", persona.getNombre());
       }

       // The rfc uniqueness check runs only when the rfc actually changes, so saving a persona
       // with its own rfc never trips it. On update no duplicate check is made for the two generic
       // RFCs.
       if (Helper.isDiff(fromDb.getRfc(), persona.getRfc()))
       {
          if (! "XAXX010101000".equals(persona.getRfc()) && ! "XEXX010101000".equals(persona.getRfc()))
          {
             if (queryInt(Query.select(getEmpresaContext().getQueryContext(), "persona").setProjection(Projections.count("*")).add(Restrictions.eq("rfc", persona.getRfc()))) > 0)
             {
                Assert.isTrue(false, "El rfc ya existe");
             }
          }

          update.addValue("rfc", persona.getRfc());
       }

       if (Helper.isDiff(fromDb.getCurp(), persona.getCurp()))
       {
          update.addValue("curp", persona.getCurp());
       }

       if (Helper.isDiff(fromDb.getRegimenesFiscales(), persona.getRegimenesFiscales()))
       {
          update.addValue("regimenesfiscales", persona.getRegimenesFiscales());
       }

       if (Helper.isDiff(fromDb.getPaisResidencia(), persona.getPaisResidencia()))
       {
          update.addValue("paisresidencia", persona.getPaisResidencia());
       }

       if (Helper.isDiff(fromDb.getIdentificacionFiscal(), persona.getIdentificacionFiscal()))
       {
          update.addValue("identificacionfiscal", persona.getIdentificacionFiscal());
       }

       // Flag fields are compared with != instead of Helper.isDiff.
       if (fromDb.isCliente() != persona.isCliente())
       {
          update.addValue("cliente", persona.isCliente());
       }

       if (Helper.isDiff(fromDb.getNumeroCliente(), persona.getNumeroCliente()))
       {
          update.addValue("numeroCliente", persona.getNumeroCliente());
       }

       if (Helper.isDiff(fromDb.getUsoPredeterminado(), persona.getUsoPredeterminado()))
       {
          update.addValue("usopredeterminado", persona.getUsoPredeterminado());
       }

       if (Helper.isDiff(fromDb.getClienteCorreoVentas(), persona.getClienteCorreoVentas()))
       {
          update.addValue("clientecorreoventas", persona.getClienteCorreoVentas());
       }

       if (Helper.isDiff(fromDb.getClienteCorreoPagos(), persona.getClienteCorreoPagos()))
       {
          update.addValue("clientecorreopagos", persona.getClienteCorreoPagos());
       }

       if (fromDb.isClienteCredito() != persona.isClienteCredito())
       {
          update.addValue("clientecredito", persona.isClienteCredito());
       }

       if (Helper.isDiff(fromDb.getClienteSaldoInicial(), persona.getClienteSaldoInicial()))
       {
          update.addValue("clientesaldoinicial", persona.getClienteSaldoInicial());
       }

       if (Helper.isDiff(fromDb.getClienteLimiteCredito(), persona.getClienteLimiteCredito()))
       {
          update.addValue("clientelimitecredito", persona.getClienteLimiteCredito());
       }

       // The day count is compared with != like the flags, so any numeric change is written.
       if (fromDb.getClienteDiasCredito() != persona.getClienteDiasCredito())
       {
          update.addValue("clientediascredito", persona.getClienteDiasCredito());
       }

       if (Helper.isDiff(fromDb.getClientePeriodoPago(), persona.getClientePeriodoPago()))
       {
          update.addValue("clienteperiodopago", persona.getClientePeriodoPago());
       }

       if (Helper.isDiff(fromDb.getClienteDiaPago(), persona.getClienteDiaPago()))
       {
          update.addValue("clientediapago", persona.getClienteDiaPago());
       }

       // The agent is handled by id. Zero clears the column to null, and any other changed value
       // must resolve to an existing agent. Example: moving from agent 4 to agent 7 loads agent 7
       // and stores its id, while moving from 4 to 0 writes null.
       if (fromDb.getAgenteVentasId() != persona.getAgenteVentasId())
       {
          if (persona.getAgenteVentasId() == 0)
          {
             update.addValue("agenteventas_id", null);
          } //end of if
          else
          {
             AgenteVentasDto agenteVentas = dataContext.agenteVentasDao().findAgenteVentas(FilterBuilder.filterById(persona.getAgenteVentasId()));
             Assert.notNull(agenteVentas, "El agente de ventas no existe con el id proporcionado");

             update.addValue("agenteventas_id", agenteVentas.getId());
          } //end of else
       } //end of if

       if (fromDb.isProveedor() != persona.isProveedor())
       {
          update.addValue("proveedor", persona.isProveedor());
       }

       if (Helper.isDiff(fromDb.getNumeroProveedor(), persona.getNumeroProveedor()))
       {
          update.addValue("numeroProveedor", persona.getNumeroProveedor());
       }

       if (Helper.isDiff(fromDb.getTipoProveedor(), persona.getTipoProveedor()))
       {
          update.addValue("tipoProveedor", persona.getTipoProveedor());
       }

       if (Helper.isDiff(fromDb.getTipoServicio(), persona.getTipoServicio()))
       {
          update.addValue("tipoServicio", persona.getTipoServicio());
       }

       if (Helper.isDiff(fromDb.getProveedorCorreoPagos(), persona.getProveedorCorreoPagos()))
       {
          update.addValue("proveedorcorreopagos", persona.getProveedorCorreoPagos());
       }

       if (fromDb.isProveedorCredito() != persona.isProveedorCredito())
       {
          update.addValue("proveedorcredito", persona.isProveedorCredito());
       }

       if (Helper.isDiff(fromDb.getProveedorDiasCredito(), persona.getProveedorDiasCredito()))
       {
          update.addValue("proveedordiascredito", persona.getProveedorDiasCredito());
       }

       if (fromDb.isOperador() != persona.isOperador())
       {
          update.addValue("operador", persona.isOperador());
       }

       // extra is compared with Helper.isDiffJson rather than as plain text. Unlike in
       // createPersona, the new value is not parsed before it is stored.
       if (Helper.isDiffJson(fromDb.getExtra(), persona.getExtra()))
       {
          update.addValue("extra", persona.getExtra());
       }

       // The id restriction is attached only when at least one value was collected. If nothing was
       // collected, the statement is not executed.
       if (update.getValues().size() > 0)
       {
          update.add(Restrictions.eq("id", persona.getId()));
          executeUpdate(update);
       } //end of if

       // A null list leaves the stored fiscal addresses untouched. A non-null list is treated as
       // the full desired set, so an empty list marks every stored fiscal address for deletion.
       if (domiciliosFiscales != null)
       {
          // Only fiscal addresses are loaded, because findDomiciliosFiscales fixes tipo to Fiscal.
          // The persona's carta porte addresses are never matched or deleted here.
          List<DomicilioFiscalDto> fromDbDomicilios = findDomiciliosFiscales(
                  FilterFactory.toList(FilterFactory.eq("e.persona_id", persona.getId())),
                  null);

          // Maps each stored address id to its DTO. Entries still left in the map after the loop
          // below are the addresses to delete.
          Map<Integer, DomicilioFiscalDto> mapDomicilios = fromDbDomicilios.stream()
                  .collect(Collectors.toMap(
                          (domicilio) -> {return domicilio.getId();},
                          Function.identity()
                  ));

          // An incoming address whose id matches a stored one is updated and removed from the map.
          // Any other address is created under this persona, which requires its id to be zero or
          // less. Example: stored ids {10, 11} and incoming {10, a new one with id 0} update 10,
          // insert the new one and leave 11 for deletion.
          for (DomicilioFiscalDto domicilioFiscal : domiciliosFiscales)
          {
             if (mapDomicilios.containsKey(domicilioFiscal.getId()))
             {
                mapDomicilios.remove(domicilioFiscal.getId());
                updateDomicilioFiscal(domicilioFiscal);
             }
             else
             {
                // Uses the stored persona id. It equals persona.getId() because fromDb was loaded
                // with that id.
                domicilioFiscal.setPersonaId(fromDb.getId());
                createDomicilioFiscal(domicilioFiscal);
             } //end of else
          } //end of for

          // A leftover address is deleted only if no cotizacion, ingreso, tickettemporal or venta
          // row points at it through domicilio_id. The sum over the unioned per-table counts is
          // zero exactly when all four counts are zero.
          for(DomicilioFiscalDto domicilio : mapDomicilios.values())
          {
             // The schema name comes from the company context and is prefixed to each table,
             // because this count is plain SQL sent through JdbcTemplate rather than a Query.
             String dbName = Query.buildEmpresaSchema(getEmpresaContext().getQueryContext());
             StringBuilder sql = new StringBuilder();
             sql.append("select sum(s.reg) from (");
             sql.append("select count(e.id) as reg from " + dbName + ".cotizacion e where e.domicilio_id = " + Integer.toString(domicilio.getId()));
             sql.append(" union ");
             sql.append("select count(e.id) as reg  from " + dbName + ".ingreso e where e.domicilio_id = " + Integer.toString(domicilio.getId()));
             sql.append(" union ");
             sql.append("select count(e.id) as reg  from " + dbName + ".tickettemporal e where e.domicilio_id = " + Integer.toString(domicilio.getId()));
             sql.append(" union ");
             sql.append("select count(e.id) as reg  from " + dbName + ".venta e where e.domicilio_id = " + Integer.toString(domicilio.getId()));
             sql.append(") as s");

             // The message quotes the street and exterior number so the user can tell which
             // address blocked the save.
             Assert.isTrue(getJdbcTemplate().queryForInt(sql.toString()) == 0
                           , "No se puede eliminar el domicilio del cliente (" + domicilio.getCalle() + " No. " + domicilio.getExterior() + ") por que yá fue utilizado");
             executeUpdate(
                             Query.delete(getEmpresaContext().getQueryContext(), "domicilio")
                                     .add(Restrictions.eq("id", domicilio.getId()))
             );
          } //end of for
       } //end of if
    }

  /**
   * Deletes a persona only when none of nine tables references it: ingreso, egreso, cotizacion,
   * alumno, cuentabancaria, empleadonomina, cuentaporpagar, ventamovimiento and venta. Each check
   * throws with its own message, and the first one that fails stops the method before any delete.
   */
  @Override
  public void deletePersona(int id)
  {
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "ingreso").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", id))) == 0, "No se puede eliminar al cliente por que ya fue utilizado en comprobantes emitidos");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "egreso").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", id))) == 0, "No se puede eliminar al proveedor por que ya fue utilizado en comprobantes recibidos");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "cotizacion").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", id))) == 0, "No se puede eliminar el cliente por que fue utilizado en cotizaciones");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "alumno").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", id))) == 0, "No se puede eliminar el cliente por que fue asignado como padre de familia en el catálogode alumnos");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "cuentabancaria").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", id))) == 0, "No se puede eliminar el cliente/proveedor por que ya le fueron asignadas cuentas bancarias");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "empleadonomina").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", id))) == 0, "No se puede eliminar la persona por que está asociada a un empleado");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "cuentaporpagar").setProjection(Projections.count("*")).add(Restrictions.eq("beneficiario_id", id))) == 0, "No se puede eliminar el proveedor por que está asignado en algunas cuentas por pagar");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "ventamovimiento").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", id))) == 0, "No se puede eliminar el cliente por que le fue vendido a crédito desde el punto de ventas");
    Assert.isTrue(queryInt(Query.select(getEmpresaContext().getQueryContext(), "venta").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", id))) == 0, "No se puede eliminar el cliente por que fue utilizado para ventas en el punto de ventas");

    // Once the checks pass, relacionpoliza links and every address of the persona are removed
    // instead of blocking the delete. The persona row is deleted last, after the rows in those two
    // tables that refer to it.
    executeUpdate(
            Query.delete(getEmpresaContext().getQueryContext(), "relacionpoliza")
                    .add(Restrictions.eq("persona_id", id))
    );

    executeUpdate(
            Query.delete(getEmpresaContext().getQueryContext(), "domicilio")
                    .add(Restrictions.eq("persona_id", id))
    );

    executeUpdate(
            Query.delete(getEmpresaContext().getQueryContext(), "persona")
                    .add(Restrictions.eq("id", id))
    );
  } //end of deletePersona

  @Override
  public PersonaDto markAsCliente(String rfc)
  {
    // A null, empty or whitespace-only rfc is rejected, because trimToNull maps all three to null.
    if (StringUtils.trimToNull(rfc) == null)
    {
      Assert.isTrue(false, "El rfc es inválido");
    } //end of if

    // The generic RFCs are refused because createPersona lets several personas share them, and the
    // update below selects rows by rfc alone.
    if ("XAXX010101000".equals(rfc) || "XEXX010101000".equals(rfc))
    {
      Assert.isTrue(false, "El rfc no debe ser para el públic en general o para extranjeros");
    } //end of if

    // Every persona row with this rfc is flagged. For ordinary RFCs, createPersona keeps that to a
    // single row.
    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "persona")
                    .addValue("cliente", Boolean.TRUE)
                    .add(Restrictions.eq("rfc", rfc))
    );

    // Reloads the persona by rfc after the update and returns it with the client flag set.
    PersonaDto persona = findPersona(FilterFactory.toList(FilterFactory.eq("e.rfc", rfc)));
    persona.setCliente(true);
    return persona;
  } //end of markAsCliente

  @Override
  public PersonaDto markAsProveedor(String rfc)
  {
    if (StringUtils.trimToNull(rfc) == null)
    {
      Assert.isTrue(false, "El rfc es inválido");
    } //end of if

    if ("XAXX010101000".equals(rfc) || "XEXX010101000".equals(rfc))
    {
      Assert.isTrue(false, "El rfc no debe ser para el públic en general o para extranjeros");
    } //end of if

    // Along with the supplier flag, fixed defaults Nacional and Otros are written for
    // tipoProveedor and tipoServicio. This satisfies the rule in createPersona and updatePersona
    // that a supplier carries both fields, and it overwrites any values already stored.
    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "persona")
                    .addValue("tipoProveedor", "Nacional")
                    .addValue("tipoServicio", "Otros")
                    .addValue("proveedor", Boolean.TRUE)
                    .add(Restrictions.eq("rfc", rfc))
    );

    // The same three values are set on the returned DTO so it matches what was just written.
    PersonaDto persona = findPersona(FilterFactory.toList(FilterFactory.eq("e.rfc", rfc)));
    persona.setProveedor(true);
    persona.setTipoProveedor("Nacional");
    persona.setTipoServicio("Otros");

    return persona;
  } //end of markAsProveedor

  @Override
  public void updateProveedorTipoServicio(int proveedorId, String tipoProveedor, String tipoServicio)
  {
    // Loads the supplier and compares the two classification fields with the stored ones. Only the
    // fields that changed are collected, and here they are named as lower-case columns.
    PersonaDto persona = findPersona(FilterFactory.toList(FilterFactory.eq("e.id", proveedorId)));
    Query update = Query.update(getEmpresaContext().getQueryContext(), "persona");

    if (Helper.isDiff(persona.getTipoProveedor(), tipoProveedor))
    {
      update.addValue("tipoproveedor", tipoProveedor);
    } //end of if

    if (Helper.isDiff(persona.getTipoServicio(), tipoServicio))
    {
      update.addValue("tiposervicio", tipoServicio);
    } //end of if

    // The id restriction is attached only when at least one of the two fields changed.
    if (update.getValues().size() > 0)
    {
      update.add(Restrictions.eq("id", proveedorId));
      executeUpdate(update);
    } //end of if

    executeUpdate(update);
  } //end of updateProveedorTipoServicio

  @Override
  public JSONObject countPersonaReferences(int personaId)
  {
    // An unknown persona id fails before any count is run.
    PersonaDto persona = findPersona(FilterBuilder.filterById(personaId));
    Assert.notNull(persona, "La persona no existe con el id proporcionado");

    // Keys are user-facing labels and values are row counts. A table with no references adds no
    // key, so an empty object means none of the fifteen tables points at the persona. Example: 3
    // ingreso rows and 1 cuentabancaria row give {"CFDI's Emitidos":3,"Cuentas Bancarias":1}.
    JSONObject referencias = new JSONObject();

    // Each table is matched on its own reference column: persona_id, cliente_id, beneficiario_id,
    // proveedor_id or propietario_id, the same columns transferPersonaReferences rewrites.
    int count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "ingreso").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", personaId)));
    if (count > 0)
    {
      referencias.put("CFDI's Emitidos", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "egreso").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", personaId)));
    if (count > 0)
    {
      referencias.put("CFDI's Recibidos", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "cotizacion").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", personaId)));
    if (count > 0)
    {
      referencias.put("Cotizaciones", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "alumno").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", personaId)));
    if (count > 0)
    {
      referencias.put("Alumnos", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "cuentabancaria").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", personaId)));
    if (count > 0)
    {
      referencias.put("Cuentas Bancarias", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "empleadonomina").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", personaId)));
    if (count > 0)
    {
      referencias.put("Empleados", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "cuentaporcobrar").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", personaId)));
    if (count > 0)
    {
      referencias.put("Cuentas por Cobrar", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "cuentaporpagar").setProjection(Projections.count("*")).add(Restrictions.eq("beneficiario_id", personaId)));
    if (count > 0)
    {
      referencias.put("Cuentas por Pagar", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "relacionpoliza").setProjection(Projections.count("*")).add(Restrictions.eq("persona_id", personaId)));
    if (count > 0)
    {
      referencias.put("Memoria Contable", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "producto").setProjection(Projections.count("*")).add(Restrictions.eq("proveedor_id", personaId)));
    if (count > 0)
    {
      referencias.put("Proveedor de Produtos", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "tickettemporal").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", personaId)));
    if (count > 0)
    {
      referencias.put("Ticket's En Proceso", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "ventamovimiento").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", personaId)));
    if (count > 0)
    {
      referencias.put("Movimientos a Crédito en el PDV", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "venta").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", personaId)));
    if (count > 0)
    {
      referencias.put("Ventas en el PDV", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "ordenservicio").setProjection(Projections.count("*")).add(Restrictions.eq("cliente_id", personaId)));
    if (count > 0)
    {
      referencias.put("Ordenes de Servicio", count);
    } //end of if

    count = queryInt(Query.select(getEmpresaContext().getQueryContext(), "transporte").setProjection(Projections.count("*")).add(Restrictions.eq("propietario_id", personaId)));
    if (count > 0)
    {
      referencias.put("Propietarios", count);
    } //end of if

    return referencias;
  } //end of countPersonaReferences

  @Override
  public void transferPersonaReferences(int fuentePersonaId, int destinoPersonaId)
  {
    // Both personas must exist, and the ids of the loaded rows are used in every statement. If
    // source and destination are the same persona, the statements write the same ids back, but
    // that persona's addresses still lose their default flag.
    PersonaDto fuente = findPersona(FilterBuilder.filterById(fuentePersonaId));
    Assert.notNull(fuente, "La persona origen no existe con el id proporcionado");

    PersonaDto destino = findPersona(FilterBuilder.filterById(destinoPersonaId));
    Assert.notNull(destino, "La persona destino no existe con el id proporcionado");

    // Each table that references the source persona is re-pointed to the destination, one
    // statement per table. The tables are the fifteen counted in countPersonaReferences plus
    // domicilio. The source persona row itself is not deleted here.
    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "ingreso")
                    .addValue("persona_id", destino.getId())
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    // Moved addresses arrive as non-default, so the destination's own default address remains its
    // default.
    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "domicilio")
                    .addValue("persona_id", destino.getId())
                    .addValue("predeterminado", Boolean.FALSE)
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "egreso")
                    .addValue("persona_id", destino.getId())
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "cotizacion")
                    .addValue("cliente_id", destino.getId())
                    .add(Restrictions.eq("cliente_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "alumno")
                    .addValue("persona_id", destino.getId())
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "cuentabancaria")
                    .addValue("persona_id", destino.getId())
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "empleadonomina")
                    .addValue("persona_id", destino.getId())
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "cuentaporcobrar")
                    .addValue("cliente_id", destino.getId())
                    .add(Restrictions.eq("cliente_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "cuentaporpagar")
                    .addValue("beneficiario_id", destino.getId())
                    .add(Restrictions.eq("beneficiario_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "relacionpoliza")
                    .addValue("persona_id", destino.getId())
                    .add(Restrictions.eq("persona_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "producto")
                    .addValue("proveedor_id", destino.getId())
                    .add(Restrictions.eq("proveedor_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "tickettemporal")
                    .addValue("cliente_id", destino.getId())
                    .add(Restrictions.eq("cliente_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "ventamovimiento")
                    .addValue("cliente_id", destino.getId())
                    .add(Restrictions.eq("cliente_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "venta")
                    .addValue("cliente_id", destino.getId())
                    .add(Restrictions.eq("cliente_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "ordenservicio")
                    .addValue("cliente_id", destino.getId())
                    .add(Restrictions.eq("cliente_id", fuente.getId()))
    );

    executeUpdate(
            Query.update(getEmpresaContext().getQueryContext(), "transporte")
                    .addValue("propietario_id", destino.getId())
                    .add(Restrictions.eq("propietario_id", fuente.getId()))
    );
  } //end of transferPersonaReferences

  @Override
  public int createDomicilioFiscal(DomicilioFiscalDto domicilio)
    {
      // A new fiscal address must not have an id yet and must name its persona. The same object is
      // passed as both the base and the fiscal argument, which makes insertDomicilio store tipo
      // Fiscal along with the contact columns.
      Assert.notNull(domicilio, "El dto es nulo");
      Assert.isTrue(domicilio.getId() <= 0, "El id del domicilio fiscal es mayor que cero");
      Assert.isTrue(domicilio.getPersonaId() > 0, "El domicilio no indica el id de la persona");
      CurrencyUtils.normalize(domicilio);
      return insertDomicilio(domicilio, domicilio, null);
    } //end of createDomicilioFiscal

    @Override
    public void updateDomicilioFiscal(DomicilioFiscalDto domicilio)
      {
        // Requires an existing id. persona_id is never rewritten by updateDomicilio, so an address
        // cannot be moved to another persona through this call.
        Assert.notNull(domicilio, "El dto es nulo");
        Assert.isTrue(domicilio.getId() > 0, "El id del domicilio fiscal es cero");
        CurrencyUtils.normalize(domicilio);
        updateDomicilio(domicilio, domicilio, null);
      } //end of updateDomicilioFiscal

    @Override
    public int createDomicilioCartaPorte(DomicilioCartaPorteDto domicilio)
      {
        // A carta porte address also needs a positive numero. Passing null as the fiscal argument
        // makes insertDomicilio check that numero is unique and store tipo CartaPorte with empty
        // contact columns.
        Assert.notNull(domicilio, "El dto es nulo");
        Assert.isTrue(domicilio.getId() <= 0, "El id del domicilio carta porte es mayor que cero");
        Assert.isTrue(domicilio.getPersonaId() > 0, "El domicilio no indica el id de la persona");
        Assert.isTrue(domicilio.getNumero() > 0, "El numero identificador es requerido");
        CurrencyUtils.normalize(domicilio);
        return insertDomicilio(domicilio, null, domicilio);
      } //end of createDomicilioCartaPorte

    @Override
    public void updateDomicilioCartaPorte(DomicilioCartaPorteDto domicilio)
      {
          // When numero changes, updateDomicilio checks that the new value is not used by another
          // address before it is written.
          Assert.notNull(domicilio, "El dto es nulo");
          Assert.isTrue(domicilio.getId() > 0, "El id del domicilio carta porte es cero");
          Assert.isTrue(domicilio.getNumero() > 0, "El numero identificador es requerido");
          CurrencyUtils.normalize(domicilio);
          updateDomicilio(domicilio, null, domicilio);
      } //end of updateDomicilioCartaPorte

    @Override
    public void deleteDomicilio(int id)
      {
         // Removes the row by id whatever its tipo. The id must be positive.
         Assert.isTrue(id > 0, "El id es inválido");
         executeUpdate(
                         Query.delete(getEmpresaContext().getQueryContext(), "domicilio")
                                 .add(Restrictions.eq("id", id))
         );
      } //end of deleteDomicilio

    /**
     * Inserts one domicilio row. Every caller passes exactly one of domicilioFiscal and
     * domicilioCartaPorte as non-null, and that argument decides tipo, numero and whether the
     * contact columns carry data.
     */
    private int insertDomicilio(DomicilioBaseDto domicilio, DomicilioFiscalDto domicilioFiscal, DomicilioCartaPorteDto domicilioCartaPorte)
      {
         // numero uniqueness is checked against every domicilio row, whatever its tipo.
         if (domicilioCartaPorte != null)
         {
            Assert.isTrue(
                            queryInt(
                                            Query.select(getEmpresaContext().getQueryContext(), "domicilio")
                                                    .setProjection(Projections.count("*"))
                                                    .add(Restrictions.eq("numero", domicilioCartaPorte.getNumero()))
                            ) == 0,
                            "El número identificador ya está siendo utilizado en otro domicilio: " + domicilioCartaPorte.getNumero()
            );
         } //end of if

         // Address ids come from cofac_sequence, which is a different sequence from the one used
         // for persona ids.
         final int id = queryInt(Query.fromSequence(getEmpresaContext().getQueryContext(), "cofac_sequence"));
         // For carta porte rows the six contact columns are written as empty strings and
         // predeterminado as false. For fiscal rows numero is written as null.
         executeUpdate(
                         Query.insert(getEmpresaContext().getQueryContext(), "domicilio")
                                 .addValue("id", id)
                                 .addValue("persona_id", domicilio.getPersonaId())
                                 .addValue("tipo", (domicilioFiscal != null ? "Fiscal" : "CartaPorte"))
                                 .addValue("numero", (domicilioCartaPorte != null ? domicilioCartaPorte.getNumero() : null))
                                 .addValue("calle", domicilio.getCalle())
                                 .addValue("exterior", domicilio.getExterior())
                                 .addValue("interior", domicilio.getInterior())
                                 .addValue("colonia", domicilio.getColonia())
                                 .addValue("localidad", domicilio.getLocalidad())
                                 .addValue("referencia", domicilio.getReferencia())
                                 .addValue("municipio", domicilio.getMunicipio())
                                 .addValue("estado", domicilio.getEstado())
                                 .addValue("pais", domicilio.getPais())
                                 .addValue("codigopostal", domicilio.getCodigoPostal())
                                 .addValue("contacto", (domicilioFiscal != null ? domicilioFiscal.getContacto() : ""))
                                 .addValue("telefonooficina", (domicilioFiscal != null ? domicilioFiscal.getTelefonoOficina() : ""))
                                 .addValue("telefonocelular", (domicilioFiscal != null ? domicilioFiscal.getTelefonoCelular() : ""))
                                 .addValue("correoelectronico", (domicilioFiscal != null ? domicilioFiscal.getCorreoElectronico() : ""))
                                 .addValue("correopagos", (domicilioFiscal != null ? domicilioFiscal.getCorreoPagos() : ""))
                                 .addValue("paginaWeb", (domicilioFiscal != null ? domicilioFiscal.getPaginaWeb() : ""))
                                 .addValue("predeterminado", (domicilioFiscal != null ? domicilioFiscal.isPredeterminado() : false))
         );

         return id;
      } //end of insertDomicilio

    private void updateDomicilio(DomicilioBaseDto domicilio, DomicilioFiscalDto domicilioFiscal, DomicilioCartaPorteDto domicilioCartaPorte)
      {
         DomicilioFiscalDto domicilioFiscalDto = null;
         DomicilioCartaPorteDto domicilioCartaPorteDto = null;
         DomicilioBaseDto fromDb = null;
         // The stored row is loaded with the finder for the caller's type. findDomicilioFiscal
         // only sees rows with tipo Fiscal, so the id must belong to an address of the same kind.
         if (domicilioFiscal != null)
         {
            domicilioFiscalDto = findDomicilioFiscal(FilterBuilder.filterById(domicilio.getId()));
            fromDb = domicilioFiscalDto;
         } //end of if
         else
         {
            domicilioCartaPorteDto = findDomicilioCartaPorte(FilterBuilder.filterById(domicilio.getId()));
            fromDb = domicilioCartaPorteDto;

            // numero is compared as a number. Only a changed value is checked, so keeping the
            // current numero never conflicts with the address's own row. Example: stored 12 and
            // incoming 15 counts rows with numero 15 and fails if any exist.
            if (domicilioCartaPorteDto.getNumero() != domicilioCartaPorte.getNumero())
            {
               Assert.isTrue(
                               queryInt(
                                               Query.select(getEmpresaContext().getQueryContext(), "domicilio")
                                                       .setProjection(Projections.count("*"))
                                                       .add(Restrictions.eq("numero", domicilioCartaPorte.getNumero()))
                               ) == 0,
                               "El número identificador ya está siendo utilizado en otro domicilio: " + domicilioCartaPorte.getNumero()
               );
            } //end of if
         } //end of else

         // As in updatePersona, only the columns that differ are collected, and the statement runs
         // only when at least one was.
         Query update = Query.update(getEmpresaContext().getQueryContext(), "domicilio");

         // Fiscal updates never add numero, because domicilioCartaPorte is null for them.
         if ((domicilioCartaPorte != null) && Helper.isDiff(domicilioCartaPorteDto.getNumero(), domicilioCartaPorte.getNumero()))
         {
            update.addValue("numero", domicilioCartaPorte.getNumero());
         } //end of if

         // The shared address columns are compared against whichever stored DTO was loaded above.
         if (Helper.isDiff(fromDb.getCalle(), domicilio.getCalle()))
         {
            update.addValue("calle", domicilio.getCalle());
         } //end of if

         if (Helper.isDiff(fromDb.getExterior(), domicilio.getExterior()))
         {
            update.addValue("exterior", domicilio.getExterior());
         } //end of if

         if (Helper.isDiff(fromDb.getInterior(), domicilio.getInterior()))
         {
            update.addValue("interior", domicilio.getInterior());
         } //end of if

         if (Helper.isDiff(fromDb.getColonia(), domicilio.getColonia()))
         {
            update.addValue("colonia", domicilio.getColonia());
         } //end of if

         if (Helper.isDiff(fromDb.getLocalidad(), domicilio.getLocalidad()))
         {
            update.addValue("localidad", domicilio.getLocalidad());
         } //end of if

         if (Helper.isDiff(fromDb.getReferencia(), domicilio.getReferencia()))
         {
            update.addValue("referencia", domicilio.getReferencia());
         } //end of if

         if (Helper.isDiff(fromDb.getMunicipio(), domicilio.getMunicipio()))
         {
            update.addValue("municipio", domicilio.getMunicipio());
         } //end of if

         if (Helper.isDiff(fromDb.getEstado(), domicilio.getEstado()))
         {
            update.addValue("estado", domicilio.getEstado());
         } //end of if

         if (Helper.isDiff(fromDb.getPais(), domicilio.getPais()))
         {
            update.addValue("pais", domicilio.getPais());
         } //end of if

         if (Helper.isDiff(fromDb.getCodigoPostal(), domicilio.getCodigoPostal()))
         {
            update.addValue("codigopostal", domicilio.getCodigoPostal());
         } //end of if

         // Contact columns and the default flag belong only to fiscal addresses, so carta porte
         // updates never touch them.
         if (domicilioFiscal != null)
         {
            if (Helper.isDiff(domicilioFiscalDto.getContacto(), domicilioFiscal.getContacto()))
            {
               update.addValue("contacto", domicilioFiscal.getContacto());
            } //end of if

            if (Helper.isDiff(domicilioFiscalDto.getTelefonoOficina(), domicilioFiscal.getTelefonoOficina()))
            {
               update.addValue("telefonooficina", domicilioFiscal.getTelefonoOficina());
            } //end of if

            if (Helper.isDiff(domicilioFiscalDto.getTelefonoCelular(), domicilioFiscal.getTelefonoCelular()))
            {
               update.addValue("telefonocelular", domicilioFiscal.getTelefonoCelular());
            } //end of if

            if (Helper.isDiff(domicilioFiscalDto.getCorreoElectronico(), domicilioFiscal.getCorreoElectronico()))
            {
               update.addValue("correoelectronico", domicilioFiscal.getCorreoElectronico());
            } //end of if

            if (Helper.isDiff(domicilioFiscalDto.getCorreoPagos(), domicilioFiscal.getCorreoPagos()))
            {
               update.addValue("correopagos", domicilioFiscal.getCorreoPagos());
            } //end of if

            if (Helper.isDiff(domicilioFiscalDto.getPaginaWeb(), domicilioFiscal.getPaginaWeb()))
            {
               update.addValue("paginaweb", domicilioFiscal.getPaginaWeb());
            } //end of if

            if (domicilioFiscalDto.isPredeterminado() != domicilioFiscal.isPredeterminado())
            {
               update.addValue("predeterminado", domicilioFiscal.isPredeterminado());
            } //end of if
         } //end of if

         if (update.getValues().size() > 0)
         {
            update.add(Restrictions.eq("id", domicilio.getId()));
            executeUpdate(update);
         } //end of if
      } //end updateDomicilio

    @Override
    public int nextNumeroCartaPorte()
      {
           // Suggests the next carta porte numero as the highest stored one plus one, looking only
           // at CartaPorte rows. For example, stored numbers 3, 7 and 41 give 42. The value is not
           // reserved, and insertDomicilio still checks uniqueness when the address is saved.
           return queryInt(Query.select(getEmpresaContext().getQueryContext(), "domicilio as e")
                                    .setProjection(Projections.max("e.numero"))
                                    .add(Restrictions.eq("e.tipo", "CartaPorte"))
           ) + 1;
      } //end of nextNumeroCartaPorte

    @Override
    public int countPersonas(List<Filter> filters)
    {
      // Joins agenteventas under the same alias av that findPersonas uses, so filters on agent
      // columns work for both counting and listing.
      Query query = Query.select(getEmpresaContext().getQueryContext(), "persona as e")
              .setProjection(Projections.count("e.id"))
              .leftJoin("agenteventas as av", "av.id","e.agenteventas_id")
      ;

      applyFilters(query, filters);
      return queryInt(query);
    } //end of countPersonas

    @Override
    public List<PersonaDto> findPersonas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber)
    {
      // Reads persona columns plus the agent id and name and the employee id and number. Both
      // joins are left joins, so personas without an agent or an employee record are still listed,
      // with those columns empty.
      Query query = Query.select(getEmpresaContext().getQueryContext(), "persona as e")
              .setProjection(Projections.createList()
                      .add(Projections.property("e.id"))
                      .add(Projections.property("e.nombre"))
                      .add(Projections.property("e.rfc"))
                      .add(Projections.property("e.curp"))
                      .add(Projections.property("e.regimenesfiscales"))
                      .add(Projections.property("e.cliente"))
                      .add(Projections.property("e.numeroCliente"))
                      .add(Projections.property("e.paisresidencia"))
                      .add(Projections.property("e.identificacionfiscal"))
                      .add(Projections.property("e.usopredeterminado"))
                      .add(Projections.property("e.clientecorreoventas"))
                      .add(Projections.property("e.clientecorreopagos"))
                      .add(Projections.property("e.clientecredito"))
                      .add(Projections.property("e.clientesaldoinicial"))
                      .add(Projections.property("e.clientelimitecredito"))
                      .add(Projections.property("e.clientediascredito"))
                      .add(Projections.property("e.clienteperiodopago"))
                      .add(Projections.property("e.clientediapago"))
                      .add(Projections.property("av.id", "agenteVentasId"))
                      .add(Projections.property("av.nombre", "agenteVentas"))
                      .add(Projections.property("e.proveedor"))
                      .add(Projections.property("e.numeroproveedor"))
                      .add(Projections.property("e.tipoproveedor"))
                      .add(Projections.property("e.tiposervicio"))
                      .add(Projections.property("e.proveedorcorreopagos"))
                      .add(Projections.property("e.proveedorcredito"))
                      .add(Projections.property("e.proveedordiascredito"))
                      .add(Projections.property("empl.id", "empleadoId"))
                      .add(Projections.property("empl.numero", "empleadoNumero"))
                      .add(Projections.property("e.operador"))
                      .add(Projections.property("e.extra"))
              )
              .leftJoin("empleadonomina as empl", "empl.persona_id","e.id")
              .leftJoin("agenteventas as av", "av.id","e.agenteventas_id")
              .setPageSize(pageSize)
              .setPageNumber(pageNumber);

      // Filters and orders are applied after the joins are declared, so they may refer to the e,
      // av and empl aliases.
      applyFilters(query, filters);
      applyOrders(query, orders);
      return queryList(query, new PersonaRowMapper());
    } //end of findPersonas

    public PersonaDto findPersona(List<Filter> filters)
    {
        // Single lookup that passes -1 for both page size and page number. Callers in this class
        // treat a null result as "not found".
        return singleOrNull(findPersonas(filters, null, -1, -1));
    } //end of findPersona

    @Override
    public DomicilioFiscalDto findDomicilioFiscal(List<Filter> filters)
    {
        // Single-row variant of findDomiciliosFiscales, so it only ever finds addresses with tipo
        // Fiscal.
        return singleOrNull(findDomiciliosFiscales(filters, null));
    } //end of findDomicilioFiscal

    @Override
    public List<DomicilioFiscalDto> findDomiciliosFiscales(List<Filter> filters, List<Order> orders)
    {
        // The tipo Fiscal restriction is fixed, so caller filters can only narrow the result
        // within fiscal addresses. persona_id is returned under the alias personaId.
        Query query = Query.select(getEmpresaContext().getQueryContext(), "domicilio as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.persona_id", "personaId"))
                                .add(Projections.property("e.calle"))
                                .add(Projections.property("e.exterior"))
                                .add(Projections.property("e.interior"))
                                .add(Projections.property("e.colonia"))
                                .add(Projections.property("e.localidad"))
                                .add(Projections.property("e.referencia"))
                                .add(Projections.property("e.municipio"))
                                .add(Projections.property("e.estado"))
                                .add(Projections.property("e.pais"))
                                .add(Projections.property("e.codigopostal"))
                                .add(Projections.property("e.contacto"))
                                .add(Projections.property("e.telefonooficina"))
                                .add(Projections.property("e.telefonocelular"))
                                .add(Projections.property("e.correoelectronico"))
                                .add(Projections.property("e.correopagos"))
                                .add(Projections.property("e.paginaweb"))
                                .add(Projections.property("e.predeterminado"))
                )
                .add(Restrictions.eq("e.tipo", "Fiscal"))
                ;

        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new DomicilioFiscalRowMapper());
    } //end of findDomiciliosFiscales

    @Override
    public List<ClienteConDomicilioDto> findClientesConDomicilio(List<Filter> filters)
    {
        // Produces one row per client and fiscal address, limited to personas flagged as cliente.
        // Rows are sorted by client name, then street, then exterior number, and caller filters
        // are added on top of these fixed restrictions.
        Query query = Query.select(getEmpresaContext().getQueryContext(), "persona as e")
                        .setProjection(
                                Projections.createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("e.nombre"))
                                        .add(Projections.property("e.rfc"))
                                        .add(Projections.property("e.numerocliente"))
                                        .add(Projections.property("e.usopredeterminado"))
                                        .add(Projections.property("d.id", "domicilioId"))
                                        .add(Projections.property("d.calle"))
                                        .add(Projections.property("d.exterior"))
                                        .add(Projections.property("d.interior"))
                                        .add(Projections.property("d.colonia"))
                                        .add(Projections.property("d.referencia"))
                                        .add(Projections.property("d.telefonooficina"))
                                        .add(Projections.property("d.telefonocelular"))
                                        .add(Projections.property("d.correoelectronico"))
                        )
                        .leftJoin("domicilio as d", "d.persona_id", "e.id")
                        .add(Restrictions.eq("e.cliente", Boolean.TRUE))
                        .add(Restrictions.eq("d.tipo", "Fiscal"))
                        .orderAsc("e.nombre")
                        .orderAsc("d.calle")
                        .orderAsc("d.exterior")
                        ;

        applyFilters(query, filters);
        return queryList(query, new ClienteConDomicilioRowMapper());
    } //end of findClientesConDomicilio

    @Override
    public DomicilioCartaPorteDto findDomicilioCartaPorte(List<Filter> filters)
    {
        // Single-row variant of findDomiciliosCartaPorte, with -1 passed for both paging arguments
        // as in findPersona.
        return singleOrNull(findDomiciliosCartaPorte(filters, null, -1, -1));
    } //end of findDomicilioCartaPorte

    @Override
    public int countDomicilios(List<Filter> filters)
    {
        // Counts addresses of every tipo unless a filter narrows them. The persona join under
        // alias p lets filters refer to persona columns, as they can in findDomiciliosCartaPorte.
        Query query = Query.select(getEmpresaContext().getQueryContext(), "domicilio as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as p", "p.id", "e.persona_id")
                ;

        applyFilters(query, filters);
        return queryInt(query);
    } //end of countDomicilios

    @Override
    public List<DomicilioCartaPorteDto> findDomiciliosCartaPorte(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber)
    {
      // Each carta porte address is returned with its owner's data from persona: id, name, rfc,
      // residence country, tax identification and the client and supplier flags. The tipo
      // CartaPorte restriction is fixed, and page size and page number are passed through to the
      // query.
      Query query = Query.select(getEmpresaContext().getQueryContext(), "domicilio as e")
              .setProjection(
                      Projections.createList()
                              .add(Projections.property("e.id"))
                              .add(Projections.property("p.id", "personaId"))
                              .add(Projections.property("p.nombre", "persona"))
                              .add(Projections.property("p.rfc", "rfc"))
                              .add(Projections.property("p.paisresidencia", "paisresidencia"))
                              .add(Projections.property("p.identificacionfiscal", "identificacionfiscal"))
                              .add(Projections.property("p.cliente", "cliente"))
                              .add(Projections.property("p.proveedor", "proveedor"))
                              .add(Projections.property("e.numero"))
                              .add(Projections.property("e.calle"))
                              .add(Projections.property("e.exterior"))
                              .add(Projections.property("e.interior"))
                              .add(Projections.property("e.colonia"))
                              .add(Projections.property("e.localidad"))
                              .add(Projections.property("e.referencia"))
                              .add(Projections.property("e.municipio"))
                              .add(Projections.property("e.estado"))
                              .add(Projections.property("e.pais"))
                              .add(Projections.property("e.codigopostal"))
                      )
              .add(Restrictions.eq("e.tipo", "CartaPorte"))
              .leftJoin("persona as p", "p.id", "e.persona_id")
              .setPageSize(pageSize)
              .setPageNumber(pageNumber);

      applyFilters(query, filters);
      applyOrders(query, orders);
      return queryList(query, new DomicilioCartaPorteRowMapper());
    } //end of findDomiciliosCartaPorte

    @Override
    public Object findPersonaObject(List filters)
    {
      // Untyped entry point that hands the raw filter list to findPersona and returns the
      // resulting PersonaDto, or null, as an Object.
      return findPersona(filters);
    } //end of findPersonaObject


} //end of class
