/*
 * Manages remote-access users in the remoto table and their company, category and series grants in
 * remotoempresa, remotocategoria and remotoserie, each child row keyed by its parent. It also
 * answers Spring Security lookups. The user "Administrador" has no row: its enablement and stored
 * key come from global configuration. Per-company settings are read by binding the connection
 * provider to a company and always unbinding it in a finally block. A user with no grant rows for
 * a company is treated as unrestricted there: every category is allowed, and the company's own
 * series are returned.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.cofac.dto.global.RemotoSerieDto;
import com.belnovio.cofac.dao2.RemotoDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.RemotoCategoriaMapper;
import com.belnovio.cofac.service.rowmapper.RemotoEmpresaMapper;
import com.belnovio.cofac.service.rowmapper.RemotoMapper;
import com.belnovio.cofac.service.rowmapper.RemotoSerieMapper;
import com.belnovio.cofac.spring.security.RemotoUserDetails;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.HttpExporterContext;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.EncryptionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.NetworkConnector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

public class RemotoServiceImpl extends BaseQueryDao implements RemotoDao {

  /**
   * Supplies the embedded Jetty server whose first connector getPort reports.
   */
  @Autowired private HttpExporterContext httpExporterContext;

  /**
   * Global configuration (the Administrador flag and key) and the global company list.
   */
  @Autowired private GlobalDataContext globalContext;

  /**
   * Per-company configuration and folio data; it is read only while the connection provider is
   * bound to a company.
   */
  @Autowired private EmpresaDataContext empresaContext;

  /**
   * Builds UserDetails without checking a password. Administrador is rejected outright when its
   * configuration flag is off. Any other name must match a remoto row, or
   * UsernameNotFoundException is thrown. The stored key is returned unchanged and the disabled
   * flag is inverted into enabled.
   */
  public UserDetails loadUserByUsername(String username) {
    RemotoDto dto;
    if ("Administrador".equals(username)) {
      boolean remotoActivo = globalContext.globalConfiguracionDao().getBoolean("__064__");
      if (!remotoActivo) {
        throw new RuntimeException(
            "El usuario Administrador no tiene habilitado la seguridad remota");
      }
      dto = new RemotoDto();
      dto.setNombre("Administrador");
      dto.setUsuario("Administrador");
      dto.setClave(globalContext.globalConfiguracionDao().getString("__065__"));
      dto.setDeshabilitado(false);
      dto.setPermiso("ROL_TODO");
    } else {
      dto = this.findOne(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.usuario", username)}));
      if (dto == null) throw new UsernameNotFoundException("Usuario no encontrado: " + username);
    }
    List<GrantedAuthority> authorities = new ArrayList<>();
    // Every user gets ROL_REMOTO first, then one authority per entry derived from permiso, each
    // trimmed. For example, if permiso yields [" Factura"], the authorities are ROL_REMOTO and
    // Factura.
    authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty("ROL_REMOTO")));
    for (String rol : CollectionUtils.stringCommaToStringList(dto.getPermiso())) {
      authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty(rol)));
    }
    return new RemotoUserDetails(
        dto.getUsuario(), dto.getClave(), !dto.isDeshabilitado(), authorities, dto.getNombre());
  }

  @Override
  public Authentication authenticate(Authentication authentication) {
    String usuario = (String) authentication.getPrincipal();
    String password = (String) authentication.getCredentials();
    RemotoDto dto;
    if ("Administrador".equals(usuario)) {
      boolean remotoActivo = globalContext.globalConfiguracionDao().getBoolean("__064__");
      dto = new RemotoDto();
      dto.setNombre("Administrador");
      dto.setUsuario("Administrador");
      dto.setDeshabilitado(false);
      dto.setPermiso("ROL_TODO");
      if (remotoActivo)
        dto.setClave(globalContext.globalConfiguracionDao().getString("__065__"));
      else
        dto.setClave("<no_password_provided>");
    } else {
      dto = this.findOne(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.usuario", usuario)}));
      if (dto == null) throw new UsernameNotFoundException("Usuario remoto no encontrado: " + usuario);
    }
    // the stored key is the MD5 of the password (RemotoUserDialog, ServerPasswordPanel)
    if (!dto.getClave().equals(EncryptionUtils.getMd5(password)))
      throw new BadCredentialsException("El usuario o la contraseña no coinciden");
    List<GrantedAuthority> authorities = new ArrayList<>();
    authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty("ROL_REMOTO")));
    for (String rol : CollectionUtils.stringCommaToStringList(dto.getPermiso())) {
      authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty(rol)));
    }
    RemotoUserDetails userDetails =
        new RemotoUserDetails(
            dto.getUsuario(), dto.getClave(), !dto.isDeshabilitado(), authorities, dto.getNombre());
    // The enabled check runs only after the password matched, so a disabled user with a wrong
    // password gets BadCredentialsException, not DisabledException.
    if (!userDetails.isEnabled())
      throw new DisabledException("El usuario está deshabilitado: " + usuario);
    // the remote client signs its later calls with these credentials; the details carry the
    // company the request names (Cofac-Enterprise), which AppContext.getEmpresaId reads
    UsernamePasswordAuthenticationToken result =
        new UsernamePasswordAuthenticationToken(userDetails, password, authorities);
    result.setDetails(authentication.getDetails());
    return result;
  }

  @Override
  public int save(RemotoDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.isTrue(dto.getId() == 0, "El id es diferente de cero");
    Assert.hasText(dto.getNombre(), "El nombre es requerido");
    Assert.hasText(dto.getUsuario(), "El usuario es requerido");
    Assert.hasText(dto.getClave(), "La clave es requerida");
    Assert.isTrue(
        count(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.usuario", dto.getUsuario())})) == 0,
        "El usuario ya está siendo utilizado");
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    executeUpdate2(
        Query.insert("remoto")
            .addValue("id", id)
            .addValue("nombre", dto.getNombre())
            .addValue("usuario", dto.getUsuario())
            .addValue("clave", dto.getClave())
            .addValue("permiso", "ROL_TODO")
            .addValue("deshabilitado", dto.isDeshabilitado()));
    return id;
  }

  @Override
  public void update(RemotoDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.isTrue(dto.getId() > 0, "El id es cero");
    Assert.hasText(dto.getNombre(), "El nombre es requerido");
    Assert.hasText(dto.getUsuario(), "El usuario es requerido");
    // Only the id is used to find the current row; the user name may change.
    RemotoDto actual = this.findOne(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.id", dto.getId())}));
    Assert.notNull(actual, "El remoto actual no existe con el id proporcionado");
    // Uniqueness is checked only when the user name changes, so a user never conflicts with its
    // own row.
    if (Helper.isDiff(actual.getUsuario(), dto.getUsuario())) {
      Assert.isTrue(
          count(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.usuario", dto.getUsuario())})) == 0,
          "El usuario ya está siendo utilizado");
    }
    Query qry = Query.update("remoto");
    if (Helper.isDiff(actual.getNombre(), dto.getNombre())) qry.addValue("nombre", dto.getNombre());
    if (Helper.isDiff(actual.getUsuario(), dto.getUsuario()))
      qry.addValue("usuario", dto.getUsuario());
    // A blank or null key means "keep the current key", which lets callers update other fields
    // without resending it.
    if (StringUtils.trimToNull(dto.getClave()) != null
        && Helper.isDiff(actual.getClave(), dto.getClave())) {
      qry.addValue("clave", dto.getClave());
    }
    if (actual.isDeshabilitado() != dto.isDeshabilitado())
      qry.addValue("deshabilitado", dto.isDeshabilitado());
    // As in the other updates, nothing runs when no column differs.
    if (qry.getValues().size() > 0) {
      qry.add(Restrictions.eq("id", dto.getId()));
      executeUpdate2(qry);
    }
  }

  @Override
  public void deleteById(int remoto_id) {
    // A user that still has company grants cannot be deleted. No existence check is made, so an
    // unknown id simply deletes nothing.
    Assert.isTrue(
        queryInt(Query.select("remotoempresa").setProjection(Projections.count("*")).add(Restrictions.eq("remoto_id", remoto_id)))
            == 0,
        "No puede eliminar el usuario por que tiene empresas asignadas");
    executeUpdate2(Query.delete("remoto").add(Restrictions.eq("id", remoto_id)));
  }

  @Override
  public void grantCategories(int remotoId, List<String> categorias) {
    Assert.isTrue(remotoId > 0, "El id del usuario es inválido");
    Assert.notEmpty(categorias, "El listado de permisos es inválido");
    RemotoDto actual = this.findOne(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.id", remotoId)}));
    Assert.notNull(actual, "El remoto actual no existe con el id proporcionado");
    String permiso = CollectionUtils.stringsToStringComma(categorias);
    Query qry = Query.update("remoto");
    if (Helper.isDiff(actual.getPermiso(), permiso)) qry.addValue("permiso", permiso);
    if (qry.getValues().size() > 0) {
      qry.add(Restrictions.eq("id", actual.getId()));
      executeUpdate2(qry);
    }
  }

  @Override
  public boolean validateCredentials(String usuario, String password, String categoria) {
    if ("Administrador".equals(usuario)) {
      boolean remotoActivo = globalContext.globalConfiguracionDao().getBoolean("__064__");
      String clave = globalContext.globalConfiguracionDao().getString("__065__");
      if (!remotoActivo) {
        throw new UsernameNotFoundException(
            "El usuario Administrador no tiene habilitado la seguridad remota");
      }
      if (clave == null || !clave.equals(password)) {
        throw new UsernameNotFoundException("El usuario o la contraseña no coinciden");
      }
      // Administrador, once its flag is on and the key matches, passes for every category.
      return true;
    } else {
      RemotoDto remoto = this.findOne(CollectionUtils.toList(new Filter[] {FilterFactory.eq("e.usuario", usuario)}));
      if (remoto == null) {
        throw new UsernameNotFoundException("Usuario remoto no encontrado: " + usuario);
      } else {
        if (!remoto.getClave().equals(password)) {
          throw new UsernameNotFoundException("El usuario o la contraseña no coinciden");
        }
      }
      List<String> permiso = CollectionUtils.stringCommaToStringList(remoto.getPermiso());
      // ROL_TODO grants everything. Otherwise the exact category must be listed: if the permiso
      // list is [Factura] and categoria is "Nómina", the result is false.
      return permiso.contains("ROL_TODO") || permiso.contains(categoria);
    }
  }

  @Override
  public void setToken(int remoto_id, String token) {
    // Overwrites the stored key with the token for that id.
    executeUpdate2(Query.update("remoto").addValue("clave", token).add(Restrictions.eq("id", remoto_id)));
  }

  @Override
  public int addEmpresa(int remoto_id, int empresa_id) {
    Assert.isTrue(
        queryInt(
                Query.select("remotoempresa")
                    .setProjection(Projections.count("*"))
                    .add(Restrictions.eq("remoto_id", remoto_id))
                    .add(Restrictions.eq("empresa_id", empresa_id)))
            == 0,
        "La empresa ya fue asignada al usuario");
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    executeUpdate2(
        Query.insert("remotoempresa")
            .addValue("id", id)
            .addValue("remoto_id", remoto_id)
            .addValue("empresa_id", empresa_id));
    return id;
  }

  @Override
  public void removeEmpresa(int remotoempresa_id) {
    Assert.isTrue(
        queryInt(
                Query.select("remotocategoria")
                    .setProjection(Projections.count("*"))
                    .add(Restrictions.eq("remotoempresa_id", remotoempresa_id)))
            == 0,
        "No puede eliminar la empresa por que tiene categorias asignadas");
    executeUpdate2(Query.delete("remotoempresa").add(Restrictions.eq("id", remotoempresa_id)));
  }

  @Override
  public int addCategoria(int remotoempresa_id, String categoria) {
    Assert.isTrue(
        queryInt(
                Query.select("remotocategoria")
                    .setProjection(Projections.count("*"))
                    .add(Restrictions.eq("remotoempresa_id", remotoempresa_id))
                    .add(Restrictions.eq("categoria", categoria)))
            == 0,
        "La categoria ya fue agregada");
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    executeUpdate2(
        Query.insert("remotocategoria")
            .addValue("id", id)
            .addValue("remotoempresa_id", remotoempresa_id)
            .addValue("categoria", categoria));
    return id;
  }

  @Override
  public void removeCategoria(int remotocategoria_id) {
    Assert.isTrue(
        queryInt(
                Query.select("remotoserie")
                    .setProjection(Projections.count("*"))
                    .add(Restrictions.eq("remotocategoria_id", remotocategoria_id)))
            == 0,
        "No puede eliminar la categoria por que tiene series asignadas");
    executeUpdate2(Query.delete("remotocategoria").add(Restrictions.eq("id", remotocategoria_id)));
  }

  @Override
  public int addSerie(int remotocategoria_id, String serie) {
    Assert.isTrue(
        queryInt(
                Query.select("remotoserie")
                    .setProjection(Projections.count("*"))
                    .add(Restrictions.eq("remotocategoria_id", remotocategoria_id))
                    .add(Restrictions.eq("serie", serie)))
            == 0,
        "La serie ya fue agregada");
    int id = queryInt(Query.fromSequence("cofac_sequence"));
    executeUpdate2(
        Query.insert("remotoserie")
            .addValue("id", id)
            .addValue("remotocategoria_id", remotocategoria_id)
            .addValue("serie", serie));
    return id;
  }

  @Override
  public void removeSerie(int id) {
    executeUpdate2(Query.delete("remotoserie").add(Restrictions.eq("id", id)));
  }

  @Override
  public int count(List<Filter> filters) {
    Query qry = Query.select("remoto as e").setProjection(Projections.count("e.id"));
    applyFilters(qry, filters);
    return queryInt(qry);
  }

  @Override
  public List<RemotoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query qry = Query.select("remoto as e")
        .setProjection(
            Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nombre"))
                .add(Projections.property("e.usuario"))
                .add(Projections.property("e.clave"))
                .add(Projections.property("e.deshabilitado"))
                .add(Projections.property("e.permiso")))
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(qry, filters);
    applyOrders(qry, orders);
    return queryList(qry, new RemotoMapper());
  }

  public RemotoDto findOne(List<Filter> filters) {
    return singleOrNull(this.findPage(filters, null, -1, -1));
  }

  @Override
  public List<RemotoEmpresaDto> findEmpresas(int remoto_id) {
    return queryList(Query.select("remotoempresa as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.remoto_id", "remotoId"))
                    .add(Projections.property("emp.id", "empresaId"))
                    .add(Projections.property("emp.alias", "empresaAlias")))
            .leftJoin("empresa as emp", "emp.id", "e.empresa_id")
            .add(Restrictions.eq("e.remoto_id", remoto_id))
            .sortAsc("emp.alias"),
        new RemotoEmpresaMapper());
  }

  @Override
  public List<RemotoCategoriaDto> findCategorias(int remotoempresa_id) {
    return queryList(Query.select("remotocategoria as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.categoria"))
                    .add(Projections.property("e.remotoempresa_id", "remotoEmpresaId")))
            .add(Restrictions.eq("e.remotoempresa_id", remotoempresa_id))
            .sortAsc("e.categoria"),
        new RemotoCategoriaMapper());
  }

  @Override
  public List<RemotoSerieDto> findSeries(int remotocategoria_id) {
    return queryList(Query.select("remotoserie as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.serie"))
                    .add(Projections.property("e.remotocategoria_id", "remotoCategoriaId")))
            .add(Restrictions.eq("e.remotocategoria_id", remotocategoria_id))
            .sortAsc("e.serie"),
        new RemotoSerieMapper());
  }

  @Override
  public List<EmpresaDto> findAllEmpresas() {
    List<Filter> filters = null;
    if (!Roles.isCurrentUserAdmin()) {
      List<Integer> empresas = this.queryIntegers(Query.select("remotoempresa as e")
          .setProjection(Projections.property("empresa_id"))
          .add(Restrictions.eq("rem.nombre", this.getSchemaName()))
          .leftJoin("remoto as rem", "rem.id", "e.remoto_id"));
      if (empresas.size() > 0) {
        filters = FilterBuilders.in("e.id", empresas);
      }
    }
    return globalContext.globalEmpresaDao().findByFilters(filters);
  }

  @Override
  public boolean hasAccess(int empresa_id, String categoria) {
    Object empresa_configuracion_dao;
    // configuration key that enables each category
    String config_id;
    if ("Factura".equals(categoria)) {
      config_id = "__0200__";
    } else if ("Honorarios".equals(categoria)) {
      config_id = "__0201__";
    } else if ("Arrendamiento".equals(categoria)) {
      config_id = "__0202__";
    } else if ("Nota de Crédito".equals(categoria)) {
      config_id = "__0203__";
    } else if ("Donativo".equals(categoria)) {
      config_id = "__0204__";
    } else if ("Escuelas".equals(categoria)) {
      config_id = "__0205__";
    } else if ("Traslado".equals(categoria)) {
      config_id = "__0209__";
    } else if ("Carta Porte".equals(categoria)) {
      config_id = "__0207__";
    } else if ("Nómina".equals(categoria)) {
      config_id = "__0206__";
    } else {
      throw new RuntimeException("La categoria no es reconocida: " + categoria);
    }
    // The configuration read must happen while the provider is bound to this company. unbind runs
    // in finally, so an exception cannot leave the binding in place.
    this.getConnectionProvider().bindEmpresa(empresa_id);
    try {
      if (!empresaContext.configuracionDao().getBoolean(config_id)) return false;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      this.getConnectionProvider().unbind();
    }
    String usuario = this.getSchemaName();
    if ("Administrador".equals(usuario)) return true;
    // The joins reach from each category through its company grant to the user, keeping only rows
    // for this company and for a user whose nombre equals getSchemaName().
    List<String> categorias = this.queryStrings(Query.select("remotocategoria as e")
        .setProjection(Projections.property("e.categoria"))
        .add(Restrictions.eq("re.empresa_id", empresa_id))
        .add(Restrictions.eq("rem.nombre", usuario))
        .leftJoin("remotoempresa as re", "re.id", "e.remotoempresa_id")
        .leftJoin("remoto as rem", "rem.id", "re.remoto_id"));
    // no categories assigned means no restriction
    if (categorias.size() == 0) return true;
    return categorias.contains(categoria);
  }

  @Override
  public List<String> findTokens(int empresa_id) {
    if (Roles.isCurrentUserAdmin()) {
      return CollectionUtils.toList(new String[] {
          "Factura",
          "Honorarios",
          "Arrendamiento",
          "Nota de Crédito",
          "Donativo",
          "Escuelas",
          "Traslado",
          "Carta Porte",
          "Nómina"});
    }
    String usuario = this.getSchemaName();
    List<String> categorias = this.queryStrings(Query.select("remotocategoria as e")
        .setProjection(Projections.property("e.categoria"))
        .add(Restrictions.eq("re.empresa_id", empresa_id))
        .add(Restrictions.eq("rem.nombre", usuario))
        .leftJoin("remotoempresa as re", "re.id", "e.remotoempresa_id")
        .leftJoin("remoto as rem", "rem.id", "re.remoto_id")
        .sortAsc("e.categoria"));
    if (categorias.size() == 0) {
      categorias.add("Factura");
      categorias.add("Honorarios");
      categorias.add("Arrendamiento");
      categorias.add("Nota de Crédito");
      categorias.add("Donativo");
      categorias.add("Escuelas");
      categorias.add("Traslado");
      categorias.add("Carta Porte");
      categorias.add("Nómina");
    }
    return categorias;
  }

  @Override
  public List<String> findTokensByName(int empresa_id, String codigoSat) {
    if (Roles.isCurrentUserAdmin()) {
      Object foliosDao;
      this.getConnectionProvider().bindEmpresa(empresa_id);
      try {
        foliosDao = empresaContext.foliosCfdiDao().findSeries(codigoSat);
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        this.getConnectionProvider().unbind();
      }
      return (List<String>) foliosDao;
    }
    String usuario = this.getSchemaName();
    List<String> series = this.queryStrings(Query.select("remotoserie as e")
        .setProjection(Projections.property("e.serie"))
        .add(Restrictions.eq("re.empresa_id", empresa_id))
        .add(Restrictions.eq("rem.nombre", usuario))
        .leftJoin("remotocategoria as rc", "rc.id", "e.remotocategoria_id")
        .leftJoin("remotoempresa as re", "re.id", "rc.remotoempresa_id")
        .leftJoin("remoto as rem", "rem.id", "re.remoto_id")
        .sortAsc("e.serie"));
    if (series.size() == 0) {
      // Same bind, read, unbind-in-finally pattern as in hasAccess.
      this.getConnectionProvider().bindEmpresa(empresa_id);
      try {
        series = empresaContext.foliosCfdiDao().findSeries(codigoSat);
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        this.getConnectionProvider().unbind();
      }
    }
    return series;
  }

  @Override
  public int getPort() {
    // port of the first Jetty connector
    org.eclipse.jetty.server.Connector[] connectors = httpExporterContext.jettyServer().getConnectors();
    // Assumes the first connector is a network connector; the cast fails otherwise.
    NetworkConnector conn = (NetworkConnector) connectors[0];
    return conn.getPort();
  }

  /**
   * Passes the untyped list to findOne as filters.
   */
  public Object find(List list) {
    return this.findOne(list);
  }
}
