/*
 * The panel keeps one filled JasperPrint, a current page index and a zoom. Toolbar actions, the
 * page field, the zoom combo, keys and mouse drags end in setPage or setZoom, which both rebuild
 * the view through showPage. showPage sizes and centers the PageCanvas inside the gray pagePanel
 * and lays transparent link areas over it. paintPage renders the current page at the same zoom
 * with the JasperReports Graphics2D exporter. fitMode records a fit-to-width choice so a resize
 * recomputes the zoom. Printing, PDF and Excel export and mailing all work on the same report.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.ImageMapRenderable;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintAnchorIndex;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleGraphics2DExporterOutput;
import net.sf.jasperreports.export.SimpleGraphics2DReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Shows a filled report one page at a time: a toolbar to print, export, mail, move between pages
 * and zoom, and the page drawn at the chosen zoom with its hyperlinks clickable. Every page change
 * fires "PaginaCambiada", so the page actions can re-check whether they apply.
 */
public class PagedPanel extends JPanel {

    /**
     * The zoom steps shown in the combo, in percent. zoomIn and zoomOut rely on the ascending
     * order.
     */
    private static final int[] ZOOM_PERCENTS = {25, 50, 75, 100, 125, 150, 175, 200, 250, 300, 400};
    /**
     * setZoom clamps every zoom to these bounds, computed fits included; they match the first and
     * last steps, 25% and 400%.
     */
    private static final float MIN_ZOOM = 0.25f;
    private static final float MAX_ZOOM = 4f;
    // Which fit, if any, is kept when the viewer is resized.
    private static final int FIT_NONE = 0;
    private static final int FIT_TEXT_WIDTH = 1;
    private static final int FIT_PAGE_WIDTH = 2;

    final JasperPrint report;
    final ApplicationContext ctx;
    final JRHyperlinkListener hyperlinkListener;
    /**
     * Pixels per report unit. At 1.5 a page 600 units wide is laid out (int) (600 * 1.5) + 1 = 901
     * pixels wide.
     */
    float zoom = 1f;
    /**
     * A zero-based index into report.getPages(); the page field shows it plus one. It stays 0 for
     * an empty report.
     */
    int currentPage;
    /**
     * Every setZoom call overwrites it, so any manual zoom drops a fit; handleResize reads it.
     */
    int fitMode = FIT_NONE;

    final JTextField pageField = new JTextField(4);
    final JLabel pageCountLabel = new JLabel();
    final JComboBox zoomCombo = new JComboBox();
    /**
     * With a null layout, showPage places the canvas and the link areas by absolute bounds.
     */
    final JPanel pagePanel = new JPanel(null);
    final PageCanvas canvas;
    final JScrollPane scrollPane;
    // The link areas of the page shown, each with the hyperlink it opens.
    final Map<JComponent, JRPrintHyperlink> linkAreas = new HashMap<>();
    /**
     * Screen position of the press or of the last drag step. It is null when no drag is under way,
     * which makes handleDrag do nothing.
     */
    Point dragStart;

    public PagedPanel(JasperPrint report, ApplicationContext ctx, JRHyperlinkListener hyperlinkListener) {
        super(new BorderLayout());
        this.report = report;
        this.ctx = ctx;
        this.hyperlinkListener = hyperlinkListener;
        this.canvas = new PageCanvas(this, this);

        JPanel toolbar = new JPanel(new MigLayout("insets 2", "[]2[]2[]2[]8[]8[]2[]2[]2[]2[]2[]8[]2[]2[]8[]2[]2[]"));
        toolbar.add(GuiUtils.createButton(new PrintAction(this)));
        toolbar.add(GuiUtils.createButton(new PdfExportAction(this)));
        toolbar.add(GuiUtils.createButton(new ExcelExportAction(this)));
        toolbar.add(GuiUtils.createButton(new SendPdfAction(this)));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.createButton(new FirstPageAction(this)));
        toolbar.add(GuiUtils.createButton(new PreviousPageAction(this)));
        toolbar.add(GuiUtils.createButton(new NextPageAction(this)));
        toolbar.add(GuiUtils.createButton(new LastPageAction(this)));
        pageField.setToolTipText("Página a mostrar");
        pageField.addActionListener(new ViewerActionForwarder(this));
        toolbar.add(pageField);
        toolbar.add(pageCountLabel);
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.createButton(new ZoomInAction(this)));
        toolbar.add(GuiUtils.createButton(new ZoomOutAction(this)));
        for (int percent : ZOOM_PERCENTS) {
            zoomCombo.addItem(percent + "%");
        }
        // The item is selected before the item listener is added, so the initial 100% does not
        // reach setZoom; zoom already starts at 1.
        zoomCombo.setSelectedItem("100%");
        zoomCombo.addItemListener(new ItemChangeListener(this));
        toolbar.add(zoomCombo, "w 80!");
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.createButton(new CurrentSizeAction(this)));
        toolbar.add(GuiUtils.createButton(new FitWidthAction(this)));
        toolbar.add(GuiUtils.createButton(new PageWidthAction(this)));

        pagePanel.setBackground(Color.gray);
        pagePanel.add(canvas);
        canvas.addMouseListener(new PressReleaseAdapter(this));
        canvas.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                handleDrag(e);
            }
        });
        scrollPane = new JScrollPane(pagePanel);
        // Each scroll unit moves 16 pixels instead of the scroll bar's default single pixel.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.addComponentListener(new ResizeListener(this));
        add(toolbar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // The panel must be focusable to get the key events; handlePress requests focus on each
        // press on the page.
        setFocusable(true);
        addKeyListener(new KeyForwarder(this));
        // This first showPage runs before layout, while the viewport width is still 0, so the page
        // starts at the 10-pixel margin until showPage runs again.
        showPage();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private int pageCount() {
        return report.getPages().size();
    }

    private void setPage(int page) {
        // An empty report has no page to show, so currentPage stays 0 and no change is fired.
        if (pageCount() == 0) {
            return;
        }
        int old = currentPage;
        // With 5 pages, a request for 7 shows index 4 and one for -1 shows index 0. This clamping
        // keeps previousPage and nextPage inside the report at either end.
        currentPage = Math.max(0, Math.min(page, pageCount() - 1));
        showPage();
        // The change fires only when the old and new index differ, so Next on the last page
        // notifies no one.
        firePropertyChange("PaginaCambiada", old, currentPage);
    }

    void firstPage() {
        setPage(0);
    }

    void previousPage() {
        setPage(currentPage - 1);
    }

    void nextPage() {
        setPage(currentPage + 1);
    }

    void goToLastPage() {
        setPage(pageCount() - 1);
    }

    /**
     * Lays out the page at the current zoom, with an area over each hyperlink, and repaints it.
     */
    private void showPage() {
        // The page field shows one-based numbers, so index 0 appears as 1. An empty report shows
        // an empty field and "de 0".
        pageField.setText(pageCount() == 0 ? "" : Integer.toString(currentPage + 1));
        pageCountLabel.setText("de " + pageCount());
        // The previous areas belong to the old page or zoom, so all are removed before new ones
        // are built.
        for (JComponent area : linkAreas.keySet()) {
            pagePanel.remove(area);
        }
        linkAreas.clear();
        // The scaled size is truncated and one pixel added: a 595-unit width at zoom 0.5 gives 297
        // + 1 = 298.
        int width = (int) (report.getPageWidth() * zoom) + 1;
        int height = (int) (report.getPageHeight() * zoom) + 1;
        // The page is centered with a margin of 10 pixels on the gray background.
        int x = Math.max(10, (scrollPane.getViewport().getWidth() - width) / 2);
        canvas.setBounds(x, 10, width, height);
        if (pageCount() > 0) {
            // The link areas share the canvas origin, so their bounds line up with the drawn page.
            addLinkAreas(report.getPages().get(currentPage).getElements(), x, 10);
        }
        // The scroll pane scrolls over this preferred size: the page, 10 pixels to its right, and
        // 10 above and below it.
        pagePanel.setPreferredSize(new Dimension(x + width + 10, height + 20));
        pagePanel.revalidate();
        pagePanel.repaint();
    }

    private void addLinkAreas(List<JRPrintElement> elements, int offsetX, int offsetY) {
        for (JRPrintElement element : elements) {
            // Element positions are in report units relative to their container. They are scaled
            // by zoom and shifted by the container's pixel origin.
            Rectangle bounds = new Rectangle(offsetX + (int) (element.getX() * zoom), offsetY + (int) (element.getY() * zoom),
                    (int) (element.getWidth() * zoom), (int) (element.getHeight() * zoom));
            // An image map gets one overlay over the whole image. The overlay receives the
            // unscaled image size and the map that holds the clickable areas.
            if (element instanceof JRPrintImage image && image.getRenderer() instanceof ImageMapRenderable map
                    && map.hasImageAreaHyperlinks()) {
                HyperlinkOverlayPanel overlay = new HyperlinkOverlayPanel(this,
                        new Rectangle(0, 0, element.getWidth(), element.getHeight()), map);
                overlay.setOpaque(false);
                overlay.setBounds(bounds);
                pagePanel.add(overlay, 0);
                // Stored with a null hyperlink, so showPage removes it with the others while
                // handleClick finds no link for it.
                linkAreas.put(overlay, null);
            } else if (element instanceof JRPrintHyperlink link
                    && link.getHyperlinkTypeValue() != null && link.getHyperlinkTypeValue() != HyperlinkTypeEnum.NONE) {
                // A plain link gets a transparent panel with a hand cursor over the element's
                // area.
                JPanel area = new JPanel();
                area.setOpaque(false);
                area.setBounds(bounds);
                area.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                area.setToolTipText(hyperlinkTooltip(link));
                area.addMouseListener(new ClickAdapter(this));
                // Index 0 puts the area in front of the canvas, which was added first, so the area
                // gets the mouse events.
                pagePanel.add(area, 0);
                linkAreas.put(area, link);
            }
            // Frames are entered recursively. Their offset adds the frame position and its left
            // and top padding, scaled, so nested elements are placed from the frame's inner
            // corner.
            if (element instanceof JRPrintFrame frame) {
                addLinkAreas(frame.getElements(), offsetX + (int) ((frame.getX() + frame.getLineBox().getLeftPadding()) * zoom),
                        offsetY + (int) ((frame.getY() + frame.getLineBox().getTopPadding()) * zoom));
            }
        }
    }

    /**
     * Draws the current page on the given graphics, which is disposed afterwards.
     */
    void paintPage(Graphics2D g) {
        try {
            g.setColor(Color.white);
            // The canvas is cleared to white first, so an empty report shows a blank page.
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (pageCount() == 0) {
                return;
            }
            // A new exporter is built on every call, so each drawing uses currentPage and zoom as
            // they are at that moment.
            JRGraphics2DExporter exporter = new JRGraphics2DExporter(DefaultJasperReportsContext.getInstance());
            exporter.setExporterInput(new SimpleExporterInput(report));
            SimpleGraphics2DExporterOutput output = new SimpleGraphics2DExporterOutput();
            output.setGraphics2D(g);
            exporter.setExporterOutput(output);
            SimpleGraphics2DReportConfiguration configuration = new SimpleGraphics2DReportConfiguration();
            configuration.setPageIndex(currentPage);
            configuration.setZoomRatio(zoom);
            exporter.setConfiguration(configuration);
            exporter.exportReport();
        } catch (JRException e) {
            // The JRException is rethrown unchecked, so callers need not declare it.
            throw new JRRuntimeException(e);
        } finally {
            // The graphics is disposed even on error or for an empty report, so callers must pass
            // one they no longer need, such as a copy.
            g.dispose();
        }
    }

    private void setZoom(float newZoom, int newFitMode) {
        // The fit mode is stored even when the zoom stays the same, so choosing a fit at the
        // current zoom still keeps it on resize.
        fitMode = newFitMode;
        // A fit that computes 0.1 for a narrow window is drawn at 0.25.
        float value = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        // An unchanged zoom skips the rebuild, so repeated calls with the same value cost nothing.
        if (value == zoom) {
            return;
        }
        zoom = value;
        showPage();
    }

    void zoomIn() {
        // Steps to the next listed zoom above the current one.
        for (int percent : ZOOM_PERCENTS) {
            // The 0.001 margin keeps float error from choosing the current step: at 0.75 the next
            // step taken is 100%. A fitted zoom of 1.37 steps to 150%, and at 400% nothing
            // happens.
            if (percent / 100f > zoom + 0.001f) {
                zoomCombo.setSelectedItem(percent + "%");
                setZoom(percent / 100f, FIT_NONE);
                return;
            }
        }
    }

    void zoomOut() {
        // Walks the steps from the largest down to find the first one below the zoom; at 25% none
        // is lower and nothing changes.
        for (int i = ZOOM_PERCENTS.length - 1; i >= 0; i--) {
            if (ZOOM_PERCENTS[i] / 100f < zoom - 0.001f) {
                zoomCombo.setSelectedItem(ZOOM_PERCENTS[i] + "%");
                setZoom(ZOOM_PERCENTS[i] / 100f, FIT_NONE);
                return;
            }
        }
    }

    void currentSize() {
        zoomCombo.setSelectedItem("100%");
        setZoom(1f, FIT_NONE);
    }

    /**
     * Fits the printed area, the page without its left and right margins, to the visible width.
     */
    void fitWidth() {
        // A missing margin counts as 0.
        int left = report.getLeftMargin() != null ? report.getLeftMargin() : 0;
        int right = report.getRightMargin() != null ? report.getRightMargin() : 0;
        // Keeps the divisor at least 1 even when the margins fill the whole page width.
        int textWidth = Math.max(1, report.getPageWidth() - left - right);
        // The 20 pixels are the 10-pixel margins on both sides. An 820-pixel viewport and a
        // 500-unit printed width give 800 / 500 = 1.6.
        setZoom((float) (scrollPane.getViewport().getWidth() - 20) / textWidth, FIT_TEXT_WIDTH);
        // Shows the printed area from its left edge.
        scrollPane.getHorizontalScrollBar().setValue((int) (left * zoom));
    }

    void fitPageWidth() {
        // The same as fitWidth but with the whole page: 820 pixels for a 600-unit page gives 800 /
        // 600, about 1.33.
        setZoom((float) (scrollPane.getViewport().getWidth() - 20) / Math.max(1, report.getPageWidth()), FIT_PAGE_WIDTH);
    }

    /**
     * A fit is recomputed from the new viewport width. Without a fit the zoom is kept, and
     * showPage only re-centers the page.
     */
    void handleResize(ComponentEvent e) {
        if (fitMode == FIT_TEXT_WIDTH) {
            fitWidth();
        } else if (fitMode == FIT_PAGE_WIDTH) {
            fitPageWidth();
        } else {
            showPage();
        }
    }

    static void onItemChanged(PagedPanel owner, ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // The items are the "NN%" strings built in the constructor, so "125%" gives 1.25.
            // DESELECTED events for the old item are ignored.
            String percent = StringUtils.removeEnd((String) evt.getItem(), "%");
            owner.setZoom(Integer.parseInt(percent) / 100f, FIT_NONE);
        }
    }

    /**
     * Enter in the page number field shows that page; a number outside the report is ignored.
     */
    static void handleAction(PagedPanel viewer, ActionEvent e) {
        // Only digits pass; a sign or a blank text goes to the reset below. Leading and trailing
        // spaces are trimmed first.
        String text = StringUtils.trimToEmpty(viewer.pageField.getText());
        if (StringUtils.isNumeric(text) && !text.isEmpty()) {
            int page = Integer.parseInt(text);
            if (page >= 1 && page <= viewer.pageCount()) {
                viewer.setPage(page - 1);
                return;
            }
        }
        // A rejected entry puts the current page back in the field: "0" or "99" in a 5-page report
        // shows the current page number again.
        viewer.pageField.setText(Integer.toString(viewer.currentPage + 1));
    }

    void handleKey(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_PAGE_UP -> previousPage();
            case KeyEvent.VK_PAGE_DOWN -> nextPage();
            case KeyEvent.VK_HOME -> firstPage();
            case KeyEvent.VK_END -> goToLastPage();
            // Both the keypad codes and the main-keyboard plus and minus codes change the zoom.
            case KeyEvent.VK_ADD, KeyEvent.VK_PLUS -> zoomIn();
            case KeyEvent.VK_SUBTRACT, KeyEvent.VK_MINUS -> zoomOut();
            default -> {
            }
        }
    }

    void handlePress(MouseEvent e) {
        // A press on the page gives the panel the focus, so the page and zoom keys work
        // afterwards.
        requestFocusInWindow();
        // Screen coordinates stay fixed while the view scrolls under the pointer; coordinates
        // relative to the canvas would move with each scroll.
        dragStart = e.getLocationOnScreen();
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    void handleRelease(MouseEvent e) {
        dragStart = null;
        canvas.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Dragging the page scrolls it the other way, as if the page were pulled.
     */
    void handleDrag(MouseEvent e) {
        if (dragStart == null) {
            return;
        }
        Point now = e.getLocationOnScreen();
        Rectangle view = scrollPane.getViewport().getViewRect();
        // Moving the mouse 30 pixels right shifts the view rectangle 30 to the left, so the page
        // follows the pointer.
        view.translate(dragStart.x - now.x, dragStart.y - now.y);
        // The viewport scrolls only as far as the panel extends, so a drag past an edge stops
        // there.
        pagePanel.scrollRectToVisible(view);
        // The reference point moves on each step, so every drag event scrolls only by its own
        // distance.
        dragStart = now;
    }

    void handleClick(MouseEvent evt) {
        // The clicked component is the link area itself. Image-map overlays are stored with null
        // and are skipped here.
        JRPrintHyperlink link = linkAreas.get(evt.getComponent());
        if (link != null) {
            openHyperlink(link);
        }
    }

    String hyperlinkTooltip(JRPrintHyperlink link) {
        // A tooltip set in the report wins. Otherwise one is built from the link type: a page link
        // to 3 shows "Página 3".
        if (link.getHyperlinkTooltip() != null) {
            return link.getHyperlinkTooltip();
        }
        HyperlinkTypeEnum type = link.getHyperlinkTypeValue();
        if (type == HyperlinkTypeEnum.REFERENCE) {
            return link.getHyperlinkReference();
        } else if (type == HyperlinkTypeEnum.LOCAL_PAGE && link.getHyperlinkPage() != null) {
            return "Página " + link.getHyperlinkPage();
        } else if (type == HyperlinkTypeEnum.LOCAL_ANCHOR) {
            return link.getHyperlinkAnchor();
        }
        // Other types, and a page link without a number, get no tooltip.
        return null;
    }

    /**
     * The listener given with the report handles every link; without one, pages and anchors of
     * this report are shown and references open in the browser.
     */
    void openHyperlink(JRPrintHyperlink link) {
        try {
            if (hyperlinkListener != null) {
                hyperlinkListener.gotoHyperlink(link);
                return;
            }
            HyperlinkTypeEnum type = link.getHyperlinkTypeValue();
            if (type == HyperlinkTypeEnum.LOCAL_PAGE && link.getHyperlinkPage() != null) {
                // Report page numbers are one-based, and setPage clamps, so a link past the end
                // shows the last page.
                setPage(link.getHyperlinkPage() - 1);
            } else if (type == HyperlinkTypeEnum.LOCAL_ANCHOR && link.getHyperlinkAnchor() != null) {
                // The anchor index of this report holds the zero-based page of each anchor; an
                // unknown name does nothing.
                JRPrintAnchorIndex anchor = report.getAnchorIndexes().get(link.getHyperlinkAnchor());
                if (anchor != null) {
                    setPage(anchor.getPageIndex());
                }
            } else if (type == HyperlinkTypeEnum.REFERENCE && link.getHyperlinkReference() != null) {
                // A malformed reference or a platform that cannot browse throws here, and both end
                // in the error dialog below.
                Desktop.getDesktop().browse(new URI(link.getHyperlinkReference()));
            }
        } catch (Exception ex) {
            showError(ex);
        }
    }

    private Window getWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    private void showError(Exception ex) {
        // The stack trace goes to standard error as well as to the dialog.
        ex.printStackTrace();
        JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
    }

    private String fileName(String extension) {
        // A report without a name becomes "reporte" plus the extension, for example "reporte.pdf".
        return (StringUtils.isBlank(report.getName()) ? "reporte" : report.getName()) + extension;
    }

    private void exportPdfTo(File file) throws JRException {
        JRPdfExporter exporter = new JRPdfExporter(DefaultJasperReportsContext.getInstance());
        exporter.setExporterInput(new SimpleExporterInput(report));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
        exporter.exportReport();
    }

    void print() {
        try {
            // The true flag shows the print dialog first.
            JasperPrintManager.getInstance(DefaultJasperReportsContext.getInstance()).print(report, true);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    void exportPdf() {
        // The report name is proposed as the file; a null file ends without exporting.
        File file = FileChooserHelper.chooseSaveFile(getWindow(), new File(fileName(".pdf")), "pdf");
        if (file == null) {
            return;
        }
        try {
            exportPdfTo(file);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    void exportExcel() {
        File file = FileChooserHelper.chooseSaveFile(getWindow(), new File(fileName(".xlsx")), "excel");
        if (file == null) {
            return;
        }
        try {
            JRXlsxExporter exporter = new JRXlsxExporter(DefaultJasperReportsContext.getInstance());
            exporter.setExporterInput(new SimpleExporterInput(report));
            exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
            exporter.exportReport();
        } catch (Exception ex) {
            showError(ex);
        }
    }

    /**
     * Mails the report as a PDF from a mail account of the company, to the address and with the
     * title and text given in the contact dialog.
     */
    void sendPdf() {
        try {
            DataAccess dataAccess = ctx.getBean(DataAccess.class);
            int accountId = CfdiReportUtils.selectCorreoAccountId(dataAccess, ctx.getBean(AppContext.class), getWindow());
            // -1 from the account selection ends without sending.
            if (accountId == -1) {
                return;
            }
            ContactDialog dialog = new ContactDialog(getWindow(), true, true);
            dialog.setTitle("Envío de Reporte");
            dialog.buildLayout();
            dialog.setSize(900, 650);
            // The report name is passed without an extension; a false result from load ends
            // without sending.
            if (!dialog.load("", fileName(""), "Se adjunta el reporte en PDF")) {
                return;
            }
            // The PDF is written to a temporary file, read back as bytes for the token, and left
            // for deletion when the JVM exits.
            File pdf = File.createTempFile("cofac", ".pdf");
            pdf.deleteOnExit();
            exportPdfTo(pdf);
            String fileToken = dataAccess.buildFileToken(fileName(".pdf"), FileUtils.readFileToByteArray(pdf));
            // The attachment list holds only the one token built from the PDF.
            dataAccess.saveRecordWithList(accountId, dialog.getEmail(), dialog.getSubject(), dialog.getContactData(),
                    CollectionUtils.toList(new String[] {fileToken}));
            JOptionPane.showMessageDialog(getWindow(), "Reporte enviado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Any failure, from the bean lookup to the send, shows the error dialog, and no
            // success message appears.
            showError(ex);
        }
    }
}
