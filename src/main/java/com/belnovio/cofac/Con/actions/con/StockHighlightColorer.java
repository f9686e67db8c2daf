package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Colors the product table cells: highlights the background of one column and paints the
 * text red in the stock column when the stock is zero, or in the quantity column when the
 * quantity is greater than the stock.
 * 
 *
 */
class StockHighlightColorer implements PojoTableCellColorer {

    final Color selectedBackground;
    final Color defaultForeground;
    final Color defaultBackground;
    final Color highlightBackground;
    final int highlightColumn;
    final int stockColumn;
    final int quantityColumn;
    final CounterSalesScreen owner;
    
    /**
     * Column arguments are matched by plain equality with the column passed to colorIt; row values
     * index owner.salesTable's pojo model.
     */
    StockHighlightColorer(
            CounterSalesScreen owner,
            Color defaultF, Color defaultBg, Color selectedBg, int highlightCol, Color highlightBg, int stockColumn,
            int quantityColumn) {
        this.owner = owner;
        this.defaultForeground = defaultF;
        this.defaultBackground = defaultBg;
        this.selectedBackground = selectedBg;
        this.highlightColumn = highlightCol;
        this.highlightBackground = highlightBg;
        this.stockColumn = stockColumn;
        this.quantityColumn = quantityColumn;
    }
    
    @Override
    public void colorIt(Component rendererComponent, boolean isSelected, int row, int column) {
        // Foreground and background are set on every call, so no color from a previously rendered
        // cell stays on a reused component.
        Color foreground = defaultForeground;
        Color background = defaultBackground;
        // A selected cell always gets selectedBackground, even in highlightColumn; the highlight
        // shows only on unselected cells.
        if (isSelected) {
            background = selectedBackground;
        } else if (column == highlightColumn) {
            background = highlightBackground;
        } else {
            background = defaultBackground;
        }
        // Verificar si la columna es la de cantidad existencia y si la
        // existencia es 0
        if (column == stockColumn) {
            ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) owner.salesTable.getPojoModel().getPojo(row);
            if (NumericUtils.eqZero(dto.getExistencia())) {
                foreground = Color.red;
            }
        } else if(column == quantityColumn) {
            // With stock 3, a quantity of 5 paints this cell red; the stock column turns red only
            // when stock is zero.
            ProductoVentaInfoSupportDto dto = (ProductoVentaInfoSupportDto) owner.salesTable.getPojoModel().getPojo(row);
            if (NumericUtils.gt(dto.getCantidad(), dto.getExistencia())) {
                foreground = Color.red;
            }
        }
        rendererComponent.setForeground(foreground);
        rendererComponent.setBackground(background);
    }
}
