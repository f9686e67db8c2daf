/*
 * Edits one button design and applies it to a whole list of products. createContent reads button
 * size limits from the PDV config entry and builds a live preview button from the first product;
 * the color, font-size and bold controls restyle that preview as they change. showForm builds the
 * layout and preloads the controls from the first product's stored design. onConfirm turns the
 * controls into a compact design object and writes it into the extra JSON of each product whose
 * design differs. The three color buttons double as storage, each holding its chosen color as its
 * own background.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.image.ImageProcessor;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.querier.Helper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.metal.MetalButtonUI;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ProductDesignDialog extends FormDialog {
	AppContext			appContext;
	CatalogoDao 		productService;
	RecordService		productStore;
	/**
	 * Products that receive the design. The first one also seeds the preview and the initial
	 * control values, so this list must not be empty.
	 */
	List<ProductoDto>	products;
	
	ImageProcessor		imageProcessor;
	
	JCheckBox customColorsCheck;
	JButton	  backgroundButton;
	JButton	  textColorButton;
	JButton	  borderButton;
	JComboBox fontSizeCombo;
	JCheckBox boldCheck;
	JTextField sampleText;
	JButton	  previewButton;
	
	public ProductDesignDialog(final Window parent, final AppContext appContext, final CatalogoDao productService, final RecordService productStore, List<ProductoDto> products) {
		super(parent);
		
		this.appContext = appContext;
		this.productService = productService;
		this.productStore = productStore;
		this.products = products;
		
		setTitle("Diseño de Productos");
		setFormTitle("Diseño de Productos Masivo (aplica solo a restaurantes)");
		setFormDescription("Proporcione la información del diseño como aparecerá en la pantalla de Tickets");
	}
	
	@Override
	protected JComponent createContent() {
		JSONObject pdvConfig = VentaCfdiHelper.loadPdvConfigEntry(appContext.getPdvId());
		// Missing config keys fall back to 150 pixels for both button width and height, and these
		// values bound the ImageProcessor.
		int max_w = pdvConfig.optInt("ancho_boton_producto", 150);
		int max_h = pdvConfig.optInt("alto_boton_producto", 150);
		
		imageProcessor = new ImageProcessor(max_w, max_h, "com/belnovio/cofac/valkyrie/resources/images/32x32/null.png");
		
		customColorsCheck = GuiUtils.createCheckBox("Utilizar colores personalizados");
		
		backgroundButton = new JButton();
		borderButton = new JButton();
		textColorButton = new JButton();
		
		fontSizeCombo = GuiUtils.createComboBox(CollectionUtils.toList(6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28));
		boldCheck = GuiUtils.createCheckBox("Negrita");
		
		sampleText = GuiUtils.createTextField();
		sampleText.setText("Texto de Ejemplo");
		
		// The first product's description and image id are swapped for the sample text and image 0
		// only while the preview button is built, then restored. The preview shows sample text,
		// and the product keeps its own values.
		String desc = products.get(0).getDescripcion();
		int    img = products.get(0).getImagenId();
		products.get(0).setDescripcion("Texto de Ejemplo");
		products.get(0).setImagenId(0);
		
		previewButton = VentaCfdiHelper.createProductButton(appContext, productService, products.get(0), imageProcessor, pdvConfig);
		
		products.get(0).setDescripcion(desc);
		products.get(0).setImagenId(img);
		
		backgroundButton.setUI(new MetalButtonUI());
		borderButton.setUI(new MetalButtonUI());
		textColorButton.setUI(new MetalButtonUI());
		
		// Default swatches, used when no stored design sets other colors.
		backgroundButton.setBackground(new Color(0xFF6600));
		textColorButton.setBackground(new Color(0xFFFF33));
		borderButton.setBackground(Color.BLACK);
		
		// Index 6 of the 6 to 28 list is 12, the size onConfirm treats as the default and leaves
		// out of the JSON.
		fontSizeCombo.setSelectedIndex(6);
		
		// Preview
		JPanel previewContainer = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[fill,grow]"));
		previewContainer.setBackground(Color.WHITE);
		previewContainer.setOpaque(true);
		previewContainer.add(previewButton, "align c, aligny c");
		
		JPanel mainPanel = new JPanel(new MigLayout("insets 5", "[]5[50!] 5[]5[50!] 5[]5[50!] 5[]5[50!] 5[fill,grow]", "[]3[]3[]3[]5[250!]5[]"));
		mainPanel.add(GuiUtils.createSimpleLabel("Diseño del botón de producto. Solo para Restaurantes"), "span, wrap 10");
		
		mainPanel.add(customColorsCheck, "span 6, growx");
		mainPanel.add(boldCheck, "wrap");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Color de Fondo"), "r");
		mainPanel.add(backgroundButton, "grow");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Color de Borde"), "r");
		mainPanel.add(borderButton, "grow");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Color de Letra"), "r");
		mainPanel.add(textColorButton, "grow");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Tamaño de Letra"), "r");
		mainPanel.add(fontSizeCombo, "grow, wrap");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Producto"));
		mainPanel.add(sampleText, "span 4, growx");
		mainPanel.add(GuiUtils.createSimpleLabel("(texto de ejemplo)"), "span 3, wrap");
				
		mainPanel.add(previewContainer, "span, grow, wrap 15");
		
		// Boton de aceptar/cancelar
		mainPanel.add(createAcceptCancelPanel(), "span, al c");
		
		// Only the custom-colors check toggles the color buttons' enabled state. The size combo
		// and the bold check both rebuild the font through applyFontSize.
		customColorsCheck.addActionListener(e -> updatePreviewStyle());
		backgroundButton.addActionListener(e -> pickBackgroundColor());
		textColorButton.addActionListener(e -> pickTextColor());
		borderButton.addActionListener(e -> pickBorderColor());
		fontSizeCombo.addActionListener(e -> applyFontSize());
		boldCheck.addActionListener(e -> applyFontSize());
		sampleText.addKeyListener( new ReleaseKeyAdapter(this));
		
		return mainPanel;
	}
	
	final void updatePreviewText() {
		// The html wrapper centers the sample text and lets it wrap over several lines inside the
		// button.
		previewButton.setText("<html><center>"+sampleText.getText().trim()+"</center></html>");
	}
	
	private void updatePreviewStyle() {
		boolean useCustom = customColorsCheck.isSelected();
		
		backgroundButton.setEnabled(useCustom);
		textColorButton.setEnabled(useCustom);
		borderButton.setEnabled(useCustom);
		
		// When custom colors are off, fixed grey, black and mid-grey values are applied, but the
		// swatch colors are kept so they return if the check is turned on again.
		if(useCustom) {
			previewButton.setBackground(backgroundButton.getBackground());
			previewButton.setForeground(textColorButton.getBackground());
			previewButton.setBorder(BorderFactory.createLineBorder(borderButton.getBackground()));
		}
		else {
			previewButton.setBackground(new Color(0xEBE9ED));
			previewButton.setForeground(Color.BLACK);
			previewButton.setBorder(BorderFactory.createLineBorder(new Color(0x808080)));
		}
	}
	
	private void pickBackgroundColor() {
		// showDialog returns null on cancel, and in that case the swatch and the preview keep
		// their current color.
		Color ncol = JColorChooser.showDialog(this, "Color de Fondo", backgroundButton.getBackground());
		
		if(ncol != null) {
			backgroundButton.setBackground(ncol);
			previewButton.setBackground(ncol);
		}
	}
	
	private void pickTextColor() {
		Color ncol = JColorChooser.showDialog(this, "Color de Letra", textColorButton.getBackground());
		
		if(ncol != null) {
			textColorButton.setBackground(ncol);
			previewButton.setForeground(ncol);
		}
	}
	
	private void applyFontSize() {
		Number fontSize = (Number)fontSizeCombo.getSelectedItem();
		
		// deriveFont(float) changes only the size and deriveFont(int) only the style. For example,
		// 14 with bold checked gives a 14-point bold font derived from the current one.
		previewButton.setFont(previewButton.getFont().deriveFont(fontSize.floatValue()).deriveFont(boldCheck.isSelected() ? Font.BOLD : Font.PLAIN));
	}
	
	private void pickBorderColor() {
		Color ncol = JColorChooser.showDialog(this, "Color de Borde", borderButton.getBackground());
		
		if(ncol != null) {
			borderButton.setBackground(ncol);
			previewButton.setBorder(BorderFactory.createLineBorder(ncol));
		}
	}
	
	public boolean showForm() {
		buildLayout();
		
		// Only the first product's stored design seeds the controls, even when the list holds
		// products with different designs.
		ProductoDto currentVal = products.get(0);
		
		if(StringUtils.isNotBlank(currentVal.getExtra())) {
			JSONObject jsonFmt = new JSONObject(currentVal.getExtra());
			
			if(jsonFmt.has("dise")) {
				JSONObject jsonDsg = jsonFmt.getJSONObject("dise");
				
				// The presence of txb alone turns bold on; its value is not read.
				if(jsonDsg.has("txb"))
					boldCheck.setSelected(true);
				
				// Sizes are stored in points and the list starts at 6, so a stored 14 selects
				// index 8.
				if(jsonDsg.has("txs"))
					fontSizeCombo.setSelectedIndex(jsonDsg.getInt("txs")-6);
				
				if(jsonDsg.has("usar")) {
					JSONObject jsonCol = jsonDsg.getJSONObject("usar");
					
					customColorsCheck.setSelected(true);
					
					// Colors are stored as ints from getRGB. new Color(int) keeps only the low 24
					// bits, so a stored -39424 becomes 0xFF6600 again.
					backgroundButton.setBackground(new Color(jsonCol.getInt("bgc")));
					textColorButton.setBackground(new Color(jsonCol.getInt("fgc")));
					borderButton.setBackground(new Color(jsonCol.getInt("borc")));
				}
			}
		}
		
		return showDialog();
	}

	@Override
	protected void onConfirm() {
		JSONObject jsonDsg = new JSONObject();
		
		// Only non-default values are written, so a plain 12-point design without custom colors
		// produces an empty object.
		if(boldCheck.isSelected()) jsonDsg.put("txb", true);
		
		Number fontSize = (Number)fontSizeCombo.getSelectedItem();
		if(fontSize.intValue() != 12) jsonDsg.put("txs", fontSize);
		
		if(customColorsCheck.isSelected()) {
			// getRGB includes the opaque alpha byte, so orange 0xFF6600 is stored as 0xFFFF6600,
			// which is -39424.
			int bgc = backgroundButton.getBackground().getRGB();
			int fgc = textColorButton.getBackground().getRGB();
			int borc = borderButton.getBackground().getRGB();
			
			JSONObject jsonCol = new JSONObject();
			jsonCol.put("bgc", bgc);
			jsonCol.put("fgc", fgc);
			jsonCol.put("borc", borc);
			
			jsonDsg.put("usar", jsonCol);
		}

		// Aplicar los cambios
		for(ProductoDto product : products) {
			JSONObject jsonVal = VentaJsonUtils.parseJsonOrEmpty(product.getExtra());
			// The old design is taken out first. If it differs, the new one is put back only when
			// it is non-empty, so an all-default design removes the key entirely.
			JSONObject oldDsg = (JSONObject) jsonVal.remove("dise");
			
			// Products whose stored design already matches are left untouched, and their extra
			// text is not rewritten.
			if(Helper.isDiff(oldDsg, jsonDsg)) {
				if(jsonDsg.length() > 0)
					jsonVal.put("dise", jsonDsg);
				
				product.setExtra(jsonVal.toString());
				productStore.deleteProducto(product);
			}
		}
	}
}
