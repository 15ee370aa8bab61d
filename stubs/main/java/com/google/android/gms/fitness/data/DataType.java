// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides DataType: the kind of fitness data (step count, calories, distance)
// and the fields a data point of that kind carries.
package com.google.android.gms.fitness.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A kind of fitness data, identified by its name, with the fields each of its data points holds.
 * Two data types are equal when their names and fields are equal, so they can be kept in sets.
 */
public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Steps taken during the point's interval; field {@link Field#FIELD_STEPS}. */
    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", Field.FIELD_STEPS);

    /** Kilocalories burned during the point's interval; field {@link Field#FIELD_CALORIES}. */
    public static final DataType TYPE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", Field.FIELD_CALORIES);

    /** Metres covered during the point's interval; field {@link Field#FIELD_DISTANCE}. */
    public static final DataType TYPE_DISTANCE_DELTA =
            new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    /** The fields of this type, in a fixed order; the list cannot be changed. */
    public List<Field> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataType)) return false;
        DataType that = (DataType) other;
        return name.equals(that.name) && fields.equals(that.fields);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + fields.hashCode();
    }

    /** For example {@code DataType{com.google.step_count.delta[steps(i)]}}. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("DataType{").append(name).append('[');
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) text.append(", ");
            text.append(fields.get(i));
        }
        return text.append("]}").toString();
    }
}
