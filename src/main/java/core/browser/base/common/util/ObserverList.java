/*
 * Wraps an ArrayList with an iteration depth counter: each live iterator raises the depth, and
 * finishing one lowers it. removeObserver deletes at once when the depth is zero; otherwise it
 * nulls the slot and flags the list, and the last iterator to finish then compacts it. Iterators
 * skip null slots and re-read the size on each step, which is what lets changes made mid-iteration
 * behave as promised.
 */
package core.browser.base.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list of observers that may be changed while it is being iterated, on the thread that uses it.
 * An observer added during an iteration is reached by that iteration; one removed during it is
 * skipped from then on. Removed slots are nulled while any iteration runs and compacted once none
 * does. Adding an observer already in the list, or null, does nothing.
 *
 * @param <E> the observer type
 */
public class ObserverList<E> implements Iterable<E> {

    /**
     * An iterator that can start over from the first observer.
     */
    public interface RewindableIterator<E> extends Iterator<E> {
        void rewind();
    }

    private final List<E> observers = new ArrayList<>();
    /**
     * Counts iterators not yet run to the end. An iterator dropped before hasNext returns false
     * keeps the count above zero, so removed slots stay null.
     */
    private int iterationDepth;
    private boolean needsCompact;

    public boolean addObserver(E observer) {
        // contains is a linear scan, so adding costs time in proportion to the list length.
        if (observer == null || observers.contains(observer)) {
            return false;
        }
        observers.add(observer);
        return true;
    }

    public boolean removeObserver(E observer) {
        if (observer == null) {
            return false;
        }
        int index = observers.indexOf(observer);
        if (index == -1) {
            return false;
        }
        // Nulling instead of removing keeps the indexes of running iterators valid. Removing index
        // 0 while an iterator sits at index 2 would otherwise shift the next observer to index 1,
        // where the iterator would skip it.
        if (iterationDepth == 0) {
            observers.remove(index);
        } else {
            observers.set(index, null);
            needsCompact = true;
        }
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        return new ObserverListIterator();
    }

    public RewindableIterator<E> rewindableIterator() {
        return new ObserverListIterator();
    }

    private void incrementIterationDepth() {
        iterationDepth++;
    }

    private void decrementIterationDepth() {
        iterationDepth--;
        if (iterationDepth == 0 && needsCompact) {
            needsCompact = false;
            // Walks backwards, so each removal leaves the indexes still to be checked unchanged.
            for (int i = observers.size() - 1; i >= 0; i--) {
                if (observers.get(i) == null) {
                    observers.remove(i);
                }
            }
        }
    }

    /**
     * Counts as an iteration from creation until it runs past the last observer; the list size is
     * read on each step, so observers added meanwhile are included.
     */
    private class ObserverListIterator implements RewindableIterator<E> {
        private int index;
        private boolean finished;

        ObserverListIterator() {
            incrementIterationDepth();
        }

        @Override
        public void rewind() {
            if (finished) {
                finished = false;
                incrementIterationDepth();
            }
            index = 0;
        }

        @Override
        public boolean hasNext() {
            // Looks ahead with a copy of index, so hasNext skips nulls without moving the
            // iterator.
            int lookup = index;
            while (lookup < observers.size() && observers.get(lookup) == null) {
                lookup++;
            }
            if (lookup < observers.size()) {
                return true;
            }
            // Running off the end ends this iteration, which may compact the list.
            finish();
            return false;
        }

        @Override
        public E next() {
            while (index < observers.size() && observers.get(index) == null) {
                index++;
            }
            if (index < observers.size()) {
                // index moves past the returned slot, so removing that observer now leaves only a
                // null behind it.
                return observers.get(index++);
            }
            finish();
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void finish() {
            if (!finished) {
                finished = true;
                decrementIterationDepth();
            }
        }
    }
}
