package com.belnovio.swing.table;

import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Table Header Renderer that is aware of the sort state of each column.
 */
public class SortableColumnHeaderRenderer extends DefaultTableCellRenderer {
	Color arrowColor;

	/**
	 * Instances a column header renderer that has the header label centered
	 * horizontally respect to the column and vertically respect to the cell.
	 */
	public SortableColumnHeaderRenderer() {
		super();
		arrowColor = new Color(112, 112, 112);
		// I try to leave some space for the arrow. But the text gets centered anyways
		setHorizontalAlignment(SwingConstants.CENTER);
		// Accordingly, the text is aligned to the left side of the available space
		setHorizontalTextPosition(SwingConstants.LEFT);
	}

	/**
	 * Prepares the renderer based on sorting status and returns the prepared
	 * renderer.
	 * 
	 * @param table
	 *            Table being rendered
	 * @param value
	 *            Value of the cell being rendered.
	 * @param isSelected
	 *            true if the cell is being selected. false if not.
	 * @param hasFocus
	 *            true if the cell is having focus. false if not.
	 * @param row
	 *            Row of the cell being rendered.
	 * @param column
	 *            Column of the cell being rendered.
	 * @return Prepared TableHeaderRenderer
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A null header value renders as empty text.
		String text = (value == null) ? "" : value.toString();
		JTableHeader header;
		if (table != null) {
			header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());

				// Only a PojoTable gets sort arrows and positions; other tables show plain text.
				if (table instanceof PojoTable) {
					PojoTableModel<?> theModel = ((PojoTable<?>) table).getPojoModel();
					if (theModel.isColumnSorted(column)) {
						setIcon(crearIcon(arrowColor.getRGB(), theModel.getSortDir(column)));
						// e.g. header "Name" at sort position 2 becomes "Name (2)".
						text += " (" + theModel.getSortPosition(column) + ")";
					} else {
						setIcon(null);
					}
				}
			}
		}
		setText(text);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		// This one instance is returned for every header cell, so icon and text must be set on
		// every call or they carry over from the previous cell.
		return this;
	}

	private Icon crearIcon(int color, PojoTableModel.SORT_DIR sortDir) {
		Icon retorno;

		final boolean x = true, o = false;

		// The default arrow points down: 11 pixels wide, 6 high, narrowing by one pixel on each
		// side per row.
		boolean[][] shape = {
				{ x, x, x, x, x, x, x, x, x, x, x }, // 0
				{ o, x, x, x, x, x, x, x, x, x, o }, // 1
				{ o, o, x, x, x, x, x, x, x, o, o }, // 2
				{ o, o, o, x, x, x, x, x, o, o, o }, // 3
				{ o, o, o, o, x, x, x, o, o, o, o }, // 4
				{ o, o, o, o, o, x, o, o, o, o, o } }; // 5

		// DESC uses the rows flipped vertically, an upward arrow. Any other direction, null
		// included, keeps the downward one.
		if (sortDir == PojoTableModel.SORT_DIR.DESC) {
			// DESC
			shape = new boolean[][] {
					{ o, o, o, o, o, x, o, o, o, o, o }, // 5
					{ o, o, o, o, x, x, x, o, o, o, o }, // 4
					{ o, o, o, x, x, x, x, x, o, o, o }, // 3
					{ o, o, x, x, x, x, x, x, x, o, o }, // 2
					{ o, x, x, x, x, x, x, x, x, x, o }, // 1
					{ x, x, x, x, x, x, x, x, x, x, x } }; // 0
		}
		// The size must match the shape, 11x6. With ARGB, pixels left unset stay transparent.
		BufferedImage im = new BufferedImage(11, 6, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < shape.length; i++) {
			for (int j = 0; j < shape[i].length; j++) {
				if (shape[i][j]) {
					im.setRGB(j, i, color);
				}
			}
		}
		retorno = new ImageIcon(im);
		return retorno;
	}
}
