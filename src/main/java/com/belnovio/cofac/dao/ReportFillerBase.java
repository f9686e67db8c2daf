/*
 * Base for DAOs that fill JasperReports templates: it loads a compiled template by name and fills
 * it from a parameter map alone.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.jasper.JasperTemplateLoader;

import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ReportFillerBase extends BaseQueryDao {
    @Autowired
    JasperTemplateLoader templateLoader;

    protected JasperPrint fillReport(Map<String, Object> params, String jasperFile) {
        try {
            JasperReport report = templateLoader.load(jasperFile);
            // The template can reach the loader as parameter loader; this overwrites any caller
            // entry of that name, and params must be mutable.
            params.put("loader", templateLoader);
            return JasperFillManager.fillReport(report, params, new JREmptyDataSource());
        } catch (JRException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
