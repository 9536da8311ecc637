/*
 * Stores ints in an array that starts with 16 slots and doubles when it is full, so the 17th add
 * copies everything into 32 slots.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable list of ints.
 */
public class IntVector {

    private int[] data = new int[16];

    private int size;

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public int get(int index) {
        // The check is against the count of added values, not the capacity, so unused slots cannot
        // be read.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }
}
