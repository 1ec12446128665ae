/*
 * Holds a small style record: a kind, a line height, a painter, a parent box and a map from short
 * keys to values, kept as two parallel arrays that are searched linearly. Typed getters look up a
 * key and cast or convert its value, put adds or replaces a value, and remove clears a value in
 * place. Derived values are built on these lookups. getFont reads the font keys once and caches
 * the result in font. The inset, scale and padding getters resolve a per-side SizeSpec against a
 * base and fall back to a shared key.
 */
import javax.microedition.lcdui.Font;

public final class AttributeSet
{    
    public transient int kind;
    
    private transient String name;
    
    public int lineHeight;
    
    /**
     * Painter whose onShow is called by refresh; refresh does nothing while this is null.
     */
    public ItemPainter element;
    
    public LayoutBox2 parent;
    
    /**
     * Parallel to values, so keys[i] is the key of values[i]; both are null until the first put,
     * put never adds a key that is already present, and every lookup stops at the first match.
     */
    private short[] keys;
    
    private Object[] values;
    
    private Tween[] children;
    
    /**
     * Cache filled by getFont; put and remove do not reset it, so font key changes made after it
     * is set are not seen.
     */
    public Font font;
    
    public AttributeSet(byte unused)
    {
        this();
    }
    
    /**
     * Takes name, line height, painter and parent, plus fresh copies of the key and value arrays,
     * so a later put on either set leaves the other alone; the value objects themselves are
     * shared.
     */
    public AttributeSet(AttributeSet other)
    {
        name = other.name;
        lineHeight = other.lineHeight;
        element = other.element;
        parent = other.parent;
        short[] otherKeys = other.keys;
        Object[] otherValues = other.values;
        
        if (otherKeys != null)
        {
            keys = new short[otherKeys.length];
            System.arraycopy(otherKeys, 0, keys, 0, otherKeys.length);
            values = new Object[otherValues.length];
            System.arraycopy(otherValues, 0, values, 0, otherValues.length);
        }
    }
    
    private AttributeSet()
    {
        name = null;
        lineHeight = 20;
        element = null;
        parent = null;
        keys = null;
        values = null;
    }
    
    /**
     * Stores the given arrays as they are, so the caller's arrays become this set's storage until
     * put has to grow them.
     */
    public AttributeSet(int kind, int lineHeight, ItemPainter element, LayoutBox2 parent, short[] keys, Object[] values) {
        this.kind = kind;
        this.lineHeight = lineHeight;
        this.element = element;
        this.parent = parent;
        this.keys = keys;
        this.values = values;
    }
    
    public AttributeSet(int kind, int lineHeight, ItemPainter element, LayoutBox2 parent, short[] keys, Object[] values, Tween[] children) {
        this(kind, lineHeight, element, parent, keys, values);
        this.children = children;
    }
    
    /**
     * Builds a set with the same kind, line height, painter and parent and with new key, value and
     * children arrays; the objects held in those arrays are shared with this set.
     */
    public final AttributeSet copy()
    {
        short[] keysCopy = keys;
        Object[] valuesCopy = values;
        
        if (keysCopy != null)
        {
            keysCopy = new short[keys.length];
            System.arraycopy(keys, 0, keysCopy, 0, keys.length);
            valuesCopy = new Object[values.length];
            System.arraycopy(values, 0, valuesCopy, 0, values.length);
        }
        
        AttributeSet result = new AttributeSet(kind, lineHeight, element, parent, keysCopy, valuesCopy);
        
        if (children != null)
        {
            result.children = new Tween[children.length];
            System.arraycopy(children, 0, result.children, 0, children.length);
        }
        
        return result;
    }
    
    /**
     * Returns the toString of the value under key; a missing key, a null value and a removed value
     * all give null.
     */
    public final String getString(int key)
    {
        if (keys == null)
        {
            return null;
        }
        
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                Object value = null;
                
                if ((value = values[i]) != null)
                {
                    return value.toString();
                }
                
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the raw value for key, or null when nothing was ever put, the key is absent or its
     * value was removed.
     */
    public final Object getObject(int key)
    {
        if (keys == null)
        {
            return null;
        }
        
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                return values[i];
            }
        }
        
        return null;
    }
    
    /**
     * Accepts either a HexValue or an Integer under key. For a HexValue, the Integer made from its
     * value is stored in the HexValue's cachedString field and reused on later calls; any other
     * type fails the Integer cast.
     */
    public final Integer getInteger(int key)
    {
        if (keys == null)
        {
            return null;
        }
        
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                Object tempValue = null;
                
                if ((tempValue = values[i]) instanceof HexValue)
                {
                    HexValue tempColor;
                    
                    if ((tempColor = (HexValue)tempValue).cachedString == null)
                    {
                        tempColor.cachedString = new Integer(tempColor.value);
                    }
                    
                    return tempColor.cachedString;
                }
                else
                {
                    return (Integer)tempValue;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Casts the value under key to HexValue; a missing key or a removed value gives null.
     */
    public final HexValue getWrapper(int key)
    {
        if (keys == null)
        {
            return null;
        }
        
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                return (HexValue)values[i];
            }
        }
        
        return null;
    }
    
    public final Boolean getBoolean(int key)
    {
        if (keys == null)
        {
            return null;
        }
        
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == key)
            {
                return (Boolean)values[i];
            }
        }
        
        return null;
    }
    
    public final Tween[] getChildren()
    {
        return children;
    }
    
    public final void refresh()
    {
        if (element != null)
        {
            element.onShow();
        }
    }

    /**
     * Key -17 holds the selection as a HexValue; without it the index is 0.
     */
    public final int getSelectedIndex() {
        HexValue selected;
        
        if ((selected = getWrapper(-17)) != null) {
            return selected.value;
        } else {
            return 0;
        }
    }

    /**
     * Works the font out once and then returns the cached field. A ready Font under -13 is used as
     * is. Otherwise style (-14), face (-16) and a numeric size (-15) mark the font as specified; a
     * SizeSpec under -15 sets the size but does not mark it by itself. With nothing specified the
     * field stays null, so the lookup runs again on the next call.
     */
    public final Font getFont()
    {
        if (font == null)
        {
            int flag = 0;
            int specified = 0;
            Font cached;
            
            if ((cached = (Font)getObject(-13)) != null)
            {
                font = cached;
                return cached;
            }
            
            Integer styleValue;
            
            if ((styleValue = getInteger(-14)) != null) // fontstyle
            {
                flag = styleValue.intValue();
                specified = 1;
            }
            
            int fontSize = 8;
            SizeSpec sizeUnit = null;
            Object sizeValue;
            
            if ((sizeValue = getObject(-15)) instanceof SizeSpec) // fontsize
            {
                sizeUnit = (SizeSpec)sizeValue;
            }
            else
            {
                Integer sizeNum;
                
                if ((sizeNum = getInteger(-15)) != null)
                {
                    fontSize = sizeNum.intValue();
                    specified = 1;
                }
            }
            
            int face = 0;
            Integer faceValue;
            
            if ((faceValue = getInteger(-16)) != null) // fontface
            {
                face = faceValue.intValue();
                specified = 1;
            }
            
            if (specified != 0)
            {
                if (sizeUnit != null)
                {
                    // A relative size resolved against 100 picks 16 only when it comes out above
                    // 100 and 8 otherwise; for example, a spec resolving to 150 gives 16.
                    if (sizeUnit.relative)
                    {
                        if (sizeUnit.resolve(100) < 100)
                        {
                            fontSize = 8;
                        }
                        else if (sizeUnit.resolve(100) == 100)
                        {
                            fontSize = 8;
                        }
                        else
                        {
                            fontSize = 16;
                        }
                    }
                    else
                    {
                        // choose the font size whose height is closest to the requested height
                        int target = sizeUnit.resolve(100);
                        // Size 0 is the baseline. 8 is taken if its height is nearer the target
                        // than size 0's height, and otherwise 16 if it is nearer than size 0's.
                        // For example, heights 12, 15 and 20 against a target of 19 give 8,
                        // because 4 is less than 7.
                        int bestDiff = Math.abs(AppUtil.getFont(face, flag, 0).getHeight() - target);
                        fontSize = 0;
                        
                        if (Math.abs(AppUtil.getFont(face, flag, 8).getHeight() - target) < bestDiff)
                        {
                            fontSize = 8;
                        }
                        else if (Math.abs(AppUtil.getFont(face, flag, 16).getHeight() - target) < bestDiff)
                        {
                            fontSize = 16;
                        }
                    }
                    
                    font = AppUtil.getFont(face, flag, fontSize);
                }
                else
                {
                    font = AppUtil.getFont(face, flag, fontSize);
                }
            }
        }
        
        return font;
    }

    /**
     * Nulls the value but keeps the key, so the arrays never shrink and the getters return null
     * for it; a later put reuses the slot.
     */
    public final void remove(int key)
    {
        if (keys != null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i] == key)
                {
                    values[i] = null;
                    return;
                }
            }
        }
    }
    
    /**
     * An existing key has its value replaced in place. A new key grows both arrays by one and is
     * appended at the end, so each new key costs a full copy of both arrays. Keys are cast to
     * short on storage.
     */
    public final void put(int key, Object obj)
    {
        if (keys == null)
        {
            keys = new short[] { (short)key };
            values = new Object[] { obj };
            
            return;
        }

        for (int i = 0; i < keys.length; i++) 
        {
            if (keys[i] == key) 
            {
                values[i] = obj;
                
                return;
            }
        }
        
        short[] newKeys = new short[keys.length + 1];
        System.arraycopy(keys, 0, newKeys, 0, keys.length);
        newKeys[keys.length] = (short)key;
        Object[] newValues = new Object[keys.length + 1];
        System.arraycopy(values, 0, newValues, 0, keys.length);
        newValues[keys.length] = obj;
        keys = newKeys;
        values = newValues;
    }
    
    /**
     * A side uses its own SizeSpec when one is present, otherwise the one under 32713, and gives 0
     * when neither exists; for example, with no -2 but a spec under 32713, getLeftInset resolves
     * that shared spec against base.
     */
    private int resolveInset(SizeSpec spec, int base)
    {
        if (spec == null)
        {
            spec = (SizeSpec)getObject(32713);
        }
        
        if (spec != null)
        {
            return spec.resolve(base);
        }
        
        return 0;
    }
    
    public final int getLeftInset(int base)
    {
        return resolveInset((SizeSpec)getObject(-2), base);
    }
    

    public final int getRightInset(int base)
    {
        return resolveInset((SizeSpec)getObject(-3), base);
    }

    public final int getTopInset(int base)
    {
        return resolveInset((SizeSpec)getObject(-4), base);
    }
    
    public final int getBottomInset(int base)
    {
        return resolveInset((SizeSpec)getObject(-5), base);
    }
    
    /**
     * Uses the same fallback scheme with key -6 as the shared spec, but returns 1 rather than 0
     * when neither key exists.
     */
    private int resolveSize(SizeSpec spec, int base)
    {
        if (spec == null)
        {
            spec = (SizeSpec)getObject(-6);
        }
        
        if (spec != null)
        {
            return spec.resolve(base);
        }
        
        return 1;
    }
    
    public final int getScaleX(int base)
    {
        return resolveSize((SizeSpec)getObject(-7), base);
    }
    
    public final int getScaleY(int base)
    {
        return resolveSize((SizeSpec)getObject(-8), base);
    }
    
    public final int getPaddingLeft(int base)
    {
        return resolveSize((SizeSpec)getObject(-9), base);
    }
    
    public final int getPaddingRight(int base)
    {
        return resolveSize((SizeSpec)getObject(-10), base);
    }
    
    public final int getPaddingTop(int base)
    {
        return resolveSize((SizeSpec)getObject(-11), base);
    }
    
    public final int getPaddingBottom(int base)
    {
        return resolveSize((SizeSpec)getObject(-12), base);
    }
}
