/*
 * Builds record-style toString and hashCode results from a value array and a class. toString
 * produces text in the form "Name[a=1, b=2]".
 */
package io.github.nortera.localainotif;

import java.util.Arrays;

public final class RecordMethods {
    /**
     * Field names are split on ';', and an empty string means no fields. values needs at least as
     * many entries as there are names, and a null prints as "null". For example, a Point with [1,
     * 2] and "x;y" gives "Point[x=1, y=2]", and "" gives "Point[]".
     */
    public static String toString(Object[] values, Class<?> recordClass, String names) {
        String[] fieldNames;
        if (names.isEmpty()) {
            fieldNames = new String[0];
        } else {
            fieldNames = names.split(";");
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(recordClass.getSimpleName());
        stringBuilder.append("[");
        int n = 0;
        while (n < fieldNames.length) {
            stringBuilder.append(fieldNames[n]);
            stringBuilder.append("=");
            stringBuilder.append(values[n]);
            if (n != fieldNames.length - 1) {
                stringBuilder.append(", ");
            }
            ++n;
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * For example, an empty values array hashes to 1 through Arrays.hashCode, giving 31 + the
     * class hash. Records of different classes with equal values therefore usually differ.
     */
    public static int hashCode(Class<?> recordClass, Object[] values) {
        return Arrays.hashCode(values) * 31 + recordClass.hashCode();
    }
}
