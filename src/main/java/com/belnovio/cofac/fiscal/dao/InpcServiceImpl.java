/*
 * Stores monthly INPC values in the inpc table, one row per month with an id, a desde..hasta date
 * range and the value. Reads go through list, which selects the four columns with optional
 * filters, ordering and paging and maps rows with InpcMapper; findOne, count and the lookups by
 * date or month build on it. Writes are insert, update and delete queries run with executeUpdate2.
 * downloadFromBanxico fetches the series over HTTP with a token from the global configuration,
 * inserts months not loaded beforehand and updates loaded months whose value changed.
 */
package com.belnovio.cofac.fiscal.dao;

import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.fiscal.repository.InpcRepository;
import com.belnovio.cofac.data.mapping.rowmapper.fiscal.InpcMapper;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PayrollReport;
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
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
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

public class InpcServiceImpl extends BaseQueryDao implements InpcRepository {

  /**
   * Used only by downloadFromBanxico, to read the download token.
   */
  @Autowired
  private GlobalDataContext dataContext;

  /**
   * Upserts one month by id. A stored row gets only its inpc column rewritten, and only when the
   * value differs, so desde and hasta are written only on insert. A failed assert throws
   * IllegalArgumentException: null dto, id of zero or less, missing desde or hasta, or an inpc
   * that is not greater than zero.
   */
  @Override
  public void save(InpcDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.isTrue(dto.getId() > 0, "El id es inválido");
    Assert.notNull(dto.getDesde(), "Desde es inválido");
    Assert.notNull(dto.getHasta(), "Hasta es inválido");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getInpc())), "El INPC es inválido");
    InpcDto storedInpc = this.findOne(FilterBuilders.byId(dto.getId()));
    if (storedInpc != null) {
      Query query = Query.update("inpc");
      if (Helper.isDiff(storedInpc.getInpc(), dto.getInpc())) {
        query.addValue("inpc", dto.getInpc());
      }
      // Skips the update entirely when the inpc did not change.
      if (query.getValues().size() > 0) {
        query.add(Restrictions.eq("id", dto.getId()));
        this.executeUpdate2(query);
      }
    } else {
      // The caller's id is stored as given; findByMonth later looks rows up by year*100+month, so
      // ids must follow that form to be found there.
      this.executeUpdate2(Query.insert("inpc")
          .addValue("id", dto.getId())
          .addValue("desde", dto.getDesde())
          .addValue("hasta", dto.getHasta())
          .addValue("inpc", dto.getInpc()));
    }
  }

  @Override
  public void deleteById(int id) {
    this.executeUpdate2(Query.delete("inpc").add(Restrictions.eq("id", id)));
  }

  /**
   * Matches the row whose desde..hasta range contains the date, both ends inclusive; returns null
   * when no row matches.
   */
  @Override
  public InpcDto findByDate(LocalDate localDate) {
    Assert.notNull(localDate, "La fecha es inválida");
    return this.findOne(CollectionUtils.toList(
        FilterFactory.lte("e.desde", localDate),
        FilterFactory.gte("e.hasta", localDate)
    ));
  }

  /**
   * Looks the month up by id instead of by range, computing year*100+month, so year Y and month 3
   * give Y*100+3. A year below 1970 or above PayrollReport.currentYear plus 50 throws
   * IllegalArgumentException.
   */
  @Override
  public InpcDto findByMonth(YearMonth yearMonth) {
    Assert.notNull(yearMonth, "El mes para obtener el INPC es inválido");
    Assert
        .isTrue(yearMonth.getYear() >= 1970 && yearMonth.getYear() <= PayrollReport.currentYear + 50,
            "El año para el INPC se encuentra fuera de rango");
    return this.findOne(FilterBuilders.byId(yearMonth.getYear() * 100 + yearMonth.getMonthValue()));
  }

  /**
   * Returns how many rows were inserted or updated; months whose stored value already equals the
   * downloaded one are not counted.
   */
  @Override
  public int downloadFromBanxico(LocalDate from, LocalDate to) {
    // The configured value is sent as the Bmx-Token header; a blank value stops the method before
    // any query or request.
    String token = dataContext.globalConfiguracionDao().getValue("__321__");
    Assert.hasText(token, "El token para descarga desde banxico no ha sido configurado");
    // Stored months to compare against, keyed by desde formatted with
    // LocalDateUtils.SimpleDateFormat, the same formatter later used to parse the downloaded fecha
    // strings, so keys and fechas line up.
    Map<String, InpcDto> storedMap = new HashMap<>();

    // With no bounds the whole series is requested and every month goes down the insert branch, so
    // this is allowed only into an empty table.
    if (from == null && to == null) {
      Assert.isTrue(count(null) == 0,
          "No se puede actualizar desde banxico de manera completa si ya se tienen registros");
    } else if (from != null && to != null) {
      Assert.isTrue(LocalDateUtils.lte(from, to), "La fecha desde debe ser menor o igual que la fecha hasta");
      // Preloads stored months whose desde falls inside the range so they are updated rather than
      // inserted.
      List<InpcDto> storedList = list(CollectionUtils.toList(FilterFactory.bw("e.desde", from, to)),
          CollectionUtils.toList(Order.asc("e.desde")), -1, -1);
      for (InpcDto inpc : storedList) {
        storedMap.put(LocalDateUtils.SimpleDateFormat.format(inpc.getDesde()), inpc);
      }
    } else {
      // With a single bound, only the stored month whose desde is exactly that date is preloaded.
      InpcDto inpc = this.findOne(FilterBuilders.eq("e.desde", from != null ? from : to));
      if (inpc != null) {
        storedMap.put(LocalDateUtils.SimpleDateFormat.format(inpc.getDesde()), inpc);
      }
    }

    // Each given bound is appended as its own path segment formatted with SimpleDateFormatGuion;
    // with none, the whole series is requested.
    StringBuilder url = new StringBuilder(
        "https://www.banxico.org.mx/SieAPIRest/service/v1/series/SP1/datos");
    if (from != null) {
      url.append("/");
      url.append(LocalDateUtils.SimpleDateFormatGuion.format(from));
    }
    if (to != null) {
      url.append("/");
      url.append(LocalDateUtils.SimpleDateFormatGuion.format(to));
    }

    // cabeceras http
    CloseableHttpClient httpClient = HttpClients.custom()
        .setDefaultHeaders(
            CollectionUtils.toList(new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Accept", "application/json"),
                new BasicHeader("Bmx-Token", token))).build();
    HttpGet httpGet = new HttpGet(url.toString());
    String content;
    // Any failure while executing or reading is rethrown unchecked, and the client is closed in
    // every case. An empty body is trimmed to an empty string, which then fails the JSONObject
    // parse.
    try {
      CloseableHttpResponse response = httpClient.execute(httpGet);
      HttpEntity httpEntity = response.getEntity();
      content = StringUtils.trimToEmpty(EntityUtils.toString(httpEntity));
      EntityUtils.consumeQuietly(httpEntity);
      response.close();
    } catch (Exception err) {
      throw new RuntimeException(err);
    } finally {
      try {
        httpClient.close();
      } catch (IOException ignored) {
      }
    }

    JSONObject json = new JSONObject(content); // top level object
    // An error object in the reply becomes a RuntimeException carrying its detalle text.
    if (json.has("error")) {
      JSONObject jError = json.getJSONObject("error");
      throw new RuntimeException(jError.getString("detalle"));
    }

    JSONObject jObject = json.getJSONObject("bmx");
    JSONArray jSeries = jObject.getJSONArray("series");
    // Only the first series is read; a series without datos means no values are published yet for
    // the request.
    jObject = jSeries.getJSONObject(0);
    if (!jObject.has("datos")) {
      throw new RuntimeException("Banxico aún no cuenta con información disponible");
    }
    JSONArray jData = jObject.getJSONArray("datos");

    int count = 0;
    for (int i = 0; i < jData.length(); i++) {
      JSONObject jItem = jData.getJSONObject(i);
      String fecha = jItem.getString("fecha");
      // Loaded months are updated only when the value differs; every other downloaded month is
      // inserted.
      if (storedMap.containsKey(fecha)) {
        InpcDto inpc = storedMap.get(fecha);
        BigDecimal newInpcValue = jItem.getBigDecimal("dato");
        if (Helper.isDiff(inpc.getInpc(), newInpcValue)) {
          this.executeUpdate2(Query.update("inpc")
              .addValue("inpc", newInpcValue)
              .add(Restrictions.eq("id", inpc.getId())));
          count++;
        }
      } else {
        // el id se forma como aaaamm a partir de la fecha dd/mm/aaaa
        int id = Integer.parseInt(StringUtils.substring(fecha, 6) + StringUtils.substring(fecha, 3, 5));
        LocalDate desde = LocalDate.parse(fecha, LocalDateUtils.SimpleDateFormat);
        // For a desde on the first day of a month, adding one month and subtracting one day gives
        // that month's last day, whether it has 28, 30 or 31 days.
        LocalDate hasta = desde.plusMonths(1).minusDays(1);
        this.executeUpdate2(Query.insert("inpc")
            .addValue("id", id)
            .addValue("desde", desde)
            .addValue("hasta", hasta)
            .addValue("inpc", jItem.getBigDecimal("dato")));
        count++;
      }
    }

    return count;
  }

  @Override
  public int count(List<Filter> filters) {
    // downloadFromBanxico calls this with null filters to test whether the table is empty.
    Query query = Query.select("inpc as e").setProjection(Projections.count("e.*"));
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<InpcDto> list(List<Filter> filters, List<Order> sortOrders, int pageSize,
      int pageNumber) {
    // Filter and order property names must use the e. prefix of this alias.
    Query query = Query.select("inpc as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.desde"))
            .add(Projections.property("e.hasta"))
            .add(Projections.property("e.inpc")))
        .setPageSize(pageSize).setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, sortOrders);
    return queryList(query, new InpcMapper());
  }

  public InpcDto findOne(List<Filter> filters) {
    // Unordered lookup meant to match at most one row, returned through singleOrNull.
    return singleOrNull(list(filters, null, 0, 0));
  }

  /**
   * Untyped entry point that passes a raw filter list on to findOne.
   */
  public Object findObject(List filters) {
    return this.findOne(filters);
  }
}
