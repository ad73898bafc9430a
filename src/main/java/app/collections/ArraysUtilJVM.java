package app.collections;

import java.util.Arrays;
import java.util.List;

/**
 * A fixed-size list view of the array: writes to either show in the other.
 */
class ArraysUtilJVM {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
