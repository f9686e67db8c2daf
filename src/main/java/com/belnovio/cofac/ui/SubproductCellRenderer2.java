/*
 * Table cell renderer that shows each row's product description and marks rows carrying subproduct
 * data with a vertically flipped arrow icon, an italic font and a left indent. The icon and font
 * are built once in a static block and shared by every instance.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.swing.table.PojoTable;

import java.awt.Component;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SubproductCellRenderer2 extends DefaultTableCellRenderer {

	static ImageIcon subproductIcon;

	static Font subproductFont;

	static {
		try {
			BufferedImage image = ImageIO.read(Thread.currentThread().getContextClassLoader()
					.getResource("com/famfamfam/silk/arrow_turn_right.png"));
			// Scaling y by -1 after translating by the height maps row y to h - y, flipping the
			// image top to bottom within its bounds.
			AffineTransform flip = AffineTransform.getScaleInstance(1d, -1d);
			flip.translate(0, -image.getHeight(null));
			AffineTransformOp op = new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			subproductIcon = new ImageIcon(op.filter(image, null));
			subproductFont = new Font("SansSerif", Font.ITALIC, 12);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The superclass sets colors and border for the cell; text, icon and font are then
		// replaced.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The value argument is ignored: the row's pojo is read from the table, which must be a
		// PojoTable of ProductoVentaInfoSupportDto.
		ProductoVentaInfoSupportDto p = (ProductoVentaInfoSupportDto) ((PojoTable) table).getPojoModel()
				.getPojo(row);
		ImageIcon icon = null;
		Font font = table.getFont();
		if (p.getSubproductoJson() != null) {
			icon = subproductIcon;
			font = subproductFont;
			// This 20-pixel left indent replaces the border the superclass just set; other rows
			// keep that border.
			this.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		}
		// Icon and font are set on every call because the renderer is reused for all cells, so a
		// null icon clears the previous row's arrow.
		this.setIcon(icon);
		this.setFont(font);
		this.setValue(p.getDescripcion());
		return this;
	}
}
