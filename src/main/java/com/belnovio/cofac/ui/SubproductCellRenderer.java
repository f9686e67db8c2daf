/*
 * Table cell renderer for sale-product rows that ignores the cell value and shows the row's
 * description. Subproduct rows and comment rows get an indented icon. Both icons are loaded once
 * when the class loads, and the subproduct one is the arrow image mirrored top to bottom.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.PojoTable;

import java.awt.Component;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SubproductCellRenderer extends DefaultTableCellRenderer {

    static ImageIcon subproductIcon;
    static ImageIcon commentIcon;
    
    static {
        try {
            // Loaded through the context class loader; if the resource is missing, ImageIO.read
            // throws and the catch below reports it.
            BufferedImage image = ImageIO.read(Thread.currentThread().getContextClassLoader()
                    .getResource("com/famfamfam/silk/arrow_turn_right.png"));

            // Scaling y by -1 and then translating by -height maps (x, y) to (x, height - y),
            // which flips the image within its own bounds.
            AffineTransform transform = AffineTransform.getScaleInstance(1, -1);
            transform.translate(0, -image.getHeight(null));
            AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

            // A null destination lets the op create a fresh image of matching size.
            BufferedImage newImage = op.filter(image, null);
            subproductIcon = new ImageIcon(newImage);
            
            commentIcon = ResourceUtils.getImage("com/famfamfam/silk/comment.png");
            
        } catch (Exception e) {
            // A failure only prints the trace; any icon not yet assigned stays null, and its rows
            // render without an icon.
            e.printStackTrace();
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets colors, font and border for selection and focus; the branches
        // below then replace the border.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);

        // The row is passed straight to getPojo, and the table must be a PojoTable of these DTOs,
        // or a cast throws ClassCastException.
        ProductoVentaInfoSupportDto producto = (ProductoVentaInfoSupportDto) ((PojoTable) table)
                .getPojoModel().getPojo(row);

        ImageIcon icon = null;
        // A subproduct takes priority over the comment flag; both get a 10-pixel left inset.
        if (producto.getSubproductoJson() != null) {
            icon = subproductIcon;
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        }
        else if (producto.isComentario()) {
            icon = commentIcon;
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        }
        
        setIcon(icon);
        // The cell shows the description rather than the value passed in.
        setValue(producto.getDescripcion());

        return this;
    }
}
