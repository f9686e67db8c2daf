/*
 * Imports point-of-sale tickets from an external database into the tenant's venta and
 * productoventa tables, and can undo an import. The source database is reached over JDBC, with
 * settings taken from the JSON config "__751__", keyed by branch id as text. importarVentas reads
 * all unimported ticket headers since a date, then their lines. It merges lines of the same
 * article and price, splits the single allowed VAT rate out of tax-inclusive prices, creates
 * missing products, inserts each new sale and flags each ticket IMPORTADO at the source.
 * importarVenta does the same for one ticket, cancelarImportacion reverses an import, and
 * probarConexion only tries to connect. Each method that touches the source turns auto-commit off,
 * commits once at the end, rolls back on any exception and closes the connection in finally.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.core.api.empresa.inventarios.ProductoDao;
import com.belnovio.cofac.core.api.empresa.ventas.VentaImportador;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.JdbcUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Tenant-side reads and writes go through the inherited queryInt and executeUpdate helpers with
 * the tenant key from getQueryContext(), while the source side uses plain JDBC statements.
 */
public class VentaImportService extends QueryDaoSupport implements VentaImportador {
    /**
     * Supplies the configuration, tax, product and sale DAOs used by every method here.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Batch import for one branch, where 0 stands for the main office and is stored as a null
     * sucursal_id. Returns the number of headers read, which includes tickets whose folio already
     * existed and were only flagged, or 0 when no header matches.
     */
    @Override
    public int importarVentas(int sucursalId, Date fecha) {
        // Only the date is validated; sucursalId is checked only by whether its text form is a key
        // of the connection config.
        Assert.notNull(fecha, "La fecha desde es inv\u00E1lida");
        // The config object maps each branch id, as a string, to the connection settings that
        // JdbcUtils.openConnection accepts.
        JSONObject jsonconfconexion = dataContext.configuracionDao().getJsonConfig("__751__");
        Assert.isTrue(jsonconfconexion.has(Integer.toString(sucursalId)), "No se ha definido la conexi\u00F3n a la sucursal o matriz con id: " + sucursalId);
        JSONObject jsonconexion = jsonconfconexion.getJSONObject(Integer.toString(sucursalId));
        List<ImpuestoDto> impuestos = dataContext.impuestoDao().findByTipo("Factura");
        // The per-line tax split assumes exactly one rate, so the import refuses to run unless the
        // only "Factura" tax has the unique name "IVA 16".
        Assert.isTrue(impuestos.size() == 1, "Para importaci\u00F3n de FRON REST solo se permite un impuesto");
        Assert.isTrue("IVA 16".equals(impuestos.get(0).getNombreUnico()), "Para importaci\u00F3n de front resto, solo se permite el IVA 16");
        ImpuestoDto impuestodto = impuestos.get(0);
        // With auto-commit off, none of the IMPORTADO updates take effect until the commit at the
        // end of the loop, so a failure leaves every ticket unflagged.
        Connection connection = JdbcUtils.openConnection(jsonconexion);
        JdbcUtils.setAutoCommit(connection, false);
        PreparedStatement statement;
        ResultSet resultset;
        try {
            // Headers must be on or after the date, have a positive TOTALNETO, have a series
            // matching the bracket pattern and have no IMPORTADO flag. They are ordered by series
            // and number, and that order is kept in vntalist.
            statement = connection
                    .prepareStatement("select SERIE as serie, NUMERO as numero, FECHA as fecha, HORAFIN as hora, TOTALNETO as total from TIQUETSCAB where FECHA >= ? and TOTALNETO > 0 and SERIE like '[T|F]%' and IMPORTADO IS NULL order by SERIE, NUMERO");
            statement.setTimestamp(1, new Timestamp(fecha.getTime()));
            resultset = statement.executeQuery();
            // ventas looks up a header by folio while totals accumulate, vntalist keeps the query
            // order for insertion, and seriefolio keeps the original series and number needed for
            // the flag update.
            Map<String, VentaDto> ventas = new HashMap<>();
            List<VentaDto> vntalist = new ArrayList<>();
            Map<String, Object[]> seriefolio = new HashMap<>();
            while (resultset.next()) {
                String serie = resultset.getString("serie");
                int numero = resultset.getInt("numero");
                // La fecha se toma de FECHA y la hora de HORAFIN
                String fecha2 = StringUtils.substring(resultset.getString("fecha"), 0, 11) + StringUtils.substring(resultset.getString("hora"), 11, 19);
                VentaDto venta = new VentaDto();
                // The folio, series and number joined by a dash, is the key shared by all maps
                // here and the value matched against venta.folio.
                venta.setFolio(serie + "-" + numero);
                venta.setFecha(FormatUtils.parse(FormatUtils.TimestampFormat, fecha2));
                // All totals start at zero and are built only from lines in the tax pass, so the
                // source TOTALNETO is used for filtering only.
                venta.setSubtotal(NumericUtils.ZERO);
                venta.setDescuento(NumericUtils.ZERO);
                venta.setImpuestos(NumericUtils.ZERO);
                venta.setTotal(NumericUtils.ZERO);
                ventas.put(venta.getFolio(), venta);
                vntalist.add(venta);
                seriefolio.put(venta.getFolio(), new Object[]{serie, numero});
            }
            JdbcUtils.close(resultset);
            JdbcUtils.close(statement);
            // Returning here skips the line query, and the finally block still closes the
            // connection.
            if (vntalist.size() == 0)
                return 0;
            // The join repeats the header filters so only lines of the selected tickets come back,
            // and lines with PRECIOIVA of zero or less are dropped. Ordering by series, number and
            // line number groups each ticket's lines together.
            statement = connection
                    .prepareStatement("select e.SERIE as serie, e.NUMERO as numero, a.CODARTICULO as articulo, a.DESCRIPCION as descripcion, a.UNIDADMEDIDA as unidad, e.UNIDADES as cantidad, e.PRECIOIVA as precioiva from TIQUETSLIN e left join TIQUETSCAB tc on tc.FO = e.FO and tc.SERIE = e.SERIE and tc.NUMERO = e.NUMERO and tc.N = e.N left join ARTICULOS a on a.CODARTICULO = e.CODARTICULO where tc.FECHA >= ? and e.SERIE like '[T|F]%' and tc.TOTALNETO > 0 and tc.IMPORTADO is NULL and e.PRECIOIVA > 0 order by e.SERIE, e.NUMERO, e.NUMLINEA");
            statement.setTimestamp(1, new Timestamp(fecha.getTime()));
            resultset = statement.executeQuery();
            Map<String, List<ProductoVentaDto>> detalles = new HashMap<>();
            while (resultset.next()) {
                String serie = resultset.getString("serie");
                int numero = resultset.getInt("numero");
                String folio = serie + "-" + numero;
                // A SQL NULL article code, for example when no ARTICULOS row matches, comes back
                // from getInt as 0.
                int articulo = resultset.getInt("articulo");
                BigDecimal cantidad = resultset.getBigDecimal("cantidad");
                BigDecimal precio = resultset.getBigDecimal("precioiva");
                // Each folio's line list is created the first time one of its lines appears.
                List<ProductoVentaDto> list = detalles.get(folio);
                if (list == null)
                    detalles.put(folio, list = new ArrayList<>());
                // Los renglones del mismo artículo con el mismo precio se acumulan en uno solo
                ProductoVentaDto productoVenta = null;
                // Linear search within the ticket for a line with the same article and price. For
                // example, article 5 at 10.00 with quantities 1 and 2 becomes one line of 3, while
                // article 5 at 12.00 stays a separate line.
                for (int i = 0; i < list.size(); i++)
                    if (list.get(i).getProductoId() == articulo && NumericUtils.eq(list.get(i).getPrecio(), precio)) {
                        productoVenta = list.get(i);
                        break;
                    }
                if (productoVenta == null) {
                    productoVenta = new ProductoVentaDto();
                    productoVenta.setProductoId(articulo);
                    // Every imported line gets the same fixed SAT product and unit codes, whatever
                    // the article.
                    productoVenta.setProductoCodigoSat("90101501");
                    productoVenta.setProductoUnidadSat("H87");
                    // The product code and internal code are both the article number as text,
                    // which is also the product id looked up later.
                    productoVenta.setProductoCodigo(Integer.toString(productoVenta.getProductoId()));
                    productoVenta.setProductoCodigoInterno(productoVenta.getProductoCodigo());
                    productoVenta.setProductoDescripcion(resultset.getString("descripcion"));
                    productoVenta.setProductoUnidad(StringUtils.trimToEmpty(resultset.getString("unidad")));
                    productoVenta.setCantidad(cantidad);
                    productoVenta.setPrecio(precio);
                    // Tax and amount stay null until the tax pass fills them in.
                    productoVenta.setImpuestos(null);
                    productoVenta.setImporte(null);
                    productoVenta.setDescuento(NumericUtils.ZERO);
                    list.add(productoVenta);
                } else
                    productoVenta.setCantidad(NumericUtils.bgAdd(productoVenta.getCantidad(), cantidad));
            }
            JdbcUtils.close(resultset);
            JdbcUtils.close(statement);
            // The keys are copied into a list before the map is rewritten. Lines whose merged
            // quantity is zero or below are removed: 2 and −2 of an article leave nothing, and a
            // ticket can end up with an empty list.
            for (String key : detalles.keySet().stream().collect(Collectors.toList()))
                detalles.put(key, detalles.get(key).stream().filter(p -> NumericUtils.gtZero(p.getCantidad())).collect(Collectors.toList()));
            // Gross-to-net factor: with porcentaje 16, this is 16 / 100 + 1 = 1.16.
            BigDecimal impuesto = NumericUtils.bgAdd(NumericUtils.bgDivide(impuestodto.getPorcentaje(), NumericUtils.ONE_HUNDRED), NumericUtils.ONE);
            // Only folios that had lines get totals, so a header without lines keeps all its
            // totals at zero.
            for (String folio : detalles.keySet()) {
                VentaDto venta = ventas.get(folio);
                for (ProductoVentaDto producto : detalles.get(folio)) {
                    BigDecimal precio = producto.getPrecio();
                    // Worked example with quantity 3 and price 11.60: total = 34.80, precionoimp =
                    // 11.60 / 1.16 = 10.00, importe = 30.00 and tax = 4.80. Because the tax is
                    // taken as total minus importe, importe plus tax always equals the rounded
                    // total exactly.
                    BigDecimal total = CurrencyUtils.round(NumericUtils.bgMuliply(producto.getCantidad(), precio));
                    BigDecimal precionoimp = CurrencyUtils.round(NumericUtils.bgDivide(precio, impuesto));
                    BigDecimal importe = CurrencyUtils.round(NumericUtils.bgMuliply(producto.getCantidad(), precionoimp));
                    BigDecimal impuestoimporte = NumericUtils.bgDel(total, importe);
                    // The base comes from CurrencyUtils.calcularImpuesto, which is passed a label
                    // made of "1-" and the folio, while the sale-level call below uses "2-".
                    BigDecimal base = CurrencyUtils.calcularImpuesto(impuestoimporte, impuestodto.getPorcentaje(), importe, "1-" + folio);
                    // The line tax JSON has one entry keyed by the tax's unique name, holding
                    // base, siglas, position, percentage, type, local flag and tax amount under
                    // short keys.
                    JSONObject impuestosjson1 = new JSONObject();
                    impuestosjson1.put("b", base);
                    impuestosjson1.put("s", impuestodto.getSiglas());
                    impuestosjson1.put("pos", impuestodto.getPosicion());
                    impuestosjson1.put("por", impuestodto.getPorcentaje());
                    impuestosjson1.put("t", impuestodto.getTipo());
                    impuestosjson1.put("l", impuestodto.isLocal());
                    impuestosjson1.put("v", impuestoimporte);
                    JSONObject impuestosjson = new JSONObject();
                    impuestosjson.put(impuestodto.getNombreUnico(), impuestosjson1);
                    // The stored price becomes the net unit price, while total keeps the
                    // tax-inclusive amount.
                    producto.setPrecio(precionoimp);
                    producto.setImporte(importe);
                    producto.setDescuento(NumericUtils.ZERO);
                    producto.setImpuestos(impuestoimporte);
                    producto.setTotal(total);
                    producto.setImpuestosJson(impuestosjson.toString());
                    // The sale's subtotal, tax and total are sums of the rounded line values, not
                    // values recalculated from the header.
                    venta.setSubtotal(NumericUtils.bgAdd(venta.getSubtotal(), importe));
                    venta.setImpuestos(NumericUtils.bgAdd(venta.getImpuestos(), impuestoimporte));
                    venta.setTotal(NumericUtils.bgAdd(venta.getTotal(), total));
                }
            }
            // This cache is shared across all tickets in the run, so each article id is looked up
            // or created at most once.
            Map<Integer, ProductoDto> productosinv = new HashMap<>();
            ProductoDao productodao = dataContext.productoDao();
            // A single update statement is prepared and reused for every ticket, then closed after
            // the loop.
            PreparedStatement statementmarca = connection
                    .prepareStatement("update TIQUETSCAB set IMPORTADO = ? where SERIE = ? and NUMERO = ?");
            for (VentaDto venta : vntalist) {
                // Counts existing sales with this folio in the same branch, where branch 0 matches
                // a null sucursal_id, so running the import again does not duplicate sales.
                int count = queryInt(Query.select(getQueryContext().getTenantKey(), "venta as e").setProjection(Projections.count("e.*")).add(
                        sucursalId == 0 ? Restrictions.isNull("e.sucursal_id") : Restrictions.eq("e.sucursal_id", sucursalId)).add(Restrictions.eq("e.folio", venta.getFolio())));
                // Only folios not already present are inserted, but both cases reach the IMPORTADO
                // flag below.
                if (count == 0) {
                    // A ticket with no remaining lines still gets a sale row with zero totals and
                    // a product count of 0.
                    List<ProductoVentaDto> detalleslist = detalles.getOrDefault(venta.getFolio(), new ArrayList<>());
                    JSONObject impuestosjson1 = new JSONObject();
                    // Sale-level tax JSON in the same shape as the line JSON, built from the
                    // accumulated subtotal and tax.
                    impuestosjson1.put("b", CurrencyUtils.calcularImpuesto(venta.getImpuestos(), impuestodto.getPorcentaje(), venta.getSubtotal(), "2-" + venta.getFolio()));
                    impuestosjson1.put("s", impuestodto.getSiglas());
                    impuestosjson1.put("pos", impuestodto.getPosicion());
                    impuestosjson1.put("por", impuestodto.getPorcentaje());
                    impuestosjson1.put("t", impuestodto.getTipo());
                    impuestosjson1.put("l", impuestodto.isLocal());
                    impuestosjson1.put("v", venta.getImpuestos());
                    JSONObject impuestosjson = new JSONObject();
                    impuestosjson.put(impuestodto.getNombreUnico(), impuestosjson1);
                    venta.setImpuestosJson(impuestosjson.toString());
                    for (ProductoVentaDto detalle : detalleslist) {
                        if (productosinv.containsKey(detalle.getProductoId()))
                            continue;
                        // Products are matched by id equal to the article number. When none
                        // exists, one is created from the line's data with fixed defaults and
                        // saved before any sale line refers to it.
                        ProductoDto producto = productodao.findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", detalle.getProductoId())}));
                        if (producto == null) {
                            producto = new ProductoDto();
                            producto.setId(detalle.getProductoId());
                            producto.setCodigoSat(detalle.getProductoCodigoSat());
                            producto.setUnidadSat(detalle.getProductoUnidadSat());
                            producto.setCodigo(detalle.getProductoCodigo());
                            producto.setCodigoInterno(detalle.getProductoCodigoInterno());
                            producto.setUnidad(detalle.getProductoUnidad());
                            producto.setDescripcion(detalle.getProductoDescripcion());
                            producto.setTipo("Producto");
                            producto.setSeccion(StringUtils.EMPTY);
                            producto.setFamilia(StringUtils.EMPTY);
                            producto.setMinimo(NumericUtils.ZERO);
                            producto.setMaximo(NumericUtils.ZERO);
                            producto.setNoSeVende(false);
                            producto.setInventario(true);
                            producto.setPerecedero(false);
                            producto.setCostoVenta(NumericUtils.ZERO);
                            producto.setDeshabilitado(false);
                            producto.setIncluyeImpuestos(false);
                            producto.setMetodoInventario("PEPS");
                            producto.setPareto(null);
                            producto.setExtra(null);
                            productodao.save(producto, true);
                        }
                        // Existing and newly created products are both cached.
                        productosinv.put(producto.getId(), producto);
                    }
                    // The sale id is drawn from cofac_sequence before the insert, so the lines can
                    // reference it.
                    int ventaId = queryInt(Query.fromSequence(getQueryContext().getTenantKey(), "cofac_sequence"));
                    // The cajero value "Importación" is what cancelarImportacion requires. The
                    // payment equals the total with no change, and productos holds the number of
                    // merged lines.
                    executeUpdate(Query.insert(getQueryContext().getTenantKey(), "venta").addValue("id", ventaId).addValue("tipo", "Venta").addValue("fecha",
                            venta.getFecha()).addValue("ventacaja_id", null).addValue("terminal_id", null).addValue("sucursal_id",
                            sucursalId == 0 ? null : sucursalId).addValue("folio", venta.getFolio()).addValue("folioi", 0).addValue("remision",
                            Boolean.FALSE).addValue("cajero", "Importaci\u00F3n").addValue("subtotal", venta.getSubtotal()).addValue("descuento",
                            NumericUtils.ZERO).addValue("impuestos", venta.getImpuestos()).addValue("total", venta.getTotal()).addValue("pago",
                            venta.getTotal()).addValue("cambio", NumericUtils.ZERO).addValue("moneda", "MXN").addValue("montousd",
                            NumericUtils.ZERO).addValue("metodopago",
                            CatalogConstants.METODO_PAGO.getDescription()).addValue("documento", null).addValue("documentodos",
                            null).addValue("documentotres", null).addValue("cliente_id", null).addValue("ingreso_id",
                            null).addValue("status", "Vigente").addValue("productos", detalleslist.size()).addValue("mpdetalle",
                            null).addValue("impuestosjson", venta.getImpuestosJson()).addValue("devuelta_id", null).addValue("convertida_id",
                            null).addValue("observaciones", null).addValue("impresiones", 0).addValue("statusbanco", null).addValue("tipodocumento",
                            null));
                    // Each line takes its own sequence id and points to the sale through venta_id.
                    for (ProductoVentaDto detalle : detalleslist) {
                        int id = queryInt(Query.fromSequence(getQueryContext().getTenantKey(), "cofac_sequence"));
                        executeUpdate(Query.insert(getQueryContext().getTenantKey(), "productoventa").addValue("id", id).addValue("venta_id", ventaId).addValue(
                                "producto_id", detalle.getProductoId()).addValue("cantidad", detalle.getCantidad()).addValue("precio",
                                detalle.getPrecio()).addValue("importe", detalle.getImporte()).addValue("descuento", NumericUtils.ZERO).addValue(
                                "impuestos", detalle.getImpuestos()).addValue("total", detalle.getTotal()).addValue("impuestosjson",
                                detalle.getImpuestosJson()).addValue("movimiento_id", null));
                    }
                }
                // El ticket se marca como importado en el origen aunque la venta ya existiera
                Object[] seriefolio2 = seriefolio.get(venta.getFolio());
                statementmarca.setBoolean(1, Boolean.TRUE);
                statementmarca.setString(2, (String) seriefolio2[0]);
                statementmarca.setInt(3, (Integer) seriefolio2[1]);
                statementmarca.executeUpdate();
            }
            // The source is committed only after every ticket was processed, so the IMPORTADO
            // flags land together.
            JdbcUtils.close(statementmarca);
            JdbcUtils.commit(connection);
            return vntalist.size();
        } catch (Exception ex) {
            ex.printStackTrace();
            JdbcUtils.rollback(connection);
            throw new RuntimeException(ex);
        } finally {
            // This runs on every path, including the early return when no headers match.
            JdbcUtils.close(connection);
        }
    }

    /**
     * Imports one ticket and returns its sale. If a sale with this folio already exists in the
     * branch, that sale is returned without opening the source connection.
     */
    @Override
    public VentaDto importarVenta(int sucursalId, String serie, int numero) {
        Assert.hasText(serie, "La serie es inv\u00E1lida");
        // The series must start with T or F, matching the kinds of ticket the batch import reads.
        Assert.isTrue((serie.startsWith("T") || serie.startsWith("F")), "La serie debe comenzar con T o F");
        Assert.isTrue(numero > 0, "El numero es inv\u00E1lido");
        String folio = serie + "-" + Integer.toString(numero);
        // The lookup has the same shape as the batch duplicate check: folio plus branch, with a
        // null sucursal_id for branch 0.
        List<Filter<?>> filters = FilterBuilder.filterEq("e.folio", folio);
        filters.add(sucursalId == 0 ? FilterFactory.isNul("e.sucursal_id") : FilterFactory.eq("e.sucursal_id", sucursalId));
        VentaDto venta = dataContext.ventaDao().findOne(filters);
        if (venta != null)
            return venta;
        JSONObject jsonconfconexion = dataContext.configuracionDao().getJsonConfig("__751__");
        Assert.isTrue(jsonconfconexion.has(Integer.toString(sucursalId)), "No se ha definido la conexi\u00F3n a la sucursal o matriz con id: " + sucursalId);
        JSONObject jsonconexion = jsonconfconexion.getJSONObject(Integer.toString(sucursalId));
        List<ImpuestoDto> impuestos = dataContext.impuestoDao().findByTipo("Factura");
        // Same single-tax requirement as the batch import, because the tax split below relies on
        // it.
        Assert.isTrue(impuestos.size() == 1, "Para importaci\u00F3n de front rest solo se permite un impuesto");
        Assert.isTrue("IVA 16".equals(impuestos.get(0).getNombreUnico()), "Para importaci\u00F3n de front resto, solo se permite el IVA 16");
        ImpuestoDto impuestodto = impuestos.get(0);
        Connection connection = JdbcUtils.openConnection(jsonconexion);
        JdbcUtils.setAutoCommit(connection, false);
        try {
            PreparedStatement statement = connection
                    .prepareStatement("select FECHA as fecha, HORAFIN as hora, TOTALNETO as total from TIQUETSCAB where SERIE = ? and NUMERO = ? and IMPORTADO IS NULL");
            statement.setString(1, serie);
            statement.setInt(2, numero);
            ResultSet resultset = statement.executeQuery();
            // The exception message says the ticket does not exist or was cancelled, and it also
            // covers a ticket that is already flagged.
            if (!resultset.next())
                throw new RuntimeException("No existe la venta con el ticket proporcionado o ya fue cancelado");
            String fecha = StringUtils.substring(resultset.getString("fecha"), 0, 11) + StringUtils.substring(resultset.getString("hora"), 11, 19);
            BigDecimal total = resultset.getBigDecimal("total");
            // Tickets with a zero or negative net total are refused outright here, whereas the
            // batch query just leaves them out.
            if (NumericUtils.lteZero(total))
                throw new RuntimeException("La venta tiene un total neto de cero o negativo, no se puede importar");
            venta = new VentaDto();
            venta.setFolio(folio);
            venta.setFecha(FormatUtils.parse(FormatUtils.TimestampFormat, fecha));
            venta.setSubtotal(NumericUtils.ZERO);
            venta.setDescuento(NumericUtils.ZERO);
            venta.setImpuestos(NumericUtils.ZERO);
            venta.setTotal(NumericUtils.ZERO);
            JdbcUtils.close(resultset);
            JdbcUtils.close(statement);
            // Lines are read by series and number only, without rechecking the header, and lines
            // with a price of zero or less are dropped.
            statement = connection
                    .prepareStatement("select a.CODARTICULO as articulo, a.DESCRIPCION as descripcion, a.UNIDADMEDIDA as unidad, e.UNIDADES as cantidad, e.PRECIOIVA as precioiva from TIQUETSLIN e left join ARTICULOS a on a.CODARTICULO = e.CODARTICULO where e.SERIE = ? and e.NUMERO = ? and e.PRECIOIVA > 0 order by e.NUMLINEA");
            statement.setString(1, serie);
            statement.setInt(2, numero);
            resultset = statement.executeQuery();
            List<ProductoVentaDto> detalles = new ArrayList<>();
            while (resultset.next()) {
                int articulo = resultset.getInt("articulo");
                BigDecimal cantidad = resultset.getBigDecimal("cantidad");
                BigDecimal precio = resultset.getBigDecimal("precioiva");
                ProductoVentaDto productoVenta = null;
                // Same merge as the batch import: lines with an equal article and equal price are
                // summed into one line.
                for (int i = 0; i < detalles.size(); i++)
                    if (detalles.get(i).getProductoId() == articulo && NumericUtils.eq(detalles.get(i).getPrecio(), precio)) {
                        productoVenta = detalles.get(i);
                        break;
                    }
                if (productoVenta == null) {
                    productoVenta = new ProductoVentaDto();
                    productoVenta.setProductoId(articulo);
                    productoVenta.setProductoCodigoSat("90101501");
                    productoVenta.setProductoUnidadSat("H87");
                    productoVenta.setProductoCodigo(Integer.toString(productoVenta.getProductoId()));
                    productoVenta.setProductoCodigoInterno(productoVenta.getProductoCodigo());
                    productoVenta.setProductoDescripcion(resultset.getString("descripcion"));
                    productoVenta.setProductoUnidad(StringUtils.trimToEmpty(resultset.getString("unidad")));
                    productoVenta.setCantidad(cantidad);
                    productoVenta.setPrecio(precio);
                    productoVenta.setImpuestos(null);
                    productoVenta.setImporte(null);
                    productoVenta.setDescuento(NumericUtils.ZERO);
                    detalles.add(productoVenta);
                } else
                    productoVenta.setCantidad(NumericUtils.bgAdd(productoVenta.getCantidad(), cantidad));
            }
            JdbcUtils.close(resultset);
            JdbcUtils.close(statement);
            // Merged lines with a quantity of zero or below are removed. Unlike the batch import,
            // a ticket left with no lines makes the import fail instead of being inserted empty.
            detalles = detalles.stream().filter(p -> NumericUtils.gtZero(p.getCantidad())).collect(Collectors.toList());
            Assert.notEmpty(detalles, "La venta no tiene detalles");
            // Same 1.16 factor and the same per-line arithmetic as the batch import, for example 3
            // × 11.60 gives 30.00 net plus 4.80 tax.
            BigDecimal impuesto = NumericUtils.bgAdd(NumericUtils.bgDivide(impuestodto.getPorcentaje(), NumericUtils.ONE_HUNDRED), NumericUtils.ONE);
            for (ProductoVentaDto producto : detalles) {
                BigDecimal precio = producto.getPrecio();
                BigDecimal total2 = CurrencyUtils.round(NumericUtils.bgMuliply(producto.getCantidad(), precio));
                BigDecimal precionoimp = CurrencyUtils.round(NumericUtils.bgDivide(precio, impuesto));
                BigDecimal importe = CurrencyUtils.round(NumericUtils.bgMuliply(producto.getCantidad(), precionoimp));
                BigDecimal impuestoimporte = NumericUtils.bgDel(total2, importe);
                BigDecimal base = CurrencyUtils.calcularImpuesto(impuestoimporte, impuestodto.getPorcentaje(), importe, "1-" + folio);
                JSONObject impuestosjson1 = new JSONObject();
                impuestosjson1.put("b", base);
                impuestosjson1.put("s", impuestodto.getSiglas());
                impuestosjson1.put("pos", impuestodto.getPosicion());
                impuestosjson1.put("por", impuestodto.getPorcentaje());
                impuestosjson1.put("t", impuestodto.getTipo());
                impuestosjson1.put("l", impuestodto.isLocal());
                impuestosjson1.put("v", impuestoimporte);
                JSONObject impuestosjson = new JSONObject();
                impuestosjson.put(impuestodto.getNombreUnico(), impuestosjson1);
                producto.setPrecio(precionoimp);
                producto.setImporte(importe);
                producto.setDescuento(NumericUtils.ZERO);
                producto.setImpuestos(impuestoimporte);
                producto.setTotal(total2);
                producto.setImpuestosJson(impuestosjson.toString());
                venta.setSubtotal(NumericUtils.bgAdd(venta.getSubtotal(), importe));
                venta.setImpuestos(NumericUtils.bgAdd(venta.getImpuestos(), impuestoimporte));
                venta.setTotal(NumericUtils.bgAdd(venta.getTotal(), total2));
            }
            // The sale-level tax JSON is built once from the accumulated subtotal and tax.
            JSONObject impuestosjson1 = new JSONObject();
            impuestosjson1.put("b", CurrencyUtils.calcularImpuesto(venta.getImpuestos(), impuestodto.getPorcentaje(), venta.getSubtotal(), "2-" + folio));
            impuestosjson1.put("s", impuestodto.getSiglas());
            impuestosjson1.put("pos", impuestodto.getPosicion());
            impuestosjson1.put("por", impuestodto.getPorcentaje());
            impuestosjson1.put("t", impuestodto.getTipo());
            impuestosjson1.put("l", impuestodto.isLocal());
            impuestosjson1.put("v", venta.getImpuestos());
            JSONObject impuestosjson = new JSONObject();
            impuestosjson.put(impuestodto.getNombreUnico(), impuestosjson1);
            venta.setImpuestosJson(impuestosjson.toString());
            // Caches products within this ticket, so repeated article ids skip the lookup.
            Map<Integer, ProductoDto> productosinv = new HashMap<>();
            ProductoDao productodao = dataContext.productoDao();
            for (ProductoVentaDto detalle : detalles) {
                if (productosinv.containsKey(detalle.getProductoId()))
                    continue;
                ProductoDto producto = productodao.findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", detalle.getProductoId())}));
                if (producto == null) {
                    producto = new ProductoDto();
                    producto.setId(detalle.getProductoId());
                    producto.setCodigoSat(detalle.getProductoCodigoSat());
                    producto.setUnidadSat(detalle.getProductoUnidadSat());
                    producto.setCodigo(detalle.getProductoCodigo());
                    producto.setCodigoInterno(detalle.getProductoCodigoInterno());
                    producto.setUnidad(detalle.getProductoUnidad());
                    producto.setDescripcion(detalle.getProductoDescripcion());
                    producto.setTipo("Producto");
                    producto.setSeccion(StringUtils.EMPTY);
                    producto.setFamilia(StringUtils.EMPTY);
                    producto.setMinimo(NumericUtils.ZERO);
                    producto.setMaximo(NumericUtils.ZERO);
                    producto.setNoSeVende(false);
                    producto.setInventario(true);
                    producto.setPerecedero(false);
                    producto.setCostoVenta(NumericUtils.ZERO);
                    producto.setDeshabilitado(false);
                    producto.setIncluyeImpuestos(false);
                    producto.setMetodoInventario("PEPS");
                    producto.setPareto(null);
                    producto.setExtra(null);
                    productodao.save(producto, true);
                }
                productosinv.put(producto.getId(), producto);
            }
            // The id is taken from the sequence before the insert so the lines and the final
            // read-back can use it.
            int ventaId = queryInt(Query.fromSequence(getQueryContext().getTenantKey(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getTenantKey(), "venta").addValue("id", ventaId).addValue("tipo", "Venta").addValue("fecha",
                    venta.getFecha()).addValue("ventacaja_id", null).addValue("terminal_id", null).addValue("sucursal_id",
                    sucursalId == 0 ? null : sucursalId).addValue("folio", venta.getFolio()).addValue("folioi", 0).addValue("remision",
                    Boolean.FALSE).addValue("cajero", "Importaci\u00F3n").addValue("subtotal", venta.getSubtotal()).addValue("descuento",
                    NumericUtils.ZERO).addValue("impuestos", venta.getImpuestos()).addValue("total", venta.getTotal()).addValue("pago",
                    venta.getTotal()).addValue("cambio", NumericUtils.ZERO).addValue("moneda", "MXN").addValue("montousd",
                    NumericUtils.ZERO).addValue("metodopago", CatalogConstants.METODO_PAGO.getDescription()).addValue(
                    "documento", null).addValue("documentodos", null).addValue("documentotres", null).addValue("cliente_id", null).addValue("ingreso_id",
                    null).addValue("status", "Vigente").addValue("productos", detalles.size()).addValue("mpdetalle", null).addValue("impuestosjson",
                    venta.getImpuestosJson()).addValue("devuelta_id", null).addValue("convertida_id", null).addValue("observaciones", null).addValue(
                    "impresiones", 0).addValue("statusbanco", null).addValue("tipodocumento", null));
            for (ProductoVentaDto detalle : detalles) {
                int id = queryInt(Query.fromSequence(getQueryContext().getTenantKey(), "cofac_sequence"));
                executeUpdate(Query.insert(getQueryContext().getTenantKey(), "productoventa").addValue("id", id).addValue("venta_id", ventaId).addValue("producto_id",
                        detalle.getProductoId()).addValue("cantidad", detalle.getCantidad()).addValue("precio", detalle.getPrecio()).addValue("importe",
                        detalle.getImporte()).addValue("descuento", NumericUtils.ZERO).addValue("impuestos", detalle.getImpuestos()).addValue("total",
                        detalle.getTotal()).addValue("impuestosjson", detalle.getImpuestosJson()).addValue("movimiento_id", null));
            }
            // The flag is set only after the sale and its lines are inserted, and it takes effect
            // at the commit below.
            statement = connection
                    .prepareStatement("update TIQUETSCAB set IMPORTADO = ? where SERIE = ? and NUMERO = ?");
            statement.setBoolean(1, Boolean.TRUE);
            statement.setString(2, serie);
            statement.setInt(3, numero);
            statement.executeUpdate();
            JdbcUtils.close(statement);
            JdbcUtils.commit(connection);
            // The sale is read back by its new id, so the caller receives what the DAO returns for
            // the stored row.
            return dataContext.ventaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", ventaId)}));
        } catch (Exception ex) {
            ex.printStackTrace();
            JdbcUtils.rollback(connection);
            throw new RuntimeException(ex);
        } finally {
            JdbcUtils.close(connection);
        }
    }

    /**
     * Reverses an import: deletes the sale's lines and the sale, then clears IMPORTADO at the
     * source so the same ticket passes the IS NULL filters again.
     */
    @Override
    public void cancelarImportacion(int id) {
        Assert.isTrue(id > 0, "El id de la venta es inv\u00E1lido");
        // The sale must exist; every later step reads from it.
        VentaDto venta = dataContext.ventaDao().findOne(FilterBuilder.filterById(id));
        // Only sales whose cajero is "Importación", the value both import methods write, can be
        // cancelled.
        Assert.isTrue("Importaci\u00F3n".equals(venta.getCajero()), "La venta no es importada");
        // The sale must not be linked to an ingreso, meaning its ingreso id must be 0.
        Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fu\u00E9 facturada");
        // This method also requires config "__750__", trimmed, to equal "FronRest", a check the
        // import methods do not make.
        Assert.isTrue("FronRest".equals(StringUtils.trimToNull(dataContext.configuracionDao().getConfig("__750__"))),
                "La importaci\u00F3n de ventas no est\u00E1 habilitada para Front Rest");
        // The sale's own branch id picks the source connection settings from "__751__".
        int sucursal_id = venta.getSucursalId();
        JSONObject jsonconfconexion = dataContext.configuracionDao().getJsonConfig("__751__");
        String key = Integer.toString(sucursal_id);
        Assert.isTrue(jsonconfconexion.has(key), "No se ha definido la conexi\u00F3n a la sucursal o matriz con id: " + key);
        JSONObject jsonconexion = jsonconfconexion.getJSONObject(key);
        Connection connection = JdbcUtils.openConnection(jsonconexion);
        JdbcUtils.setAutoCommit(connection, false);
        try {
            // El folio tiene la forma SERIE-NUMERO
            String serie = StringUtils.substringBeforeLast(venta.getFolio(), "-");
            int numero = Integer.parseInt(StringUtils.substringAfterLast(venta.getFolio(), "-"));
            // The lines are deleted before the sale because they reference it through venta_id.
            executeUpdate(Query.delete(getQueryContext().getTenantKey(), "productoventa as e").add(
                    Restrictions.eq("e.venta_id", venta.getId())));
            executeUpdate(Query.delete(getQueryContext().getTenantKey(), "venta as e").add(
                    Restrictions.eq("e.id", venta.getId())));
            // Setting IMPORTADO back to NULL makes the ticket visible to both import queries
            // again.
            PreparedStatement statement = connection
                    .prepareStatement("update TIQUETSCAB set IMPORTADO = NULL where SERIE = ? and NUMERO = ?");
            statement.setString(1, serie);
            statement.setInt(2, numero);
            statement.executeUpdate();
            JdbcUtils.commit(connection);
        } catch (Exception ex) {
            ex.printStackTrace();
            JdbcUtils.rollback(connection);
            throw new RuntimeException(ex);
        } finally {
            JdbcUtils.close(connection);
        }
    }

    /**
     * Checks the connection parameters by opening and closing a connection. A connection error is
     * reported as the returned exception message, while the argument checks run outside the try
     * and throw IllegalArgumentException.
     */
    @Override
    public String probarConexion(String servidor, String instancia, int puerto, String base, String usuario,
                                 String clave) {
        Assert.hasText(servidor, "El servidor es requerido");
        Assert.hasText(instancia, "La instancia es requerida");
        Assert.isTrue(puerto > 0, "El puerto es requerido");
        Assert.hasText(base, "La base es requerida");
        Assert.hasText(usuario, "El usuario es requerido");
        Assert.hasText(clave, "La clave es requerida");
        try {
            // On success the result is whatever String JdbcUtils.close returns for the closed
            // connection.
            return JdbcUtils.close(JdbcUtils.openConnection(servidor, instancia, puerto, base, usuario, clave));
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

}
