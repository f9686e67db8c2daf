package com.belnovio.swing.table;

import com.belnovio.error.BelnovioRuntimeException;
import com.belnovio.swing.table.helper.PropHelper;
import com.belnovio.swing.table.model.PojoAccesor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * PojoAccesor as its name implies it based on Java Reflection. It uses nested getters and setters for reading and writing into POJOs.
 */
public class ReflectionPojoAccesor implements PojoAccesor {
	/**
	 * Dotted path such as "address.city": every segment but the last is reached through a getter,
	 * and the last one is read and written.
	 */
	String property;
	@SuppressWarnings("rawtypes")
	Class propertyType;
	// An int property type will produce an integer when getPropertyValue() is
	// called, although declared of primitive type.
	// This property disambiguates this. For other primitive types, it just effect
	// the way columns are drawn and sorting is done.
	@SuppressWarnings("rawtypes")
	Class translatedPropertyType;
	/**
	 * Stays null when the property has no dot; otherwise it holds one getter per intermediate
	 * segment, in path order.
	 */
	Method[] pathMethods;
	Method getMethod;
	Method setMethod;

	/**
	 * Creates an instance of a POJO accesor.
	 * 
	 * @param property
	 *            the name of the property that we want to manipulate using this
	 *            accesor.
	 */
	public ReflectionPojoAccesor(String property) {
		if (property == null) {
			throw new NullPointerException("Property must not be null");
		} else {
			// Trimming comes before the empty check, so a name of only whitespace is rejected too.
			property = property.trim();
			if (property.length() == 0) {
				throw new IllegalArgumentException("Property must not be empty");
			}
		}
		this.property = property;
		propertyType = null;
	}

	/**
	 * Returns the property type. This is not necessarily the same of the
	 * corresponding property getter return type. Primitive int, float, double and
	 * so one are converted a Classes (Integer, Float ,Double, etc.)
	 * 
	 * @param clazz
	 *            the class of the pojo bean on which to get the property type.
	 * @return the class of the property, with primitive types translated to their
	 *         wrapper classes.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Class getPropertyType(Class clazz) {
		// Resolution is lazy and cached. Only the first class passed is inspected, and later calls
		// reuse its methods even if given another class.
		if (translatedPropertyType == null) {
			resolveProperties(clazz);
		}
		return translatedPropertyType;
	}

	/**
	 * Sets the property value by invoking the corresponding setter method of
	 * property into the POJO bean.
	 * 
	 * @param pojo
	 *            The POJO bean which the property belongs.
	 * @param value
	 *            The new property value.
	 */
	@SuppressWarnings("rawtypes")
	public void setPropertyValue(Object pojo, Object value) {
		// Resolves from the runtime class of the first pojo seen, so a null pojo on the first call
		// throws NullPointerException here.
		if (propertyType == null) {
			resolveProperties(pojo.getClass());
		}
		try {
			Object currentPojo = pojo;
			// Each path getter is applied to the result of the previous one. A null intermediate
			// value makes the next invoke throw NullPointerException, which is not wrapped.
			if (pathMethods != null) {
				int i;
				for (i = 0; i < pathMethods.length; i++) {
					currentPojo = pathMethods[i].invoke(currentPojo);
				}
			}
			// A null value for a setter of a primitive type makes invoke throw
			// IllegalArgumentException, which is wrapped below.
			setMethod.invoke(currentPojo, value);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the property value from the POJO bean by invoking the corresponding
	 * getter method of property into the POJO bean.
	 * 
	 * @param pojo
	 *            The POJO bean which the property belongs.
	 * @return return The current property value.
	 */
	public Object getPropertyValue(Object pojo) {
		if (propertyType == null) {
			resolveProperties(pojo.getClass());
		}
		try {
			Object currentPojo = pojo;
			if (pathMethods != null) {
				int i;
				for (i = 0; i < pathMethods.length; i++) {
					currentPojo = pathMethods[i].invoke(currentPojo);
				}
			}
			return getMethod.invoke(currentPojo);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void resolveProperties(Class clazz) {
		// Splits on a literal dot, e.g. "a.b.c" gives ["a","b","c"] and two path getters.
		String[] pathProperties = property.split("\\.");
		Class currentClass = clazz;
		if (pathProperties.length > 1) {
			Method method;
			pathMethods = new Method[pathProperties.length - 1];
			int i;
			for (i = 0; i < pathProperties.length - 1; i++) {
				// Segment types come from declared fields, not getter return types, so every
				// segment needs a field of that name in the class or a superclass.
				Class itClass = obtainPropClass(currentClass, pathProperties[i]);
				method = obtainMethod(currentClass, itClass, pathProperties[i], true);
				currentClass = itClass;
				pathMethods[i] = method;
			}
		}
		propertyType = obtainPropClass(currentClass, pathProperties[pathProperties.length - 1]);
		translatedPropertyType = translateForJTable(propertyType);
		// The choice between the boolean getter name and the plain getter name depends on the
		// field type, boolean or Boolean.
		getMethod = obtainMethod(currentClass, propertyType, pathProperties[pathProperties.length - 1], true);
		// The setter must take exactly the field type, so a setter taking Integer will not match
		// an int field.
		setMethod = obtainMethod(currentClass, propertyType, pathProperties[pathProperties.length - 1], false);
	}

	@SuppressWarnings("rawtypes")
	private Class obtainPropClass(Class clazz, String property) {
		Class ret = null;
		try {
			Field field = clazz.getDeclaredField(property);
			ret = field.getType();
		} catch (SecurityException e) {
			throw new BelnovioRuntimeException(e);
		} catch (NoSuchFieldException e) {
			Class superclazz = clazz.getSuperclass();
			if (superclazz == Object.class) {
				throw new BelnovioRuntimeException("Property not found: " + property);
			} else {
				ret = obtainPropClass(superclazz, property);
			}
		}
		return ret;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Class translateForJTable(Class type) {
		Class ret = type;
		if (int.class.equals(type)) {
			ret = Integer.class;
		} else if (long.class.equals(type)) {
			ret = Long.class;
		} else if (short.class.equals(type)) {
			ret = Short.class;
		} else if (byte.class.equals(type)) {
			ret = Byte.class;
		} else if (float.class.equals(type)) {
			ret = Float.class;
		} else if (double.class.equals(type)) {
			ret = Double.class;
		} else if (boolean.class.equals(type)) {
			ret = Boolean.class;
		}
		return ret;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Method obtainMethod(Class clazz, Class type, String property, boolean getter) {
		Method ret;
		String methodName;
		if (getter) {
			if (boolean.class.equals(type) || Boolean.class.equals(type)) {
				methodName = PropHelper.getPropBoolMethod(property);
			} else {
				methodName = PropHelper.getPropGetMethod(property);
			}
		} else {
			methodName = PropHelper.getPropSetMethod(property);
		}
		try {
			if (getter) {
				ret = clazz.getMethod(methodName);
			} else {
				ret = clazz.getMethod(methodName, type);
			}
		} catch (SecurityException e) {
			throw new BelnovioRuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new BelnovioRuntimeException(e);
		}
		return ret;
	}
}
