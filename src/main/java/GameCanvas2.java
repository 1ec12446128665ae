/*
 * Drives a cursor and the scrolling of a DocumentView board from direction keys, and keeps an
 * offscreen strip drawn from the board for the bottom inset. handleKey maps key codes to
 * directions 0 up, 1 down, 2 left and 3 right. It then either moves the cursor, snapping it onto
 * nearby items and changing the board's focus, or starts a java.util.Timer animation when the
 * cursor is near the edge it heads for and the view can still scroll. Each animation step runs
 * through onValueChanged, which queues a scroll request on the board. endMove or cancelAndUpdate
 * stop the timer and call update, which repaints the area the scroll exposed and pulls the cursor
 * back into view. The fields timer, speed, direction, stepSize and stepOffset are shared by these
 * paths, so a new animation is refused or only re-speeded while timer is set.
 */
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 implements ValueCallback
{
    /**
     * Extra distance that moveBy adds to each cursor move; computeStep sets it from the cursor's
     * offset from the board center and update resets it to 0.
     */
    private short stepOffset;
    
    /**
     * Non-null while a scroll animation is scheduled; handleKey and scrollBy check it so a second
     * animation is not started, and stopTimer cancels and clears it.
     */
    public Timer timer;
    
    /**
     * Cursor X in board content coordinates, clamped by clampToBounds; being a short, each move is
     * narrowed back to 16 bits.
     */
    public short posX;
    
    /**
     * Cursor Y in the same coordinates as posX.
     */
    public int posY;
    
    /**
     * True after the key release code -101 and false after any direction key; update only pulls
     * the cursor back into the view while it is true.
     */
    private boolean released;
    
    /**
     * Current move direction: 0 up (posY decreases), 1 down, 2 left (posX decreases), 3 right;
     * clampToBounds limits only the axis this direction moves along.
     */
    public byte direction;
    
    private byte repeatCount; // repeat counter
    
    private short speed; // move amount
    
    /**
     * Set while update repaints after a scroll; an update call that finds it already set skips the
     * repaint and only runs the cursor visibility check.
     */
    private boolean updating;
    
    public DocumentView board; // main board reference
    
    private short startScrollX; // start X for screen-move
    
    private int startScrollY; // start Y for screen-move
    
    public Rect viewRect; // viewport rectangle
    
    public static Image tipImage;
    
    public static Image ringImage;
    
    public static Image ghostImage;
    
    /**
     * Assigned only in the constructor in this class; while true handleKey moves the cursor by
     * item snapping, otherwise it defers to tryMove.
     */
    private boolean followItems;
    
    /**
     * Cursor step in pixels for the current key press; it is a byte, so values above 127 wrap to
     * negative.
     */
    private byte stepSize;
    
    /**
     * Last, shorter scroll step left over by scrollBy's speed series, or -1 when there is none;
     * onValueChanged spends it once.
     */
    private int remainder;
    
    public Image backBuffer;//待刷新bottomInset快照
    
    private ScaledGraphics bufferGraphics;//待刷新bottomInset区域
    
    /**
     * Twice the pixel width of "State" in the UI font: the horizontal key step and the width of
     * item search boxes.
     */
    private byte boxWidth;
    
    private byte fontHeight;//font height
    
    /**
     * Items no taller than this plus 5, and every TextItem2, are treated as single lines whose
     * vertical middle the cursor snaps to.
     */
    private byte labelHeight;
    
    /**
     * When false, endMove and cancelAndUpdate stop the timer but skip update.
     */
    public boolean enabled;
    
    /**
     * Set by scrollBy and cleared by stopTimer; while set, the key release code keeps speed so the
     * scrollBy animation runs its course.
     */
    private boolean keyRepeat;
    
    
    /**
     * Sets defaults, then derives fontHeight, labelHeight and boxWidth from the font returned by
     * AppUtil.getFont(0, 0, 8), replacing the placeholder value 10.
     */
    public GameCanvas2()
    {
    	this.backBuffer = null;
        this.bufferGraphics = null;
        this.boxWidth = 10;
        this.fontHeight = 10;
        this.labelHeight = 10;
        this.enabled = true;
        this.keyRepeat = false;
        this.stepOffset = 0;
        this.speed = 0;
        this.updating = false;
        this.board = null;
        this.startScrollX = 0;
        this.startScrollY = 0;
        this.followItems = true;
        this.stepSize = 5;
        final Font font = AppUtil.getFont(0, 0, 8);
        this.fontHeight = (byte)font.getHeight();
        this.labelHeight = this.fontHeight;
        // The shift doubles the width; the byte cast keeps only the low 8 bits, so a doubled width
        // above 127 becomes negative.
        this.boxWidth = (byte)(font.stringWidth("State") << 1);
        // viewRect starts empty; setPosition later moves only its left and top.
        this.viewRect = new Rect(0, 0, 0, 0);
        // The three images are static, so the first instance loads them and later instances reuse
        // them.
        if (GameCanvas2.tipImage == null) {
            GameCanvas2.tipImage = AppUtil.loadImage("dg");
        }
        if (GameCanvas2.ringImage == null) {
            GameCanvas2.ringImage = AppUtil.loadImage("dh");
        }
        if (GameCanvas2.ghostImage == null) {
            GameCanvas2.ghostImage = AppUtil.loadImage("di");
        }
    }
    
    public final void enable(final boolean b) {
        this.enabled = true;
    }
    
    /**
     * Keeps viewRect's origin equal to the cursor; its width and height are left unchanged.
     */
    public final void setPosition(final short posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        this.viewRect.left  = this.posX;
        this.viewRect.top = this.posY;
    }
    
    /**
     * Centers the cursor on the board; does nothing until board is set.
     */
    public final void activate() {
        if (this.board != null) {
            this.setPosition(this.board.getCenterX(), this.board.getCenterY());
        }
    }
    
    /**
     * Places the cursor 5 units right of and 3 below the board's current scroll origin.
     */
    public final void reset() {
        if (this.board != null) {
            this.setPosition((short)(this.board.getScrollX() + 5), this.board.getScrollY() + 3);
        }
    }
    
    /**
     * Returns false without acting when there is no board, the board has no items, or the key code
     * is neither a direction nor the release code.
     */
    public final boolean handleKey(final int keyCode, final boolean repeated) {
        if (this.board == null || this.board.getItemTotal() == 0) {
            return false;
        }
        // Kept to detect a reversal or a repeat of the same direction while an animation runs.
        final byte previousDirection = this.direction;
        // Key release: ends the step and zeroes speed unless a scrollBy animation owns it;
        // repeatCount is reset so the next press starts slow again.
        if (keyCode == -101) {
            if (!this.keyRepeat) {
                this.speed = 0;
            }
            this.repeatCount = 0;
            this.released = true;
            this.stepSize = 0;
            return true;
        }
        // Key codes 1, 6, 2 and 5 select up, down, left and right.
        if (keyCode == 1) {
            this.direction = 0;
        }
        else if (keyCode == 6) {
            this.direction = 1;
        }
        else if (keyCode == 2) {
            this.direction = 2;
        }
        else {
            if (keyCode != 5) {
                return false;
            }
            this.direction = 3;
        }
        // A fresh press steps one box width horizontally or one font height vertically.
        if (!repeated) {
            if (this.direction == 2 || this.direction == 3) {
                this.stepSize = this.boxWidth;
            }
            else {
                this.stepSize = this.fontHeight;
            }
        }
        else {
            // A repeat while an animation runs only raises the zoomed speed to 50 and leaves the
            // rest to the timer; a repeat without one steps 5 units.
            final int zoom = this.board.getZoomLevel();
            if (this.timer != null) {
                if (zoom > 1) {
                    this.speed = 50;
                }
                return true;
            }
            this.stepSize = 5;
        }
        // A negative step, which a byte-wrapped width yields, is replaced by 124.
        if (this.stepSize < 0) {
            this.stepSize = 124;
        }
        this.released = false;
        // With no animation running, the cursor moves and a scroll may start; with one running, a
        // reversal stops it and any other direction changes its speed.
        if (this.timer == null) {
            boolean scroll;
            if (this.followItems) {
                final byte dir = this.direction;
                // At zoom levels above 1 no cursor snapping happens and the view scrolls directly.
                if (this.board.getZoomLevel() <= 1) {
                    // Cursor before this step, compared after moving to decide whether snapping
                    // changed it.
                    final short posX = this.posX;
                    final int posY = this.posY;
                    // cursor is within 50 pixels of the viewport edge it moves towards
                    final boolean nearEdge = (dir == 2 && posX < this.board.getScrollX() + 50)
                            || (dir == 3 && posX > this.board.getScrollX() + this.board.getViewWidth() - 50)
                            || (dir == 0 && posY < this.board.getScrollY() + 50)
                            || (dir == 1 && posY > this.board.getScrollY() + this.board.getViewHeight() - 50);
                    final boolean movable = this.canMove(this.direction);
                    // Near the edge with room to scroll, the cursor stays put; the item one step
                    // ahead only tunes stepSize, which becomes the scroll speed of a first press
                    // below.
                    if (nearEdge && movable) {
                        final int targetX = this.posX + ((dir == 3) ? this.stepSize : ((dir == 2) ? (-this.stepSize) : 0));
                        final int targetY = this.posY + ((dir == 1) ? this.stepSize : ((dir == 0) ? (-this.stepSize) : 0));
                        final ObjectList results = new ObjectList();
                        final boolean found = this.board.findNearestItem(targetX, targetY, targetX, targetY, this.boxWidth, this.fontHeight, false, false, this.direction, results);
                        Item2 item = null;
                        if (results.size > 0) {
                            item = (Item2)results.get(0);
                        }
                        // No item ahead drops the board's focus.
                        if (item == null) {
                            this.board.releaseFocus();
                        }
                        if (found) {
                            final byte previousStep = this.stepSize;
                            // For vertical moves onto a single-line item the step is stretched or
                            // shortened to land 4 below the item's middle, e.g. moving down from
                            // targetY 100 onto an item at y 110 with height 10: middle plus 4 is
                            // 119, so stepSize grows by 19.
                            if ((this.direction == 0 || this.direction == 1) && item != null && (item instanceof TextItem2 || item.height <= this.labelHeight + 5)) {
                                final int itemCenterY = item.y + item.height / 2 + 4;
                                this.stepSize += (byte)((this.direction == 0) ? (-(itemCenterY - targetY)) : (itemCenterY - targetY));
                            }
                            // A correction that makes the step zero or negative is undone.
                            if (this.stepSize <= 0) {
                                this.stepSize = previousStep;
                            }
                        }
                    }
                    else {
                        // Otherwise the cursor itself moves: the vertical part now, the horizontal
                        // part after the item search; a left move starts the search 30 units to
                        // the left.
                        final int scanX = (dir == 2) ? (this.posX - 30) : this.posX;
                        this.posY += ((dir == 1) ? this.stepSize : ((dir == 0) ? (-this.stepSize) : 0));
                        this.clampToBounds(true, (short)0);
                        Item2 item2 = null;
                        final ObjectList results2 = new ObjectList();
                        // The search box is 30 wide, and 1 high if the clamp above shifted X, else
                        // 5 high.
                        this.board.findNearestItem(this.posX, this.posY, scanX + 2, this.posY, 30, (this.posX != posX) ? 1 : 5, false, true, this.direction, results2);
                        if (results2.size > 0) {
                            item2 = (Item2)results2.get(0);
                        }
                        // Snaps Y onto a newly found single-line item, e.g. y 40 with height 12
                        // gives half 6 and posY 50, while height 8 gives half 4, no extra 4, and
                        // posY 44.
                        if (item2 != null && this.board.getFirstItem() != item2 && (item2 instanceof TextItem2 || item2.height <= this.labelHeight + 5)) {
                            final int halfHeight = item2.height / 2;
                            final int alignedY = (item2.y + halfHeight) + ((halfHeight > 4) ? 4 : 0);
                            if (alignedY != posY) {
                                this.posY = alignedY;
                            }
                        }
                        // Vertical moves keep X 2 units inside the item's left or right edge.
                        if (this.direction != 2 && this.direction != 3) {
                            short clampedX = this.posX;
                            if (item2 != null) {
                                if (this.posX < item2.x) {
                                    clampedX = (short)(item2.x + 2);
                                }
                                else if (this.posX > item2.x + item2.width) {
                                    clampedX = (short)(item2.x + item2.width - 2);
                                }
                            }
                            if (clampedX != posX) {
                                this.posX = clampedX;
                            }
                        }
                        else if (item2 != null) {
                            int gap;
                            if (this.direction == 2) {
                                gap = this.posX - item2.x - 1;
                            }
                            else {
                                gap = item2.x + item2.width - this.posX - 1;
                            }
                            if (gap < 30 && gap > 0) {
                                this.stepSize = (byte)gap;
                            }
                            else {
                                this.stepSize = 30;
                            }
                        }
                        else {
                            item2 = this.board.getFirstItem();
                            this.stepSize = 30;
                        }
                        this.posX += ((dir == 3) ? this.stepSize : ((dir == 2) ? (-this.stepSize) : 0));
                        this.clampToBounds(true, (short)0);
                        // Landing inside the item focuses it, moving focus from the old first
                        // item, and re-centers Y on a single-line item; landing outside drops
                        // focus.
                        if (item2 != null && DocumentView.containsPoint(item2.x, item2.y, item2.width, item2.height, this.posX, this.posY)) {
                            if (this.board.getFirstItem() != item2) {
                                this.board.switchFocus(item2, this.board.getFirstItem());
                                if (item2 instanceof TextItem2 || item2.height <= this.labelHeight + 5) {
                                    final int halfHeight2 = item2.height / 2;
                                    final int alignedY2 = (item2.y + halfHeight2) + ((halfHeight2 > 4) ? 4 : 0);
                                    if (alignedY2 != posY) {
                                        this.posY = alignedY2;
                                    }
                                }
                            }
                        }
                        else {
                            this.board.releaseFocus();
                        }
                    }
                    // In this branch only a cursor near the edge scrolls the view.
                    scroll = nearEdge;
                }
                else {
                    scroll = true;
                }
            }
            else {
                // tryMove returns false when the cursor could not move within the view, which is
                // when scrolling takes over.
                scroll = !this.tryMove(this.direction);
            }
            // repeatCount grows by 4 per started scroll; once it reaches 4, direction keys pressed
            // during the animation jump straight to the top speed.
            if (scroll && this.canMove(this.direction)) {
                this.repeatCount += 4;
                final ScaledGraphics offscreen = this.board.getOffscreen();
                final int zoom = this.board.getZoomLevel();
                // Records the scroll origin so update can repaint only the exposed strip, turns
                // off offscreen clipping until update turns it back on, and sets the starting
                // speed: at zoom 1 a first press scrolls by stepSize and a repeat by 21, while
                // zoomed it is 30 or 60.
                if (this.timer == null) {
                    this.timer = new Timer();
                    if (zoom <= 1) {
                        this.speed = (short)(repeated ? 21 : this.stepSize);
                    }
                    else {
                        this.speed = (short)(repeated ? 60 : 30);
                    }
                    this.startScrollX = this.board.getScrollX();
                    this.startScrollY = this.board.getScrollY();
                    offscreen.clipEnabled = false;
                    if (this.board != null) {
                        this.board.releaseMemory();
                    }
                    // A first press scrolls a single step at once through onValueChanged code 7,
                    // which then ends the move; a repeat schedules a MoveTask with code 6 every 50
                    // ms.
                    if (!repeated) {
                        this.onValueChanged(7);
                    }
                    else {
                        this.timer.scheduleAtFixedRate(new MoveTask(this, 6), 0L, 50L);
                    }
                }
                else {
                    if (zoom <= 1) {
                        this.speed = 21;
                    }
                    else {
                        this.speed = (short)(repeated ? 60 : 30);
                    }
                    offscreen.clipEnabled = false;
                }
            }
        }
        else if ((previousDirection == 1 && this.direction == 0) || (previousDirection == 0 && this.direction == 1) || (previousDirection == 2 && this.direction == 3) || (previousDirection == 3 && this.direction == 2)) {
            this.cancelAndUpdate();
        }
        else {
            // Otherwise the running animation's speed changes: after a started scroll it jumps to
            // 60, or 120 when zoomed; a repeat of the same direction adds 20 up to 60, or 30 up to
            // 80 when zoomed.
            final int zoom = this.board.getZoomLevel();
            if (this.repeatCount >= 4) {
                this.speed = (short)((zoom <= 1) ? 60 : 120);
            }
            else if (previousDirection == this.direction) {
                this.speed = (short)Math.min(this.speed + ((zoom <= 1) ? 20 : 30), (zoom <= 1) ? 60 : 80);
            }
        }
        // Reports false only for an up move with the board scrolled to Y 0 and, at zoom 1, the
        // cursor at Y 5 or less, or, when zoomed, viewRect.top at 0.
        return this.direction != 0 || this.board.getScrollY() != 0 || ((this.posY > 5 || this.board.getZoomLevel() != 1) && (this.board.getZoomLevel() == 1 || this.viewRect.top != 0));
    }
    
    /**
     * Animates a scroll of distance units with a speed that drops by 3 each tick; nothing happens
     * while another animation runs or when the view cannot move that way, and a non-positive
     * distance only sets direction.
     */
    public final void scrollBy(final int distance, final byte direction) {
        if (this.timer != null || !this.canMove(direction)) {
            return;
        }
        this.direction = direction;
        if (distance <= 0) {
            return;
        }
        int total = 0;
        this.speed = 5;
        this.remainder = -1;
        // pick a starting speed whose decreasing steps (speed, speed - 3, ...) cover the distance
        for (int step = 1; step < distance; step++) {
            total += step * 3;
            // E.g. distance 18 is reached exactly at step 3, so the ticks scroll 9, 6 and 3.
            if (total == distance) {
                this.speed = (short)(step * 3);
                break;
            }
            // E.g. distance 20: the totals run 3, 9, 18, 30, so at step 4 speed becomes 9 and
            // remainder 2, and onValueChanged then scrolls 9, 6, 2 and 3, which sum to 20.
            if (total > distance) {
                this.speed = (short)(step * 3);
                this.remainder = distance - (total - step * 3);
                this.speed -= 3;
                break;
            }
        }
        this.repeatCount = 0;
        // Keeps the key release from zeroing speed during this animation.
        this.keyRepeat = true;
        // Adjusts stepOffset from the cursor's position relative to the board center.
        this.computeStep(direction);
        // Focus is dropped before the animation starts; ticks then run every 30 ms with code -1,
        // which onValueChanged treats as decelerating ticks.
        this.board.releaseFocus();
        (this.timer = new Timer()).scheduleAtFixedRate(new MoveTask(this, -1), 0L, 30L);
    }
    
    /**
     * Runs one animation tick or a single step: codes below 4 decelerate and may spend the
     * scrollBy remainder, code 7 ends after one scroll, and a distance of zero or less or any
     * exception ends the move; the board is flushed every time.
     */
    @Override
    public final void onValueChanged(final int code) {
    	try {
            // The distance is read before the speed is lowered, so each tick scrolls by the speed
            // left by the previous tick.
            int distance = this.speed;
            if (code < 4) {
                this.speed -= 3;
                // The leftover is spent once the falling speed reaches it, and the speed is
                // restored so the next tick scrolls that amount again before the move ends.
                if (this.remainder > 0 && this.remainder >= this.speed) {
                    distance = this.remainder;
                    this.remainder = -1;
                    this.speed += 3;
                }
            }
            if (distance > 0) {
                this.scroll(this.direction, distance, 2);
                if (code == 7) {
                    this.endMove();
                }
            }
            else {
                this.endMove();
            }
        }
        catch (Exception ex) {
            this.endMove();
        }
        DocumentView.flush();
    }
    
    /**
     * Turns a direction and distance into a signed offset, negative for up and left, e.g.
     * direction 2 with distance 10 gives dx -10 and dy 0, and queues it as a repaint request with
     * x set to 2 and the given anchor; the result is false.
     */
    public final boolean scroll(byte dir, int distance, final int anchor) {
        int length = distance;
        if (dir == 2 || dir == 0) {
            length = -length;
        }
        else if (dir == 3 || dir == 1) {
             length = distance;
        }
        final int dx = (dir == 2 || dir == 3) ? length : 0;
        final int dy = (dir == 0 || dir == 1) ? length : 0;
        final Rect request = new Rect(0, dx, 0, dy);
        request.x = 2;
        request.anchor = anchor;
        this.board.queueRepaint(request);
        return false;
    }
    
    /**
     * min is checked after max, so when min exceeds max the result is min, e.g. clamp(3, 5, 4)
     * gives 5.
     */
    private static int clamp(final int value, final int min, final int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
    
    /**
     * Like scroll but with separate axes: dx is negated for horizontal 2 and dy for vertical 0,
     * and both go into one request anchored at 2.
     */
    public final boolean move(final byte horizontal, final int dx, final byte vertical, final int dy) {
        final int offsetX = (horizontal == 2) ? (-dx) : dx;
        final int offsetY = (vertical == 0) ? (-dy) : dy;
        final Rect request = new Rect(0, offsetX, 0, offsetY);
        request.x = 2;
        request.anchor = 2;
        this.board.queueRepaint(request);
        return false;
    }
    
    /**
     * stepOffset adjusts the distance, e.g. 10 with an offset of -3 moves the cursor 7.
     */
    public final void moveBy(final byte dir, final int distance) {
        this.applyMove(dir, distance + this.stepOffset);
    }
    
    /**
     * Moves only the cursor, without clamping; an unknown direction does nothing.
     */
    private void applyMove(final byte dir, final int distance) {
        switch (dir) {
            case 0: {
                this.posY -= distance;
                return;
            }
            case 1: {
                this.posY += distance;
                return;
            }
            case 2: {
                this.posX -= distance;
                break;
            }
            case 3: {
                this.posX += distance;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * keyRepeat is cleared even when no timer exists; cancelling stops further ticks.
     */
    public final void stopTimer() {
        this.keyRepeat = false;
        if (this.timer == null) {
            return;
        }
        this.timer.cancel();
        this.timer = null;
    }
    
    /**
     * After a move ends, snaps the cursor onto the item around it and updates focus, repaints what
     * the scroll exposed unless a repaint is already under way, and brings a released cursor back
     * inside the view.
     */
    public final void update() {
        if (this.board.getZoomLevel() <= 1) {
            // At zoom 1 or less, makeRect builds the search box from the cursor, boxWidth and
            // fontHeight in the move direction.
            final Rect rect = this.board.makeRect(this.posX, this.posY, (short)this.boxWidth, this.fontHeight, this.direction);
            Item2 item = null;
            final ObjectList results = new ObjectList();
            this.board.findNearestItem(this.posX, this.posY, (int)rect.left, rect.top, (int)rect.width, (int)rect.height, false, false, this.direction, results);
            if (results.size > 0) {
                item = (Item2)results.get(0);
            }
            // X is pulled 2 units inside a newly found item before the containment test.
            if (item != null && this.board.getFirstItem() != item) {
                if (this.posX < item.x) {
                    this.posX = (short)(item.x + 2);
                }
                else if (this.posX > item.x + item.width) {
                    this.posX = (short)(item.x + item.width - 2);
                }
            }
            if (item != null && DocumentView.containsPoint(item.x, item.y, item.width, item.height, this.posX, this.posY)) {
                if (this.board.getFirstItem() != item) {
                    this.board.switchFocus(item, this.board.getFirstItem());
                }
            }
            else {
                this.board.releaseFocus();
            }
        }
        // A call that finds updating set clears it and only checks the cursor: a cursor outside
        // the view is clamped 5 inside it, and with no focused item the cursor is centered on a
        // nearby one.
        if (this.updating) {
            this.updating = false;
            this.stepOffset = 0;
            if (this.board.getZoomLevel() > 1) {
                return;
            }
            if (!this.released) {
                return;
            }
            if (!this.board.getViewRect().contains((int)this.posX, this.posY)) {
                this.clampToBounds(false, (short)5);
                DocumentView.requestRepaint();
            }
            if (this.board.getFirstItem() == null && this.centerOnSpot()) {
                DocumentView.requestRepaint();
            }
            return;
        }
        this.updating = true;
        final short scrollX = this.board.getScrollX();
        final int scrollY = this.board.getScrollY();
        final ScaledGraphics offscreen = this.board.getOffscreen();
        final short viewWidth = (short)this.board.toDocument(this.board.getViewWidth());
        final int viewHeight = this.board.toDocument(this.board.getViewHeight());
        Rect dirtyRect = null;
        // If the view moved less than its own size along just one axis, only the strip that came
        // into view is repainted, e.g. start X 100, scroll X 130 and width 240 give a 30-wide
        // strip at X 340; otherwise the whole view is repainted, and no motion paints nothing.
        final int abs = Math.abs(this.startScrollX - scrollX);
        final int abs2 = Math.abs(this.startScrollY - scrollY);
        if (abs < viewWidth && abs2 < viewHeight && (this.startScrollX == scrollX || this.startScrollY == scrollY)) {
            if (this.startScrollX < scrollX) {
                dirtyRect = new Rect(this.startScrollX + viewWidth, this.startScrollY, abs, viewHeight);
            }
            else if (this.startScrollX > scrollX) {
                dirtyRect = new Rect(scrollX, this.startScrollY, abs, viewHeight);
            }
            // Only one axis can differ here, so this vertical strip never replaces a horizontal
            // one.
            if (this.startScrollY < scrollY) {
                dirtyRect = new Rect(this.startScrollX, this.startScrollY + viewHeight, viewWidth, abs2);
            }
            else if (this.startScrollY > scrollY) {
                dirtyRect = new Rect(this.startScrollX, scrollY, viewWidth, abs2);
            }
        }
        else {
            dirtyRect = new Rect(scrollX, scrollY, viewWidth, viewHeight);
        }
        // Restores the clipping that was turned off when the scroll began.
        offscreen.clipEnabled = true;
        if (dirtyRect != null) {
            this.board.paintTo(offscreen, dirtyRect.left, dirtyRect.top, dirtyRect.width, dirtyRect.height);
        }
        this.updating = false;
        this.stepOffset = 0;
        // The cursor checks apply only at zoom 1 or less.
        if (this.board.getZoomLevel() > 1) {
            return;
        }
        try {
            // After painting, a released cursor outside the view is clamped 5 inside it and a
            // repaint is requested.
            if (this.released && !this.board.getViewRect().contains((int)this.posX, this.posY)) {
                this.clampToBounds(false, (short)5);
                DocumentView.requestRepaint();
            }
        }
        catch (Exception ex) {
            // on failure repeat the visibility check, also re-centering on an item
            this.updating = false;
            this.stepOffset = 0;
            if (this.board.getZoomLevel() > 1) {
                return;
            }
            try {
                if (this.released) {
                    if (!this.board.getViewRect().contains((int)this.posX, this.posY)) {
                        this.clampToBounds(false, (short)5);
                        DocumentView.requestRepaint();
                    }
                    if (this.board.getFirstItem() == null && this.centerOnSpot()) {
                        DocumentView.requestRepaint();
                    }
                }
            }
            catch (Exception ex2) {
                this.updating = false;
                this.stepOffset = 0;
                if (this.board.getZoomLevel() > 1) {
                    return;
                }
                if (this.released) {
                    if (!this.board.getViewRect().contains((int)this.posX, this.posY)) {
                        this.clampToBounds(false, (short)5);
                        DocumentView.requestRepaint();
                    }
                    if (this.board.getFirstItem() == null && this.centerOnSpot()) {
                        DocumentView.requestRepaint();
                    }
                }
            }
        }
    }
    
    /**
     * Stops the timer; while the board's repaint queue still holds requests, a request with x set
     * to 6 is queued instead of updating now.
     */
    private void endMove() {
        this.stopTimer();
        if (!this.enabled) {
            return;
        }
        final Level repaintQueue;
        if ((repaintQueue = this.board.repaintQueue) != null) {
            if (!repaintQueue.pending.isEmpty()) {
                final Rect request = new Rect(0, 0, 0, 0);
                request.x = 6;
                this.board.queueRepaint(request);
                return;
            }
        }
        this.update();
    }
    
    /**
     * Like endMove, but updates at once regardless of queued repaints.
     */
    public final void cancelAndUpdate() {
        this.stopTimer();
        if (!this.enabled) {
            return;
        }
        this.update();
    }
    
    /**
     * Moves the cursor within the view without scrolling; returns true when it moved and repaints
     * were requested, and false when the view should scroll instead, the board is missing, or it
     * is zoomed in.
     */
    public final boolean tryMove(final byte direction) {
        if (this.board == null) {
            return false;
        }
        if (this.board.getZoomLevel() > 1) {
            return false;
        }
        final Item2 firstItem = this.board.getFirstItem();
        this.direction = direction;
        // When the cursor sits on a focused item it is centered on the overlap, and the view
        // scrolls only if the next view, shifted 89 units that way, still overlaps the focused
        // item.
        if (this.centerOnSpot()) {
            int overlapping = 0;
            if (!this.board.isTargetVisible(direction, this.posX, this.posY, false)) {
                short viewX = this.board.getScrollX();
                int viewY = this.board.getScrollY();
                switch (direction) {
                    case 0:
                        viewY -= 89;
                        break;
                    case 1:
                        viewY += 89;
                        break;
                    case 2:
                        viewX -= 89;
                        break;
                    case 3:
                        viewX += 89;
                        break;
                    default:
                        break;
                }
                this.clampToBounds(true, (short)5);
                final Rect view = new Rect(viewX, viewY, (int)this.board.toDocument(this.board.getViewWidth()), (int)this.board.toDocument(this.board.getViewHeight()));
                final Item2 firstItem2 = this.board.getFirstItem();
                boolean overlaps = false;
                if (this.canMove(direction)) {
                    overlaps = DocumentView.intersects(view.left, view.top, (int)view.width, (int)view.height, firstItem2.x, firstItem2.y, firstItem2.width, firstItem2.height);
                }
                overlapping = (overlaps ? 1 : 0);
            }
            else {
                this.clampToBounds(true, (short)5);
            }
            if (overlapping == 0) {
                DocumentView.requestRepaint();
                DocumentView.requestRepaint();
            }
            return overlapping == 0;
        }
        // With no item on the cursor, an 84-unit box ahead is searched; with room to scroll and
        // nothing there, the cursor stays and false is returned so the view scrolls, and if the
        // point 84 units ahead is not visible, focus is dropped when it lies outside the focused
        // item and stepOffset is set.
        final Rect rect = this.board.makeRect(this.posX, this.posY, 84, 84, direction);
        final boolean canMove = this.canMove(direction);
        if (canMove && !this.board.findNearestItemAt(this.posX, this.posY, (int)rect.left, (int)rect.top, (int)rect.width, (int)rect.height, false, direction)) {
            if (!this.board.isTargetVisible(direction, this.posX, this.posY, true)) {
                short targetX = this.posX;
                int targetY = this.posY;
                switch (direction) {
                    case 0:
                        targetY -= 84;
                        break;
                    case 1:
                        targetY += 84;
                        break;
                    case 2:
                        targetX -= 84;
                        break;
                    case 3:
                        targetX += 84;
                        break;
                    default:
                        break;
                }
                if (firstItem != null && !DocumentView.containsPoint((int)firstItem.x, firstItem.y, (int)firstItem.width, (int)firstItem.height, (int)targetX, targetY)) {
                    this.board.releaseFocus();
                }
                this.computeStep(direction);
            }
            return false;
        }
        // Otherwise the cursor jumps 60 units, is clamped to the content 5 from its edges, and
        // loses focus if it leaves the focused item.
        final int savedY = this.posY;
        final short savedX = this.posX;
        this.applyMove(direction, 60);
        this.clampToBounds(true, (short)5);
        if (firstItem != null && !DocumentView.containsPoint((int)firstItem.x, firstItem.y, (int)firstItem.width, (int)firstItem.height, (int)this.posX, this.posY)) {
            this.board.releaseFocus();
        }
        // Each of the view rectangle's four fields is reduced by 5 before the containment test.
        final Rect visible = this.board.getViewRect();
        visible.left -= 5;
        visible.top -= 5;
        visible.width -= 5;
        visible.height -= 5;
        // Outside that area the cursor is clamped into the view, and when the view can still
        // scroll it is put back where it was so the scroll moves the view instead.
        if (!visible.contains((int)this.posX, this.posY)) {
            this.clampToBounds(false, (short)5);
            this.computeStep(direction);
            if (canMove) {
                this.posX = savedX;
                this.posY = savedY;
            }
            return false;
        }
        DocumentView.requestRepaint();
        DocumentView.requestRepaint();
        return true;
    }
    
    /**
     * Searches a 60 by 25 box around the cursor; if an item is found and one has focus, centers
     * the cursor on the overlap of the box and that item, e.g. an overlap at left 100 with width
     * 40 gives posX 120, and returns true.
     */
    private boolean centerOnSpot()
    {
        final Rect rect = this.board.makeRect(this.posX, this.posY, 60, 25, this.direction);
        if (this.board.findNearestItemAt(this.posX, this.posY, (int)rect.left, (int)rect.top, (int)rect.width, (int)rect.height, true, this.direction)) {
            final Item2 firstItem;
            if ((firstItem = this.board.getFirstItem()) != null) {
                rect.intersect((int)firstItem.x, (int)firstItem.y, (int)firstItem.width, (int)firstItem.height);
                this.posX = (short)(rect.left + rect.width / 2);
                this.posY = rect.top + rect.height / 2;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets stepOffset to the cursor's distance from the board center, counted in quarters of the
     * half view plus 1, negative when the cursor is already past the center in direction dir; e.g.
     * center Y 200, scroll Y 40, posY 300, moving down: the quarter is 40, 100 / 40 + 1 = 3, so
     * -3.
     */
    private void computeStep(final byte dir)
    {
        final short centerX = this.board.getCenterX();
        final short centerY = this.board.getCenterY();
        // The shift applies to the difference; when that difference is between 0 and 3 the quarter
        // is 0 and the division below throws ArithmeticException.
        final short quarterWidth = (short)(centerX - this.board.getScrollX() >> 2);
        final short quarterHeight = (short)(centerY - this.board.getScrollY() >> 2);
        final short dx = (short)Math.abs(centerX - this.posX);
        final short dy = (short)Math.abs(centerY - this.posY);
        this.stepOffset = 0;
        switch (dir) {
            case 0: {
                this.stepOffset = (short)(dy / quarterHeight + 1);
                if (this.posY < centerY) {
                    this.stepOffset = (short)(-this.stepOffset);
                    return;
                }
                return;
            }
            case 1: {
                this.stepOffset = (short)(dy / quarterHeight + 1);
                if (this.posY > centerY) {
                    this.stepOffset = (short)(-this.stepOffset);
                    return;
                }
                return;
            }
            case 2: {
                this.stepOffset = (short)(dx / quarterWidth + 1);
                if (this.posX < centerX) {
                    this.stepOffset = (short)(-this.stepOffset);
                    return;
                }
                return;
            }
            case 3: {
                this.stepOffset = (short)(dx / quarterWidth + 1);
                if (this.posX > centerX) {
                    this.stepOffset = (short)(-this.stepOffset);
                    return;
                }
                return;
            }
            default: {}
        }
    }
    
    /**
     * Bounds are the content area, or the visible view when useContent is false, inset by margin
     * plus 4 more on the high side; only the axis of the current direction is clamped, e.g.
     * content width 500 with margin 5 limits X to 5..491.
     */
    private void clampToBounds(final boolean useContent, final short margin)
    {
        short minX = margin;
        short maxX = (short)(this.board.getContentWidth() - 4 - margin);
        int minY = margin;
        int maxY = this.board.getContentHeight() - 4 - margin;
        if (!useContent) {
            final Rect visible = this.board.getViewRect();
            minX = (short)(visible.left + margin);
            maxX = (short)(visible.getRight() - 4 - margin);
            minY = visible.top + margin;
            maxY = visible.getBottom() - 4 - margin;
        }
        if (this.direction == 2 || this.direction == 3) {
            this.posX = (short)clamp(this.posX, (int)minX, (int)maxX);
        }
        if (this.direction == 0 || this.direction == 1) {
            this.posY = clamp(this.posY, minY, maxY);
        }
    }
    
    /**
     * Tells whether the view can still scroll in dir, at zoom 1 from the board's scroll origin and
     * view size, otherwise from viewRect; up and left stop at 0, down and right at the content
     * size, and other values return true.
     */
    private boolean canMove(final byte dir)
    {
        final int zoomLevel = this.board.getZoomLevel();
        final short scrollX = this.board.getScrollX();
        final int scrollY = this.board.getScrollY();
        switch (dir) {
            case 0: {
                if (((zoomLevel != 1) ? this.viewRect.top : scrollY) != 0) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (((zoomLevel != 1) ? this.viewRect.getBottom() : (scrollY + this.board.toDocument(this.board.getViewHeight()))) < this.board.getContentHeight()) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (((zoomLevel != 1) ? this.viewRect.left : scrollX) != 0) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (((zoomLevel != 1) ? this.viewRect.getRight() : (scrollX + this.board.toDocument(this.board.getViewWidth()))) < this.board.getContentWidth()) {
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Creates the strip image once, as wide as the screen and bottomInset high, with a
     * ScaledGraphics over it; nothing happens while one exists or when the inset is 0 or less.
     */
    public final void buildMiniMap() {
        final short bottomInset = this.board.getBottomInset();
        if (this.backBuffer == null && bottomInset > 0) {
            this.backBuffer = Image.createImage(GameCanvas.getScreenWidth(), (int)bottomInset);
            this.bufferGraphics = new ScaledGraphics(this.backBuffer.getGraphics());
        }
    }
    
    public final void drawMiniMap()
    {
        // Locks viewRect, as clearMiniMap does, so the buffer is not dropped mid-draw.
        synchronized (this.viewRect) {
            if (this.bufferGraphics != null && this.backBuffer != null) {
                // Translating by minus the view origin draws that origin at the buffer's top left,
                // over a region the buffer's size.
                this.bufferGraphics.translateTo(-this.viewRect.left, -this.viewRect.top, true);
                this.board.drawRegion(this.bufferGraphics, this.viewRect.left, this.viewRect.top, this.backBuffer.getWidth(), this.backBuffer.getHeight());
            }
        }
    }
    
    /**
     * Drops the strip so the next buildMiniMap call makes a new one.
     */
    public final void clearMiniMap() {
        synchronized (this.viewRect) {
            this.backBuffer = null;
            this.bufferGraphics = null;
        }
    }
    
    /**
     * Sets the direction of the last move, for example after the cursor was placed by a jump, so
     * that later clamping and item searches look that way.
     */
    public final void setDirection(final byte direction) {
        this.direction = direction;
    }
}
