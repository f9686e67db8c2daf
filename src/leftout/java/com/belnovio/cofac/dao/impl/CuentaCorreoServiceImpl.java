/*
 * Stores email accounts (table cuentacorreo), the companies allowed or refused on each account per
 * action (cuentacorreoempresa) and the users allowed or refused under each such company entry
 * (cuentacorreoempresausuario), building every statement with the Query builder from
 * QueryDaoSupport. New ids for all three tables come from the shared sequence cofac_sequence, and
 * the rows form a chain: a company entry points at an account and a user entry points at a company
 * entry. listCuentasEnvio and listCuentasRecepcion load all three levels and apply the allow and
 * refuse rules in memory. saveAttachment writes files under the system temp folder, and sendMail
 * passes those paths to the mail service and then deletes them.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.api.service.CuentaCorreoDao;
import com.belnovio.cofac.dao.mapper.correo.CuentaCorreoEmpresaRowMapper;
import com.belnovio.cofac.dao.mapper.correo.CuentaCorreoEmpresaUsuarioRowMapper;
import com.belnovio.cofac.dao.mapper.correo.CuentaCorreoRowMapper;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CuentaCorreoServiceImpl extends QueryDaoSupport implements CuentaCorreoDao {
	
	@Autowired
	private GlobalDataContext globalDataContext;

	@Override
	public int insertCuentaCorreo(CuentaCorreoDto data) {
		// The id is drawn from the sequence before the insert so it can be written explicitly into
		// the row and returned to the caller.
		int id = queryInt(Query.fromSequence("cofac_sequence"));
		executeUpdate(Query.insert("cuentacorreo")
			.addValue("id", id)
			.addValue("tipo", data.getTipo())
			.addValue("cuenta", data.getCuenta())
			.addValue("servidor", data.getServidor())
			.addValue("puerto", data.getPuerto())
			.addValue("usuario", data.getUsuario())
			.addValue("clave", data.getClave())
			.addValue("autentificacion", data.isAutentificacion())
			.addValue("tls", data.isTls())
			.addValue("accesstoken", data.getAccessToken())
			.addValue("refreshtoken", data.getRefreshToken())
			.addValue("params", data.getParams())
			);
		return id;
	}

	@Override
	public void updateCuentaCorreo(CuentaCorreoDto data) {
		// The stored row is loaded first so that only changed columns are written; the lookup is
		// by e.id through findCuentaCorreo.
		CuentaCorreoDto aux = findCuentaCorreo(FilterFactory.toList(
				FilterFactory.eq("e.id", data.getId())
		));
		Query query = Query.update("cuentacorreo");
		if ( Helper.isDiff(aux.getTipo(),data.getTipo())) {
			query.addValue("tipo",data.getTipo());
		}
		if ( Helper.isDiff(aux.getCuenta(),data.getCuenta())) {
			query.addValue("cuenta",data.getCuenta());
		}
		if ( Helper.isDiff(aux.getServidor(),data.getServidor())) {
			query.addValue("servidor",data.getServidor());
		}
		// Port, authentication and TLS are compared directly with != while the text columns go
		// through Helper.isDiff.
		if ( aux.getPuerto() != data.getPuerto() ) {
			query.addValue("puerto",data.getPuerto());
		}
		if ( Helper.isDiff(aux.getUsuario(),data.getUsuario())) {
			query.addValue("usuario",data.getUsuario());
		}
		if ( Helper.isDiff(aux.getClave(),data.getClave())) {
			query.addValue("clave",data.getClave());
		}
		if ( aux.isAutentificacion() != data.isAutentificacion() ) {
			query.addValue("autentificacion",data.isAutentificacion());
		}
		if ( aux.isTls() != data.isTls() ) {
			query.addValue("tls",data.isTls());
		}
		if ( Helper.isDiff(aux.getAccessToken(),data.getAccessToken())) {
			query.addValue("accesstoken",data.getAccessToken());
		}
		if ( Helper.isDiff(aux.getRefreshToken(),data.getRefreshToken())) {
			query.addValue("refreshtoken",data.getRefreshToken());
		}
		if ( Helper.isDiff(aux.getParams(),data.getParams())) {
			query.addValue("params",data.getParams());
		}
		// When no column differs, no statement is sent; the id restriction is added only here,
		// after the values are collected.
		if ( query.getValues().size() > 0 ) {
			query.add(Restrictions.eq("id", data.getId()));
			executeUpdate(query);
		}
	}

	@Override
	public void deleteCuentaCorreo(int cuentaCorreoId) {
		// Deletion is refused while any cuentacorreoempresa row, allowed or refused, still
		// references the account, so those entries must first be removed with removeEmpresa.
		Assert.isTrue(queryInt(Query.select("cuentacorreoempresa as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.cuentacorreo_id", cuentaCorreoId))
				) == 0,"Existen empresas asignadas (permitidas o rechazadas) a la cuenta de correo");
		executeUpdate(Query.delete("cuentacorreo")
				.add(Restrictions.eq("id", cuentaCorreoId))
				);
	}

	@Override
	public int addEmpresa(int cuentaCorreoId, int empresaId, String accion, boolean permitida) {
		Assert.isTrue(cuentaCorreoId>0,"El id de la cuenta de correo es inválido");
		Assert.isTrue(empresaId>0,"El id de la empresa es inválido");
		// accion must be exactly "Envio" or "Recepcion", the two values that listCuentasEnvio and
		// listCuentasRecepcion filter on.
		Assert.isTrue("Envio".equals(accion) || "Recepcion".equals(accion), "La acción es inválida");
		Assert.notNull(findCuentaCorreo(FilterFactory.toList(
				FilterFactory.eq("e.id", cuentaCorreoId)
				)),"La cuenta de correo no existe con el id proporcionado");
		Assert.notNull(globalDataContext.globalEmpresaDao().findById(empresaId),"La empresa no existe con el id proporcionado");
		// The duplicate check matches all four columns, so one company and action can hold an
		// allowed row and a refused row at the same time; only an exact repeat is rejected.
		Assert.isTrue(queryInt(Query.select("cuentacorreoempresa as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.cuentacorreo_id", cuentaCorreoId))
				.add(Restrictions.eq("e.empresa_id", empresaId))
				.add(Restrictions.eq("e.accion", accion))
				.add(Restrictions.eq("e.permitida", permitida))
				) == 0,"La empresa ya está registrada");
		int id = queryInt(Query.fromSequence("cofac_sequence"));
		executeUpdate(Query.insert("cuentacorreoempresa")
				.addValue("id", id)
				.addValue("cuentacorreo_id", cuentaCorreoId)
				.addValue("empresa_id", empresaId)
				.addValue("accion", accion)
				.addValue("permitida", permitida)
				);
		return id;
	}

	@Override
	public void removeEmpresa(int cuentaCorreoEmpresaId) {
		Assert.isTrue(cuentaCorreoEmpresaId>0,"El id es inválido");
		// Existence is checked through listEmpresasDeCuenta filtered by e.id, which must return
		// exactly one row before the delete runs.
		Assert.isTrue(listEmpresasDeCuenta(FilterFactory.toList(
				FilterFactory.eq("e.id", cuentaCorreoEmpresaId)
				)).size() == 1, "La empresa no ha sido registrada en la cuenta de correo");
		executeUpdate(Query.delete("cuentacorreoempresa")
				.add(Restrictions.eq("id", cuentaCorreoEmpresaId))
				);
	}

	@Override
	public int addUsuario(int cuentaCorreoEmpresaId, String usuario, boolean permitido) {
		Assert.isTrue(cuentaCorreoEmpresaId>0,"El id es inválido");
		Assert.hasText(usuario,"El usuario es inválido");
		// The parent company entry must exist, but the user name is stored as free text and is not
		// checked against any other table.
		Assert.isTrue(listEmpresasDeCuenta(FilterFactory.toList(
				FilterFactory.eq("e.id", cuentaCorreoEmpresaId)
				)).size() == 1, "La empresa no ha sido registrada en la cuenta de correo");
		// As with companies, the same usuario may appear once as allowed and once as refused under
		// one entry; only an identical triple is rejected.
		Assert.isTrue(queryInt(Query.select("cuentacorreoempresausuario as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.cuentacorreoempresa_id", cuentaCorreoEmpresaId))
				.add(Restrictions.eq("e.usuario", usuario))
				.add(Restrictions.eq("e.permitido", permitido))
				) == 0,"El usuario ya fue registrado");
		int id = queryInt(Query.fromSequence("cofac_sequence"));
		executeUpdate(Query.insert("cuentacorreoempresausuario")
				.addValue("id", id)
				.addValue("cuentacorreoempresa_id", cuentaCorreoEmpresaId)
				.addValue("usuario", usuario)
				.addValue("permitido", permitido));
		return id;
	}

	@Override
	public void removeUsuario(int cuentaCorreoEmpresaUsuarioId) {
		Assert.isTrue(cuentaCorreoEmpresaUsuarioId>0,"El id es inválido");
		Assert.isTrue(listUsuariosDeEmpresa(FilterFactory.toList(
				FilterFactory.eq("e.id", cuentaCorreoEmpresaUsuarioId)
				)).size() == 1, "El usuario no ha sido registrado en la empresa");
		executeUpdate(Query.delete("cuentacorreoempresausuario")
				.add(Restrictions.eq("id", cuentaCorreoEmpresaUsuarioId))
				);
	}

	@Override
	public int countCuentasCorreo(List<Filter> filters) {
		// Counts with the same filters as listCuentasCorreo so callers can page; filter names use
		// the alias e.
		Query query = Query.select("cuentacorreo as e")
				.setProjection(Projections.count("e.id"));
		applyFilters(query,filters);
		return queryInt(query);
	}

	@Override
	public List<CuentaCorreoDto> listCuentasCorreo(List<Filter> filters, List<Order> orders, int pageSize,
			int pageNumber) {
		// The column order of this projection is what CuentaCorreoRowMapper reads; the in-class
		// callers pass -1 for both pageSize and pageNumber.
		Query query = Query.select("cuentacorreo as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.tipo"))
						.add(Projections.property("e.cuenta"))
						.add(Projections.property("e.servidor"))
						.add(Projections.property("e.puerto"))
						.add(Projections.property("e.usuario"))
						.add(Projections.property("e.clave"))
						.add(Projections.property("e.autentificacion"))
						.add(Projections.property("e.tls"))
						.add(Projections.property("e.accesstoken"))
						.add(Projections.property("e.refreshtoken"))
						.add(Projections.property("e.params"))
						)
				.setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		return queryList(query,new CuentaCorreoRowMapper());
	}
	
	public CuentaCorreoDto findCuentaCorreo(List<Filter> filters) {
		// Used by updateCuentaCorreo, addEmpresa and findCuentaCorreoRaw to look up one account by
		// e.id; the unpaged list is reduced by singleOrNull.
		return singleOrNull(listCuentasCorreo(filters,null,-1,-1));
	}

	@Override
	public List<CuentaCorreoEmpresaDto> listEmpresasDeCuenta(List<Filter> filters) {
		// The left join to empresa supplies the company id, alias, RFC and name under the aliases
		// the row mapper reads, and rows come back ordered by company alias.
		Query query = Query.select("cuentacorreoempresa as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.cuentacorreo_id","cuentaCorreoId"))
						.add(Projections.property("emp.id","empresaId"))
						.add(Projections.property("emp.alias","empresaAlias"))
						.add(Projections.property("emp.rfc","empresaRfc"))
						.add(Projections.property("emp.nombre","empresaNombre"))
						.add(Projections.property("e.accion"))
						.add(Projections.property("e.permitida"))
						)
				.leftJoin("empresa as emp", "emp.id", "e.empresa_id")
				.orderAsc("emp.alias");
		applyFilters(query,filters);
		return queryList(query,new CuentaCorreoEmpresaRowMapper());
	}

	@Override
	public List<CuentaCorreoEmpresaUsuarioDto> listUsuariosDeEmpresa(List<Filter> filters) {
		// The two account listings pass a null filter list here to load every user entry of every
		// company link at once.
		Query query = Query.select("cuentacorreoempresausuario as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.cuentacorreoempresa_id","cuentaCorreoEmpresaId"))
						.add(Projections.property("e.usuario"))
						.add(Projections.property("e.permitido"))
						)
				.orderAsc("e.usuario");
		applyFilters(query,filters);
		return queryList(query,new CuentaCorreoEmpresaUsuarioRowMapper());
	}

	// Returns the sending accounts that the company and the current tenant user may use. An
	// account with no company entries is included; a refused company is excluded; an account with
	// only refusals is included for the other companies; an account with an allowed list is
	// excluded for companies not on it; an allowed entry with no user rules is included; otherwise
	// the user must not be refused and, when an allowed-user list exists, must be on it. Example:
	// account 5 allows companies 1 and 2, and company 1's entry allows only "ana"; company 1 sees
	// it only as "ana", company 2 always, and company 3 never.
	@Override
	public List<CuentaCorreoDto> listCuentasEnvio(int empresaId) {
		// 1. Lista todas las cuentas de correo para envio
		List<CuentaCorreoDto> aux = listCuentasCorreo(FilterFactory.toList(
				FilterFactory.in("tipo", "Envio (SMTP)","Google OAuth2")
				), Order.toList(
						Order.asc("cuenta")
				),-1,-1);
		// 2. Lista todos las empresas registradas en cuentas para envio
		List<CuentaCorreoEmpresaDto> list1 = listEmpresasDeCuenta(FilterFactory.toList(
				FilterFactory.eq("e.accion", "Envio")
				));
		// 3. Lista todos los usuarios registrados en empresas de cuentas de correo
		List<CuentaCorreoEmpresaUsuarioDto> list2 = listUsuariosDeEmpresa((List)null);
		// 4. Agrupa empresas y usuarios en permitidos y rechazados
		Map<Integer,Map<Integer,CuentaCorreoEmpresaDto>> permitidosCuentaEmpresa = new HashMap<Integer,Map<Integer,CuentaCorreoEmpresaDto>>();
		// Both maps are keyed by account id and then by company id; the company entries loaded
		// here cover every company, not only empresaId.
		Map<Integer,Map<Integer,CuentaCorreoEmpresaDto>> rechazadosCuentaEmpresa = new HashMap<Integer,Map<Integer,CuentaCorreoEmpresaDto>>();
		for (CuentaCorreoEmpresaDto item : list1) {
			Map<Integer,Map<Integer,CuentaCorreoEmpresaDto>> aux1 = item.isPermitida() ? permitidosCuentaEmpresa : rechazadosCuentaEmpresa;
			Map<Integer,CuentaCorreoEmpresaDto> aux2 = aux1.get(item.getCuentaCorreoId());
			if ( null == aux2 ) {
				aux1.put(item.getCuentaCorreoId(), aux2 = new HashMap<Integer,CuentaCorreoEmpresaDto>());
			}
			aux2.put(item.getEmpresaId(), item);
		}
		// User lists are keyed by the cuentacorreoempresa id, which ties each user rule to one
		// account and company pairing.
		Map<Integer,List<String>> permitidosEmpresaUsuario = new HashMap<Integer,List<String>>();
		Map<Integer,List<String>> rechazadosEmpresaUsuario = new HashMap<Integer,List<String>>();
		for (CuentaCorreoEmpresaUsuarioDto item : list2) {
			Map<Integer,List<String>> aux1 = item.isPermitido() ? permitidosEmpresaUsuario : rechazadosEmpresaUsuario;
			List<String> aux2 = aux1.get(item.getCuentaCorreoEmpresaId());
			if ( null == aux2 ) {
				aux1.put(item.getCuentaCorreoEmpresaId(), aux2 = new ArrayList<String>());
			}
			aux2.add(item.getUsuario());
		}
		// 5. Calcula resultado a partir de los ifs para filtrar
		String usuarioActual = getTenant();
		List<CuentaCorreoDto> result = new ArrayList<CuentaCorreoDto>();
		for (CuentaCorreoDto cuenta : aux) {
			Map<Integer,CuentaCorreoEmpresaDto> permitidosEmpresa = permitidosCuentaEmpresa.get(cuenta.getId());
			Map<Integer,CuentaCorreoEmpresaDto> rechazadosEmpresa = rechazadosCuentaEmpresa.get(cuenta.getId());
			if ( null == permitidosEmpresa && null == rechazadosEmpresa ) {
				result.add(cuenta);
				continue;
			}
			// A refusal of this company overrides any allowance on the same account.
			if ( null != rechazadosEmpresa && rechazadosEmpresa.containsKey(empresaId) ) {
				continue;
			}
			// An account that carries only refusals is open to every company not refused.
			if ( null == permitidosEmpresa ) {
				result.add(cuenta);
				continue;
			}
			// Once an account has any allowed company, it acts as a whitelist: companies not
			// listed are skipped.
			CuentaCorreoEmpresaDto aux1 = permitidosEmpresa.get(empresaId);
			if ( null == aux1 ) {
				continue;
			}
			List<String> permitidosUsuario = permitidosEmpresaUsuario.get(aux1.getId());
			List<String> rechazadosUsuario = rechazadosEmpresaUsuario.get(aux1.getId());
			if ( null == permitidosUsuario && null == rechazadosUsuario ) {
				result.add(cuenta);
				continue;
			}
			// A refused user is excluded, and when an allowed-user list exists the user must be on
			// it; both conditions are applied together.
			if ( ( null != rechazadosUsuario && rechazadosUsuario.contains(usuarioActual)) || (null != permitidosUsuario && !permitidosUsuario.contains(usuarioActual))) {
				continue;
			}
			result.add(cuenta);
		}
		return result;
	}

	// An account appears only if this company holds an allowed "Recepcion" entry on it; refused
	// company entries are ignored entirely. For that entry an allowed-user list decides alone, so
	// the user must be listed; without one, a refused-user list excludes the listed users; with
	// neither, the account is included.
	@Override
	public List<CuentaCorreoDto> listCuentasRecepcion(int empresaId) {
		// 1. Lista todas las cuentas de correo para recepcion
		List<CuentaCorreoDto> aux = listCuentasCorreo(FilterFactory.toList(
				FilterFactory.in("tipo", "Recepcion (IMAP)","Google OAuth2")
				), Order.toList(
						Order.asc("cuenta")
				),-1,-1);
		// 2. Lista los registros de la empresa en cuentas para recepcion
		List<CuentaCorreoEmpresaDto> list1 = listEmpresasDeCuenta(FilterFactory.toList(
				FilterFactory.eq("e.empresa_id", empresaId),
				FilterFactory.eq("e.accion", "Recepcion")
				));
		// 3. Lista todos los usuarios registrados en empresas de cuentas de correo
		List<CuentaCorreoEmpresaUsuarioDto> list2 = listUsuariosDeEmpresa((List)null);
		// 4. Agrupa empresas por cuenta y usuarios en permitidos y rechazados
		Map<Integer,CuentaCorreoEmpresaDto> permitidosCuentaEmpresa = new HashMap<Integer,CuentaCorreoEmpresaDto>();
		// Refused rows are dropped here; if one account has several allowed rows for the company,
		// the last one read replaces the earlier ones in the map.
		for (CuentaCorreoEmpresaDto item : list1) {
			if ( item.isPermitida() ) {
				permitidosCuentaEmpresa.put(item.getCuentaCorreoId(), item);
			}
		}
		Map<Integer,List<String>> permitidosEmpresaUsuario = new HashMap<Integer,List<String>>();
		Map<Integer,List<String>> rechazadosEmpresaUsuario = new HashMap<Integer,List<String>>();
		for (CuentaCorreoEmpresaUsuarioDto item : list2) {
			Map<Integer,List<String>> aux1 = item.isPermitido() ? permitidosEmpresaUsuario : rechazadosEmpresaUsuario;
			List<String> aux2 = aux1.get(item.getCuentaCorreoEmpresaId());
			if ( null == aux2 ) {
				aux1.put(item.getCuentaCorreoEmpresaId(), aux2 = new ArrayList<String>());
			}
			aux2.add(item.getUsuario());
		}
		// 5. Calcula resultado a partir de los ifs para filtrar
		String usuarioActual = getTenant();
		List<CuentaCorreoDto> result = new ArrayList<CuentaCorreoDto>();
		for (CuentaCorreoDto cuenta : aux) {
			if ( permitidosCuentaEmpresa.containsKey(cuenta.getId())) {
				CuentaCorreoEmpresaDto aux1 = permitidosCuentaEmpresa.get(cuenta.getId());
				// When allowed users exist, the refused list of the same entry is not consulted.
				if ( permitidosEmpresaUsuario.containsKey(aux1.getId())) {
					List<String> aux2 = permitidosEmpresaUsuario.get(aux1.getId());
					if ( aux2.contains(usuarioActual)) {
						result.add(cuenta);
					}
				} else if ( rechazadosEmpresaUsuario.containsKey(aux1.getId())) {
					List<String> aux2 = rechazadosEmpresaUsuario.get(aux1.getId());
					if ( !aux2.contains(usuarioActual)) {
						result.add(cuenta);
					}
				} else {
					result.add(cuenta);
				}
			}
		}
		return result;
	}

	@Override
	public String saveAttachment(String fileName, byte[] fileData) {
		Assert.hasText(fileName, "El nombre del archivo a adjuntar es inválido");
		// indexOfAny gives the position of the first '.', so "a.pdf" (1) passes while ".pdf" (0)
		// and "pdf" (-1) fail.
		Assert.isTrue(StringUtils.indexOfAny(fileName,'.')>0, "El nombre del archivo a adjuntar no tiene extensión");
		Assert.isTrue(fileData!=null && fileData.length>0,"El contenido del archivo a adjuntar es inválido");
		// Files go into cofac_mail under the temp folder, in a subfolder named after the id from
		// getQueryContext().
		File tempFolder = new File(System.getProperty("java.io.tmpdir"), "cofac_mail");
		File tempSubFolder = new File(tempFolder,Integer.toString(getQueryContext().getId()));
		try {
			File tempFile = new File(tempSubFolder,fileName);
			String basePath = tempSubFolder.getCanonicalPath() + File.separator;
			// Comparing canonical paths keeps the resolved file inside the subfolder, so a name
			// such as "../x.pdf" is rejected; the trailing separator stops a sibling folder
			// sharing the prefix, such as "12" against "123", from passing.
			Assert.isTrue(tempFile.getCanonicalPath().startsWith(basePath), "El nombre del archivo a adjuntar es inválido");
			// deleteOnExit is registered only for files created by this call; an existing file of
			// the same name is overwritten but not scheduled for deletion.
			if ( !tempFile.exists() ) {
				tempFile.deleteOnExit();
			}
			// writeByteArrayToFile creates missing parent folders, so the subfolder need not exist
			// beforehand.
			FileUtils.writeByteArrayToFile(tempFile, fileData);
			return tempFile.getAbsolutePath();
		} catch (IOException ex ) {
			ex.printStackTrace();
			throw new RuntimeException("Error al guardar el archivo temporal",ex);
		}
	}

	@Override
	public void sendMail(int cuentaCorreoId, String to, String subject, String body, List<String> archivos) {
		Assert.isTrue(cuentaCorreoId > 0,"El id de la cuenta de correo para el envio es inválido");
		File[] fileArray = null;
		// Each path must exist and be readable before anything is sent; one bad path aborts the
		// whole send, and fileArray stays null when no attachments are given.
		if ( null != archivos && archivos.size() > 0 ) {
			fileArray = new File[archivos.size()];
			for ( int i = 0; i < archivos.size(); i++) {
				String filePath = archivos.get(i);
				File file = new File(filePath);
				Assert.isTrue(file.exists(), "El archivo no existe con la ruta: " + filePath);
				Assert.isTrue(file.canRead(), "El archivo no se puede leer: " + filePath);
				fileArray[i] = file;
			}
		}
		globalDataContext.mailService().sendMail(cuentaCorreoId, to, subject, body, fileArray);
		// Attachments are deleted after the send, whatever folder they came from; if the mail
		// service throws, this loop is not reached and the files remain.
		if ( null != fileArray ) {
			for( File file : fileArray ) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	@Override
	public Object findCuentaCorreoRaw(List filters) {
		// Forwards the raw filter list to findCuentaCorreo and returns the result as Object.
		return findCuentaCorreo(filters);
	}

	
	
}
