/*
 * Reads and writes a chart of accounts as spreadsheet rows of seven columns: code, name, nature,
 * type, a boolean flag, parent code and grouping code. writeRow appends an account tree
 * depth-first, one row per account. readCuentas parses every row after the header and checks that
 * all codes share one digit/dash pattern from toAccountPattern. It then sorts the accounts with
 * CuentaContableCodeExtractor, links each to its parent by code through a map, and lets flatten
 * turn the roots back into a depth-first list with levels starting at 1.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class CuentaContableExcel {

    /**
     * Writes the account as a new row at the end of the sheet, followed by its children.
     *
     * @param sheet the sheet
     * @param pojo the account
     */
    public static void writeRow(Sheet sheet, CuentaContableTreeDto pojo) {
        // Appending after the current last row means the recursive calls for the children land
        // directly beneath their parent, giving depth-first row order.
        int rowIndex = sheet.getLastRowNum() + 1;
        Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
        int cellIndex = 0;
        // Column order must match the order readCuentas reads: code, name, nature, type, flag,
        // parent, grouping code.
        ExcelHelper.setCellString(row, cellIndex++, pojo.getCuenta());
        ExcelHelper.setCellString(row, cellIndex++, pojo.getNombre());
        ExcelHelper.setCellString(row, cellIndex++, pojo.getNaturaleza());
        ExcelHelper.setCellString(row, cellIndex++, pojo.getTipo());
        ExcelHelper.setCellBoolean(row, cellIndex++, pojo.isMayor());
        // Null parent or grouping codes are written as empty cells; readCuentas trims them back to
        // null, so root accounts stay roots after a round trip.
        ExcelHelper.setCellString(row, cellIndex++, StringUtils.trimToEmpty(pojo.getSubcuentaDeCuenta()));
        ExcelHelper.setCellString(row, cellIndex++, StringUtils.trimToEmpty(pojo.getCodigoAgrupador()));
        if (pojo.getHijos() != null) {
            // Children are cast through the raw List type to the tree type, and each is written
            // recursively after its parent.
            for (CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>) (List) pojo.getHijos()) {
                writeRow(sheet, hijo);
            }
        }
    }

    /**
     * Reads the accounts from the first sheet, builds the tree and returns it
     * flattened in depth-first order with the levels set.
     *
     * @param file the file
     */
    public static List<CuentaContableTreeDto> readCuentas(File file) {
        Workbook workbook = ExcelHelper.openWorkbookFile(file);
        try {
            Sheet sheet = ExcelHelper.getSheetByIndex(workbook, 0);
            List<CuentaContableTreeDto> cuentas = new ArrayList<>();
            Map<String, CuentaContableTreeDto> cuentasMap = new HashMap<>();
            int lastRowIndex = sheet.getLastRowNum();
            // Row 0 is the header, so the last row index must reach at least 2 before any parsing
            // is attempted.
            if (lastRowIndex <= 1) {
                throw new RuntimeException("El archivo está vacío");
            }
            String formatoCuentas = null;
            int rowIndex = 0;
            // Starts at 1 to skip the header row.
            for (rowIndex = 1; rowIndex <= lastRowIndex; rowIndex++) {
                try {
                    Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
                    int cellIndex = 0;
                    String clave = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, cellIndex++));
                    String nombre = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, cellIndex++));
                    String naturaleza = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, cellIndex++));
                    String tipo = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, cellIndex++));
                    boolean detalle = ExcelHelper.getCellBoolean(row, cellIndex++);
                    // Blank parent and grouping cells become null rather than empty, and a null
                    // parent later marks the account as a root.
                    String subcuentaDe = StringUtils.trimToNull(ExcelHelper.getCellText(row, cellIndex++));
                    // The grouping code is read as the cell's displayed text rather than its raw
                    // text.
                    String codigoAgrupador = StringUtils.trimToNull(ExcelHelper.getCellDisplayText(row, cellIndex++));
                    // Rows with a blank code are skipped after their cells are read, so they never
                    // set or break the code pattern.
                    if (clave.length() == 0) {
                        continue;
                    }
                    // The first non-blank code fixes the pattern, e.g. "1105-01" gives "0000-00";
                    // a later "110-01" gives "000-00", which differs and throws.
                    if (formatoCuentas == null) {
                        formatoCuentas = toAccountPattern(clave);
                    } else {
                        if (!formatoCuentas.equals(toAccountPattern(clave))) {
                            throw new RuntimeException("El formato de cuenta no es el mismo para todas: " + formatoCuentas + " != "
                                    + toAccountPattern(clave));
                        }
                    }
                    CuentaContableDto cuentaContable = new CuentaContableDto();
                    cuentaContable.setCuenta(clave);
                    cuentaContable.setNombre(nombre);
                    // Level is a placeholder here; flatten assigns the real depth once the tree is
                    // built.
                    cuentaContable.setNivel(0);
                    cuentaContable.setNaturaleza(naturaleza);
                    cuentaContable.setTipo(tipo);
                    cuentaContable.setMayor(detalle);
                    cuentaContable.setRegistro(new Date());
                    cuentaContable.setInactiva(false);
                    cuentaContable.setSubcuentaDeCuenta(subcuentaDe);
                    cuentaContable.setCodigoAgrupador(codigoAgrupador);
                    CuentaContableTreeDto cuentaContableTree = CuentaContableTreeDto.toNormal(cuentaContable);
                    // The map is keyed by code, so a duplicate code replaces the earlier map entry
                    // while both accounts stay in the list.
                    cuentasMap.put(cuentaContableTree.getCuenta(), cuentaContableTree);
                    cuentas.add(cuentaContableTree);
                } catch (Exception e) {
                    throw new RuntimeException("Error en la línea " + (rowIndex + 1) + ": " + CatalogConstants.errorMessage(e));
                }
            }
            // Sorting before linking means children are attached to each parent in sorted order,
            // which is the order flatten emits them.
            Collections.sort(cuentas, new CuentaContableCodeExtractor());
            List<CuentaContableTreeDto> raices = new ArrayList<>();
            for (int i = 0; i < cuentas.size(); i++) {
                CuentaContableTreeDto cuenta = cuentas.get(i);
                if (cuenta.getSubcuentaDeCuenta() != null) {
                    // The map is complete before this loop runs, so a parent may appear anywhere
                    // in the sheet, before or after its children.
                    CuentaContableTreeDto padre = cuentasMap.get(cuenta.getSubcuentaDeCuenta());
                    // A parent code that matches no account in the sheet aborts the whole import.
                    if (padre == null) {
                        throw new RuntimeException("Padre (" + cuenta.getSubcuentaDeCuenta() + ") es nulo para la cuenta: "
                                + cuenta.getCuenta());
                    }
                    padre.agregarHijo(cuenta);
                } else {
                    raices.add(cuenta);
                }
            }
            List<CuentaContableTreeDto> cuentasFinal = new ArrayList<>();
            for (CuentaContableTreeDto cuenta : raices) {
                // Roots start at level 1.
                flatten(cuentasFinal, cuenta, 1);
            }
            return cuentasFinal;
        } finally {
            // Closes the workbook both on success and when any of the errors above is thrown.
            ExcelHelper.closeWorkbook(workbook);
        }
    }

    /**
     * Adds the account and its descendants to the list in depth-first order,
     * setting the level of each one.
     *
     * @param cuentasFinal the resulting list
     * @param cuenta the account
     * @param nivel the level of the account
     */
    public static void flatten(List<CuentaContableTreeDto> cuentasFinal, CuentaContableTreeDto cuenta, int nivel) {
        // Level equals depth: a root is 1, its child 2, a grandchild 3.
        cuenta.setNivel(nivel);
        // Each account is added before its descendants, giving pre-order.
        cuentasFinal.add(cuenta);
        if (cuenta.getHijos() != null) {
            for (CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>) (List) cuenta.getHijos()) {
                flatten(cuentasFinal, hijo, nivel + 1);
            }
        }
    }

    /**
     * Regresa un string que representa el formato usado.
     */
    public static String toAccountPattern(String value) {
        StringBuilder builder = new StringBuilder();
        // Each digit maps to '0' and each dash is kept, e.g. "12-3" gives "00-0"; any other
        // character, such as a letter or a space, throws.
        for (char c : value.toCharArray()) {
            if (Character.isDigit(c)) {
                builder.append('0');
            } else {
                if (c == '-') {
                    builder.append('-');
                } else {
                    throw new RuntimeException("El Caracter '" + c + "'no está permitido en la clave de la cuenta");
                }
            }
        }
        return builder.toString();
    }

}
