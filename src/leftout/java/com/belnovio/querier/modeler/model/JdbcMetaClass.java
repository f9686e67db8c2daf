/*
 * Turns a class annotated with QuerierJdbc into a generated Spring repository named after it plus
 * "QuerierImpl". The constructor reads the class's single generic superclass argument as the DTO,
 * collects its key, id and column fields as TableField objects and its joins as TableJoin objects,
 * and sets valid only when every check passes. write then emits the subclass, and its output
 * depends on the flags set in the constructor: withPersist adds insert, update and delete code,
 * withSelect adds select and join code, and the row mapper and projection lists are always
 * written.
 */
package com.belnovio.querier.modeler.model;

import com.belnovio.querier.modeler.Context;
import com.belnovio.querier.modeler.util.TypeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.processing.FilerException;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.FileObject;

public class JdbcMetaClass extends AbstractMetaClass {
	/**
	 * Package of the annotated class; the generated class is placed in the same package.
	 */
	String fqpn;
	boolean withPersist;
	boolean withSelect;
	/**
	 * Name of a method the generated queries call to get the schema; an empty annotation value is
	 * turned into null so that write emits the schema-less Query calls.
	 */
	String schemaFunc;
	/**
	 * Name of the method the generated create calls to obtain a new surrogate id; an empty
	 * annotation value falls back to "nextId".
	 */
	String pkFunc;
	
	String dtoFqpn;
	String dtoClass;
	String dtoTableName;
	String dtoTableAlias;
	/**
	 * Field marked QuerierColumnId; when persisting, the constructor requires either this or a
	 * non-empty dtoPks, never both.
	 */
	TableField dtoSubrogateId;
	List<TableField> dtoPks;
	List<TableField> dtoFields;
	List<TableJoin> dtoJoins;
	/**
	 * True when any join has more than one condition; write then imports JoinTable for the
	 * multi-condition join form.
	 */
	boolean joinMulticondition;
	/**
	 * True once a non-auxiliary column of non-primitive type is seen; it decides whether Helper is
	 * imported for the isDiff comparisons in the generated update.
	 */
	boolean dtoFieldsWithObjects;
	/**
	 * True when the DTO directly implements the Versionable interface; the generated update and
	 * delete then use optimistic versioning on the "version" column.
	 */
	boolean dtoVersionable;

	public JdbcMetaClass(Context cxt, Element root) {
		// Enums get no metadata; returning here leaves valid unset.
		if (ElementKind.ENUM.equals(root.getKind())) {
			return;
		}
		fqpn = cxt.getElementUtils().getPackageOf(root).getQualifiedName().toString();
		sourceName = root.getSimpleName().toString();
		
		AnnotationMirror jdbcMirror = TypeUtils.getAnnotationMirror(root, "com.belnovio.querier.annotations.QuerierJdbc");
		// The cast assumes the annotation value resolves to a Boolean.
		withPersist = (boolean) TypeUtils.getAnnotationValue(jdbcMirror, "withPersist", cxt);
		// Selection is on by default and is only turned off for DTOs mapped with
		// QuerierTableMapping.
		withSelect = true;
		schemaFunc = (String) TypeUtils.getAnnotationValue(jdbcMirror, "schemaFunc", cxt);
		if (schemaFunc != null && schemaFunc.length() == 0) {
			schemaFunc = null;
		}
		pkFunc = (String) TypeUtils.getAnnotationValue(jdbcMirror, "pkFunc", cxt);
		if (pkFunc != null && pkFunc.length() == 0) {
			pkFunc = "nextId";
		}
		
		// Each early return below logs a warning and leaves valid unset, so only a class that
		// passes every check reaches the assignment at the end.
		List<? extends TypeMirror> directTypes = cxt.getTypeUtils().directSupertypes(root.asType());
		if (directTypes.size() == 0) {
			cxt.logMessage(Diagnostic.Kind.WARNING, sourceName + " does not has super types");
			return;
		}
		
		DeclaredType superClass = null;
		// The first direct supertype whose element is a class is taken as the superclass;
		// interfaces are passed over.
		for (TypeMirror tm : directTypes) {
			DeclaredType decType = (DeclaredType) tm;
			if (decType.asElement().getKind() == ElementKind.CLASS) {
				superClass = decType;
				break;
			}
		}
		if (superClass == null) {
			cxt.logMessage(Diagnostic.Kind.WARNING, sourceName + " has no super class");
			return;
		}
		
		List<? extends TypeMirror> typeArgs = superClass.getTypeArguments();
		// The superclass must have exactly one type argument, and that argument is taken to be the
		// DTO type.
		if (typeArgs.size() != 1) {
			cxt.logMessage(Diagnostic.Kind.WARNING, sourceName + ": super class " + superClass.asElement().getSimpleName() + " has type arguments: " + typeArgs.size());
			return;
		}
		
		// The DTO element is looked up by the type argument's printed name.
		Element dtoElement = cxt.getElementUtils().getTypeElement(typeArgs.get(0).toString());
		AnnotationMirror tableAnon = TypeUtils.getAnnotationMirror(dtoElement, "com.belnovio.querier.annotations.QuerierTable");
		AnnotationMirror tableMappingAnon = TypeUtils.getAnnotationMirror(dtoElement, "com.belnovio.querier.annotations.QuerierTableMapping");
		// Exactly one of QuerierTable or QuerierTableMapping must be present on the DTO.
		if (tableAnon == null && tableMappingAnon == null) {
			cxt.logMessage(Diagnostic.Kind.WARNING, sourceName + ": super class type <" + 
					dtoElement.getSimpleName() + "> has no @QuerierTable nor @QuerierTableMapping annotation");
			return;
		} else if (tableAnon != null && tableMappingAnon != null) {
			cxt.logMessage(Diagnostic.Kind.WARNING, sourceName + ": super class type <" + 
					dtoElement.getSimpleName() + "> has @QuerierTable and @QuerierTableMapping annotations");
			return;
		}
		
		dtoFqpn = cxt.getElementUtils().getPackageOf(dtoElement).getQualifiedName().toString();
		dtoClass = dtoElement.getSimpleName().toString();
		dtoPks = new ArrayList<>();
		if (tableAnon != null) {
			dtoTableName = TypeUtils.getAnnotationValue(tableAnon, "name", cxt).toString();
			dtoTableAlias = TypeUtils.getAnnotationValue(tableAnon, "alias", cxt).toString();
			dtoJoins = getSuperClassTypeTableJoins(tableAnon, cxt);
			// A join with no conditions is logged as an error but still stays in the list.
			for (TableJoin join: dtoJoins) {
				if (join.conditions.size() == 0) {
					cxt.logMessage(Diagnostic.Kind.ERROR, dtoClass + ": super class type <" +
							dtoElement.getSimpleName() + "> join '" + join.name + "' has no conditions");
				}
				joinMulticondition |= (join.conditions.size() > 1);
			}
		} else {
			// A mapping-only DTO has no table name and no joins, so persistence and selection are
			// both switched off; dtoJoins stays null, and write reads it only when withSelect is
			// true.
			withPersist = false;
			withSelect = false;
			dtoTableAlias = TypeUtils.getAnnotationValue(tableMappingAnon, "alias", cxt).toString();
		}
		dtoFields = new ArrayList<>();
		
		for (Element f : ElementFilter.fieldsIn(dtoElement.getEnclosedElements())) {
			// Array fields are skipped before any annotation is read.
			if (f.asType().getKind() == TypeKind.ARRAY) {
				cxt.logMessage(Diagnostic.Kind.NOTE, sourceName + ": super class type <" + 
						dtoElement.getSimpleName() + "." + f.getSimpleName() + " is an array type, ignoring...");
				continue;
			}
			
			AnnotationMirror propMirror = TypeUtils.getAnnotationMirror(f, "com.belnovio.querier.annotations.QuerierPrimaryKey");
			if (propMirror != null) {
				// validate primary key type
				TypeKind kind = f.asType().getKind();
				// Supported key types are String, LocalDate and LocalDateTime among declared
				// types, and int or long among primitives; a field of any other type is noted and
				// skipped through continue, which also skips its QuerierColumnId and QuerierColumn
				// handling.
				if (TypeKind.DECLARED == kind) {
					String feQn = ((DeclaredType) f.asType()).toString();
					if (!(feQn.equals("java.lang.String") || 
							feQn.equals("java.time.LocalDate") || 
							feQn.equals("java.time.LocalDateTime"))) {
						cxt.logMessage(Diagnostic.Kind.NOTE, sourceName + ": super class type <" + 
								dtoElement.getSimpleName() + "> has a property with @QuerierPrimaryKey annotation and unsupported " +
								"object type: " + feQn);
						continue;
					}
				} else if (TypeKind.INT != kind && 
						TypeKind.LONG != kind) {
					cxt.logMessage(Diagnostic.Kind.NOTE, sourceName + ": super class type <" + 
							dtoElement.getSimpleName() + "> has a property with @QuerierPrimaryKey annotation and unsupported type: " + kind);
					continue;
				}
				
				String value = TypeUtils.getAnnotationValue(propMirror, "value", cxt).toString();
				// Keys get an empty cast and no SQL, are never nullable or auxiliary, and take the
				// DTO alias as their default.
				dtoPks.add(new TableField(f.getSimpleName().toString(), value, "", "", false, false, f.asType(), dtoTableAlias));
			}
			propMirror = TypeUtils.getAnnotationMirror(f, "com.belnovio.querier.annotations.QuerierColumnId");
			if (propMirror != null) {
				// A second QuerierColumnId stops processing with an error, leaving valid unset.
				if (dtoSubrogateId != null) {
					cxt.logMessage(Diagnostic.Kind.ERROR, sourceName + ": super class type <" + 
							dtoElement.getSimpleName() + "> has more than one @QuerierColumnId");
					return;
				}
				String value = TypeUtils.getAnnotationValue(propMirror, "value", cxt).toString();
				dtoSubrogateId = new TableField(f.getSimpleName().toString(), value, "", "", false, false, f.asType(), dtoTableAlias);
			}
			propMirror = TypeUtils.getAnnotationMirror(f, "com.belnovio.querier.annotations.QuerierColumn");
			if (propMirror != null) {
				String prop = TypeUtils.getAnnotationValue(propMirror, "value", cxt).toString();
				String cast = TypeUtils.getAnnotationValue(propMirror, "cast", cxt).toString();
				String sql = TypeUtils.getAnnotationValue(propMirror, "sql", cxt).toString();
				boolean nullable = (boolean) TypeUtils.getAnnotationValue(propMirror, "nullable", cxt);
				boolean auxiliar = (boolean) TypeUtils.getAnnotationValue(propMirror, "auxiliar", cxt);
				// Only non-auxiliary object-typed fields matter, because only those take part in
				// the generated isDiff comparisons.
				if (!auxiliar && !dtoFieldsWithObjects && !f.asType().getKind().isPrimitive()) {
					dtoFieldsWithObjects = true;
				}
				// When both a property and an SQL expression are given, the SQL is dropped, so the
				// property decides the column.
				if (prop.length() > 0 && sql.length() > 0) {
					dtoFields.add(new TableField(f.getSimpleName().toString(), prop, cast, "", nullable, auxiliar, f.asType(), dtoTableAlias));
				} else {
					dtoFields.add(new TableField(f.getSimpleName().toString(), prop, cast, sql, nullable, auxiliar, f.asType(), dtoTableAlias));
				}
			}
		}
		
		// Persistence needs exactly one kind of identity: a surrogate id or one or more primary
		// keys. write relies on this when it indexes the last element of dtoPks for a DTO without
		// a surrogate id.
		if (withPersist) {
			if (dtoSubrogateId != null && !dtoPks.isEmpty()) {
				cxt.logMessage(Diagnostic.Kind.ERROR, sourceName + ": super class type <" + 
						dtoElement.getSimpleName() + "> has @QuerierColumnId and @QuerierPrimaryKey annotations");
				return;
			}
			if (dtoSubrogateId == null && dtoPks.isEmpty()) {
				cxt.logMessage(Diagnostic.Kind.ERROR, sourceName + ": super class type <" + 
						dtoElement.getSimpleName() + "> has not declared @QuerierColumnId nor @QuerierPrimaryKey annotations");
				return;
			}
		}
		
		// At least one QuerierColumn field is required even when keys are present.
		if (dtoFields.size() == 0) {
			cxt.logMessage(Diagnostic.Kind.WARNING, sourceName + ": super class type <" + 
					dtoElement.getSimpleName() + "> has no @QuerierColumn annotated properties");
			return;
		}
		
		// look for version interface
		directTypes = cxt.getTypeUtils().directSupertypes(dtoElement.asType());
		if (directTypes.size() > 0) {
			for (TypeMirror tm : directTypes) {
				DeclaredType decType = (DeclaredType) tm;
				Element decEle = decType.asElement();
				// Only interfaces implemented directly by the DTO are checked, matched by their
				// printed name.
				if (decEle.getKind() == ElementKind.INTERFACE && 
						"com.belnovio.querier.jdbc.Versionable".equals(decEle.asType().toString())) {
					dtoVersionable = true;
				}
			}
		}
		
		valid = true;
	}
	
	@SuppressWarnings("unchecked")
	private List<TableJoin> getSuperClassTypeTableJoins(AnnotationMirror mirror, Context cxt) {
		List<AnnotationValue> joins;
		Object value = TypeUtils.getAnnotationValue(mirror, "joins", cxt);
		// A missing or empty joins value yields an empty list; otherwise each element is a nested
		// annotation and becomes a TableJoin.
		return value != null && (joins = (List<AnnotationValue>) value).size() > 0 ? 
				joins.stream().map(e -> new TableJoin((AnnotationMirror) e.getValue(), cxt)).collect(Collectors.toList()) : 
				Collections.emptyList();
	}
	
	/**
	 * Writes the whole generated class through the annotation processor's Filer. Its output relies
	 * on the constructor having completed, since it reads dtoClass, dtoFields and dtoPks without
	 * checks.
	 */
	@Override public void write(Context cxt) {
		try {
			// The DTO class name with a trailing underscore names a companion class, imported next
			// to the DTO, whose static members are used as column references in filters, row
			// mapping and projections.
			String dtoClassHyphen = dtoClass + "_";
			FileObject fo = cxt.getProcessingEnvironment().getFiler().createSourceFile(fqpn + "." + sourceName + "QuerierImpl");
			OutputStream os = fo.openOutputStream();
			PrintWriter pw = new PrintWriter(os);
			// package & imports
			pw.println("package " + fqpn + ";");
			pw.println();
			pw.println("import java.util.Arrays;");
			pw.println("import java.util.List;");
			pw.println("import org.springframework.jdbc.core.RowMapper;");
			pw.println("import org.springframework.stereotype.Repository;");
			if (withPersist) {
				pw.println("import org.springframework.util.Assert;");
			}
			pw.println();
			// Filters is used only in the key-based update and delete lookups, which are written
			// only when there are primary keys.
			if (dtoPks.size() > 0) {
				pw.println("import com.belnovio.common.querier.Filters;");
			}
			pw.println(String.format("import %s.%s;", dtoFqpn, dtoClass));
			pw.println(String.format("import %s.%s;", dtoFqpn, dtoClassHyphen));
			if (withPersist && dtoFieldsWithObjects) {
				pw.println("import com.belnovio.querier.Helper;");
			}
			pw.println("import com.belnovio.querier.Query;");
			pw.println("import com.belnovio.querier.projection.Projection;");
			pw.println("import com.belnovio.querier.projection.Projections;");
			if (joinMulticondition) {
				pw.println("import com.belnovio.querier.table.JoinTable;");
			}
			if (withPersist) {
				pw.println("import com.belnovio.querier.restriction.Restrictions;");
			}
			pw.println();
			
			cxt.writeGeneratedAnnotation(pw);
			cxt.writeSuppressWarnings(pw);
			
			pw.println("@Repository");
			pw.println(String.format("public class %sQuerierImpl extends %s {", sourceName, sourceName));
			pw.println();
			pw.println(String.format("\t@Override public Class<%s> dtoClass() {", dtoClass));
			pw.println(String.format("\t\treturn %s.class;", dtoClass));
			pw.println("\t}");
			pw.println();
			if (withPersist) {
				pw.println("\t@Override protected Query createInsertQuery() {");
				if (schemaFunc != null) {
					pw.println(String.format("\t\treturn Query.insert(%s(), \"%s\");", schemaFunc, dtoTableName));
				} else {
					pw.println(String.format("\t\treturn Query.insert(\"%s\");", dtoTableName));
				}
				pw.println("\t}");
				pw.println();
				pw.println("\t@Override protected Query createUpdateQuery() {");
				if (schemaFunc != null) {
					pw.println(String.format("\t\treturn Query.update(%s(), \"%s\");", schemaFunc, dtoTableName));
				} else {
					pw.println(String.format("\t\treturn Query.update(\"%s\");", dtoTableName));
				}
				pw.println("\t}");
				pw.println();
				pw.println("\t@Override protected Query createDeleteQuery() {");
				if (schemaFunc != null) {
					pw.println(String.format("\t\treturn Query.delete(%s(), \"%s\");", schemaFunc, dtoTableName));
				} else {
					pw.println(String.format("\t\treturn Query.delete(\"%s\");", dtoTableName));
				}
				pw.println("\t}");
				pw.println();
				
				// Insert and change-tracking use only columns of the base table: joined and
				// SQL-expression fields and auxiliary fields are left out.
				List<TableField> fields = dtoFields.stream()
						.filter(e -> !e.joined && !e.auxiliar)
						.collect(Collectors.toList());
				pw.println(String.format("\t@Override public void create(%s dto) {", dtoClass));
				pw.println("\t\tAssert.notNull(dto, \"El dto es nulo\");");
				// A new DTO must carry id 0; the generated code takes the id from the pkFunc
				// method before inserting and sets it on the DTO afterwards.
				if (dtoSubrogateId != null) {
					pw.println(String.format("\t\tAssert.isTrue(dto.%s() == 0, \"El id subrogado del dto no es 0\");", dtoSubrogateId.fieldGetter(), dtoSubrogateId.column));
					// The declared type of the local is int for an int id field and long for any
					// other kind.
					pw.println(String.format("\t\t%s id = %s();", dtoSubrogateId.type.getKind() == TypeKind.INT ? "int" : "long", pkFunc));
				}
				for (TableField pk : dtoPks) {
					if (pk.type.getKind() != TypeKind.DECLARED) {
						pw.println(String.format("\t\tAssert.isTrue(dto.%s() > 0, \"La llave primaria '%s' del dto es 0\");", pk.fieldGetter(), pk.column));
					} else {
						pw.println(String.format("\t\tAssert.notNull(dto.%s(), \"La llave primaria '%s' del dto es null\");", pk.fieldGetter(), pk.column));
					}
				}
				// The insert is written as one chained statement: each addValue line ends without
				// a semicolon except the last field's, which is found by reference comparison.
				pw.println("\t\tQuery query = createInsertQuery()");
				if (dtoSubrogateId != null) {
					pw.println(String.format("\t\t\t.addValue(\"%s\", id)", dtoSubrogateId.column));
				}
				for (TableField pk : dtoPks) {
					pw.println(String.format("\t\t\t.addValue(\"%s\", %s)", pk.column, insertGetter(pk)));
				}
				for (TableField f : fields) {
					if ((f.cast.length() == 0)) {
						pw.print(String.format("\t\t\t.addValue(\"%s\", %s)", f.column, insertGetter(f)));
					} else {
						pw.print(String.format("\t\t\t.addCastValue(\"%s\", \"%s\", %s)", f.column, f.cast, insertGetter(f)));
					}
					if (f != fields.get(fields.size() - 1)) {
						pw.println();
					} else {
						pw.println(";");
					}
				}
				// With no plain columns the chain still needs its terminating semicolon.
				if (fields.isEmpty()) {
					pw.println("\t\t\t;");
				}
				pw.println("\t\tupdate(query);");
				if (dtoSubrogateId != null) {
					pw.println(String.format("\t\tdto.%s(id);", dtoSubrogateId.fieldSetter()));
				}
				pw.println("\t}");
				pw.println();
				
				pw.println(String.format("\t@Override public void update(%s dto) {", dtoClass));
				pw.println("\t\tAssert.notNull(dto, \"El dto es nulo\");");
				// Without a surrogate id the stored row is fetched by filtering on every primary
				// key; the final eq call carries the semicolon.
				if (dtoSubrogateId == null) {
					for (TableField pk : dtoPks) {
						if (pk.type.getKind() != TypeKind.DECLARED) {
							pw.println(String.format("\t\tAssert.isTrue(dto.%s() > 0, \"La llave primaria '%s' del dto es 0\");", pk.fieldGetter(), pk.column));
						} else {
							pw.println(String.format("\t\tAssert.notNull(dto.%s(), \"La llave primaria '%s' del dto es null\");", pk.fieldGetter(), pk.column));
						}
					}
					pw.println(String.format("\t\tFilters filters = Filters.on()"));
					// dtoPks is known to be non-empty here because the constructor requires keys
					// when there is no surrogate id.
					TableField lastOk = dtoPks.get(dtoPks.size() - 1);
					for (TableField pk : dtoPks) {
						pw.println(String.format("\t\t\t.eq(%s.%s, dto.%s())%s", 
								dtoClassHyphen,
								TypeUtils.fieldToField(pk.field),
								pk.fieldGetter(),
								pk == lastOk ? ";" : ""));
					}
					pw.println(String.format("\t\t%s current = getOne(filters.get());", dtoClass));
				} else {
					pw.println(String.format("\t\tAssert.isTrue(dto.%s() > 0, \"El id subrogado del dto no es mayor que 0\");", dtoSubrogateId.fieldGetter()));
					pw.println(String.format("\t\t%s current = getOneById(dto.%s());", dtoClass, dtoSubrogateId.fieldGetter()));
				}
				pw.println("\t\tAssert.notNull(current, \"El dto no existe con el id proporcionado\");");
				pw.println();
				
				pw.print("\t\tQuery query = createUpdateQuery()"); 
				if (!dtoVersionable) {
					pw.println(";");
				} else {
					pw.println();
					pw.println("\t\t\t.setVersioning(\"version\", dto.getVersion());");
				}
				// Each column gets a guard so that only values differing from the stored row are
				// sent; primitives compare with !=, objects go through Helper.isDiff, and the
				// version column is skipped because setVersioning already handles it.
				for (TableField f : fields) {
					if (dtoVersionable && "version".equals(f.column)) {
						continue;
					}
					if (f.type.getKind().isPrimitive()) {
						pw.println(String.format("\t\tif (current.%s() != dto.%s()) {", 
								f.fieldGetter(),
								f.fieldGetter()));
					} else {
						pw.println(String.format("\t\tif (Helper.isDiff(current.%s(), dto.%s())) {",
								f.fieldGetter(),
								f.fieldGetter()));
					}
					if (f.cast.length() == 0) {
						pw.println(String.format("\t\t\tquery.addValue(\"%s\", %s);", 
								f.column, insertGetter(f)));
					} else {
						pw.println(String.format("\t\t\tquery.addCastValue(\"%s\", \"%s\", %s);", 
								f.column, f.cast, insertGetter(f)));
					}
					pw.println("\t\t}");
				}
				// The update is issued only when at least one column changed, and it is restricted
				// by the keys read from the stored row.
				pw.println("\t\tif (query.getValues().size() > 0) {");
				if (dtoSubrogateId == null) {
					for (TableField pk : dtoPks) {
						pw.println(String.format("\t\t\tquery.add(Restrictions.eq(\"%s\", current.%s()));",
								pk.column,
								pk.fieldGetter()));
					}
				} else {
					pw.println(String.format("\t\t\tquery.add(Restrictions.eq(\"%s\", current.%s()));",
							dtoSubrogateId.column,
							dtoSubrogateId.fieldGetter()));
				}
				pw.println();
				pw.print("\t\t\tupdate(query");
				// Versionable DTOs pass the DTO as a second argument to update.
				if (dtoVersionable) {
					pw.print(", dto");
				}
				pw.println(");");
				pw.println("\t\t}");
				pw.println("\t}");
				pw.println();
				
				pw.println(String.format("\t@Override public void delete(%s dto) {", dtoClass));
				pw.println("\t\tAssert.notNull(dto, \"El dto es nulo\");");
				if (dtoSubrogateId == null) {
					for (TableField pk : dtoPks) {
						if (pk.type.getKind() != TypeKind.DECLARED) {
							pw.println(String.format("\t\tAssert.isTrue(dto.%s() > 0, \"La llave primaria '%s' del dto es 0\");", pk.fieldGetter(), pk.column));
						} else {
							pw.println(String.format("\t\tAssert.notNull(dto.%s(), \"La llave primaria '%s' del dto es null\");", pk.fieldGetter(), pk.column));
						}
					}
					pw.println(String.format("\t\tFilters filters = Filters.on()"));
					TableField lastOk = dtoPks.get(dtoPks.size() - 1);
					for (TableField pk : dtoPks) {
						pw.println(String.format("\t\t\t.eq(%s.%s, dto.%s())%s", 
								dtoClassHyphen,
								TypeUtils.fieldToField(pk.field),
								pk.fieldGetter(),
								pk == lastOk ? ";" : ""));
					}
					pw.println(String.format("\t\t%s current = getOne(filters.get());", dtoClass));
				} else {
					pw.println(String.format("\t\tAssert.isTrue(dto.%s() > 0, \"El id subrogado del dto no es mayor que 0\");", dtoSubrogateId.fieldGetter()));
					pw.println(String.format("\t\t%s current = getOneById(dto.%s());", dtoClass, dtoSubrogateId.fieldGetter()));
				}
				pw.println("\t\tAssert.notNull(current, \"El dto no existe con el id proporcionado\");");
				pw.println();
				// The delete chain ends either on the last primary-key restriction or on the
				// single surrogate-id restriction, both of which carry the closing semicolon.
				pw.println("\t\tQuery query = createDeleteQuery()");
				if (dtoVersionable) {
					pw.println("\t\t\t.setVersioning(\"version\", dto.getVersion())");
				}
				if (dtoSubrogateId == null) {
					TableField lastOk = dtoPks.get(dtoPks.size() - 1);
					for (TableField pk : dtoPks) {
						pw.println(String.format("\t\t\t.add(Restrictions.eq(\"%s\", current.%s()))%s",
								pk.column,
								pk.fieldGetter(),
								pk == lastOk ? ";" : ""));
					}
				} else {
					pw.println(String.format("\t\t\t.add(Restrictions.eq(\"%s\", current.%s()));",
							dtoSubrogateId.column,
							dtoSubrogateId.fieldGetter()));
				}
				pw.println();
				pw.println("\t\tint deleted = update(query);");
				// The generated delete asserts that exactly one row was removed.
				pw.println("\t\tAssert.isTrue(deleted == 1, \"Ocurrio un error al eliminar el dto\");");
				pw.println("\t}");
				pw.println();
			}
			if (withSelect) {
				pw.println("\t@Override protected Query createSelectQuery() {");
				if (schemaFunc != null) {
					// The table is selected under its alias, for example "person as p".
					pw.println(String.format("\t\treturn Query.select(%s(), \"%s as %s\");", schemaFunc, dtoTableName, dtoTableAlias));
				} else {
					pw.println(String.format("\t\treturn Query.select(\"%s as %s\");", dtoTableName, dtoTableAlias));
				}
				pw.println("\t}");
				pw.println();
			
				if (dtoJoins.size() > 0) {
					pw.println("\t@Override protected Query populateJoins(Query query) {");
					pw.println("\t\treturn query");
					for (int j = 0; j < dtoJoins.size(); j++) {
						TableJoin join = dtoJoins.get(j);
						// A join with exactly one condition uses the shorthand method named by
						// func; any other count uses the JoinTable form, whose type is func
						// without its last four characters in upper case, for example "leftJoin"
						// becomes "LEFT".
						if (join.conditions.size() != 1) {
							String typeName = join.func.substring(0, join.func.length() - 4).toUpperCase();
							pw.println(String.format("\t\t\t.join(new JoinTable(\"%s as %s\", JoinTable.TYPE.%s)", join.name, join.alias, typeName));
							for (int c = 0; c < join.conditions.size(); c++) {
								TableJoinCondition cond = join.conditions.get(c);
								pw.print(String.format("\t\t\t\t.addCondition(\"%s\", \"%s\")", cond.target, cond.source));
								if (c < join.conditions.size() - 1) {
									pw.println();
								}
							}
							pw.print(")");
						} else {
							TableJoinCondition cond = join.conditions.get(0);
							pw.print(String.format("\t\t\t.%s(\"%s as %s\", \"%s\", \"%s\")", join.func, join.name, join.alias, cond.target, cond.source));
						}
						// Joins are separated by line breaks, and one semicolon after the loop
						// ends the whole chain.
						if (j < dtoJoins.size() - 1) {
							pw.println();
						}
					}
					pw.println(";");
					pw.println("\t}");
					pw.println();
				}
			}
			// Auxiliary fields are left out of the row mapper and propsList and are listed only in
			// auxPropsList.
			List<TableField> normal = dtoFields.stream().filter(e -> !e.auxiliar).collect(Collectors.toList());
			List<TableField> auxiliary = dtoFields.stream().filter(e -> e.auxiliar).collect(Collectors.toList());
			
			// The row mapper sets the surrogate id first, then the keys, then the non-auxiliary
			// columns, each read through the getter expression built by rsGetter.
			pw.println(String.format("\t@Override protected RowMapper<%s> createRowMapper() {", dtoClass));
			pw.println("\t\treturn (rs, rowNum) -> {");
			pw.println(String.format("\t\t\t%s dto = new %s();", dtoClass, dtoClass));
			if (dtoSubrogateId != null) {
				pw.println(String.format("\t\t\tdto.%s(%s);", dtoSubrogateId.fieldSetter(), rsGetter(dtoSubrogateId, dtoClassHyphen)));
			}
			for (TableField f : dtoPks) {
				pw.println(String.format("\t\t\tdto.%s(%s);", f.fieldSetter(), rsGetter(f, dtoClassHyphen)));
			}
			for (TableField f : normal) {
				pw.println(String.format("\t\t\tdto.%s(%s);", f.fieldSetter(), rsGetter(f, dtoClassHyphen)));
			}		
			pw.println("\t\t\treturn dto;");
			pw.println("\t\t};");
			pw.println("\t}");
			pw.println();
			pw.println();
			pw.println("\t@Override protected List<Projection> propsList() {");
			pw.println("\t\treturn Arrays.asList(");
			// Id and key projections always end with a comma, because at least one normal column
			// is expected to follow; the last normal column's line has none.
			if (dtoSubrogateId != null) {
				pw.println(String.format("\t\t\tProjections.%s(\"%s\", %s.%s),", 
						dtoSubrogateId.func, 
						dtoSubrogateId.asValue(),
						dtoClassHyphen,
						TypeUtils.fieldToField(dtoSubrogateId.field)));
			}
			for (TableField pk : dtoPks) {
				pw.println(String.format("\t\t\tProjections.%s(\"%s\", %s.%s),", 
						pk.func, 
						pk.asValue(),
						dtoClassHyphen,
						TypeUtils.fieldToField(pk.field)));
			}
			for (int i = 0; i < normal.size(); i++) {
				TableField f = normal.get(i);
				pw.println(String.format("\t\t\tProjections.%s(\"%s\", %s.%s)%s", 
						f.func, f.asValue(), 
						dtoClassHyphen, 
						TypeUtils.fieldToField(f.field),
						i + 1 == normal.size() ? "" : ","));
			}
			pw.println("\t\t);");
			pw.println("\t}");
			pw.println();
			// auxPropsList is written only when there are auxiliary columns.
			if (auxiliary.size() > 0) {
				pw.println("\t@Override protected List<Projection> auxPropsList() {");
				pw.println("\t\treturn Arrays.asList(");
				for (int i = 0; i < auxiliary.size(); i++) {
					TableField f = auxiliary.get(i);
					pw.println(String.format("\t\t\tProjections.%s(\"%s\", %s.%s)%s", 
							f.func, f.asValue(), 
							dtoClassHyphen, 
							TypeUtils.fieldToField(f.field),
							i + 1 == auxiliary.size() ? "" : ","));
				}
				pw.println("\t\t);");
				pw.println("\t}");
				pw.println();
			}
			
			pw.println("}"); // close class
			pw.println();
			pw.flush();
			pw.close();
		} catch (FilerException fe) {
			cxt.logMessage(Diagnostic.Kind.ERROR, "Problem with Filer: " + fe.getMessage());
		} catch (IOException ioe) {
			cxt.logMessage(Diagnostic.Kind.ERROR, "Problem opening file to write MetaModel for " + sourceName + ": " + ioe.getMessage());
		}
	}
	
	/**
	 * Builds the expression that passes a field's value to the generated query. For nullable
	 * primitives the zero or false value becomes null: a nullable int field age gives
	 * "dto.getAge() > 0 ? dto.getAge() : null", while any other field gives just "dto.getAge()".
	 */
	private String insertGetter(TableField f) {
		StringBuilder sb = new StringBuilder();
		sb.append("dto.");
		sb.append(f.fieldGetter());
		sb.append("()");
			
		// Object types are passed unchanged, since they can already hold null.
		if (f.nullable && f.type.getKind().isPrimitive()) {
			TypeKind kind = f.type.getKind();
			if (TypeKind.INT == kind) {
				sb.append(" > 0");
			} else if (TypeKind.BOOLEAN == kind) {
				sb.append(" == true");
			} else if (TypeKind.DOUBLE == kind) {
				sb.append(" > 0.0d");
			} else if (TypeKind.LONG == kind) {
				sb.append(" > 0L");
			} else if (TypeKind.FLOAT == kind) {
				sb.append(" > 0.0f");
			} else if (TypeKind.CHAR == kind) {
				// A nullable char is stored as null when it holds the NUL character.
				sb.append(" != '\0'");
			} else if (TypeKind.BYTE == kind) {
				sb.append(" > 0");
			} else {
				sb.append(" > 0");
			}
			sb.append(" ? ");
			sb.append("dto.");
			sb.append(f.fieldGetter());
			sb.append("() : null");
		}
		return sb.toString();
	}
	
	/**
	 * Builds the ResultSet read for a field, keyed by the companion-class member named by
	 * TypeUtils.fieldToField. Examples: int gives "rs.getInt(...)", String gives
	 * "rs.getString(...)", java.util.Date gives "rs.getTimestamp(...)", and an unlisted object
	 * type gives "rs.getObject(...)".
	 */
	private String rsGetter(TableField f, String dtoHyphenClass) {
		StringBuilder sb = new StringBuilder();
		String typeFqn = f.type.toString();
		String typeName = typeFqn;
		boolean primitive = f.type.getKind().isPrimitive();
		// Object types are reduced to their simple name, for example "java.math.BigDecimal" to
		// "BigDecimal", so that the name can form the getter.
		if (!primitive) {
			int lastIndex = typeFqn.lastIndexOf('.');
			typeName = typeFqn.substring(lastIndex + 1);
		}
		boolean timeApi = false, timeApiDuration = false;
		// java.time types are wrapped in a to<SimpleName> call around a JDBC getter: LocalDate
		// gives "toLocalDate(rs.getDate(...))". Any java.time type other than the three listed is
		// read as a long and also given rs.wasNull(), for example "toDuration(rs.getLong(...),
		// rs.wasNull())".
		if (f.type.toString().startsWith("java.time.")) {
			sb.append("to");
			sb.append(pascalCase(typeName));
			sb.append("(");
			timeApi = true;
			if ("java.time.LocalDateTime".equals(typeFqn)) {
				typeName = "timestamp";
			} else if ("java.time.LocalDate".equals(typeFqn)) {
				typeName = "date";
			} else if ("java.time.LocalTime".equals(typeFqn)) {
				typeName = "time";
			} else {
				typeName = "long";
				timeApiDuration = true;
			}
		} else {
			if ("java.util.Date".equals(typeFqn)) {
				typeName = "timestamp";
			} else {
				if (primitive) {
						// default value for ResultSet getters, except char, which ResultSet has no
						// getter for: it is read as a String and its first character taken
						if (TypeKind.CHAR == f.type.getKind()) {
							sb.append("java.util.Objects.toString(");
							typeName = "string";
						}
				} else if ("java.lang.String".equals(typeFqn) ||
						"java.math.BigDecimal".equals(typeFqn) ||
						"java.sql.Date".equals(typeFqn) ||
						"java.sql.Timestamp".equals(typeFqn) ||
						"java.sql.Time".equals(typeFqn)) {
						// default value for ResultSet getters
				} else {
					typeName = "object";
				}
			}
		}
		
		sb.append("rs.get");
		sb.append(pascalCase(typeName));
		sb.append("(");
		sb.append(dtoHyphenClass);
		sb.append(".");
		sb.append(TypeUtils.fieldToField(f.field));
		sb.append(")");
		
		if (TypeKind.CHAR == f.type.getKind()) {
			// A null column, as insertGetter stores a nullable '\0', reads back as '\0'.
			sb.append(", \"\\0\").charAt(0)");
		}
		if (timeApi) {
			if (timeApiDuration) {
				sb.append(", rs.wasNull()");
			}
			sb.append(")");
		}
		return sb.toString();
	}
	
	/**
	 * Upper-cases only the first character, so "birthDate" becomes "BirthDate"; the name must not
	 * be empty, since charAt(0) is read.
	 */
	private String pascalCase(String propName) {
		return new StringBuilder()
				.append(Character.toUpperCase(propName.charAt(0)))
				.append(propName.substring(1))
				.toString();
	}

	/**
	 * One DTO field mapped to either a column, possibly on a joined alias, or an SQL expression.
	 */
	private final class TableField {
		String field;
		String func;
		String column;
		String alias;
		String cast;
		String sql;
		boolean nullable;
		boolean auxiliar;
		/**
		 * True when the value comes from another alias or from an SQL expression; such fields are
		 * left out of insert and update.
		 */
		boolean joined;
		TypeMirror type;
		String fieldGetter;
		String fieldSetter;
		
		/**
		 * Resolves the column and alias. With neither a property nor SQL, the column is the
		 * lower-cased field name, so "birthDate" gives column "birthdate" on the default alias. A
		 * property "c.name" with default alias "p" gives alias "c", column "name", joined true.
		 * With only SQL, the column stays null and joined is true.
		 */
		TableField(
				String fieldName, 
				String propValue,
				String castType,
				String sqlValue,
				boolean isNullable,
				boolean isAuxiliar,
				TypeMirror fieldType, 
				String defaultAlias) {
			this.field = fieldName;
			this.cast = castType;
			this.func = sqlValue.length() > 0 ? "sql" : "property";
			if (propValue.length() == 0 && sqlValue.length() == 0) {
				this.column = fieldName.toLowerCase();
				this.alias = defaultAlias;
			} else if (propValue.length() > 0) {
				int index = propValue.indexOf('.');
				// A dot at index 0 is not treated as an alias separator, so the whole value
				// becomes the column.
				if (index > 0) {
					this.alias = propValue.substring(0, index);
					this.column = propValue.substring(index + 1);
				} else {
					this.alias = defaultAlias;
					this.column = propValue;
				}
				joined = !defaultAlias.equals(this.alias);
			} else {
				this.sql = sqlValue;
				joined = true;
			}
			this.nullable = isNullable;
			this.auxiliar = isAuxiliar;
			this.type = fieldType;
		}
		
		/**
		 * Returns "alias.column" for column fields and the raw SQL for expression fields; the
		 * result is the first argument of the generated projection.
		 */
		String asValue() {
			return column != null ? String.format("%s.%s", alias, column) : sql;
		}
		
		/**
		 * Builds the getter name lazily and caches it; only the primitive boolean kind uses "is",
		 * so a Boolean wrapper still gets "get".
		 */
		String fieldGetter() {
			if (fieldGetter == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(type.getKind() != TypeKind.BOOLEAN ? "get" : "is");
				sb.append(Character.toUpperCase(field.charAt(0)));
				sb.append(field.substring(1));
				fieldGetter = sb.toString();
			}
			return fieldGetter;
		}
		
		String fieldSetter() {
			if (fieldSetter == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("set");
				sb.append(pascalCase(field));
				fieldSetter = sb.toString();
			}
			return fieldSetter;
		}
	}
	
	/**
	 * One join read from a nested annotation: its method name, table name, alias and conditions.
	 */
	private final class TableJoin {
		String func;
		String name;
		String alias;
		List<TableJoinCondition> conditions;
		
		@SuppressWarnings("unchecked")
		TableJoin(AnnotationMirror mirror, Context cxt) {
			String type = TypeUtils.getAnnotationValue(mirror, "type", cxt).toString();
			name = TypeUtils.getAnnotationValue(mirror, "name", cxt).toString();
			alias = TypeUtils.getAnnotationValue(mirror, "alias", cxt).toString();
			conditions = Collections.emptyList();
			// The type values left, inner, right and full map to their join methods; any other
			// value falls back to leftJoin.
			if ("left".equals(type)) {
				func = "leftJoin";
			} else if ("inner".equals(type)) {
				func = "innerJoin";
			} else if ("right".equals(type)) {
				func = "rightJoin";
			} else if ("full".equals(type)) {
				func = "fullJoin";
			} else {
				func = "leftJoin";
			}
			// Without a conditions value, the immutable empty list set above remains.
			Object value = TypeUtils.getAnnotationValue(mirror, "conditions", cxt);
			List<AnnotationValue> conditionValues;
			if (value != null && (conditionValues = (List<AnnotationValue>) value).size() > 0) {
				conditions = conditionValues.stream()
						.map(e -> new TableJoinCondition((AnnotationMirror) e.getValue(), cxt, alias))
						.collect(Collectors.toList());
			}
		}
	}
	
	/**
	 * One join condition; an empty target defaults to the join alias plus ".id", so alias "d"
	 * gives "d.id".
	 */
	private final class TableJoinCondition {
		String target;
		String source;
		
		TableJoinCondition(AnnotationMirror mirror, Context cxt, String baseAlias) {
			target = TypeUtils.getAnnotationValue(mirror, "target", cxt).toString();
			source = TypeUtils.getAnnotationValue(mirror, "source", cxt).toString();
			if (target.length() == 0) {
				target = baseAlias + ".id";
			}
		}
	}
}
