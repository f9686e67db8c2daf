/*
 * Wraps application DTOs in NamedObject items so they can be shown in pick lists. Each single-item
 * method copies the DTO's id, builds a display name from its fields and stores the DTO itself as
 * the item's object, so a selection leads straight back to the source record. The list methods map
 * each element in order through the matching single-item method. Fields are joined with ordinary
 * string concatenation or StringBuilder.append, so a null field appears as the text "null" unless
 * the method tests for blank first.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NamedObjectMapper {

    /**
     * The display name is the alias alone; no other branch field is used.
     */
    public static NamedObject branchToNamedObject(SucursalDto branch) {
        NamedObject item = new NamedObject();
        item.setId(branch.getId());
        item.setName(branch.getAlias());
        item.setObject(branch);
        return item;
    }

    public static NamedObject personToNamedObject(PersonaDto person) {
        NamedObject item = new NamedObject();
        item.setId(person.getId());
        StringBuilder builder = new StringBuilder();
        // Only a null RFC is left out; an empty RFC still produces a leading " - ", e.g. "" and
        // "X" give " - X".
        if (person.getRfc() != null) {
            builder.append(person.getRfc()).append(" - ").append(person.getNombre());
        } else {
            builder.append(person.getNombre());
        }
        item.setName(builder.toString());
        item.setObject(person);
        return item;
    }

    public static NamedObject fiscalAddressToNamedObject(DomicilioFiscalDto address) {
        StringBuilder builder = new StringBuilder();
        // The result takes the form "C No. 10 Int 2 Col. K, M E, C.P. 00000", where each letter or
        // number stands for the matching field.
        builder.append(address.getCalle())
                .append(" No. ")
                .append(address.getExterior());
        // The interior part is added only when it is not blank, e.g. an interior of "  " gives "C
        // No. 10 Col. ...".
        if (StringUtils.trimToNull(address.getInterior()) != null) {
            builder.append(" Int ")
                    .append(address.getInterior());
        }
        builder.append(" Col. ")
                .append(address.getColonia())
                .append(", ")
                .append(address.getMunicipio())
                .append(" ")
                .append(address.getEstado())
                .append(", C.P. ")
                .append(address.getCodigoPostal());

        NamedObject item = new NamedObject();
        item.setId(address.getId());
        item.setName(builder.toString());
        item.setObject(address);
        return item;
    }

    public static NamedObject certificateToNamedObject(CertificadoEmisorDto certificate) {
        StringBuilder builder = new StringBuilder();
        builder.append(certificate.getSerie())
                .append(" - Desde[")
                .append(FormatUtils.FullDateTimeFormat.format(certificate.getDesde()))
                .append("] Hasta[")
                .append(FormatUtils.FullDateTimeFormat.format(certificate.getHasta()))
                .append("]");
        NamedObject item = new NamedObject();
        // Every certificate item gets id 0, so certificate items cannot be told apart by id;
        // callers must use the stored object or the name instead.
        item.setId(0);
        item.setName(builder.toString());
        item.setObject(certificate);
        return item;
    }

    public static NamedObject employeeToNamedObject(EmpleadoNominaDto employee) {
        NamedObject item = new NamedObject();
        item.setId(employee.getId());
        // Joins number, first name and both surnames with single spaces, e.g. 12, N, P, M gives
        // "12 - N P M"; a null second surname shows as "null", unlike studentToNamedObject.
        item.setName(employee.getNumero()+" - "+employee.getNombre()+" "+employee.getPaterno()+" "+employee.getMaterno());
        item.setObject(employee);
        return item;
    }

    public static NamedObject payrollConceptToNamedObject(ConceptoNominaDto concept) {
        NamedObject item = new NamedObject();
        item.setId(concept.getId());
        // The payroll concept, perception and deduction mappers all use the same "clave -
        // descripcion" name form.
        item.setName(concept.getClave()+" - "+concept.getDescripcion());
        item.setObject(concept);
        return item;
    }

    public static NamedObject perceptionToNamedObject(PercepcionDto perception) {
        NamedObject item = new NamedObject();
        item.setId(perception.getId());
        item.setName(perception.getClave()+" - "+perception.getDescripcion());
        item.setObject(perception);
        return item;
    }

    public static NamedObject deductionToNamedObject(DeduccionDto deduction) {
        NamedObject item = new NamedObject();
        item.setId(deduction.getId());
        item.setName(deduction.getClave()+" - "+deduction.getDescripcion());
        item.setObject(deduction);
        return item;
    }

    public static NamedObject studentToNamedObject(AlumnoDto student) {
        StringBuilder builder = new StringBuilder();
        builder.append(student.getNombre())
                .append(" ")
                .append(student.getPaterno());
        // The second surname is appended only when it is not blank, so a student with "N", "P" and
        // a blank second surname shows as "N P" with no trailing space.
        if (StringUtils.trimToNull(student.getMaterno()) != null) {
            builder.append(" ")
                    .append(student.getMaterno());
        }

        NamedObject item = new NamedObject();
        item.setId(student.getId());
        item.setName(builder.toString());
        item.setObject(student);
        return item;
    }

    public static NamedObject rvoeToNamedObject(RvoeDto rvoe) {
        StringBuilder builder = new StringBuilder();
        builder.append(rvoe.getClave());
        // A blank description drops the separator too, so a key of "A1" alone gives "A1" instead
        // of "A1 - ".
        if (StringUtils.trimToNull(rvoe.getDescripcion()) != null) {
            builder.append(" - ")
                    .append(rvoe.getDescripcion());
        }
        NamedObject item = new NamedObject();
        item.setId(rvoe.getId());
        item.setName(builder.toString());
        item.setObject(rvoe);
        return item;
    }

    public static NamedObject accountToNamedObject(CuentaContableDto account) {
        NamedObject item = new NamedObject();
        item.setId(account.getId());
        // Account number and name are joined with " - "; neither field is checked, so a null shows
        // as "null".
        item.setName(account.getCuenta()+" - "+account.getNombre());
        item.setObject(account);
        return item;
    }

    public static NamedObject propertyToNamedObject(InmuebleDto property) {
        StringBuilder builder = new StringBuilder();
        // Puts the property tax key in parentheses in front, e.g. "(K) D, C E, C.P. 00000".
        builder.append("(")
                .append(property.getPredial())
                .append(") ")
                .append(property.getDomicilio())
                .append(", ")
                .append(property.getCiudad())
                .append(" ")
                .append(property.getEstado())
                .append(", C.P. ")
                .append(property.getCodigoPostal());

        NamedObject item = new NamedObject();
        item.setId(property.getId());
        item.setName(builder.toString());
        item.setObject(property);
        return item;
    }

    public static NamedObject warehouseProductToNamedObject(AlmacenProductoDto warehouse) {
        StringBuilder builder = new StringBuilder();
        // The name is the product key and description; nothing from the warehouse side appears in
        // it.
        builder.append(warehouse.getClave())
                .append(" - ")
                .append(warehouse.getDescripcion());
        NamedObject item = new NamedObject();
        item.setId(warehouse.getId());
        item.setName(builder.toString());
        item.setObject(warehouse);
        return item;
    }

    /**
     * The result is sized to the input and has one item per element in the same order; an empty
     * input gives an empty list, and a null list fails at size().
     */
    public static List<NamedObject> personsToNamedObjects(List<PersonaDto> options) {
        List<NamedObject> namedObjects = new ArrayList<>(options.size());
        for (PersonaDto option : options) {
            namedObjects.add(personToNamedObject(option));
        }
        return namedObjects;
    }

    /**
     * Because every certificate item has id 0, this list holds equal ids whenever it has more than
     * one element.
     */
    public static List<NamedObject> certificatesToNamedObjects(List<CertificadoEmisorDto> certificates) {
        List<NamedObject> namedObjects = new ArrayList<>(certificates.size());
        for (CertificadoEmisorDto certificate : certificates) {
            namedObjects.add(certificateToNamedObject(certificate));
        }
        return namedObjects;
    }

    public static List<NamedObject> employeesToNamedObjects(List<EmpleadoNominaDto> employees) {
        List<NamedObject> namedObjects = new ArrayList<>(employees.size());
        for (EmpleadoNominaDto employee : employees) {
            namedObjects.add(employeeToNamedObject(employee));
        }
        return namedObjects;
    }

    public static List<NamedObject> payrollConceptsToNamedObjects(List<ConceptoNominaDto> concepts) {
        List<NamedObject> namedObjects = new ArrayList<>(concepts.size());
        for (ConceptoNominaDto concept : concepts) {
            namedObjects.add(payrollConceptToNamedObject(concept));
        }
        return namedObjects;
    }

    public static List<NamedObject> perceptionsToNamedObjects(List<PercepcionDto> perceptions) {
        List<NamedObject> namedObjects = new ArrayList<>(perceptions.size());
        for (PercepcionDto perception : perceptions) {
            namedObjects.add(perceptionToNamedObject(perception));
        }
        return namedObjects;
    }

    public static List<NamedObject> deductionsToNamedObjects(List<DeduccionDto> deductions) {
        List<NamedObject> namedObjects = new ArrayList<>(deductions.size());
        for (DeduccionDto deduction : deductions) {
            namedObjects.add(deductionToNamedObject(deduction));
        }
        return namedObjects;
    }

    /**
     * Same one-to-one, order-keeping mapping as the other list methods, using studentToNamedObject
     * for each element.
     */
    public static List<NamedObject> studentsToNamedObjects(List<AlumnoDto> students) {
        List<NamedObject> namedObjects = new ArrayList<>(students.size());
        for (AlumnoDto student : students) {
            namedObjects.add(studentToNamedObject(student));
        }
        return namedObjects;
    }

    public static List<NamedObject> accountsToNamedObjects(List<CuentaContableDto> accounts) {
        List<NamedObject> namedObjects = new ArrayList<>(accounts.size());
        for (CuentaContableDto account : accounts) {
            namedObjects.add(accountToNamedObject(account));
        }
        return namedObjects;
    }

    public static List<NamedObject> propertiesToNamedObjects(List<InmuebleDto> properties) {
        List<NamedObject> namedObjects = new ArrayList<>(properties.size());
        for (InmuebleDto property : properties) {
            namedObjects.add(propertyToNamedObject(property));
        }
        return namedObjects;
    }

    /**
     * Follows the same pattern; the list always has exactly as many items as the input list.
     */
    public static List<NamedObject> warehouseProductsToNamedObjects(List<AlmacenProductoDto> warehouses) {
        List<NamedObject> namedObjects = new ArrayList<>(warehouses.size());
        for (AlmacenProductoDto warehouse : warehouses) {
            namedObjects.add(warehouseProductToNamedObject(warehouse));
        }
        return namedObjects;
    }
}
