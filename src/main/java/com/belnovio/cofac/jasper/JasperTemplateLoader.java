/*
 * Compiles JasperReports templates from .jrxml files on first request and caches the compiled
 * report per name for later calls.
 */
package com.belnovio.cofac.jasper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.io.FileUtils;

public class JasperTemplateLoader {

    Map<String, JasperReport> reports = new ConcurrentHashMap<>();

    public JasperReport load(String reportName) {
        // computeIfAbsent on the ConcurrentHashMap compiles each name at most once even with
        // concurrent callers; if compile throws, nothing is cached and the next call tries again.
        return reports.computeIfAbsent(reportName, this::compile);
    }

    private JasperReport compile(String reportName) {
        // The relative path resolves against the working directory, so the name balance maps to
        // data/global/reportes/balance.jrxml there.
        final File plantilla = new File("data/global/reportes/", reportName + ".jrxml");
        if (!plantilla.exists()) {
            throw new RuntimeException("La plantilla para la impresión del reporte no existe: " + reportName);
        }
        try (final InputStream stream = FileUtils.openInputStream(plantilla)) {
            return JasperCompileManager.compileReport(stream);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } catch (JRException e) {
            throw new RuntimeException(e);
        }
    }
}
