/*
 * Single-method interface that takes any number of arguments and returns one Object.
 */
package com.belnovio.cofac.util.function;

@FunctionalInterface
public interface Executable {

    Object exec(Object... args);

}
