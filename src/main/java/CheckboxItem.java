/*
 * Draws a text item with a radio-button or checkbox icon beside it and tracks whether it is
 * checked. applyStyle runs before layout: it loads custom icons named by style keys, or records
 * "none" to drop one, and reads the icon colour and text direction. layoutContent then fills any
 * still-empty icon slot with a shared default image, reserves a column for the icon, and lines up
 * icon and text vertically. drawSelf puts the icon on the left, or on the right for right-to-left
 * text, before the superclass draws the text. setChecked swaps the shown icon and marks the item
 * so writeState writes its index and value.
 */
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckboxItem extends AnimatedImageItem {
    /**
     * The default icons are static, so all instances share them. Each is drawn once, in the
     * iconColor of whichever item's layout first needs it, and later items reuse that image
     * whatever colour they have.
     */
    private static Image selectedRadioIcon;
    private static Image radioIcon;
    private static Image checkedBoxIcon;
    private static Image boxIcon;

    /**
     * Type 2 gets square box icons and type 1 gets round radio icons.
     */
    private boolean isCheckbox;
    /**
     * Each slot holds a custom image from loadIcon, or else the shared default assigned in
     * layoutContent. It stays null when its "none" flag is set.
     */
    private Image selectedIcon;
    private Image unselectedIcon;
    public boolean checked;
    /**
     * True only for types 1 and 2. Any other type is laid out and drawn entirely by the
     * superclass.
     */
    public boolean hasIcons;
    /**
     * This is selectedIcon or unselectedIcon, chosen by checked. It can be null when that slot was
     * suppressed, and drawSelf then draws no icon.
     */
    private Image currentIcon;
    /**
     * Width of the wider icon plus borderRight, so it already includes the gap before the text.
     */
    private int iconWidth;
    /**
     * Vertical shifts that line up the shorter of icon and text against the taller one. At most
     * one of the two is non-zero after layout.
     */
    private int textYOffset;
    private int iconYOffset;
    public int type;
    /**
     * Read in applyStyle but used only when a default icon is first drawn in layoutContent.
     */
    private int iconColor;
    /**
     * Set when the style gives "none" for that icon. layoutContent then builds no default and the
     * slot stays null.
     */
    private boolean noSelectedIcon;
    private boolean noUnselectedIcon;
    private boolean rightToLeft;

    public CheckboxItem(String text, int type) {
        this(text, null, type, null);
    }
    
    public CheckboxItem(String text, Image icon, int type, AttributeSet attr) {
        super(text, icon, attr);
        this.type = type;
        this.hasIcons = type == 1 || type == 2;
        this.isCheckbox = type == 2;
        this.state = 3;
    }

    /**
     * Builds the defaults first, because the icon column width and height depend on them. The text
     * is then laid out in the remaining space, and the icon is chosen last.
     */
    protected final void layoutContent(int width, int availWidth, int hint) {
        if (!this.hasIcons) {
            super.layoutContent(width, availWidth, hint);
            return;
        }

        // Initialize selected icon
        if (this.selectedIcon == null && !this.noSelectedIcon) {
            if (this.isCheckbox) {
                if (checkedBoxIcon == null) {
                    checkedBoxIcon = Image.createImage(12, 12);
                    Graphics g = checkedBoxIcon.getGraphics();
                    g.setColor(this.iconColor);
                    // The two nested rectangles at 0..11 and 1..10 give a frame two pixels thick.
                    // The diagonals added next form the check mark.
                    g.drawRect(0, 0, 11, 11);
                    g.drawRect(1, 1, 9, 9);
                    g.drawLine(0, 0, 11, 11);
                    g.drawLine(11, 0, 0, 11);
                }
                this.selectedIcon = checkedBoxIcon;
            } else {
                if (selectedRadioIcon == null) {
                    selectedRadioIcon = Image.createImage(11, 11);
                    Graphics g = selectedRadioIcon.getGraphics();
                    g.setColor(this.iconColor);
                    g.fillRect(0, 0, 12, 12);
                    g.setColor(0xFFFFFF);
                    // A white disc inside the coloured square, then a 5-pixel coloured dot at its
                    // centre. The unselected radio icon below is the same without the dot.
                    g.fillArc(1, 1, 9, 9, 0, 360);
                    g.setColor(this.iconColor);
                    g.fillArc(3, 3, 5, 5, 0, 360);
                }
                this.selectedIcon = selectedRadioIcon;
            }
        }

        // Initialize unselected icon
        if (this.unselectedIcon == null && !this.noUnselectedIcon) {
            if (this.isCheckbox) {
                if (boxIcon == null) {
                    boxIcon = Image.createImage(12, 12);
                    Graphics g = boxIcon.getGraphics();
                    g.setColor(this.iconColor);
                    g.drawRect(0, 0, 11, 11);
                    g.drawRect(1, 1, 9, 9);
                }
                this.unselectedIcon = boxIcon;
            } else {
                if (radioIcon == null) {
                    radioIcon = Image.createImage(11, 11);
                    Graphics g = radioIcon.getGraphics();
                    g.setColor(this.iconColor);
                    g.fillRect(0, 0, 12, 12);
                    g.setColor(0xFFFFFF);
                    g.fillArc(1, 1, 9, 9, 0, 360);
                }
                this.unselectedIcon = radioIcon;
            }
        }

        // For example, icons 12 and 10 pixels wide with borderRight 4 give an icon column of 16.
        int iconWidthWithGap = this.selectedIcon == null ? 0 : this.selectedIcon.getWidth();
        if (!this.noUnselectedIcon && this.unselectedIcon.getWidth() > iconWidthWithGap) {
            iconWidthWithGap = this.unselectedIcon.getWidth();
        }
        iconWidthWithGap += this.borderRight;
        this.iconWidth = iconWidthWithGap;

        int iconHeight = this.selectedIcon == null ? 0 : this.selectedIcon.getHeight();
        if (!this.noUnselectedIcon && this.unselectedIcon.getHeight() > iconHeight) {
            iconHeight = this.unselectedIcon.getHeight();
        }

        // The text gets the width minus the icon column, and the column is added back to the
        // reported width afterwards.
        super.layoutContent(width - iconWidthWithGap, availWidth - iconWidthWithGap, hint);
        this.layoutWidth += iconWidthWithGap;
        
        // When the icon is taller, the text moves down and the item takes the icon's height.
        // Otherwise the icon moves down inside the text height. Example: icon 12, text 8, both
        // flag bits 0x30 set: textYOffset = (12 - 8) / 2 = 2 and layoutHeight becomes 12.
        if (this.layoutHeight < iconHeight) {
            this.iconYOffset = 0;
            // Both bits of 0x30 set gives half the difference. Bit 0x20 alone gives the full
            // difference, which aligns the bottoms. Neither gives 0, which aligns the tops.
            if ((this.styleFlags & 0x30) == 48) {
                this.textYOffset = (iconHeight - this.layoutHeight) / 2;
            } else if ((this.styleFlags & 0x20) == 32) {
                this.textYOffset = iconHeight - this.layoutHeight;
            } else {
                this.textYOffset = 0;
            }
            this.layoutHeight = iconHeight;
        } else {
            if ((this.styleFlags & 0x30) == 48) {
                this.iconYOffset = (this.layoutHeight - iconHeight) / 2;
            } else if ((this.styleFlags & 0x20) == 32) {
                this.iconYOffset = this.layoutHeight - iconHeight;
            } else {
                this.iconYOffset = 0;
            }
            this.textYOffset = 0;
        }

        // Chosen after the slots are filled, since a default icon may have been assigned just
        // above.
        if (this.checked) {
            this.currentIcon = this.selectedIcon;
        } else {
            this.currentIcon = this.unselectedIcon;
        }
    }

    /**
     * Left-to-right: the icon goes at x, and both x and minX move right by iconWidth so the text
     * starts after the column. Right-to-left: the icon's left edge is iconWidth + borderRight left
     * of maxX, and maxX is cut to that point so the text stops before it.
     */
    public final void drawSelf(int x, int y, int minX, int maxX, ScaledGraphics g) {
        if (this.hasIcons) {
            int iconX = x;
            int iconY = y + this.iconYOffset;
            
            if (this.rightToLeft) {
                iconX = (maxX -= this.iconWidth + this.borderRight);
            } else {
                x += this.iconWidth;
                minX += this.iconWidth;
            }
            
            if (this.currentIcon != null) {
                g.drawScaledImage(this.currentIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }
            
            // Applied after the icon is drawn, so only the text takes textYOffset.
            y += this.textYOffset;
        }
        
        super.drawSelf(x, y, minX, maxX, g);
    }

    /**
     * Custom icons are loaded here, before layout, so layoutContent fills in defaults only for
     * slots still empty.
     */
    public final void applyStyle(AttributeSet attr) {
        super.applyStyle(attr);
        
        if (this.hasIcons) {
            // A key missing from this item's style is looked up in the parent's style. With no
            // parent, a missing key leaves the current icon unchanged.
            AttributeSet parentAttr = null;
            if (this.parent != null) {
                parentAttr = this.parent.style;
            }

            // Load selected icon for radio buttons
            if (this.type == 1) {
                // Radio items use keys 11 and 12 for the selected and unselected icons; checkboxes
                // use keys 9 and 10.
                String iconUrl = attr.getString(11);
                if (iconUrl == null && parentAttr != null) {
                    iconUrl = parentAttr.getString(11);
                }
                if ("none".equals(iconUrl)) {
                    this.noSelectedIcon = true;
                } else {
                    this.loadIcon(iconUrl, false);
                }
            }

            // Load unselected icon for radio buttons
            if (this.type == 1) {
                String iconUrl = attr.getString(12);
                if (iconUrl == null && parentAttr != null) {
                    iconUrl = parentAttr.getString(12);
                }
                if ("none".equals(iconUrl)) {
                    this.noUnselectedIcon = true;
                } else {
                    this.loadIcon(iconUrl, true);
                }
            }

            // Load checked icon for checkboxes
            if (this.type == 2) {
                String iconUrl = attr.getString(9);
                if (iconUrl == null && parentAttr != null) {
                    iconUrl = parentAttr.getString(9);
                }
                if ("none".equals(iconUrl)) {
                    this.noSelectedIcon = true;
                } else {
                    this.loadIcon(iconUrl, false);
                }
            }

            // Load unchecked icon for checkboxes
            if (this.type == 2) {
                String iconUrl = attr.getString(10);
                if (iconUrl == null && parentAttr != null) {
                    iconUrl = parentAttr.getString(10);
                }
                if ("none".equals(iconUrl)) {
                    this.noUnselectedIcon = true;
                } else {
                    this.loadIcon(iconUrl, true);
                }
            }

            // Set after the icons load. It only matters if layoutContent still has to draw a
            // shared default.
            this.iconColor = attr.getSelectedIndex();
        }

        // Only a present key changes the direction: 1 means right-to-left, and any other value
        // means left-to-right.
        Integer dirAttr = attr.getInteger(421);
        if (dirAttr != null) {
            this.rightToLeft = dirAttr.intValue() == 1;
        }
    }

    /**
     * A null URL, or an exception from AppUtil.loadImage, keeps whatever icon the slot already
     * held.
     */
    private void loadIcon(String url, boolean isUnselected) {
        if (url == null) {
            return;
        }
        try {
            if (isUnselected) {
                this.unselectedIcon = AppUtil.loadImage(url, true);
                return;
            }
            this.selectedIcon = AppUtil.loadImage(url, true);
        } catch (Exception e) {
            // Silently fail
        }
    }

    /**
     * Calling it with the current value does nothing, so neither active nor the repaint is
     * touched.
     */
    public final void setChecked(boolean checked) {
        if (checked == this.checked) {
            return;
        }
        
        // active is what makes writeState write this item, so only items changed through
        // setChecked are written.
        this.active = true;
        this.checked = checked;
        
        if (checked) {
            this.currentIcon = this.selectedIcon;
        } else {
            this.currentIcon = this.unselectedIcon;
        }
        
        // The icon swap always happens; the repaint is requested only while the item is shown.
        if (this.isShown()) {
            this.repaint();
        }
    }

    /**
     * Copies only the state field, not checked, the icons or active.
     */
    public final void copyStateFrom(Item item) {
        this.state = item.state;
    }

    /**
     * Each record is the item index as an int followed by "1" or "0" in UTF form. Items that were
     * never active, or whose type is not 1 or 2, write nothing, and a stream exception is caught
     * and ignored.
     */
    public final void writeState(DataOutputStream dos) {
        if (this.active) {
            try {
                if (this.type == 1 || this.type == 2) {
                    dos.writeInt(this.itemIndex);
                    dos.writeUTF(this.checked ? "1" : "0");
                }
            } catch (Exception e) {
                // Silently fail
            }
        }
    }

    // Names other files use for members of a choice item.

    public final void addCommand2(MenuCommand command) {
        this.addCommand(command);
    }

    /**
     * Marks the item as selected by default (a checkbox or radio button the page checked).
     */
    public final void markSelected() {
        this.mark();
    }

    /**
     * The menu key went down on the item: it shows its pressed look until the key is released.
     */
    public final void toggle() {
        this.press();
    }

    /**
     * Counterpart of toggle: it calls release, ending the pressed look that toggle began.
     */
    public final void fireSelect() {
        this.release();
    }

    /**
     * The value of an option (its value attribute), kept as the item's description.
     */
    public final String getValue() {
        return this.getDescription();
    }
}
