/*
 * Static factory and helper methods that build and adjust Swing components: labels with derived
 * fonts and colors, text, numeric and date inputs, combo boxes with autocompletion, and small
 * layout wrappers. Several helpers change the component they receive and return that same
 * instance, so calls can be chained inside layout code. Two helpers walk a container tree
 * recursively. One binds button accelerators to window-wide keystrokes, and the other turns off
 * opacity on panels and similar containers. The last method hands a file to the platform desktop
 * for opening.
 */
package com.belnovio.common.util;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.swing.components.DocumentComboBoxAutoCompletion;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.swing.components.JListToolTiped;
import com.belnovio.common.swing.components.LinkLabel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Basic GUIStuff
 *
 */
public class GuiUtils {

	/**
	 * Delegates with null text, giving a label that shows nothing until text is set.
	 */
	public static JLabel createSimpleLabel() {
		return createSimpleLabel(null);
	}
	public static JLabel createSimpleLabel(String text) {
		return new JLabel(text);
	}
	/**
	 * Builds a new Font from the label's default font, keeping its family and style and replacing
	 * only the point size; the size is used as given, with no range check.
	 */
	public static JLabel createSimpleSizedLabel(int size) {
		JLabel label = createSimpleLabel();
		Font font = label.getFont();
		label.setFont(new Font(font.getName(), font.getStyle(), size));
		return label;
	}
	public static JLabel createSimpleSizedLabel(String text, int size) {
		JLabel label = createSimpleLabel(text);
		Font font = label.getFont();
		label.setFont(new Font(font.getName(), font.getStyle(), size));
		return label;
	}
	/**
	 * The style is replaced by Font.BOLD alone, so an italic default would be lost; the size stays
	 * at the default.
	 */
	public static JLabel createBoldLabel(String text) {
		JLabel label = createSimpleLabel(text);
		Font font = label.getFont();
		label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		return label;
	}
	public static JLabel createBoldSizedLabel(String text, int size) {
		JLabel label = createSimpleLabel(text);
		Font font = label.getFont();
		label.setFont(new Font(font.getName(), Font.BOLD, size));
		return label;
	}
	public static JLabel createColoredSimpleLabel(String text, Color color) {
		JLabel label = createSimpleLabel(text);
		label.setForeground(color);
		return label;
	}
	public static JLabel createColoredBoldLabel(String text, Color color) {
		JLabel label = createBoldLabel(text);
		label.setForeground(color);
		return label;
	}
	/**
	 * The colored variants only set the foreground on top of a font helper: the font is chosen
	 * first and the color second.
	 */
	public static JLabel createColoredSimpleSizedLabel(String text, Color color, int size) {
		JLabel label = createSimpleSizedLabel(text, size);
		label.setForeground(color);
		return label;
	}
	public static JLabel createColoredBoldSizedLabel(String text, Color color, int size) {
		JLabel label = createBoldSizedLabel(text, size);
		label.setForeground(color);
		return label;
	}
	public static BigDecimalTextField createBigDecimal() {
		return createBigDecimal(10, 2, FormatUtils.MillionFormat);
	}
	/**
	 * The field starts at NumericUtils.ZERO rather than empty. The no-argument overload takes 10
	 * digits before the point and 2 after it, with FormatUtils.MillionFormat.
	 */
	public static BigDecimalTextField createBigDecimal(int precision, int fractionDigits, NumberFormat format) {
		BigDecimalTextField bigd = new BigDecimalTextField(precision, fractionDigits, false, BigDecimal.class, format);
		bigd.setValue(NumericUtils.ZERO);
		return bigd;
	}
	public static JTextArea createTextArea() {
		// Wraps long lines at word boundaries instead of mid-word; setTextAreaTextWrapped applies
		// the same two settings to an existing area.
		JTextArea area = new JTextArea();
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		return area;
	}
	public static JTextField createTextField() {
		return new JTextField();
	}
	public static DateField createDateField(String format) {
		return new DateField(format);
	}
	public static DateField createDateField() {
		return new DateField();
	}
	/**
	 * A null text leaves the check box without a label instead of passing null to setText; the
	 * radio button factory below follows the same rule.
	 */
	public static JCheckBox createCheckBox(String text) {
		JCheckBox chk = new JCheckBox();
		if (text != null)
			chk.setText(text);
		return chk;
	}
	public static JRadioButton createRadioButton(String text) {
		JRadioButton chk = new JRadioButton();
		if (text != null)
			chk.setText(text);
		return chk;
	}
	public static JXDatePicker createDatePicker() {
		return createDatePicker(null, null);
	}
	/**
	 * A null format falls back to FormatUtils.SimpleDateFormat, and a null date keeps the picker's
	 * own initial value, so createDatePicker() is the both-null case.
	 */
	public static JXDatePicker createDatePicker(SimpleDateFormat sdf, Date date) {
		JXDatePicker fecha = new JXDatePicker();
		if (sdf != null)
			fecha.setFormats(sdf);
		else
			fecha.setFormats(FormatUtils.SimpleDateFormat);
		if (date != null)
			fecha.setDate(date);
		return fecha;
	}
	public static JXDatePicker setDatePickerMask(JXDatePicker fecha, String mask) {
		// Replaces the picker's editor with a masked formatted field, where '_' marks each
		// position the user has not typed yet, and then calls updateUI after the swap. An invalid
		// mask pattern makes MaskFormatter throw ParseException, which is rethrown unchecked
		// without the original cause.
		try {
			MaskFormatter msk = new MaskFormatter(mask);
			msk.setPlaceholderCharacter('_');
			fecha.setEditor(new JFormattedTextField(msk));
			fecha.updateUI();
		} catch (ParseException ex) {
			throw new RuntimeException("El formato o máscara no es válido");
		}
		return fecha;
	}
	public static JButton createButton(Action action) {
		return new JButton(action);
	}
	public static JMenuItem createMenuItem(Action action) {
		return new JMenuItem(action);
	}
	public static JScrollPane createNoBorderScroll(JComponent component) {
		JScrollPane pane = new JScrollPane(component);
		pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		return pane;
	}
	public static JComboBox createComboBox() {
		return new JComboBox();
	}
	/**
	 * Items are added in list order; an empty list gives an empty combo, and a null list throws
	 * NullPointerException from the loop.
	 */
	public static JComboBox createComboBox(List data) {
		JComboBox chk = createComboBox();
		for (Object object : data) {
			chk.addItem(object);
		}
		return chk;
	}
	public static JComboBox createAutocompletionComboBox() {
		JComboBox chk = new JComboBox();
		makeAutocompletionComboBox(chk);
		return chk;
	}
	/**
	 * Forces the combo to non-editable before attaching completion; the created
	 * ComboBoxAutoCompletion is not stored here, so only its effect on combo remains.
	 */
	public static void makeAutocompletionComboBox(JComboBox combo) {
		combo.setEditable(false);
		new ComboBoxAutoCompletion(combo);
	}
	public static JComboBox createEditableAutocompletableComboBox() {
		return new DocumentComboBoxAutoCompletion();
	}
	/**
	 * Unlike makeAutocompletionComboBox, this one makes the combo editable and returns it for
	 * chaining.
	 */
	public static JComboBox makeEditableAutocompletableComboBox(JComboBox combo) {
		combo.setEditable(true);
		new EditableComboBoxAutoCompletion(combo);
		return combo;
	}
	public static LinkLabel createLinkLabel(Color color) {
    	LinkLabel lbl = new LinkLabel(color, color, color);
    	return lbl;
    }
	public static LinkLabel createLinkLabel(String text, Color color) {
    	LinkLabel lbl = new LinkLabel(color, color, color);
    	lbl.setText(text);
    	return lbl;
    }
	public static JPasswordField createPasswordField() {
		return new JPasswordField();
	}
	public static JList createToolTipedList() {
		return new JListToolTiped();
	}
	public static JList createToolTipedList(ListModel model) {
		return new JListToolTiped(model);
	}
	public static JButton alignToLeft(JButton btn) {
		btn.setHorizontalAlignment(SwingConstants.LEFT);
		return btn;
	}
	public static JLabel alignToCenter(JLabel lbl) {
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		return lbl;
	}
	/**
	 * Puts the text below the icon, centered horizontally; the JButton overload repeats the body
	 * so callers keep the JButton type when chaining.
	 */
	public static AbstractButton reporteForm(AbstractButton button) {
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		return button;
	}
	public static JButton reporteForm(JButton button) {
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		return button;
	}
	/**
	 * Clears only the text, leaving any icon as the visible content.
	 */
	public static JButton noName(JButton button) {
		button.setText("");
		return button;
	}
	public static JTextComponent setReadOnly(JTextComponent comp) {
		comp.setEditable(false);
		return comp;
	}
	public static JComponent setNotFocusable(JComponent comp) {
		comp.setFocusable(false);
		return comp;
	}
	public static JTextArea setTextAreaTextWrapped(JTextArea ta) {
		ta.setWrapStyleWord(true);
		ta.setLineWrap(true);
		return ta;
	}
	/**
	 * Glue on both sides splits spare width equally, so comp stays centered. The panel is
	 * non-opaque so the parent's background shows through, and centerY does the same vertically.
	 */
	public static JPanel centerX(JComponent comp) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		panel.add(comp);
		panel.add(Box.createHorizontalGlue());
		panel.setOpaque(false);
		return panel;
	}
	public static JPanel centerY(JComponent comp) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(comp);
		panel.add(Box.createVerticalGlue());
		panel.setOpaque(false);
		return panel;
	}
	/**
	 * keyCode must be a string that KeyStroke.getKeyStroke understands, such as "ctrl S"; an
	 * unparseable string yields a null keystroke.
	 */
	public static void registerFocusAction(String keyCode, JComponent comp, Action action) {
		registerFocusAction(KeyStroke.getKeyStroke(keyCode), comp, action);
	}
	/**
	 * Links the keystroke to the action through the action's ACTION_COMMAND_KEY value: the input
	 * map maps the keystroke to that key, and the action map maps the key to the action.
	 * WHEN_FOCUSED means the binding fires only while comp itself has focus.
	 */
	public static void registerFocusAction(KeyStroke keyCode, JComponent comp, Action action) {
		comp.getInputMap(JComponent.WHEN_FOCUSED).put(keyCode, action.getValue(Action.ACTION_COMMAND_KEY));
		comp.getActionMap().put(action.getValue(Action.ACTION_COMMAND_KEY), action);
	}
	/**
	 * Walks the container tree depth-first. Each JButton whose action has both an ACCELERATOR_KEY
	 * and a NAME gets a WHEN_IN_FOCUSED_WINDOW binding, so the accelerator fires anywhere in the
	 * window; here the action's NAME is the map key, not its command key. Buttons are not searched
	 * for children, and a component that is not a JComponent, such as a top-level frame, stops the
	 * walk at once.
	 */
	public static void registerKeyStrokesIfNeeded(Component component) {
		if (component instanceof JComponent) {
			JComponent jc = (JComponent) component;
			for (int index = 0; index < jc.getComponentCount(); index++) {
				Component temp = jc.getComponent(index);
				if (temp instanceof JButton) {
					JButton button = (JButton) temp;
					Action action = button.getAction();
					if (action != null) {
						KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
						Object key = action.getValue(Action.NAME);
						if (keyStroke != null && key != null) {
							button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, key);
							button.getActionMap().put(key, action);
						}
					}
				} else {
					registerKeyStrokesIfNeeded(temp);
				}
			}
		}
	}
	/**
	 * Clears opacity on component, then recurses into every JComponent child, so nested panels
	 * deep in the tree are reached; the same component is returned.
	 */
	public static JComponent makeChildTransparent(JComponent component) {
		makeComponentTransparent(component);
		for (int index = 0; index < component.getComponentCount(); index++) {
			if (component.getComponent(index) instanceof JComponent) {
				makeChildTransparent((JComponent) component.getComponent(index));
			}
		}
		return component;
	}
	/**
	 * Only the listed types are changed; labels, text fields and other components keep their
	 * opacity. For a scroll pane the viewport is cleared too, because it is a JViewport and would
	 * not match any branch when the recursion reaches it.
	 */
	public static void makeComponentTransparent(JComponent component) {
		if (component instanceof JPanel) {
			((JPanel) component).setOpaque(false);
		} else if (component instanceof JScrollPane) {
			((JScrollPane) component).setOpaque(false);
			((JScrollPane) component).getViewport().setOpaque(false);
		} else if (component instanceof JTabbedPane) {
			((JTabbedPane) component).setOpaque(false);
		} else if (component instanceof JTree) {
			((JTree) component).setOpaque(false);
		} else if (component instanceof JCheckBox) {
			((JCheckBox) component).setOpaque(false);
		} else if (component instanceof JRadioButton) {
			((JRadioButton) component).setOpaque(false);
		} else if (component instanceof JSplitPane) {
			((JSplitPane) component).setOpaque(false);
		}
	}
	/**
	 * The first FormLayout string lays out three columns. The dollar label sits at its preferred
	 * width, column 2 is a 3dlu gap, and the field grows to fill the rest; the single row fills
	 * its height.
	 */
	public static JComponent decorateBigDecimal(BigDecimalTextField bdtf) {
		StringBuffer rows = new StringBuffer();
		rows.append("pref, 3dlu, fill:pref:grow");
		JPanel panel = new JPanel(new FormLayout(rows.toString(), "fill:pref:grow"));
		CellConstraints cc = new CellConstraints();
		panel.add(new JLabel("$"), cc.xy(1, 1));
		panel.add(bdtf, cc.xy(3, 1));
		return panel;
	}

	/**
	 * Checks Desktop support, then support for the OPEN action, before opening, and turns each
	 * failure into an unchecked RuntimeException; an IOException from open is wrapped with its
	 * cause.
	 */
	public static void openFile(File file){
		if (!Desktop.isDesktopSupported())
			throw new RuntimeException("La clase Desktop no es soportada");
		Desktop desktop = Desktop.getDesktop();
		if (!desktop.isSupported(Desktop.Action.OPEN))
			throw new RuntimeException("La apertura dinamica de archivos no es soportada por la plataforma");
		try{
			desktop.open(file);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
