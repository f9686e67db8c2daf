/*
 * Fills a compiled Jasper report file with the given parameters against a JREmptyDataSource, so
 * the report takes its values from the parameters rather than from passed rows. A failure opening
 * the file, or loading or filling the report, is printed and rethrown wrapped in RuntimeException;
 * once opened, the stream is closed in finally on both success and failure.
 */
package com.belnovio.cofac.ingreso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class JasperReportSupport extends QueryDaoSupport {

    protected JasperPrint fillReport(File jasperFile, Map<String, Object> parameters) {
        FileInputStream fis = null;

        try {
            fis = FileUtils.openInputStream(jasperFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        try {
            return JasperFillManager.fillReport((JasperReport) JRLoader.loadObject(fis), parameters, new JREmptyDataSource());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }
}
