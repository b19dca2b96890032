package com.quateno.hakuro.framework.utils.collections;

import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the framework library's collection helper.
 */
public class CollectionUtils {

    /**
     * Sorts the list in place.
     */
    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        list.sort(comparator);
    }
}
