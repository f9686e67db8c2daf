/*
 * Keeps the tipocambio table of exchange factors, one row per currency and date, and fills its USD
 * rows from the Banxico series web service. save and importFromBanxico follow the same upsert
 * pattern: they look up a stored row with findOne, then either send an UPDATE that carries only a
 * changed factor, or draw a new id from cofac_sequence and send an INSERT. importFromBanxico first
 * loads the USD rows already stored for the requested dates into a map keyed by formatted date. It
 * then downloads the series over HTTP, using a token read from global configuration, and matches
 * each returned datum against that map. count, list and findOne all select over the alias e, so
 * callers here write filters and orders as e-prefixed columns.
 */
package com.belnovio.cofac.dao.impl.catalog.fiscal;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.rowmapper.fiscal.ExchangeRateRowMapper;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class TipoCambioDao extends QueryDaoSupport implements com.belnovio.cofac.dao.api.catalog.fiscal.TipoCambioDao {
    /**
     * Injected by Spring and read only by importFromBanxico to fetch the download token, so that
     * method needs a container-built instance.
     */
    @Autowired
    private GlobalDataContext globalDataContext;    

    public TipoCambioDao() {
        super();
    }

    @Override
    public void save(TipoCambioDto dto) {
        // Rejects a null dto, a non-positive id, a blank currency, a missing date, and a factor
        // that is not above zero.
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es inválido");
        Assert.hasText(dto.getDivisa(), "La divisa es requerida");
        Assert.notNull(dto.getFecha(), "Fecha es inválida");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getFactor())), "El factor para el tipo de cambio debe ser mayor que cero");
        // The trimmed date is used both for the lookup and for the insert, so the match and the
        // stored value agree.
        final Date fecha = DateUtils.trimDate(dto.getFecha());
        final TipoCambioDto saved = this.findOne(FilterFactory.toList(
                FilterFactory.eq("e.divisa", dto.getDivisa()),
                FilterFactory.eq("e.fecha", fecha)                
        ));
        if (saved != null) {
            final Query query = Query.update("tipocambio");
            // Only the factor can change on an existing row; currency and date are its lookup key.
            if (Helper.isDiff(saved.getFactor(), dto.getFactor())) {
                query.addValue("factor", dto.getFactor());
            }
            // When the factor is unchanged the UPDATE has no values and no statement is sent.
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("id", saved.getId()));
                this.executeUpdate(query);
            }
        } else {
            // A new row takes its id from cofac_sequence, not from dto.getId().
            final int id1 = this.queryInt(Query.fromSequence("cofac_sequence"));
            final Query query = Query.insert("tipocambio").addValue("id", id1)
                    .addValue("divisa", dto.getDivisa())
                    .addValue("fecha", fecha)
                    .addValue("factor", dto.getFactor());
            this.executeUpdate(query);
        }        
    }

    @Override
    public void delete(int id) {
        // Deletes by id with no existence check, so an unknown id removes nothing and raises no
        // error.
        final Query query = Query.delete("tipocambio").add(Restrictions.eq("id", id));
        this.executeUpdate(query);
    }

    /**
     * Returns how many rows were inserted or changed, so rows that already match the service are
     * not counted.
     */
    @Override
    public int importFromBanxico(Date desde, Date hasta) {
        String token = this.globalDataContext.globalConfiguracionDao().getValue("__321__");
        // A blank configured token stops the import before any query or HTTP call.
        Assert.hasText(token, "El token para descarga desde banxico no ha sido configurado");
        int registros = 0;
        //si el token no ha sido configurado dejamos el proceso
        final Map<String, TipoCambioDto> rowsDb = new HashMap<>();
        // With no dates the whole series is downloaded, and rowsDb stays empty, so every datum
        // would be inserted.
        if (desde == null && hasta == null) {
            final int tipoCambioAmount = this.count(null);
            // The full download is allowed only on an empty table, which stops it from inserting
            // second rows for dates already stored.
            Assert.isTrue(tipoCambioAmount == 0, "No se puede actualizar desde banxico de manera completa si ya se tienen registros");            
        } else if (desde != null && hasta != null) {
            Assert.isTrue(DateUtils.lte(desde, hasta), "La fecha desde debe ser menor o igual que la fecha hasta");
            List<TipoCambioDto> savedData = this.list(FilterFactory.toList(
                    FilterFactory.eq("e.divisa", "USD"),
                    FilterFactory.between("e.fecha", desde, hasta)
            ), Order.toList(Order.asc("e.fecha")), -1, -1);
            // Keys are dates formatted with FormatUtils.SimpleDateFormat, and the loop below looks
            // them up with the response's fecha strings.
            for (TipoCambioDto dto : savedData) {
                rowsDb.put(FormatUtils.SimpleDateFormat.format(dto.getFecha()), dto);
            }
        } else {
            // With exactly one date given, only that USD row is preloaded, and the URL below gets
            // that single date.
            final TipoCambioDto tipoCambioDto = this.findOne(FilterFactory.toList(
                    FilterFactory.eq("e.divisa", "USD"),
                    FilterFactory.eq("e.fecha", desde != null ? desde : hasta)
            ));
            if(tipoCambioDto != null) {
                rowsDb.put(FormatUtils.SimpleDateFormat.format(tipoCambioDto.getFecha()), tipoCambioDto);
            }
        }
        // Each given date adds one path segment: both dates give .../datos/desde/hasta, only desde
        // gives .../datos/desde, and none gives .../datos.
        final StringBuilder url = new StringBuilder("https://www.banxico.org.mx/SieAPIRest/service/v1/series/SF43718/datos");
        if (desde != null) {
            url.append("/");
            url.append(FormatUtils.SimpleDateFormatGuion.format(desde));
        }
        if (hasta != null) {
            url.append("/");
            url.append(FormatUtils.SimpleDateFormatGuion.format(hasta));
        }

        // Every request from this client sends JSON headers and the token in Bmx-Token.
        final CloseableHttpClient cl = HttpClients
                .custom()
                .setDefaultHeaders(Arrays.asList(
                                new BasicHeader("Content-Type", "application/json"),
                                new BasicHeader("Accept", "application/json"),
                                new BasicHeader("Bmx-Token", token)
                        )
                )
                .build();

        final HttpGet get = new HttpGet(url.toString());
        String body;
        try {
            // The whole body is read to a trimmed string before the response is closed; any
            // failure here is rethrown as a RuntimeException.
            CloseableHttpResponse claveProdServRes = cl.execute(get);
            HttpEntity httpEntity = claveProdServRes.getEntity();
            body = StringUtils.trimToEmpty(EntityUtils.toString(httpEntity));
            EntityUtils.consumeQuietly(httpEntity);
            claveProdServRes.close();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            // The client is closed whether or not the request succeeded, and a failure while
            // closing is ignored.
            try {
                cl.close();
            } catch (IOException ex) {

            }
        }

        final JSONObject resMain = new JSONObject(body);
        // An error object in the reply is raised with its detalle text, before any row is written.
        if (resMain.has("error")) {
            JSONObject error = resMain.getJSONObject("error");
            throw new RuntimeException(error.getString("detalle"));
        }
        // Only the first series in the reply is read; a series with no datos means the service has
        // nothing for the range yet.
        JSONObject item = resMain.getJSONObject("bmx").getJSONArray("series").getJSONObject(0);
        if (item.has("datos") == false) {
            throw new RuntimeException("Banxico aún no cuenta con información disponible");
        }
        final JSONArray items = item.getJSONArray("datos");

        for (int index = 0; index < items.length(); index++) {
            item = items.getJSONObject(index);
            final String fecha = item.getString("fecha");
            // The match is a plain string comparison, so it holds only while the service's fecha
            // text has the same layout as FormatUtils.SimpleDateFormat; any other layout makes
            // every datum look new.
            if (rowsDb.containsKey(fecha)) {
                final TipoCambioDto tipoCambioDto = rowsDb.get(fecha);
                final BigDecimal factor = item.getBigDecimal("dato");
                // Example: a stored factor equal to the downloaded one is skipped and not counted,
                // while a different one is updated and counted.
                if (Helper.isDiff(tipoCambioDto.getFactor(), factor)) {
                    final Query query = Query.update("tipocambio")
                        .addValue("factor", factor).add(Restrictions.eq("id", tipoCambioDto.getId()));
                    this.executeUpdate(query);
                    ++registros;
                }
            } else {
                //inserta un nuevo registro
                final int id = this.queryInt(Query.fromSequence("cofac_sequence"));
                // The fecha string is parsed back with the same format that built the map keys.
                final Query query = Query.insert("tipocambio")
                    .addValue("id",id)
                    .addValue("divisa", "USD")
                    .addValue("fecha", FormatUtils.parse(FormatUtils.SimpleDateFormat, fecha))
                    .addValue("factor", item.getBigDecimal("dato"));
                this.executeUpdate(query);
                ++registros;    
            }            
        }
        // Example: three data, one stored with the same factor, one stored with another factor and
        // one new, return 2.
        return registros;
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts e.* over the filtered rows; importFromBanxico passes null filters here for its
        // empty-table check.
        final Query query = Query.select("tipocambio as e")
                .setProjection(Projections.count("e.*"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<TipoCambioDto> list(List<Filter> filters, List<Order> orders, int page, int rows) {
        // The four projected columns are the ones ExchangeRateRowMapper turns into TipoCambioDto.
        final Query query = Query.select("tipocambio as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))  
                        .add(Projections.property("e.divisa"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.factor"))
                ).setPageSize(page).setPageNumber(rows);

        this.applyFilters(query, filters);
        this.applyOrders(query, orders);

        return this.queryList(query, new ExchangeRateRowMapper());
    }

    /**
     * Lists with no ordering and hands the result to singleOrNull; save and importFromBanxico
     * treat a null result as no stored row.
     */
    public TipoCambioDto findOne(List<Filter> filters) {
        return singleOrNull(list(filters, null, 0, 0));
    }

    @Override
    public Object findOneObject(List filters) {
        return findOne(filters);
    }
}
