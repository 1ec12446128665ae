/**
 * Growable array list of non-null objects compared by identity, starting at ten slots and growing
 * by 75 percent when full. elements and size are public, and removeAt and setAll null out the
 * slots they free.
 */
public final class ObjectList2 {
    public Object[] elements;
    private int growthPercent;
    public int size;

    /**
     * The argument is ignored.
     */
    public ObjectList2(byte unused) {
        this();
    }

    private ObjectList2() {
        super();
        this.elements = new Object[10];
        this.growthPercent = 75;
    }

    public final boolean contains(Object element) {
        if(element == null) {
            throw new RuntimeException();
        }

        for(int i = 0; i < this.size; ++i) {
            if(this.elements[i] == element) {
                return true;
            }
        }

        return false;
    }

    public final Object removeAt(int index) {
        // Shifts later elements one slot left and nulls the freed last slot; an index outside 0 to
        // size-1 throws.
        if(index>=0&&index<this.size) {
            Object removed=this.elements[index];
            for(int i=index+1;i<this.size;i++) {
                this.elements[i-1]=this.elements[i];
            }
            this.size--;
            this.elements[this.size]=null;
            return removed;
        }
        throw new IndexOutOfBoundsException();
    }

    public final void add(Object element) {
        // Null is rejected, as in contains.
        if(element == null) {
            throw new RuntimeException();
        }

        if(this.size >= this.elements.length) {
            this.grow();
        }

        this.elements[this.size] = element;
        ++this.size;
    }

    public final void grow() {
        int oldLength = this.elements.length;
        // Integer growth: 10 becomes 17, then 29; a length of 1 would compute 1 again, so the
        // guard adds one.
        int newLength = oldLength + this.growthPercent * oldLength / 100;
        if(newLength == oldLength) {
            ++newLength;
        }

        Object[] grown = new Object[newLength];
        System.arraycopy(this.elements, 0, grown, 0, this.size);
        this.elements = grown;
    }

    /**
     * The elements in order, in a new array of exactly size slots.
     */
    public final Object[] toArray() {
        Object[] array = new Object[this.size];
        System.arraycopy(this.elements, 0, array, 0, this.size);
        return array;
    }

    /**
     * Replaces the contents with the given elements, in order; the array itself is not kept.
     */
    public final void setAll(Object[] array) {
        for(int i = 0; i < this.size; ++i) {
            this.elements[i] = null;
        }

        this.size = 0;
        // A null entry throws partway, leaving the earlier entries in the list.
        for(int i = 0; i < array.length; ++i) {
            this.add(array[i]);
        }
    }
}
