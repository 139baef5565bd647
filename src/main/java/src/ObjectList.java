/*
 * Growable list whose backing array is null when empty and otherwise exactly size long. Each add
 * or insert allocates a one-longer array and copies, so n adds cost quadratic time.
 */
package src;

public final class ObjectList {

    Object[] items = null;
    int size = 0;

    /**
     * Indexes at or past size return null; a negative index throws.
     */
    public final Object get(int idx) {
        if (idx >= size)
            return null;
        return items[idx];
    }

    public final void add(Object obj) {
        size++;
        Object[] tmp = new Object[size];
        if (items != null)
            System.arraycopy(items, 0, tmp, 0, items.length);
        items = tmp;
        items[size - 1] = obj;
    }

    public final void insert(Object obj, int idx) {
        size++;
        Object[] tmp = new Object[size];
        if (items != null)
            System.arraycopy(items, 0, tmp, 0, items.length);
        items = tmp;
        for (int i = size - 1; i > idx; i--)
            items[i] = items[i - 1];
        items[idx] = obj;
    }

    public final void clear() {
        items = null;
        size = 0;
    }
}
