/*
 * Stores and reads personas and their addresses in the company schema. Every query is bound to the
 * company returned by getConnectionProvider().getEmpresa(). insertPersona and updatePersona check
 * RFC uniqueness, the optional sales agent and the extra JSON before writing the persona row. They
 * pass each fiscal address to insertDomicilioFiscal or updateDomicilioFiscal, which share the
 * private insertDomicilio and updateDomicilio with the carta porte entry points. Updates first
 * load the stored row through the find methods and write only the columns that changed.
 * deletePersona refuses while dependent rows exist, countReferences reports those rows per table,
 * and transferReferences moves them to another persona.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.mapping.clientes.ClienteConDomicilioRowMapper;
import com.belnovio.cofac.config.PersonaDomicilioService;
import com.belnovio.cofac.mapping.empresa.DomicilioCartaPorteMapper;
import com.belnovio.cofac.mapping.empresa.DomicilioFiscalMapper;
import com.belnovio.cofac.mapping.empresa.PersonaDtoMapper;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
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
 * Reads go through the shared findPersonas, findDomiciliosFiscales and findDomiciliosCartaPorte
 * queries. The single-row finders wrap them with singleOrNull, and the update methods use those
 * finders to read the current state before comparing.
 */
public class PersonaDomicilioRepository extends BaseQueryDao implements PersonaDomicilioService {

  /**
   * Used only to reach agenteVentasDao, which checks that a sales agent id given on insert or
   * update exists.
   */
  @Autowired
  private EmpresaDataContext dataContext;

  /**
   * trimToEmpty turns null into an empty string, so after this call these five fields are never
   * null. insertPersona calls it only after the required-field and RFC uniqueness assertions, so
   * those checks see the values as the caller sent them.
   */
  private void trimPersonaFields(PersonaDto dto) {
    dto.setNombre(StringUtils.trimToEmpty(dto.getNombre()));
    dto.setRfc(StringUtils.trimToEmpty(dto.getRfc()));
    dto.setCurp(StringUtils.trimToEmpty(dto.getCurp()));
    dto.setTipoProveedor(StringUtils.trimToEmpty(dto.getTipoProveedor()));
    dto.setTipoServicio(StringUtils.trimToEmpty(dto.getTipoServicio()));
  }

  //-----< Persona >---------------------------------------------------------------------------------------------------
  @Override
  public int insertPersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
    // A null persona fails at once. A null address list is treated as empty, so a persona can be
    // created without addresses.
    Assert.notNull(dto, "El dto de persona es nulo");
    if (domicilios == null) domicilios = Collections.emptyList();
    // For suppliers both classifications must be present. Only null is rejected here; an empty
    // string passes, and trimming later keeps it empty.
    if (dto.isProveedor()) {
      Assert.notNull(dto.getTipoProveedor(), "Seleccione tipo de tercero cuando el contribuyente sea un proveedor");
      Assert.notNull(dto.getTipoServicio(), "Seleccione el servicio cuando el contribuyente sea un proveedor");
    }
    // The two generic RFCs may be shared by many personas, so for them only the pair of name and
    // RFC must be new. For example, personas "A" and "B" may both use XAXX010101000, but a second
    // "A" with that RFC is rejected.
    if ("XAXX010101000".equals(dto.getRfc()) || "XEXX010101000".equals(dto.getRfc())) {
      Assert.isTrue(queryInt(
          Query.select(getConnectionProvider().getEmpresa(), "persona as e").setProjection(Projections.count("*"))
              .add(Restrictions.eq("e.nombre", dto.getNombre())).add(Restrictions.eq("e.rfc", dto.getRfc()))) == 0,
          "El nombre ya existe para los RFC's gen\u00e9ricos de p\u00fablico y extranjero");
    }
    else {
      // Any other RFC must not appear on any existing persona, whatever its name.
      Assert.isTrue(
          queryInt(Query.select(getConnectionProvider().getEmpresa(), "persona as e").setProjection(Projections.count("*"))
              .add(Restrictions.eq("e.rfc", dto.getRfc()))) == 0,
          "El rfc ya existe");
    }

    // Addresses are trimmed here as well as inside insertDomicilioFiscal, so their values are
    // already trimmed before the persona row is written.
    trimPersonaFields(dto);
    for (DomicilioFiscalDto d : domicilios)
      CfdiReportUtils.trimDomicilioFiscal(d);

    //-----< Relacionar Agente de ventas (Utilizado por clientes) >---------------------------------------------------
    AgenteVentasDto av = null;
    // An agent id of 0 or below means no agent, and the column is written as null. A positive id
    // must resolve to an existing agent or the insert stops before any row is written.
    if (dto.getAgenteVentasId() > 0) {
      av = dataContext.agenteVentasDao().findAgent(FilterBuilders.byId(dto.getAgenteVentasId()));
      Assert.notNull(av, "El agente de ventas no existe con el id proporcionado");
    }
    //------------------------------------------------------------------------------------------------------------------
    if (dto.getExtra() != null) {
      // Valida que el extra sea un JSON correcto
      new JSONObject(dto.getExtra());
    }

    // The id is taken from persona_sequence before the insert so the same value can be stamped on
    // each address below and returned to the caller.
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresa(), "persona_sequence"));
    // regimenesfiscales goes through trimToNull, so a blank value is stored as NULL rather than as
    // an empty string. agenteventas_id is taken from the looked-up agent, not from the dto.
    executeUpdate2(Query.insert(getConnectionProvider().getEmpresa(), "persona")
        .addValue("id", id)
        .addValue("nombre", StringUtils.trimToEmpty(dto.getNombre()))
        .addValue("rfc", dto.getRfc())
        .addValue("curp", StringUtils.trimToEmpty(dto.getCurp()))
        .addValue("regimenesfiscales", StringUtils.trimToNull(dto.getRegimenesFiscales()))
        .addValue("paisresidencia", dto.getPaisResidencia())
        .addValue("identificacionfiscal", dto.getIdentificacionFiscal())

        .addValue("cliente", dto.isCliente())
        .addValue("numerocliente", StringUtils.trimToEmpty(dto.getNumeroCliente()))
        .addValue("usopredeterminado", dto.getUsoPredeterminado())
        .addValue("clientecorreoventas", dto.getClienteCorreoVentas())
        .addValue("clientecorreopagos", dto.getClienteCorreoPagos())
        .addValue("clientecredito", dto.isClienteCredito())
        .addValue("clientesaldoinicial", dto.getClienteSaldoInicial())
        .addValue("clientelimitecredito", dto.getClienteLimiteCredito())
        .addValue("clientediascredito", dto.getClienteDiasCredito())
        .addValue("clienteperiodopago", dto.getClientePeriodoPago())
        .addValue("clientediapago", dto.getClienteDiaPago())
        .addValue("agenteventas_id", av != null ? av.getId() : null)

        .addValue("proveedor", dto.isProveedor())
        .addValue("numeroproveedor", StringUtils.trimToEmpty(dto.getNumeroProveedor()))
        .addValue("tipoProveedor", dto.getTipoProveedor())
        .addValue("tipoServicio", dto.getTipoServicio())
        .addValue("proveedorcorreopagos", dto.getProveedorCorreoPagos())
        .addValue("proveedorcredito", dto.isProveedorCredito())
        .addValue("proveedordiascredito", dto.getProveedorDiasCredito())
        .addValue("operador", dto.isOperador())

        .addValue("extra", dto.getExtra())
    );

    // Each address gets the new persona id and then goes through insertDomicilioFiscal, which
    // asserts an id of 0 or below. Every address passed to insertPersona must therefore be new, or
    // the call fails after the persona row already exists.
    for (DomicilioFiscalDto d : domicilios) {
      d.setPersonaId(id);
      insertDomicilioFiscal(d);
    }
    // This id is the one taken from persona_sequence, not a value read back from the database.
    return id;
  }

  @Override
  public void updatePersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
    // Unlike insertPersona, a null address list here has its own meaning: the addresses are left
    // untouched (see the reconciliation below).
    Assert.notNull(dto, "El dto de persona es nulo");
    if (dto.isProveedor()) {
      Assert.notNull(dto.getTipoProveedor(), "Seleccione tipo de tercero cuando el contribuyente sea un proveedor");
      Assert.notNull(dto.getTipoServicio(), "Seleccione el servicio cuando el contribuyente sea un proveedor");
    }
    // The stored row is the baseline for every comparison below. An id that matches no persona
    // stops the update.
    PersonaDto old = findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
    Assert.notNull(old, "La persona no fue encontrada con el id indicado");

    // Columns are added one by one, and only when the new value differs from the stored one. A dto
    // identical to the stored row therefore adds no columns.
    Query query = Query.update(getConnectionProvider().getEmpresa(), "persona");
    if (Helper.isDiff(old.getNombre(), dto.getNombre()))
      query.addValue("nombre", dto.getNombre());
    // The uniqueness check runs only when the RFC actually changes, and it is skipped for the two
    // generic RFCs. Switching a persona to a generic RFC does not check the name plus RFC pair the
    // way insertPersona does.
    if (Helper.isDiff(old.getRfc(), dto.getRfc())) {
      if (!"XAXX010101000".equals(dto.getRfc()) && !"XEXX010101000".equals(dto.getRfc())) {
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresa(), "persona")
            .setProjection(Projections.count("*")).add(Restrictions.eq("rfc", dto.getRfc()))) == 0, "El rfc ya existe");
      }
      query.addValue("rfc", dto.getRfc());
    }
    if (Helper.isDiff(old.getCurp(), dto.getCurp()))
      query.addValue("curp", dto.getCurp());
    if (Helper.isDiff(old.getRegimenesFiscales(), dto.getRegimenesFiscales()))
      query.addValue("regimenesfiscales", dto.getRegimenesFiscales());
    if (Helper.isDiff(old.getPaisResidencia(), dto.getPaisResidencia()))
      query.addValue("paisresidencia", dto.getPaisResidencia());
    if (Helper.isDiff(old.getIdentificacionFiscal(), dto.getIdentificacionFiscal()))
      query.addValue("identificacionfiscal", dto.getIdentificacionFiscal());

    // Primitive flags and counters are compared with != directly. Strings and numeric objects go
    // through Helper.isDiff.
    if (old.isCliente() != dto.isCliente())
      query.addValue("cliente", dto.isCliente());
    if (Helper.isDiff(old.getNumeroCliente(), dto.getNumeroCliente()))
      query.addValue("numeroCliente", dto.getNumeroCliente());
    if (Helper.isDiff(old.getUsoPredeterminado(), dto.getUsoPredeterminado()))
      query.addValue("usopredeterminado", dto.getUsoPredeterminado());
    if (Helper.isDiff(old.getClienteCorreoVentas(), dto.getClienteCorreoVentas()))
      query.addValue("clientecorreoventas", dto.getClienteCorreoVentas());
    if (Helper.isDiff(old.getClienteCorreoPagos(), dto.getClienteCorreoPagos()))
      query.addValue("clientecorreopagos", dto.getClienteCorreoPagos());
    if (old.isClienteCredito() != dto.isClienteCredito())
      query.addValue("clientecredito", dto.isClienteCredito());
    if (Helper.isDiff(old.getClienteSaldoInicial(), dto.getClienteSaldoInicial()))
      query.addValue("clientesaldoinicial", dto.getClienteSaldoInicial());
    if (Helper.isDiff(old.getClienteLimiteCredito(), dto.getClienteLimiteCredito()))
      query.addValue("clientelimitecredito", dto.getClienteLimiteCredito());
    if (old.getClienteDiasCredito() != dto.getClienteDiasCredito())
      query.addValue("clientediascredito", dto.getClienteDiasCredito());
    if (Helper.isDiff(old.getClientePeriodoPago(), dto.getClientePeriodoPago()))
      query.addValue("clienteperiodopago", dto.getClientePeriodoPago());
    if (Helper.isDiff(old.getClienteDiaPago(), dto.getClienteDiaPago()))
      query.addValue("clientediapago", dto.getClienteDiaPago());

    //-----< Relacionar Agente de ventas (Utilizado por clientes) >---------------------------------------------------
    if (old.getAgenteVentasId() != dto.getAgenteVentasId()) {
      // An id of 0 removes the link by writing NULL. Any other value must resolve through
      // agenteVentasDao, and the stored id comes from the agent found.
      if (dto.getAgenteVentasId() == 0) {
        query.addValue("agenteventas_id", null);
      }
      else {
        AgenteVentasDto av = dataContext.agenteVentasDao().findAgent(FilterBuilders.byId(dto.getAgenteVentasId()));
        Assert.notNull(av, "El agente de ventas no existe con el id proporcionado");
        query.addValue("agenteventas_id", av.getId());
      }
    }
    //-----------------------------------------------------------------------------------------------------------------

    if (old.isProveedor() != dto.isProveedor())
      query.addValue("proveedor", dto.isProveedor());
    if (Helper.isDiff(old.getNumeroProveedor(), dto.getNumeroProveedor()))
      query.addValue("numeroProveedor", dto.getNumeroProveedor());
    if (Helper.isDiff(old.getTipoProveedor(), dto.getTipoProveedor()))
      query.addValue("tipoProveedor", dto.getTipoProveedor());
    if (Helper.isDiff(old.getTipoServicio(), dto.getTipoServicio()))
      query.addValue("tipoServicio", dto.getTipoServicio());
    if (Helper.isDiff(old.getProveedorCorreoPagos(), dto.getProveedorCorreoPagos()))
      query.addValue("proveedorcorreopagos", dto.getProveedorCorreoPagos());
    if (old.isProveedorCredito() != dto.isProveedorCredito())
      query.addValue("proveedorcredito", dto.isProveedorCredito());
    if (Helper.isDiff(old.getProveedorDiasCredito(), dto.getProveedorDiasCredito()))
      query.addValue("proveedordiascredito", dto.getProveedorDiasCredito());

    if (old.isOperador() != dto.isOperador())
      query.addValue("operador", dto.isOperador());

    // extra is compared with Helper.isDiffJson instead of Helper.isDiff, so it is compared through
    // the JSON-specific helper rather than the plain value comparison used for the other columns.
    if (Helper.isDiffJson(old.getExtra(), dto.getExtra())) {
      query.addValue("extra", dto.getExtra());
    }

    // The id restriction is added only when there is something to write, so an unchanged persona
    // issues no UPDATE. The address reconciliation below still runs either way.
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", dto.getId()));
      executeUpdate2(query);
    }

    // A null list leaves stored addresses alone, while an empty list marks every stored fiscal
    // address for removal. In that case each stored address passes through the usage check below.
    if (domicilios != null) {
      // Stored fiscal addresses of this persona are indexed by id. Entries left in the map after
      // the loop below are the ones the caller dropped.
      Map<Integer, DomicilioFiscalDto> vx = findDomiciliosFiscales(
          CollectionUtils.toList(FilterFactory.eq("e.persona_id", dto.getId())), null)
          .stream()
          .collect(Collectors.toMap(x -> x.getId(), Function.identity()));

      // Ids found in the map are updated and removed from it. Any other entry, such as a new one
      // with id 0, is inserted under this persona. For example, stored {10, 11, 12} and given [10,
      // new] gives: 10 updated, new inserted, 11 and 12 left for deletion.
      for (DomicilioFiscalDto d : domicilios) {
        if (vx.containsKey(d.getId())) {
          vx.remove(d.getId());
          updateDomicilioFiscal(d);
        }
        else {
          // The persona id comes from the stored row, overriding whatever the dto carried.
          d.setPersonaId(old.getId());
          insertDomicilioFiscal(d);
        }
      }
      // Los domicilios que ya no vienen en la lista se eliminan si no han sido utilizados
      for (DomicilioFiscalDto d : vx.values()) {

        // Raw SQL needs the schema name written into the table names, since it does not go through
        // the Query builder.
        String schema = Query.buildEmpresaSchema(getConnectionProvider().getEmpresa());
        StringBuilder sb = new StringBuilder();
        // The inner selects each return one count, and their sum is zero only if all four counts
        // are zero. Because counts are never negative, the distinct rows kept by union do not
        // change that outcome: counts 1, 1, 0, 0 collapse to rows 1 and 0 and still sum to 1.
        sb.append("select sum(s.reg) from (");
        sb.append("select count(e.id) as reg from " + schema + ".cotizacion e where e.domicilio_id = " + Integer.toString(d.getId()));
        sb.append(" union ");
        sb.append("select count(e.id) as reg  from " + schema + ".ingreso e where e.domicilio_id = " + Integer.toString(d.getId()));
        sb.append(" union ");
        sb.append("select count(e.id) as reg  from " + schema + ".tickettemporal e where e.domicilio_id = " + Integer.toString(d.getId()));
        sb.append(" union ");
        sb.append("select count(e.id) as reg  from " + schema + ".venta e where e.domicilio_id = " + Integer.toString(d.getId()));
        sb.append(") as s");
        // A used address stops the method with a message naming its street and exterior number.
        // Addresses already deleted earlier in this loop have been removed by then.
        Assert.isTrue(getJdbcTemplate().queryForObject(sb.toString(), Integer.class) == 0, "No se puede eliminar el domicilio del cliente ("+d.getCalle()+ " No. "+d.getExterior()+") por que y\u00e1 fue utilizado");

        // The address row is removed by id only after the usage check passed.
        executeUpdate2(Query.delete(getConnectionProvider().getEmpresa(), "domicilio").add(Restrictions.eq("id", d.getId())));
      }
    }
  }

  /**
   * Each check counts rows in one dependent table, and the first non-zero count throws with a
   * message naming that use. Nothing is deleted unless all nine checks pass.
   */
  @Override
  public void deletePersona(int id) {

    //-----< ingreso >---------------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "ingreso").setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", id))) == 0,
        "No se puede eliminar al cliente por que ya fue utilizado en comprobantes emitidos");

    //-----< egreso >---------------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "egreso").setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", id))) == 0,
        "No se puede eliminar al proveedor por que ya fue utilizado en comprobantes recibidos");

    //-----< Cotizacion >---------------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "cotizacion").setProjection(Projections.count("*"))
            .add(Restrictions.eq("cliente_id", id))) == 0,
        "No se puede eliminar el cliente por que fue utilizado en cotizaciones");

    //-----< Colegio >---------------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "alumno").setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", id))) == 0,
        "No se puede eliminar el cliente por que fue asignado como padre de familia en el cat\u00e1logode alumnos");

    //-----< Buscar cuentas bancarias >----------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "cuentabancaria").setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", id))) == 0,
        "No se puede eliminar el cliente/proveedor por que ya le fueron asignadas cuentas bancarias");

    //-----< nomina >---------------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "empleadonomina").setProjection(Projections.count("*"))
            .add(Restrictions.eq("persona_id", id))) == 0,
        "No se puede eliminar la persona por que est\u00e1 asociada a un empleado");

    //-----< Cuentas por pagar >------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "cuentaporpagar").setProjection(Projections.count("*"))
            .add(Restrictions.eq("beneficiario_id", id))) == 0,
        "No se puede eliminar el proveedor por que est\u00e1 asignado en algunas cuentas por pagar");

    //-----< Movimientos de venta hechos a credito >----------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "ventamovimiento").setProjection(Projections.count("*"))
            .add(Restrictions.eq("cliente_id", id))) == 0,
        "No se puede eliminar el cliente por que le fue vendido a cr\u00e9dito desde el punto de ventas");

    //-----< Venta en el PDV >------------------------------------------------------------------------------------
    Assert.isTrue(
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "venta").setProjection(Projections.count("*"))
            .add(Restrictions.eq("cliente_id", id))) == 0,
        "No se puede eliminar el cliente por que fue utilizado para ventas en el punto de ventas");

    //-----------------------------------------------------------------------------------------------------------------
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresa(), "relacionpoliza").add(Restrictions.eq("persona_id", id)));
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresa(), "domicilio").add(Restrictions.eq("persona_id", id)));
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresa(), "persona").add(Restrictions.eq("id", id)));
  }

  @Override
  public PersonaDto markClienteByRfc(String rfc) {
    // Blank or null RFCs are rejected before any update is attempted.
    if (StringUtils.trimToNull(rfc) == null)
      Assert.isTrue(false, "El rfc es inv\u00e1lido");
    // The generic RFCs may be shared by several personas (insertPersona only keeps name plus RFC
    // unique for them), so they are refused here, where the update and lookup are keyed by RFC
    // alone.
    if ("XAXX010101000".equals(rfc) || "XEXX010101000".equals(rfc))
      Assert.isTrue(false, "El rfc no debe ser para el p\u00fablic en general o para extranjeros");
    // Every persona row with this RFC gets cliente set to true. If no row matches, nothing is
    // updated.
    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "persona").addValue("cliente", Boolean.TRUE).add(Restrictions.eq("rfc", rfc)));

    // The row is read again after the update. The flag is also set on the returned object, so
    // callers see it as a client whatever the reread returned for that column.
    PersonaDto ret = findPersona(CollectionUtils.toList(FilterFactory.eq("e.rfc", rfc)));
    ret.setCliente(true);
    return ret;
  }

  @Override
  public PersonaDto markProveedorByRfc(String rfc) {
    // Same RFC validation as markClienteByRfc.
    if (StringUtils.trimToNull(rfc) == null)
      Assert.isTrue(false, "El rfc es inv\u00e1lido");
    if ("XAXX010101000".equals(rfc) || "XEXX010101000".equals(rfc))
      Assert.isTrue(false, "El rfc no debe ser para el p\u00fablic en general o para extranjeros");

    // Marking a supplier also sets tipoProveedor "Nacional" and tipoServicio "Otros". That way the
    // row holds non-null values for the two fields that insertPersona and updatePersona require of
    // suppliers.
    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "persona").addValue("tipoProveedor", "Nacional")
        .addValue("tipoServicio", "Otros").addValue("proveedor", Boolean.TRUE).add(Restrictions.eq("rfc", rfc)));

    // The values just written are mirrored on the returned dto.
    PersonaDto ret = findPersona(CollectionUtils.toList(FilterFactory.eq("e.rfc", rfc)));
    ret.setProveedor(true);
    ret.setTipoProveedor("Nacional");
    ret.setTipoServicio("Otros");

    return ret;
  }

  @Override
  public void updateTipoProveedorServicio(int id, String tipoProveedor, String tipoServicio) {
    // The stored row is the baseline. Only the two columns that differ from it are written, and
    // nothing at all if neither changed.
    PersonaDto old = findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", id)));

    Query query = Query.update(getConnectionProvider().getEmpresa(), "persona");
    if (Helper.isDiff(old.getTipoProveedor(), tipoProveedor))
      query.addValue("tipoproveedor", tipoProveedor);
    if (Helper.isDiff(old.getTipoServicio(), tipoServicio))
      query.addValue("tiposervicio", tipoServicio);
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", id));
      executeUpdate2(query);
    }
  }

  @Override
  public JSONObject countReferences(int id) {
    // A missing persona throws instead of returning an empty result. Any JSON returned therefore
    // belongs to an existing persona.
    Assert.notNull(findPersona(FilterBuilders.byId(id)), "La persona no existe con el id proporcionado");
    // Keys are display labels and values are row counts. Only tables with at least one reference
    // get a key, so an empty object means nothing points at the persona. For example, 3 ingreso
    // rows and 1 venta row give {"CFDI's Emitidos":3,"Ventas en el PDV":1}.
    JSONObject json = new JSONObject();

    // Ingresos
    int total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "ingreso").setProjection(Projections.count("*"))
        .add(Restrictions.eq("persona_id", id)));
    if (total > 0)
      json.put("CFDI's Emitidos", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "egreso").setProjection(Projections.count("*"))
        .add(Restrictions.eq("persona_id", id)));
    if (total > 0)
      json.put("CFDI's Recibidos", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "cotizacion").setProjection(Projections.count("*"))
        .add(Restrictions.eq("cliente_id", id)));
    if (total > 0)
      json.put("Cotizaciones", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "alumno").setProjection(Projections.count("*"))
        .add(Restrictions.eq("persona_id", id)));
    if (total > 0)
      json.put("Alumnos", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "cuentabancaria").setProjection(Projections.count("*"))
        .add(Restrictions.eq("persona_id", id)));
    if (total > 0)
      json.put("Cuentas Bancarias", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "empleadonomina").setProjection(Projections.count("*"))
        .add(Restrictions.eq("persona_id", id)));
    if (total > 0)
      json.put("Empleados", total);

    // This table and the ones that follow link through cliente_id, beneficiario_id, proveedor_id
    // or propietario_id rather than persona_id, matching the columns transferReferences rewrites.
    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "cuentaporcobrar").setProjection(Projections.count("*"))
        .add(Restrictions.eq("cliente_id", id)));
    if (total > 0)
      json.put("Cuentas por Cobrar", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "cuentaporpagar").setProjection(Projections.count("*"))
        .add(Restrictions.eq("beneficiario_id", id)));
    if (total > 0)
      json.put("Cuentas por Pagar", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "relacionpoliza").setProjection(Projections.count("*"))
        .add(Restrictions.eq("persona_id", id)));
    if (total > 0)
      json.put("Memoria Contable", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "producto").setProjection(Projections.count("*"))
        .add(Restrictions.eq("proveedor_id", id)));
    if (total > 0)
      json.put("Proveedor de Produtos", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "tickettemporal").setProjection(Projections.count("*"))
        .add(Restrictions.eq("cliente_id", id)));
    if (total > 0)
      json.put("Ticket's En Proceso", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "ventamovimiento").setProjection(Projections.count("*"))
        .add(Restrictions.eq("cliente_id", id)));
    if (total > 0)
      json.put("Movimientos a Cr\u00e9dito en el PDV", total);

    total = queryInt(Query.select(getConnectionProvider().getEmpresa(), "venta").setProjection(Projections.count("*"))
        .add(Restrictions.eq("cliente_id", id)));
    if (total > 0)
      json.put("Ventas en el PDV", total);

    total =
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "ordenservicio").setProjection(Projections.count("*"))
            .add(Restrictions.eq("cliente_id", id)));
    if (total > 0)
      json.put("Ordenes de Servicio", total);

    total =
        queryInt(Query.select(getConnectionProvider().getEmpresa(), "transporte").setProjection(Projections.count("*"))
            .add(Restrictions.eq("propietario_id", id)));
    if (total > 0)
      json.put("Propietarios", total);

    return json;
  }

  @Override
  public void transferReferences(int origenId, int destinoId) {
    // Both personas must exist before any row is moved. The origin persona row itself is kept.
    PersonaDto origen = findPersona(FilterBuilders.byId(origenId));
    Assert.notNull(origen, "La persona origen no existe con el id proporcionado");

    PersonaDto destino = findPersona(FilterBuilders.byId(destinoId));
    Assert.notNull(destino, "La persona destino no existe con el id proporcionado");

    // Ingresos
    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "ingreso").addValue("persona_id", destino.getId())
        .add(Restrictions.eq("persona_id", origen.getId())));

    // Domicilios
    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "domicilio").addValue("persona_id", destino.getId())
        .addValue("predeterminado", Boolean.FALSE).add(Restrictions.eq("persona_id", origen.getId())));

    // Egresos
    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "egreso").addValue("persona_id", destino.getId())
        .add(Restrictions.eq("persona_id", origen.getId())));

    // The remaining statements rewrite each foreign key column from origen to destino, one table
    // per statement. Every table that countReferences counts is covered, so afterwards
    // countReferences(origenId) returns an empty object and deletePersona's checks pass for the
    // origin.
    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "cotizacion").addValue("cliente_id", destino.getId())
        .add(Restrictions.eq("cliente_id", origen.getId())));

    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "alumno").addValue("persona_id", destino.getId())
        .add(Restrictions.eq("persona_id", origen.getId())));

    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "cuentabancaria").addValue("persona_id", destino.getId())
        .add(Restrictions.eq("persona_id", origen.getId())));

    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "empleadonomina").addValue("persona_id", destino.getId())
        .add(Restrictions.eq("persona_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "cuentaporcobrar").addValue("cliente_id", destino.getId())
            .add(Restrictions.eq("cliente_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "cuentaporpagar").addValue("beneficiario_id", destino.getId())
            .add(Restrictions.eq("beneficiario_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "relacionpoliza").addValue("persona_id", destino.getId())
            .add(Restrictions.eq("persona_id", origen.getId())));

    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "producto").addValue("proveedor_id", destino.getId())
        .add(Restrictions.eq("proveedor_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "tickettemporal").addValue("cliente_id", destino.getId())
            .add(Restrictions.eq("cliente_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "ventamovimiento").addValue("cliente_id", destino.getId())
            .add(Restrictions.eq("cliente_id", origen.getId())));

    executeUpdate2(Query.update(getConnectionProvider().getEmpresa(), "venta").addValue("cliente_id", destino.getId())
        .add(Restrictions.eq("cliente_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "ordenservicio").addValue("cliente_id", destino.getId())
            .add(Restrictions.eq("cliente_id", origen.getId())));

    executeUpdate2(
        Query.update(getConnectionProvider().getEmpresa(), "transporte").addValue("propietario_id", destino.getId())
            .add(Restrictions.eq("propietario_id", origen.getId())));
  }

//-----< Domicilio Fiscal >---------------------------------------------------------------------------------------------------

  @Override
  public int insertDomicilioFiscal(DomicilioFiscalDto dto) {
    // The address must be new (id 0 or below) and already tied to a persona. The same dto is
    // passed as base and fiscal part, and the null carta porte part makes insertDomicilio store
    // tipo "Fiscal".
    Assert.notNull(dto, "El dto es nulo");
    Assert.isTrue(dto.getId() <= 0, "El id del domicilio fiscal es mayor que cero");
    Assert.isTrue(dto.getPersonaId() > 0, "El domicilio no indica el id de la persona");
    CfdiReportUtils.trimDomicilioFiscal(dto);
    return insertDomicilio(dto, dto, null);
  }

  @Override
  public void updateDomicilioFiscal(DomicilioFiscalDto dto) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.isTrue(dto.getId() > 0, "El id del domicilio fiscal es cero");
    CfdiReportUtils.trimDomicilioFiscal(dto);
    updateDomicilio(dto, dto, null);
  }

  //-----< Domicilio Carta Porte >----------------------------------------------------------------------------------------------------
  @Override
  public int insertDomicilioCartaPorte(DomicilioCartaPorteDto dto) {
    // Carta porte addresses need a positive numero besides the checks shared with fiscal ones.
    // Only the base fields are trimmed, through trimDomicilio rather than trimDomicilioFiscal.
    Assert.notNull(dto, "El dto es nulo");
    Assert.isTrue(dto.getId() <= 0, "El id del domicilio carta porte es mayor que cero");
    Assert.isTrue(dto.getPersonaId() > 0, "El domicilio no indica el id de la persona");
    Assert.isTrue(dto.getNumero() > 0, "El numero identificador es requerido");
    CfdiReportUtils.trimDomicilio(dto);
    return insertDomicilio(dto, null, dto);
  }

  /**
   * The numero must stay positive on update, and its uniqueness is rechecked in updateDomicilio
   * only if it changes.
   */
  @Override
  public void updateDomicilioCartaPorte(DomicilioCartaPorteDto dto) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.isTrue(dto.getId() > 0, "El id del domicilio carta porte es cero");
    Assert.isTrue(dto.getNumero() > 0, "El numero identificador es requerido");
    CfdiReportUtils.trimDomicilio(dto);
    updateDomicilio(dto, null, dto);
  }

  @Override
  public void deleteDomicilio(int id) {
    // Deletes any address type by id directly, without the usage check that updatePersona runs
    // before removing fiscal addresses.
    Assert.isTrue(id > 0, "El id es inv\u00e1lido");
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresa(), "domicilio").add(Restrictions.eq("id", id)));
  }

  //-----< Inseratar domicilio >---------------------------------------------------------------------------------------------------
  /**
   * Contiene la operación común para ambos insert.
   *
   * @param dto         Dto base común para ambos domicilios
   * @param dtoFiscal   Dto de domicilio fiscal
   * @param dtoCartaPCm Dto de domicilio para carta porte
   * @return ID de la tabla domicilio
   */
  private int insertDomicilio(DomicilioBaseDto dto, DomicilioFiscalDto dtoFiscal, DomicilioCartaPorteDto dtoCartaPCm) {

    // The numero must be unused on every domicilio row, whatever its tipo. Fiscal rows store NULL
    // there, so in practice only carta porte numbers compete.
    if (dtoCartaPCm != null) {
      Assert.isTrue(
          queryInt(Query.select(getConnectionProvider().getEmpresa(), "domicilio").setProjection(Projections.count("*"))
              .add(Restrictions.eq("numero", dtoCartaPCm.getNumero()))) == 0,
          "El n\u00famero identificador ya est\u00e1 siendo utilizado en otro domicilio: " + dtoCartaPCm.getNumero());
    }

    // Address ids come from cofac_sequence, not from persona_sequence.
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresa(), "cofac_sequence"));
    // Which part is non-null decides the row type. Carta porte rows get empty strings for the
    // fiscal-only contact fields and predeterminado false, and fiscal rows get a NULL numero.
    executeUpdate2(Query.insert(getConnectionProvider().getEmpresa(), "domicilio").
        addValue("id", id).
        addValue("persona_id", dto.getPersonaId()).
        addValue("tipo", dtoFiscal != null ? "Fiscal" : "CartaPorte").
        addValue("numero", dtoCartaPCm != null ? dtoCartaPCm.getNumero() : null).
        addValue("calle", dto.getCalle()).
        addValue("exterior", dto.getExterior()).
        addValue("interior", dto.getInterior()).
        addValue("colonia", dto.getColonia()).
        addValue("localidad", dto.getLocalidad()).
        addValue("referencia", dto.getReferencia()).
        addValue("municipio", dto.getMunicipio()).
        addValue("estado", dto.getEstado()).
        addValue("pais", dto.getPais()).
        addValue("codigopostal", dto.getCodigoPostal()).
        addValue("contacto", dtoFiscal != null ? dtoFiscal.getContacto() : "").
        addValue("telefonooficina", dtoFiscal != null ? dtoFiscal.getTelefonoOficina() : "").
        addValue("telefonocelular", dtoFiscal != null ? dtoFiscal.getTelefonoCelular() : "").
        addValue("correoelectronico", dtoFiscal != null ? dtoFiscal.getCorreoElectronico() : "").
        addValue("correopagos", dtoFiscal != null ? dtoFiscal.getCorreoPagos() : "").
        addValue("paginaWeb", dtoFiscal != null ? dtoFiscal.getPaginaWeb() : "").
        addValue("predeterminado", dtoFiscal != null ? dtoFiscal.isPredeterminado() : false));
    return id;
  }

  //-----< Actualizar domicilio >---------------------------------------------------------------------------------------------------
  private void updateDomicilio(DomicilioBaseDto dto, DomicilioFiscalDto dtoFiscal, DomicilioCartaPorteDto dtoCartaPorte) {

    // old points at whichever stored row was loaded, and is used for the base fields shared by
    // both address types.
    DomicilioBaseDto old = null;
    DomicilioFiscalDto oldF = null;
    DomicilioCartaPorteDto oldP = null;

    // Each finder is restricted to its own tipo, so the id must belong to an address of the
    // matching type for old to be found.
    if (dtoFiscal != null) {
      oldF = findDomicilioFiscal(FilterBuilders.byId(dto.getId()));
      old = oldF;
    }
    else {
      oldP = findDomicilioCartaPorte(FilterBuilders.byId(dto.getId()));
      old = oldP;

      // The check runs only when the numero changes. The row's own current number then differs
      // from the requested one, so a count of zero means no other address holds it.
      if (oldP.getNumero() != dtoCartaPorte.getNumero()) {
        Assert.isTrue(
            queryInt(Query.select(getConnectionProvider().getEmpresa(), "domicilio").setProjection(Projections.count("*"))
                .add(Restrictions.eq("numero", dtoCartaPorte.getNumero()))) == 0,
            "El n\u00famero identificador ya est\u00e1 siendo utilizado en otro domicilio: " + dtoCartaPorte.getNumero());
      }
    }

    Query q = Query.update(getConnectionProvider().getEmpresa(), "domicilio");
    // numero is written only for carta porte addresses; fiscal updates never touch it.
    if (dtoCartaPorte != null && Helper.isDiff(oldP.getNumero(), dtoCartaPorte.getNumero()))
      q.addValue("numero", dtoCartaPorte.getNumero());

    if (Helper.isDiff(old.getCalle(), dto.getCalle()))
      q.addValue("calle", dto.getCalle());
    if (Helper.isDiff(old.getExterior(), dto.getExterior()))
      q.addValue("exterior", dto.getExterior());
    if (Helper.isDiff(old.getInterior(), dto.getInterior()))
      q.addValue("interior", dto.getInterior());
    if (Helper.isDiff(old.getColonia(), dto.getColonia()))
      q.addValue("colonia", dto.getColonia());
    if (Helper.isDiff(old.getLocalidad(), dto.getLocalidad()))
      q.addValue("localidad", dto.getLocalidad());
    if (Helper.isDiff(old.getReferencia(), dto.getReferencia()))
      q.addValue("referencia", dto.getReferencia());
    if (Helper.isDiff(old.getMunicipio(), dto.getMunicipio()))
      q.addValue("municipio", dto.getMunicipio());
    if (Helper.isDiff(old.getEstado(), dto.getEstado()))
      q.addValue("estado", dto.getEstado());
    if (Helper.isDiff(old.getPais(), dto.getPais()))
      q.addValue("pais", dto.getPais());
    if (Helper.isDiff(old.getCodigoPostal(), dto.getCodigoPostal()))
      q.addValue("codigopostal", dto.getCodigoPostal());

    // The contact, web and default-flag columns exist only on fiscal addresses, so carta porte
    // updates skip them.
    if (dtoFiscal != null) {
      if (Helper.isDiff(oldF.getContacto(), dtoFiscal.getContacto()))
        q.addValue("contacto", dtoFiscal.getContacto());
      if (Helper.isDiff(oldF.getTelefonoOficina(), dtoFiscal.getTelefonoOficina()))
        q.addValue("telefonooficina", dtoFiscal.getTelefonoOficina());
      if (Helper.isDiff(oldF.getTelefonoCelular(), dtoFiscal.getTelefonoCelular()))
        q.addValue("telefonocelular", dtoFiscal.getTelefonoCelular());
      if (Helper.isDiff(oldF.getCorreoElectronico(), dtoFiscal.getCorreoElectronico()))
        q.addValue("correoelectronico", dtoFiscal.getCorreoElectronico());
      if (Helper.isDiff(oldF.getCorreoPagos(), dtoFiscal.getCorreoPagos()))
        q.addValue("correopagos", dtoFiscal.getCorreoPagos());
      if (Helper.isDiff(oldF.getPaginaWeb(), dtoFiscal.getPaginaWeb()))
        q.addValue("paginaweb", dtoFiscal.getPaginaWeb());
      if (oldF.isPredeterminado() != dtoFiscal.isPredeterminado())
        q.addValue("predeterminado", dtoFiscal.isPredeterminado());
    }

    // As in updatePersona, an address with no changes issues no UPDATE.
    if (q.getValues().size() > 0) {
      q.add(Restrictions.eq("id", dto.getId()));
      executeUpdate2(q);
    }
  }

  @Override
  public int nextNumeroCartaPorte() {
    // The next free number is the highest carta porte numero plus one. For example, numbers 3 and
    // 7 in use give 8, and gaps such as 4 are not reused.
    return queryInt(Query.select(getConnectionProvider().getEmpresa(), "domicilio as e").setProjection(Projections.max("e.numero"))
        .add(Restrictions.eq("e.tipo", "CartaPorte"))) + 1;
  }

  //-----< Persona >---------------------------------------------------------------------------------------------------

  // Primero contamos el número de registros
  @Override
  public int countPersonas(List<Filter> filters) {
    // The agenteventas join is present so that filters written against av.* work here as they do
    // in findPersonas.
    Query query =
        Query.select(getConnectionProvider().getEmpresa(), "persona as e").setProjection(Projections.count("e.id")).leftJoin("agenteventas as av",
            "av.id", "e.agenteventas_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  // Después recuperamos la lista de registros
  @Override
  public List<PersonaDto> findPersonas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Aliased projections map joined columns onto dto properties such as agenteVentasId and
    // empleadoId. Both joins are left joins, so personas without an agent or employee record are
    // still listed with those columns empty.
    Query query =
        Query.select(getConnectionProvider().getEmpresa(), "persona as e").setProjection(Projections.createList().
            add(Projections.property("e.id")).
            add(Projections.property("e.nombre")).
            add(Projections.property("e.rfc")).
            add(Projections.property("e.curp")).
            add(Projections.property("e.regimenesfiscales")).

            add(Projections.property("e.cliente")).
            add(Projections.property("e.numeroCliente")).
            add(Projections.property("e.paisresidencia")).
            add(Projections.property("e.identificacionfiscal")).
            add(Projections.property("e.usopredeterminado")).
            add(Projections.property("e.clientecorreoventas")).
            add(Projections.property("e.clientecorreopagos")).
            add(Projections.property("e.clientecredito")).
            add(Projections.property("e.clientesaldoinicial")).
            add(Projections.property("e.clientelimitecredito")).
            add(Projections.property("e.clientediascredito")).
            add(Projections.property("e.clienteperiodopago")).
            add(Projections.property("e.clientediapago")).
            add(Projections.property("av.id", "agenteVentasId")).
            add(Projections.property("av.nombre", "agenteVentas")).

            add(Projections.property("e.proveedor")).
            add(Projections.property("e.numeroproveedor")).
            add(Projections.property("e.tipoproveedor")).
            add(Projections.property("e.tiposervicio")).
            add(Projections.property("e.proveedorcorreopagos")).
            add(Projections.property("e.proveedorcredito")).
            add(Projections.property("e.proveedordiascredito")).

            add(Projections.property("empl.id", "empleadoId")).
            add(Projections.property("empl.numero", "empleadoNumero")).
            add(Projections.property("e.operador")).
            add(Projections.property("e.extra")
            )).
            leftJoin("empleadonomina as empl", "empl.persona_id", "e.id").
            leftJoin("agenteventas as av", "av.id", "e.agenteventas_id").
            setPageSize(pageSize).
            setPageNumber(pageNumber);
    // Caller filters and orders are applied after the base query is built, and PersonaDtoMapper
    // turns each row into a PersonaDto.
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new PersonaDtoMapper());
  }

  public PersonaDto findPersona(List<Filter> filters) {
    // Passes -1 for page size and number, with no orders, and reduces the result to one persona or
    // null. insertPersona's companion methods use it to read the stored state by id or RFC.
    return singleOrNull(findPersonas(filters, null, -1, -1));
  }

  //-----< Domicilio Fiscal >---------------------------------------------------------------------------------------------------
  @Override
  public DomicilioFiscalDto findDomicilioFiscal(List<Filter> filters) {
    // Single-row form of findDomiciliosFiscales, used by updateDomicilio to load the stored fiscal
    // address by id.
    return singleOrNull(findDomiciliosFiscales(filters, null));
  }

  @Override
  public List<DomicilioFiscalDto> findDomiciliosFiscales(List<Filter> filters, List<Order> orders) {
    // The tipo restriction keeps carta porte rows out, so callers can filter by persona_id alone
    // and still get only fiscal addresses, as updatePersona does.
    Query query = Query.select(getConnectionProvider().getEmpresa(), "domicilio as e").setProjection(Projections.createList().
        add(Projections.property("e.id")).
        add(Projections.property("e.persona_id", "personaId")).

        add(Projections.property("e.calle")).
        add(Projections.property("e.exterior")).
        add(Projections.property("e.interior")).
        add(Projections.property("e.colonia")).
        add(Projections.property("e.localidad")).
        add(Projections.property("e.referencia")).
        add(Projections.property("e.municipio")).
        add(Projections.property("e.estado")).
        add(Projections.property("e.pais")).
        add(Projections.property("e.codigopostal")).

        add(Projections.property("e.contacto")).
        add(Projections.property("e.telefonooficina")).
        add(Projections.property("e.telefonocelular")).
        add(Projections.property("e.correoelectronico")).
        add(Projections.property("e.correopagos")).
        add(Projections.property("e.paginaweb")).
        add(Projections.property("e.predeterminado")
        )).
        add(Restrictions.eq("e.tipo", "Fiscal"));
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new DomicilioFiscalMapper());
  }

  @Override
  public List<ClienteConDomicilioDto> findClientesConDomicilio(List<Filter> filters) {
    // Yields one row per client and fiscal address pair, ordered by client name, then street, then
    // exterior number. Caller filters are added to the fixed client and fiscal restrictions.
    Query query = Query.select(getConnectionProvider().getEmpresa(), "persona as e").setProjection(Projections.createList().
        add(Projections.property("e.id")).
        add(Projections.property("e.nombre")).
        add(Projections.property("e.rfc")).
        add(Projections.property("e.numerocliente")).
        add(Projections.property("e.usopredeterminado")).
        add(Projections.property("d.id", "domicilioId")).
        add(Projections.property("d.calle")).
        add(Projections.property("d.exterior")).
        add(Projections.property("d.interior")).
        add(Projections.property("d.colonia")).
        add(Projections.property("d.referencia")).
        add(Projections.property("d.telefonooficina")).
        add(Projections.property("d.telefonocelular")).
        add(Projections.property("d.correoelectronico")
        )).
        leftJoin("domicilio as d", "d.persona_id", "e.id").
        add(Restrictions.eq("e.cliente", Boolean.TRUE)).
        add(Restrictions.eq("d.tipo", "Fiscal")).
        sortAsc("e.nombre").
        sortAsc("d.calle").
        sortAsc("d.exterior");

    applyFilters(query, filters);
    return queryList(query, new ClienteConDomicilioRowMapper());
  }

  //-----< Domicilio Carta Porte >----------------------------------------------------------------------------------------------------
  @Override
  public DomicilioCartaPorteDto findDomicilioCartaPorte(List<Filter> filters) {
    // Single-row form of findDomiciliosCartaPorte, unpaged, used by updateDomicilio to load the
    // stored carta porte address.
    return singleOrNull(findDomiciliosCartaPorte(filters, null, -1, -1));
  }

  // Primero contamos el número de registros
  @Override
  public int countDomicilios(List<Filter> filters) {
    // Counts the carta porte addresses only, as findDomiciliosCartaPorte lists them.
    Query query = Query.select(getConnectionProvider().getEmpresa(), "domicilio as e").setProjection(Projections.count("e.id")).
        add(Restrictions.eq("e.tipo", "CartaPorte")).
        leftJoin("persona as p", "p.id", "e.persona_id");
    // The persona join is present so filters on p.* behave as in findDomiciliosCartaPorte, keeping
    // count and page in agreement.
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<DomicilioCartaPorteDto> findDomiciliosCartaPorte(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Persona data is joined in so each carta porte address carries its owner's name, RFC,
    // residence data and client or supplier flags.
    Query query = Query.select(getConnectionProvider().getEmpresa(), "domicilio as e").setProjection(Projections.createList().
        add(Projections.property("e.id")).
        add(Projections.property("p.id", "personaId")).
        add(Projections.property("p.nombre", "persona")).
        add(Projections.property("p.rfc", "rfc")).
        add(Projections.property("p.paisresidencia", "paisresidencia")).
        add(Projections.property("p.identificacionfiscal", "identificacionfiscal")).
        add(Projections.property("p.cliente", "cliente")).
        add(Projections.property("p.proveedor", "proveedor")).

        add(Projections.property("e.numero")).
        add(Projections.property("e.calle")).
        add(Projections.property("e.exterior")).
        add(Projections.property("e.interior")).
        add(Projections.property("e.colonia")).
        add(Projections.property("e.localidad")).
        add(Projections.property("e.referencia")).
        add(Projections.property("e.municipio")).
        add(Projections.property("e.estado")).
        add(Projections.property("e.pais")).
        add(Projections.property("e.codigopostal")
        )).
        add(Restrictions.eq("e.tipo", "CartaPorte")).
        leftJoin("persona as p", "p.id", "e.persona_id").
        setPageSize(pageSize).
        setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new DomicilioCartaPorteMapper());
  }

  @Override
  public Object findPersonaByFilters(List list) {
    // The untyped list is handed straight to findPersona, so its elements are used as filters.
    return findPersona(list);
  }
}
