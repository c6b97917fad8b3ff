/*
 * Blocking FIFO queue that uses its Vector as the lock. put appends an item and wakes waiting
 * threads, take removes the head or waits for one, and remove drops a given item.
 */
package com.netease.util;

import java.util.Vector;

public final class WaitQueue {
    private Vector items = new Vector();

    private Object removeHead(){
        synchronized (items) {
            if (items.size() > 0) {
                Object head = items.elementAt(0);
                items.removeElementAt(0);
                return head;
            }
        }

        return null;
    }

    public final Object take(){
        synchronized (items) {
            Object head;

            if (items.size() > 0) {
                head = removeHead();
                return head;
            }

            try {
                while (items.size() == 0) {
                    // An interrupted wait is swallowed, and removeHead still runs, returning null
                    // if the queue is still empty.
                    items.wait();
                }
            } catch (Exception e) {
            }

            head = removeHead();
            return head;
        }
    }

    public final void put(Object item){
        // Null items are ignored, so a null from take only means its wait was cut short.
        if (item != null) {
            synchronized (items) {
                items.addElement(item);
                items.notifyAll();
            }
        }
    }

    public final boolean remove(Object item){
        synchronized (items) {
            return items.removeElement(item);
        }
    }
}
