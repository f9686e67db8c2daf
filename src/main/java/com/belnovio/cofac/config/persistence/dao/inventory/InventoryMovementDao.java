package com.belnovio.cofac.config.persistence.dao.inventory;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualConsumoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Contrato de acceso a datos para operaciones de movimientos de inventario.
 */
public interface InventoryMovementDao extends BaseDao<ProductoMovimientoDto> {

    /**
     * Registra una lista de movimientos de inventario.
     *
     * @param movimientos movimientos a registrar
     */
    void registerMovements(List<ProductoMovimientoDto> movimientos);

    /**
     * Registra movimientos asociados a un periodo específico.
     *
     * @param periodoId     identificador del periodo
     * @param movimientos   movimientos a registrar
     */
    void registerMovementsFor(int periodoId, List<ProductoMovimientoDto> movimientos);

    /**
     * Elimina un movimiento.
     *
     * @param movimientoId identificador del movimiento
     */
    void deleteMovement(int movimientoId);

    /**
     * Guarda un movimiento registrando si debe impactar inventario.
     *
     * @param movimiento movimiento a guardar
     * @param afecta     indica si afecta inventario
     * @return identificador del movimiento almacenado
     */
    int saveMovement(ProductoMovimientoDto movimiento, boolean afecta);

    /**
     * Actualiza un movimiento indicando si debe afectar inventario.
     *
     * @param movimiento movimiento a actualizar
     * @param afecta     indica si afecta inventario
     * @return identificador modificado
     */
    int updateMovement(ProductoMovimientoDto movimiento, boolean afecta);

    /**
     * Ajusta existencias para un producto.
     *
     * @param productoId            identificador del producto
     * @param desde                 fecha de inicio
     * @param tipoMovimiento        tipo de movimiento
     * @param costo                 costo a considerar en el ajuste
     * @param cantidad              cantidad a considerar en el ajuste
     */
    void adjustStock(int productoId, Date desde, int tipoMovimiento, BigDecimal costo, BigDecimal cantidad);

    /**
     * Aplica un movimiento de inventario y devuelve información del periodo y estatus resultante.
     *
     * @param movimiento      movimiento a aplicar
     * @param json            datos JSON asociados al movimiento
     * @param afecta          indica si impacta en existencias
     * @param recalcularPeriodo indica si se debe recalcular el periodo afectado
     * @return arreglo con los datos del periodo y status del movimiento
     */
    int[] applyMovement(ProductoMovimientoDto movimiento, JSONObject json, boolean afecta, boolean recalcularPeriodo);

    /**
     * Ajusta el costo de un producto.
     *
     * @param productoId identificador del producto
     * @param costo      nuevo costo
     * @param cantidad   cantidad
     */
    void adjustCost(int productoId, BigDecimal costo, BigDecimal cantidad);

    /**
     * Cancela una entrada generada por una venta en caja que sigue abierta.
     *
     * @param entradaId   identificador del movimiento de entrada
     * @param ventaCajaId identificador de la venta en caja
     */
    void cancelCashSaleEntry(int entradaId, int ventaCajaId);

    /**
     * Cancela un movimiento de inventario.
     *
     * @param movimientoId identificador del movimiento a cancelar
     */
    void cancelMovement(int movimientoId);

    /**
     * Elimina un movimiento de salida con su detalle, o un movimiento virtual con sus movimientos.
     *
     * @param movimientoSalidaId  identificador del movimiento de salida
     * @param movimientoVirtualId identificador del movimiento virtual
     * @return true; si no puede eliminar lanza una excepción
     */
    boolean deleteOutgoingMovement(int movimientoSalidaId, int movimientoVirtualId);

    /**
     * Calcula el saldo para un producto.
     *
     * @param productoId identificador del producto
     * @param cantidad   cantidad de referencia
     * @return saldo calculado
     */
    BigDecimal calculateBalance(int productoId, BigDecimal cantidad);

    /**
     * Recalcula los saldos de inventario para un producto.
     *
     * @param productoId identificador del producto
     */
    void recalculateStock(int productoId);

    /**
     * Ajusta las existencias de un producto en un periodo.
     *
     * @param productoId      identificador del producto
     * @param desde           fecha de inicio
     * @param periodoId       identificador del periodo
     * @param tipoMovimiento  tipo de movimiento
     * @param costo           costo a considerar en el ajuste
     * @param cantidad        cantidad a considerar en el ajuste
     */
    void adjustStockByPeriod(int productoId, Date desde, int periodoId, int tipoMovimiento, BigDecimal costo, BigDecimal cantidad);

    /**
     * Elimina el detalle de salida del producto, fecha, entrada y salida indicados.
     *
     * @param productoId identificador del producto
     * @param fecha      fecha del detalle
     * @param entradaId  identificador del movimiento de entrada
     * @param salidaId   identificador del movimiento de salida
     */
    void deleteOutgoingBreakdown(int productoId, Date fecha, int entradaId, int salidaId);

    /**
     * Purga los movimientos dentro de un rango de fechas.
     *
     * @param desde fecha inicial
     * @param hasta fecha final
     */
    void purgeMovementsBetween(LocalDateTime desde, LocalDateTime hasta);

    /**
     * Obtiene los movimientos correspondientes a una fecha.
     *
     * @param fechaCaptura fecha de captura
     * @return lista de movimientos
     */
    List<ProductoMovimientoDto> listExpiring(Date fechaCaptura);

    /**
     * Cuenta los movimientos que cumplen los filtros.
     *
     * @param filtros filtros opcionales
     * @return total de registros que coinciden
     */
    int countVirtualMovements(List<Filter> filtros);

    /**
     * Lists virtual movements that match the filters, sorted by the given orders. The paging pair
     * comes as limite first, then inicio, so swapping them changes the page returned without any
     * error. countVirtualMovements takes the same filter list, so the same filters can be passed there to
     * get a total for the listing.
     */
    List<ProductoMovimientoVirtualDto> listVirtualMovements(List<Filter> filtros, List<Order> ordenamiento, int limite, int inicio);

    /**
     * Returns one virtual movement chosen only by the filter list. It takes no ordering or paging
     * arguments, so the filters by themselves must narrow the result to a single record.
     */
    ProductoMovimientoVirtualDto findVirtualMovement(List<Filter> filtros);

    /**
     * Lists virtual consumption records. It takes the filters, the ordering and the limite/inicio
     * pair in the same order as listVirtualMovements.
     */
    List<ProductoMovimientoVirtualConsumoDto> listVirtualConsumption(List<Filter> filtros, List<Order> ordenamiento, int limite, int inicio);

    /**
     * Lists outgoing movements. It takes the same filter and ordering arguments as the other
     * listing methods, and the paging pair also comes as limite first, then inicio.
     */
    List<ProductoMovimientoSalidaDto> listOutgoingMovements(List<Filter> filtros, List<Order> ordenamiento, int limite, int inicio);

    int countAllMovements(List<Filter> filters);

    List<ProductoMovimientoDto> listAllMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    default int count(List<Filter> filters) {
        return countAllMovements(filters);
    }

    default List<ProductoMovimientoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listAllMovements(filters, orders, pageSize, pageNumber);
    }
}
