package effects;

/**
 * ListNode.java
 * Node of a doubly linked list, tracking the next and previous nodes
 */
class ListNode 
{
    ListNode next = null;
    ListNode prev = null;

    protected ListNode() {}

    /**
     * prev must be non-null while linked. Both links are cleared so the node can be added again
     * and is seen as detached.
     */
    void unlink() 
    {
        if (next == null && prev == null) 
	{
            throw new IllegalArgumentException("remove item not in a list");
        }
        if (next != null) next.prev = prev;

        prev.next = next;
        next = null;
        prev = null;
    }
}
