/**
 * Growable list of object references; the backing array and the count are public fields, so
 * ChoiceGroup reads items.size directly. Adding or inserting grows the array by growthPercent when
 * it is full, removing shifts later entries left and nulls the freed slot, and lookups use equals.
 * Only slots 0..size-1 hold live entries. add, insert, contains, indexOf and removeElement reject
 * null with RuntimeException, while set and appendRange do not check for null.
 */
public final class ObjectList {
	
	// Fields
	public Object[] elements;
	/**
	 * Count of live entries; slots from size onward are unused.
	 */
	public int size;
	
	/**
	 * Percentage of the current length that grow adds. It is 75 for the shorter constructors, so
	 * 10 slots become 17.
	 */
	private int growthPercent;
	
	// Constructors
	public ObjectList() {
		this(10, 75);
	}
	
	public ObjectList(int preferredCapacity) {
		this(preferredCapacity, 75);
	}
	
    public ObjectList(int preferredCapacity, int growthPercent) {
        // A capacity of 0 is allowed: grow then adds one slot, because 75 percent of 0 is 0.
        this.elements = new Object[preferredCapacity];
        this.growthPercent = growthPercent;
    }

    // Public Methods
	public final boolean contains(Object value) {
		if (value == null) {
			throw new RuntimeException();
		} else {
			for (int i = 0; i < this.size; i++) {
				// The stored element's equals decides the match, checked from index 0 upward.
				if (this.elements[i].equals(value)) {
					return true;
				}
			}
			return false;
		}

	}

	public final int indexOf(Object value) {
		if (value == null) {
			throw new RuntimeException();
		} else {
			for (int i = 0; i < this.size; i++) {
				if (this.elements[i].equals(value)) {
					return i;
				}
			}
			return -1;
		}
	}
	
    public final Object get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException();
        } else {
            return this.elements[index];
        }
    }
    
	public final Object remove(int index) {
	    if (index < 0 || index >= this.size) {
	        throw new IndexOutOfBoundsException();
	    } else {
	        Object old = this.elements[index];
	        // Moves each later element down one slot, starting just past index, and then nulls the
	        // last slot so the list keeps no old reference.
	        for (index += 1; index < this.size; index += 1) {
	            this.elements[index - 1] = this.elements[index];
	        }
	        this.size -= 1;
	        this.elements[this.size] = null;
	        return old;
	    }
	}
	
	public final boolean removeElement(Object value) {
        if (value == null) {
            throw new RuntimeException();
        } else {
            int index = -1;
            
            // Finds the first equal element.
            for (int i = 0; i < this.size; i++) {
                if (this.elements[i].equals(value)) {
                    index = i;
                    break;
                }
            }
            
            // When no element is equal, the list is left unchanged.
            if (index == -1) {
                return false;
            } else {
                for (int i = index + 1; i < this.size; i++) {
                    this.elements[i - 1] = this.elements[i];
                }
                
                this.size -= 1;
                this.elements[this.size] = null;
                return true;
            }
        }
    }
    
    public final void clear() {
        // Only live slots are nulled, and the array keeps its length.
        for (int i = 0; i < this.size; i++) {
            this.elements[i] = null;
        }
        this.size = 0;
    }
    
    public final void add(Object value) {
        if (value == null) {
            throw new RuntimeException();
        } else {
            if (this.size >= this.elements.length) {
                // Grows the internal array.
                this.grow();
            }
            this.elements[this.size] = value;
            this.size += 1;
        }
    }

    /**
     * Insert object into a list. The list grows and contents are copied if not enough space.
     * @param index location at which to insert.
     * @param value object to insert, cannot be null
     * @throws IndexOutOfBoundsException - if index is out of range
     *                                     (index < 0 || index > this.size())
     */
    public final void insert(int index, Object value) {
        if (value == null) {
            throw new RuntimeException();
        }

        // An index equal to size is allowed and appends at the end.
        if ((index < 0) || (index > this.size)) {
            throw new IndexOutOfBoundsException();
        }

        if (this.size >= this.elements.length) {
            // grow the internal array, if necessary
            this.grow();
        }

        // shift objects by one slot to create one empty slot at "index"
        for (int i = this.size; i > index; i--) {
            this.elements[i] = this.elements[i - 1];
        }

        // copy the inserted element into the empty slot
        this.elements[index] = value;
        // increment the number of items in the list
        this.size++;
    }
    
    public final Object set(int index, Object value) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException();
        } else {
            // Replaces the entry in place, with no null check, unlike add and insert.
            Object old = this.elements[index];
            this.elements[index] = value;
            return old;
        }
    }

    public final Object[] toArray(Object[] array) {
        // Copies at most size references. A shorter array receives only its first array.length
        // entries, and a longer one keeps whatever it held past size.
        System.arraycopy(this.elements, 0, array, 0, Math.min(this.size, array.length));
        return array;
    }
    
    // Private Methdos
    private void grow() {
        int oldLength = this.elements.length;
        // Integer math: length 10 at 75 percent grows to 17, and length 1 grows to 2 by the +1
        // rule, since 1 * 75 / 100 is 0.
        int newLength = oldLength + (oldLength * this.growthPercent / 100);
        if (newLength == oldLength) {
            newLength += 1;
        }
        
        Object[] newElements = new Object[newLength];
        System.arraycopy(this.elements, 0, newElements, 0, this.size);
        this.elements = newElements;
    }

    public final void addAll(ObjectList list) {
    	// Copies only the other list's live range.
    	this.appendRange(list.elements, 0, list.size);
    }

    public final void appendRange(Object[] array, int start, int count) {
        // When the new total exceeds capacity, the array is resized to exactly size + count with
        // no extra room; otherwise the new entries are copied in place.
        int newSize = this.size + count;
        if (newSize > this.elements.length) {
            Object[] newElements = new Object[newSize];
            System.arraycopy(this.elements, 0, newElements, 0, this.size);
            System.arraycopy(array, start, newElements, this.size, count);
            this.elements = newElements;
        } else {
            System.arraycopy(array, start, this.elements, this.size, count);
        }
        this.size = newSize;
    }
    
}
