/*
 * Shows print-script output as an on-screen receipt instead of sending it to a device. Scripts
 * built by printTicket or printDuplicate receive this dialog as their target. configure starts a
 * MonospacedBlock sized from the column count, and setDefaults and setStyle hold the style each
 * printLine uses. feedAndCut closes the block into ticketView and resizes the dialog on the event
 * thread. emailTicket and savePng both rasterise the first block in the view to PNG. Their buttons
 * exist only when ticketConfig is non-null.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.mail.con.content.MailContent;
import com.belnovio.cofac.printer.Alignment;
import com.belnovio.cofac.printer.BarcodeFormat2;
import com.belnovio.cofac.printer.BorderStyle2;
import com.belnovio.cofac.printer.Code128Set;
import com.belnovio.cofac.printer.Color2;
import com.belnovio.cofac.printer.CutMode;
import com.belnovio.cofac.printer.ErrorCorrectionLevel;
import com.belnovio.cofac.printer.QrModel;
import com.belnovio.cofac.printer.ReceiptPrinter;
import com.belnovio.cofac.printer.TextPosition;
import com.belnovio.cofac.printer.TextSize;
import com.belnovio.cofac.receipt.layout.BlockPanel;
import com.belnovio.cofac.receipt.layout.VerticalPanel;
import com.belnovio.cofac.receipt.render.MonospacedBlock;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.VentaCfdiHelper;

/**
 * A ReceiptPrinter that draws on screen. Print-script calls fill a MonospacedBlock, and feedAndCut
 * turns each finished block into a BlockPanel in the view. The buttons can reprint the same
 * document, email it or save it as PNG.
 */
public class TicketPreviewDialog extends FormDialog implements ReceiptPrinter {
  ApplicationContext springContext;
  MailContent ticketConfig;
  String documentId;

  JScrollPane scrollPane;
  VerticalPanel ticketView;

  /**
   * Block filled by the current print pass. It is null before configure and after feedAndCut or
   * reset, so configure must run before any print call.
   */
  MonospacedBlock printer;
  /**
   * Characters per line, set by configure with a default of 42. printLine wraps at this width, and
   * the footer is centered on it.
   */
  int columns;
  /**
   * This field and the five after it form the current text style applied to each printLine call.
   * setDefaults resets them all, setStyle changes them one by one, and feedAndCut forces center
   * alignment.
   */
  TextSize printMode;
  Code128Set fontStyle;
  Alignment alignment;
  boolean bold;
  BorderStyle2 borderStyle;
  Color2 background;

  public TicketPreviewDialog(Window owner, ApplicationContext context,
      MailContent ticketConfig, String documento) {
    super(owner);
    springContext = context;
    this.ticketConfig = ticketConfig;
    this.documentId = documento;

    setTitle("Ticket en Pantalla");
    setFormTitle("Ticket en Pantalla");
    setFormDescription("Imprimir o enviar por correo");

    // Created here and not in createContent, which adds the same scroll pane to its own panel.
    // That call moves it out of the BorderLayout center it is placed in below.
    this.scrollPane = new JScrollPane();
    this.scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    this.setLayout(new BorderLayout());
    this.add(scrollPane, BorderLayout.CENTER);

    ticketView = new VerticalPanel();
    scrollPane.setViewportView(ticketView);
    // Scrolls 8 pixels per wheel or arrow step.
    scrollPane.getVerticalScrollBar().setUnitIncrement(8);
  }

  @Override
  protected JComponent createContent() {
    final var buttons = new JPanel(new MigLayout("insets 0"));
    final var printTicket = GuiUtils.reporteForm(GuiUtils.createButton(new PrintReceiptAction(this)));
    buttons.add(printTicket, "growx, wrap");
    final var printDuplicate = GuiUtils.reporteForm(GuiUtils.createButton(new PrintNormalAction(this)));
    buttons.add(printDuplicate, "growx, wrap");
    // Email and PNG buttons appear only with a ticket configuration, because both read the file
    // name, and email also reads recipient, subject and body, from it.
    if (ticketConfig != null) {
      buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new EmailTicketAction(this))), "growx, wrap");
      buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveTicketImageAction(this))), "growx, wrap");
    }

    final var panel =
        new JPanel(new MigLayout("insets 10", "[]3[fill,grow]", "[fill,grow]10[]"));
    panel.add(buttons, "aligny top");
    panel.add(scrollPane, "grow, wrap");
    panel.add(createCloseOnlyPanel(), "span, growx 0, align c");
    return panel;
  }

  /**
   * Packs to the preferred size and caps width at 1076 and height at 600, then adds 25 to the
   * width. For example, a packed size of 1200x800 becomes 1101x600, and 500x400 becomes 525x400.
   */
  private void refreshSize() {
    buildLayout();
    pack();
    final var dimension = getSize();
    final var width = Math.min(1076, (int) dimension.getWidth());
    final var height = Math.min(600, (int) dimension.getHeight());
    setSize(new Dimension(width + 25, height));
    showDialog();
  }

  final void emailTicket() {
    // CHECK POINT: Select the account to send the ticket
    final var dataAccess = springContext.getBean(DataAccess.class);

    int accountId = CfdiReportUtils.selectCorreoAccountId(dataAccess,
        springContext.getBean(AppContext.class), this);
    // -1 means no account was chosen, so nothing else happens.
    if (accountId == -1) {
      return;
    }

    // CHECK POINT: Build a new message to include the ticket and send it
    final var dao = springContext.getBean(CatalogoDao.class);
    final var form = new ContactDialog(this, true, true);
    form.setTitle("Envío por Correo Electrónico");
    form.setFormTitle("Envío por Correo Electrónico");
    form.buildLayout();
    form.setSize(900, 650);
    // The contact form is prefilled from ticketConfig. A false result ends the flow, and otherwise
    // the user's edited address, subject and body are read back below.
    if (!form.load(ticketConfig.recipientEmail(dao), ticketConfig.subject(dao),
        ticketConfig.body(dao))) {
      return;
    }

    // CHECK POINT: Retrieve the final strings to be used to send the email
    final var email = form.getEmail();
    final var subject = form.getSubject();
    final var body = form.getContactData();

    // CHECK POINT: Create the binary content to be sent to the email
    final var comp = (BlockPanel) ticketView.getComponent(0);
    final var size = comp.getSize();
    final var img = new BufferedImage((int) size.getWidth(), (int) size.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    final var graphics = img.createGraphics();
    comp.paint(graphics);
    graphics.dispose();
    final var baos = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", baos);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    // The name is the configured base name plus .png. The bytes are registered through
    // buildFileToken, and the returned token becomes the single attachment passed to
    // saveRecordWithList.
    final var attachmentName = dataAccess.buildFileToken(
        ticketConfig.fileName(dao) + ".png", baos.toByteArray());

    // CHECK POINT: Send the email with the ticket image attached
    dataAccess.saveRecordWithList(accountId, email, subject, body,
        CollectionUtils.toList(attachmentName));
    JOptionPane.showMessageDialog(this, "El correo ha sido enviado", "Información",
        JOptionPane.INFORMATION_MESSAGE);
  }

  final void savePng() {
    // The suggested file name comes from fileName(null). Cancelling the chooser returns without
    // writing anything.
    final var toSave = FileChooserHelper.chooseSaveFile(this,
        new File(ticketConfig.fileName(null) + ".png"), "guardar-png");
    if (toSave == null)
      return;
    // An existing file is deleted before writing, and a failed delete aborts with an error.
    if (toSave.exists()) {
      if (!FileUtils.deleteQuietly(toSave)) {
        throw new RuntimeException("Ocurrió un error al reemplazar el archivo");
      }
    }

    final var comp = (BlockPanel) ticketView.getComponent(0);
    final var size = comp.getSize();
    final var img = new BufferedImage((int) size.getWidth(), (int) size.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    // Paints the first block, as emailTicket does, then writes the PNG and opens the file.
    comp.paint(img.createGraphics());
    try {
      ImageIO.write(img, "png", toSave);
      GuiUtils.openFile(toSave);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Both print methods build a script through VentaCfdiHelper with this dialog as the first
   * argument and run it for documentId. They differ only in which helper builds the script.
   */
  final void printTicket() {
    final var script = VentaCfdiHelper.createNormalPrinter(this,
        springContext.getBean(AppContext.class), springContext.getBean(CatalogoDao.class));
    VentaCfdiHelper.executePrintScript(script, documentId);
  }

  final void printDuplicate() {
    final var script = VentaCfdiHelper.createTicketPrinter(this,
        springContext.getBean(AppContext.class), springContext.getBean(CatalogoDao.class));
    VentaCfdiHelper.executePrintScript(script, documentId);
  }

  /**
   * Drops the block in progress and the column count, and removes every rendered block, so the
   * next pass starts from an empty view.
   */
  @Override
  public void reset() {
    printer = null;
    columns = 0;
    ticketView.clearItems();
    ticketView.repaint();
  }

  @Override
  public void beep() {

  }

  @Override
  public void setDefaults() {
    printMode = TextSize.Normal;
    fontStyle = Code128Set.A;
    alignment = Alignment.Left;
    bold = false;
    borderStyle = BorderStyle2.None;
    background = Color2.White;
  }

  @Override
  public void configure(Map<String, String> arguments) {
    setDefaults();
    // mls and mts feed the margin and top, and col the column count, defaulting to 10, 10 and 42.
    // A non-numeric value throws NumberFormatException. The block width is columns times 7, so 42
    // columns give 294.
    final int margin = new Integer(arguments.getOrDefault("mls", "10"));
    final int top = new Integer(arguments.getOrDefault("mts", "10"));
    columns = new Integer(arguments.getOrDefault("col", "42"));
    printer = new MonospacedBlock(margin, top, columns * 7);
  }

  @Override
  public void printLogo(Map<String, String> parameters) {
    final var dao = springContext.getBean(CatalogoDao.class);
    // Reads a Base64 image from the catalogue entry under a fixed key. A blank or missing entry
    // prints no logo.
    final var logo = StringUtils.trimToNull(dao.nombrePorClave("__020__"));
    if (logo != null) {
      // The image is passed to readAndScaleIfNeeded with the block's padding as both limits.
      final var image = ImageUtils.readAndScaleIfNeeded(Base64.getDecoder().decode(logo),
          printer.getPadding(), printer.getPadding());
      final var j = parameters.get("j");
      // j selects l, c or r, and anything else or no value means left. This local shadows the
      // alignment field, so the logo does not change the alignment of later text.
      final var alignment = "l".equals(j) ? Alignment.Left
          : "c".equals(j) ? Alignment.Center : "r".equals(j) ? Alignment.Right : Alignment.Left;

      printer.addImage(image, alignment);
    }
  }

  @Override
  public void printLine(String data) {
    String str = data;
    // Splits the line into chunks of columns characters, each added with the current style. For
    // example, 100 characters at 42 columns give lines of 42, 42 and 16. An empty string still
    // adds one empty line because the test comes after the first add.
    do {
      printer.addText(StringUtils.substring(str, 0, columns), printMode, fontStyle, bold, borderStyle,
          alignment, background, null);
      str = StringUtils.substring(str, columns);
    } while (str.length() > 0);
  }

  @Override
  public void setStyle(TextSize newMode, Code128Set newStyle, Boolean newBold,
      BorderStyle2 newBorder, Alignment newAlignment, Color2 newBackground, Integer spacing) {
    // Each null argument keeps the current value, so callers change only what they pass.
    if (newMode != null)
      this.printMode = newMode;
    if (newStyle != null)
      this.fontStyle = newStyle;
    if (newBold != null)
      this.bold = newBold;
    if (newBorder != null)
      this.borderStyle = newBorder;
    if (newAlignment != null)
      this.alignment = newAlignment;
    if (newBackground != null)
      this.background = newBackground;
  }

  @Override
  public void printBarcode(BarcodeFormat2 format, String barcode, Integer width, Integer height,
      Code128Set mode, Alignment justify, TextPosition align) {
    // Barcode and QR calls go straight to the current block with the given sizes and alignment.
    printer.addBarcode(format, barcode, width, height, justify, align);
  }

  @Override
  public void printQrCode(QrModel model, String data, Integer size, Alignment alignment,
      ErrorCorrectionLevel errorLevel) {
    printer.addQrCode(model, data, size, alignment);
  }

  @Override
  public void feedAndCut(Integer before, Integer after, CutMode extra) {
    int i = 0;
    // Feeds one blank line before the footer when before is null, and none after it when after is
    // null.
    int z = before != null ? before : 1;
    for (; i < z; i++) {
      printLine("");
    }

    // Center alignment stays in force for later lines until setStyle or setDefaults changes it.
    alignment = Alignment.Center;
    // The footer is padded on both sides to the column width.
    printLine(StringUtils.center("*** CoFac v4.7001 ***", columns));

    if (after != null) {
      for (i = 0, z = after; i < z; i++) {
        printLine("");
      }
    }
    // The finished block becomes a new panel in the view. Clearing printer means another configure
    // is needed before more output, and the resize is scheduled through SwingInvoker.runOnEdt so
    // the layout work runs on the Swing event thread.
    ticketView.addItem(new BlockPanel(printer));
    printer = null;
    SwingInvoker.runOnEdt(this::refreshSize);
  }
}
