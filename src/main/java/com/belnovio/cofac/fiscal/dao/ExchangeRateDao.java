/*
 * Stores exchange rates (currency, date, factor) in table tipocambio and keeps the USD rows in
 * step with the Banxico SIE REST series. resolveId inserts or updates one row, matched by currency
 * and date. downloadFromBanxico first loads the USD rows already stored for the requested dates
 * into a map keyed by formatted date. It then fetches the series JSON using a token from global
 * configuration, updates stored rows whose factor changed and inserts dates that were not in the
 * map. All reads go through findPage on alias e, and new ids come from sequence cofac_sequence.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.fiscal.repository.TipoCambioRepository;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.TipoCambioMapper;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class ExchangeRateDao extends BaseQueryDao implements TipoCambioRepository {
    /**
     * Gives access to the global configuration, which is read only to get the Banxico token.
     */
    @Autowired
    private GlobalDataContext dataContext;

    @Override
    public int resolveId(final TipoCambioDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getDivisa(), "La divisa es requerida");
        Assert.notNull(dto.getFecha(), "Fecha es inválida");
        // A zero or negative factor is rejected here, before any query runs.
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getFactor())),
                "El factor para el tipo de cambio debe ser mayor que cero");

        // The pair of currency and date identifies an existing rate; findOne returns null when no
        // row matches, which selects the insert branch.
        final var data = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.divisa", dto.getDivisa()),
                FilterFactory.eq("e.fecha", dto.getFecha())));
        if (data != null) {
            final var update = Query.update("tipocambio");
            // Only the factor can differ, because currency and date were the lookup key, so an
            // identical resubmission adds no values and the check below skips the update.
            if (Helper.isDiff(data.getFactor(), dto.getFactor())) {
                update.addValue("factor", dto.getFactor());
            }
            if (update.getValues().size() > 0) {
                update.add(Restrictions.eq("id", data.getId()));
                super.executeUpdate2(update);
            }
            // The stored id is returned whether or not an update was issued.
            return data.getId();
        } else {
            // The id is drawn from the sequence before the insert so the same value can be written
            // and returned.
            final var id = this.queryInt(Query.fromSequence("cofac_sequence"));
            super.executeUpdate2(Query.insert("tipocambio")
                    .addValue("id", id)
                    .addValue("divisa", dto.getDivisa())
                    .addValue("fecha", dto.getFecha())
                    .addValue("factor", dto.getFactor()));
            return id;
        }
    }

    @Override
    public void deleteById(final int m_idtipocambio) {
        super.executeUpdate2(Query.delete("tipocambio")
                .add(Restrictions.eq("id", m_idtipocambio)));
    }

    @Override
    public int downloadFromBanxico(final LocalDate desde, final LocalDate hasta) {
        // verificar el token para el servicio de banxico
        final var token = dataContext.globalConfiguracionDao().getValue("__321__");
        // An empty or missing token stops the download before any query or request is made.
        Assert.hasText(token, "El token para descarga desde banxico no ha sido configurado");
        // crear un mapa con las fechas
        final Map<String, TipoCambioDto> fechas = new HashMap<>();
        // en caso que las fechas sean todas
        if (desde == null && hasta == null) {
            // With no dates the map stays empty, so every date Banxico returns would take the
            // insert branch; that is why a full download is refused once the table has any row.
            Assert.isTrue(this.count(null) == 0, "No se puede actualizar desde banxico de manera completa " +
                    "si ya se tienen registros");
        } else if (desde != null && hasta != null) {
            Assert.isTrue(LocalDateUtils.lte(desde, hasta),
                    "La fecha desde debe ser menor o igual que la fecha hasta");
            // The USD rows already stored in the range are preloaded so that the loop below
            // updates them instead of inserting duplicates.
            final var dtos = this.findPage(CollectionUtils.toList(FilterFactory.eq("e.divisa", "USD"),
                            FilterFactory.bw("e.fecha", desde, hasta)),
                    CollectionUtils.toList(Order.asc("e.fecha")),
                    -1,
                    -1);
            for (final var dto : dtos) {
                // The key uses SimpleDateFormat because the lookup below compares it with the raw
                // "fecha" string of each response item, so both formats must match.
                fechas.put(dto.getFecha().format(LocalDateUtils.SimpleDateFormat), dto);
            }
        } else {
            // When only one bound is given, only that date's row is preloaded, and the URL carries
            // a single date segment.
            final var dto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.divisa", "USD"),
                    FilterFactory.eq("e.fecha", desde != null ? desde : hasta)));
            if (dto != null) {
                fechas.put(dto.getFecha().format(LocalDateUtils.SimpleDateFormat), dto);
            }
        }
        // crear la url
        final var uri = new StringBuilder("https://www.banxico.org.mx/SieAPIRest/service/v1/series" +
                "/SF43718/datos");
        // Dates are appended as path segments in the hyphenated format: none, one, or desde
        // followed by hasta.
        if (desde != null) {
            uri.append("/");
            uri.append(desde.format(LocalDateUtils.SimpleDateFormatGuion));
        }
        if (hasta != null) {
            uri.append("/");
            uri.append(hasta.format(LocalDateUtils.SimpleDateFormatGuion));
        }
        // crear el cliente apache para la consulta al servidor
        final var client = HttpClients.custom()
                .setDefaultHeaders(CollectionUtils.toList(
                        new BasicHeader("Content-Type", "application/json"),
                        new BasicHeader("Accept", "application/json"),
                        new BasicHeader("Bmx-Token", token)))
                .build();
        final var request = new HttpGet(uri.toString());
        final String json;
        try {
            // ejecutamos la consulta
            final var response = client.execute(request);
            final var entity = response.getEntity();
            // The body is read as text and trimmed before parsing.
            json = StringUtils.trimToEmpty(EntityUtils.toString(entity));
            EntityUtils.consumeQuietly(entity);
            response.close();
        } catch (final Exception ex) {
            // Any failure while executing or reading the request is rethrown unchecked, wrapping
            // the original cause.
            throw new RuntimeException(ex);
        }
        finally {
            try {
                // The client is closed on both success and failure, and errors raised while
                // closing are ignored.
                client.close();
            } catch (IOException ex) {
                // ignore
            }
        }
        // parsear la respuesta
        final var obj = new JSONObject(json);
        // verificar si hubo algun error
        if (obj.has("error")) {
            final var error = obj.getJSONObject("error");
            // When Banxico reports an error, its "detalle" text becomes the exception message and
            // nothing is written.
            throw new RuntimeException(error.getString("detalle"));
        }
        final var bmx = obj.getJSONObject("bmx");
        final var series = bmx.getJSONArray("series");
        // Only the first series of the response is read.
        final var datos = series.getJSONObject(0);
        // A series without "datos" means no values are published yet for the requested dates.
        if (!datos.has("datos")) {
            throw new RuntimeException("Banxico aún no cuenta con información disponible");
        }
        final var array = datos.getJSONArray("datos");
        // Counts written rows only: with three items where one matches its stored factor, one
        // differs and one is new, the result is 2.
        int total = 0;
        for (int i = 0; i < array.length(); i++) {
            final var item = array.getJSONObject(i);
            final var fecha = item.getString("fecha");
            if (fechas.containsKey(fecha)) {
                final var tipocambio = fechas.get(fecha);
                final var factor = item.getBigDecimal("dato");
                if (Helper.isDiff(tipocambio.getFactor(), factor)) { // update
                    super.executeUpdate2(Query.update("tipocambio")
                            .addValue("factor", factor)
                            .add(Restrictions.eq("id", tipocambio.getId())));
                    total++;
                }
            } else { // insert
                // The date string is parsed back with the same format used for the map keys, and
                // the currency is always USD.
                final var id = this.queryInt(Query.fromSequence("cofac_sequence"));
                super.executeUpdate2(Query.insert("tipocambio")
                        .addValue("id", id)
                        .addValue("divisa", "USD")
                        .addValue("fecha", LocalDate.parse(fecha, LocalDateUtils.SimpleDateFormat))
                        .addValue("factor", item.getBigDecimal("dato")));
                total++;
            }
        }
        return total;
    }

    @Override
    public int count(final List<Filter> filters) {
        // Called with null filters in downloadFromBanxico to count every row in the table.
        final Query query = Query.select("tipocambio as e")
                .setProjection(Projections.count("e.*"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<TipoCambioDto> findPage(final List<Filter> filters, final List<Order> sorters,
                                        final int pageSize, final int pageNumber) {
        // These four columns are what TipoCambioMapper reads into each dto.
        final Query query = Query.select("tipocambio as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.divisa"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.factor"))
                ).setPageSize(pageSize).setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, sorters);
        return this.queryList(query, new TipoCambioMapper());
    }

    public TipoCambioDto findOne(final List<Filter> filters) {
        // Passes findPage's result, without ordering, to singleOrNull; callers in this class treat
        // null as "no match".
        return this.singleOrNull(this.findPage(filters, null, 0, 0));
    }

    public Object findOneUntyped(final List filters) {
        // Passes the raw filter list straight to findOne and returns its result as Object.
        return this.findOne(filters);
    }
}
