/**
 * Runs one Tween against an ItemHost: it waits out the tween's delay, then on each tick asks the
 * tween for the next property value and pushes it to the host as an attribute overlay. The
 * constructor starts at once when there is no delay, update drives both the waiting and running
 * phases under the window manager lock, and complete either removes the action from
 * AnimationLoop.handlers and fires the tween's tag or rewinds it for another repeat. The action
 * also ends once the host shows a different attribute set than the one captured at construction.
 */
final class DelayedAction implements Tickable {
    final Tween config;
    /**
     * Last value pushed for the property; each new tween result is compared with it by identity,
     * so an equal but distinct object still counts as a change.
     */
    private Object value;
    ItemHost target;
    /**
     * Overlay holding only the animated property, passed to setItemSelected.
     */
    private AttributeSet state;
    /**
     * Start of the current phase (construction, end of the delay, or last repeat); elapsed time is
     * measured from here, not from the previous tick.
     */
    private long lastTime;
    /**
     * Attribute set the host showed at creation; once the host shows another one, the action
     * stops.
     */
    private final AttributeSet initialState;
    /**
     * True once the delay has passed and the tween is running, not when it has finished.
     */
    private boolean done;
    /**
     * Remaining repeats: -1 repeats forever, while 0 and -2 stop at the next finish.
     */
    private int retries;

    public DelayedAction(Tween config, ItemHost target) {
        this.config = config;
        this.lastTime = System.currentTimeMillis();
        this.target = target;
        this.initialState = target.getCurrentItem();
        this.value = this.initialState.getObject(config.property);
        this.state = new AttributeSet((byte)0);
        // With no delay the tween starts right away; a zero duration also jumps straight to the
        // end value and fires any tag here.
        this.done = config.delay == 0L;
        this.retries = config.getRepeatCount();
        if(this.done) {
            if(config.duration != 0L) {
                this.state.put(config.property, config.getStartValue());
            } else {
                this.state.put(config.property, config.getEndValue());
                if(config.tag != null) {
                    EventBus.dispatch(config.tag, target, config);
                }
            }

            target.setItemSelected(this.state, false);
        } else {
            // While waiting, the overlay carries the current value and is not pushed to the host
            // until the delay ends.
            this.state.put(config.property, this.value);
        }
    }

    public final void update(long now, Bounds bounds) {
        synchronized(AppUtil.windowManager.getLock()) {
            this.target.setCallback(bounds);
            if(this.done) {
                long elapsed = now - this.lastTime;
                Object result = this.config.computeValue(this.state, this.value, elapsed);
                int changed = 0;
                // Tweens with certain names mark bits in the screen dirty flags when they produce
                // a value or finish; a pending main item during a tab switch sets every bit
                // through -1.
                if(result == Tween.SENTINEL || result != null) {
                    if(this.config.name.equals("switchtab")) {
                        BaseScreen.dirtyFlags |= 0x103;
                        BaseScreen.dirtyFlags |= 8;
                        if(this.target instanceof Item) {
                            BaseScreen screen = ((Item)this.target).getScreen();
                            if(screen instanceof BrowserPage2) {
                                BoundsInfo mainItem = ((BrowserPage2)screen).mainItem;
                                if(mainItem != null && mainItem.pending) {
                                    BaseScreen.dirtyFlags = -1;
                                }
                            }
                        }
                    }

                    if(this.config.name.startsWith("openstar") || this.config.name.startsWith("closestar")) {
                        BaseScreen.dirtyFlags |= 0x143;
                        BaseScreen.dirtyFlags |= 8;
                    }

                    if(this.config.name.startsWith("staropen") || this.config.name.startsWith("starclose")) {
                        BaseScreen.dirtyFlags |= 0x40;
                    }
                }

                // SENTINEL marks the end of a run: complete runs first and may rewind for a
                // repeat, then the end value is written into both the captured and the overlay
                // attribute sets.
                if(result == Tween.SENTINEL) {
                    this.complete(false, now);
                    this.config.applyEnd(this.initialState);
                    this.config.applyEnd(this.state);
                    changed = 1;
                    // On a maximized window the start page's list is rebuilt around the url or
                    // search field, then the browser is flagged active and repainted.
                    if(AppUtil.maximized) {
                        BrowserPage2 browser = AppUtil.startScreen;
                        int count = browser.mainList.getItemCount();
                        Item first = count > 0 ? browser.mainList.getItem(0) : null;
                        // Put the input field matching the search mode back into the list if it is not shown
                        if(count <= 0 || (first != browser.urlField || browser.searchMode != 0)
                                && (first != browser.searchField || browser.searchMode != 1)) {
                            if(browser.mainList != null) {
                                browser.mainList.clear();
                                browser.detachCommands();
                                if(browser.searchMode == 0) {
                                    browser.mainList.add((Item)browser.urlField);
                                    // The start page never shows this list (its upper bar), so the
                                    // field is shown here: its multitap timeout and caret run only
                                    // while it is shown.
                                    browser.urlField.onShow();
                                    browser.mainList.setSelectedIndex(0);
                                    browser.urlField.setValue(AppUtil.getUrlValue());
                                    browser.urlField.refreshView();
                                } else {
                                    browser.mainList.add((Item)browser.searchField);
                                    browser.mainList.setSelectedIndex(0);
                                    browser.searchField.setValue(AppUtil.getSearchValue());
                                    browser.searchField.refreshView();
                                }

                                BrowserPage2.dirtyFlags |= 0x103;
                            }

                            AppUtil.browserActive = true;
                            AppUtil.reloadNeeded = false;
                            BrowserPage2.dirtyFlags |= 0x40;
                            BrowserPage2.requestRepaint();
                        }
                    }

                    if(AppUtil.closeAllRequested) {
                        AppUtil.browserPage.enterSubPage();
                    }

                    // A pending state defers to a later refresh; otherwise a three-item options
                    // menu is restored.
                    if(AppUtil.pending) {
                        AppUtil.pendingRefresh = true;
                    } else if(!AppUtil.pending && BaseScreen.optionsMenu.getItemCount() == 3) {
                        BaseScreen.restoreMenu();
                    }
                }else if(result != null) {
                    if(result != this.value) {
                        this.state.put(this.config.property, result);
                        this.value = result;
                        changed = 1;
                    }
                } else {
                    // A null result drops the property from the overlay, and that removal is
                    // pushed as a change.
                    this.state.remove(this.config.property);
                    changed = 1;
                }

                // Updates reach the host only while it still shows the captured attribute set;
                // otherwise the action completes as finished and stops.
                if(this.target.getCurrentItem() == this.initialState) {
                    if(changed != 0) {
                        this.target.setItemSelected(this.state, false);
                        this.target.setCallback(bounds);
                    }
                } else {
                    this.complete(true, now);
                }
            }else if(now - this.lastTime >= this.config.delay) {
                this.done = true;
                this.lastTime = now;
                if(this.config.duration != 0L) {
                    this.config.applyStart(this.state);
                } else {
                    this.config.applyEnd(this.state);
                }

                if(this.target.getCurrentItem() == this.initialState) {
                    this.target.setItemSelected(this.state, false);
                    this.target.setCallback(bounds);
                }

                if(this.config.duration == 0L) {
                    this.complete(false, now);
                }
            }
        }
    }

    protected final void complete(boolean finished, long now) {
        // A repeat count of 2 runs the tween three times: the first two finishes decrement it to
        // 1, then 0, and the third finish removes the action.
        if(finished || this.retries == 0 || this.retries == -2) {
            AnimationLoop.handlers.removeElement(((Tickable)this));
            if(this.config.tag != null) {
                if(this.target instanceof Item) {
                    String tag = this.config.tag;
                    ((Item)this.target).getScreen().applyTag(tag, this.config);
                }else if(this.target instanceof BaseScreen) {
                    String tag = this.config.tag;
                    ((BaseScreen)this.target).applyTag(tag, this.config);
                } else {
                    EventBus.dispatch(this.config.tag, this.target, this.config);
                }
            }
        }
        else {
            // A count of -1 repeats forever
            if(this.retries != -1) {
                --this.retries;
            }

            // Repeats wait out the delay again when there is one; otherwise they keep running from
            // now.
            if(this.config.delay != 0L) {
                this.done = false;
            }

            this.lastTime = now;
        }
    }
}
