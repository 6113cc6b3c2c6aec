/*
 * A priority queue keyed by K, kept as a linked list ordered by the comparator with the
 * highest-ranking value at the head. put replaces any entry with an equal key, pop takes the head,
 * and every operation scans the list linearly.
 */
package com.daltanor.chromaconfigurator.util;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class SortedQueue<K, V> {
    private final LinkedList<Entry<K, V>> entries;
    private final Comparator<V> comparator;

    public SortedQueue(Comparator<V> comparator) {
        entries = new LinkedList<>();
        this.comparator = comparator;
    }

    public V pop() {
        if (entries.isEmpty()) {
            return null;
        }

        Entry<K, V> entry = entries.pop();
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Returns the value the key held before, or null. Ties keep insertion order: with 5 and 3
     * queued, putting 4 passes 5 (compare(5,4) > 0), stops at 3 (compare(3,4) < 0) and lands
     * between them.
     */
    public V put(K key, V value) {
        V removed = remove(key);

        ListIterator<Entry<K, V>> listIterator = entries.listIterator();

        while (listIterator.hasNext()) {
            Entry<K, V> entry = listIterator.next();

            if (comparator.compare(entry.getValue(), value) < 0) {
                // insert before the first entry that ranks lower
                listIterator.previous();
                listIterator.add(new Entry<>(key, value));
                return removed;
            }
        }

        entries.add(new Entry<>(key, value));
        return removed;
    }

    public V remove(Object key) {
        if (key == null) {
            return null;
        }

        Iterator<Entry<K, V>> iterator = entries.iterator();

        while (iterator.hasNext()) {
            Entry<K, V> entry = iterator.next();

            if (entry.getKey().equals(key)) {
                iterator.remove();
                return entry.getValue();
            }
        }

        return null;
    }

    static class Entry<K, V> extends AbstractMap.SimpleEntry<K, V> {
        Entry(K key, V value) {
            super(key, value);
        }
    }
}
