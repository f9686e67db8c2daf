/*
 * Represents the education-institution complement attached to a concept, written as
 * iedu:instEducativas. The constructor passes VERSION to VersionedElement, and writeXml emits it
 * as the version attribute. After it come student name, CURP, education level and authorization,
 * then the optional payer RFC. parse reads the attributes straight from jsoup, not through the
 * inherited readers, and never reads version. ConceptComplement checks the version before calling
 * parse.
 */
package com.belnovio.aux.cfdi.school;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class SchoolComplement extends VersionedElement {
    /**
     * ConceptComplement compares the parsed version attribute against this exact string before
     * calling parse.
     */
    public static final String VERSION="1.0";
    public static final String PREFIX="iedu";
    public static final String NAMESPACE="http://www.sat.gob.mx/iedu";
    public static final String SCHEMA_LOCATION="http://www.sat.gob.mx/sitio_internet/cfd/iedu/iedu.xsd";

    String studentName;
    String curp;
    String educationLevel;
    String rvoeAuthorization;
    String payerRfc;

    public SchoolComplement(){
        super(VERSION);
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getCurp() {
        return curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    public String getEducationLevel() {
        return educationLevel;
    }

    public void setEducationLevel(String educationLevel) {
        this.educationLevel = educationLevel;
    }

    public String getRvoeAuthorization() {
        return rvoeAuthorization;
    }

    public void setRvoeAuthorization(String rvoeAuthorization) {
        this.rvoeAuthorization = rvoeAuthorization;
    }

    public String getPayerRfc() {
        return payerRfc;
    }

    public void setPayerRfc(String payerRfc) {
        this.payerRfc = payerRfc;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null){
            throw new RuntimeException("Elemento parent es nulo para Iedu10CFDI");
        }
        Element element = parent.appendElement("iedu:instEducativas");
        this.writeRequiredAttr(element,"version",this.getVersion());
        this.writeRequiredAttr(element,"nombreAlumno",this.getStudentName());
        this.writeRequiredAttr(element,"CURP",this.getCurp());
        this.writeRequiredAttr(element,"nivelEducativo",this.getEducationLevel());
        this.writeRequiredAttr(element,"autRVOE",this.getRvoeAuthorization());
        this.writeOptionalAttr(element,"rfcPago",this.getPayerRfc());
    }
    public SchoolComplement parse(Element parent)  {
        // jsoup attr returns an empty string for a missing attribute, so absent required values
        // become "" here, with no null and no exception.
        this.setStudentName(parent.attr("nombreAlumno"));
        this.setCurp(parent.attr("CURP"));
        this.setEducationLevel(parent.attr("nivelEducativo"));
        this.setRvoeAuthorization(parent.attr("autRVOE"));
        // trimToNull maps a missing or whitespace-only rfcPago to null and strips surrounding
        // spaces otherwise, so " ABC " is stored as "ABC".
        this.setPayerRfc(StringUtils.trimToNull(parent.attr("rfcPago")));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
