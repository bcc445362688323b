package unnamed;

import java.util.Vector;

public final class ItemList
{
	public Vector items;
	public int cursor;
	
	public ItemList()
	{
		items = new Vector();
	}

	/**
	 * Appends to the end of items, so stored legs keep insertion order.
	 */
	public final void addItem(FlightLeg item)
	{
		items.addElement(item);
	}

}
