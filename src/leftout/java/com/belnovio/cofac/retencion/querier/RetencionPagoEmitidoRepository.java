/*
 * Stores and reads withholding-payment CFDI records in the tenant's retencionpagoemitido table,
 * joining the receptor from persona. insert upper-cases the UUID, rejects duplicates, finds or
 * creates the receptor by RFC, takes an id from egreso_sequence and writes the row flagged as
 * imported. findPage holds the only full row mapping, and findOne, delete, getPdf and deletePdf
 * load a record by id through it. getPdf renders a PDF once per tenant and UUID into a cache
 * directory and serves later calls from that file until deletePdf removes it. Every query is
 * scoped by getQueryContext().getTenant().
 */
package com.belnovio.cofac.retencion.querier;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.report.retencion.RetencionPagoReport;
import com.belnovio.cofac.persistence.api.querier.cfdi.retencion.RetencionPagoEmitidoService;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.mapper.cfdi.CfdiStatusRowMapper;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class RetencionPagoEmitidoRepository extends QueryDaoSupport implements RetencionPagoEmitidoService {
	/**
	 * Supplies personaDao for receptor lookup and creation, and archivoDao for removing the stored
	 * XML and cancellation files.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;
	/**
	 * Supplies fopReportService, which builds the PDF file that getPdf moves into the cache.
	 */
	@Autowired
	private ReportContext reportContext;

	@Override
	public boolean existsByUuid(String uuid) {
		// Counts matching rows instead of loading them; the uuid is compared as given, so insert
		// upper-cases it before calling this.
		Query query = Query.select(getQueryContext().getTenant(), "retencionpagoemitido as e")
				.setProjection(Projections.count("*"))
				.add(Restrictions.eq("e.uuid", uuid))
				;
		return queryInt(query) > 0;
	}

	@Override
	public int insert(FacturacionRetencionPagoEmitidoDto dto) {
		// Upper-casing before the existence check keeps the check and the stored value in the same
		// form; a null UUID stays null.
		dto.setUuid(StringUtils.upperCase(dto.getUuid()));//Normalize
		if(this.existsByUuid(dto.getUuid())) {
			// The duplicate check is by UUID alone, across all receptors.
			throw new SatGeneralError("El comprobante con el UUID '"+ dto.getUuid() +"' del contribuyente '"+ dto.getReceptor().getNombre() +"' ya fue cargada");
		}

		// The receptor is matched only by RFC; an existing persona is used as found and its fields
		// are not updated from the dto.
		PersonaDto persona = this.empresaContext.personaDao().findOne(FilterBuilder.filterEq("e.rfc", dto.getReceptor().getRfc()));

		// An unknown RFC creates a new persona as a domestic supplier, not a client, with blank
		// CURP and numbers; only id and name are kept locally because only the id is written
		// below.
		if(persona == null){
			dto.getReceptor().setCurp("");
			dto.getReceptor().setCliente(false);
			dto.getReceptor().setNumeroCliente("");
			dto.getReceptor().setProveedor(true);
			dto.getReceptor().setNumeroProveedor("");
			dto.getReceptor().setTipoProveedor("Nacional");
			dto.getReceptor().setTipoServicio("Otros");
			int personaId = this.empresaContext.personaDao().insert(dto.getReceptor(), null);
			persona = new PersonaDto();
			persona.setId(personaId);
			persona.setNombre(dto.getReceptor().getNombre());
		}

		// The incoming status is kept unless the UUID starts with this prefix, in which case it is
		// set to Vigente.
		if(dto.getUuid().startsWith("AAAAAAAA")) {
			dto.setStatus("Vigente");
		}

		// The id is taken from egreso_sequence before the insert so the same value is both written
		// and returned.
		final int id = queryInt(Query.fromSequence(getQueryContext().getTenant(),  "egreso_sequence"));
		// trimToNull stores blank text as NULL, e.g. a folio of "  " becomes NULL; an xml id of 0
		// or less is stored as NULL; enviado, enviadocancelacion, statusbanco and tipodocumento
		// start NULL on every insert.
		executeUpdate(Query.insert(getQueryContext().getTenant(), "retencionpagoemitido")
				.addValue("id", id)
				.addValue("receptor_id", persona.getId())
				.addValue("version", dto.getVersion())
				.addValue("complemento", StringUtils.trimToNull(dto.getComplemento()))
				.addValue("status", dto.getStatus())
				.addValue("fechaExpedicion", dto.getFechaExpedicion())
				.addValue("fechaCancelacion", dto.getFechaCancelacion())
				.addValue("lugarexpedicion", StringUtils.trimToNull(dto.getLugarExpedicion()))
				.addValue("tipo", dto.getTipo())
				.addValue("descripcion", StringUtils.trimToNull(dto.getDescripcion()))
				.addValue("folio", StringUtils.trimToNull(dto.getFolio()))
				.addValue("inicio", dto.getInicio())
				.addValue("termino", dto.getTermino())
				.addValue("totaloperacion", dto.getTotalOperacion())
				.addValue("totalgravado", dto.getTotalGravado())
				.addValue("totalexento", dto.getTotalExento())
				.addValue("totalretenido", dto.getTotalRetenido())
				.addValue("utilidadbimestral", dto.getUtilidadBimestral())
				.addValue("isrcorrespondiente", dto.getIsrCorrespondiente())
				.addValue("impuestos", dto.getImpuestos())
				.addValue("extra", StringUtils.trimToNull(dto.getExtra()))
				.addValue("xml_id", dto.getXmlId() > 0 ? dto.getXmlId() : null)
				.addValue("uuid", dto.getUuid())
				.addValue("importado", Boolean.TRUE) //bandera para indicar que se importo XMLs y no fue emitido directamente
				.addValue("enviado", null)
				.addValue("enviadocancelacion", null)
				.addValue("statusbanco", null)
				.addValue("tipodocumento", null)
		);
		return id;
	}

	@Override
	public void delete(final int id) {
		final RetencionPagoEmitidoDto dto = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));

		// Spring's Assert throws IllegalArgumentException with these messages, so a missing id, or
		// a record with any statusbanco value, stops before anything is deleted.
		Assert.notNull(dto, "El CFDI de Retenciones no existe con el id proporcionado");
		Assert.isNull(dto.getStatusBanco(), "El CFDI de Retenciones fue enviado a bancos");

		// The row is removed before its files are.
		executeUpdate(Query.delete(getQueryContext().getTenant(), "retencionpagoemitido")
				.add(Restrictions.eq("id", dto.getId())));
		//borrar ficheros asociados al pago
		if(dto.getXmlId() > 0) {//archivo vigente
			this.empresaContext.archivoDao().delete(dto.getXmlId());
		}
		if(dto.getCancelacionId() > 0){//fichero de cancelacion
			this.empresaContext.archivoDao().delete(dto.getCancelacionId());
		}
	}

	@Override
	public byte[] getPdf(final int id) {
		final RetencionPagoEmitidoDto dto = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));
		// The cache directory is per tenant and the file name comes from the UUID, so a record
		// always maps to the same cached PDF.
		final File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenant()));
		final File pdfFile = new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf"));
		// Regenerates unless the file exists and is either readable or non-empty; e.g. an existing
		// readable file is reused, while a missing one is rendered.
		if( ! (pdfFile.exists() && (pdfFile.canRead() || pdfFile.length() > 0)) ){
			Map<String, Object> params = new HashMap<>();
			params.put("dto", dto);
			// The report gets the loaded record under the key "dto".
			File report = this.reportContext.fopReportService().createPdf(RetencionPagoReport.class, params);
			try{
				// An IOException from the move is rethrown unchecked, carrying only its message.
				FileUtils.moveFile(report, pdfFile);
				// deleteOnExit removes the cached file only when the JVM exits; until then it
				// serves later calls.
				pdfFile.deleteOnExit();//borrar al finalizar ejecución
			} catch (IOException ex) {
				throw new RuntimeException("Ocurrió un problema al generar el archivo PDF: "+ ex.getMessage());
			}
		}
		try {
			// The whole PDF is read into memory, whether it was just rendered or already cached.
			byte[] bytes = FileUtils.readFileToByteArray(pdfFile);
			return bytes;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void deletePdf(final int id) {
		// Removing the cached file makes the next getPdf for this id render a fresh PDF.
		final RetencionPagoEmitidoDto dto = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));
		final File cacheDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getTenant()));
		final File pdfFile = new File(cacheDir, DocumentFileCache.joinName(dto.getUuid(), "pdf"));
		FileUtils.deleteQuietly(pdfFile);
	}

	@Override
	public int countByFilters(final List<Filter> filters) {
		// Uses the same persona join as findPage so filters on rec columns work and the count
		// matches the pages.
		Query query = Query.select(getQueryContext().getTenant(), "retencionpagoemitido as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("persona as rec", "rec.id", "e.receptor_id")
			;
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<RetencionPagoEmitidoDto> findPage(final List<Filter> filters, final List<Order> orders, final int pageSize, final int pageNumber) {
		// Aliases such as receptorId, xmlId and cancelacionId are the labels the mapper below
		// reads.
		Query query = Query.select(getQueryContext().getTenant(), "retencionpagoemitido as e")
			.setProjection( Projections.createList()
				.add( Projections.property("e.id") )
				.add( Projections.property("rec.id", "receptorId") )
				.add( Projections.property("rec.nombre", "receptorNombre") )
				.add( Projections.property("rec.rfc", "receptorRfc") )
				.add( Projections.property("e.version"))
				.add( Projections.property("e.complemento"))
				.add( Projections.property("e.status"))
				.add( Projections.property("e.fechaexpedicion") )
				.add( Projections.property("e.fechacancelacion") )
				.add( Projections.property("e.lugarexpedicion") )
				.add( Projections.property("e.tipo") )
				.add( Projections.property("e.descripcion") )
				.add( Projections.property("e.folio") )
				.add( Projections.property("e.inicio") )
				.add( Projections.property("e.termino") )
				.add( Projections.property("e.totaloperacion") )
				.add( Projections.property("e.totalgravado") )
				.add( Projections.property("e.totalexento") )
				.add( Projections.property("e.totalretenido") )
				.add( Projections.property("e.utilidadbimestral") )
				.add( Projections.property("e.isrcorrespondiente") )
				.add( Projections.property("e.impuestos") )
				.add( Projections.property("e.extra") )
				.add( Projections.property("e.uuid") )
				.add( Projections.property("e.importado"))
				.add( Projections.property("e.enviado") )
				.add( Projections.property("e.enviadocancelacion") )
				.add( Projections.property("e.statusbanco") )
				.add( Projections.property("e.tipodocumento") )
				.add( Projections.property("e.xml_id", "xmlId") )
				.add( Projections.property("e.cancelacion_id", "cancelacionId") )
			)
			.leftJoin("persona as rec", "rec.id", "e.receptor_id")
			.setPageSize(pageSize)
			.setPageNumber(pageNumber)
		;
		// Filters and orders are applied to the built query, so they can refer to the e and rec
		// aliases.
		applyFilters(query, filters);
		applyOrders(query, orders);
		// JDBC column labels are case-insensitive, so names like fechaExpedicion read the
		// lower-case projected columns; getBoolean gives false for a NULL importado and
		// getBigDecimal gives null for NULL totals.
		return queryList(query, (final ResultSet rs, final int row) -> {
			final RetencionPagoEmitidoDto dto = new RetencionPagoEmitidoDto();
			dto.setId( rs.getInt("id") );
			dto.setReceptorId(rs.getInt("receptorId") );
			dto.setReceptorNombre(rs.getString("receptorNombre") );
			dto.setReceptorRfc( rs.getString("receptorRfc") );
			dto.setVersion(rs.getString("version"));
			dto.setComplemento( rs.getString("complemento") );
			dto.setStatus( rs.getString("status") );
			dto.setFechaExpedicion( toLocalDateTime(rs.getTimestamp("fechaExpedicion")));
			dto.setFechaCancelacion( toLocalDateTime(rs.getTimestamp("fechaCancelacion")));
			dto.setLugarExpedicion( rs.getString("lugarExpedicion") );
			dto.setTipo( rs.getString("tipo"));
			dto.setDescripcion(rs.getString("descripcion"));
			dto.setFolio(rs.getString("folio"));
			dto.setInicio( toLocalDate(rs.getDate("inicio")));
			dto.setTermino( toLocalDate(rs.getDate("termino")));
			dto.setTotalOperacion( rs.getBigDecimal("totalOperacion") );
			dto.setTotalGravado( rs.getBigDecimal("totalGravado") );
			dto.setTotalExento( rs.getBigDecimal("totalExento") );
			dto.setTotalRetenido( rs.getBigDecimal("totalRetenido") );
			dto.setUtilidadBimestral( rs.getBigDecimal("utilidadBimestral") );
			dto.setIsrCorrespondiente( rs.getBigDecimal("isrCorrespondiente") );
			dto.setImpuestos( rs.getString("impuestos") );
			dto.setExtra(rs.getString("extra"));
			dto.setUuid(rs.getString("uuid"));
			dto.setImportado( rs.getBoolean("importado"));
			dto.setEnviado( rs.getString("enviado") );
			dto.setEnviadoCancelacion( rs.getString("enviadoCancelacion"));
			dto.setStatusBanco( rs.getString("statusBanco"));
			dto.setTipoDocumento( rs.getString("tipoDocumento"));
			dto.setXmlId(rs.getInt("xmlId"));
			dto.setCancelacionId(rs.getInt("cancelacionId"));
			return dto;
		});
	}

	/**
	 * Loads with no ordering and -1 for page size and number, and returns what singleOrNull gives
	 * for the list; delete checks that result for null.
	 */
	public RetencionPagoEmitidoDto findOne(final List<Filter> filters) {
		return singleOrNull(findPage(filters, null, -1, -1));
	}

	@Override
	public List<CfdiStatusDto> findStatusesByDateRange(final LocalDateTime fechaIni, final LocalDateTime fechaFin) {
		// These five columns, with totaloperacion aliased as total, are the shape
		// CfdiStatusRowMapper reads; the range applies to fechaexpedicion.
		final Query query = Query.select(getQueryContext().getTenant(), "retencionpagoemitido as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("rec.rfc"))
				.add(Projections.property("e.status"))
				.add(Projections.property("e.uuid"))
				.add(Projections.property("e.totaloperacion", "total"))
			)
			.add(Restrictions.bw("e.fechaexpedicion", fechaIni, fechaFin))
			.leftJoin("persona as rec", "rec.id", "e.receptor_id")
			;
		return queryList(query, new CfdiStatusRowMapper());
	}

	@Override
	public List<CfdiStatusDto> findStatusesByUuids(final List<String> uuids) {
		// Same projection as findStatusesByDateRange, selecting by UUID list instead; insert
		// stores UUIDs upper-cased.
		final Query query = Query.select(getQueryContext().getTenant(), "retencionpagoemitido as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("rec.rfc"))
				.add(Projections.property("e.status"))
				.add(Projections.property("e.uuid"))
				.add(Projections.property("e.totaloperacion", "total"))
			)
			.add(Restrictions.in("e.uuid", uuids))
			.leftJoin("persona as rec", "rec.id", "e.receptor_id")
			;
		return queryList(query, new CfdiStatusRowMapper());
	}

	@Override
	public Object findOneAsObject(final  List list) {
		return this.findOne(list);
	}

}
