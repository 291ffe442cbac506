/*
 * Growable list of Objects, with size counting the filled leading slots of items. add drops nulls
 * and calls ensureCapacity, which at least doubles storage; removeAt shifts the tail left, setSize
 * trims or extends, and clear resets to a fresh 10-slot array. markIndex starts at -1.
 */
package unnamed;

public final class ObjectList2
{

    public int markIndex;
    public int size;

    public ObjectList2()
    {
        this(10);
    }

    public ObjectList2(int capacity)
    {
        markIndex = -1;
        items = new Object[capacity];
    }

    public final void add(Object item)
    {
        // Nulls are dropped silently, so size counts only non-null adds.
        if(item == null)
        {
            return;
        } else
        {
            ensureCapacity(size + 1);
            items[size++] = item;
            return;
        }
    }

    private void ensureCapacity(int requiredSize)
    {
        // Grows to the larger of double and required: length 10 needing 11 becomes 20, while
        // setSize(50) on 10 goes straight to 50.
        int arrayLength = items.length;
        if(requiredSize > arrayLength)
        {
            Object oldItems[] = items;
            int newLength = arrayLength * 2;
            if(newLength < requiredSize)
            {
                newLength = requiredSize;
            }
            items = new Object[newLength];
            System.arraycopy(oldItems, 0, items, 0, size);
        }
    }

    public final void set(Object item, int index)
    {
        // Only the upper bound is checked here; a negative index fails in the array store itself.
        if(index >= size)
        {
            throw new ArrayIndexOutOfBoundsException((new StringBuffer(String.valueOf(index))).append(" >= ").append(size).toString());
        }
        else
        {
            items[index] = item;
            return;
        }
    }

    public final void removeAt(int index)
    {
        if(index < 0 || index > size)
        {
            throw new ArrayIndexOutOfBoundsException((new StringBuffer(String.valueOf(index))).append(" index <> ").append(size).toString());
        }
        // Elements after index move down one slot and the freed last slot is nulled; removing
        // index 1 of 4 copies 2 elements.
        int lengthToCopy = -1 + size - index;
        System.arraycopy(items, index + 1, items, index, lengthToCopy);
        items[--size] = null;
    }

    public final void clear()
    {
        // Old slots are nulled before capacity drops back to 10, whatever the earlier size.
        for(int i = 0; i < items.length; i++)
        {
            items[i] = null;
        }

        items = new Object[10];
        System.gc();
        size = 0;
    }

    public final Object get(int index)
    {
        // Out-of-range indexes yield null instead of throwing, the same as a slot that set filled
        // with null.
        if(index < 0 || index >= size)
        {
            return null;
        } else
        {
            return items[index];
        }
    }

    public final void copyTo(Object target[])
    {
        // target must hold at least size elements.
        System.arraycopy(items, 0, target, 0, size);
    }

    public final void setSize(int newSize)
    {
        // Shrinking nulls the dropped slots; growing leaves the new slots null until set.
        if(newSize <= size)
        {
            for(int j = newSize; j < size; j++)
            {
                items[j] = null;
            }

        } else
        {
            ensureCapacity(newSize);
        }
        size = newSize;
    }

    public final boolean isEmpty()
    {
        if(size == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private Object items[];
}
