/*
 * Keeps sparks in a doubly linked list behind a sentinel head that never holds a spark, so every
 * linked node has a non-null prev and unlink needs no first-item case.
 */
package effects;

/**
 * SparkList.java
 * Doubly linked list of sparks with a sentinel head node
 */
class SparkList 
{
    private final ListNode head = new ListNode();

    boolean isEmpty() 
    {
        return head.next == null;
    }

    ListNode first() 
    {
        return head.next;
    }

    ListNode next(ListNode item) 
    {
        // The last node has next null but prev set, so only an unlinked node fails this check.
        if (item.next == null && item.prev == null) 
	{
            throw new IllegalArgumentException("getNext from item not in list");
        }
        return item.next;
    }

    void remove(ListNode item) 
    {
        item.unlink();
    }

    void addFirst(ListNode item) 
    {
        // Adding a node that is already linked throws.
        if (item.next != null || item.prev != null) 
	{
            throw new IllegalArgumentException("addFirst item already in list");
        }

        item.next = head.next;
        if (item.next != null) item.next.prev = item;

        item.prev = head;
        head.next = item;
    }
}
