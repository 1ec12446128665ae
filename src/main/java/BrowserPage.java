import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Browser screen.
 * Shows the current page, paints the loading progress bar with its cancel button
 * and forwards commands it does not handle itself to WindowManager.
 */
public class BrowserPage extends BrowserMenu implements CommandListener2, Navigable, ValueCallback, Runnable
{
    /**
     * Screen mode; 0 uses the main command set.
     */
    private int mode;

    /**
     * Main item saved while a temporary one is shown.
     */
    private BoundsInfo savedPage;

    /**
     * Whether the page is suspended.
     */
    private boolean suspended;

    /**
     * Page currently shown.
     */
    private Component currentPage;

    /**
     * Cancel button painted to the right of the progress bar when not in fullscreen.
     */
    private TextItem cancelButton;

    /** Timer driving the reload check. */
    private Timer idleTimer;

    /** Time accumulated by the timer ticks. */
    private int idleTicks;

    /** Whether the next timer tick should ask to reload the page. */
    private boolean reloadPending;

    /**
     * Screen state: 0 uses the normal commands, other values use the back command.
     */
    public int state2;

    /**
     * Screen to return to on back.
     */
    private BaseScreen stateListener;

    /**
     * Back command for this page.
     */
    static MenuCommand backCommand2 = new MenuCommand("Back", 2, 1);

    /**
     * Loading overlay of the page.
     */
    private TransferTask overlay;

    /**
     * Whether the start message is painted instead of the screen.
     */
    boolean splashShown;

    /** Pending dialog to be shown after resize. */
    private ProgressScreen pendingDialog;

    public BrowserPage(int i, String s, AttributeSet style)
    {
        super(s, style, (byte) 0);
        idleTimer = null;
        idleTicks = 0;
        reloadPending = false;
        state2 = 0;
        overlay = null;
        splashShown = false;

        pendingDialog = null;
        mode = i;
        buildMenu();
        setHeaderVisible(true);

        AttributeSet cancelStyle = AppUtil.styles[228 + AppUtil.theme]; // Cancel button text
        cancelButton = new TextItem(null, "Cancel", cancelStyle);
    }

    /**
     * Sets the state reference.
     *
     * @param i State index
     * @param m Screen to return to on back
     */
    public final void setStateListener(int i, BaseScreen m)
    {
        state2 = i;
        stateListener = m;
    }

    /**
     * Rebuilds the command menu based on current state.
     * Root state uses normal commands; other states use back command.
     */
    public final void attachCommands()
    {
        if(state2 == 0)
        {
            super.attachCommands();
        }
        else
        {
            if(state2 == 5)
            {
                backCommand2.label = "Retreat";
            }

            addCommand2(backCommand2);
        }
    }

    /**
     * Removes the commands added by attachCommands.
     */
    public final void detachCommands()
    {
        if(state2 == 0)
        {
            super.detachCommands();
        }
        else
        {
            removeCommand2(backCommand2);
        }
    }

    /**
     * Stops the current page.
     */
    public final void pauseCurrentPage()
    {
        if(currentPage != null)
        {
            currentPage.stopPage();
        }
    }

    /**
     * Shows the main item when the page becomes active, unless suspended.
     */
    public final void onShowHook()
    {
        if(!suspended)
        {
            super.onShowHook();
            mainItem.setVisible(!AppUtil.fullScreen);
            mainItem.setHighlight(!AppUtil.fullScreen);
        }
    }

    /**
     * Sets the commands based on current mode.
     * Mode 0 adds the menu command and removes the close command; other modes add the close command.
     */
    public final void layoutPage()
    {
        if(mode == 0)
        {
            addCommand2(backMenuCommand);
            removeCommand2(closeCurrentPageCommand);
        }
        else
        {
            addCommand2(closeCurrentPageCommand);
        }
    }

    /**
     * Updates the screen, the container and its items.
     *
     * @param deltaTicks Time since last call
     * @param registry   Data registry containing variable values
     */
    public final void update(long deltaTicks, Bounds registry)
    {
        super.update(deltaTicks, registry);
        AppUtil.windowManager.layout.update(deltaTicks, registry);

        for(int i = 0; i < AppUtil.windowManager.layout.getItemCount(); i++)
        {
            Item item;

            if((item = AppUtil.windowManager.layout.getItem(i)) != null)
            {
                item.update(deltaTicks, registry);
            }
        }
    }

    /**
     * Replaces the commands with the start command.
     */
    public final void onEnter()
    {
        clearCommands();
        addCommand2(startCommand);
    }

    /**
     * Sets whether the page is suspended.
     *
     * @param value Whether the page is suspended
     */
    public final void setSuspended(boolean value)
    {
        suspended = value;
    }

    /**
     * Returns the current page.
     *
     * @return The current page
     */
    public final Component getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Saves the main item and replaces it with a copy.
     */
    public final void enterSubPage()
    {
        savedPage = mainItem;

        BoundsInfo tempItem;
        (tempItem = new BoundsInfo(mainItem.getScreen(), ((Item) mainItem).getStyle())).state = mainItem.state;
        tempItem.y = savedPage.y;
        mainItem = tempItem;
    }

    /**
     * Restores the saved main item.
     */
    public final void exitSubPage()
    {
        if(savedPage != null)
        {
            mainItem = savedPage;
            mainItem.setVisible(!AppUtil.fullScreen);
            mainItem.setHighlight(!AppUtil.fullScreen);
            laidOut = false;
            requestRelayout();
            requestRepaint2();
            savedPage = null;
            AppUtil.restoring = false;
        }
    }

    /**
     * Paints the start message while starting, otherwise the screen.
     */
    protected final void paintBackground(Graphics g)
    {
        if(splashShown)
        {
            paintCenteredText(g, "Start the ...");
            return;
        }

        super.paintBackground(g);
    }

    /**
     * Handles the home, start, exit, back and reload commands.
     * All commands are then forwarded to WindowManager.
     *
     * @param dlCommand The triggered command.
     * @param source    The source of the command
     */
    public final void commandAction(MenuCommand dlCommand, VisibilityAware source)
    {
        if(dlCommand == newWindowMenuCommand)
        {
            if(currentPage instanceof Context)
            {
                ((Context) currentPage).goHome();
            }
        }

        // Back and cancel take the state branch below; every other command goes through the start
        // and exit checks.
        if(dlCommand != backCommand2 && dlCommand != backAltCommand)
        {
            if(dlCommand == startCommand || dlCommand == exitCommand)
            {
                if(dlCommand == startCommand)
                {
                    // The splash flag makes paintBody show only the start message until the start
                    // thread runs.
                    splashShown = true;
                    removeCommand2(startCommand);
                    // An empty command takes the place of start, so the command bar does not go
                    // empty while starting.
                    addCommand2(new MenuCommand("", 8, 1));
                    requestRelayout();
                    prepareStart();

                    Thread thread = new LoadThread(this);

                    // The thread is started while holding the class lock; run ends by taking the
                    // same lock, so it cannot finish before this block has been left.
                    synchronized(BrowserPage.class)
                    {
                        thread.start();
                    }

                    // Start returns early and is not forwarded to WindowManager.
                    return;
                }

                if(dlCommand == exitCommand)
                {
                    AppUtil.showAlert("Exit", "Confirm Exit SOO browser? En by SampleUser", 3, true);
                }
            }
        }
        else if(state2 != 1 && state2 != 2)
        {
            // State 5 puts the back label back to "Back", which attachCommands had changed to
            // "Retreat".
            if(state2 == 5)
            {
                if(AppUtil.windowManager.pendingBack)
                {
                    AppUtil.windowManager.pendingBack = false;
                }

                backCommand2.label = "Back";
                ScreenNavigator.setCurrent(stateListener);
            }
            else if(state2 == 4)
            {
                ShareSender.setCancelled(true);
                ShareSender.signal();

                return;
            }
        }
        else
        {
            ScreenNavigator.setCurrent(stateListener);
            destroy();
        }

        // A reload clears the fallback flags of the view before reloading, so a page that was
        // cleared to save memory is fetched again.
        if(dlCommand == refreshCommand && currentPage instanceof Context)
        {
            Context htmlPage;

            (htmlPage = (Context) currentPage).setCommandType((byte) 2);

            resetPageCache(htmlPage);
        }

        // Every command that does not return early is forwarded, including the ones handled above.
        AppUtil.windowManager.commandAction(dlCommand, source);
    }

    /**
     * Sets the current page.
     *
     * @param page The new current page
     */
    public final void setCurrentPage(Component page)
    {
        currentPage = page;
    }

    /**
     * Paints the progress bar and cancel button.
     * While loading in fullscreen, the button is hidden.
     *
     * @param g Graphics context to paint on
     */
    protected final void paintBarItems(Graphics g)
    {
        // In fullscreen the base overlay is skipped while loading, so the header and footer stay
        // hidden until loading ends.
        if(!AppUtil.fullScreen || !AppUtil.loading)
        {
            super.paintBarItems(g);
        }

        if(overlay != null && overlay.isActive())
        {
            // An active overlay forces the main item visible, even in fullscreen, so the progress
            // area has room; it stays unfocused so keys still reach the page.
            if(!mainItem.isVisible())
            {
                mainItem.setVisible(true);
                mainItem.setLayoutValid(false);
                laidOut = false;
                requestRelayout();
                requestRepaint2();
            }

            Container container;

            if((container = AppUtil.windowManager.layout).getItemCount() > 0)
            {
                Item item;
                // The focused indicator item is switched on only once; its flag keeps later paints
                // from refreshing the page again.
                if((item = container.getItem(AppUtil.windowManager.getCurrentIndex())) != null && item instanceof AnimatedImageItem && !((AnimatedImageItem) item).hasIndicator)
                {
                    ((AnimatedImageItem) item).hasIndicator = true;
                    ((AnimatedImageItem) item).refreshPage();
                }
            }

            ProgressBar display;

            // With no progress display there is nothing to paint, so the rest of the overlay is
            // skipped.
            if((display = overlay.getDisplay()) == null)
            {
                return;
            }

            display.applyStyle(AppUtil.styles[226 + AppUtil.theme]);
            cancelButton.applyStyle(AppUtil.styles[228 + AppUtil.theme]);

            ScaledGraphics canvasGraphics = new ScaledGraphics(g);
            int padding = getDisplayWidth();
            int h1 = getDisplayHeight();

            if(!cancelButton.isLaidOut())
            {
                Item buttonItem = cancelButton;
                int buttonHeight = h1;
                int buttonMaxWidth = padding;
                int buttonWidth = padding;
                TextItem button = (TextItem) buttonItem;
                buttonItem.layout(buttonWidth, buttonMaxWidth, buttonHeight);
            }

            // The bar width leaves room for the cancel button's padding on both sides plus two
            // pixels on each edge; for example a 240 pixel screen with padding 40 gives 240 - 80 -
            // 4 = 156.
            int progressWidth = padding - (((TextItem) cancelButton).padding << 1) - 2 - 2;

            // The bar is laid out again only when it is not valid or the computed width differs
            // from its stored width, so a screen resize forces a new layout on the next paint.
            if(!display.isLayoutValid() || progressWidth != display.width)
            {
                int barHeight = h1;
                int barMaxWidth = progressWidth;
                int barWidth = progressWidth;
                ProgressBar bar = display;
                display.setBounds(barWidth, barMaxWidth, barHeight);
            }

            // The bar is painted flush with the bottom of the screen, starting two pixels to the
            // right of the button padding.
            display.paint(((TextItem) cancelButton).padding + 2, getDisplayHeight() - display.height, ((TextItem) cancelButton).padding + 2, ((TextItem) cancelButton).padding + progressWidth, canvasGraphics);

            // The cancel button is painted only while AppUtil.loading is off.
            if(!AppUtil.loading)
            {
                int buttonX = getDisplayWidth() - ((TextItem) cancelButton).padding;
                cancelButton.setHeight(display.height);
                cancelButton.paint(buttonX, getDisplayHeight() - 26, buttonX, padding, canvasGraphics);
            }

            // Clears the shared ScreenView lock after each overlay paint.
            BaseScreen.overlayPending = false;
        }
        else if(AppUtil.fullScreen && mainItem.isVisible() && !mainItem.open)
        {
            mainItem.setVisible(false);
            mainItem.setLayoutValid(false);
            laidOut = false;
            requestRelayout();
            requestRepaint2();
        }
    }

    /**
     * Handles key press. Tracks overlay key state.
     */
    public final int onKeyPressed(int ke)
    {
        // While the overlay is active, digit keys update the pressed and released masks; a key
        // that cannot be parsed counts as 0 and leaves both masks unchanged.
        if(overlay != null && overlay.isActive())
        {
            int n = 0;
            try
            {
                n = getGameAction(ke);
            }
            catch(Exception ex)
            {
            }

            if(n != 0)
            {
                // Key digit n maps to bit n, so for example key 3 sets mask bit 8.
                int n3 = 1 << n;
                pressedKeys |= n3;
                releasedKeys &= ~n3;
            }

            // The alternate soft key is consumed with 6 on press; the cancel itself happens on
            // release.
            if(isSoftKeyAlt(ke, n))
            {
                return 6;
            }
        }

        return super.onKeyPressed(ke);
    }

    /**
     * Handles key release. Cancels the overlay on the soft key.
     */
    public int onKeyReleased(int i)
    {
        if(overlay != null && overlay.isActive())
        {
            int n = 0;
            try
            {
                n = getGameAction(i);
            }
            catch(Exception e)
            {
            }

            if(n != 0)
            {
                int n3 = 1 << n;
                releasedKeys |= n3;
                pressedKeys &= ~n3;
            }

            // During loading the soft key goes to the special key handler and does not cancel.
            if(isSoftKeyAlt(i, n))
            {
                if(AppUtil.loading)
                {
                    handleSpecialKey(i);
                    return 0;
                }

                if(!hasDialog())
                {
                    overlay.cancel();

                    String title = null;
                    String url = null;

                    Component page;

                    if((page = currentPage) instanceof Context)
                    {
                        Context htmlPage = (Context) page;
                        title = htmlPage.title;
                        url = htmlPage.pageUrl;
                    }

                    // Nothing loaded yet: close instead of staying on an empty page
                    if((url == null || title == null) && closeCurrentPageCommand != null)
                    {
                        commandAction(closeCurrentPageCommand, this);
                    }

                    return 6;
                }
            }
        }

        return super.onKeyReleased(i);
    }

    /**
     * Returns whether the current page sits in a StreamView.
     */
    public final boolean isStreamPage()
    {
        // Assumes currentPage is not null; a null page throws here.
        if(currentPage.parent != null && currentPage.parent instanceof Context)
        {
            return true;
        }

        return false;
    }

    /**
     * Redraws the screen.
     */
    public final void refreshLayout2()
    {
        requestRepaint2();
    }

    public final void refresh()
    {
        requestRepaint2();
    }

    /**
     * Handles a pointer event. If the overlay is active and the point is on the cancel button, cancel it.
     */
    public int handlePointerUp(int i1, int i2)
    {
        TransferTask activeOverlay;

        // A tap cancels only below the main item's top edge and within the cancel button padding
        // from the right edge, and never in fullscreen or while a dialog is open.
        if((activeOverlay = overlay) != null && activeOverlay.isActive() && mainItem != null && cancelButton != null && !hasDialog() && !AppUtil.fullScreen && i2 > mainItem.y && i1 > width - ((TextItem) cancelButton).padding)
        {
            activeOverlay.cancel();
            // Both pointer handlers set the same dirty flags after a cancel; they must stay in
            // step.
            dirtyFlags |= 0x143;
        }

        return super.handlePointerUp(i1, i2);
    }

    /**
     * Handles a pointer event. Same check as handlePointerUp, but consumes the event.
     */
    public int handlePointerEvent(int i, int j)
    {
        TransferTask activeOverlay;

        if((activeOverlay = overlay) != null && activeOverlay.isActive() && mainItem != null && cancelButton != null && !hasDialog() && !AppUtil.fullScreen && j > mainItem.y && i > width - ((TextItem) cancelButton).padding)
        {
            activeOverlay.cancel();
            dirtyFlags |= 0x143;

            // Returns 1 so the tap that cancelled the overlay is not passed on.
            return 1;
        }

        return super.handlePointerEvent(i, j);
    }

    /**
     * Returns the overlay.
     *
     * @return The overlay, or null if not set
     */
    public final TransferTask getOverlay()
    {
        return overlay;
    }

    /**
     * Sets the overlay.
     *
     * @param value The overlay
     */
    public final void onPanelChanged(TransferTask value)
    {
        overlay = value;
    }

    /**
     * Redraws the screen if the overlay has a progress display.
     */
    public final void dismissIfOpen()
    {
        if(overlay == null)
        {
            return;
        }

        if(overlay.getDisplay() == null)
        {
            return;
        }

        requestRepaint2();
    }

    /**
     * Redraws the screen.
     */
    public final void dismissDialog()
    {
        requestRepaint2();
    }

    /**
     * Starts the reload timer.
     */
    public final void startIdleTimer()
    {
        // Only one timer runs at a time, and none is started while a wait screen is current.
        if(idleTimer == null && !(ScreenNavigator.getCurrent() instanceof ProgressScreen))
        {
            reloadPending = true;
            idleTimer = new Timer();
            idleTicks = 0;
            // Ticks every 50 ms; each tick passes 50, so a timer that runs its course stops after
            // 40 ticks, which is 2000.
            idleTimer.schedule(new MoveTask(this, 50), 0L, 50L);
        }
    }

    /**
     * Called when the page is shown.
     */
    public final void onShow()
    {
        super.onShow();

        if(isShown())
        {
            reloadPending = true;
            sizeChanged(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
    }

    /**
     * Returns whether the page is currently visible.
     *
     * @return true if visible, false otherwise
     */
    public boolean isShown()
    {
        WindowManager appUtil;

        if((appUtil = AppUtil.windowManager) != null && appUtil.isShown() && appUtil.activeScreen == this)
        {
            return true;
        }

        return super.isShown();
    }

    /**
     * Timer tick; stops the timer after 2000 and asks to reload the page when pending.
     *
     * @param deltaStep Step amount
     */
    public final void onValueChanged(int deltaStep)
    {
        // Ticks add up until 2000, after which the timer stops.
        idleTicks += deltaStep;

        if(idleTicks >= 2000)
        {
            stopIdleTimer();
        }

        // reloadPending is set whenever the timer starts, so the first tick already stops the
        // timer and asks about the reload.
        if(reloadPending)
        {
            stopIdleTimer();
            BrowserPage tabManager = this;

            // Loading state is cleared before the reload prompt, so no load is still running when
            // the page is pushed.
            if(AppUtil.loading)
            {
                AppUtil.windowManager.clearState();
            }

            ShortcutKeyHandler.getInstance();
            ShortcutKeyHandler.reset();

            // The current page is pushed so the alert's answer can act on it.
            AppUtil.confirmStack.push(tabManager.currentPage);

            AppUtil.showAlert("Reload page", "Whether to override the page?", 9, true);
        }
    }

    /**
     * Stops the reload timer.
     */
    private void stopIdleTimer()
    {
        if(idleTimer != null)
        {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * Clears the fallback state of the page view and reloads the page.
     *
     * @param htmlPage HTML page
     */
    public static void resetPageCache(Context htmlPage)
    {
        if(htmlPage.view instanceof DocumentView)
        {
            ((DocumentView) htmlPage.view).unbuffered = false;
            ((DocumentView) htmlPage.view).unbufferedToggle = true;
        }

        htmlPage.refresh();
    }

    /**
     * Returns the focused item.
     *
     * @return Focused item or null
     */
    public final Item getFocusedItem()
    {
        if(currentPage instanceof Context)
        {
            return ((Context) currentPage).getFocusedItem();
        }

        return null;
    }

    /**
     * Unloads the current page, releasing its cache id and loader.
     */
    public final void unloadPage()
    {
        if(currentPage != null)
        {
            // The order is clear, stop loading, release images, then close; the loader is released
            // under the page's load lock so no running load touches it.
            currentPage.clear();
            currentPage.resetLoader();
            currentPage.clearAnchors();
            currentPage.close();

            if(currentPage instanceof Context)
            {
                // The cache id is released before the loader, and currentPage is cleared only
                // after both.
                Context.releaseId(((Context) currentPage).getCacheKey());

                synchronized(currentPage.lock)
                {
                    ((Context) currentPage).resetLoader();
                }
            }

            currentPage = null;
        }
    }

    public final void destroy()
    {
        unloadPage();

        super.destroy();
    }

    /**
     * Paints the page content, or a notice if the page was cleared to save memory.
     *
     * @param g Graphics context to paint on
     */
    public final void paintMenu(Graphics g)
    {
        // A view that was cleared to save memory paints a notice with its title, or its location
        // when the title is null, instead of the content.
        if(currentPage != null && currentPage.view != null && currentPage.view instanceof DocumentView)
        {
            if(((DocumentView) currentPage.view).unbuffered)
            {
                ScaledGraphics g2 = new ScaledGraphics(g);
                String h = "To save memory, this page has been cleared. To visit again, press the refresh button.";
                String s = null;

                if((s = currentPage.title) == null)
                {
                    s = currentPage.currentUrl;
                }

                (new TextItem(null, s + h, AppUtil.styles[199])).paint(0, getDisplayHeight() / 2, 0, getDisplayWidth(), g2);
                (new TextItem(null, currentPage.pageUrl, AppUtil.styles[230])).paint(0, getDisplayHeight() / 2 - 25, 0, getDisplayWidth(), g2);

                return;
            }

            // The cast assumes a PageView always belongs to an HtmlPage; an empty page paints
            // nothing.
            if(((Context) currentPage).size() <= 0)
            {
                return;
            }

            super.paintMenu(g);
        }
        else
        {
            super.paintMenu(g);
        }
    }

    /**
     * Called when the page is hidden.
     */
    public final void onHide()
    {
        super.onHide();
    }

    /**
     * Runs on the start thread: shows the pending dialog if the page needs a relayout.
     */
    public void run()
    {
        try
        {
            // The short sleep gives the start command handler time to finish before the resize
            // check.
            Thread.sleep(50L);
        }
        catch(Exception e)
        {
        }
        if(needsResize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight()))
        {
            ScreenNavigator.setCurrent(pendingDialog);
        }

        // An empty lock block that waits for the start thread's creator to leave its lock.
        synchronized(BrowserPage.class)
        {
        }
    }

    /**
     * Called when size changes. Shows a wait dialog and rebuilds the page view if the page needs a relayout.
     *
     * @param width  New width
     * @param height New height
     */
    public void sizeChanged(int width, int height)
    {
        super.sizeChanged(width, height);

        ActionHost displayable;

        if((displayable = ScreenNavigator.getCurrent()) == null)
        {
            return;
        }

        // A relayout is skipped while a wait screen is current, so a second resize does not open a
        // second dialog.
        if(!(displayable instanceof ProgressScreen) && needsResize(width, height))
        {
            ShortcutKeyHandler.getInstance();
            ShortcutKeyHandler.reset();

            // needsResize is true only for an HtmlPage with a PageView, so these casts are safe
            // here.
            Context htmlPage = (Context) currentPage;
            pendingDialog = new ProgressScreen(AppUtil.styles[193]);
            pendingDialog.setPage(htmlPage);
            ProgressScreen.show(pendingDialog, displayable);
            DocumentView htmlPageView;
            (htmlPageView = (DocumentView) htmlPage.view).rebuildBuffer();
            // The rotation is stored as the cache limit, so needsResize sees no change until the
            // next rotation.
            htmlPageView.setCacheLimit(GameCanvas.getRotation());
        }
    }

    // Checks whether a size change requires a page relayout (orientation or rotation changed).
    private boolean needsResize(int i, int j)
    {
        DocumentView pageView;

        if(currentPage instanceof Context && (pageView = (DocumentView) ((Context) currentPage).view) != null)
        {
            Image img;
            // Relayout is needed when the buffer's orientation does not match the new size, such
            // as a wide buffer on a taller screen.
            if((img = pageView.getBufferImage()) != null && (img.getWidth() > img.getHeight() && i < j || img.getWidth() < img.getHeight() && i > j))
            {
                return true;
            }

            if(pageView.getCacheLimit() != GameCanvas.getRotation())
            {
                return true;
            }
        }

        return false;
    }

    public final void setHeaderVisible(boolean flag)
    {
        // Only states 0 and 5 may show the header; other states always hide it.
        if(state2 == 0 || state2 == 5)
        {
            super.setHeaderVisible(flag);
            return;
        }

        super.setHeaderVisible(false);
    }

    public final void setFooterVisible(boolean flag)
    {
        // Same rule as the header: only states 0 and 5 may show the footer.
        if(state2 == 0 || state2 == 5)
        {
            super.setFooterVisible(flag);
            return;
        }

        super.setFooterVisible(false);
    }

    public final void onPopupShown(int x, int y)
    {
        Item menuParent;

        if((menuParent = menu.parent) instanceof Context)
        {
            Context page;

            Item parent = (page = (Context) menuParent).parent;

            boolean flag = true;
            boolean flag2 = true;

            // Open is disabled while the loading overlay is active; select and open are both
            // disabled when zoomed in.
            if(((BrowserPage) page.getScreen()).overlay != null && ((BrowserPage) page.getScreen()).overlay.isActive())
            {
                flag2 = false;
            }

            if(page.view instanceof DocumentView && ((DocumentView) page.view).getZoomLevel() > 1)
            {
                flag = false;
                flag2 = false;
            }

            // A TextItem parent offers home; any other parent offers a new window.
            if(parent instanceof TextItem)
            {
                MenuCommand command;
                (command = newWindowMenuCommand).enabled = true;
                addPopupCommand(command);
            }
            else
            {
                MenuCommand command2;
                (command2 = BrowserPage.newWindowCommand).enabled = true;
                addPopupCommand(command2);
            }

            MenuCommand command3 = okCommand;
            command3.enabled = flag;
            addPopupCommand(command3);

            MenuCommand command4;
            (command4 = BrowserPage.bookmarkMenuCommand).enabled = true;
            addPopupCommand(command4);

            MenuCommand command5 = openCommand;
            command5.enabled = flag2;
            addPopupCommand(command5);

            MenuCommand command6;
            (command6 = copyCommand).enabled = true;
            addPopupCommand(command6);

            MenuCommand command7;
            (command7 = pageInfoCommand).enabled = true;
            addPopupCommand(command7);

            if(AppUtil.fullScreen)
            {
                MenuCommand command8;
                (command8 = cancelFullScreenCommand).enabled = true;
                addPopupCommand(command8);
            }
        }
    }

    /**
     * Checks whether the click is on the page content area.
     *
     * @param x Pointer X coordinate
     * @param y Pointer Y coordinate
     * @return true if clicked on page content, false if on menu/address bar
     */
    public final boolean handlePress(int x, int y)
    {
        if(dialogMenu != null && dialogMenu.containsLocal(x - dialogMenu.x, y - dialogMenu.y))
        {
            return false;
        }

        // Any open dialog is closed before the main item, dialog and menu checks, unless the tap
        // was on the dialog menu.
        closeDialog();

        if(mainItem.containsLocal(x - mainItem.x, y - mainItem.y))
        {
            return false;
        }

        if(hasDialog())
        {
            return false;
        }

        if(menu.containsLocal(x - menu.x, y - menu.y))
        {
            if(menu.parent instanceof Context)
            {
                if(isUpperFocused())
                {
                    if(AppUtil.loading)
                    {
                        return false;
                    }

                    if(optionsMenu.containsLocal(x - optionsMenu.x, y - optionsMenu.y))
                    {
                        // A tap in the left fifth near the bottom toolbar counts as a menu tap,
                        // not a content tap.
                        if(x < getDisplayWidth() / 5 && y > getDisplayHeight() - 80 - softKeyHeight)
                        {
                            return false;
                        }
                    }
                }

                // Blocked pages and cursor mode never treat a tap as content.
                if(Context.searchMode || DocumentView.cursorMode)
                {
                    return false;
                }
            }
            else
            {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Start command of the first-run screen (see onEnter); it starts the application.
     */
    static MenuCommand startCommand = new MenuCommand("Start", 4, 1);

    /**
     * Builds the page's menu: the shared main-menu commands are created when needed.
     * MenuScreen adds its search engine list.
     */
    public void buildMenu()
    {
        createCommands();
    }

    /**
     * Paints the start message at once, before the start thread takes the processor.
     */
    private void prepareStart()
    {
        requestRepaint2();
        BaseCanvas.requestRepaint();
        BaseCanvas.flushRepaints();
    }

    /**
     * Sets the address of the shown page.
     *
     * @param url The address
     */
    public final void setUrl(String url)
    {
        if(currentPage != null)
        {
            currentPage.pageUrl = url;
        }
    }

    /**
     * Shows or hides the command bar of the page.
     *
     * @param visible Whether the command bar is shown
     */
    public final void setVisible(boolean visible)
    {
        mainItem.setVisible(visible);
        laidOut = false;
        requestRelayout();
    }

    /**
     * Whether the shown page is a document whose view can scroll by pages (keys 4 and 6).
     */
    public final boolean hasSubmenu()
    {
        return currentPage instanceof Context && currentPage.view instanceof DocumentView;
    }
}
