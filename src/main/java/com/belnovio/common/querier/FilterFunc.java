/*
 * Describes a text function by an integer code and up to five string arguments. Values are set
 * only through the Builder and read back through getters, with no setters, so an instance does not
 * change after get(). The codes sit in a range of their own, above Filter's operator codes.
 */
package com.belnovio.common.querier;

public class FilterFunc {

    public static final int TXT_LENGTH = 1000;
    public static final int TXT_SUBSTRING = 1001;
    public static final int TXT_TRIM = 1002;
    public static final int TXT_LOWER = 1003;
    public static final int TXT_UPPER = 1004;
    public static final int TXT_POSITION = 1005;

    int function;
    String arg1;
    String arg2;
    String arg3;
    String arg4;
    String arg5;

    /**
     * Private, so Builder.get() is the only way to create one.
     */
    private FilterFunc(int f, String a1, String a2, String a3, String a4, String a5) {
        this.function = f;
        this.arg1 = a1;
        this.arg2 = a2;
        this.arg3 = a3;
        this.arg4 = a4;
        this.arg5 = a5;
    }

    public int getFunction() {
        return function;
    }

    public String getArg1() {
        return arg1;
    }

    public String getArg2() {
        return arg2;
    }

    public String getArg3() {
        return arg3;
    }

    public String getArg4() {
        return arg4;
    }

    public String getArg5() {
        return arg5;
    }

    /**
     * Each setter returns the builder for chaining, and any argument left unset stays null.
     */
    public static final class Builder {

        int f;
        String a1;
        String a2;
        String a3;
        String a4;
        String a5;

        public Builder f(int f) {
            this.f = f;
            return this;
        }

        public Builder a1(String a1) {
            this.a1 = a1;
            return this;
        }
        
        public Builder a2(String a2) {
            this.a2 = a2;
            return this;
        }
        
        public Builder a3(String a3) {
            this.a3 = a3;
            return this;
        }

        public Builder a4(String a4) {
            this.a4 = a4;
            return this;
        }

        public Builder a5(String a5) {
            this.a5 = a5;
            return this;
        }

        public FilterFunc get() {
            // An int field defaults to 0, so 0 here means f(...) was never called. Any nonzero
            // code passes, even one outside the TXT_ constants.
            if (f == 0) {
                throw new RuntimeException("function is missing");
            }
            return new FilterFunc(f, a1, a2, a3, a4, a5);
        }
    }

}
