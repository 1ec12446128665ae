import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public abstract class Item implements ItemHost, Tickable {
   /**
    * Lets onShow dispatch "show-first" only the first time the item is shown.
    */
   private boolean shownOnce;
   /**
    * One static list that refreshCommands clears and refills for whichever item calls it, so its
    * contents hold only until the next refreshCommands call by any item.
    */
   private static final ObjectList sharedCommands = new ObjectList();
   /**
    * Bit field read throughout: low bits 3 mean centered and 2 alone means end-aligned; in the
    * 0x30 bits, 0x30 is vertical centre, 0x20 bottom and 0x10 top; 0x800 sets expand, 0x100 stacks
    * the label above the content and 0x1000 is reported by isFlagged.
    */
   protected int styleFlags;
   protected ActionListener handler;
   /**
    * Command run when a fire press is released; a child without one falls back to its parent's in
    * handleCommand.
    */
   protected MenuCommand defaultCommand;
   protected int extraFlags;
   /**
    * Size limits taken from the style; layout resolves each against the available width, the
    * heights included.
    */
   protected SizeSpec minWidth;
   protected SizeSpec minHeight;
   private SizeSpec maxWidth;
   private SizeSpec maxHeight;
   /**
    * True only after layout has finished; computeWidth, computeHeight and paint lay the item out
    * again whenever it is false.
    */
   protected boolean layoutValid;
   /**
    * Copied from the applied style's element unless clearBackground has locked it.
    */
   public ItemPainter background;
   public LayoutBox2 border;
   public AttributeSet style;
   /**
    * Outer size after layout, including insets, icon and label; layout sets both to 0 for a hidden
    * item.
    */
   public int width;
   public int height;
   /** Read by RowLayoutManager for the bottom and centre alignment of an item in its row. */
   public int baseline;
   protected int marginLeft;
   protected int marginTop;
   protected int marginRight;
   protected int marginBottom;
   /**
    * borderRight is also added to the icon's width to form iconSpan, so it doubles as the gap
    * before the icon.
    */
   public int borderLeft;
   protected int borderRight;
   protected int paddingLeft;
   protected int paddingTop;
   protected int paddingRight;
   protected int paddingBottom;
   /**
    * Size of the content alone, as reported by layoutContent or the behavior, without insets or
    * label.
    */
   public int layoutWidth;
   public int layoutHeight;
   /**
    * Content height left after the vertical insets at the last layout, for subclasses to read.
    */
   protected int remainingHeight;
   /**
    * Size of the box that paintContent fills when wrapContent is off: the outer size minus
    * padding, and minus the label in its direction.
    */
   protected int innerWidth;
   protected int innerHeight;
   /**
    * 0 makes the item inert: handlePress and handleCommand ignore it and isInteractive reports
    * false; addCommand raises 0 to 1.
    */
   public int state;
   public BaseScreen screen;
   protected ItemActionListener listener;
   public int auxX;
   public int auxY;
   public int itemIndex = -1;
   public boolean active;
   /** Set while the item is the current (focused) item of its page (Context.setActiveItem). */
   public boolean selected;
   public byte actionType = -1;
   protected boolean styleApplied;
   public Item parent;
   protected ObjectList commands;
   /**
    * Derived from styleFlags by setFlags; layout and paint read these rather than the raw bits.
    */
   protected boolean centered;
   protected boolean expand;
   protected boolean alignEnd;
   public int x;
   public int y;
   /**
    * Offset from the item's origin to its content box: insets plus any label width or height; hit
    * tests, absolute coordinates and dirty regions start from it.
    */
   protected int contentOffsetX;
   protected int contentOffsetY;
   /**
    * -9999 means no focus position is recorded; setVisible moves focusY only for items whose
    * focusX differs from it.
    */
   protected int focusX = -9999;
   protected int focusY;
   protected int focusWidth;
   protected int focusHeight;
   public boolean focused;
   private String imageName;
   /**
    * Icon width plus borderRight; layout counts it in the horizontal insets and paint takes it off
    * the content's right edge.
    */
   private int iconSpan;
   private int iconHeight;
   private Image icon;
   /**
    * Style given to the label child; replaced by the object the applied style holds under key 3.
    */
   protected AttributeSet defaultStyle = AppUtil.styles[50];
   protected TextItem child;
   /**
    * True when the label sits left of the content in the same row, false when it is stacked above
    * it.
    */
   private boolean childSpansRow;
   /**
    * Style applied on focus, from style key 1; getEffectiveStyle looks for it up the parent chain.
    */
   public AttributeSet focusStyle;
   /**
    * Style saved by enterHighlight and restored by exitHighlight; press and release use their own
    * pair, so both states can nest.
    */
   private AttributeSet previousStyle;
   private AttributeSet highlightStyle;
   protected boolean pressed;
   private AttributeSet pressPreviousStyle;
   private AttributeSet pressStyle;
   /**
    * When true, background and border cover the whole padding box and the label is painted; when
    * false, the background covers only the content's own box.
    */
   protected boolean wrapContent;
   private boolean centerLabel = false;
   /**
    * Optional widget that, once set, lays out and draws in place of layoutContent and drawSelf and
    * sees pointer events first.
    */
   protected AnimatedWidget behavior;
   protected boolean focusing;
   protected boolean hidden;
   /**
    * Values saved by setVisible while the item is hidden, so showing it restores its state and can
    * reuse its height.
    */
   private int savedState;
   private int savedHeight;
   /**
    * True between onShow and onHide; decides whether a newly set label, background, border or
    * behavior is shown at once.
    */
   protected boolean attached;
   private ObjectHashMap properties;
   /**
    * 255 draws normally and 0 skips the item; any other value draws it through the blended pixel
    * buffer.
    */
   protected int alpha = 255;
   /**
    * Blended copy of the item for partial alpha; layout discards it so the next paint rebuilds it
    * at the new size.
    */
   protected int[] alphaBuffer;
   /**
    * Set around the renderPixels call so that any paint of this item during that call takes the
    * plain path instead of blending again.
    */
   private boolean blendingBusy;
   /**
    * Alpha the buffer was built for; a mismatch with alpha makes paint rebuild the buffer.
    */
   private int lastAlpha;
   /**
    * Paint-time shift, resolved against the item's own width or height; paint and the
    * absolute-coordinate getters both apply it.
    */
   private SizeSpec offsetX;
   private SizeSpec offsetY;
   /**
    * Available size given to the last layout; computeWidth and computeHeight lay out again when a
    * caller passes a different one.
    */
   protected int viewWidth;
   protected int viewHeight;
   /**
    * Set by clearBackground; stops applyStyle from replacing or showing and hiding the background,
    * but not the border.
    */
   private boolean styleLocked;
   private boolean marked = false;
   /**
    * -1 differs from any theme value, so the first paint after creation or after applyStyle
    * dispatches a light event.
    */
   private int lastLightState = -1;
   private Command2 animation = null;
   /**
    * Context that stores the variables for notifyHost and localize.
    */
   protected Context host = null;
   protected String accessKey;
   private String description;
   private String hint;
   private String name;

   /**
    * Empty default; subclasses with modes override it.
    */
   public void setMode(byte mode) {
   }

   public void writeState(DataOutputStream stream) {
   }

   public final void setListener(ItemActionListener listener) {
      this.listener = listener;
   }

   protected Item() {
      this((String)null, 0, 0, (AttributeSet)null);
   }

   public Item(AttributeSet style) {
      this((String)null, 0, 0, style);
   }

   /**
    * The style is stored but not applied: styleApplied stays false, so applyStyle runs later on
    * first layout, onShow, focus or setFlags. The label is made before that, with the
    * field-initialised default label style.
    */
   protected Item(String text, int flags, int state, AttributeSet style) {
      this.style = style;
      this.styleFlags = flags;
      this.state = state;
      if(text != null && text.length() != 0) {
         this.setLabelText(text);
      }

      if(style == null) {
         this.styleFlags = flags;
         return;
      }

      this.style = style;
      this.styleApplied = false;
   }

   /**
    * One-way flag; no method here clears it.
    */
   public final void mark() {
      this.marked = true;
   }

   public final boolean isMarked() {
      return this.marked;
   }

   /**
    * Records lastAction 9 on Context before asking the parent to close, and returns the result of
    * requestClose; false when the parent is not a Context.
    */
   public final boolean closeParentContext() {
      Item parent;
      if((parent = this.parent) != null && parent instanceof Context) {
         Context.lastAction = 9;
         return ((Context)parent).requestClose();
      }

      return false;
   }

   public final void setLabelText(String text) {
      // The first call creates the label with the current label style and links it back; if the
      // item is already shown the label is shown at once so its show and hide calls stay paired.
      if(this.child == null) {
         this.child = new TextItem(null, text, this.defaultStyle);
         this.child.parent = this;
         if(this.attached) {
            this.child.onShow();
         }
      } else {
         // Unchanged text, both null or equal, returns early so no relayout or repaint is
         // triggered.
         if(text == null && this.child.getText() == null || text != null && text.equals(this.child.getText())) {
            return;
         }

         this.child.setText(text);
      }

      // Only an item that has been laid out needs to be marked for relayout and repainted.
      if(this.layoutValid) {
         this.layoutValid = false;
         this.requestRepaint();
      }
   }

   public final String getLabelText() {
      if(this.child == null) {
         return null;
      }

      return this.child.getText();
   }

   public final Item getLabel() {
      return this.child;
   }

   public final int getFlags() {
      return this.styleFlags;
   }

   /**
    * Only a change does anything. Example: 0x803 gives centered true, alignEnd false, expand true;
    * 0x802 gives alignEnd true; 0x001 leaves both alignments false.
    */
   public final void setFlags(int flags) {
      if(flags != this.styleFlags) {
         this.styleFlags = flags;
         if((flags & 3) == 3) {
            this.centered = true;
            this.alignEnd = false;
         } else {
            this.centered = false;
            if((flags & 2) == 2) {
               this.alignEnd = true;
            } else {
               this.alignEnd = false;
            }
         }

         if((flags & 0x800) == 2048) {
            this.expand = true;
         } else {
            this.expand = false;
         }

         // When a layout exists it is dropped and the method returns before applying any pending
         // style.
         if(this.layoutValid) {
            this.layoutValid = false;
            this.requestRepaint();
            return;
         }

         // Applying the pending style runs setFlags on the style's own flags, so the requested
         // flags are written back afterwards.
         if(!this.styleApplied && this.style != null) {
            this.applyStyle(this.style);
            this.styleFlags = flags;
         }
      }
   }

   public final int getState() {
      return this.state;
   }

   public void setState(int state) {
      this.state = state;
   }

   public final AttributeSet getStyle() {
      return this.style;
   }

   // Drops the background for good; later styles no longer replace it.
   public final void clearBackground() {
      this.styleLocked = true;
      this.background = null;
   }

   /**
    * Full restyle: marks the style applied, resets the light state so the next paint dispatches
    * again, copies flags from style.lineHeight except for the fallback styles[48], swaps
    * background and border, picks label, focus, press and highlight styles, builds or keeps the
    * behavior, applies the remaining attributes and drops the layout.
    */
   public void applyStyle(AttributeSet style) {
      this.styleApplied = true;
      this.style = style;
      this.lastLightState = -1;
      if(style != AppUtil.styles[48]) {
         this.setFlags(style.lineHeight);
      }

      if(this.attached) {
         // Only a shown item pairs onHide for the outgoing element with onShow for the incoming
         // one; an unshown item just takes the new references and shows them in onShow.
         if(this.background != style.element && !this.styleLocked) {
            if(this.background != null) {
               this.background.onHide();
            }

            if(style.element != null) {
               style.element.onShow();
            }
         }

         if(this.border != style.parent && !this.styleLocked) {
            if(this.border != null) {
               this.border.onHide();
            }

            if(style.parent != null) {
               style.parent.onShow();
            }
         }
      }

      if(!this.styleLocked) {
         this.background = style.element;
      }

      // The border is replaced even when the background is locked.
      this.border = style.parent;
      AttributeSet labelStyle;
      // A style without a label style keeps the current one, except that a missing one or a
      // focused item falls back to styles[50].
      if((labelStyle = (AttributeSet)style.getObject(3)) != null) {
         this.defaultStyle = labelStyle;
      } else if(this.defaultStyle == null || this.focused) {
         this.defaultStyle = AppUtil.styles[50];
      }

      if(this.child != null) {
         this.child.applyStyle(this.defaultStyle);
      }

      AttributeSet focusStyle;
      // Focus, press and highlight styles are replaced only when the new style carries one, so
      // values from earlier styles persist otherwise.
      if((focusStyle = (AttributeSet)style.getObject(1)) != null) {
         this.focusStyle = focusStyle;
      }

      AttributeSet pressStyle;
      if((pressStyle = (AttributeSet)style.getObject(292)) != null) {
         this.pressStyle = pressStyle;
      }

      AttributeSet highlightStyle;
      if((highlightStyle = (AttributeSet)style.getObject(701)) != null) {
         this.highlightStyle = highlightStyle;
      }

      AnimatedWidget widget;
      // A behavior is created only when the style names one and that widget accepts this item; a
      // style without key 39 keeps the existing behavior.
      if((widget = (AnimatedWidget)style.getObject(39)) != null && widget.acceptsItem(this)) {
         this.behavior = this.createBehavior(widget, style);
      }

      if(this.behavior != null) {
         this.behavior.applyAttributes(style);
      }

      this.applyAttributes(style, true);
      this.layoutValid = false;
   }

   /**
    * Builds a new widget of the prototype's class through its no-argument constructor when there
    * is no behavior or its class differs; the same class keeps the current instance. Any exception
    * in creation leaves the current behavior in place.
    */
   protected AnimatedWidget createBehavior(AnimatedWidget prototype, AttributeSet style) {
      if(this.behavior == null || this.behavior.getClass() != prototype.getClass()) {
         try {
            AnimatedWidget created;
            (created = (AnimatedWidget)prototype.getClass().newInstance()).owner = this;
            if(this.attached) {
               created.show();
            }

            return created;
         } catch (Exception e) {
            // keep the current behavior
         }
      }

      return this.behavior;
   }

   /**
    * initial is true from applyStyle and false from setItemSelected, which applies partial styles
    * such as animation steps. Only partial updates on an item already laid out take inset
    * overrides directly, because a full restyle recomputes insets in layout anyway.
    */
   public void applyAttributes(AttributeSet style, boolean initial) {
      if(!initial && this.layoutValid) {
         SizeSpec spec;
         // Key 32713 sets all four paddings at once; the per-side keys after it override single
         // sides, so this must run first.
         if((spec = (SizeSpec)style.getObject(32713)) != null) {
            int value = spec.resolve(this.viewWidth);
            this.paddingLeft = value;
            this.paddingRight = value;
            this.paddingTop = value;
            this.paddingBottom = value;
         }

         SizeSpec spec1;
         if((spec1 = (SizeSpec)style.getObject(-2)) != null) {
            this.paddingLeft = spec1.resolve(this.viewWidth);
         }

         SizeSpec spec2;
         if((spec2 = (SizeSpec)style.getObject(-3)) != null) {
            this.paddingRight = spec2.resolve(this.viewWidth);
         }

         SizeSpec spec3;
         if((spec3 = (SizeSpec)style.getObject(-4)) != null) {
            this.paddingTop = spec3.resolve(this.viewWidth);
         }

         SizeSpec spec4;
         if((spec4 = (SizeSpec)style.getObject(-5)) != null) {
            this.paddingBottom = spec4.resolve(this.viewWidth);
         }

         SizeSpec spec5;
         // Key -6 sets several insets to one value; the per-side keys after it override them one
         // by one.
         if((spec5 = (SizeSpec)style.getObject(-6)) != null) {
            int value = spec5.resolve(this.viewWidth);
            this.marginLeft = value;
            this.marginRight = value;
            this.marginTop = value;
            this.borderRight = value;
            this.borderLeft = value;
         }

         SizeSpec spec6;
         if((spec6 = (SizeSpec)style.getObject(-7)) != null) {
            this.marginLeft = spec6.resolve(this.viewWidth);
         }

         SizeSpec spec7;
         if((spec7 = (SizeSpec)style.getObject(-8)) != null) {
            this.marginRight = spec7.resolve(this.viewWidth);
         }

         SizeSpec spec8;
         if((spec8 = (SizeSpec)style.getObject(-9)) != null) {
            this.marginTop = spec8.resolve(this.viewWidth);
         }

         SizeSpec spec9;
         if((spec9 = (SizeSpec)style.getObject(-10)) != null) {
            this.marginBottom = spec9.resolve(this.viewWidth);
         }

         SizeSpec spec10;
         if((spec10 = (SizeSpec)style.getObject(-11)) != null) {
            this.borderRight = spec10.resolve(this.viewWidth);
         }

         SizeSpec spec11;
         if((spec11 = (SizeSpec)style.getObject(-12)) != null) {
            this.borderLeft = spec11.resolve(this.viewWidth);
         }
      }

      String imagePath;
      if((imagePath = style.getString(191)) != null) {
         // The image is loaded only when the path differs from the last one; icon width plus
         // borderRight becomes iconSpan.
         if(!imagePath.equals(this.imageName)) {
            try {
               this.icon = AppUtil.loadImage(imagePath, true);
               this.iconSpan = this.icon.getWidth() + this.borderRight;
               this.iconHeight = this.icon.getHeight();
            } catch (Exception e) {
               this.imageName = null;
               this.iconSpan = 0;
               this.iconHeight = 0;
               this.icon = null;
            }
         }

         // The path is recorded even after a failed load, so the same path is not tried again
         // until a different path is given.
         this.imageName = imagePath;
      } else if(initial) {
         this.iconSpan = 0;
         this.iconHeight = 0;
         this.icon = null;
         this.imageName = imagePath;
      }

      SizeSpec minWidth;
      if((minWidth = (SizeSpec)style.getObject(58)) != null) {
         this.minWidth = minWidth;
      }

      SizeSpec maxWidth;
      if((maxWidth = (SizeSpec)style.getObject(59)) != null) {
         this.maxWidth = maxWidth;
      }

      SizeSpec minHeight;
      if((minHeight = (SizeSpec)style.getObject(144)) != null) {
         this.minHeight = minHeight;
      }

      SizeSpec maxHeight;
      if((maxHeight = (SizeSpec)style.getObject(145)) != null) {
         this.maxHeight = maxHeight;
      }

      Boolean wrap;
      if((wrap = style.getBoolean(132)) != null) {
         this.wrapContent = wrap.booleanValue();
      }

      Boolean center;
      if((center = style.getBoolean(703)) != null) {
         this.centerLabel = center.booleanValue();
      }

      SizeSpec alphaSpec;
      if((alphaSpec = (SizeSpec)style.getObject(31)) != null) {
         // Resolved against 255, the opaque value.
         this.alpha = alphaSpec.resolve(255);
      } else if(!initial && this.alpha != 255 && this.alpha != 0) {
         this.lastAlpha = this.alpha + 1;
      }

      SizeSpec shiftX;
      if((shiftX = (SizeSpec)style.getObject(335)) != null) {
         this.offsetX = shiftX;
      }

      SizeSpec shiftY;
      if((shiftY = (SizeSpec)style.getObject(336)) != null) {
         this.offsetY = shiftY;
      }

      // Behavior, background and border refresh their own attributes only on partial updates;
      // after a full restyle they were just taken from the style.
      if(!initial) {
         if(this.behavior != null) {
            this.behavior.loadProperties(style, initial);
         }

         if(this.background != null) {
            this.background.setListener(style);
         }

         if(this.border != null) {
            this.border.onInit();
         }
      }
   }

   public final int computeWidth(int pass, int availWidth, int availHeight) {
      // Cached: with a valid layout and the same available size as last time, the stored width is
      // returned without laying out again, e.g. two calls with 240 by 320 run layout once.
      if(!this.layoutValid || this.viewWidth != availWidth || this.viewHeight != availHeight) {
         this.layout(pass, availWidth, availHeight);
      }

      return this.width;
   }

   public final int computeHeight(int pass, int availWidth, int availHeight) {
      // Same cache test as computeWidth, so either getter can trigger the one layout both rely on.
      if(!this.layoutValid || this.viewWidth != availWidth || this.viewHeight != availHeight) {
         this.layout(pass, availWidth, availHeight);
      }

      return this.height;
   }

   public void addCommand(MenuCommand command) {
      this.addCommandWithSource(command, (AttributeSet)null);
   }

   /**
    * A command already in the list is ignored. Adding one makes an inert item interactive; a
    * hidden item has its saved state raised instead, so setVisible restores it as interactive.
    */
   public void addCommandWithSource(MenuCommand command, AttributeSet source) {
      if(this.commands == null) {
         this.commands = new ObjectList();
      }

      if(!this.commands.contains(command)) {
         this.commands.add(command);
         if(this.hidden) {
            if(this.savedState == 0) {
               this.savedState = 1;
            }
         } else if(this.state == 0) {
            this.state = 1;
         }

         // A focused item pushes its new command list to the screen straight away.
         if(this.focused) {
            this.refreshCommands();
         }

         if(this.layoutValid) {
            this.requestRepaint();
         }
      }
   }

   public void removeCommand(MenuCommand command) {
      if(this.commands != null) {
         // Removing the default command also unsets it, so handleCommand stops running it.
         if(command == this.defaultCommand) {
            this.defaultCommand = null;
         }

         if(this.commands.removeElement(command)) {
            BaseScreen screen;
            // Only a focused item has its commands on the screen, so only then is the screen told
            // to drop one.
            if(this.focused && (screen = this.getScreen()) != null) {
               screen.removeCommand2(command);
            }

            if(this.layoutValid) {
               this.requestRepaint();
            }
         }
      }
   }

   protected final void requestRepaint() {
      // Hidden items and items whose screen is not the current one ask for no repaint.
      if(this.hidden) {
         return;
      }

      BaseScreen screen;
      if((screen = this.getScreen()) != null && screen == AppUtil.currentScreen) {
         screen.requestRepaint2();
      }
   }

   protected final int getSpacingLeft() {
      // Border insets take precedence; without a border the background's single inset is used on
      // every side, else 0. The other three getters follow the same order.
      if(this.border != null) {
         return this.border.left;
      }

      if(this.background != null) {
         return this.background.inset;
      }

      return 0;
   }

   protected final int getSpacingRight() {
      if(this.border != null) {
         return this.border.right;
      }

      if(this.background != null) {
         return this.background.inset;
      }

      return 0;
   }

   protected final int getSpacingTop() {
      if(this.border != null) {
         return this.border.top;
      }

      if(this.background != null) {
         return this.background.inset;
      }

      return 0;
   }

   protected final int getSpacingBottom() {
      if(this.border != null) {
         return this.border.bottom;
      }

      if(this.background != null) {
         return this.background.inset;
      }

      return 0;
   }

   /**
    * The item after this one in its parent container, or null.
    */
   public final Item nextSibling() {
      if(!(this.parent instanceof Container)) {
         return null;
      }

      Container container = (Container)this.parent;
      // indexOf returning -1 gives next 0, which the next > 0 test rejects, so an item not in the
      // container gets null.
      int next = container.indexOf(this) + 1;
      return next > 0 && next < container.getItemCount() ? container.getItem(next) : null;
   }

   public final void invalidateLayout() {
      // Acts only on a valid layout, so repeated calls cost nothing. Every ancestor is marked too,
      // because this item's size feeds theirs, and the screen is asked to relayout.
      if(this.layoutValid) {
         this.layoutValid = false;

         for(Item ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            ancestor.layoutValid = false;
         }

         BaseScreen screen;
         if((screen = this.getScreen()) != null) {
            screen.requestRelayout();
         }

         if(this.attached) {
            this.requestRepaint();
         }
      }
   }

   public final BaseScreen getScreen() {
      // Walks up to the nearest item with a screen set, starting with this one.
      for(Item item = this; item != null; item = item.parent) {
         if(item.screen != null) {
            return item.screen;
         }
      }

      return null;
   }

   public void setHandler(ActionListener handler) {
      this.handler = handler;
   }

   public final void setCommand(MenuCommand command, boolean add) {
      // A replaced default command stays on as an ordinary command; addCommand ignores it if
      // already listed.
      if(this.defaultCommand != null && command != this.defaultCommand) {
         this.addCommand(this.defaultCommand);
      }

      this.defaultCommand = command;
      if(command != null && add) {
         this.addCommand(command);
      }

      BaseScreen screen;
      // A focused item hands the new default to the screen, even when it is null.
      if(this.focused && (screen = this.getScreen()) != null) {
         screen.addAction(command);
      }
   }

   public void assignCommand(MenuCommand command) {
      if(this.defaultCommand != null && command != this.defaultCommand) {
         this.addCommand(this.defaultCommand);
      }

      this.defaultCommand = command;
      BaseScreen screen;
      // Like setCommand, but the command joins the list only when the item has a screen whose
      // isLowerFocused reports false.
      if(command != null && (screen = this.getScreen()) != null && !screen.isLowerFocused()) {
         this.addCommand(command);
      }

      BaseScreen focusScreen;
      if(this.focused && (focusScreen = this.getScreen()) != null) {
         focusScreen.addAction(command);
      }
   }

   public void refreshScreen() {
      BaseScreen screen = AppUtil.currentScreen;
      // A TextInput asks its own screen rather than the current one.
      if(this instanceof TextInput) {
         screen = null;
      }

      if(screen == null) {
         screen = this.getScreen();
      }

      if(screen != null) {
         screen.notifyNavigator(this);
      }
   }

   public void paint(int x, int y, int left, int right, ScaledGraphics g) {
      if(this.hidden) {
         return;
      }

      // Light events fire once per change of AppUtil.theme; state 0 sends "lighton".
      if(AppUtil.theme != this.lastLightState) {
         this.lastLightState = AppUtil.theme;
         if(AppUtil.theme == 0) {
            EventBus.dispatch("lighton", this, null);
         } else {
            EventBus.dispatch("lightoff", this, null);
         }
      }

      // Lazy layout: an item painted before anyone measured it lays itself out here.
      if(!this.layoutValid) {
         // viewWidth 0 means no layout has set the available size. Example: right-left is 200 and
         // the parent has layoutWidth 180, viewWidth 220, layoutHeight 50, viewHeight 300; width
         // stays 200 and height becomes min(50, 300) = 50, which ends the walk.
         if(this.viewWidth == 0) {
            // take the view size from the nearest ancestors, or the screen
            int width = right - left;
            int height = 0;
            Item ancestor;
            if((ancestor = this.parent) != null) {
               for(; ancestor != null && (width <= 0 || height <= 0); ancestor = ancestor.parent) {
                  if(ancestor.layoutWidth != 0) {
                     if(height <= 0) {
                        height = Math.min(ancestor.layoutHeight, ancestor.viewHeight);
                     }

                     if(width <= 0) {
                        width = Math.min(ancestor.layoutWidth, ancestor.viewWidth);
                     }
                  } else {
                     if(height <= 0) {
                        height = ancestor.viewHeight;
                     }

                     if(width <= 0) {
                        width = ancestor.viewWidth;
                     }
                  }
               }
            } else {
               BaseScreen screen;
               if((screen = this.getScreen()) != null) {
                  height = screen.viewHeight;
                  if(width <= 0) {
                     width = screen.viewWidth;
                  }
               }
            }

            this.viewWidth = width;
            this.viewHeight = height;
         }

         int oldWidth = this.width;
         int oldHeight = this.height;
         // The view width is passed as both the pass and available width.
         this.layout(this.viewWidth, this.viewWidth, this.viewHeight);
         // A size change from this late layout invalidates the parent so it makes room on its next
         // layout.
         if((oldWidth != this.width || oldHeight != this.height) && this.parent != null) {
            this.parent.invalidateLayout();
         }
      }

      // The horizontal shift moves the clip edges with the item; the vertical shift moves only y.
      if(this.offsetX != null) {
         int shift = this.offsetX.resolve(this.width);
         x += shift;
         left += shift;
         right += shift;
      }

      if(this.offsetY != null) {
         y += this.offsetY.resolve(this.height);
      }

      // Partial alpha: the whole item, label included, is drawn from a blended pixel copy and the
      // normal path is skipped.
      if(this.alpha != 255 && !this.blendingBusy) {
         if(this.alpha == 0) {
            return;
         }

         int[] pixels;
         // The buffer is rebuilt when missing, e.g. after each layout, or when alpha has changed
         // since it was built.
         if((pixels = this.alphaBuffer) == null || this.alpha != this.lastAlpha) {
            this.blendingBusy = true;
            pixels = ScaledGraphics.renderPixels(this, this.alpha);
            this.alphaBuffer = pixels;
            this.blendingBusy = false;
            this.lastAlpha = this.alpha;
         }

         g.drawRGBPixels(pixels, 0, this.width, x, y, this.width, this.height, true);
         return;
      }

      if(this.wrapContent) {
         // The background and border span the outer box minus padding, label area included.
         int width = this.width - this.paddingLeft - this.paddingRight;
         int height = this.height - this.paddingTop - this.paddingBottom;
         this.paintContent(x + this.paddingLeft, y + this.paddingTop, width, height, g);
      }

      if(this.child != null) {
         if(this.childSpansRow) {
            // The label is painted only in wrapContent mode, with its right edge stopped before
            // the content and the icon gap; then the content's left edge moves past the label.
            if(this.wrapContent) {
               this.child.paint(x, y, left, right - (this.layoutWidth + this.borderRight), g);
            }

            left += this.child.width;
         } else {
            if(this.wrapContent) {
               if(this.centerLabel) {
                  int overflow;
                  // Half the label's overflow. Example: a 120-pixel label in a 100-pixel span
                  // gives 10, so it is painted from x-10 with both edges widened by 10; a narrower
                  // label gives a negative value, clamped to 0.
                  if((overflow = (this.child.width - (right - left)) / 2) < 0) {
                     overflow = 0;
                  }

                  this.child.paint(x - overflow, y, left - overflow, right + overflow, g);
               } else {
                  this.child.paint(x, y, left, right, g);
               }
            }

            // A stacked label pushes the content down by its height.
            y += this.child.height;
         }
      }

      // Clip edges for the content: inside padding, spacing and margins, with the icon's span
      // taken from the right.
      int contentLeft = left + (this.paddingLeft + this.getSpacingLeft() + this.marginLeft);
      int contentRight = right - (this.paddingRight + this.getSpacingRight() + this.marginRight) - this.iconSpan;
      int boxX = x + this.paddingLeft;
      int boxY = y + this.paddingTop;
      if(!this.wrapContent) {
         int backgroundX = boxX;
         if(this.child != null) {
            // With a label, the background starts at the content's own box instead of the item's
            // edge, so it leaves the label area bare.
            backgroundX += this.contentOffsetX - this.marginLeft - this.paddingLeft - this.getSpacingLeft();
            if(this.centered) {
               // A centered item takes its content clip from its inner box rather than the row's
               // edges.
               contentRight = backgroundX + this.innerWidth - this.marginRight - this.paddingRight - this.getSpacingRight();
               contentLeft = boxX + this.contentOffsetX;
            }
         }

         this.paintContent(backgroundX, boxY, this.innerWidth, this.innerHeight, g);
      }

      int drawX = boxX + (this.contentOffsetX - this.paddingLeft);
      int drawY = boxY + (this.contentOffsetY - this.paddingTop);
      // Here y already moved down by a stacked label and contentOffsetY includes it too, so the
      // label height is taken back once.
      if(this.child != null && !this.childSpansRow) {
         drawY -= this.child.height;
      }

      int iconBase = drawY;
      int alignVCenter;
      // 0x30 set in full is vertical centre; only 0x10 is top; only 0x20 is bottom.
      int alignTop = (alignVCenter = (this.styleFlags & 0x30) == 48?1:0) == 0 && (this.styleFlags & 0x10) == 16?1:0;
      int alignBottom = alignVCenter == 0 && (this.styleFlags & 0x20) == 32?1:0;
      if(this.icon != null) {
         int iconY = iconBase;
         int diff = this.iconHeight - this.layoutHeight;
         // A shorter icon moves relative to the content: top keeps it level, bottom lowers it by
         // the difference, otherwise it is centred. Example: icon 10 and content 20 give diff -10,
         // so centred moves it down 5.
         if(this.iconHeight < this.layoutHeight) {
            if(alignTop != 0) {
               iconY = iconBase;
            } else if(alignBottom != 0) {
               iconY -= diff;
            } else {
               iconY -= diff >> 1;
            }
         } else if(alignTop == 0) {
            if(alignBottom != 0) {
               drawY = iconBase + diff;
            } else {
               drawY = iconBase + (diff >> 1);
            }
         }

         // anchor 20: top-left
         g.drawScaledImage(this.icon, contentRight, iconY, 20);
      }

      // A behavior draws the content instead of drawSelf.
      if(this.behavior != null) {
         this.behavior.paintItems(this, drawX, drawY, contentLeft, contentRight, g);
         return;
      }

      this.drawSelf(drawX, drawY, contentLeft, contentRight, g);
   }

   /**
    * Fills the given box with background then border. With a border, the background is inset by
    * the border's spacing and the box is restored before the border is drawn over it.
    */
   protected void paintContent(int x, int y, int width, int height, ScaledGraphics g) {
      if(this.background != null) {
         int left = this.getSpacingLeft();
         int right = this.getSpacingRight();
         int top = this.getSpacingTop();
         int bottom = this.getSpacingBottom();
         if(this.border != null) {
            x += left;
            y += top;
            width -= left + right;
            height -= top + bottom;
         }

         this.paintBase(x, y, width, height, g);
         if(this.border != null) {
            x -= left;
            y -= top;
            width += left + right;
            height += top + bottom;
         }
      }

      if(this.border != null) {
         // A behavior, when present, draws the border for the item.
         if(this.behavior != null) {
            this.behavior.paint(this.border, x, y, width, height, g);
            return;
         }

         this.border.paint(x, y, width, height, g);
      }
   }

   /**
    * Hook for the background fill; paintContent calls it only when a background is set, which the
    * plain path needs.
    */
   public void paintBase(int x, int y, int width, int height, ScaledGraphics g) {
      if(this.behavior != null) {
         this.behavior.paint(this.background, x, y, width, height, g);
         return;
      }

      this.background.paint(x, y, width, height, g);
   }

   /**
    * Stores the available size first, so later computeWidth calls compare against it. A hidden
    * item gets zero size and returns with layoutValid unchanged.
    */
   public final void layout(int pass, int availWidth, int availHeight) {
      this.viewWidth = availWidth;
      this.viewHeight = availHeight;
      if(this.hidden) {
         this.width = 0;
         this.height = 0;
         return;
      }

      // A style that is still pending is applied here; an item with no style gets the fallback
      // styles[48].
      if(this.style != null && !this.styleApplied) {
         this.applyStyle(this.style);
      } else if(this.style == null && !this.styleApplied) {
         this.applyStyle(AppUtil.styles[48]);
      }

      AttributeSet style;
      // Margins, border widths and paddings are resolved against the available width on every
      // layout.
      if((style = this.style) != null) {
         this.marginLeft = style.getLeftInset(availWidth);
         this.marginRight = style.getRightInset(availWidth);
         this.marginTop = style.getTopInset(availWidth);
         this.marginBottom = style.getBottomInset(availWidth);
         this.borderLeft = style.getScaleX(availWidth);
         this.borderRight = style.getScaleY(availWidth);
         this.paddingLeft = this.getPaddingLeft(availWidth);
         this.paddingRight = this.getPaddingRight(availWidth);
         this.paddingTop = this.getPaddingTop(availWidth);
         this.paddingBottom = this.getPaddingBottom(availWidth);
      }

      int labelWidth = 0;
      int labelHeight = 0;
      if(this.child != null) {
         int fixedWidth = -1;
         SizeSpec widthSpec;
         // A centred label with a maximum width key is measured at that fixed width rather than
         // the available one.
         if(this.centerLabel && (widthSpec = (SizeSpec)this.style.getObject(59)) != null) {
            fixedWidth = widthSpec.resolve(availWidth);
         }

         if(fixedWidth != -1) {
            labelWidth = this.child.computeWidth(fixedWidth, fixedWidth, availHeight);
         } else {
            labelWidth = this.child.computeWidth(pass, availWidth, availHeight);
         }

         labelHeight = this.child.height;
      }

      // Horizontal insets plus the icon span. Example: padding 2+2, spacing 1+1, margins 3+3 and
      // icon span 12 give 24, so 240 available leaves 216 for content.
      int horizontalExtra = this.paddingLeft + this.getSpacingLeft() + this.marginLeft + this.marginRight + this.getSpacingRight() + this.paddingRight + this.iconSpan;
      int limitPass = pass;
      int limitWidth = availWidth;
      // A maximum width lowers the pass and the available width before the insets are subtracted.
      if(this.maxWidth != null) {
         if(pass > this.maxWidth.resolve(pass)) {
            limitPass = this.maxWidth.resolve(pass);
         }

         if(availWidth > this.maxWidth.resolve(availWidth)) {
            limitWidth = this.maxWidth.resolve(availWidth);
         }
      }

      int contentPass = limitPass - horizontalExtra;
      int contentWidth = limitWidth - horizontalExtra;
      this.contentOffsetX = this.paddingLeft + this.getSpacingLeft() + this.marginLeft;
      int top = this.paddingTop + this.getSpacingTop() + this.marginTop;
      this.contentOffsetY = top;
      int verticalExtra = top + (this.marginBottom + this.getSpacingBottom() + this.paddingBottom);
      int contentHeight = availHeight - verticalExtra;
      this.remainingHeight = contentHeight;
      if(this.behavior != null) {
         // The behavior is re-bound to this item before it lays out, and its measured size stands
         // in for layoutContent's.
         this.behavior.owner = this;
         this.behavior.layout(this, contentPass, contentWidth, contentHeight);
         this.layoutWidth = this.behavior.width;
         this.layoutHeight = this.behavior.height;
      } else {
         this.layoutContent(contentPass, contentWidth, contentHeight);
      }

      int width = this.layoutWidth;
      int height = this.layoutHeight;
      // Empty content leaves the item as just its label, with no insets and an inner box of 0 by
      // 0.
      if(width == 0 && height == 0) {
         this.width = labelWidth;
         this.height = labelHeight;
         this.innerHeight = 0;
         this.innerWidth = 0;
         this.layoutValid = true;
         return;
      }

      if(width > contentWidth) {
         width = contentWidth;
      }

      this.width = horizontalExtra + width;
      // A minimum width grows the item, capped at the available width, and the growth goes to the
      // content width. Example: width 50, minimum 80, 240 available gives growth 30.
      if(this.minWidth != null && this.width < this.minWidth.resolve(availWidth)) {
         int min;
         if((min = this.minWidth.resolve(availWidth)) > availWidth) {
            min = availWidth;
         }

         int grow = min - this.width;
         this.width += grow;
         this.setLayoutWidth(this.layoutWidth + grow);
         width = this.layoutWidth;
      }

      // The shrink is negative here, so adding it lowers both the outer and the content width.
      if(this.maxWidth != null && this.width > this.maxWidth.resolve(availWidth)) {
         int shrink = this.maxWidth.resolve(availWidth) - this.width;
         this.width += shrink;
         this.setLayoutWidth(this.layoutWidth + shrink);
         width = this.layoutWidth;
      }

      // The content row is at least as tall as the icon.
      if(height < this.iconHeight) {
         height = this.iconHeight;
      }

      // An expanding item grows to fill the content width, leaving room for a label that sits
      // beside it; a non-expanding one is clamped to the available width.
      if(this.expand) {
         if(width < contentWidth) {
            if(this.width + labelWidth <= availWidth && (this.child == null || (this.child.styleFlags & 0x200) != 512)) {
               this.width += contentWidth - width - labelWidth;
            } else {
               this.width += contentWidth - width;
            }
         }
      } else if(this.width > availWidth) {
         this.width = availWidth;
      }

      // the label sits beside the content when both fit in one row
      if(this.width + labelWidth <= availWidth) {
         this.childSpansRow = true;
         // A label with flag 0x200, or an item with flag 0x100, is stacked above even when it
         // would fit beside.
         if(this.child != null && ((this.child.styleFlags & 0x200) != 0 || (this.styleFlags & 0x100) == 256)) {
            this.childSpansRow = false;
            height += labelHeight;
            this.contentOffsetY += labelHeight;
         }

         if(this.childSpansRow && labelWidth > 0) {
            this.width += labelWidth;
            this.contentOffsetX += labelWidth;
            // A side label taller than the content raises the row height to match it.
            if(height + verticalExtra < labelHeight) {
               height = labelHeight - verticalExtra;
            }
         }
      } else {
         this.childSpansRow = false;
         height += labelHeight;
         this.contentOffsetY += labelHeight;
      }

      // Height limits compare the full height with vertical insets and resolve against the
      // available width.
      if(this.minHeight != null && height + verticalExtra < this.minHeight.resolve(availWidth)) {
         height = this.minHeight.resolve(availWidth) - verticalExtra;
      }

      if(this.maxHeight != null && height + verticalExtra > this.maxHeight.resolve(availWidth)) {
         height = this.maxHeight.resolve(availWidth) - verticalExtra;
      }

      // Spare height is handed out by vertical alignment. Example: height 40, content 20 and a
      // stacked label of 10 give space 30, so centring moves the content down 5 and bottom
      // alignment 10.
      if(height > this.layoutHeight) {
         int space = height;
         if(!this.childSpansRow) {
            space -= labelHeight;
         }

         if(this.isVCenter()) {
            this.contentOffsetY += space - this.layoutHeight >> 1;
         } else if(this.isAlignedBottom()) {
            this.contentOffsetY += space - this.layoutHeight;
         }
      }

      this.height = height + verticalExtra;
      // A side label is left out of the inner width; a stacked one is left out of the inner
      // height.
      if(this.childSpansRow) {
         this.innerWidth = this.width - this.paddingLeft - this.paddingRight - labelWidth;
         this.innerHeight = height + verticalExtra - this.paddingTop - this.paddingBottom;
      } else {
         this.innerWidth = this.width - this.paddingLeft - this.paddingRight;
         this.innerHeight = height + verticalExtra - this.paddingTop - this.paddingBottom - labelHeight;
      }

      // With a label and spare content width, centred or end alignment can move the content right;
      // when it does, the item takes the full available width.
      if(labelWidth > 0 && contentWidth > this.layoutWidth) {
         int offset = this.contentOffsetX;
         if(this.centered) {
            offset = (availWidth - contentWidth) / 2;
         } else if(this.alignEnd) {
            offset = availWidth - contentWidth;
         }

         if(offset > this.contentOffsetX) {
            this.contentOffsetX = offset;
            this.width = availWidth;
         }
      }

      if(this.hidden) {
         this.width = 0;
         this.height = 0;
      }

      // The blended buffer no longer matches the new size.
      this.alphaBuffer = null;
      this.layoutValid = true;
   }

   /**
    * Overridable padding lookups; the base reads them from the style and gives 0 without one.
    */
   protected int getPaddingRight(int availWidth) {
      if(this.style != null) {
         return this.style.getPaddingRight(availWidth);
      }

      return 0;
   }

   protected int getPaddingLeft(int availWidth) {
      if(this.style != null) {
         return this.style.getPaddingLeft(availWidth);
      }

      return 0;
   }

   protected int getPaddingTop(int availWidth) {
      if(this.style != null) {
         return this.style.getPaddingTop(availWidth);
      }

      return 0;
   }

   protected int getPaddingBottom(int availWidth) {
      if(this.style != null) {
         return this.style.getPaddingBottom(availWidth);
      }

      return 0;
   }

   protected void setLayoutWidth(int width) {
      this.layoutWidth = width;
   }

   protected abstract void layoutContent(int pass, int availWidth, int availHeight);

   public abstract void drawSelf(int x, int y, int left, int right, ScaledGraphics g);

   public boolean keyPressed(int keyCode, int action) {
      return this.handlePress(keyCode, action);
   }

   /**
    * Only an interactive item on a screen reacts, and only to a key BaseScreen.isMenuKeyCode
    * accepts; the result is press's, true only when the press style changed the look.
    */
   public boolean handlePress(int keyCode, int action) {
      BaseScreen screen = this.getScreen();
      if(this.state != 0 && screen != null && BaseScreen.isMenuKeyCode(keyCode, action)) {
         return this.press();
      }

      return false;
   }

   protected boolean handleInput(int keyCode, int action) {
      return this.handlePress(keyCode, action);
   }

   public boolean handleCommand(int keyCode, int action) {
      BaseScreen screen = this.getScreen();
      // The command needs a matching press first: release restores the look, then the default
      // command of this item or else its parent goes to that item's handler, or to the screen when
      // there is none.
      if(this.state != 0 && this.pressed && screen != null && BaseScreen.isMenuKeyCode(keyCode, action)) {
         this.release();
         Item cmdTarget = this;
         if(this.defaultCommand == null && this.parent != null) {
            cmdTarget = this.parent;
         }

         if(cmdTarget.defaultCommand != null) {
            if(cmdTarget.handler != null) {
               cmdTarget.handler.onCommand(cmdTarget.defaultCommand, this);
            } else {
               screen.dispatchCommand(cmdTarget.defaultCommand);
            }

            return true;
         }
      }

      // key -8 runs the highest-priority command of type 3
      if(keyCode == -8 && this.commands != null) {
         MenuCommand best = null;
         Object[] elements = this.commands.elements;
         MenuCommand candidate;
         // The scan stops at the first empty slot. A lower getPriority value wins and ties keep
         // the earlier command: priorities 5 and 2 pick the one with 2. This branch still returns
         // false.
         for(int i = 0; i < elements.length && (candidate = (MenuCommand)elements[i]) != null; ++i) {
            if(candidate.getCommandType() == 3 && (best == null || best.getPriority() > candidate.getPriority())) {
               best = candidate;
            }
         }

         if(best != null) {
            if(this.handler != null) {
               this.handler.onCommand(best, this);
            } else if(screen != null) {
               screen.dispatchCommand(best);
            }
         }
      }

      return false;
   }

   public final boolean press() {
      // A second press before release does nothing and reports no change.
      if(this.pressed) {
         return false;
      }

      this.pressed = true;
      boolean changed = false;
      // The style in use is saved so release can put it back; "press" is dispatched even when no
      // press style exists.
      if(this.pressStyle != null && this.style != this.pressStyle) {
         this.pressPreviousStyle = this.style;
         this.applyStyle(this.pressStyle);
         changed = true;
      }

      EventBus.dispatch("press", this, null);
      return changed;
   }

   public final boolean isPressed() {
      return this.pressed;
   }

   public final void release() {
      this.pressed = false;
      AttributeSet previous;
      if((previous = this.pressPreviousStyle) != null && this.style != previous) {
         // applyStyle only sets a behavior, never clears one, so a behavior that came with the
         // press style is dropped by hand when the restored style has none.
         boolean dropBehavior = this.style.getObject(39) != null && previous.getObject(39) == null;
         this.applyStyle(previous);
         this.pressPreviousStyle = null;
         if(dropBehavior) {
            this.behavior = null;
         }
      }

      EventBus.dispatch("unpress", this, null);
   }

   public final void enterHighlight() {
      // Same save-and-restore pattern as press, with its own slot, so highlight and press can
      // overlap.
      if(this.highlightStyle != null && this.style != this.highlightStyle) {
         this.previousStyle = this.style;
         this.applyStyle(this.highlightStyle);
      }
   }

   public final void exitHighlight() {
      AttributeSet previous;
      if((previous = this.previousStyle) != null && this.style != previous) {
         boolean dropBehavior = this.style.getObject(39) != null && previous.getObject(39) == null;
         this.applyStyle(previous);
         this.previousStyle = null;
         if(dropBehavior) {
            this.behavior = null;
         }
      }
   }

   public final boolean isPointInside(int x, int y) {
      // Hit test on the content box in item coordinates, edges included.
      int top = this.contentOffsetY;
      int left = this.contentOffsetX;
      return y >= top && x >= left && y <= top + this.layoutHeight && x <= left + this.layoutWidth;
   }

   public final boolean isPointInsideMargins(int x, int y) {
      // The same test with the box grown by the margins on each side.
      int top = this.contentOffsetY - this.marginTop;
      if(y >= top && y <= top + this.layoutHeight + this.marginTop + this.marginBottom) {
         int left = this.contentOffsetX - this.marginLeft;
         if(x >= left && x <= left + this.layoutWidth + this.marginLeft + this.marginRight) {
            return true;
         }

         return false;
      }

      return false;
   }

   public boolean containsLocal(int pointerX, int pointerY) {
      // Both edges count, so a 10-pixel-wide item accepts x from 0 to 10.
      return pointerY >= 0 && pointerY <= this.height && pointerX >= 0 && pointerX <= this.width;
   }

   public boolean containsRelative(int pointerX, int pointerY, Item target) {
      if(target != null) {
         // The point is taken relative to the target's own origin.
         return target.containsLocal(pointerX - target.x, pointerY - target.y);
      }

      return false;
   }

   public boolean pointerPressed(int x, int y) {
      // The behavior sees the event first; otherwise a press inside starts a fire press through
      // handlePress.
      if(this.behavior != null && this.behavior.onPointerPressed(x, y)) {
         return true;
      }

      if(this.containsLocal(x, y)) {
         return this.handlePress(0, 8);
      }

      return false;
   }

   public boolean pointerReleased(int x, int y) {
      if(this.behavior != null && this.behavior.onPointerReleased(x, y)) {
         return true;
      }

      if(this.containsLocal(x, y)) {
         boolean handled;
         // The non-short-circuit & evaluates both sides; when no command ran but the item was
         // pressed, it is released and the event counts as handled.
         if(!(handled = this.handleCommand(0, 8)) & this.pressed) {
            this.release();
            return true;
         }

         return handled;
      }

      // Releasing outside the item cancels the press without running a command.
      if(this.pressed) {
         this.release();
         return true;
      }

      return false;
   }

   public boolean pointerDragged(int x, int y) {
      if(this.behavior != null && this.behavior.onPointerDragged(x, y)) {
         return true;
      }

      return false;
   }

   public void setCallback(Bounds bounds) {
      // Marks the item's whole box, one extra row down, as dirty and drops the layout.
      bounds.include(this.getAbsoluteX(), this.getAbsoluteY(), this.width, this.height + 1);
      this.invalidateLayout();
   }

   public final void paintRegion(Bounds bounds, int dx, int dy, int width, int height) {
      // Dirty rectangle given relative to the content box's top-left corner.
      bounds.include(this.getAbsoluteX() + this.contentOffsetX + dx, this.getAbsoluteY() + this.contentOffsetY + dy, width, height);
   }

   public final void paintBorder(Bounds bounds, int dx, int dy, int width, int height) {
      // Rectangle around the content or padding box, shifted left and up, and two pixels wider and
      // taller than the given size.
      int absX = this.getAbsoluteX() + (this.wrapContent?this.paddingLeft:this.contentOffsetX - this.marginLeft) - 2 - 1;
      int absY = this.getAbsoluteY() + (this.wrapContent?this.paddingTop:this.contentOffsetY - this.marginTop) + dy - 1;
      bounds.include(absX, absY, width + 2, height + 2);
   }

   /**
    * Animation tick: the label updates first, an opaque item marks its whole box dirty on each
    * tick and the behavior animates last.
    */
   public void update(long timeMillis, Bounds bounds) {
      if(this.child != null) {
         this.child.update(timeMillis, bounds);
      }

      if(this.isOpaque()) {
         bounds.include(this.getAbsoluteX(), this.getAbsoluteY(), this.width, this.height);
      }

      if(this.behavior != null) {
         this.behavior.animate(timeMillis, bounds);
      }
   }

   public boolean isOpaque() {
      return false;
   }

   public final AttributeSet getEffectiveStyle() {
      // A pending style is applied first, since it may supply the focus style.
      if(!this.styleApplied && this.style != null) {
         this.applyStyle(this.style);
      }

      AttributeSet effectiveStyle;
      // The nearest focus style up the parent chain, or styles[52] when none has one.
      if(this.focusStyle != null) {
         effectiveStyle = this.focusStyle;
      } else if(this.parent != null) {
         effectiveStyle = this.parent.getEffectiveStyle();
      } else {
         effectiveStyle = AppUtil.styles[52];
      }

      return effectiveStyle;
   }

   public AttributeSet requestFocus(AttributeSet newStyle, int direction) {
      AttributeSet previous = this.style;
      // Only an unfocused item restyles: a pending style is applied, the given or inherited focus
      // style replaces it while focusing is true, and the commands go to the screen.
      if(!this.focused) {
         if(!this.styleApplied && previous != null) {
            this.applyStyle(previous);
         }

         if(newStyle == null) {
            newStyle = this.getEffectiveStyle();
         }

         this.focusing = true;
         this.applyStyle(newStyle);
         this.focusing = false;
         this.focused = true;
         if(this.commands != null) {
            this.refreshCommands();
         }

         // The style in use before focus is returned, or styles[48] when there was none, so the
         // caller can hand it back to releaseFocus.
         if(previous == null) {
            previous = AppUtil.styles[48];
         }

         EventBus.dispatch("focus", this, new Integer(direction));
      }

      // The listener hears action 0 even when the item was already focused.
      if(this.listener != null) {
         this.listener.onItemAction(this, (byte)0);
      }

      return previous;
   }

   public void refreshCommands() {
      // Commands of this item come first, then those of each ancestor up to the root.
      sharedCommands.clear();
      this.collectCommands(sharedCommands);
      BaseScreen screen;
      if((screen = this.getScreen()) != null) {
         screen.setItems(sharedCommands, this);
      }
   }

   protected final void collectCommands(ObjectList list) {
      Item collectItem = this;

      while(true) {
         if(collectItem.commands != null) {
            list.addAll(collectItem.commands);
         }

         if(collectItem.parent == null) {
            return;
         }

         collectItem = collectItem.parent;
      }
   }

   public boolean dispatchCommand(MenuCommand command) {
      // Running the default command dispatches "visit" whether or not the handler then takes it.
      if(command == this.defaultCommand) {
         EventBus.dispatch("visit", this, null);
      }

      // Only the item's own commands reach its handler; an exception from the handler gives false.
      if(this.commands != null && this.handler != null && this.commands.contains(command)) {
         try {
            this.handler.onCommand(command, this);
            return true;
         } catch (Exception e) {
            return false;
         }
      }

      return false;
   }

   public void releaseFocus(AttributeSet style) {
      // A pressed item is released first so the press style does not outlive focus.
      if(this.pressed) {
         this.release();
      }

      if(style != null) {
         this.applyStyle(style);
      } else {
         // A null style drops style, background and border together.
         this.background = null;
         this.border = null;
         this.style = null;
      }

      this.focused = false;
      BaseScreen screen;
      // The screen drops this item's commands only when it has some.
      if(this.commands != null && (screen = this.getScreen()) != null) {
         screen.clearItems(this);
      }

      EventBus.dispatch("defocus", this, null);
      if(this.listener != null) {
         this.listener.onItemAction(this, (byte)1);
      }
   }

   protected void onShow() {
      // A pending style is applied before showing, so its background and border are the ones
      // shown.
      if(!this.styleApplied && this.style != null) {
         this.applyStyle(this.style);
      }

      this.attached = true;
      if(this.child != null) {
         this.child.onShow();
      }

      if(this.background != null) {
         this.background.onShow();
      }

      if(this.border != null) {
         this.border.onShow();
      }

      if(this.behavior != null) {
         this.behavior.show();
      }

      if(!this.shownOnce) {
         EventBus.dispatch("show-first", this, null);
         this.shownOnce = true;
      }

      EventBus.dispatch("show", this, null);
   }

   protected void onHide() {
      // A hidden item loses its press, so it is not left in the press style.
      this.attached = false;
      if(this.child != null) {
         this.child.onHide();
      }

      if(this.background != null) {
         this.background.onHide();
      }

      if(this.border != null) {
         this.border.onHide();
      }

      if(this.pressed) {
         this.release();
      }

      EventBus.dispatch("hide", this, null);
   }

   public void releaseResources() {
      // Frees background and behavior resources; the border and label are left alone.
      if(this.background != null) {
         this.background.release();
      }

      if(this.behavior != null) {
         this.behavior.release();
      }
   }

   public void destroy() {
      // Resources go first, then the item leaves the animation loop and drops its links to
      // handler, parent, screen and behavior.
      this.releaseResources();
      AnimationLoop.removeListener(this);
      if(this.handler != null) {
         this.handler = null;
      }

      if(this.parent != null) {
         this.parent = null;
      }

      if(this.screen != null) {
         this.screen = null;
      }

      if(this.behavior != null) {
         this.behavior.destroy();
         this.behavior = null;
      }
   }

   public final void setProperty(Object key, Object value) {
      // The map is created on the first setProperty, so getProperty returns null until then.
      if(this.properties == null) {
         this.properties = new ObjectHashMap((byte)0);
      }

      this.properties.put(key, value);
   }

   public final Object getProperty(Object key) {
      if(this.properties == null) {
         return null;
      }

      return this.properties.get(key);
   }

   public Item findChildAt(int pointerX, int pointerY) {
      if(this.containsLocal(pointerX, pointerY)) {
         Item found;
         // The label gets the first chance at the point, with the same coordinates; otherwise the
         // item answers for itself.
         if(this.child != null && (found = this.child.findChildAt(pointerX, pointerY)) != null) {
            return found;
         }

         return this;
      }

      return null;
   }

   public int getAbsoluteX() {
      int absX = this.x;
      Item cursor;
      // The label's x counts from its parent's origin, not its content box, so the parent's
      // content offset added below is taken out first. Example: parent at x 10 with offset 30 and
      // the label at x 0 give 0 - 30 + 10 + 30 = 10.
      if((cursor = this.parent) != null && cursor.child == this) {
         absX -= cursor.contentOffsetX;
      }

      if(this.offsetX != null) {
         absX += this.offsetX.resolve(this.width);
      }

      for(; cursor != null; cursor = cursor.parent) {
         absX += cursor.x + cursor.contentOffsetX;
      }

      return absX;
   }

   public int getAbsoluteY() {
      int absY = this.y;
      Item cursor;
      if((cursor = this.parent) != null && cursor.child == this) {
         absY -= cursor.contentOffsetY;
      }

      if(this.offsetY != null) {
         absY += this.offsetY.resolve(this.height);
      }

      // Each ancestor adds its position and content offset, and containers add their scroll
      // offset.
      for(; cursor != null; cursor = cursor.parent) {
         absY += cursor.y + cursor.contentOffsetY;
         if(cursor instanceof Container) {
            absY += ((Container)cursor).scrollOffset;
         }
      }

      return absY;
   }

   public final int getContentOffsetX() {
      return this.contentOffsetX;
   }

   public final int getLayoutWidth() {
      return this.layoutWidth;
   }

   public final int getLayoutHeight() {
      return this.layoutHeight;
   }

   public int getPreferredHeight() {
      // The outer height, or the padding box when that is taller.
      return Math.max(this.height, this.paddingTop + this.innerHeight + this.paddingBottom);
   }

   public final int getInnerWidth() {
      return this.innerWidth;
   }

   public final int getInnerHeight() {
      return this.innerHeight;
   }

   public final Item getParent() {
      return this.parent;
   }

   public final void setParent(Item parent) {
      this.parent = parent;
   }

   public final void setVisible(boolean visible) {
      boolean hide;
      // Nothing happens when the visibility already matches.
      if((hide = !visible) == this.hidden) {
         return;
      }

      if(this.parent instanceof Container) {
         Container container = (Container)this.parent;
         // Hiding the focused item takes its commands off the screen and moves focus elsewhere in
         // the container.
         if(hide && this.focused) {
            BaseScreen screen;
            if((screen = this.getScreen()) != null) {
               screen.clearItems(this);
            }

            int index = container.indexOf(this);
            boolean moved = container.moveFocusFrom(index);
            this.focused = false;
            if(moved) {
               // When focus lands on a later item, the container scrolls up by the hidden height
               // and its borderLeft, clamped to 0; otherwise it scrolls to the newly focused item,
               // and with no item to take focus the selection is cleared.
               if(container.selectedIndex > index) {
                  int offset;
                  if((offset = container.scrollOffset + this.height + container.borderLeft) > 0) {
                     offset = 0;
                  }

                  container.scrollTo(offset, false);
               } else {
                  container.scrollTo(0, container.focusedItem, true);
               }
            } else {
               container.setSelectedIndex(-1);
            }

            if(this instanceof Container) {
               ((Container)this).setSelectedIndex(-1);
            }
         } else if(!this.focused && container.selectedIndex > container.indexOf(this)) {
            // keep the items above the selection in place
            if(hide) {
               int offset;
               if((offset = container.getScrollOffset() + this.height) > 0) {
                  offset = 0;
               }

               container.scrollTo(offset, false);
            } else {
               int height;
               // Showing uses the saved height or, when none was kept, lays the item out now to
               // learn it, then scrolls down by that much.
               if((height = this.savedHeight) == 0 && this.parent != null) {
                  this.hidden = false;
                  this.layoutValid = false;
                  height = this.computeHeight(this.parent.layoutWidth, this.parent.layoutWidth, this.parent.layoutHeight);
               } else {
                  this.height = height;
               }

               container.scrollTo(container.getScrollOffset() - height, false);
            }

            // Recorded focus positions below the change move by the item's height.
            for(Item item = this; item != null; item = item.parent) {
               if(item.focusX != -9999) {
                  if(hide) {
                     item.focusY -= this.height;
                  } else {
                     item.focusY += this.height;
                  }
               }
            }
         } else if(container.selectedIndex == -1 && visible) {
            this.y = 0;
            container.scrollTo(0);
            container.setSelectedIndex(container.indexOf(this));
         }
      }

      // Hidden items are made inert, keeping their state and height for the next show.
      if(hide) {
         this.savedState = this.state;
         this.savedHeight = this.height;
         this.state = 0;
      } else {
         this.state = this.savedState;
      }

      this.hidden = hide;
      this.invalidateLayout();
   }

   public final boolean isVisible() {
      if(!this.hidden) {
         return true;
      }

      return false;
   }

   public final MenuCommand getCommand() {
      return this.defaultCommand;
   }

   public final ObjectList getCommands() {
      return this.commands;
   }

   public final void setLayoutValid(boolean layoutValid) {
      this.layoutValid = layoutValid;
   }

   public final boolean isLayoutValid() {
      return this.layoutValid;
   }

   /**
    * The height change goes to the inner box, and vertical alignment moves the content. Example: a
    * change of 10 moves centred content down 5 and bottom-aligned content down 10.
    */
   public final void setHeight(int newOuterHeight) {
      int deltaHeight = newOuterHeight - this.height;
      this.height = newOuterHeight;
      this.innerHeight += deltaHeight;
      if(this.isVCenter()) {
         this.contentOffsetY += deltaHeight / 2;
         return;
      }

      if(this.isAlignedBottom()) {
         this.contentOffsetY += deltaHeight;
      }
   }

   public void fireEvent(String eventId, Object data) {
      // The label receives the event before the item.
      if(this.child != null) {
         EventBus.dispatch(eventId, this.child, data);
      }

      EventBus.dispatch(eventId, this, data);
   }

   public void onHideHook() {
   }

   public final boolean isAlignEnd() {
      return this.alignEnd;
   }

   public final boolean isStart() {
      // Start-aligned means neither centred nor end-aligned.
      if(!(this.alignEnd | this.centered)) {
         return true;
      }

      return false;
   }

   public final boolean isCentered() {
      return this.centered;
   }

   public final boolean isAlignedBottom() {
      // Bottom only when 0x20 is set without 0x10; both set is vertical centre.
      if((this.styleFlags & 0x30) == 32) {
         return true;
      }

      return false;
   }

   public final boolean isVCenter() {
      if((this.styleFlags & 0x30) == 48) {
         return true;
      }

      return false;
   }

   public final boolean isFlagged() {
      if((this.styleFlags & 0x1000) == 4096) {
         return true;
      }

      return false;
   }

   public boolean isInteractive() {
      if(this.state != 0) {
         return true;
      }

      return false;
   }

   public void setScreenSize(int width, int height) {
   }

   public final int getViewWidth() {
      return this.viewWidth;
   }

   public final int getViewHeight() {
      return this.viewHeight;
   }

   public final void setHint(String hint) {
      this.hint = hint;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final String getHint() {
      return this.hint;
   }

   public final String getName() {
      return this.name;
   }

   public final void setHost(Command2 animation, Context host) {
      // The host receives notifyHost values and answers localize lookups.
      this.animation = animation;
      this.host = host;
   }

   public final Command2 getAnimation() {
      return this.animation;
   }

   public final boolean runAnimation() {
      // Returns whether an animation command was there to run.
      if(this.animation != null) {
         this.animation.execute();
         return true;
      }

      return false;
   }

   protected final void notifyHost(String key, String value) {
      if(this.host != null) {
         // Without a host the value is dropped.
         this.host.putVariable(key, value);
      }
   }

   public final String localize(String key) {
      // Null without a host or key.
      if(this.host != null && key != null) {
         return this.host.getVariable(key);
      }

      return null;
   }

   public final void setAccessKey(String key) {
      this.accessKey = key;
   }

   public final String getAccessKey() {
      return this.accessKey;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final String getDescription() {
      return this.description;
   }

   /**
    * ItemHost: the style currently applied to this item; animations read their start values
    * from it and compare it by identity on every tick.
    */
   public AttributeSet getCurrentItem() {
      // The same reference the applied style lives in, so identity changes only on applyStyle.
      return this.style;
   }

   /**
    * ItemHost: applies a partial style such as an animation step, without a full restyle.
    */
   public void setItemSelected(AttributeSet style, boolean initial) {
      this.applyAttributes(style, initial);
   }

   /**
    * Activates the item the way a tap does: fire is pressed and released on it, so it shows its
    * press state and then runs its default command. Returns whether the release was handled.
    */
   public boolean activate() {
      // The press result is not used; only whether the release ran a command is returned.
      this.handlePress(0, 8);
      return this.handleCommand(0, 8);
   }

   /**
    * Limits the outer width to the given number of pixels; the item is laid out again.
    */
   public final void setMaxWidth(int width) {
      // Kept as a fixed SizeSpec so layout resolves it like a style value.
      this.maxWidth = new SizeSpec(width);
      this.layoutValid = false;
   }

   /**
    * Limits the outer height to the given number of pixels; the item is laid out again.
    */
   public final void setMaxHeight(int height) {
      this.maxHeight = new SizeSpec(height);
      this.layoutValid = false;
   }

   /**
    * The horizontal counterpart of getPreferredHeight: the outer width, or the padding box when
    * that is wider.
    */
   public int getPreferredWidth() {
      return Math.max(this.width, this.paddingLeft + this.innerWidth + this.paddingRight);
   }

   /**
    * Releases the item for good (the name some screens use for destroy()).
    */
   public final void dispose() {
      this.destroy();
   }

   /**
    * Sets the icon drawn at the right of the content (the one a style gives by image path, key
    * 191), e.g. the search engine's icon in the search field. Null removes it.
    */
   public final void setIconImage(Image image) {
      this.icon = image;
      // The stored image path is cleared, so a later style with any image path loads its image
      // again.
      this.imageName = null;
      if(image == null) {
         this.iconSpan = 0;
         this.iconHeight = 0;
      } else {
         // Same span as a style icon: its width plus the borderRight gap.
         this.iconSpan = image.getWidth() + this.borderRight;
         this.iconHeight = image.getHeight();
      }

      // The icon changes the insets and row height, so the item and its ancestors must be laid out
      // again.
      this.invalidateLayout();
   }
}
