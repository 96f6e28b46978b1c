/*
 * Generic first-in first-out queue on singly linked nodes, with head and tail both null when
 * empty. add appends at the tail, poll detaches the head, and remove unlinks the first node
 * holding the given object. Nodes store values as Object, so reads cast back to T.
 */
package app.queue;

/**
 * 单向链表实现的队列，线程不安全
 */
public class LinkedNodeQueue<T> {
    public Node head;
    public Node tail;

    public final void add(T item) {
        final Node insertion = new Node(item);
        if (head == null) {
            head = insertion;
            tail = insertion;
        } else {
            tail.setNext(insertion);
            tail = insertion;
        }
    }

    public final T poll() {
        T item = null;
        if (head != null) {
            item = (T) head.getValue();
            head = head.getNext();
            // Clearing tail when the last node leaves keeps add from linking onto a detached node.
            if (head == null) {
                tail = null;
            }
        }
        return item;
    }

    /**
     * Compares with ==, not equals; a match at head goes through poll, and elsewhere the previous
     * node is relinked and tail moves back if the last node was removed. Returns null when no node
     * matches.
     */
    public final T remove(T key) {
        T found = null;
        Node node = head;
        if (node != null) {
            if (node.getValue() == key) {
                found = poll();
            } else {
                Node prev = node;
                node = node.getNext();
                while (node != null) {
                    if (node.getValue() == key) {
                        if (tail == node) {
                            tail = prev;
                        }
                        prev.setNext(node.getNext());
                        found = (T) node.getValue();
                        break;
                    } else {
                        prev = node;
                        node = node.getNext();
                    }
                }
            }
        }
        return found;
    }

    /**
     * 节点类，包含数据和下一个节点指针
     */
    public static final class Node {

        /**
         * 下一个节点
         */
        public Node next;

        /**
         * 数据
         */
        public Object value;

        public Node(Object t) {
            value = t;
        }

        public Object getValue() {
            return value;
        }

        public Node getNext() {
            return next;
        }

        public void setNext(Node n) {
            next = n;
        }
    }
}
