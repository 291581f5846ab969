// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.common.util;

import java.util.*;

public class IntVector {
    private int[] data;
    private int size;
    public IntVector() { this(10); }
    public IntVector(int capacity) { data = new int[Math.max(capacity, 1)]; }
    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }
    public int get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }
    public int size() { return size; }
    public boolean isEmpty() { return size == 0; }
    public int[] toArray() { return Arrays.copyOf(data, size); }
    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = data[i]; data[i] = data[j]; data[j] = t;
        }
    }
    public List<Integer> asUnmodifiableList() {
        List<Integer> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(data[i]);
        }
        return Collections.unmodifiableList(list);
    }
}
