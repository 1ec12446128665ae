/**
 * 动画主循环线程。
 *
 * <p>约每 50ms 更新当前画面及已注册的 Tickable，并在需要时重绘。
 * 画面未显示或长时间无操作时降低频率至每 300ms 一次。</p>
 */
public final class AnimationLoop extends Thread implements PropertyListener {

    /**
     * Shared by run and all the static methods. It holds both Tickables and DelayedActions, and
     * every scan of its elements array stops at the first null slot.
     */
    static ObjectList handlers;

    public AnimationLoop() {
        // The constructor only registers with EventBus; run begins only after a caller calls
        // start().
        EventBus.addListener(this);
    }

    /**
     * 主循环。每 50ms 唤醒一次更新所有动画。
     */
    public final void run() {
        long sleepTime = 50;
        Bounds reusableBounds = new Bounds();

        // Every Throwable, OutOfMemoryError included, is caught at the end of a pass, so a failure
        // skips the rest of that pass and the loop goes on.
        while (true) {
            try {
                // 获取当前屏幕，若无则休眠
                BaseScreen current = AppUtil.currentScreen;
                if (current == null || !current.isShown()) {
                    sleepTime = 300;
                    Thread.sleep(sleepTime);
                    continue;
                }

                // 长时间无操作时降低频率
                long now = System.currentTimeMillis();
                // After three idle minutes (180000 ms), the first pass only switches sleepTime to
                // 300; later passes sleep 300 ms and update nothing.
                if (now - current.lastTouchTime >= 180000) {
                    if (sleepTime != 300) {
                        sleepTime = 300;
                        continue;
                    }
                    Thread.sleep(sleepTime);
                    now = System.currentTimeMillis();
                    continue;
                }

                // 更新动画
                long startTime = now;
                // Order: the screen, then the options menu when it is open, then the handlers, all
                // growing one Bounds.
                current.update(now, reusableBounds);
                if (current.optionsVisible) {
                    BaseScreen.optionsMenu.update(now, reusableBounds);
                }
                if (handlers != null) {
                    Object[] array = handlers.elements;
                    for (int i = 0; i < array.length; i++) {
                        Tickable h = (Tickable) array[i];
                        if (h == null) {
                            break;
                        }
                        h.update(System.currentTimeMillis(), reusableBounds);
                    }
                }
                if (reusableBounds.dirty) {
                    current.requestRepaint2();
                    // Reset to an empty box so the next frame's union starts fresh.
                    reusableBounds.minX = Integer.MAX_VALUE;
                    reusableBounds.minY = Integer.MAX_VALUE;
                    reusableBounds.maxX = Integer.MIN_VALUE;
                    reusableBounds.maxY = Integer.MIN_VALUE;
                    reusableBounds.dirty = false;
                    BaseScreen.flushRepaints();
                }
                long elapsed = System.currentTimeMillis() - startTime;
                // 计算下次更新间隔
                if (elapsed < 50 && elapsed >= 0) {
                    sleepTime = 50 - elapsed;
                } else {
                    sleepTime = Integer.MIN_VALUE;
                }
                if (sleepTime == Integer.MIN_VALUE) {
                    Thread.sleep(10);
                } else {
                    Thread.sleep(sleepTime);
                }

                now = System.currentTimeMillis();

            } catch (OutOfMemoryError o) {
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * 注册 Tickable，每帧调用其 update。
     *
     * @param tickable 要注册的 Tickable 实例
     */
    public static void addListener(Tickable tickable) {
        if (handlers == null) {
            handlers = new ObjectList();
        }

        // Duplicates are ignored, so a Tickable is updated once per frame.
        if (!handlers.contains(tickable)) {
            handlers.add(tickable);
        }
    }

    public static void removeListener(Tickable tickable) {
        if (handlers == null) {
            return;
        }
        handlers.removeElement(tickable);
    }

    /**
     * Handler for animations.
     * 将名称匹配的 Tween 应用到目标，并为有延迟或时长的 Tween 注册 DelayedAction。
     */
    public final void setProperty(String item, Object target) {
        // Only ItemHost targets are handled; each Tween of the host's current item whose name
        // equals item is started, and other targets are ignored.
        if (target instanceof ItemHost) {
            ItemHost host = (ItemHost) target;
            AttributeSet parent = host.getCurrentItem();
            Tween[] animations = parent != null ? parent.getChildren() : null;


            if (animations != null) {
                for (int i = 0; i < animations.length; i++) {
                    Tween tween = animations[i];
                    if (tween.name.equals(item)) {
                        // An undelayed tween takes effect now: a zero duration jumps to its end
                        // state, otherwise its start state is applied first.
                        if (tween.delay == 0) {
                            if (tween.duration == 0) {
                                tween.applyEnd(parent);
                            } else {
                                tween.applyStart(parent);
                            }
                        }
                        // A repeatCount of -2 renames the tween to the empty string, so it no
                        // longer matches the name that started it.
                        if (tween.repeatCount == -2) {
                            tween.name = "";
                        }
                        ItemHost item1 = host;
                        Tween tween1 = tween;
                        if (handlers == null) {
                            handlers = new ObjectList();
                        }
                        // Any DelayedAction already running for the same host and property is
                        // completed first, so only the new one drives that property.
                        Object[] array = handlers.elements;
                        for (int i1 = 0; i1 < array.length; i1++) {
                            Object h = array[i1];
                            if (h == null) {
                                break;
                            }
                            if (h instanceof DelayedAction) {
                                DelayedAction s = (DelayedAction) h;
                                if (s.target == item1 && s.config.property == tween1.property) {
                                    s.complete(true, 0L);
                                }
                            }
                        }
                        DelayedAction swi = new DelayedAction(tween1, item1);
                        // Instant tweens were already applied above, so only those with a delay or
                        // a duration are registered for per-frame updates.
                        if (tween1.delay != 0 || tween1.duration != 0) {
                            handlers.add(swi);
                        }
                    }


                }


            }

        }

    }

}
