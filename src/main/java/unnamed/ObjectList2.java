package unnamed;

public final class ObjectList2
{

    public int markIndex;
    public int size;

    public ObjectList2()
    {
        this(10);
    }

    public ObjectList2(int i)
    {
        markIndex = -1;
        items = new Object[i];
    }

    public final void add(Object obj)
    {
        // Null is dropped without any error, so a null add leaves size unchanged.
        if(obj == null)
        {
            return;
        } else
        {
            ensureCapacity(size + 1);
            items[size++] = obj;
            return;
        }
    }

    private void ensureCapacity(int i)
    {
        int arrayLength = items.length;
        if(i > arrayLength)
        {
            Object aobj[] = items;
            // Doubling keeps appends amortised constant; the request itself is used when doubling
            // falls short.
            int newLength = arrayLength * 2;
            if(newLength < i)
            {
                newLength = i;
            }
            items = new Object[newLength];
            System.arraycopy(aobj, 0, items, 0, size);
        }
    }

    public final void set(Object obj, int index)
    {
        // Only an index below size is accepted; a negative index fails through array access.
        if(index >= size)
        {
            throw new ArrayIndexOutOfBoundsException((new StringBuffer(String.valueOf(index))).append(" >= ").append(size).toString());
        }
        else
        {
            items[index] = obj;
            return;
        }
    }

    public final void removeAt(int index)
    {
        // An index equal to size passes this check, but then the copy length is -1, so
        // System.arraycopy throws.
        if(index < 0 || index > size)
        {
            throw new ArrayIndexOutOfBoundsException((new StringBuffer(String.valueOf(index))).append(" index <> ").append(size).toString());
        }
        int lengthToCopy = -1 + size - index;
        System.arraycopy(items, index + 1, items, index, lengthToCopy);
        // Clears the vacated last slot so the shifted-out reference is not held.
        items[--size] = null;
    }

    public final void clear()
    {
        for(int i = 0; i < items.length; i++)
        {
            items[i] = null;
        }

        // Drops the old array and goes back to capacity 10.
        items = new Object[10];
        System.gc();
        size = 0;
    }

    public final Object get(int index)
    {
        // Out-of-range reads return null rather than throwing.
        if(index < 0 || index >= size)
        {
            return null;
        } else
        {
            return items[index];
        }
    }

    public final void copyTo(Object aobj[])
    {
        System.arraycopy(items, 0, aobj, 0, size);
    }

    public final void setSize(int i)
    {
        if(i <= size)
        {
            // Shrinking nulls the removed slots; growing leaves the new slots null.
            for(int j = i; j < size; j++)
            {
                items[j] = null;
            }

        } else
        {
            ensureCapacity(i);
        }
        size = i;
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
