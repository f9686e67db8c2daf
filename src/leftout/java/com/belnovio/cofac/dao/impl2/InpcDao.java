/*
 * Stores monthly INPC values in the inpc table and fills or refreshes them from the Banxico series
 * web service. Each row has an id, a desde/hasta date span and a value, and findByMonth and the
 * import both build the id as yyyyMM. save, delete and the finders build Query objects and run
 * them through executeUpdate and findPage inherited from QueryDaoSupport. findFirst, findByDate
 * and findByMonth all go through findPage. importFromBanxico reads a token from the global
 * configuration, preloads existing rows for the requested range, downloads the series, then
 * updates changed months and inserts new ones.
 */
package com.belnovio.cofac.dao.impl2;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.rowmapper.fiscal.InpcRowMapper;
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
import java.util.Calendar;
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

public class InpcDao extends QueryDaoSupport
		implements com.belnovio.cofac.dao.api.global.fiscal.InpcDao {

	/**
	 * Used only by importFromBanxico, to read the download token from the global configuration.
	 */
	@Autowired
	private GlobalDataContext dataContext;
	
	/**
	 * Upserts by id. When a row with this id exists, only the inpc column is rewritten, and only
	 * if it differs; desde and hasta are written only on insert. The asserts reject a null dto, an
	 * id of 0 or less, null dates and an INPC that NumericUtils does not see as greater than zero.
	 */
	@Override
	public void save(InpcDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() > 0, "El id es inválido");
		Assert.notNull(dto.getDesde(), "Desde es inválido");
		Assert.notNull(dto.getHasta(), "Hasta es inválido");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getInpc())), "El INPC es inválido");
		final InpcDto existing = findFirst(FilterBuilder.filterById(dto.getId()));
		if (existing != null){
			final Query q = Query.update("inpc");
			if (Helper.isDiff(existing.getInpc(), dto.getInpc())){
				q.addValue("inpc", dto.getInpc());
			}
			// An UPDATE with no values would have nothing to set, so the statement is skipped when
			// the value is unchanged.
			if (q.getValues().size() > 0){
				q.add(Restrictions.eq("id", dto.getId()));
				executeUpdate(q);
			}
		} else {
			executeUpdate(Query
					.insert("inpc")
					.addValue("id", dto.getId())
					.addValue("desde", dto.getDesde())
					.addValue("hasta", dto.getHasta())
					.addValue("inpc", dto.getInpc()));
		}
	}

	@Override
	public void delete(int id) {
		executeUpdate(Query
				.delete("inpc")
				.add(Restrictions.eq("id", id)));		
	}

	/**
	 * Returns the row whose desde..hasta span contains the date, with both ends inclusive through
	 * the lte and gte filters.
	 */
	@Override
	public InpcDto findByDate(Date date) {
		Assert.notNull(date, "La fecha es inválida");
		return findFirst(
				FilterFactory.toList(new Filter[]{
						FilterFactory.lte("e.desde", date),
						FilterFactory.gte("e.hasta", date)}));
	}
	
	/**
	 * month is zero-based like Calendar.MONTH, and the id is yyyyMM, so year 2020 with month 2
	 * looks up id 202003.
	 */
	@Override
	public InpcDto findByMonth(int year, int month) {
		Assert.isTrue(year >= 1970 && year <= (AnioConfig.baseYear + 50), "El año para el INPC se encuentra fuera de rango");
		Assert.isTrue(month >= 0 && month <= 11, "El mes para INPC se encuentra fuera de rango");
		return findFirst(FilterBuilder.filterById(year * 100 + (month + 1)));
	}

	/**
	 * Returns how many rows were inserted or updated; months whose value is unchanged are not
	 * counted. With no dates, the whole series is requested and the table must be empty. With one
	 * date, only the row starting exactly on it is preloaded. With both, every row whose desde
	 * falls between them is preloaded.
	 */
	@Override
	public int importFromBanxico(Date from, Date to) {
		//obtener token
		final String token = dataContext.globalConfiguracionDao().getValue("__321__");
		Assert.hasText(token, "El token para descarga desde banxico no ha sido configurado");
		//validaciones de rangos
		final Map<String, InpcDto> dbMap = new HashMap<>();
		if (from == null && to == null){
			Assert.isTrue(count(null) == 0, "No se puede actualizar desde banxico de manera completa si ya se tienen registros");
		} else if (from == null || to == null){
			final Date fdate = (from != null ? from : to);
			final InpcDto idto = findFirst(FilterBuilder.filterEq("e.desde", fdate));
			if (idto != null){
				dbMap.put(FormatUtils.SimpleDateFormat.format(idto.getDesde()), idto);
			}
		} else {
			Assert.isTrue(
					DateUtils.lte(from, to),
					"La fecha desde debe ser menor o igual que la fecha hasta");
			final List<InpcDto> list = findPage(
					FilterFactory.toList(new Filter[]{
							FilterFactory.between("e.desde", from, to)}),
					Order.toList(new Order[]{
							Order.asc("e.desde")}),
					-1, -1);
			for (InpcDto idto : list){
				dbMap.put(FormatUtils.SimpleDateFormat.format(idto.getDesde()), idto);
			}
		}
		//construir petición
		StringBuilder b = new StringBuilder();
		b.append("https://www.banxico.org.mx/SieAPIRest/service/v1/series/SP1/datos");
		if (from != null){
			b.append("/");
			b.append(FormatUtils.SimpleDateFormatGuion.format(from));
		}
		if (to != null){
			b.append("/");
			b.append(FormatUtils.SimpleDateFormatGuion.format(to));
		}
		final CloseableHttpClient client = HttpClients
				.custom()
				.setDefaultHeaders(Arrays.asList(
						new BasicHeader("Content-Type", "application/json"),
						new BasicHeader("Accept", "application/json"),
						new BasicHeader("Bmx-Token", token)))
				.build();
		final HttpGet get = new HttpGet(b.toString());
		String json = null;
		// Any failure while sending the request or reading the body is rethrown unchecked. The
		// client is closed in finally either way, and an IOException from that close is ignored.
		try {
			//obtener respuesta
			final CloseableHttpResponse resp = client.execute(get);
			final HttpEntity entity = resp.getEntity();
			json = StringUtils.trimToEmpty(EntityUtils.toString(entity));
			EntityUtils.consumeQuietly(entity);
			resp.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try{client.close();}catch (IOException e){}
		}
		//validaciones
		final JSONObject jrespuesta = new JSONObject(json);
		if (jrespuesta.has("error")){
			final JSONObject jerror = jrespuesta.getJSONObject("error");
			throw new RuntimeException(jerror.getString("detalle"));
		}
		final JSONObject bmx = jrespuesta.getJSONObject("bmx");
		final JSONArray series = bmx.getJSONArray("series");
		final JSONObject json0 = series.getJSONObject(0);
		// A series without datos means the service has no values for the range yet.
		if (!json0.has("datos")){
			throw new RuntimeException("Banxico aún no cuenta con información disponible");
		}
		//a actualizar
		final JSONArray datos = json0.getJSONArray("datos");
		// One Calendar is reused to compute every new month's end date.
		final Calendar cal = DateUtils.getCalendar();
		int cant = 0;
		for (int d = 0; d < datos.length(); d++){
			final JSONObject jdato = datos.getJSONObject(d);
			final String sfecha = jdato.getString("fecha");
			// Months already stored get an UPDATE only when the downloaded value differs.
			if (dbMap.containsKey(sfecha)){
				final InpcDto idto = dbMap.get(sfecha);
				final BigDecimal ninpc = jdato.getBigDecimal("dato");
				if (Helper.isDiff(idto.getInpc(), ninpc)){
					executeUpdate(
							Query
							.update("inpc")
							.addValue("inpc", ninpc)
							.add(Restrictions.eq("id", idto.getId())));
					cant++;
				}
			} else {
				// The id comes from the fecha text: the year from position 6 on, followed by the
				// month digits at positions 3 and 4. A fecha such as 01/03/2020 gives 202003, the
				// same id that findByMonth(2020, 2) builds.
				final int ympid = Integer.parseInt(StringUtils.substring(sfecha, 6) + StringUtils.substring(sfecha, 3, 5));
				final Date fdesde = FormatUtils.parse(FormatUtils.SimpleDateFormat, sfecha);
				// hasta is desde plus one month minus one millisecond, so a desde of 1 March 00:00
				// gives 31 March 23:59:59.999.
				cal.setTime(fdesde);
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.MILLISECOND, -1);
				final Date fhasta = cal.getTime();
				executeUpdate(
						Query
						.insert("inpc")
						.addValue("id", ympid)
						.addValue("desde", fdesde)
						.addValue("hasta", fhasta)
						.addValue("inpc", jdato.getBigDecimal("dato")));
				cant++;
			}
		}
		return cant;
	}

	/**
	 * importFromBanxico calls this with null to require an empty table before a full download.
	 */
	@Override
	public int count(List<Filter> filters) {
		final Query q = Query.select("inpc as e")
				.setProjection(Projections.count("e.*"));
		applyFilters(q, filters);
		return queryInt(q);
	}

	/**
	 * pageSize and pageNumb are passed to the Query unchanged; importFromBanxico passes -1 for
	 * both.
	 */
	@Override
	public List<InpcDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumb) {
		final Query q = Query.select("inpc as e")
				.setProjection(
						Projections.createList()
								.add(Projections.property("e.id"))
								.add(Projections.property("e.desde"))
								.add(Projections.property("e.hasta"))
								.add(Projections.property("e.inpc")))
				.setPageSize(pageSize)
				.setPageNumber(pageNumb);
		applyFilters(q, filters);
		applyOrders(q, orders);
		return queryList(q, new InpcRowMapper());
	}

	/**
	 * Calls findPage with no order and 0 for page size and number, then hands the list to
	 * singleOrNull.
	 */
	public InpcDto findFirst(List<Filter> filters) {
		final List<InpcDto> result = findPage(filters, null, 0, 0);
		return singleOrNull(result);
	}

	/**
	 * Untyped entry point that delegates to findFirst.
	 */
	@Override
	public Object find(List filters) {
		return findFirst(filters);
	}

}
