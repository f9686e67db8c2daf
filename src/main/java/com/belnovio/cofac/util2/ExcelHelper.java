/*
 * Static helpers around Apache POI that create, open, write and close workbooks, and read and
 * write typed cell values. Workbooks come from a file name's extension or from a stream. They are
 * filled through getOrCreateRow and the setCell family, which reuse an existing cell or create
 * one. They leave through writeWorkbookToFile, writeWorkbookToPath, workbookToBytes or
 * saveToTempFile, each of which closes the workbook after writing, so it cannot be edited
 * afterwards. Reading goes through getCellValue, which maps cell types to String, BigDecimal or
 * Boolean and throws on error cells; the typed getters build on it. LocalDate and LocalDateTime
 * values are converted to and from Excel 1900 serial numbers by this class's own arithmetic, and
 * booleans are stored as the text SI or NO, which getCellBoolean reads back as true or false.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {
    /**
     * Indexed by toCellAddress with a zero-based letter position, so index 0 is A and index 25 is
     * Z.
     */
    public static final String COLUMN_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Nanoseconds in one day (86,400 seconds times one billion), used to turn the fractional part
     * of a serial number into a time of day.
     */
    private static final BigDecimal NANOS_PER_DAY = BigDecimal.valueOf(86_400_000_000_000.0);
    /**
     * Half a millisecond in nanoseconds; adding it before truncating to milliseconds rounds to the
     * nearest millisecond instead of rounding down.
     */
    private static final BigDecimal HALF_MILLI_NANOS = BigDecimal.valueOf(500_000.0);

    /**
     * Builds an A1-style reference from zero-based row and column, with at most two letters, so
     * columns 0 to 701 (A to ZZ) are covered. Example: row 0, col 27 gives firstLetter 1 ("A") and
     * secondLetter 1 ("B"), so the result is "AB1"; col 25 gives firstLetter 0, so only "Z" is
     * written.
     */
    public static String toCellAddress(int row, int col) {
        int firstLetter = col / 26;
        int secondLetter = col % 26;

        StringBuilder sb = new StringBuilder();
        if (firstLetter > 0) {
            // firstLetter counts from 1 here (1 is A), while secondLetter counts from 0, hence the
            // minus one.
            sb.append(COLUMN_LETTERS.substring(firstLetter - 1, firstLetter));
        }
        sb.append(COLUMN_LETTERS.substring(secondLetter, secondLetter + 1));
        // Excel row numbers are one-based, so the zero-based row is shifted by one.
        sb.append(row + 1);

        return sb.toString();
    }

    /**
     * Joins two cell references with a colon, for example (0,0,9,2) gives "A1:C10"; the corners
     * are written in the order given and not sorted.
     */
    public static String toRangeAddress(int firstRow, int firstCol, int lastRow, int lastCol) {
        StringBuilder sb = new StringBuilder();
        sb.append(toCellAddress(firstRow, firstCol));
        sb.append(":");
        sb.append(toCellAddress(lastRow, lastCol));
        return sb.toString();
    }

    /**
     * The three factories give the binary .xls model, the in-memory .xlsx model and the streaming
     * .xlsx model respectively.
     */
    public static HSSFWorkbook createXlsWorkbook() {
        return new HSSFWorkbook();
    }

    public static XSSFWorkbook createXlsxWorkbook() {
        return new XSSFWorkbook();
    }

    public static SXSSFWorkbook createStreamingWorkbook() {
        return new SXSSFWorkbook();
    }

    /**
     * Deletes any existing file first, then picks the format from the lower-cased extension, so
     * "Report.XLSX" yields an .xlsx workbook; any other extension throws. Nothing is written to
     * disk here; the caller writes the returned workbook later.
     */
    public static Workbook createWorkbookForFile(File file) {
        if (file.exists()) {
            // deleteQuietly does not throw when the file cannot be removed, unlike the Path
            // variant below, which wraps the IOException.
            FileUtils.deleteQuietly(file);
        }

        String filename = file.getName().toLowerCase();
        if (!filename.endsWith(".xls") && !filename.endsWith(".xlsx")) {
            throw new RuntimeException("El nombre del archivo es inválido");
        }

        // ".xlsx" does not end with ".xls", so this test alone separates the two accepted
        // extensions.
        if (filename.endsWith(".xls")) {
            return createXlsWorkbook();
        }
        return createXlsxWorkbook();
    }

    /**
     * Path counterpart of createWorkbookForFile with the same extension rule; a failed delete
     * surfaces as a RuntimeException before the name is checked.
     */
    public static Workbook createWorkbookForPath(Path file) {
        if (Files.exists(file)) {
            try {
                Files.delete(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        String filename = file.getFileName().toString().toLowerCase();
        if (!filename.endsWith(".xls") && !filename.endsWith(".xlsx")) {
            throw new RuntimeException("El nombre del archivo es inválido");
        }

        if (filename.endsWith(".xls")) {
            return createXlsWorkbook();
        }
        return createXlsxWorkbook();
    }

    /**
     * Reads an existing .xls or .xlsx file; the stream is closed by try-with-resources once
     * WorkbookFactory has read it. Errors from readWorkbook are already RuntimeExceptions and get
     * wrapped once more here.
     */
    public static Workbook openWorkbookFile(File file) {
        if (!file.exists()) {
            throw new RuntimeException("El archivo no existe");
        }

        try (InputStream stream = FileUtils.openInputStream(file)) {
            return readWorkbook(stream);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static Workbook openWorkbookPath(Path file) {
        if (Files.notExists(file)) {
            throw new RuntimeException("El archivo no existe");
        }

        try (InputStream stream = Files.newInputStream(file)) {
            return readWorkbook(stream);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * WorkbookFactory detects the format from the stream content rather than from any file name,
     * so either format can be read; checked exceptions are rethrown unchecked.
     */
    public static Workbook readWorkbook(InputStream stream) {
        try {
            return WorkbookFactory.create(stream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The caller must close workbooks it only reads; the write methods below close theirs
     * themselves.
     */
    public static void closeWorkbook(Workbook workbook) {
        try {
            workbook.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes and then closes the workbook, so the workbook must not be used after this call; close
     * only runs if write succeeded. The output file is created or overwritten.
     */
    public static File writeWorkbookToFile(Workbook workbook, File file) {
        try (OutputStream stream = new FileOutputStream(file)) {
            workbook.write(stream);
            workbook.close();
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same write-then-close contract as writeWorkbookToFile, using NIO streams, which create or
     * truncate the target file.
     */
    public static Path writeWorkbookToPath(Workbook workbook, Path file) {
        try (OutputStream stream = Files.newOutputStream(file)) {
            workbook.write(stream);
            workbook.close();
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes the whole workbook into memory and closes it; the returned array is the complete
     * file content.
     */
    public static byte[] workbookToBytes(Workbook workbook) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            workbook.write(os);
            workbook.close();
            return os.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the workbook to the system temp directory under a name made of the given base, a
     * random unsigned 64-bit number and the extension matching the workbook type, so repeated
     * calls with the same name do not collide. The file is removed when the JVM exits, and the
     * workbook is closed by the write.
     */
    public static File saveToTempFile(Workbook workbook, String filename) {
        String tmpPath = System.getProperty("java.io.tmpdir");

        // Only HSSF workbooks are treated as .xls; XSSF and streaming workbooks both get .xlsx.
        String extension = workbook instanceof HSSFWorkbook ? "xls" : "xlsx";
        if (filename.endsWith(extension)) {
            // Si el nombre de archivo ya incluye la extensión, se quita
            filename = filename.substring(0, Math.max(0, filename.length() - extension.length() - 1));
        }

        final SecureRandom random = new SecureRandom();

        File file = new File(tmpPath, String.format("%s-%s.%s", filename, Long.toUnsignedString(random.nextLong()), extension));
        file = writeWorkbookToFile(workbook, file);
        file.deleteOnExit();
        return file;
    }

    /**
     * Explicit null check so a missing workbook fails here; an out-of-range index is left to POI,
     * which throws.
     */
    public static Sheet getSheetByIndex(Workbook workbook, int sheetIndex) {
        if (workbook == null) {
            throw new NullPointerException();
        }
        return workbook.getSheetAt(sheetIndex);
    }

    /**
     * POI returns null when no sheet has that name, so callers must check the result.
     */
    public static Sheet getSheetByName(Workbook workbook, String sheetName) {
        if (workbook == null) {
            throw new NullPointerException();
        }
        return workbook.getSheet(sheetName);
    }

    public static Sheet createSheet(Workbook workbook, String sheetName) {
        return workbook.createSheet(sheetName);
    }

    /**
     * Fills rows 1 to 4 of the sheet with a logo, the company name, its RFC, the report name and a
     * custom line, each centered in a region merged over columns 2 to 8 (C to I). The current date
     * and time goes in column 9 of the second row. Each call adds three new fonts and styles to
     * the workbook, and a second call on the same sheet would add the same merged regions again.
     */
    public static void writeReportHeader(Workbook wk, Sheet sheet, EmpresaDto empresa, String reportName, String customHeader) {
        final int rowIndexNombre = 1;
        final int rowIndexDetails = 2;
        final int rowIndexDateRefer = 3;
        final int rowIndexDateGeneration = 4;

        // Insertar imagen de cabecera
        try (InputStream is = ResourceUtils.getInputStream("com/belnovio/cofac/valkyrie/resources/images/cofac_excel.jpg")) {
            // The image is stored once in the workbook and then placed on this sheet through the
            // drawing patriarch and a client anchor.
            int picture = wk.addPicture(IOUtils.toByteArray(is), Workbook.PICTURE_TYPE_JPEG);
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = wk.getCreationHelper().createClientAnchor();
            // Keeps the logo at a fixed size and position when rows or columns around it are
            // resized.
            anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
            anchor.setDx1(0);
            anchor.setDy1(190800);
            anchor.setDx2(1144800);
            anchor.setDy2(417600);
            drawing.createPicture(anchor, picture);
        } catch (Exception e) {
            // Si la imagen no se puede cargar, el encabezado se genera sin ella
        }

        CellStyle cellStyleTitle = wk.createCellStyle();
        cellStyleTitle.setFont(ExcelHelper.createFont(wk, null, 14, true, false));
        cellStyleTitle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle cellStyleBold = wk.createCellStyle();
        cellStyleBold.setFont(ExcelHelper.createFont(wk, null, 10, true, false));
        cellStyleBold.setAlignment(HorizontalAlignment.CENTER);

        CellStyle cellStyleRegular = wk.createCellStyle();
        cellStyleRegular.setFont(ExcelHelper.createFont(wk, null, 10, false, false));

        Row row1 = getOrCreateRow(sheet, rowIndexNombre);
        // The merge covers one row and columns 2 to 8, so the centered text spans that whole
        // width.
        sheet.addMergedRegion(new CellRangeAddress(row1.getRowNum(), row1.getRowNum(), 2, 8));
        setCellStringStyled(row1, 2, empresa.getNombre(), cellStyleTitle);

        Row row2 = getOrCreateRow(sheet, rowIndexDetails);
        sheet.addMergedRegion(new CellRangeAddress(row2.getRowNum(), row2.getRowNum(), 2, 8));
        setCellStringStyled(row2, 2, "RFC: " + empresa.getRfc(), cellStyleBold);
        // Column 9 lies just outside the merged region, so the timestamp sits to its right.
        setCellStringStyled(row2, 9, FormatUtils.FullDateTimeFormat.format(new Date()), cellStyleRegular);


        Row row3 = getOrCreateRow(sheet, rowIndexDateRefer);
        sheet.addMergedRegion(new CellRangeAddress(row3.getRowNum(), row3.getRowNum(), 2, 8));
        setCellStringStyled(row3, 2, reportName, cellStyleTitle);


        Row row4 = getOrCreateRow(sheet, rowIndexDateGeneration);
        sheet.addMergedRegion(new CellRangeAddress(row4.getRowNum(), row4.getRowNum(), 2, 8));
        setCellStringStyled(row4, 2, customHeader, cellStyleBold);
    }

    /**
     * Reuses an existing row so cells already written in it survive; createRow on an existing
     * index would replace it.
     */
    public static Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * Missing or blank cells give "" from getCellValue, so this never returns null; numbers come
     * back in BigDecimal's toString form.
     */
    public static String getCellText(Row row, int colIndex) {
        return getCellValue(row, colIndex).toString();
    }

    /**
     * Numbers are formatted with FormatUtils.ExcelFormat instead of BigDecimal.toString; strings
     * and booleans pass through toString.
     */
    public static String getCellDisplayText(Row row, int colIndex) {
        Object o = getCellValue(row, colIndex);
        if (o instanceof BigDecimal) {
            return FormatUtils.ExcelFormat.format(o);
        }
        return o.toString();
    }

    /**
     * Blank cells and whitespace-only strings give NumericUtils.ZERO; any other text, or a
     * boolean, throws with the value in the message.
     */
    public static BigDecimal getCellDecimal(Row row, int colIndex) {
        Object o = getCellValue(row, colIndex);
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o.toString().trim().length() == 0) {
            return NumericUtils.ZERO;
        }
        throw new RuntimeException("El valor no es numérico: " + o);
    }

    /**
     * Booleans pass through; numbers are true unless their integer part is 0, so 0.5 gives false
     * and 2 gives true. Text is trimmed and lower-cased: "si", "sí" or "no" are recognized, which
     * matches the "SI"/"NO" written by setCellBooleanStyled, otherwise only "true" gives true.
     * Blank cells give false.
     */
    public static Boolean getCellBoolean(Row row, int colIndex) {
        Object value = getCellValue(row, colIndex);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
        } else if (value instanceof String) {
            String str = StringUtils.trimToEmpty((String) value).toLowerCase();
            if (str.equals("si") || str.equals("sí")) {
                return Boolean.TRUE;
            } else if (str.equals("no")) {
                return Boolean.FALSE;
            } else {
                return Boolean.parseBoolean(str);
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Reads a date stored either as a date-formatted number or as text in
     * FormatUtils.SimpleDateFormat; a plain number without date format, a missing cell or any
     * other type gives null.
     */
    public static Date getCellDate(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell != null) {
            if (cell.getCellType() == CellType.NUMERIC) {
                double value = cell.getNumericCellValue();
                if (DateUtil.isCellDateFormatted(cell)) {
                    return DateUtil.getJavaDate(value);
                }
            } else if (cell.getCellType() == CellType.STRING) {
                String value = cell.getStringCellValue();
                return FormatUtils.parse(FormatUtils.SimpleDateFormat, value);
            }
        }
        return null;
    }

    /**
     * Same rules as getCellDate, but numbers go through excelSerialToDateTime and keep only the
     * date part, and text is parsed with LocalDateUtils.SimpleDateFormat.
     */
    public static LocalDate getCellLocalDate(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell != null) {
            if (cell.getCellType() == CellType.NUMERIC) {
                double value = cell.getNumericCellValue();
                if (DateUtil.isCellDateFormatted(cell)) {
                    LocalDateTime dateTime = excelSerialToDateTime(value);
                    return dateTime.toLocalDate();
                }
            } else if (cell.getCellType() == CellType.STRING) {
                String value = cell.getStringCellValue();
                return LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormat, value);
            }
        }
        return null;
    }

    /**
     * Numbers keep both date and time of day from the serial; text must match
     * LocalDateUtils.FullDateTimeFormat.
     */
    public static LocalDateTime getCellLocalDateTime(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell != null) {
            if (cell.getCellType() == CellType.NUMERIC) {
                double value = cell.getNumericCellValue();
                if (DateUtil.isCellDateFormatted(cell)) {
                    return excelSerialToDateTime(value);
                }
            } else if (cell.getCellType() == CellType.STRING) {
                String value = cell.getStringCellValue();
                return LocalDateUtils.parseDateTime(LocalDateUtils.FullDateTimeFormat, value);
            }
        }
        return null;
    }

    /**
     * Convierte un número de serie de Excel (sistema de fechas 1900) a {@link LocalDateTime},
     * redondeado a milisegundos.
     */
    private static LocalDateTime excelSerialToDateTime(double serial) {
        // Serials that POI rejects as dates give null instead of a date.
        if (!DateUtil.isValidExcelDate(serial)) {
            return null;
        }

        // BigDecimal keeps the split into whole days and fraction from adding binary rounding
        // error to the time of day.
        BigDecimal bigSerial = BigDecimal.valueOf(serial);

        // integral days
        int wholeDays = bigSerial.intValue();

        final int startYear = 1900;
        int dayAdjust = -1; // Excel thinks 2/29/1900 is a valid date, which it isn't
        if (wholeDays < 61) {
            // Date is prior to 3/1/1900, so adjust because Excel thinks 2/29/1900 exists
            // If Excel date == 2/29/1900, will become 3/1/1900 in Java representation
            dayAdjust = 0;
        }

        // Serial 1 adds zero days and lands on the first day of startYear. A fraction of 0.5
        // becomes 0.5 times 86.4e12, that is 43.2e12 nanoseconds or 12 hours, plus half a
        // millisecond before the truncation to milliseconds.
        LocalDateTime localDate = LocalDateTime.of(startYear, 1, 1, 0, 0)
                .plusDays(wholeDays + dayAdjust - 1L) // -1 because 1/1/1900 = 1
                .plusNanos(bigSerial.subtract(BigDecimal.valueOf(wholeDays)).multiply(NANOS_PER_DAY).add(HALF_MILLI_NANOS).longValue())
                .truncatedTo(ChronoUnit.MILLIS);

        return localDate;
    }

    /**
     * Maps a cell to a Java value: text to String, numbers (dates included) to BigDecimal,
     * booleans to Boolean. Formulas use their cached result, so no evaluation happens here.
     * Missing cells, blank cells and formulas with a blank cached result all give "", while error
     * cells and formulas cached as errors throw.
     */
    public static Object getCellValue(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell != null) {
            if (cell.getCellType() == CellType.STRING) {
                return cell.getStringCellValue();
            } else if (cell.getCellType() == CellType.NUMERIC) {
                return NumericUtils.newBg(cell.getNumericCellValue());
            } else if (cell.getCellType() == CellType.BOOLEAN) {
                return cell.getBooleanCellValue();
            } else if (cell.getCellType() == CellType.FORMULA) {
                if (cell.getCachedFormulaResultType() == CellType.STRING) {
                    return cell.getStringCellValue();
                } else if (cell.getCachedFormulaResultType() == CellType.NUMERIC) {
                    return NumericUtils.newBg(cell.getNumericCellValue());
                } else if (cell.getCachedFormulaResultType() == CellType.BOOLEAN) {
                    return cell.getBooleanCellValue();
                } else if (cell.getCachedFormulaResultType() == CellType.ERROR) {
                    throw new RuntimeException("La fórmula contiene errores");
                }
            } else if (cell.getCellType() == CellType.ERROR) {
                throw new RuntimeException("La celda contiene errores");
            }
        }
        return "";
    }

    /**
     * A null value writes nothing and returns null, leaving any existing cell unchanged; a
     * non-null value is stored as a double, so digits beyond double precision are lost.
     */
    public static Cell setCellDecimal(Row row, int colIndex, BigDecimal value) {
        if (value != null) {
            return setCellDoubleStyled(row, colIndex, value.doubleValue(), null);
        }
        return null;
    }

    public static Cell setCellDecimalStyled(Row row, int colIndex, BigDecimal value, CellStyle cellStyle) {
        if (value != null) {
            return setCellDoubleStyled(row, colIndex, value.doubleValue(), cellStyle);
        }
        return null;
    }

    public static Cell setCellDouble(Row row, int colIndex, double value) {
        return setCellDoubleStyled(row, colIndex, value, null);
    }

    /**
     * Reuses an existing cell so its position in the row is kept; the style is always replaced,
     * and the unstyled variants pass null, which drops any style a reused cell had.
     */
    public static Cell setCellDoubleStyled(Row row, int colIndex, double value, CellStyle cellStyle) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellValue(value);
        cell.setCellStyle(cellStyle);
        return cell;
    }

    public static Cell setCellString(Row row, int colIndex, String value) {
        return setCellStringStyled(row, colIndex, value, null);
    }

    /**
     * All string setters end here; the value is stored as a plain string cell.
     */
    public static Cell setCellStringStyled(Row row, int colIndex, String value, CellStyle cellStyle) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellValue(value);
        cell.setCellStyle(cellStyle);
        return cell;
    }

    public static Cell setCellDate(Row row, int colIndex, Date value) {
        return setCellDateStyled(row, colIndex, value, null);
    }

    /**
     * A null date leaves the cell untouched and returns null; a style with a date format is needed
     * for Excel to show the number as a date.
     */
    public static Cell setCellDateStyled(Row row, int colIndex, Date value, CellStyle cellStyle) {
        if (value != null) {
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }
            cell.setCellValue(value);
            cell.setCellStyle(cellStyle);
            return cell;
        }
        return null;
    }

    public static Cell setCellLocalDate(Row row, int colIndex, LocalDate value) {
        return setCellLocalDateStyled(row, colIndex, value, null);
    }

    /**
     * Stores the date as an Excel 1900 serial computed by toExcelSerial with midnight as the time,
     * so the cell holds a whole number; a year before 1900 makes toExcelSerial return -1, which is
     * written as is.
     */
    public static Cell setCellLocalDateStyled(Row row, int colIndex, LocalDate value, CellStyle cellStyle) {
        if (value != null) {
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }
            double excelDate = toExcelSerial(value.getYear(), value.getDayOfYear(), 0, 0, 0, 0, false);
            cell.setCellValue(excelDate);
            cell.setCellStyle(cellStyle);
            return cell;
        }
        return null;
    }

    public static Cell setCellLocalDateTime(Row row, int colIndex, LocalDateTime value) {
        return setCellLocalDateTimeStyled(row, colIndex, value, null);
    }

    public static Cell setCellLocalDateTimeStyled(Row row, int colIndex, LocalDateTime value, CellStyle cellStyle) {
        if (value != null) {
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }
            // Nanoseconds are cut down to whole milliseconds, so any sub-millisecond part is
            // dropped rather than rounded.
            double excelDate = toExcelSerial(value.getYear(), value.getDayOfYear(),
                    value.getHour(), value.getMinute(), value.getSecond(), value.getNano() / 1_000_000,
                    false);
            cell.setCellValue(excelDate);
            cell.setCellStyle(cellStyle);
            return cell;
        }
        return null;
    }

    /**
     * Convierte una fecha y hora a número de serie de Excel.
     *
     * @param year             año
     * @param day              día del año (desde 1)
     * @param hr               horas
     * @param min              minutos
     * @param sec              segundos
     * @param millisec         milisegundos
     * @param use1904windowing usar el sistema de fechas 1904
     * @return número de serie de Excel, o -1 si el año es anterior al inicio del sistema
     */
    private static double toExcelSerial(int year, int day, int hr, int min, int sec, int millisec, boolean use1904windowing) {
        if ((!use1904windowing && year < 1900) || (use1904windowing && year < 1904)) {
            return -1;
        }

        // Time of day as a fraction of the 86,400,000 milliseconds in a day, for example
        // 12:00:00.000 gives 0.5.
        double fraction = (((hr * 60.0 + min) * 60.0 + sec) * 1000.0 + millisec) / 8.64E07;
        double value = fraction + toExcelDayNumber(year, day, use1904windowing);

        // From day number 60 on, one is added because the 1900 system also counts a 29 February
        // for that year; earlier days keep their number, so the first day of 1900 at noon gives
        // 1.5.
        if (!use1904windowing && value >= 60) {
            value++;
        } else if (use1904windowing) {
            // In the 1904 system the first day of 1904 counts as 0, so the one-based day number is
            // lowered by one.
            value--;
        }

        return value;
    }

    /**
     * Day-of-year (from 1) plus the days before that year, so the first day of startYear is day 1.
     */
    private static int toExcelDayNumber(int year, int day, boolean use1904windowing) {
        return day + yearBaseDays(year, use1904windowing);
    }

    /**
     * Days from the start of startYear to the start of year, counting leap days. Example for the
     * 1900 system: year 1900 gives prevYear 1899, 474 - 18 + 4 = 460 leap days, minus 460 gives 0;
     * year 1901 gives 365 + 460 - 460 = 365.
     */
    static int yearBaseDays(int year, boolean use1904windowing) {
        if ((!use1904windowing && year < 1900) || (use1904windowing && year < 1904)) {
            throw new IllegalArgumentException("'year' must be 1900 or greater");
        }

        final int startYear = use1904windowing ? 1904 : 1900;
        int yearAdjust;

        int prevYear = year - 1;

        // days in previous years + leap days for previous years
        yearAdjust = (year - startYear) * 365;
        // Leap years div 4 before startYear
        yearAdjust += (prevYear / 4) - (prevYear / 100) + (prevYear / 400);
        yearAdjust -= 460;

        return yearAdjust;
    }

    public static Cell setCellDuration(Row row, int colIndex, Duration value) {
        return setCellDurationStyled(row, colIndex, value, null);
    }

    /**
     * Stores the duration as a fraction of days, the unit Excel uses for times; only whole seconds
     * are taken, so the nanosecond part is dropped.
     */
    public static Cell setCellDurationStyled(Row row, int colIndex, Duration value, CellStyle cellStyle) {
        if (value != null) {
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }

            double noDays = value.getSeconds();
            double noHrs;
            // Both branches give seconds divided by 86,400: 3,600 seconds give 0.041666..., and
            // 90,000 seconds give floor(1.0416...) = 1 plus 3,600/86,400, so 1.041666.... Negative
            // durations take the first branch and give a negative fraction.
            if (noDays < 86400.0) {
                noHrs = noDays / 86400.0;
            } else {
                noHrs = Math.floor(noDays / 86400.0) + (noDays % 86400.0) / 86400.0;
            }

            cell.setCellValue(noHrs);
            cell.setCellStyle(cellStyle);
            return cell;
        }
        return null;
    }

    public static Cell setCellBoolean(Row row, int colIndex, boolean value) {
        return setCellBooleanStyled(row, colIndex, value, null);
    }

    /**
     * Stores the text "SI" or "NO" rather than an Excel boolean, so getCellValue later sees a
     * String, not a Boolean.
     */
    public static Cell setCellBooleanStyled(Row row, int colIndex, boolean value, CellStyle cellStyle) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellValue(value ? "SI" : "NO");
        cell.setCellStyle(cellStyle);
        return cell;
    }

    /**
     * Unlike the other unstyled setters, this one leaves an existing cell's style as it is; the
     * formula text is given without the leading equals sign.
     */
    public static Cell setCellFormula(Row row, int colIndex, String formula) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellFormula(formula);
        return cell;
    }

    public static Cell setCellFormulaStyled(Row row, int colIndex, String formula, CellStyle cellStyle) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellFormula(formula);
        cell.setCellStyle(cellStyle);
        return cell;
    }

    /**
     * Creates a blank cell when none exists; an existing cell keeps its value and only loses its
     * style.
     */
    public static Cell clearCell(Row row, int colIndex) {
        return styleCell(row, colIndex, null);
    }

    public static Cell styleCell(Row row, int colIndex, CellStyle cellStyle) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex, CellType.BLANK);
        }
        cell.setCellStyle(cellStyle);
        return cell;
    }

    public static Cell setCellValue(Row row, int colIndex, Object value) {
        return setCellValueStyled(row, colIndex, value, null);
    }

    /**
     * Dispatches on the runtime type in this order: String, any Number (stored as double), Date,
     * Calendar (through its Date), LocalDate, LocalDateTime, Duration, Boolean. A null value or
     * any other type creates no cell and returns null.
     */
    public static Cell setCellValueStyled(Row row, int colIndex, Object value, CellStyle cellStyle) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return setCellStringStyled(row, colIndex, (String) value, cellStyle);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            return setCellDoubleStyled(row, colIndex, number.doubleValue(), cellStyle);
        }
        if (value instanceof Date) {
            return setCellDateStyled(row, colIndex, (Date) value, cellStyle);
        }
        if (value instanceof Calendar) {
            return setCellDateStyled(row, colIndex, ((Calendar) value).getTime(), cellStyle);
        }
        if (value instanceof LocalDate) {
            return setCellLocalDateStyled(row, colIndex, (LocalDate) value, cellStyle);
        }
        if (value instanceof LocalDateTime) {
            return setCellLocalDateTimeStyled(row, colIndex, (LocalDateTime) value, cellStyle);
        }
        if (value instanceof Duration) {
            return setCellDurationStyled(row, colIndex, (Duration) value, cellStyle);
        }
        if (value instanceof Boolean) {
            return setCellBooleanStyled(row, colIndex, (Boolean) value, cellStyle);
        }
        return null;
    }

    /**
     * Each call adds a new font to the workbook; the height is cast to short and given in points.
     */
    public static Font createFont(Workbook workbook, String fontName, int fontHeight, boolean isBold, boolean isItalic) {
        Font font = workbook.createFont();
        font.setFontName(fontName);
        font.setFontHeightInPoints((short) fontHeight);
        font.setBold(isBold);
        font.setItalic(isItalic);
        return font;
    }

    /**
     * The color is a palette index, set on top of the fields createFont already filled.
     */
    public static Font createColoredFont(Workbook workbook, String fontName, int fontHeight, boolean isBold, boolean isItalic, short fontColor) {
        Font font = createFont(workbook, fontName, fontHeight, isBold, isItalic);
        font.setColor(fontColor);
        return font;
    }

    public static CellStyle createCellStyle(Workbook workbook, Font boldFont) {
        CellStyle cellStyleBold = workbook.createCellStyle();
        cellStyleBold.setFont(boldFont);
        return cellStyleBold;
    }

    /**
     * excelFormatId is an index of a built-in or workbook data format, for example one obtained
     * from the workbook's DataFormat.
     */
    public static CellStyle createCellStyleWithFormat(Workbook workbook, Font boldFont, short excelFormatId) {
        CellStyle cellStyleBold = createCellStyle(workbook, boldFont);
        cellStyleBold.setDataFormat(excelFormatId);
        return cellStyleBold;
    }

    /**
     * The fill only shows because the pattern is set to SOLID_FOREGROUND; a foreground color alone
     * draws nothing.
     */
    public static CellStyle createSolidCellStyle(Workbook workbook, Font boldFont, short solidColor, short excelFormatId) {
        CellStyle cellStyleBold = createCellStyle(workbook, boldFont);
        cellStyleBold.setDataFormat(excelFormatId);
        cellStyleBold.setFillForegroundColor(solidColor);
        cellStyleBold.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyleBold;
    }

    /**
     * The workbook must produce XSSFCellStyle instances, otherwise the cast throws
     * ClassCastException. hexColor goes through Color.decode, so "#1F4E78" or "0x1F4E78" are
     * accepted. indexedColorMap can come from getIndexedColorMap.
     */
    public static CellStyle createRgbFilledCellStyle(Workbook workbook, Font boldFont, String hexColor, IndexedColorMap indexedColorMap, short excelFormatId) {
        CellStyle cellStyleBold = createCellStyle(workbook, boldFont);
        cellStyleBold.setDataFormat(excelFormatId);
        ((XSSFCellStyle) cellStyleBold).setFillForegroundColor(new XSSFColor(Color.decode(hexColor), indexedColorMap));
        cellStyleBold.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyleBold;
    }

    /**
     * Returns the palette of an XSSFWorkbook and null for every other workbook type, including the
     * streaming one, which is not an XSSFWorkbook subclass.
     */
    public static IndexedColorMap getIndexedColorMap(Workbook workbook) {
        IndexedColorMap colorMap = null;
        if (workbook instanceof XSSFWorkbook) {
            colorMap = ((XSSFWorkbook) workbook).getStylesSource().getIndexedColors();
        }
        return colorMap;
    }

    /**
     * Gives all four edges the same border style; colors are set separately with setBorderColors.
     */
    public static void setBorders(CellStyle cellStyle, BorderStyle borderStyle) {
        cellStyle.setBorderTop(borderStyle);
        cellStyle.setBorderLeft(borderStyle);
        cellStyle.setBorderBottom(borderStyle);
        cellStyle.setBorderRight(borderStyle);
    }

    /**
     * Palette index applied to all four borders; it only shows on edges whose border style is not
     * NONE.
     */
    public static void setBorderColors(CellStyle cellStyle, short solidColor) {
        cellStyle.setTopBorderColor(solidColor);
        cellStyle.setLeftBorderColor(solidColor);
        cellStyle.setBottomBorderColor(solidColor);
        cellStyle.setRightBorderColor(solidColor);
    }
}
