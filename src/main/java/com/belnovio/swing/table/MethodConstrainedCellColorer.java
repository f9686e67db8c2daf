package com.belnovio.swing.table;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.UIManager;

/**
 * Clase util para colorear el renderizado de una celda en base a una condicion en base al valor de algun parametro.
 * 
 * Sea una tabla cuya clase POJO tenga getProperty() y setProperty(value), ésta clase podría ser implementada de la siguente manera:
 * 
 * <pre>
 * {@code
 *  public class Pojo {
 * 
 *      private String statusCode;
 *      
 *      public String getProperty() {
 *          return statusCode;
 *      }
 *      
 *      public void setProperty(String statusCode) {
 *          this.statusCode=statusCode;
 *      }
 * 
 *  }
 * 
 *  PojoTable<Pojo> table=new PojoTable<Pojo>();
 * 
 *  table.setCellColorer(1, new MethodConstrainedCellColorer(this) {
 * 
 *      @Override
 *      protected Constraint[] createConstraints() {
 *          try {
 *              return new Constraint[] {
 *                      eq(Pojo.class.getMethod("getProperty"),"VALOR1",Color.RED),
 *                      eq(Pojo.class.getMethod("getProperty"),"VALOR2",Color.GREEN),
 *                      eq(Pojo.class.getMethod("getProperty"),"VALOR3",Color.GREEN),
 *                      ne(Pojo.class.getMethod("getProperty"),"VALOR4",Color.BLACK) };
 *          } catch (SecurityException e) {
 *              throw new RuntimeException(e);
 *          } catch (NoSuchMethodException e) {
 *              throw new RuntimeException(e);
 *          }
 *      }
 *  });
 * }
 * </pre>
 * 
 * Lo anterior pinta la propiedad statusCode de la siguiente manera:
 * - ROJO si statusCode=="VALOR1"
 * - VERDE si statusCode=="VALOR2" o statusCode=="VALOR3"
 * - NEGRO si statusCode!="VALOR4"
 * - Colores por defecto si no se satisfacen ninguno de los casos anteriores 
 */
public abstract class MethodConstrainedCellColorer implements PojoTableCellColorer {

    /** Referencia a la tabla.
     */
    PojoTable table;
    
    /** Reglas de colorear */
    Constraint[] constraints;
    /** Color por defecto del texto */
    Color defForeground;
    /** Color por defecto de la celda */
    Color defBackground;
    
    /** Crear un colorer, los colores por defecto serán el color por defecto de las celdas.
     * @param table PojoTable donde se renderizarán los colores.
     */
    public MethodConstrainedCellColorer(PojoTable table) {
        // The look-and-feel colors are read once, here, so a later look-and-feel change is not
        // picked up. If a key is undefined the default is null.
        this(table,UIManager.getColor("Table.foreground"),UIManager.getColor("Table.background"));
    }
    
    /** Crear un colorer
     * @param table PojoTable donde se renderizarán los colores.
     * @param defForeground Color de texto por defecto.
     * @param defBackground Color de celda por defecto.
     */
    public MethodConstrainedCellColorer(PojoTable table, Color defForeground, Color defBackground) {
        this.table=table;
        this.defForeground=defForeground;
        this.defBackground=defBackground;
        // This runs inside the superclass constructor, so a subclass's own instance fields are not
        // yet initialized when createConstraints executes. The table and default colors are
        // already set, so the getters can be used.
        this.constraints=createConstraints();
    }
    /** Crear las restricciones a mantener siempre en las celdas. En la clase gase se recomienda crear
     * restricciones de tipo:
     * <pre>eq(Pojo.class.getMethod("getProperty"),"VALOR1",Color.RED)</pre> en donde se coloca un método de la clase del POJO, y un color...
     * El constructor del colo deberá crear un arreglo de restricciones de estilo
     * <pre>
     *     MethodConstrainedCellColorer colorer=new MethodConstrainedCellColorer(this) {
     *          protected Constraint[] createConstraints() {
     *              return new Constraint[] {
     *                  eq(Pojo.class.getMethod("getProperty"),"VALOR1",Color.RED),
     *                  eq(Pojo.class.getMethod("getProperty"),"VALOR2",Color.GREEN)
     *                  };
     *              }
     *          };
     * </pre>
     * estableciendo lo siguiente:
     * <pre>
     *      pintar en ROJO la celda de la columna de la propiedad getProperty() del objeto Pojo que tenga el valor de "VALOR1"
     *      pintar en VERDE la celda de la columna de la propiedad getProperty() del objeto Pojo que tenga el valor de "VALOR2"
     * </pre>
     * Si varias condiciones se cumplen, solamente se usará la primera regla. Si ninguna se cumple se usarán los colores por defecto de la celda.
     * @return Conjunto de restricciones.
     */
    protected abstract Constraint[] createConstraints();
    /** Colorear celda.
     * @param component Renderizadora de celda.
     * @param row Renglon de la celda de la tabla.
     * @param column Columna sla celda de la tabla.
     */
    public void colorIt(Component component, boolean isSelected, int row, int column) {
        // Selected cells keep the renderer's selection colors. When there are no rules, the
        // component is left exactly as the renderer set it, not reset to the defaults.
        if((!isSelected) && constraints!=null && constraints.length!=0) {
            Object pojo=table.getPojoModel().getPojo(row);
            // Rules are tried in array order and the first match wins, so reordering the array
            // changes the colors. Example: a ne("VALOR4") rule placed first hides every later eq
            // rule for all other values.
            for(int i=0;i<constraints.length;i++) {
                if(constraints[i].check(pojo)) {
                    component.setForeground(constraints[i].getFgColor());
                    component.setBackground(constraints[i].getBgColor());
                    return;
                }
            }
            // The defaults must be set explicitly because a Swing renderer component is reused for
            // many cells. Without this, a cell would keep the colors of the last matching cell
            // painted.
            component.setForeground(defForeground);
            component.setBackground(defBackground);
        }
    }
    /** Reglas de coloreo de celdas */
    protected Constraint[] getConstraints() {
        return constraints;
    }
    /** Color por defecto del texto */
    protected Color getDefForeground() {
        return defForeground;
    }
    /** Color por defecto del fondo de la celda */
    protected Color getDefBackground() {
        return defBackground;
    }
    /** Obtener un POJO de la tabla.
     * @param row Renglon a obtener.
     * @return POJO del renglon.
     */
    protected Object getRow(int row) {
        return table.getPojoModel().getPojo(row);
    }
    /** Crear una restriccion de igualdad en donde las celdas sen pintadas con texto blanco y el fondo especificado en bgColor.
     * @param method Metodo que servirá de filtro.
     * @param value Valor que deberá tener el metodo
     * @param bgColor Color que se deberá pintar la celda.
     * @return Una regla de igualdad.
     */
    protected Constraint eq(Method method,Object value,Color bgColor) {
        return new Equals(method,value,bgColor);
    }
    /** Crear una restriccion de igualdad en donde las celdas sen pintadas con los colores especificados en fgColor y bgColor.
     * @param method Metodo que servirá de filtro.
     * @param value Valor que deberá tener el metodo
     * @param fgColor Color del texto de la celda.
     * @param bgColor Color que se deberá pintar la celda.
     * @return Una regla de igualdad.
     */
    protected Constraint eq(Method method,Object value,Color fgColor,Color bgColor) {
        return new Equals(method,value,fgColor,bgColor);
    }
    /** Crear una restriccion de desigualdad en donde las celdas sen pintadas con texto blanco y el fondo especificado en bgColor.
     * @param method Metodo que servirá de filtro.
     * @param value Valor que deberá tener el metodo
     * @param bgColor Color que se deberá pintar la celda.
     * @return Una regla de desigualdad.
     */
    protected Constraint ne(Method method,Object value,Color bgColor) {
        return new NotEquals(method,value,bgColor);
    }
    /** Crear una restriccion de desdigualdad en donde las celdas sen pintadas con los colores especificados en fgColor y bgColor.
     * @param method Metodo que servirá de filtro.
     * @param value Valor que deberá tener el metodo
     * @param fgColor Color del texto de la celda.
     * @param bgColor Color que se deberá pintar la celda.
     * @return Una regla de desigualdad.
     */
    protected Constraint ne(Method method,Object value,Color fgColor,Color bgColor) {
        return new NotEquals(method,value,fgColor,bgColor);
    }
    /** Regla de pintado de celda.
     */
    protected static interface Constraint {
        /** Obtener el color de texto de la celda.
         * @return El color de texto de la celda.
         */
        public Color getFgColor();
        /** Obtener el color del fondo de la celda.
         * @return El color del fondo de la celda.
         */
        public Color getBgColor();
        /** Verificar objeto
         * @param row Renglon a verificar. 
         * @return true en caso de cumplir la condicion.
         */
        public boolean check(Object row);
    }
    /** Regla de pintado de celda en base a un metodo.
     */
    protected abstract class MethodConstraint implements Constraint {
        /**
         * The method is invoked with no arguments on each row object, so it must be a no-argument
         * method of the POJO's class.
         */
        Method method;
        Object value;
        Color fgColor;
        Color bgColor;
        public MethodConstraint(Method method,Object value,Color bgColor) {
            this(method,value,Color.WHITE,bgColor);
        }
        public MethodConstraint(Method method,Object value,Color fgColor,Color bgColor) {
            this.method=method;
            this.value=value;
            this.fgColor=fgColor;
            this.bgColor=bgColor;
        }
        public Color getFgColor() {
            return fgColor;
        }
        public Color getBgColor() {
            return bgColor;
        }
        protected Object getObjectValue(Object row) {
            try {
                // Any reflection failure, or any exception thrown by the getter itself (wrapped in
                // InvocationTargetException), becomes an unchecked RuntimeException. That
                // exception propagates out of colorIt while the table is painting.
                return method.invoke(row,(Object[])null);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /** Regla de es igual
     */
    protected class Equals extends MethodConstraint {
        /** Crear una regla 
         * @param method Metodo a verificar el valor.
         * @param value VAlor a comparar.
         * @param bgColor Color de fondo de la celda.
         */
        public Equals(Method method,Object value, Color bgColor) {
            this(method,value,Color.WHITE,bgColor);
        }
        /** Crear una regla 
         * @param method Metodo a verificar el valor.
         * @param value VAlor a comparar.
         * @param fgColor Color de texto de la celda.
         * @param bgColor Color de fondo de la celda.
         */
        public Equals(Method method,Object value, Color fgColor, Color bgColor) {
            super(method,value,fgColor,bgColor);
        }
        /**
         * @param row POJO del renglon a verificar.
         * @return true si se cumple la regla, false de OTRO MODO!.
         */
        public boolean check(Object row) {
            Object rowValue=getObjectValue(row);
            // The comparison uses the rule value's equals, so the value must not be null. A null
            // property never matches. Types must agree: the String "1" does not equal the Integer
            // 1.
            return value.equals(rowValue);
        }
    }
    /** Regla de no es igual
     */
    protected class NotEquals extends MethodConstraint {
        /** Crear una regla 
         * @param method Metodo a verificar el valor.
         * @param value VAlor a comparar.
         * @param bgColor Color de fondo de la celda.
         */
        public NotEquals(Method method,Object value, Color bgColor) {
            this(method,value,Color.WHITE,bgColor);
        }
        /** Crear una regla 
         * @param method Metodo a verificar el valor.
         * @param value VAlor a comparar.
         * @param fgColor Color de texto de la celda.
         * @param bgColor Color de fondo de la celda.
         */
        public NotEquals(Method method,Object value, Color fgColor, Color bgColor) {
            super(method,value,fgColor,bgColor);
        }
        /**
         * @param row POJO del renglon a verificar.
         * @return true si se cumple la regla, false de OTRO MODO!.
         */
        public boolean check(Object row) {
            Object rowValue=getObjectValue(row);
            // This is the exact negation of Equals. A null property value always satisfies this
            // rule, and so does a value of another type.
            return !value.equals(rowValue);
        }
    }
}
