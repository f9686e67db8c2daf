/*
 * Persists PAC certificate records in the "certificadopac" table, keyed by serie, each linked to a
 * file row created through the archivo DAO obtained from the injected GlobalDataContext.
 * attachFile validates its input and rejects a duplicate serie. It then saves the certificate
 * bytes and inserts the certificate with the new file id. delete reverses this order: it reads the
 * file id, deletes the certificate and then the file. The read methods share one projection mapped
 * by CertificadoPacRowMapper, with caller filters and orders applied through the inherited
 * applyFilters and applyOrders.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.CertificadoPacRowMapper;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.CertificadoPacDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CertificadoPacDao extends BaseQueryDao implements com.belnovio.cofac.dao2.CertificadoPacDao {
    @Autowired
    GlobalDataContext globalDataContext;

    @Override
    public CertificadoPacDto attachFile(CertificadoPacDto dto, ArchivoDto archivo) {
        // Spring's Assert throws IllegalArgumentException with the given message, so invalid input
        // stops here before any query runs.
        Assert.notNull(dto, "El dto es inválido");
        Assert.notNull(archivo, "El dto cer es inválido");
        Assert.hasText(archivo.getNombre(), "El nombre del archivo cer es inválido");
        Assert.isTrue(archivo.getContenido() != null && archivo.getContenido().length > 0,
                "El contenido del archivo cer es inválido");
        // The serie is checked before anything is written, so a rejected duplicate leaves no file
        // row behind.
        Assert.isTrue(queryInt(Query.select("certificadopac").setProjection(Projections.count("*")).add(Restrictions.eq("serie", dto.getSerie()))) == 0, "Ya existe un certificado con la misma serie");
        // The file is saved first because the certificate row needs its id in archivocer_id.
        int archivoId = globalDataContext.globalArchivoDao().saveBytes(archivo.getNombre(), archivo.getContenido());
        executeUpdate2(Query.insert("certificadopac").addValue("serie", dto.getSerie())
                .addValue("asunto", dto.getAsunto())
                .addValue("emisor", dto.getEmisor())
                .addValue("desde", dto.getDesde())
                .addValue("hasta", dto.getHasta())
                .addValue("archivocer_id", archivoId));
        // The caller's dto is modified in place and returned, now carrying the new file id.
        dto.setArchivoCerId(archivoId);
        return dto;
    }

    @Override
    public void delete(String serie) {
        // The file id must be read before the certificate row is deleted, because that row holds
        // the only link to it. The certificate goes first, so no remaining row points at a deleted
        // file.
        int archivoId = queryInt(Query.select("certificadopac").setProjection(Projections.property("archivocer_id")).add(Restrictions.eq("serie", serie)));
        executeUpdate2(Query.delete("certificadopac").add(Restrictions.eq("serie", serie)));
        globalDataContext.globalArchivoDao().deleteById(archivoId);
    }

    @Override
    public CertificadoPacDto findByKey(String serie) {
        return queryOne(Query.select("certificadopac as e").setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.asunto"))
                        .add(Projections.property("e.emisor"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId"))).
                add(Restrictions.eq("e.serie", serie)), new CertificadoPacRowMapper());
    }

    @Override
    public int count(List<Filter> filters) {
        // Both count and findPage use applyFilters with the same filter list, so the count matches
        // the filtered rows that findPage pages through.
        Query query = Query.select("certificadopac").setProjection(Projections.count("serie"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CertificadoPacDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select("certificadopac as e").setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.asunto"))
                        .add(Projections.property("e.emisor"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId")))
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CertificadoPacRowMapper());
    }

    public CertificadoPacDto findOne(List<Filter> filters) {
        List<CertificadoPacDto> result = findPage(filters, null, -1, -1);
        // Exactly one match is required. Zero or several matches make Assert.isTrue(false, ...)
        // throw IllegalArgumentException, so result.get(0) is reached only when the list has one
        // element.
        if (result.size() == 0)
            Assert.isTrue(false, "No existe la certificado de pac con los filtros especificados");
        else if (result.size() > 1)
            Assert.isTrue(false, "Existe mas de un certificado de pac con los filtros especificados");
        return result.get(0);
    }

    /**
     * The raw List is handed on to findOne as List<Filter> without checking its elements.
     */
    public Object findOneUntyped(List filters) {
        return findOne(filters);
    }
}
