// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides Field: a named value slot of a data type together with its format
// (whole number or float).
package com.google.android.gms.fitness.data;

import java.io.Serializable;

/** A named field of a {@link DataType}, with the format its values are stored in. */
public final class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Values of this field are 32-bit whole numbers, read with {@link Value#asInt()}. */
    public static final int FORMAT_INT32 = 1;

    /** Values of this field are floats, read with {@link Value#asFloat()}. */
    public static final int FORMAT_FLOAT = 2;

    /** Number of steps, a whole number. */
    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);

    /** Distance in metres, a float. */
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);

    /** Energy in kilocalories, a float. */
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    /** One of {@link #FORMAT_INT32} or {@link #FORMAT_FLOAT}. */
    public int getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Field)) return false;
        Field that = (Field) other;
        return format == that.format && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + format;
    }

    @Override
    public String toString() {
        return name + "(" + (format == FORMAT_INT32 ? "i" : format == FORMAT_FLOAT ? "f" : format) + ")";
    }
}
