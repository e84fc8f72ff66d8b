package unnamed;

import java.util.Vector;

/**
 * Growable list; size is the element count, kept by add and clear.
 */
public final class ItemList
{
    public int size = 0;
    private final Vector elements = new Vector();

    public final void add(Object item)
    {
        elements.addElement(item);
        size = elements.size();
    }

    public final Object get(int index)
    {
        return elements.elementAt(index);
    }

    public final void clear()
    {
        elements.removeAllElements();
        size = 0;
    }
}
