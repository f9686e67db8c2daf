/*
 * Stores and manages quotes in the cotizacion table and their line items in partidacotizacion,
 * using the tenant-scoped Query builders inherited from QueryDaoSupport. Writes check referenced
 * clients, branches, addresses and quoters through the empresaDataContext DAOs, take row ids from
 * the shared cofac_sequence, and take a new folio from the highest folio in the same series. Reads
 * go through findCotizaciones; findCotizacion and findOne narrow it to one row, and most mutating
 * methods load the current row through it first. PDFs come from the FOP report service, and for
 * non-pending quotes they are kept in a per-tenant cache directory under a name built from serie
 * and folio, shared by getPdfBytes, sendByEmail and deletePdf. The status column moves among
 * Pendiente, Enviada, Facturada and Cancelada, while cfdis collects invoice and ticket
 * descriptions and blocks deletion and conversion once it is non-blank.
 */
package com.belnovio.cofac.cotizacion;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dao.api.empresa.cotizacion.CotizacionManager;
import com.belnovio.cofac.report.empresa.CotizacionReport;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.empresa.cotizacion.CotizacionRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.cotizacion.PartidaRowMapper;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements CotizacionManager on top of QueryDaoSupport, which supplies the query context (tenant
 * id) and the queryInt, queryList, queryStrings, executeUpdate, applyFilters, applyOrders and
 * singleOrNull helpers used throughout.
 */
public class CotizacionServiceImpl extends QueryDaoSupport implements CotizacionManager {

	/**
	 * Gives access to the mail service that sendByEmail uses to deliver the PDF.
	 */
	@Autowired
	private GlobalDataContext globalDataContext;
	
	/**
	 * Source of the persona, sucursal, cotizador, ingreso and venta DAOs used to validate
	 * references and to create sales.
	 */
	@Autowired
	private EmpresaDataContext empresaDataContext;
	
	/**
	 * Gives access to the FOP report service that renders CotizacionReport into a PDF file.
	 */
	@Autowired
	private ReportContext reportContext;

	/**
	 * Computes the next folio as max(folio) + 1 within the trimmed series, so null and
	 * whitespace-only series count as the same series that createCotizacion stores; e.g. folios 1
	 * to 7 in series "A" give 8.
	 */
	@Override
	public int nextFolio(String serie) {
		return queryInt(Query
				.select(getQueryContext().getTenantId(), "cotizacion as e").setProjection(Projections.free("max(e.folio)", "max"))
				.add(Restrictions.eq("e.serie", StringUtils.trimToEmpty(serie)))) + 1;
	}
	
	@Override
	public int createCotizacion(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas) {
		// Each failed Spring Assert throws IllegalArgumentException with the given message, so
		// nothing is written until all checks pass.
		Assert.notNull(cotizacion, "El dto es inv\u00e1lido");
		Assert.notEmpty(partidas, "No existen partidas");
		// A client is either an existing persona (clienteId > 0) or a free-text name; when both
		// are given, the id wins and the name is not stored.
		Assert.isTrue(cotizacion.getClienteId() > 0 || StringUtils.isNotBlank(cotizacion.getClienteNombre()), "Se requiere un cliente");
		PersonaDto cliente = null;
		// Ids of zero or less mean "not given" for client, branch and address; those columns are
		// then stored as null.
		if (cotizacion.getClienteId() > 0) {
			cliente = empresaDataContext.personaDao().findById(FilterBuilder.filterById(cotizacion.getClienteId()));
			Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
		}
		SucursalDto sucursal = null;
		if (cotizacion.getSucursalId() > 0) {
			sucursal = empresaDataContext.sucursalDao().findById(FilterFactory.toList(FilterFactory.eq("e.id", cotizacion.getSucursalId())));
			Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
		}
		DomicilioFiscalDto domicilio = null;
		if (cotizacion.getDomicilioId() > 0) {
			domicilio = empresaDataContext.personaDao().findDomicilio(FilterFactory.toList(FilterFactory.eq("e.id", cotizacion.getDomicilioId())));
			Assert.notNull(domicilio, "El domicilio del cliente no existe con el id especificado");
		}
		// The quoter has no > 0 guard, so it is mandatory: the id must resolve to a record or the
		// assert fails.
		CotizadorDto cotizador = empresaDataContext.cotizadorDao().findById(FilterBuilder.filterById(cotizacion.getCotizadorId()));
		Assert.notNull(cotizador, "El cotizador no existe con el id proporcionado");
		// The quote id is drawn from the sequence before the insert so the line items below can
		// reference it.
		int cotizacionId = queryInt(Query.fromSequence(getQueryContext().getTenantId(), "cofac_sequence"));
		// New quotes always start as Pendiente with enviado null; the folio comes from nextFolio
		// rather than from the DTO, and the series is trimmed the same way nextFolio matches it.
		executeUpdate(Query
				.insert(getQueryContext().getTenantId(), "cotizacion")
				.addValue("id", cotizacionId)
				.addValue("sucursal_id", (sucursal != null ? sucursal.getId() : null))
				.addValue("cliente_id", (cliente != null ? cliente.getId() : null))
				.addValue("posiblecliente", (cliente != null ? null : cotizacion.getClienteNombre()))
				.addValue("domicilio_id", (domicilio != null ? domicilio.getId() : null))
				.addValue("cotizador_id", cotizador.getId())
				.addValue("contacto", cotizacion.getContacto())
				.addValue("correo", cotizacion.getCorreo())
				.addValue("status", "Pendiente")
				.addValue("motivo", cotizacion.getMotivo())
				.addValue("fecha", cotizacion.getFecha())
				.addValue("vigencia", cotizacion.getVigencia())
				.addValue("serie", StringUtils.trimToEmpty(cotizacion.getSerie()))
				.addValue("folio", nextFolio(cotizacion.getSerie()))
				.addValue("subtotal", cotizacion.getSubtotal())
				.addValue("descuento", cotizacion.getDescuento())
				.addValue("total", cotizacion.getTotal())
				.addValue("moneda", cotizacion.getMoneda())
				.addValue("impuestosjson", cotizacion.getImpuestosJson())
				.addValue("enviado", null)
				.addValue("extra", cotizacion.getExtra())
		);
		// Each line item gets its own sequence id; any id carried in the incoming DTO is ignored
		// here.
		for (PartidaCotizacionDto partida : partidas) {
			int partidaId = queryInt(Query.fromSequence(getQueryContext().getTenantId(), "cofac_sequence"));
			executeUpdate(Query
					.insert(getQueryContext().getTenantId(), "partidacotizacion")
					.addValue("id", partidaId)
					.addValue("cotizacion_id", cotizacionId)
					.addValue("codigo", partida.getCodigo())
					.addValue("unidad", partida.getUnidad())
					.addValue("descripcion", partida.getDescripcion())
					.addValue("cantidad", partida.getCantidad())
					.addValue("precio", partida.getPrecio())
					.addValue("importe", partida.getImporte())
					.addValue("descuento", partida.getDescuento())
					.addValue("total", partida.getTotal())
					.addValue("impuestosjson", partida.getImpuestosJson())
					.addValue("comentarios", partida.getComentarios())
			);
		}
		// Returns the sequence id of the new quote, which the other methods take as their id
		// argument.
		return cotizacionId;
	}
	
	/**
	 * Applies a diff: only columns whose value changed are written, and the line items are
	 * reconciled by id against the stored ones.
	 */
	@Override
	public void updateCotizacion(CotizacionDto cotizacion, List<PartidaCotizacionDto> partidas) {
		CotizacionDto existente = findCotizacion(FilterFactory.toList(FilterFactory.eq("e.id", cotizacion.getId())));
		// Only quotes still in Pendiente can be edited; once sent, invoiced or cancelled the row
		// is frozen here.
		Assert.isTrue("Pendiente".equals(existente.getStatus()), "La cotizaci\u00f3n no est\u00e1 pendiente");
		Assert.isTrue(cotizacion.getClienteId() > 0 || StringUtils.isNotBlank(cotizacion.getClienteNombre()), "Se requiere un cliente");
		// Branch, address and quoter are checked only when they change, so an unchanged reference
		// is not looked up again; a zero id clears the column instead.
		if (existente.getSucursalId() != cotizacion.getSucursalId() && cotizacion.getSucursalId() > 0) {
			SucursalDto sucursal = empresaDataContext.sucursalDao().findById(FilterBuilder.filterById(cotizacion.getSucursalId()));
			Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
		}
		PersonaDto cliente = null;
		// The client is loaded whenever an id is given because its id is written below if the
		// client changed.
		if (cotizacion.getClienteId() > 0) {
			cliente = empresaDataContext.personaDao().findById(FilterBuilder.filterById(cotizacion.getClienteId()));
			Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
		}
		if (existente.getDomicilioId() != cotizacion.getDomicilioId() && cotizacion.getDomicilioId() > 0) {
			DomicilioFiscalDto domicilio = empresaDataContext.personaDao().findDomicilio(FilterBuilder.filterById(cotizacion.getDomicilioId()));
			Assert.notNull(domicilio, "El domicilio no existe con el id especificado");
		}
		if (existente.getCotizadorId() != cotizacion.getCotizadorId()) {
			CotizadorDto cotizador = empresaDataContext.cotizadorDao().findById(FilterBuilder.filterById(cotizacion.getCotizadorId()));
			Assert.notNull(cotizador, "El cotizador no existe con el id proporcionado");
		}
		// Indexes the stored line items by id; entries are removed as the request matches them,
		// and whatever is left at the end gets deleted.
		Map<Integer, PartidaCotizacionDto> existentes = findPartidas(cotizacion.getId())
				.stream()
				.collect(Collectors.toMap(PartidaCotizacionDto::getId, partida -> partida));
		// The update starts empty and collects only changed columns, and the id restriction is
		// added only if something was collected.
		Query query = Query.update(getQueryContext().getTenantId(), "cotizacion");
		if (existente.getSucursalId() != cotizacion.getSucursalId()) {
			query.addValue("sucursal_id", (cotizacion.getSucursalId() > 0 ? cotizacion.getSucursalId() : null));
		}
		if (existente.getClienteId() != cotizacion.getClienteId()) {
			query.addValue("cliente_id", (cliente != null ? cliente.getId() : null));
		}
		// The free-text name is written only when no client id is given; after switching to a
		// registered client the old name stays stored, but findCotizaciones shows cl.nombre first
		// through coalesce.
		if (cotizacion.getClienteId() == 0) {
			if (Helper.isDiff(existente.getClienteNombre(), cotizacion.getClienteNombre())) {
				query.addValue("posiblecliente", cotizacion.getClienteNombre());
			}
		}
		if (existente.getDomicilioId() != cotizacion.getDomicilioId()) {
			query.addValue("domicilio_id", (cotizacion.getDomicilioId() > 0 ? cotizacion.getDomicilioId() : null));
		}
		if (existente.getCotizadorId() != cotizacion.getCotizadorId()) {
			query.addValue("cotizador_id", cotizacion.getCotizadorId());
		}
		if (Helper.isDiff(existente.getContacto(), cotizacion.getContacto())) {
			query.addValue("contacto", cotizacion.getContacto());
		}
		if (Helper.isDiff(existente.getCorreo(), cotizacion.getCorreo())) {
			query.addValue("correo", cotizacion.getCorreo());
		}
		if (Helper.isDiff(existente.getMotivo(), cotizacion.getMotivo())) {
			query.addValue("motivo", cotizacion.getMotivo());
		}
		if (Helper.isDiff(existente.getFecha(), cotizacion.getFecha())) {
			query.addValue("fecha", cotizacion.getFecha());
		}
		if (Helper.isDiff(existente.getVigencia(), cotizacion.getVigencia())) {
			query.addValue("vigencia", cotizacion.getVigencia());
		}
		if (Helper.isDiff(existente.getSerie(), cotizacion.getSerie())) {
			query.addValue("serie", cotizacion.getSerie());
		}
		// Unlike createCotizacion, the folio here is taken from the DTO as given, not recomputed
		// with nextFolio.
		if (existente.getFolio() != cotizacion.getFolio()) {
			query.addValue("folio", cotizacion.getFolio());
		}
		if (Helper.isDiff(existente.getSubtotal(), cotizacion.getSubtotal())) {
			query.addValue("subtotal", cotizacion.getSubtotal());
		}
		if (Helper.isDiff(existente.getDescuento(), cotizacion.getDescuento())) {
			query.addValue("descuento", cotizacion.getDescuento());
		}
		if (Helper.isDiff(existente.getTotal(), cotizacion.getTotal())) {
			query.addValue("total", cotizacion.getTotal());
		}
		if (Helper.isDiff(existente.getMoneda(), cotizacion.getMoneda())) {
			query.addValue("moneda", cotizacion.getMoneda());
		}
		// JSON columns are compared with isDiffJson instead of isDiff before they are rewritten.
		if (Helper.isDiffJson(existente.getImpuestosJson(), cotizacion.getImpuestosJson())) {
			query.addValue("impuestosjson", cotizacion.getImpuestosJson());
		}
		if (Helper.isDiffJson(existente.getExtra(), cotizacion.getExtra())) {
			query.addValue("extra", cotizacion.getExtra());
		}
		// Skips the statement when nothing changed, so an unchanged quote issues no update.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", cotizacion.getId()));
			executeUpdate(query);
		}
		// Items whose id matches a stored item are updated column by column; any other id (0, or
		// one belonging to a different quote) falls through and is inserted as a new item under
		// this quote. Example: stored 10, 11, 12 and request 10 (new price) plus 0 gives an update
		// of precio on 10, one insert, and deletes of 11 and 12.
		for (PartidaCotizacionDto partida : partidas) {
			PartidaCotizacionDto partidaExistente = existentes.remove(partida.getId());
			if (partidaExistente != null) {
				Query partidaQuery = Query.update(getQueryContext().getTenantId(), "partidacotizacion");
				if (Helper.isDiff(partidaExistente.getCodigo(), partida.getCodigo())) {
					partidaQuery.addValue("codigo", partida.getCodigo());
				}
				if (Helper.isDiff(partidaExistente.getUnidad(), partida.getUnidad())) {
					partidaQuery.addValue("unidad", partida.getUnidad());
				}
				if (Helper.isDiff(partidaExistente.getDescripcion(), partida.getDescripcion())) {
					partidaQuery.addValue("descripcion", partida.getDescripcion());
				}
				// Quantity is compared with NumericUtils.ne, while the other numeric columns use
				// Helper.isDiff.
				if (NumericUtils.ne(partidaExistente.getCantidad(), partida.getCantidad())) {
					partidaQuery.addValue("cantidad", partida.getCantidad());
				}
				if (Helper.isDiff(partidaExistente.getPrecio(), partida.getPrecio())) {
					partidaQuery.addValue("precio", partida.getPrecio());
				}
				if (Helper.isDiff(partidaExistente.getImporte(), partida.getImporte())) {
					partidaQuery.addValue("importe", partida.getImporte());
				}
				if (Helper.isDiff(partidaExistente.getDescuento(), partida.getDescuento())) {
					partidaQuery.addValue("descuento", partida.getDescuento());
				}
				if (Helper.isDiff(partidaExistente.getTotal(), partida.getTotal())) {
					partidaQuery.addValue("total", partida.getTotal());
				}
				if (Helper.isDiffJson(partidaExistente.getImpuestosJson(), partida.getImpuestosJson())) {
					partidaQuery.addValue("impuestosjson", partida.getImpuestosJson());
				}
				if (Helper.isDiff(partidaExistente.getComentarios(), partida.getComentarios())) {
					partidaQuery.addValue("comentarios", partida.getComentarios());
				}
				if (partidaQuery.getValues().size() > 0) {
					partidaQuery.add(Restrictions.eq("id", partida.getId()));
					executeUpdate(partidaQuery);
				}
				// Skips the insert below for matched items.
				continue;
			}
			// Unmatched items get a fresh sequence id and are attached to the quote being updated.
			int partidaId = queryInt(Query.fromSequence(getQueryContext().getTenantId(), "cofac_sequence"));
			executeUpdate(Query
					.insert(getQueryContext().getTenantId(), "partidacotizacion")
					.addValue("id", partidaId)
					.addValue("cotizacion_id", cotizacion.getId())
					.addValue("codigo", partida.getCodigo())
					.addValue("unidad", partida.getUnidad())
					.addValue("descripcion", partida.getDescripcion())
					.addValue("cantidad", partida.getCantidad())
					.addValue("precio", partida.getPrecio())
					.addValue("importe", partida.getImporte())
					.addValue("descuento", partida.getDescuento())
					.addValue("total", partida.getTotal())
					.addValue("impuestosjson", partida.getImpuestosJson())
					.addValue("comentarios", partida.getComentarios())
			);
		}
		// Partidas no longer present in the request are removed
		for (PartidaCotizacionDto sobrante : existentes.values()) {
			executeUpdate(Query
					.delete(getQueryContext().getTenantId(), "partidacotizacion")
					.add(Restrictions.eq("id", sobrante.getId()))
			);
		}
	}
	
	/**
	 * Refuses to delete once cfdis holds any non-blank text; trimToNull turns a blank string into
	 * null, so blank counts as not invoiced.
	 */
	@Override
	public void deleteCotizacion(int id) {
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(id));
		Assert.notNull(cotizacion, "La cotizaci\u00f3n no existe");
		Assert.isNull(StringUtils.trimToNull(cotizacion.getCfdis()), "No se puede eliminar por que ya fue facturada o cobrada en caja");
		// The cached PDF is removed first because deletePdf reloads the row to build the file name
		// from serie and folio, which would fail after the row is gone.
		deletePdf(id);
		// Line items are deleted before the quote so no items are left pointing at a removed
		// quote.
		executeUpdate(Query
				.delete(getQueryContext().getTenantId(), "partidacotizacion")
				.add(Restrictions.eq("cotizacion_id", id))
		);
		executeUpdate(Query
				.delete(getQueryContext().getTenantId(), "cotizacion")
				.add(Restrictions.eq("id", id))
		);
	}

	@Override
	public byte[] getPdfBytes(int id) {
		// The quote is loaded to read its status and the serie and folio that name the cache file.
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(id));
		File file = null;
		// Pending quotes are always rendered again; others use the cached file
		if ("Pendiente".equals(cotizacion.getStatus())) {
			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put("cotizacionId", cotizacion.getId());
			// A pending quote gets a fresh file from the report service that is read and never
			// moved into the cache, so edits made while pending always show up.
			file = reportContext.fopReportService().createPdf(CotizacionReport.class, environment);
		} else {
			// The cache directory is per tenant, so series and folios from different tenants
			// cannot collide.
			File directory = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
			file = new File(directory, DocumentFileCache.buildCotizacionName(cotizacion.getSerie(), cotizacion.getFolio()) + "." + "pdf");
			// Regenerates when the cached file is missing, or when it is both unreadable and
			// empty; otherwise the stored file is reused.
			if (!file.exists() || (!file.canRead() && file.length() == 0)) {
				Map<String, Object> environment = new HashMap<String, Object>();
				environment.put("cotizacionId", cotizacion.getId());
				File temp = reportContext.fopReportService().createPdf(CotizacionReport.class, environment);
				try {
					// The rendered temporary file is moved into the cache under the serie and
					// folio name.
					FileUtils.moveFile(temp, file);
					// The cached copy is scheduled for removal at normal JVM exit, so the cache
					// lasts only for the life of the process.
					file.deleteOnExit();
				} catch (IOException e) {
					// The IOException is wrapped in an unchecked exception carrying its message.
					throw new RuntimeException("Ocurri\u00f3 un problema al generar el archivo PDF: " + e.getMessage());
				}
			}
		}
		try {
			// Reads the whole PDF into memory for the caller.
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes the cached PDF for a quote; FileUtils.deleteQuietly does not throw when the file is
	 * absent, so it works whether or not a PDF was ever cached.
	 */
	@Override
	public void deletePdf(int id) {
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(id));
		File directory = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
		FileUtils.deleteQuietly(new File(directory, DocumentFileCache.buildCotizacionName(cotizacion.getSerie(), cotizacion.getFolio()) + "." + "pdf"));
	}

	/**
	 * Sends the quote PDF to one address through the given mail account, then marks the quote as
	 * sent.
	 */
	@Override
	public void sendByEmail(int cuentaId, int cotizacionId, String correo, String titulo, String cuerpo) {
		Assert.isTrue(cuentaId > 0, "El id de la cuenta de correo para la notificaci\u00f3n es invalido");
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(cotizacionId));
		Assert.notNull(cotizacion, "La cotizaci\u00f3n no existe con el id proporiconado");
		Assert.hasText(correo, "El correo para la notificaci\u00f3n  no ha sido proporcionado");
		Assert.hasText(titulo, "El t\u00edtulo es inv\u00e1ido");
		Assert.hasText(cuerpo, "El cuerpo es inv\u00e1ido");
		// Unlike getPdfBytes, this path caches the file even for a pending quote; since the status
		// then becomes Enviada, later getPdfBytes calls reuse that cached file.
		File directory = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenantId()));
		File file = new File(directory, DocumentFileCache.buildCotizacionName(cotizacion.getSerie(), cotizacion.getFolio()) + "." + "pdf");
		if (!file.exists() || (!file.canRead() && file.length() == 0)) {
			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put("cotizacionId", cotizacion.getId());
			File temp = reportContext.fopReportService().createPdf(CotizacionReport.class, environment);
			try {
				FileUtils.moveFile(temp, file);
				file.deleteOnExit();
			} catch (IOException e) {
				throw new RuntimeException("Ocurri\u00f3 un problema al generar el archivo PDF: " + e.getMessage());
			}
		}
		// The row is updated only after sendMail returns, so if sendMail throws, status and
		// enviado stay unchanged.
		globalDataContext.mailService().sendMail(cuentaId, correo, titulo, cuerpo, file);
		Query query = Query.update(getQueryContext().getTenantId(), "cotizacion");
		// Only Pendiente moves to Enviada; a quote already Facturada or Cancelada keeps its status
		// after a resend.
		if ("Pendiente".equals(cotizacion.getStatus())) {
			query.addValue("status", "Enviada");
		}
		// enviado records only the first recipient; later sends to other addresses leave it as is.
		if (cotizacion.getEnviado() == null) {
			query.addValue("enviado", correo);
		}
		// When the quote was already sent, neither value is added and no update runs.
		if (query.getValues().size() > 0) {
			executeUpdate(query.add(Restrictions.eq("id", cotizacionId)));
		}		
	}

	@Override
	public String addCfdi(int cotizacionId, int ingresoId) {
		Assert.isTrue(cotizacionId > 0, "El id del ingreso es inv\u00e1lido");
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(cotizacionId));
		Assert.notNull(cotizacion, "La cotizaci\u00f3n no existe con el id proporcionado");
		IngresoDto ingreso = empresaDataContext.ingresoDao().findById(FilterBuilder.filterById(ingresoId));
		Assert.notNull(ingreso, "El CFDI emitido no existe con el id proporcionado");
		String cfdi = CurrencyUtils.describe(ingreso);
		StringBuilder builder = new StringBuilder(StringUtils.trimToEmpty(cotizacion.getCfdis()));
		// Skips the write when the description already appears anywhere in the list, so repeating
		// a call changes nothing; e.g. with "X" stored, adding "Y" stores "X, Y", and adding "X"
		// again returns "X" unchanged.
		if (!builder.toString().contains(cfdi)) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(cfdi);
			Query query = Query.update(getQueryContext().getTenantId(), "cotizacion")
					.addValue("cfdis", builder.toString())
					.add(Restrictions.eq("id", cotizacion.getId()));
			// Marks the quote Facturada along with the new CFDI, unless it already is.
			if (!"Facturada".equals(cotizacion.getStatus())) {
				query.addValue("status", "Facturada");
			}
			executeUpdate(query);
		}		
		return builder.toString();
	}

	/**
	 * Sets status directly to Enviada, Facturada or Cancelada; Pendiente cannot be set here, and
	 * no other transition rule is checked, so for example Cancelada can go back to Enviada.
	 */
	@Override
	public void updateStatus(int cotizacionId, String status) {
		Assert.isTrue(cotizacionId > 0, "El id del ingreso es inv\u00e1lido");
		Assert.isTrue(
				"Enviada".equals(status) ||
				"Facturada".equals(status) ||
				"Cancelada".equals(status), "El status debe ser enviada, facturada o cancelada");
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(cotizacionId));
		Assert.notNull(cotizacion, "La cotizaci\u00f3n no existe con el id proporcionado");
		// Returns without writing when the status is already the requested one.
		if (cotizacion.getStatus().equals(status)) {
			return;
		}
		executeUpdate(Query
				.update(getQueryContext().getTenantId(), "cotizacion")
				.addValue("status", status)
				.add(Restrictions.eq("id", cotizacionId))
		);
	}

	/**
	 * Creates a sale from the given products, marks the quote's observations on the sale, and
	 * records the sale's ticket folio in cfdis.
	 */
	@Override
	public int convertToSale(int cotizacionId, VentaDto venta, List<ProductoVentaDto> productos) {
		CotizacionDto cotizacion = findCotizacion(FilterBuilder.filterById(cotizacionId));
		Assert.notNull(cotizacion, "La orden de servicio no existe con el id proporcionado");
		// Conversion is refused once cfdis is non-blank, so a quote can be converted at most once
		// and never after it was invoiced.
		Assert.isNull(StringUtils.trimToNull(cotizacion.getCfdis()), "La cotizaci\u00f3n fue facturada o cobrada en caja");
		venta.setObservaciones("Cotizaci\u00f3n: " + CurrencyUtils.describe(cotizacion));
		// Returns the new sale's id, which is then used to reload the sale and read the folio
		// assigned when it was created.
		int ventaId = empresaDataContext.ventaDao().createVenta(venta, productos, null, 0);
		VentaDto ventaGuardada = empresaDataContext.ventaDao().findById(FilterBuilder.filterById(ventaId));
		// cfdis was just asserted blank, so the stored value becomes just "Ticket " plus the
		// folio, e.g. "Ticket 57"; from then on deleteCotizacion and convertToSale refuse this
		// quote, and its status is left as it was.
		StringBuilder builder = new StringBuilder(StringUtils.trimToEmpty(cotizacion.getCfdis()));
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append("Ticket ");
		builder.append(ventaGuardada.getFolio());
		executeUpdate(Query
				.update(getQueryContext().getTenantId(), "cotizacion")
				.addValue("cfdis", builder.toString())
				.add(Restrictions.eq("id", cotizacion.getId()))
		);
		return ventaId;
	}
	
	/**
	 * Counts quotes matching the filters; left joins keep quotes with no branch or registered
	 * client while letting filters reach the joined tables.
	 */
	@Override
	public int countCotizaciones(List<Filter> filters) {
		Query query = Query
				.select(getQueryContext().getTenantId(), "cotizacion as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("sucursal as suc", "suc.id", "e.sucursal_id")
				.leftJoin("persona as cl", "cl.id", "e.cliente_id")
				.leftJoin("cotizador as co", "co.id", "e.cotizador_id");
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Lists quotes with branch alias, client name and RFC, and quoter contact data joined in,
	 * paged by pageSize and pageNumber and mapped by CotizacionRowMapper.
	 */
	@Override
	public List<CotizacionDto> findCotizaciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query
				.select(getQueryContext().getTenantId(), "cotizacion as e")
				.setProjection(
						Projections
						.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("su.id","sucursalId"))
						.add(Projections.property("su.alias", "sucursal"))
						.add(Projections.property("cl.id", "clienteId"))
						.add(Projections.free("coalesce(cl.nombre, e.posiblecliente)", "clienteNombre"))
						.add(Projections.property("cl.rfc", "clienteRfc"))						
						.add(Projections.property("e.domicilio_id", "domicilioId"))
						.add(Projections.property("co.id", "cotizadorId"))
						.add(Projections.property("co.nombre","cotizador"))
						.add(Projections.property("co.correo", "cotizadorCorreo"))
						.add(Projections.property("co.telefono", "cotizadorTelefono"))
						.add(Projections.property("e.contacto"))
						.add(Projections.property("e.correo"))
						.add(Projections.property("e.status"))
						.add(Projections.property("e.motivo"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.vigencia"))
						.add(Projections.property("e.serie"))
						.add(Projections.property("e.folio"))
						.add(Projections.property("e.subtotal"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.total"))
						.add(Projections.property("e.moneda"))
						.add(Projections.property("e.impuestosjson"))
						.add(Projections.property("e.enviado"))
						.add(Projections.property("e.extra"))
						.add(Projections.property("e.cfdis"))
				)
				.leftJoin("sucursal as su", "su.id", "e.sucursal_id")
				.leftJoin("persona as cl", "cl.id", "e.cliente_id")
				.leftJoin("cotizador as co", "co.id", "e.cotizador_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new CotizacionRowMapper());
	}

	/**
	 * Runs findCotizaciones with no ordering and -1 for page size and number and reduces the list
	 * with singleOrNull; callers treat a null result as "not found".
	 */
	public CotizacionDto findCotizacion(List<Filter> filters) {
		return singleOrNull(findCotizaciones(filters, null, -1, -1));
	}

	/**
	 * Returns the line items of one quote ordered by id; updateCotizacion uses this as the stored
	 * set it reconciles against.
	 */
	@Override
	public List<PartidaCotizacionDto> findPartidas(int cotizacionId) {
		return queryList(
				Query
				.select(getQueryContext().getTenantId(), "partidacotizacion as e")
				.setProjection(
						Projections
						.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.cotizacion_id", "cotizacionId"))
						.add(Projections.property("e.codigo"))
						.add(Projections.property("e.unidad"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.precio"))
						.add(Projections.property("e.importe"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.total"))
						.add(Projections.property("e.impuestosjson"))
						.add(Projections.property("e.comentarios"))
				).add(Restrictions.eq("e.cotizacion_id", cotizacionId))
				.orderAsc("e.id")
				, 
				new PartidaRowMapper());
	}

	/**
	 * Distinct free-text client names across all quotes of the tenant, sorted, with nulls
	 * excluded.
	 */
	@Override
	public List<String> findPosibleClientes() {
		return queryStrings(Query
				.select(getQueryContext().getTenantId(), "cotizacion as e")
				.setProjection(Projections.distinct("e.posiblecliente"))
				.add(Restrictions.isNotNull("e.posiblecliente"))
				.orderAsc("e.posiblecliente")
		);
	}

	/**
	 * Distinct series in use, sorted; since createCotizacion stores trimmed series with empty
	 * rather than null, the empty series is included when any quote has one.
	 */
	@Override
	public List<String> findSeries() {
		return queryStrings(Query
				.select(getQueryContext().getTenantId(), "cotizacion as e")
				.setProjection(Projections.distinct("e.serie"))
				.add(Restrictions.isNotNull("e.serie"))
				.orderAsc("e.serie")
		);
	}

	/**
	 * Generic lookup entry point; the raw filter list is passed straight to findCotizacion.
	 */
	@Override
	public Object findOne(List list) {
		return findCotizacion(list);
	}

}
