/*
 * Swing list model backed by a List. Each mutator changes the list and then fires the matching
 * interval event so attached views update. A list passed to the constructor is wrapped rather than
 * copied, so changing it directly, or through getItems, fires no events; call refresh afterwards.
 */
package com.app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

public class ArrayListModel<T> extends AbstractListModel<T> {
    protected final List<T> items;

    public ArrayListModel() {
        this.items = new ArrayList<>();
    }

    public ArrayListModel(List<T> listToWrap) {
        items = listToWrap;
    }

    public T getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    /**
     * Removes only the first equal element, and fires nothing when there is no match.
     */
    public void remove(Object obj) {
        int index = items.indexOf(obj);
        if (index > -1) {
            items.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    public void add(T item) {
        items.add(item);
        // Index of the element just appended, which is now the last one.
        int size = items.size() - 1;
        fireIntervalAdded(this, size, size);
    }

    public void addAll(Collection<T> newItems) {
        // Returning early avoids firing an interval whose start is past its end.
        if (newItems.isEmpty()) return;
        int begin = items.size();
        items.addAll(newItems);
        // For example, with 3 items and 2 added, the range fired is 3 to 4.
        fireIntervalAdded(this, begin, items.size() - 1);
    }

    public void replace(T oldItem, T newItem) {
        int index = items.indexOf(oldItem);
        if (index > -1) {
            items.set(index, newItem);
            fireContentsChanged(this, index, index);
        }
    }

    public void set(int index, T newItem) {
        items.set(index, newItem);
        fireContentsChanged(this, index, index);
    }

    public void clear() {
        // The size, saved before clearing so the removed range can be reported as 0 to size-1.
        int lastIndex = items.size();
        if (lastIndex == 0) return;

        items.clear();
        fireIntervalRemoved(this, 0, lastIndex - 1);
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * For lists changed without events; it marks every row as changed.
     */
    public void refresh() {
        fireContentsChanged(this, 0, getSize() - 1);
    }
}
