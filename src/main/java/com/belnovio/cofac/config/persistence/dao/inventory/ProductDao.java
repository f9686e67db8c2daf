/*
 * Product persistence contract: saving, updating and deleting products and their images, reading
 * distinct catalog lists, and querying stock records, stock value, quantity and unit cost. The
 * default count, findPage and findOne methods pass their arguments straight to countProductos,
 * findProductos and findProducto, so callers using the generic names reach the same product
 * queries.
 */
package com.belnovio.cofac.config.persistence.dao.inventory;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * DAO para operaciones de productos.
 */
public interface ProductDao extends BaseDao<ProductoDto> {

    /**
     * Importa los precios de los productos.
     *
     * @param productos lista de productos a actualizar
     * @param datos     valores por producto
     */
    void importPrices(List<ProductoDto> productos, Map<String, Map<String, BigDecimal>> datos);

    int saveProduct(ProductoDto producto);

    int saveProductOptional(ProductoDto producto, boolean singleSave);

    void updateProduct(ProductoDto producto);

    int saveProductImage(int id, byte[] imagen, String namespace);

    void deleteProduct(int id);

    List<String> listUnidades();

    List<String> listSecciones();

    List<String> listFamilias();

    int countStockRecords(List<Filter> filtros);

    /**
     * Paging comes as rows then limit; both are ints, so swapping them still compiles and silently
     * returns a different page.
     */
    List<ExistenciaProductoDto> listStockRecords(List<Filter> filtros, List<Order> order, int rows, int limit);

    ExistenciaProductoDto findStockRecord(List<Filter> filtros);

    /**
     * The date is passed as a String here and in calculateStockQuantity, not as a Date.
     */
    BigDecimal calculateStockValue(int productoId, int tipoMovimiento, String fecha, JSONObject request);

    BigDecimal calculateStockQuantity(int productoId, int tipoMovimiento, String fecha, int almacenId);

    BigDecimal getUnitCost(int productoId, int almacenId);

    int countProductos(List<Filter> filters);

    List<ProductoDto> findProductos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    ProductoDto findProducto(List<Filter> filters);

    /**
     * The filter list is a raw List, so element types go unchecked by the compiler, and the result
     * is an untyped Object.
     */
    Object findProductoRaw(List filters);

    /**
     * Same filters as findPage, so the count matches that listing.
     */
    default int count(List<Filter> filters) {
        return countProductos(filters);
    }

    default List<ProductoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findProductos(filters, orders, pageSize, pageNumber);
    }

    default ProductoDto findOne(List<Filter> filters) {
        return findProducto(filters);
    }
}
