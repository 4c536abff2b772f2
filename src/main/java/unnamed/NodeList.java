package unnamed;

/**
 * A singly linked list that keeps the order things were added in.
 */
public class NodeList
{
	public ListNode head = null;
	
	public final void add( final Object value )
	{
		final ListNode node = new ListNode();
		node.value = value;
		
		if ( null == this.head )
		{
			this.head = node;
			return;
		}
		
		ListNode last = this.head;
		while ( null != last.next )
		{
			last = last.next;
		}
		last.next = node;
	}
}
