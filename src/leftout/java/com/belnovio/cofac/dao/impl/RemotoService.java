/*
 * Manages remote users in table remoto and their nested grants (remotoempresa, then
 * remotocategoria, then remotoserie), authenticates them for Spring Security, and answers which
 * companies, categories and series the current tenant may use. The user "Administrador" is never
 * read from the table: it is built in memory from two global configuration values. Inserts take
 * their ids from cofac_sequence. Deletes refuse while child rows exist, so grants must be removed
 * from series upward before the user can go. Company-scoped lookups select a company on the query
 * context and always clear it in a finally block. An empty grant list counts as permission for
 * everything.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dao.api.global.RemotoDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.global.RemotoCategoriaMapper;
import com.belnovio.cofac.dao.mapper.global.RemotoEmpresaMapper;
import com.belnovio.cofac.dao.mapper.global.RemotoMapper;
import com.belnovio.cofac.dao.mapper.global.RemotoSerieMapper;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.cofac.dto.global.RemotoSerieDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.HttpExporterContext;
import com.belnovio.cofac.spring.aux.RemotoUserDetails;
import com.belnovio.cofac.util.HardwareFingerprint;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.Arrays;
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

public class RemotoService extends QueryDaoSupport implements RemotoDao {
	/**
	 * Used only to read the port of the embedded Jetty server.
	 */
	@Autowired
	private HttpExporterContext httpExporterContext;
	/**
	 * Source of the global configuration values behind "Administrador" and of the company list.
	 */
	@Autowired
	private GlobalDataContext globalDataContext;
	/**
	 * Its DAOs read from whichever company the query context has selected, so each call here sits
	 * between selectEmpresa and clearEmpresa.
	 */
	@Autowired
	private EmpresaDataContext empresaDataContext;

	/**
	 * Builds the details from the stored record without checking any password. The authorities
	 * always start with ROL_REMOTO, followed by each trimmed entry of the stored permission list.
	 * For example, entries "ROL_A" and " ROL_B" give ROL_REMOTO, ROL_A, ROL_B.
	 */
	public UserDetails loadUserByUsername(String username) {
		RemotoDto remotoDto;
		// "Administrador" has no row in remoto. It exists only while the global boolean flag is
		// on, and its password comes from a global string value.
		if("Administrador".equals(username)) {
			boolean isAdministradorHabilitado = globalDataContext.globalConfiguracionDao().getBooleanValue("__064__");
			if(!isAdministradorHabilitado) {
				throw new RuntimeException("El usuario Administrador no tiene habilitado la seguridad remota");
			}
			remotoDto = new RemotoDto();
			remotoDto.setNombre("Administrador");
			remotoDto.setUsuario("Administrador");
			remotoDto.setClave(globalDataContext.globalConfiguracionDao().getStringValue("__065__"));
			remotoDto.setDeshabilitado(false);
			remotoDto.setPermiso("ROL_TODO");
		} else {
			List<Filter> filters = FilterFactory.toList(
				FilterFactory.eq("e.usuario", username)
			);
			remotoDto = findRemoto(filters);
			if(remotoDto == null) {
				throw new UsernameNotFoundException("Usuario no encontrado: " + username);
			}
		}
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty("ROL_REMOTO")));
		for(String permiso : CollectionUtils.stringCommaToStringList(remotoDto.getPermiso())) {
			authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty(permiso)));
		}
		// The enabled flag passed on is the negation of deshabilitado.
		return new RemotoUserDetails(remotoDto.getUsuario(), remotoDto.getClave(), !remotoDto.isDeshabilitado(), authorities, remotoDto.getNombre());
	}

	@Override
	public Authentication authenticate(Authentication authentication) {
		String usuario = (String)authentication.getPrincipal();
		String clave = (String)authentication.getCredentials();
		RemotoDto remotoDto;
		if("Administrador".equals(usuario)) {
			boolean isAdministradorHabilitado = globalDataContext.globalConfiguracionDao().getBooleanValue("__064__");
			remotoDto = new RemotoDto();
			remotoDto.setNombre("Administrador");
			remotoDto.setUsuario("Administrador");
			remotoDto.setDeshabilitado(false);
			remotoDto.setPermiso("ROL_TODO");
			if(isAdministradorHabilitado) {
				remotoDto.setClave(globalDataContext.globalConfiguracionDao().getStringValue("__065__"));
			} else {
				remotoDto.setClave("<no_password_provided>");
				throw new BadCredentialsException("El usuario Administrador no tiene habilitado la seguridad remota");
			}
		} else {
			List<Filter> filters = FilterFactory.toList(
				FilterFactory.eq("e.usuario", usuario)
			);
			remotoDto = findRemoto(filters);
			if(remotoDto == null) {
				throw new UsernameNotFoundException("Usuario remoto no encontrado: " + usuario);
			}
		}
		// The comparison is exact and case-sensitive, against the stored text.
		if(!remotoDto.getClave().equals(clave)) {
			throw new BadCredentialsException("El usuario o la contraseña no coinciden");
		}
		if(remotoDto.isDeshabilitado()) {
			throw new DisabledException("El usuario remoto está deshabilitado");
		}
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty("ROL_REMOTO")));
		for(String permiso : CollectionUtils.stringCommaToStringList(remotoDto.getPermiso())) {
			authorities.add(new SimpleGrantedAuthority(StringUtils.trimToEmpty(permiso)));
		}
		UserDetails userDetails = new RemotoUserDetails(remotoDto.getUsuario(), remotoDto.getClave(), !remotoDto.isDeshabilitado(), authorities, remotoDto.getNombre());
        Authentication auth = new UsernamePasswordAuthenticationToken(userDetails, remotoDto.getClave(), authorities);
        return auth;
	}

	@Override
	public int insertRemoto(RemotoDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() == 0, "El id es diferente de cero");
		Assert.hasText(dto.getNombre(), "El nombre es requerido");
		Assert.hasText(dto.getUsuario(), "El usuario es requerido");
		Assert.hasText(dto.getClave(), "La clave es requerida");

		// El usuario no debe existir duplicado
		List<Filter> filters = FilterFactory.toList(
			FilterFactory.eq("e.usuario", dto.getUsuario())
		);
		// The count must run before the sequence is read, so a rejected duplicate consumes no id.
		Assert.isTrue(countRemotos(filters) == 0, "El usuario ya está siendo utilizado");

		// Asignar el id
		int id = queryInt(Query.fromSequence("cofac_sequence"));

		// Insertar el registro
		executeUpdate(
			Query.insert("remoto")
				.addValue("id", id)
				.addValue("nombre", dto.getNombre())
				.addValue("usuario", dto.getUsuario())
				.addValue("clave", dto.getClave())
				.addValue("permiso", "ROL_TODO")
				.addValue("deshabilitado", dto.isDeshabilitado())
		);

		return id;
	}

	@Override
	public void updateRemoto(RemotoDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() > 0, "El id es cero");
		Assert.hasText(dto.getNombre(), "El nombre es requerido");
		Assert.hasText(dto.getUsuario(), "El usuario es requerido");

		// El registro actual debe de existir
		RemotoDto remotoDto = findRemoto(
			FilterFactory.toList(
				FilterFactory.eq("e.id", dto.getId())
			)
		);
		Assert.notNull(remotoDto, "El remoto actual no existe con el id proporcionado");

		// El usuario no debe existir duplicado
		if(Helper.isDiff(remotoDto.getUsuario(), dto.getUsuario())) {
			List<Filter> filters = FilterFactory.toList(
				FilterFactory.eq("e.usuario", dto.getUsuario())
			);
			Assert.isTrue(countRemotos(filters) == 0, "El usuario ya está siendo utilizado");
		}

		// Actualizar el registro (solamente en los campos que han cambiado)
		Query query = Query.update("remoto");
		if(Helper.isDiff(remotoDto.getNombre(), dto.getNombre())) {
			query.addValue("nombre", dto.getNombre());
		}
		if(Helper.isDiff(remotoDto.getUsuario(), dto.getUsuario())) {
			query.addValue("usuario", dto.getUsuario());
		}
		// A null or blank clave keeps the current password, so an edit form can leave the field
		// empty.
		if(StringUtils.trimToNull(dto.getClave()) != null) {
			if(Helper.isDiff(remotoDto.getClave(), dto.getClave())) {
				query.addValue("clave", dto.getClave());
			}
		}
		if(remotoDto.isDeshabilitado() != dto.isDeshabilitado()) {
			query.addValue("deshabilitado", dto.isDeshabilitado());
		}
		// The id restriction is added only when at least one value is set. For example, a change
		// to nombre alone becomes an update of remoto setting nombre where id equals the dto id.
		if(query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate(query);
		}
	}

	@Override
	public void deleteRemoto(int id) {
		int cuantos = queryInt(
			Query.select("remotoempresa")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("remoto_id", id))
		);
		Assert.isTrue(cuantos == 0,"No puede eliminar el usuario por que tiene empresas asignadas");

		// Eliminar el registro
		executeUpdate(
			Query.delete("remoto")
				.add(Restrictions.eq("id", id))
		);
	}

	@Override
	public void updatePermisos(int id, List<String> permisos) {
		Assert.isTrue(id > 0, "El id del usuario es inválido");
		Assert.notEmpty(permisos, "El listado de permisos es inválido");

		// El registro actual debe de existir
		RemotoDto remotoDto = findRemoto(
			FilterFactory.toList(
				FilterFactory.eq("e.id", id)
			)
		);
		Assert.notNull(remotoDto, "El remoto actual no existe con el id proporcionado");

		// Obtener la cadena de los permisos separado por comas
		String permiso = CollectionUtils.stringsToStringComma(permisos);

		// Actualizar el registro (solamente en los campos que han cambiado)
		Query query = Query.update("remoto");
		if(Helper.isDiff(remotoDto.getPermiso(), permiso)) {
			query.addValue("permiso", permiso);
		}
		if(query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", remotoDto.getId()));
			executeUpdate(query);
		}
	}

	@Override
	public boolean hasAccess(String usuario, String clave, String permiso) {
		if("Administrador".equals(usuario)) {
			boolean isAdministradorHabilitado = globalDataContext.globalConfiguracionDao().getBooleanValue("__064__");
			String claveAdministrador = globalDataContext.globalConfiguracionDao().getStringValue("__065__");
			if(!isAdministradorHabilitado || claveAdministrador == null || !claveAdministrador.equals(clave)) {
				throw new UsernameNotFoundException("El usuario o la contraseña no coinciden");
			}
			return true;
		} else {
			RemotoDto remotoDto = findRemoto(
				FilterFactory.toList(
					FilterFactory.eq("e.usuario", usuario)
				)
			);
			if(remotoDto == null) {
				throw new UsernameNotFoundException("Usuario remoto no encontrado: " + usuario);
			}
			if(!remotoDto.getClave().equals(clave)) {
				throw new UsernameNotFoundException("El usuario o la contraseña no coinciden");
			}		
			if(remotoDto.isDeshabilitado()) {
				throw new DisabledException("El usuario remoto está deshabilitado");
			}
			List<String> permisos = CollectionUtils.stringCommaToStringList(remotoDto.getPermiso());
			if(permisos.contains("ROL_TODO") || permisos.contains(permiso)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateClave(int id, String clave) {
		executeUpdate(
			Query.update("remoto")
				.addValue("clave", clave)
				.add(Restrictions.eq("id", id))
		);
	}

	@Override
	public int insertRemotoEmpresa(int remotoId, int empresaId) {
		int cuantos = queryInt(
			Query.select("remotoempresa")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("remoto_id", remotoId))
			.add(Restrictions.eq("empresa_id", empresaId))
		);
		Assert.isTrue(cuantos == 0,"La empresa ya fue asignada al usuario");

		// Asignar el id
		int id = queryInt(Query.fromSequence("cofac_sequence"));

		// Insertar el registro
		executeUpdate(
			Query.insert("remotoempresa")
				.addValue("id", id)
				.addValue("remoto_id", remotoId)
				.addValue("empresa_id", empresaId)
		);

		return id;
	}

	@Override
	public void deleteRemotoEmpresa(int id) {
		int cuantos = queryInt(
			Query.select("remotocategoria")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("remotoempresa_id", id))
		);
		Assert.isTrue(cuantos == 0,"No puede eliminar la empresa por que tiene categorias asignadas");

		// Eliminar el registro
		executeUpdate(
			Query.delete("remotoempresa")
				.add(Restrictions.eq("id", id))
		);
	}

	@Override
	public int insertRemotoCategoria(int remotoEmpresaId, String categoria) {
		int cuantos = queryInt(
			Query.select("remotocategoria")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("remotoempresa_id", remotoEmpresaId))
			.add(Restrictions.eq("categoria", categoria))
		);
		Assert.isTrue(cuantos == 0,"La categoria ya fue agregada");

		// Asignar el id
		int id = queryInt(Query.fromSequence("cofac_sequence"));

		// Insertar el registro
		executeUpdate(
			Query.insert("remotocategoria")
				.addValue("id", id)
				.addValue("remotoempresa_id", remotoEmpresaId)
				.addValue("categoria", categoria)
		);

		return id;
	}

	@Override
	public void deleteRemotoCategoria(int id) {
		int cuantos = queryInt(
			Query.select("remotoserie")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("remotocategoria_id", id))
		);
		Assert.isTrue(cuantos == 0,"No puede eliminar la categoria por que tiene series asignadas");

		// Eliminar el registro
		executeUpdate(
			Query.delete("remotocategoria")
				.add(Restrictions.eq("id", id))
		);
	}

	@Override
	public int insertRemotoSerie(int remotoCategoriaId, String serie) {
		int cuantos = queryInt(
			Query.select("remotoserie")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("remotocategoria_id", remotoCategoriaId))
			.add(Restrictions.eq("serie", serie))
		);
		Assert.isTrue(cuantos == 0,"La serie ya fue agregada");

		// Asignar el id
		int id = queryInt(Query.fromSequence("cofac_sequence"));

		// Insertar el registro
		executeUpdate(
			Query.insert("remotoserie")
				.addValue("id", id)
				.addValue("remotocategoria_id", remotoCategoriaId)
				.addValue("serie", serie)
		);

		return id;
	}

	@Override
	public void deleteRemotoSerie(int id) {
		// Eliminar el registro
		executeUpdate(
			Query.delete("remotoserie")
				.add(Restrictions.eq("id", id))
		);
	}

	@Override
	public int countRemotos(List<Filter> filters) {
		Query query = Query.select("remoto as e")
			.setProjection(Projections.count("e.id"));
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<RemotoDto> findRemotos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select("remoto as e")
			.setProjection(
				Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.nombre"))
				.add(Projections.property("e.usuario"))
				.add(Projections.property("e.clave"))
				.add(Projections.property("e.deshabilitado"))
				.add(Projections.property("e.permiso"))
			).setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new RemotoMapper());
	}

	public RemotoDto findRemoto(List<Filter> filters) {
		// Returns null when no row matches, and every caller tests for that before reading the
		// result.
		return singleOrNull(findRemotos(filters, null, -1, -1));
	}

	@Override
	public List<RemotoEmpresaDto> findRemotoEmpresas(int remotoId) {
		Query query = Query.select("remotoempresa as e")
			.setProjection(
				Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.remoto_id", "remotoId"))
				.add(Projections.property("emp.id", "empresaId"))
				.add(Projections.property("emp.alias", "empresaAlias"))
			).leftJoin("empresa as emp", "emp.id", "e.empresa_id")
			.add(Restrictions.eq("e.remoto_id", remotoId))
			.orderAsc("emp.alias");
		return queryList(query, new RemotoEmpresaMapper());
	}

	@Override
	public List<RemotoCategoriaDto> findRemotoCategorias(int remotoEmpresaId) {
		Query query = Query.select("remotocategoria as e")
			.setProjection(
				Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.categoria"))
				.add(Projections.property("e.remotoempresa_id", "remotoEmpresaId"))
			).add(Restrictions.eq("e.remotoempresa_id", remotoEmpresaId))
			.orderAsc("e.categoria");
		return queryList(query, new RemotoCategoriaMapper());
	}

	@Override
	public List<RemotoSerieDto> findRemotoSeries(int remotoCategoriaId) {
		Query query = Query.select("remotoserie as e")
			.setProjection(
				Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.serie"))
				.add(Projections.property("e.remotocategoria_id", "remotoCategoriaId"))
			).add(Restrictions.eq("e.remotocategoria_id", remotoCategoriaId))
			.orderAsc("e.serie");
		return queryList(query, new RemotoSerieMapper());
	}

	@Override
	public List<EmpresaDto> findEmpresasPermitidas() {
		List<Filter> filters = null;
		if(!Roles.isCurrentUserAdmin()) {
			Query query = 
			Query.select("remotoempresa as e")
				.setProjection(Projections.property("empresa_id"))
				.add(Restrictions.eq("rem.nombre", getTenant()))
				.leftJoin("remoto as rem", "rem.id", "e.remoto_id");
			List<Integer> ids = queryIntegers(query);
			if(ids.size() > 0) {
				filters = FilterBuilder.filterIn("e.id", ids);
			}
		}
		return globalDataContext.globalEmpresaDao().findEmpresas(filters);
	}

	@Override
	public boolean isCategoriaPermitida(int empresaId, String categoria) {
		String key;
		{
			key = null;
			if("Factura".equals(categoria)) {
				key = "__0200__";
			} else if("Honorarios".equals(categoria)) {
				key = "__0201__";
			} else if("Arrendamiento".equals(categoria)) {
				key = "__0202__";
			} else if("Nota de Crédito".equals(categoria)) {
				key = "__0203__";
			} else if("Donativo".equals(categoria)) {
				key = "__0204__";
			} else if("Escuelas".equals(categoria)) {
				key = "__0205__";
			} else if("Carta Porte".equals(categoria)) {
				key = "__0207__";
			} else if("Nómina".equals(categoria)) {
				key = "__0206__";
			} else {
				throw new RuntimeException("La categoria no es reconocida: " + categoria);
			}
		}
		boolean isCategoriaHabilitada = false;
		{
			// The company must be selected before the configuration DAO is called, because that
			// DAO reads from the selected company. clearEmpresa in finally keeps a failed lookup
			// from leaving the company selected for later queries. Checked exceptions come back
			// wrapped in RuntimeException.
			getQueryContext().selectEmpresa(empresaId);
			try {
				isCategoriaHabilitada = empresaDataContext.configuracionDao().isHabilitado(key);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				getQueryContext().clearEmpresa();
			}
		}
		if(!isCategoriaHabilitada) {
			return false;
		}
		final String nombre = getTenant();
		if("Administrador".equals(nombre)) {
			return true;
		}
		List<String> categorias = queryStrings(
			Query.select("remotocategoria as e")
				.setProjection(Projections.property("e.categoria"))
				.add(Restrictions.eq("re.empresa_id", empresaId))
				.add(Restrictions.eq("rem.usuario", nombre))
				.leftJoin("remotoempresa as re", "re.id", "e.remotoempresa_id")
				.leftJoin("remoto as rem", "rem.id", "re.remoto_id")
		);
		if(categorias.size() == 0) {
			return true;
		}
		return categorias.contains(categoria);
	}

	@Override
	public List<String> findCategorias(int empresaId) {
		// Permitir todas las categorias
		if(Roles.isCurrentUserAdmin()) {
			return Arrays.asList("Factura","Honorarios","Arrendamiento","Nota de Crédito","Donativo","Escuelas","Carta Porte","Nómina");
		}
		// De otro modo obtener solo los permitidos al usuario
		List<String> categorias = queryStrings(
			Query.select("remotocategoria as e")
				.setProjection(Projections.property("e.categoria"))
				.add(Restrictions.eq("re.empresa_id", empresaId))
				.add(Restrictions.eq("rem.usuario", getTenant()))
				.leftJoin("remotoempresa as re", "re.id", "e.remotoempresa_id")
				.leftJoin("remoto as rem", "rem.id", "re.remoto_id")
				.orderAsc("e.categoria")
		);
		// Si el usuario no tiene ninguna categoria
		// asumir para que pueda capturar todas
		if(categorias.size() == 0) {
			// No grant rows means every category is allowed, matching the empty-grant rule in
			// isCategoriaPermitida.
			categorias.add("Factura");
			categorias.add("Honorarios");
			categorias.add("Arrendamiento");
			categorias.add("Nota de Crédito");
			categorias.add("Donativo");
			categorias.add("Escuelas");
			categorias.add("Carta Porte");
			categorias.add("Nómina");
		}
		return categorias;
	}

	@Override
	public List<String> findSeries(int empresaId, String categoria) {
		// Permitir todas las series
		if(Roles.isCurrentUserAdmin()) {
			getQueryContext().selectEmpresa(empresaId);
			try {
				List<String> all = empresaDataContext.foliosCfdiDao().findSeriesByCategoria(categoria);
				return all;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				getQueryContext().clearEmpresa();
			}
		}
		// De otro modo obtener solo las permitidas al usuario
		List<String> series = queryStrings(
			Query.select("remotoserie as e")
				.setProjection(Projections.property("e.serie"))
					.add(Restrictions.eq("re.empresa_id", empresaId))
					.add(Restrictions.eq("rem.usuario", getTenant()))
				.leftJoin("remotocategoria as rc", "rc.id", "e.remotocategoria_id")
				.leftJoin("remotoempresa as re", "re.id", "rc.remotoempresa_id")
				.leftJoin("remoto as rem", "rem.id", "re.remoto_id")
				.orderAsc("e.serie")
		);
		// Si el usuario no tiene ninguna serie
		// asumir para que pueda capturar todas
		if(series.size() == 0) {
			// Same company selection pattern as above. The fallback replaces the empty result with
			// the company's full series list for the category.
			getQueryContext().selectEmpresa(empresaId);
			try {
				// Quiere decir que usa todas porque no tiene configurada ninguna
				List<String> all = empresaDataContext.foliosCfdiDao().findSeriesByCategoria(categoria);
				series = all;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				getQueryContext().clearEmpresa();
			}
		}
		return series;
	}

	@Override
	public String currentUsername() {
		// Returns the disk serial from HardwareFingerprint, not an account name from the remoto
		// table.
		return HardwareFingerprint.getDiskSerial();
	}

	@Override
	public int getServerPort() {
		// Reads the first connector of the embedded server. The cast throws ClassCastException if
		// that connector is not a NetworkConnector, and an empty connector array throws
		// ArrayIndexOutOfBoundsException.
		NetworkConnector connector = (NetworkConnector)httpExporterContext.jettyServer().getConnectors()[0];
		return connector.getPort();
	}

	@Override
	public Object findRemotoAsObject(List filters) {
		return findRemoto(filters);
	}
}
