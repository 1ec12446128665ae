/**
 * Maps int keys to non-null objects using chained buckets of Link nodes. The bucket index is the
 * key with its sign bit cleared, masked when the table length is a power of two and taken modulo
 * the length otherwise. put grows the table through rehash once count exceeds 75 percent of the
 * length. get walks one chain, while keys and copy walk every chain in bucket order.
 */
public final class IntHashMap {
    private int loadPercent;
    private Link[] table;
    private boolean powerOfTwo;
    private int count;

    public IntHashMap()
    {
        this(16);
    }

    public IntHashMap(int capacity, byte unused)
    {
        this(capacity);
    }

    /**
     * The table length is capacity * 100 / 75, and powerOfTwo records whether that is a power of
     * two. The default 16 gives 21, which is not, so modulo indexing is used.
     */
    private IntHashMap(int capacity)
    {
        int i = capacity * 100/75;
        int size;
        
        for (size = 1; i > size; size <<= 1)
        {
            ;
        }
        
        powerOfTwo = (size == i);
        table = new Link[i];
        loadPercent = 75;
    }

    public final void clear()
    {
        for (int i = 0; i < table.length; i++)
        {
            table[i] = null;
        }
        
        count = 0;
    }

    public final Object put(int key, Object obj)
    {
        // Null values are refused, since get and put use null to mean there is no entry.
        if (obj == null)
        {
            throw new RuntimeException();
        }
        
        // grow once the fill ratio exceeds the load threshold
        if (count * 100 / table.length > loadPercent)
        {
            // The check runs before every put, replacements included; with 21 buckets it first
            // fires when count is 16, because 1600 / 21 = 76.
            rehash();
        }
        
        int index = 0;
        index =  (powerOfTwo) ? ((key & 0x7fffffff) & (table.length - 1))
                : ((key & 0x7fffffff) % table.length);

        Link link;
        
        if ((link = table[index]) == null)
        {
            Link newLink = new Link(key, obj);
            table[index] = newLink;
            count++;
            return null;
        }
        
        Link last = link;

        do
        {
            if (link.id == key)
            {
                Object previous = link.value;
                link.value = obj;
                return  previous;
            }
            
            last = link;
        }
        while ((link = link.next) != null);
        
        // A new key goes at the tail of its chain.
        last.next = new Link(key, obj);
        
        count++;
        
        return null;
    }

    public final Object get(int key)
    {
        int index = 0;
        index = (powerOfTwo) ? ((key & 0x7fffffff) & (table.length - 1))
                : ((key & 0x7fffffff) % table.length);

        Link link;
        
        if ((link = table[index]) == null)
        {
            return null;
        }

        do
        {
            if (link.id == key)
            {
                return link.value;
            }
        }
        while ((link = link.next) != null);
        
        return null;
    }
    
    /**
     * Builds a map with the default capacity and re-puts each key; the values are shared, not
     * copied.
     */
    public final IntHashMap copy()
    {
        int[] keys = keys();
        IntHashMap result = new IntHashMap();
        
        for (int i = 0; i < keys.length; i++)
        {
            int key = keys[i];
            result.put(key, get(key));
        }
        
        return result;
    }

    /**
     * The result has count slots, filled bucket by bucket, so the order follows the table rather
     * than insertion.
     */
    public final int[] keys()
    {
        int[] result = new int[count];
        
        int index = 0;

        for (int i = 0; i < table.length; i++)
        {
            for (Link link = table[i]; link != null; link = link.next)
            {
                result[index] = link.id;
                index++;
            }
        }
        
        return result;
    }

    /**
     * A power-of-two length is doubled, which keeps masking valid; any other length becomes twice
     * minus one, so 21 becomes 41. Each node moves to the tail of its new bucket with its next
     * link cut, so chains keep their relative order.
     */
    private void rehash()
    {
        int newSize = (powerOfTwo) ? table.length << 1
                : (table.length << 1) - 1;
        
        Link[] newTable = new Link[newSize];
        
        for (int i = 0; i < table.length; i++)
        {
            Link link = table[i];
            
            while (link != null)
            {
                int index = 0;
                index = (powerOfTwo) ? ((link.id & 0x7fffffff) & (newSize - 1))
                        : ((link.id & 0x7fffffff) % newSize);

                Link tail;
                
                if ((tail = newTable[index]) == null)
                {
                    newTable[index] = link;
                }
                else
                {
                    while (tail.next != null)
                    {
                        tail = tail.next;
                    }
                    
                    tail.next = link;
                }

                Link moved = link;
                link = link.next;
                moved.next = null;
            }
        }
        
        table = newTable;
    }
}
