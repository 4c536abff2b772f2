package unnamed;

/**
 * One link of a NodeList.
 */
public class ListNode
{
	public Object value		= null;
	public ListNode next	= null;
}
