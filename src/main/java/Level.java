import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The repaint worker of a DocumentView. The view queues Rect requests with queueRepaint, and one
 * thread of maximum priority handles them in order, so painting into the page buffer never blocks
 * key or pointer handling. The kind of a request is kept in Rect.x:
 * 0 paints the document area (left, top, width, height) into the buffer;
 * 2 scrolls by top (horizontal) and height (vertical) document units, and with anchor 2 the cursor
 * moves along (when zoomed out, the selector box moves instead and the view follows it);
 * 3 paints the whole view again;
 * 5 paints the page elements that arrived since the last such request, while the page loads;
 * 6 lets the cursor finish its move once the requests queued before it are done.
 */
final class Level implements Runnable {
    /** Requests not yet handled; also the lock that queueRepaint and the worker share. */
    final Vector pending = new Vector();
    /** The worker thread; queueRepaint starts it on the first request. */
    Thread worker;
    private final DocumentView view;

    Level(DocumentView view) {
        this.view = view;
    }

    public void run() {
        while (true) {
            Rect request;
            // pending serves as the lock for waiting as well as for the queue, so the worker and
            // queueRepaint must both synchronize on it.
            synchronized (this.pending) {
                while (this.pending.isEmpty()) {
                    try {
                        this.pending.wait();
                    } catch (InterruptedException e) {
                        // An interrupted worker ends; the next request starts a new one.
                        this.worker = null;
                        return;
                    }
                }

                // Requests are handled first in, first out, so a paint queued after a scroll sees
                // the scrolled view.
                request = (Rect) this.pending.elementAt(0);
                this.pending.removeElementAt(0);
            }

            try {
                this.handle(request);
            } catch (OutOfMemoryError e) {
                this.view.releaseMemory();
                System.gc();
            } catch (Exception e) {
                // The request is dropped; a later repaint of the same area puts it right.
            }
        }
    }

    private void handle(Rect request) {
        DocumentView view = this.view;
        ScaledGraphics g = view.getOffscreen();
        switch (request.x) {
        case 2:
            if (g != null) {
                this.scroll(request.top, request.height, request.anchor == 2);
            }
            break;
        case 3:
            if (g != null) {
                // The buffer is translated by minus the scroll position (see scrollTo), so
                // negating it gives the view's top-left corner in document units.
                view.paintRegion(g, -g.getLogicalX(), -g.getLogicalY(), view.toDocument(view.getViewWidth()), view.toDocument(view.getViewHeight()));
            }
            break;
        case 5:
            if (view.paintIncremental()) {
                DocumentView.requestRepaint();
            }
            break;
        case 6:
            if (view.selector != null) {
                view.selector.update();
            }
            break;
        default:
            if (g != null) {
                view.paintRegion(g, request.left, request.top, request.width, request.height);
            }
            break;
        }

        // Painting done outside the queue, such as the cursor's update, only marks the buffer;
        // the screen is asked to show it here.
        if (g != null && g.painted) {
            g.painted = false;
            DocumentView.requestRepaint();
        }
    }

    /**
     * Scrolls the view by dx, dy document units, or, when zoomed out and the cursor follows,
     * moves the selector box by that much and scrolls only as far as needed to keep it in view.
     */
    private void scroll(int dx, int dy, boolean follow) {
        DocumentView view = this.view;
        GameCanvas2 cursor = view.selector;
        // A zoom level above 1 is the zoomed-out case, in which the box moves and the view follows
        // it.
        if (follow && cursor != null && view.getZoomLevel() > 1) {
            Rect box = cursor.viewRect;
            // The box stays inside the content; left is a short, hence the cast.
            box.left = (short) clamp(box.left + dx, 0, view.getContentWidth() - box.width);
            box.top = clamp(box.top + dy, 0, view.getContentHeight() - box.height);
            int viewWidth = view.toDocument(view.getViewWidth());
            int viewHeight = view.toDocument(view.getViewHeight());
            int x = view.getScrollX();
            int y = view.getScrollY();
            // The view moves only as far as needed. For example, with x 100, view width 200 and
            // the box's right edge at 320, x becomes 120.
            if (box.left < x) {
                x = box.left;
            } else if (box.getRight() > x + viewWidth) {
                x = box.getRight() - viewWidth;
            }

            if (box.top < y) {
                y = box.top;
            } else if (box.getBottom() > y + viewHeight) {
                y = box.getBottom() - viewHeight;
            }

            cursor.drawMiniMap();
            // When the view does not move, only the box and the minimap have changed, but the
            // screen still has to show them.
            if (!this.scrollTo(x, y)) {
                DocumentView.requestRepaint();
            }

            return;
        }

        int oldX = view.getScrollX();
        int oldY = view.getScrollY();
        this.scrollTo(oldX + dx, oldY + dy);
        if (follow && cursor != null) {
            // The cursor keeps its place on the screen, drifting towards the centre by the step
            // offset of the current move.
            int movedX = view.getScrollX() - oldX;
            int movedY = view.getScrollY() - oldY;
            // The cursor moves by what the view really scrolled, which clamping can make less than
            // dx or dy, or zero at an edge.
            if (movedX != 0) {
                cursor.moveBy(movedX < 0 ? (byte) 2 : (byte) 3, Math.abs(movedX));
            }

            if (movedY != 0) {
                cursor.moveBy(movedY < 0 ? (byte) 0 : (byte) 1, Math.abs(movedY));
            }
        }

        DocumentView.requestRepaint();
    }

    /**
     * Moves the view's top-left corner to x, y, kept within the document. The buffer content that
     * stays visible is moved with the view and only the strips that come into view are painted.
     * Returns false when the view did not move.
     */
    private boolean scrollTo(int x, int y) {
        DocumentView view = this.view;
        ScaledGraphics g = view.getOffscreen();
        Image buffer = view.getBufferImage();
        int viewWidth = view.toDocument(view.getViewWidth());
        int viewHeight = view.toDocument(view.getViewHeight());
        int oldX = view.getScrollX();
        int oldY = view.getScrollY();
        // The maximum is applied before the minimum. For example, content 150 wide in a view 200
        // wide gives a maximum of -50, and x ends at 0.
        x = clamp(x, 0, view.getContentWidth() - viewWidth);
        y = clamp(y, 0, view.getContentHeight() - viewHeight);
        if (x == oldX && y == oldY) {
            return false;
        }

        // x is stored as a short, so content widths past its range do not fit.
        view.setScrollPosition((short) x, y);
        int oldTranslateX = g.translateX;
        int oldTranslateY = g.translateY;
        g.translateTo(-x, -y, true);
        view.updateScrollbar();
        if (buffer == null) {
            return true;
        }

        // The shift in buffer pixels; negative when the content moves left or up.
        int shiftX = g.translateX - oldTranslateX;
        int shiftY = g.translateY - oldTranslateY;
        int keptWidth = buffer.getWidth() - Math.abs(shiftX);
        int keptHeight = buffer.getHeight() - Math.abs(shiftY);
        // When the shift is as large as the buffer, nothing can be reused, so the whole view is
        // painted again.
        if (keptWidth <= 0 || keptHeight <= 0) {
            view.paintRegion(g, x, y, viewWidth, viewHeight);
            return true;
        }

        // For example, shiftX -10 copies buffer columns 10 onwards to column 0; shiftX 10 copies
        // column 0 onwards to column 10.
        view.copyRegion(shiftX < 0 ? -shiftX : 0, shiftY < 0 ? -shiftY : 0, keptWidth, keptHeight, shiftX < 0 ? 0 : shiftX, shiftY < 0 ? 0 : shiftY);
        // One extra unit on each side of a strip covers the rounding of a scaled buffer.
        int movedX = x - oldX;
        int movedY = y - oldY;
        if (movedX != 0) {
            // For example, x 50, view width 200 and a move of 20 to the right paint the strip 229
            // to 251.
            int stripX = movedX > 0 ? x + viewWidth - movedX : x;
            view.paintRegion(g, stripX - 1, y, Math.abs(movedX) + 2, viewHeight);
        }

        if (movedY != 0) {
            int stripY = movedY > 0 ? y + viewHeight - movedY : y;
            view.paintRegion(g, x, stripY - 1, viewWidth, Math.abs(movedY) + 2);
        }

        return true;
    }

    private static int clamp(int value, int min, int max) {
        if (value > max) {
            value = max;
        }

        if (value < min) {
            value = min;
        }

        return value;
    }
}
