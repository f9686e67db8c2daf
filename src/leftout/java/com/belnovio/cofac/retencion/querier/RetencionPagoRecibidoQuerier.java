/*
 * Stores and reads received retention CFDI records in the retencionpagorecibido table for the
 * current empresa, and renders them to PDF. insertRetencion upper-cases the UUID and rejects
 * duplicates through existsUuid. It then reuses or creates the issuer as a supplier persona, takes
 * a new id from ingreso_sequence and inserts the row. All reads of full records go through
 * findRetenciones, which left-joins persona for the issuer columns and maps each row to a DTO;
 * findRetencion, deleteRetencion, generatePdf and deletePdf build on it. Generated PDFs are cached
 * per empresa under a file name derived from the UUID, and deletePdf removes the cached file that
 * generatePdf would otherwise reuse.
 */
package com.belnovio.cofac.retencion.querier;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.data.api.dao.cfdi.retencion.RetencionPagoRecibidoDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.mapper.cfdi.CfdiStatusRowMapper;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.report.fop.RetencionPagoReport;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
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
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class RetencionPagoRecibidoQuerier extends QueryDaoSupport implements RetencionPagoRecibidoDao {
    /**
     * Supplies the persona DAO, used to find or create the issuer, and the archivo DAO, used to
     * remove attached files.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;
    /**
     * Supplies the FOP report service that renders the PDF in generatePdf.
     */
    @Autowired
    private ReportContext reportContext;

    @Override
    public boolean existsUuid(String uuid) {
        // The count compares uuid exactly, so callers must pass the same casing as the stored
        // value; insertRetencion upper-cases the UUID before calling this.
        return queryInt(
                Query.select(getQueryContext().getEmpresaId(), "retencionpagorecibido as e")
                        .setProjection(Projections.count("*"))
                        .add(Restrictions.eq("e.uuid", uuid))
        ) > 0;
    }

    @Override
    public int insertRetencion(final FacturacionRetencionPagoRecibidoDto dto) {
        // Upper-casing first makes the duplicate check and the stored value agree. For example,
        // 'abc1…' and 'ABC1…' are treated as the same comprobante.
        dto.setUuid(StringUtils.upperCase(dto.getUuid()));
        if (existsUuid(dto.getUuid()))
            throw new SatGeneralError("El comprobante con el UUID '" + dto.getUuid() + "' del contribuyente '" + dto.getEmisor().getNombre() + "' ya fue cargada");
        // The issuer is looked up by RFC only; name and other fields from the XML play no part in
        // the match.
        PersonaDto emisorDto = empresaDataContext.personaDao().findPersona(FilterBuilder.filterEq("e.rfc", dto.getEmisor().getRfc()));
        // When no persona has this RFC, the incoming issuer is filled with supplier defaults and
        // inserted: not a client, type Nacional, service Otros, and empty CURP and client/supplier
        // numbers. Only its new id and its name are copied into a fresh PersonaDto, and the insert
        // below reads only the id.
        if (emisorDto == null) {
            dto.getEmisor().setCurp("");
            dto.getEmisor().setCliente(false);
            dto.getEmisor().setNumeroCliente("");
            dto.getEmisor().setProveedor(true);
            dto.getEmisor().setNumeroProveedor("");
            dto.getEmisor().setTipoProveedor("Nacional");
            dto.getEmisor().setTipoServicio("Otros");
            int emisorId = empresaDataContext.personaDao().insertPersona(dto.getEmisor(), null);
            emisorDto = new PersonaDto();
            emisorDto.setId(emisorId);
            emisorDto.setNombre(dto.getEmisor().getNombre());
        }

        // Los UUID que empiezan con "AAAAAAAA" se registran como vigentes
        if (dto.getUuid().startsWith("AAAAAAAA")) {
            // This replaces whatever status the DTO carried; every other UUID keeps the status
            // supplied by the caller.
            dto.setStatus("Vigente");
        }

        // The id comes from ingreso_sequence, so it is unique within that sequence rather than
        // within this table alone.
        final int newId = queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "ingreso_sequence"));
        // Optional text columns go through trimToNull, so blank strings are stored as NULL. An
        // xmlId of 0 or less is stored as NULL. statusbanco and tipodocumento always start as
        // NULL, which is the state deleteRetencion requires before it allows deletion.
        executeUpdate(
                Query.insert(getQueryContext().getEmpresaId(), "retencionpagorecibido")
                        .addValue("id", newId)
                        .addValue("emisor_id", emisorDto.getId())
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
                        .addValue("statusbanco", null)
                        .addValue("tipodocumento", null)
        );
        return newId;
    }

    @Override
    public void deleteRetencion(int id) {
        // The record is loaded first so that its bank status and attached file ids are known
        // before the row disappears.
        final RetencionPagoRecibidoDto retencionDto = findRetencion(FilterFactory.toList(
                FilterFactory.eq("e.id", id)
        ));
        // Spring's Assert throws IllegalArgumentException with these messages. A missing record,
        // or one whose statusbanco is set, stops the method before anything is deleted.
        Assert.notNull(retencionDto, "El CFDI de Retenciones no existe con el id proporcionado");
        Assert.isNull(retencionDto.getStatusBanco(), "El CFDI de Retenciones fue enviado a bancos");
        executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "retencionpagorecibido")
                .add(Restrictions.eq("id", retencionDto.getId()))
        );
        // File ids of 0 or less mean that no XML or cancellation file is attached, so nothing is
        // removed for them. The mapper turns NULL ids into 0.
        if (retencionDto.getXmlId() > 0)
            empresaDataContext.archivoDao().deleteArchivo(retencionDto.getXmlId());
        if (retencionDto.getCancelacionId() > 0)
            empresaDataContext.archivoDao().deleteArchivo(retencionDto.getCancelacionId());
    }

    @Override
    public byte[] generatePdf(int id) {
        final RetencionPagoRecibidoDto retencionDto = findRetencion(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        // The cache directory is named after the numeric empresa id, and the file name joins the
        // UUID with "pdf". As a result, the same record always maps to the same cached file.
        File tempDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getEmpresaId()));
        File pdfFile = new File(tempDir, DocumentFileCache.joinName(retencionDto.getUuid(), "pdf"));
        // A new PDF is rendered only when the file is missing, or when it is both unreadable and
        // empty. Any other existing file is returned as it is, so a changed record keeps its old
        // PDF until deletePdf removes it.
        if (!pdfFile.exists()
                || (!pdfFile.canRead() && pdfFile.length() == 0)) {
            Map map = new HashMap();
            map.put("dto", retencionDto);
            // The report template receives the DTO under the key "dto"; createPdf returns a
            // temporary file that is then moved into the cache location.
            File tempFile = reportContext.fopReportService().createPdf(RetencionPagoReport.class, map);
            try {
                FileUtils.moveFile(tempFile, pdfFile);
                // The cached file is scheduled for removal when the JVM exits normally, so the
                // cache does not outlive the process.
                pdfFile.deleteOnExit();
            } catch (IOException e) {
                // A failed move is rethrown as an unchecked exception that keeps only the
                // IOException message.
                throw new RuntimeException("Ocurrió un problema al generar el archivo PDF: " + e.getMessage());
            }
        }
        try {
            // The file is read the same way whether it was just generated or already cached. A
            // read failure is printed and then rethrown wrapped.
            return FileUtils.readFileToByteArray(pdfFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deletePdf(int id) {
        // Only the UUID is needed to rebuild the cache path. deleteQuietly raises no error when
        // the file does not exist.
        final RetencionPagoRecibidoDto retencionDto = findRetencion(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        File tempDir = DocumentFileCache.getCacheDir(Integer.toString(getQueryContext().getEmpresaId()));
        FileUtils.deleteQuietly(new File(tempDir, DocumentFileCache.joinName(retencionDto.getUuid(), "pdf")));
    }

    @Override
    public int countRetenciones(List<Filter> filters) {
        // The persona join uses the same alias emi as findRetenciones, so one filter list works
        // for both counting and listing.
        Query query = Query.select(getQueryContext().getEmpresaId(), "retencionpagorecibido as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as emi", "emi.id", "e.emisor_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<RetencionPagoRecibidoDto> findRetenciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Record columns plus the issuer's id, name and RFC are selected through a left join, so a
        // record with no matching persona still appears, with null issuer fields. Page size and
        // number come straight from the caller; findRetencion passes -1 for both.
        Query query = Query.select(getQueryContext().getEmpresaId(), "retencionpagorecibido as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("emi.id", "emisorId"))
                        .add(Projections.property("emi.nombre", "emisorNombre"))
                        .add(Projections.property("emi.rfc", "emisorRfc"))
                        .add(Projections.property("e.version"))
                        .add(Projections.property("e.complemento"))
                        .add(Projections.property("e.status"))
                        .add(Projections.property("e.fechaexpedicion"))
                        .add(Projections.property("e.fechacancelacion"))
                        .add(Projections.property("e.lugarexpedicion"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.folio"))
                        .add(Projections.property("e.inicio"))
                        .add(Projections.property("e.termino"))
                        .add(Projections.property("e.totaloperacion"))
                        .add(Projections.property("e.totalgravado"))
                        .add(Projections.property("e.totalexento"))
                        .add(Projections.property("e.totalretenido"))
                        .add(Projections.property("e.utilidadbimestral"))
                        .add(Projections.property("e.isrcorrespondiente"))
                        .add(Projections.property("e.impuestos"))
                        .add(Projections.property("e.extra"))
                        .add(Projections.property("e.uuid"))
                        .add(Projections.property("e.statusbanco"))
                        .add(Projections.property("e.tipodocumento"))
                        .add(Projections.property("e.xml_id", "xmlId"))
                        .add(Projections.property("e.cancelacion_id", "cancelacionId"))
                 )
                .leftJoin("persona as emi", "emi.id", "e.emisor_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        // Columns are read by the aliases set in the projection (emisorId, xmlId, cancelacionId)
        // and otherwise by column name. JDBC label lookup ignores case, which is why
        // "fechaExpedicion" finds e.fechaexpedicion. getInt returns 0 for SQL NULL, so an absent
        // xml_id or cancelacion_id becomes 0.
        return queryList(query, (rs, rowNum) -> {
            RetencionPagoRecibidoDto destino = new RetencionPagoRecibidoDto();
            destino.setId(rs.getInt("id"));
            destino.setEmisorId(rs.getInt("emisorId"));
            destino.setEmisorNombre(rs.getString("emisorNombre"));
            destino.setEmisorRfc(rs.getString("emisorRfc"));
            destino.setVersion(rs.getString("version"));
            destino.setComplemento(rs.getString("complemento"));
            destino.setStatus(rs.getString("status"));
            destino.setFechaExpedicion(toLocalDateTime(rs.getTimestamp("fechaExpedicion")));
            destino.setFechaCancelacion(toLocalDateTime(rs.getTimestamp("fechaCancelacion")));
            destino.setLugarExpedicion(rs.getString("lugarExpedicion"));
            destino.setTipo(rs.getString("tipo"));
            destino.setDescripcion(rs.getString("descripcion"));
            destino.setFolio(rs.getString("folio"));
            destino.setInicio(toLocalDate(rs.getDate("inicio")));
            destino.setTermino(toLocalDate(rs.getDate("termino")));
            destino.setTotalOperacion(rs.getBigDecimal("totalOperacion"));
            destino.setTotalGravado(rs.getBigDecimal("totalGravado"));
            destino.setTotalExento(rs.getBigDecimal("totalExento"));
            destino.setTotalRetenido(rs.getBigDecimal("totalRetenido"));
            destino.setUtilidadBimestral(rs.getBigDecimal("utilidadBimestral"));
            destino.setIsrCorrespondiente(rs.getBigDecimal("isrCorrespondiente"));
            destino.setImpuestos(rs.getString("impuestos"));
            destino.setExtra(rs.getString("extra"));
            destino.setUuid(rs.getString("uuid"));
            destino.setStatusBanco(rs.getString("statusBanco"));
            destino.setTipoDocumento(rs.getString("tipoDocumento"));
            destino.setXmlId(rs.getInt("xmlId"));
            destino.setCancelacionId(rs.getInt("cancelacionId"));
            return destino;
        });
    }

    /**
     * Every single-record lookup in this class goes through here with no ordering, including those
     * in deleteRetencion, generatePdf and deletePdf.
     */
    public RetencionPagoRecibidoDto findRetencion(List<Filter> filters) {
        return singleOrNull(findRetenciones(filters, null, -1, -1));
    }

    @Override
    public List<CfdiStatusDto> findStatusesBetween(LocalDateTime inicio, LocalDateTime termino) {
        // Returns id, issuer RFC, status, UUID and totaloperacion (under the label total) for
        // records whose expedition date falls in the given range. Each row is mapped by
        // CfdiStatusRowMapper.
        return queryList(
                Query.select(getQueryContext().getEmpresaId(), "retencionpagorecibido as e")
                        .setProjection(
                                Projections.createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("emi.rfc"))
                                        .add(Projections.property("e.status"))
                                        .add(Projections.property("e.uuid"))
                                        .add(Projections.property("e.totaloperacion", "total"))
                        )
                        .add(Restrictions.bw("e.fechaexpedicion", inicio, termino))
                        .leftJoin("persona as emi", "emi.id", "e.emisor_id"),
                new CfdiStatusRowMapper()
        );
    }

    @Override
    public List<CfdiStatusDto> findStatusesByUuids(List<String> uuidList) {
        // Uses the same projection as findStatusesBetween, restricted to the given UUIDs. Matching
        // is exact, so the list should use the upper-case form under which insertRetencion stores
        // UUIDs.
        return queryList(
                Query.select(getQueryContext().getEmpresaId(), "retencionpagorecibido as e")
                        .setProjection(
                                Projections.createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("emi.rfc"))
                                        .add(Projections.property("e.status"))
                                        .add(Projections.property("e.uuid"))
                                        .add(Projections.property("e.totaloperacion", "total"))
                        )
                        .add(Restrictions.in("e.uuid", uuidList))
                        .leftJoin("persona as emi", "emi.id", "e.emisor_id"),
                new CfdiStatusRowMapper()
        );
    }

    @Override
    public Object findRetencionDto(List filters) {
        // The raw List reaches findRetencion through an unchecked conversion, so its elements are
        // expected to be Filter objects.
        return findRetencion(filters);
    }

}
