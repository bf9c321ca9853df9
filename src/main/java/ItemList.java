/*
 * Implements a keyboard-driven list widget drawn on an LCDUI Graphics, plus static helpers for
 * bordered font specs, word wrapping, framed popups, a spring simulation, tiled frames, dotted
 * lines and direction markers. A list is driven in order: setStyle (optional), setup, setTitle and
 * setItem, then layout(w, h, false); each frame the caller runs tick(dt) and paint, and passes key
 * events to onKey. onKey only records an event, which the next tick returns once. A font spec is
 * an Object[3] of border flag, colors and Font, filled by setFont. wrapLines reads its font from
 * the static sharedFontSpec, which callers set just before and which it clears. Popup helpers keep
 * their state in a caller-supplied Object[] whose slots are created by initSizes and filled by
 * buildPopup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one list's layout, selection and animation state; static fields are shared
 * by every list and by the static helpers.
 */
public final class ItemList {
    /**
     * Horizontal lists show one text line per row of rowHeight and move the selection item by
     * item; vertical lists show wrapped text and scroll by pixels.
     */
    private static final int LAYOUT_HORIZONTAL = 0;
    private static final int LAYOUT_VERTICAL = 1;

    /**
     * Offsets into itemLayout, which stores four ints per item starting at i << 2; item 3's height
     * is at index 12 + 3 = 15.
     */
    private static final int ENTRY_X = 0;
    private static final int ENTRY_Y = 1;
    private static final int ENTRY_WIDTH = 2;
    private static final int ENTRY_HEIGHT = 3;

    /**
     * Bit flags read from alignFlags and titleAlign; buildPopup combines both for an action with
     * nothing above it.
     */
    private static final int TITLE_CENTER = 0x01;
    private static final int CONTENT_CENTER_VERTICAL = 0x02;

    /**
     * Values for setStyle; a style of 0 means none was chosen, so setup applies STYLE_POPUP.
     */
    private static final int STYLE_DEFAULT = 1;
    private static final int STYLE_POPUP = 2;
    private static final int STYLE_POPUP_ORANGE = 3;
    private static final int STYLE_POPUP_BLUE = 4;
    private static final int STYLE_DETAIL = 5;

    /**
     * FRAME_WIDTH is twice BORDER_WIDTH: layout shrinks a rounded list by 8 and paint moves its
     * origin in by 4, so the frame drawn outside fills 4 px on each side.
     */
    private static final int FRAME_WIDTH = 8;
    private static final int BORDER_WIDTH = 4;

    /**
     * ANIM_SPEED is the dt needed to scroll one text line in tick; the bounce runs
     * SCROLL_ANIMATION_OVERFLOW px past each end and takes one pixel step per SCROLL_ANIMATION_LEN
     * of dt.
     */
    private static final int ANIM_SPEED = 300;
    private static final int SCROLL_ANIMATION_OVERFLOW = 25;
    private static final int SCROLL_ANIMATION_LEN = 40;

    /**
     * Indices into a font spec created by setFont.
     */
    private static final int FONT_CFG_BORDER = 0; // use a border? single boolean
    private static final int FONT_CFG_COLORS = 1; // colors, primary and border
    private static final int FONT_CFG_FONT = 2; // the font

    // slots of a spring object
    private static final int SPRING_FIXED = 0;
    private static final int SPRING_FREE = 1;
    /**
     * SPRING_VARS holds a long[5] indexed by the SPRING_MIN..SPRING_VELOCITY constants below.
     */
    private static final int SPRING_VARS = 2;

    // values inside the spring variables
    private static final int SPRING_MIN = 0;
    /**
     * MIN and MAX bound the current length, POS is the rest length the spring pulls toward, CUR is
     * the current length and VELOCITY its rate of change.
     */
    private static final int SPRING_MAX = 1;
    private static final int SPRING_POS = 2;
    private static final int SPRING_CUR = 3;
    private static final int SPRING_VELOCITY = 4;

    // slots of a popup object
    private static final int SIZES = 0;
    /**
     * SIZES holds an int[2] read through WIDTH and HEIGHT; WIDGET is the ItemList that shows the
     * popup's action text.
     */
    private static final int WIDGET = 1;
    private static final int POPUP_TEXTLINES = 2;
    private static final int POPUP_IMAGE = 3;
    private static final int FRAME_IMAGE = 4;

    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;

    // parts of the frame image, which is split into 12 columns
    private static final int PART_TOPLEFT = 0;
    /**
     * Columns 0 to 3 are corners; each edge alternates between its column and the next one, chosen
     * by the running state counter in drawFrame.
     */
    private static final int PART_TOPRIGHT = 1;
    private static final int PART_BOTTOMRIGHT = 2;
    private static final int PART_BOTTOMLEFT = 3;
    private static final int PART_TOP_1 = 4;
    private static final int PART_BOTTOM_1 = 6;
    private static final int PART_RIGHT_1 = 8;
    private static final int PART_LEFT_1 = 10;

    /**
     * One image serves both arrows: paint shows its top half for the up arrow and its bottom half
     * for the down arrow. The arrow spaces are the heights layout reserves when arrows appear;
     * they stay 0 until outside code sets them.
     */
    static Image scrollArrow;
    static int upArrowSpace;
    static int downArrowSpace;

    /**
     * 0 is idle, 1 increases scrollOffset and 2 decreases it; onKey sets it for vertical lists and
     * tick applies it.
     */
    private int scrollState;
    /**
     * Pixels of content hidden above the viewport; tick clamps it to 0..contentHeight -
     * viewportHeight.
     */
    private int scrollOffset;
    /**
     * dt collected but not yet turned into whole pixels of scrolling.
     */
    private int scrollAccum;
    /**
     * Bottom edge of the last item, set by layout.
     */
    int contentHeight;
    private int arrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * Press/release handshake with tick: a press sets 0, tick sets 1 after applying a step, and a
     * release sets 2 so that the next tick applies one step and stops; a release seen after 1
     * stops scrolling at once.
     */
    private int lastKey;
    /**
     * Work registers for animate: tick copies the title's or the selected item's saved bounce
     * state in before the call and back out after, so one routine serves both.
     */
    private int bounceOffset;
    private int scrollDirection;
    private int bounceTimer;

    /**
     * Default title, text and row fonts that setup passes to setFonts; while one is null the
     * matching instance font stays unset.
     */
    static Object[] alignFontSpec;
    static Object[] baseFontSpec;
    static Object[] itemFontSpec;

    /**
     * Each height comes from fontHeight, so a bordered font counts 2 px more than its Font.
     */
    private Object[] titleFontSpec;
    private int titleHeight;
    private Object[] textFontSpec;
    int textFontHeight;
    private Object[] rowFontSpec;
    private int rowFontHeight;
    /**
     * Font argument for wrapLines, set just before each call and reset to null by wrapLines.
     */
    private static Object[] sharedFontSpec;

    /**
     * 0 until setStyle runs; buildPopup passes -1, which keeps the flags below at their defaults
     * while still marking a style as chosen.
     */
    int style;
    private boolean showBackground;
    boolean rounded;
    boolean titleOnTop;
    private boolean hasTitleBar;
    private int bgColorTop;
    private int bgColorBottom;
    private int titleColorTop;
    private int titleColorBottom;
    private int highlightColor;
    private boolean scrollable;
    /**
     * 1 for rounded styles, whose 4 px frame is drawn outside the list, and 4 for the others.
     */
    private int borderWidth;
    private int itemPad;
    /**
     * Captured in setup; the bottom reserve is taken off the screen height when layout sizes the
     * viewport.
     */
    private int screenWidth;
    private int screenHeight;
    private int bottomReserve;

    int layout;
    /**
     * Top-left used by paint(Graphics); y is also read by layout to find the list's bottom edge.
     */
    int x;
    int y;
    int width;
    int height;
    int itemCount;

    /**
     * Set by onKey and cleared by tick; while set, onKey ignores all input.
     */
    private boolean eventPending;
    /**
     * [0] is 1 for an item event, with [1] the item's command, or 0 for a command event, with [1]
     * the key code. tick returns this same array, so its contents change with the next event.
     */
    private final int[] eventResult = new int[2];
    /**
     * Two key codes, -1 when unused; resetFocus registers them with Device and onKey compares them
     * with incoming keys.
     */
    final int[] commandKeys = new int[2];

    private boolean hasTitle;
    /**
     * Alignment flags for the header; only TITLE_CENTER is read.
     */
    private int titleAlign;
    /**
     * Saved bounce offset, direction and timer for the title marquee, swapped through the animate
     * registers by tick.
     */
    private int titleBounce;
    private int titleDirection;
    private int titleTimer;
    private String title;
    /**
     * Laid-out title; layout builds it from title and then nulls title, so later layouts reuse it.
     */
    private String[] titleLines;
    /**
     * Horizontal start of the title inside the header.
     */
    private int xBar;
    private int headerHeight;
    /**
     * Title text width plus 6 px padding, capped to the header width.
     */
    int titleWidth;

    /**
     * Content area inside the list: contentX and contentWidth come from borderWidth; contentY and
     * viewportHeight from the header, padding and arrows.
     */
    private int contentX;
    private int contentY;
    int contentWidth;
    int viewportHeight;
    private int alignFlags;

    /**
     * Type per item, -1 for an empty slot; types 0, 3, 4, 5 and 7 can be selected, and 4 and 5
     * carry a value.
     */
    int[] itemTypes;
    int[] itemLayout;
    /**
     * The first itemIndentCount lines of a vertical item are drawn shifted right by itemExtra;
     * layout sets both to 0.
     */
    private int[] itemIndentCount;
    private int[] itemTextWidth;
    private int[] itemExtra;
    /**
     * Raw label waiting for layout; the final layout moves it into lines and nulls it.
     */
    private String[] titleText;
    private String[][] lines;
    int selected;
    /**
     * A flag of 1 blocks activation and value changes for that item.
     */
    private int[] itemFlags;
    private int[] itemCommand;
    /**
     * Rows fitting in the viewport, set only for horizontal lists and used by scrollToItem.
     */
    private int visibleRows;
    int rowHeight;
    /**
     * Saved marquee state of the selected item, reset whenever the selection moves.
     */
    private int itemBounce;
    private int itemDirection;
    private int itemTimer;
    /**
     * Width of the value column and its extra offset for type 5 items; allocated only for
     * horizontal lists holding type 4 or 5 items.
     */
    private int[] itemValueWidth;
    private int[] itemExtra2;
    /**
     * Current value index, value count and value labels per item; only removeItem and onKey touch
     * them here, so other code must fill them for items of types 4 and 5.
     */
    int[] valueIndex;
    int[] valueCount;
    String[][] valueLabels;

    /**
     * Multipliers for the spring update; each product is shifted right by 16, so they act as
     * fractions of 65536.
     */
    private static long springStiffness = 58982;
    private static long springDamping = 45875;

    /**
     * Image and fill color read by drawFrame; setFrame sets them just before each drawFrame call.
     */
    private static Image frameImage;
    private static int frameColor;

    /**
     * 0 draws every pixel of a line and 1 draws one pixel in every dottedValue; other modes draw
     * nothing.
     */
    private static int lineMode;
    private static int dottedValue;

    /**
     * Prepares count empty slots, with -1 in itemTypes marking an empty slot. Applies the shared
     * static fonts, and STYLE_POPUP unless a style was chosen before (buildPopup's). Items are added
     * with setItem and placed by layout.
     */
    public final void setup(final int layout, final int count, final int align) {
        this.layout = layout;
        // -1 lets the final layout start its selection search at item 0.
        this.selected = -1;
        this.scrollOffset = 0;
        this.scrollState = 0;
        this.alignFlags = align;
        this.scrollAccum = 0;
        this.titleAlign = align;
        this.itemTypes = new int[count];
        // -1 marks an empty slot, so setItem knows there is nothing to remove first.
        for (int i = 0; i < count; i++) {
            this.itemTypes[i] = -1;
        }
        this.titleText = new String[count];
        this.lines = new String[count][];
        this.itemCommand = new int[count];
        this.itemFlags = new int[count];
        this.itemCount = count;
        this.titleDirection = 1;
        this.hasTitle = false;
        this.itemDirection = 1;
        // -1 keeps resetFocus from registering a command.
        this.commandKeys[0] = -1;
        this.commandKeys[1] = -1;
        this.setFonts(alignFontSpec, baseFontSpec, itemFontSpec);
        // A style chosen before setup, including buildPopup's -1, is kept.
        if (this.style == 0) {
            this.setStyle(STYLE_POPUP);
        }
        this.screenWidth = Device.getScreenWidth();
        this.screenHeight = Device.getScreenHeight();
        this.bottomReserve = Device.getBottomReserve();
    }

    /**
     * Sets colors and flags for the known styles; any other value changes no flag but still sets
     * borderWidth, itemPad and style. STYLE_DETAIL keeps earlier title bar colors.
     */
    public final void setStyle(final int style) {
        switch (style) {
        case STYLE_POPUP:
            this.showBackground = false;
            this.titleOnTop = true;
            this.highlightColor = 0xffff00;
            this.rounded = false;
            this.scrollable = true;
            break;

        case STYLE_POPUP_ORANGE:
            this.showBackground = true;
            this.bgColorTop = 0xccffcc;
            this.bgColorBottom = 0x99ff99;
            this.titleOnTop = false;
            this.hasTitleBar = true;
            this.titleColorTop = 0xccccff;
            this.titleColorBottom = 0x9999ff;
            this.highlightColor = 0xffff00;
            this.rounded = false;
            this.scrollable = true;
            break;

        case STYLE_POPUP_BLUE:
            this.showBackground = true;
            this.bgColorTop = 0xccffcc;
            this.bgColorBottom = 0x99ff99;
            this.titleOnTop = true;
            this.hasTitleBar = true;
            this.titleColorTop = 0xccccff;
            this.titleColorBottom = 0x9999ff;
            this.highlightColor = 0xffff00;
            this.rounded = true;
            this.scrollable = false;
            break;

        case STYLE_DETAIL:
            this.showBackground = true;
            this.bgColorTop = 0xccffcc;
            this.bgColorBottom = 0x99ff99;
            this.titleOnTop = false;
            this.hasTitleBar = true;
            this.highlightColor = 0xffff00;
            this.rounded = true;
            this.scrollable = false;
            break;

        case STYLE_DEFAULT: // White background
            this.showBackground = true;
            this.bgColorBottom = this.bgColorTop = 0xffffff;
            this.titleOnTop = false;
            this.hasTitleBar = false;
            this.highlightColor = 0x90c0d6;
            this.rounded = false;
            this.scrollable = true;
            break;

        default:
            break;
        }
        // Runs after the switch, so an unknown style gets padding from whatever rounded already
        // held.
        if (rounded) {
            this.borderWidth = 1;
            this.itemPad = 1;
        } else {
            this.borderWidth = 4;
            this.itemPad = 4;
        }
        this.style = style;
    }

    public final void setTitle(final String title, final Image image, final int align) {
        // The image only decides whether a header exists; it is not stored. The text becomes
        // titleLines at the next layout.
        this.hasTitle = title != null || image != null;
        this.title = title;
        this.titleAlign = align;
    }

    public final void setItem(final int index, final int type, final String item, final int command) {
        // Replacing an occupied slot goes through removeItem so the selection can move off it
        // first.
        if (this.itemTypes[index] != -1) {
            this.removeItem(index);
        }
        this.itemTypes[index] = type;
        this.itemCommand[index] = command;
        // When gameMode is 2, item 0 gets its type and command but no label, so the title text
        // stays null.
        if (index == 0 && Rider.gameMode == 2) {
            return;
        }
        this.titleText[index] = item;
    }

    public final void removeItem(final int index) {
        // A removed selected item hands selection on: the next selectable item, or the previous
        // one if the search wrapped to a lower index. With items 0 to 4 selectable and 4 removed,
        // next wraps to 0, so prev gives 3.
        if (this.itemTypes[index] != -1 && this.selected == index) {
            this.selected = this.nextSelectable(index);
            if (this.selected < index) {
                this.selected = this.prevSelectable(index);
            }
        }
        this.titleText[index] = null;
        this.lines[index] = null;
        this.itemTypes[index] = -1;
        // valueLabels exists only when outside code has assigned it.
        if (this.valueLabels != null) {
            this.valueLabels[index] = null;
        }
    }

    /**
     * A null argument keeps the current font; each given font also refreshes its cached height.
     */
    public final void setFonts(final Object[] titleFont, final Object[] textFont, final Object[] itemFont) {
        if (titleFont != null) {
            this.titleFontSpec = titleFont;
            this.titleHeight = fontHeight(titleFont);
        }
        if (textFont != null) {
            this.textFontSpec = textFont;
            this.textFontHeight = fontHeight(textFont);
        }
        if (itemFont != null) {
            this.rowFontSpec = itemFont;
            this.rowFontHeight = fontHeight(itemFont);
        }
    }

    /**
     * Computes header size, each item's width and height into itemLayout, item tops, viewport size
     * and scroll arrow positions; unless measureOnly it then moves title and labels into
     * titleLines and lines, gives value items full width, snaps vertical viewports to whole lines,
     * fixes the selection and scrolls to it. A measureOnly pass leaves title and titleText in
     * place so the final pass can still read them.
     */
    final void layout(int w, int h, final boolean measureOnly) {
        // Shrinks by the frame so the frame paint adds around the list fits in w by h.
        if (this.rounded) {
            w -= FRAME_WIDTH;
            h -= FRAME_WIDTH;
        }
        this.width = w;
        this.height = h;
        this.contentX = this.borderWidth;
        this.contentWidth = w - (this.borderWidth << 1);

        if (this.hasTitle) {
            // Header is 4 px taller than the title font.
            this.headerHeight = Math.max(this.titleHeight, 0) + 4;
            int usedWidth = 0;
            // A title on top spans the whole screen; otherwise it spans the list.
            final int titleMaxW = this.titleOnTop ? this.screenWidth : this.width;
            if (this.title != null) {
                this.titleLines = new String[] { this.title };
            }
            int maxTitleWidth = 0;
            boolean hasLines = false;
            if (this.titleLines != null) {
                for (int i = 0; i < this.titleLines.length; i++) {
                    maxTitleWidth = Math.max(maxTitleWidth, measureText(this.titleFontSpec, this.titleLines[i]));
                }
                hasLines = true;
                if (!measureOnly) {
                    this.title = null;
                }
            }
            if (hasLines) {
                // Caps the text at the header width less 6, then adds 6 padding: text 200 wide in
                // a 176 header gives min(200, 170) + 6 = 176.
                this.titleWidth = Math.min(maxTitleWidth, titleMaxW - 6) + 6;
                usedWidth = this.titleWidth;
            } else {
                this.titleWidth = 0;
            }
            this.xBar = 0;
            if ((this.titleAlign & TITLE_CENTER) != 0) {
                // Centers by half the spare width: a 176 header with a 100 title gives an offset
                // of 38.
                this.xBar = titleMaxW - usedWidth >> 1;
            }
        } else {
            this.headerHeight = 0;
        }

        // Content starts below the header, with extra padding when the title sits on top of the
        // screen; without a title it starts after the padding.
        int contentTop;
        if (this.hasTitle) {
            contentTop = this.headerHeight;
            if (this.titleOnTop) {
                contentTop += this.itemPad;
            }
        } else {
            contentTop = this.itemPad;
        }
        this.contentY = contentTop;

        // Height left on screen after the bottom reserve.
        final int availableHeight = this.screenHeight - this.bottomReserve;
        final int bottom = this.y + this.height;
        // Viewport is the smaller of the space to the list's bottom less padding and the space to
        // the usable screen bottom: y 20, height 200, contentY 24, pad 4 gives 192, against 296 on
        // a 320 screen with no reserve.
        final int viewport = Math.min(bottom - this.contentY - this.itemPad, availableHeight - this.contentY);
        // Same limit with the arrow spaces taken out, used for the second pass that shows arrows.
        final int arrowViewport = Math.min(bottom - this.itemPad - downArrowSpace, availableHeight) - this.contentY
                - upArrowSpace;

        boolean hasValues = false;
        // Value arrays are needed only when a horizontal list holds type 4 or 5 items.
        if (this.layout == LAYOUT_HORIZONTAL) {
            for (int i = 0; i < this.itemCount; i++) {
                hasValues |= this.itemTypes[i] == 4 || this.itemTypes[i] == 5;
            }
        }

        this.itemLayout = new int[this.itemCount << 2];
        this.itemExtra = new int[this.itemCount];
        this.itemTextWidth = new int[this.itemCount];
        if (this.layout == LAYOUT_VERTICAL) {
            this.itemIndentCount = new int[this.itemCount];
        }
        if (hasValues) {
            this.itemExtra2 = new int[this.itemCount];
            this.itemValueWidth = new int[this.itemCount];
        }
        if (this.layout == LAYOUT_HORIZONTAL) {
            // Row height is the row font plus 4, shared by every text row of a horizontal list.
            this.rowHeight = Math.max(0, this.rowFontHeight + 4);
        }

        for (int i = 0; i < this.itemCount; i++) {
            this.itemExtra[i] = 0;
            int itemWidth = 0;
            // Type 5 reserves the widest value label plus 6; with no labels the column width is 0.
            if (this.itemTypes[i] == 5) {
                this.itemExtra2[i] = 0;
                int valueWidth = 0;
                if (this.valueLabels[i] != null) {
                    for (int j = 0; j < this.valueLabels[i].length; j++) {
                        final String cur = this.valueLabels[i][j];
                        if (cur != null) {
                            valueWidth = Math.max(valueWidth, measureText(this.rowFontSpec, cur));
                        }
                    }
                    valueWidth += 6;
                }
                this.itemValueWidth[i] = valueWidth;
                itemWidth = valueWidth;
            }
            if (this.layout == LAYOUT_VERTICAL) {
                this.itemIndentCount[i] = 0;
            }

            // Starts with already laid-out lines and replaces them only when a new label is
            // pending.
            String[] text = this.lines[i];
            final String label = this.titleText[i];
            if (label != null) {
                if (this.layout == LAYOUT_HORIZONTAL) {
                    text = new String[] { label };
                } else {
                    // Wraps in the content width less 6 padding and any value column.
                    final int wrapWidth = this.contentWidth - 6 - itemWidth;
                    // wrapLines reads its font from this static.
                    sharedFontSpec = this.textFontSpec;
                    text = wrapLines(label, wrapWidth, 0, 0, true);
                }
            }

            int textHeight;
            if (text != null) {
                int maxTextWidth = 0;
                for (int j = 0; j < text.length; j++) {
                    final String element = text[j];
                    int textWidth;
                    if (this.layout == LAYOUT_HORIZONTAL) {
                        textWidth = measureText(this.rowFontSpec, element);
                    } else {
                        textWidth = measureText(this.textFontSpec, element);
                    }
                    maxTextWidth = Math.max(maxTextWidth, textWidth);
                }
                // Clamps the text to the width that remains and adds 6 padding: 300 px text in a
                // 200 content area with no value column gives 194 + 6 = 200.
                final int innerWidth = Math.min(maxTextWidth, this.contentWidth - itemWidth - 6);
                this.itemTextWidth[i] = innerWidth + 6;
                itemWidth += this.itemTextWidth[i];

                int lineHeights;
                if (this.layout == LAYOUT_HORIZONTAL) {
                    lineHeights = this.rowFontHeight + 4;
                } else {
                    // Each wrapped line takes the text font plus 3: three lines of a 12 px font
                    // take 45 px.
                    lineHeights = this.textFontHeight * text.length + 3 * text.length;
                }
                textHeight = Math.max(0, lineHeights);

                // Clearing the label makes later layouts reuse lines instead of wrapping again.
                if (!measureOnly) {
                    this.titleText[i] = null;
                }
                this.lines[i] = text;
            } else {
                textHeight = 0;
            }

            // Value items span the full content width in the final layout so their value can sit
            // at the right edge.
            if (!measureOnly && (this.itemTypes[i] == 5 || this.itemTypes[i] == 4)) {
                itemWidth = this.contentWidth;
            }

            // Every horizontal row with text gets the same height.
            if (this.layout == LAYOUT_HORIZONTAL && textHeight > 0) {
                textHeight = this.rowHeight;
            }

            this.itemLayout[(i << 2) + ENTRY_WIDTH] = itemWidth;
            this.itemLayout[(i << 2) + ENTRY_HEIGHT] = textHeight;
        }

        for (int i = 0; i < this.itemCount; i++) {
            // Centering puts the item's left edge at half the spare width.
            if ((this.alignFlags & TITLE_CENTER) != 0) {
                this.itemLayout[(i << 2) + ENTRY_X] = this.contentWidth - this.itemLayout[(i << 2) + ENTRY_WIDTH] >> 1;
            }
        }

        // repeat the layout once with room for the scroll arrows if needed
        boolean withArrows = false;
        // Runs once, or twice when arrows are needed: the second pass reserves the arrow space,
        // recomputes positions and then ends the loop.
        do {
            if (withArrows) {
                this.contentY = contentTop + upArrowSpace;
                this.viewportHeight = arrowViewport;
                this.arrowX = this.width >> 1;
                this.upArrowY = this.contentY - upArrowSpace + (upArrowSpace >> 1);
                this.downArrowY = this.contentY + this.viewportHeight + (downArrowSpace >> 1);
            } else {
                this.viewportHeight = viewport;
            }

            // Vertical lists keep 2 px above and below; the final layout trims the viewport to
            // whole lines and centers the remainder: 96 px with 15 px lines leaves 6, so contentY
            // moves down 3 and the viewport becomes 90.
            if (this.layout == LAYOUT_VERTICAL) {
                this.contentY += 2;
                this.viewportHeight -= 4;
                if (!measureOnly) {
                    final int lineHeight = this.textFontHeight + 3;
                    this.contentY += this.viewportHeight % lineHeight >> 1;
                    this.viewportHeight = this.viewportHeight / lineHeight * lineHeight;
                }
            }

            int top = 0;
            for (int i = 0; i < this.itemCount; i++) {
                this.itemLayout[(i << 2) + ENTRY_Y] = top;
                top += this.itemLayout[(i << 2) + ENTRY_HEIGHT];
                // Vertical items start on line boundaries: with 15 px lines, a running top of 20
                // rounds up to 30.
                if (this.layout == LAYOUT_VERTICAL && top != 0) {
                    top = ((top - 1) / (this.textFontHeight + 3) + 1) * (this.textFontHeight + 3);
                }
            }

            // With no items, contentHeight keeps its earlier value.
            if (this.itemCount > 0) {
                this.contentHeight = this.itemLayout[(this.itemCount - 1 << 2) + ENTRY_Y]
                        + this.itemLayout[(this.itemCount - 1 << 2) + ENTRY_HEIGHT];
            }

            // The second pass ends the loop; overflow asks for a second pass; a scrollable final
            // layout with room for three or more rows or lines also gets arrows.
            if (withArrows) {
                withArrows = false;
            } else if (this.contentHeight > this.viewportHeight) {
                withArrows = true;
            } else if (!measureOnly && this.scrollable) {
                if (this.layout == LAYOUT_HORIZONTAL && arrowViewport / this.rowHeight >= 3) {
                    withArrows = true;
                } else if (this.layout == LAYOUT_VERTICAL && arrowViewport / (this.textFontHeight + 3) >= 3) {
                    withArrows = true;
                }
            }
        } while (withArrows);

        // A measuring pass leaves selection and scroll untouched.
        if (measureOnly) {
            return;
        }

        if (this.layout == LAYOUT_HORIZONTAL) {
            this.visibleRows = this.viewportHeight / this.rowHeight;
        }

        // Keeps a selectable selection and otherwise moves to the nearest selectable item before
        // it, wrapping: with selected 0 and items 1 and 3 selectable among 4, next gives 1 and
        // prev from 1 gives 3.
        if (this.selected == -1) {
            this.selected = 0;
        }
        this.selected = this.nextSelectable(this.selected);
        if (this.selected != -1) {
            this.selected = this.prevSelectable(this.selected);
        }
        // Scroll restarts at the top before scrollToItem places the selection.
        this.scrollOffset = 0;
        if (this.selected != -1) {
            this.scrollToItem(this.selected);
        }
    }

    /**
     * Re-registers the commands for the current selection, stops key scrolling and restarts the
     * title marquee timer.
     */
    public final void reset() {
        this.resetFocus();
        this.scrollState = 0;
        this.titleTimer = 0;
    }

    /**
     * Advances key scrolling of vertical lists, then the title and selected item marquees, and
     * returns the pending event array once, or null.
     */
    public final int[] tick(final int dt) {
        // Check whether we need to scroll
        if (this.scrollState != 0 && this.contentHeight > this.viewportHeight) {
            int totalScrollDist;

            this.scrollAccum += dt;

            // Converts collected dt into pixels at one line per ANIM_SPEED and keeps the
            // remainder: with 15 px lines, 50 becomes 2 px and 10 is kept.
            totalScrollDist = (this.scrollAccum * (this.textFontHeight + 3)) / ANIM_SPEED;
            this.scrollAccum -= (totalScrollDist * ANIM_SPEED) / (this.textFontHeight + 3);

            if (this.scrollState == 2) {
                this.scrollOffset -= totalScrollDist;
            } else if (this.scrollState == 1) {
                this.scrollOffset += totalScrollDist;
            }

            // Second half of the lastKey handshake with onKey.
            if (this.lastKey == 2) {
                this.scrollState = 0;
            } else {
                this.lastKey = 1;
            }

            // Clamps so the content bottom never rises above the viewport bottom.
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewportHeight);
        }

        if (this.hasTitle) {
            final String[] text = this.titleLines;

            if (text != null) {
                // cause title to scroll
                this.bounceTimer = this.titleTimer;
                this.bounceOffset = this.titleBounce;
                this.scrollDirection = this.titleDirection;

                // Bounces when the title is wider than its header less padding.
                this.animate(dt, measureText(this.titleFontSpec, text[0]), this.titleWidth - 6);

                this.titleBounce = this.bounceOffset;
                this.titleDirection = this.scrollDirection;
                this.titleTimer = this.bounceTimer;
            }
        }

        for (int i = 0; i < this.itemCount; i++) {
            // Only the selected item animates, and item 0 never does when gameMode is 2.
            if (i == this.selected && (Rider.gameMode != 2 || i != 0) && this.lines[i] != null) {
                // The timer is swapped for the selected item even when it has no text.
                this.bounceTimer = this.itemTimer;
                final String[] text = this.lines[i];
                if (text != null) {
                    // cause item to scroll
                    this.bounceOffset = this.itemBounce;
                    this.scrollDirection = this.itemDirection;

                    // Bounces when the first line is wider than the item's text box less padding.
                    this.animate(dt, measureText(this.rowFontSpec, text[0]), this.itemTextWidth[i] - 6);

                    this.itemBounce = this.bounceOffset;
                    this.itemDirection = this.scrollDirection;
                }
                this.itemTimer = this.bounceTimer;
            }
        }

        // Delivers the event once; onKey accepts input again after this.
        if (this.eventPending) {
            this.eventPending = false;
            return this.eventResult;
        }
        return null;
    }

    /**
     * Draws title bar, background, rounded frame, title, visible items and scroll arrows with
     * basex, basey as the top-left inside any frame, and restores the caller's clip at the end.
     */
    public final void paint(final Graphics g, int basex, int basey) {
        // Matches the 8 px that layout took off a rounded list.
        if (this.rounded) {
            basex += BORDER_WIDTH;
            basey += BORDER_WIDTH;
        }

        final int clipX = g.getClipX(), clipY = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

        int hx = 0, hy = 0;
        int hw = 0, hh = 0;
        int x = basex, y = basey, w = this.width, h = this.height;

        // A title on top spans the screen from 0,0; otherwise it covers the top of the list.
        if (this.hasTitle) {
            if (this.titleOnTop) {
                hx = 0;
                hy = 0;
                hw = this.screenWidth;
            } else {
                hx = basex;
                hy = basey;
                hw = this.width;
            }
            hh = this.headerHeight;
        }

        // The title bar comes first so the background starts below it.
        if (this.hasTitle && this.hasTitleBar) {
            // paint the gradient on top
            g.setClip(hx, hy, hw, hh);
            fillGradient(g, hx, hy, hw, hh, this.titleColorTop, this.titleColorBottom, 2);
            y += hh;
            h -= hh;
        }

        if (this.showBackground) {
            // paint the background using a gradient
            g.setClip(x, y, w, h);
            fillGradient(g, x, y, w, h, this.bgColorTop, this.bgColorBottom, 2);
        }

        // The frame sits outside the list: it undoes the header shift when the title bar is
        // inside, widens by 4 px each side, draws blue rectangles at insets 0, 1 and 3 with one in
        // the background color at inset 2, then restores the clip.
        if (this.rounded) {
            // paint a border
            if (!this.titleOnTop && this.hasTitleBar) {
                y -= hh;
                h += hh;
            }
            x -= BORDER_WIDTH;
            y -= BORDER_WIDTH;
            w += FRAME_WIDTH;
            h += FRAME_WIDTH;

            final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();
            g.setClip(x, y, w, h);

            g.setColor(0x0000ff);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.drawRect(x + 3, y + 3, w - 7, h - 7);
            g.setColor(this.bgColorTop);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);

            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }

        // The title uses drawItemText with index -2, which selects titleLines and the title font.
        int yTemp = basey;
        if (this.hasTitle) {
            final int titleX = hx + this.xBar;
            this.drawItemText(g, -2, titleX, hy, this.titleWidth, hh);
            g.setClip(titleX, hy, hw, this.headerHeight);
            yTemp += this.headerHeight;
        }

        // Limits item drawing to the body below the header.
        g.setClip(basex, yTemp, this.width, this.height - this.headerHeight);

        // center short content vertically
        if ((this.alignFlags & CONTENT_CENTER_VERTICAL) != 0 && this.contentHeight < this.viewportHeight) {
            // Moves content down by half the spare height: viewport 90 and content 30 give 30.
            basey += this.viewportHeight - this.contentHeight >> 1;
        }

        // Horizontal rows are drawn only when fully inside the viewport; their y is relative to
        // the viewport until then.
        if (this.layout == LAYOUT_HORIZONTAL) {
            for (int i = 0; i < this.itemCount; i++) {
                x = basex + this.contentX + this.itemLayout[(i << 2) + ENTRY_X];
                y = this.itemLayout[(i << 2) + ENTRY_Y] - this.scrollOffset;
                w = this.itemLayout[(i << 2) + ENTRY_WIDTH];
                h = this.itemLayout[(i << 2) + ENTRY_HEIGHT];
                if (y >= 0 && y + h <= this.viewportHeight) {
                    y += basey + this.contentY;

                    g.setClip(basex + this.contentX, basey + this.contentY, this.contentWidth, this.viewportHeight);
                    this.drawItem(g, i, x, y, w, h, basex);
                }
            }
        } else if (this.layout == LAYOUT_VERTICAL) {
            // Vertical items are drawn when any part is visible; drawItemText then skips lines
            // outside the clip.
            for (int i = 0; i < this.itemCount; i++) {
                x = this.contentX + this.itemLayout[(i << 2) + ENTRY_X];
                y = this.contentY + this.itemLayout[(i << 2) + ENTRY_Y] - this.scrollOffset;
                w = this.itemLayout[(i << 2) + ENTRY_WIDTH];
                h = this.itemLayout[(i << 2) + ENTRY_HEIGHT];
                if (y + h >= this.contentY && y < this.contentY + this.viewportHeight) {
                    g.setClip(basex + this.contentX, basey + this.contentY, this.contentWidth, this.viewportHeight);
                    this.drawItem(g, i, basex + x, basey + y, w, h, basex);
                }
            }
        }

        // Arrows appear only where content is hidden above or below.
        final boolean showTop = this.scrollOffset > 0;
        final boolean showBottom = this.scrollOffset + this.viewportHeight < this.contentHeight;

        if (showTop) {
            x = basex + this.arrowX;
            y = basey + this.upArrowY;

            // Centers the image on the arrow point and clips to its top half.
            x -= scrollArrow.getWidth() >> 1;
            y -= scrollArrow.getHeight() >> 2;
            g.setClip(x, y, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
            g.drawImage(scrollArrow, x, y, Graphics.TOP | Graphics.LEFT);
        }

        if (showBottom) {
            x = basex + this.arrowX;
            y = basey + this.downArrowY;

            x -= scrollArrow.getWidth() >> 1;
            y -= scrollArrow.getHeight() >> 2;
            g.setClip(x, y, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
            // Draws the image half its height higher so its bottom half falls in the clip.
            g.drawImage(scrollArrow, x, y - (scrollArrow.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        // Restores the clip the caller had on entry.
        g.setClip(clipX, clipY, cw, ch);
    }

    public final void paint(final Graphics g) {
        this.paint(g, this.x, this.y);
    }

    /**
     * Turns key input into scrolling, selection moves, value changes or one pending event; state 0
     * works on Device game actions, state 1 ends scrolling and state 3 compares raw key codes with
     * commandKeys.
     */
    public final void onKey(int key, final int state) {
        int resultKey = -1;
        if (!this.eventPending) {
            switch (state) {
            case 0: {
                final int keyAction = Device.getGameAction(key);
                // Modify selected item, if applicable
                if (this.layout == LAYOUT_HORIZONTAL && this.selected != -1
                        && (this.itemTypes[this.selected] == 4 || this.itemTypes[this.selected] == 5)
                        && this.itemFlags[this.selected] != 1) {
                    final int oldIndex = this.valueIndex[this.selected];
                    if (keyAction == 52) {
                        this.valueIndex[this.selected]--;
                    } else if (keyAction == 54) {
                        this.valueIndex[this.selected]++;
                    }
                    this.valueIndex[this.selected] = (this.valueIndex[this.selected] + this.valueCount[this.selected])
                            % this.valueCount[this.selected];
                    if (this.valueIndex[this.selected] != oldIndex) {
                        resultKey = 1;
                    }
                }
                // Action 53: in horizontal lists, type 0 raises an item event, types 4 and 5 step
                // their value forward and raise one, other types do nothing; in vertical lists it
                // raises a command event carrying commandKeys[0].
                if (keyAction == 53) {
                    if (this.layout == LAYOUT_HORIZONTAL) {
                        if (this.selected != -1 && this.itemFlags[this.selected] != 1) {
                            if (this.itemTypes[this.selected] == 0) {
                                resultKey = 1;
                                break;
                            }
                            if (this.itemTypes[this.selected] != 5 && this.itemTypes[this.selected] != 4) {
                                break;
                            }
                            this.valueIndex[this.selected] = (this.valueIndex[this.selected] + 1)
                                    % this.valueCount[this.selected];
                            resultKey = 1;
                        }
                        break;
                    }
                    resultKey = 0;
                    key = this.commandKeys[0];
                    break;
                }
                // Action 50 moves to the previous selectable item in horizontal lists and starts
                // scrolling up in vertical ones; action 56 does the same downward.
                if (keyAction == 50) {
                    if (this.layout == LAYOUT_HORIZONTAL) {
                        final int t = this.prevSelectable(this.selected);
                        if (t != -1) {
                            this.scrollToItem(t);
                            this.resetFocus();
                        }
                        break;
                    }
                    if (this.layout == LAYOUT_VERTICAL) {
                        this.scrollState = 2;
                        this.lastKey = 0;
                    }
                    break;
                }
                if (keyAction == 56) {
                    if (this.layout == LAYOUT_HORIZONTAL) {
                        final int t = this.nextSelectable(this.selected);
                        if (t != -1) {
                            this.scrollToItem(t);
                            this.resetFocus();
                        }
                        break;
                    }
                    if (this.layout == LAYOUT_VERTICAL) {
                        this.scrollState = 1;
                        this.lastKey = 0;
                    }
                }
                break;
            }
            case 1:
                // Release stops scrolling at once if tick already stepped; otherwise tick applies
                // one step and then stops.
                if (this.lastKey == 1) {
                    // released before the scroll started: stop scrolling
                    this.scrollState = 0;
                    break;
                }
                this.lastKey = 2;
                break;
            case 3:
                // commandKeys[1] raises a command event; commandKeys[0] on a selected, enabled
                // item steps any value and raises an item event instead. Vertical lists raise a
                // command event for any key.
                if (this.layout == LAYOUT_HORIZONTAL) {
                    if (key == this.commandKeys[1]) {
                        resultKey = 0;
                    }
                    if (this.selected != -1 && this.itemFlags[this.selected] != 1 && key == this.commandKeys[0]) {
                        if (this.itemTypes[this.selected] == 4 || this.itemTypes[this.selected] == 5) {
                            this.valueIndex[this.selected] = (this.valueIndex[this.selected] + 1)
                                    % this.valueCount[this.selected];
                        }
                        resultKey = 1;
                    }
                    break;
                }
                resultKey = 0;
                break;
            default:
                break;
            }
        }

        // An item event carries the selected item's command; a command event carries the key,
        // which for action 53 in vertical lists is commandKeys[0].
        if (resultKey != -1) {
            this.eventPending = true;
            this.eventResult[0] = resultKey;
            if (resultKey == 1) {
                this.eventResult[1] = this.itemCommand[this.selected];
                return;
            }
            this.eventResult[1] = key;
        }
    }

    /**
     * Selects the first selectable item at or after targetIndex, resets the item marquee and
     * scrolls in whole rows. Rows come from rowHeight and visibleRows, set by horizontal layouts.
     */
    public final void scrollToItem(final int targetIndex) {
        this.selected = this.nextSelectable(targetIndex - 1);
        if (this.selected == -1) {
            return;
        }
        this.itemTimer = 0;
        this.itemBounce = 0;
        this.itemDirection = 0;
        if (this.contentHeight > this.viewportHeight) {
            final int currentRow = this.scrollOffset / this.rowHeight;
            final int maxRow = this.contentHeight / this.rowHeight;
            final int targetRow = this.itemLayout[(targetIndex << 2) + ENTRY_Y] / this.rowHeight;

            // Keeps the current first row when the target stays visible and otherwise centers it,
            // then clamps: 5 rows, row 0, target 7 and 10 rows give max(0, 5) = 5, min(5, 5) = 5,
            // min(5, 10 - 5) = 5.
            int start = Math.max(currentRow, targetRow - (this.visibleRows >> 1));
            start = Math.min(start, targetRow - (this.visibleRows - 1 >> 1));
            start = Math.max(start, 0);
            start = Math.min(start, maxRow - this.visibleRows);

            this.scrollOffset = start * this.rowHeight;
        } else {
            this.scrollOffset = 0;
        }
    }

    /**
     * Fill rectangle with a vertical gradient.
     */
    private static void fillGradient(final Graphics g, final int x, final int y, final int w, final int h,
            final int colorTop, final int colorBottom, int step) {
        // Each band of step pixels gets one color interpolated between the two; the last band is
        // cut to fit.
        if (colorTop == colorBottom) {
            // if both colors are the same, a single rectangle is enough
            g.setColor(colorTop);
            g.fillRect(x, y, w, h);
            return;
        }

        // Deltas can be negative when the bottom color is darker.
        final int rt = (colorTop >> 16) & 0xff;
        final int gt = (colorTop >> 8) & 0xff;
        final int bt = colorTop & 0xff;
        final int dr = ((colorBottom >> 16) & 0xff) - rt;
        final int dg = ((colorBottom >> 8) & 0xff) - gt;
        final int db = (colorBottom & 0xff) - bt;
        // advance this many pixels at a time
        for (int p = 0; p < h; p += step) {
            // With h 5 and step 2, bands start at 0, 2 and 4, and the last one shrinks to 1 px.
            if (p + step > h) {
                step = h - p;
            }
            // by using h-1 the last band reaches the bottom color
            final int ot = (p * dr) / (h - 1);
            final int og = (p * dg) / (h - 1);
            final int ob = (p * db) / (h - 1);
            g.setColor(rt + ot, gt + og, bt + ob);

            g.fillRect(x, y + p, w, step);
        }
    }

    /**
     * Sets the font for wrapLines, which clears it again.
     */
    public static String[] wrapText(final String text, final Object[] font, final int width) {
        sharedFontSpec = font;
        return wrapLines(text, width, 0, 0, true);
    }

    /**
     * Ping-pong marquee: offset runs from -25 to the overflow plus 25 and reverses at each end.
     * drawItemText shifts only for offsets of 0 or more and caps the shift at the overflow, so the
     * text pauses at both ends: text 150 wide in 100 px gives a bounce limit of 75 and a shift
     * capped at 50.
     */
    private void animate(final int dt, final int width, final int maxWidth) {
        int bounceMax = width - maxWidth;
        if (bounceMax <= 0) {
            this.bounceOffset = 0;
            return;
        }
        bounceMax += SCROLL_ANIMATION_OVERFLOW;

        // Large dt is caught up in several one-pixel steps; the timer ends between 0 and
        // SCROLL_ANIMATION_LEN.
        this.bounceTimer -= dt;
        while (this.bounceTimer < 0) {
            if (this.scrollDirection == 1) {
                this.bounceOffset++;
            } else {
                this.bounceOffset--;
            }

            if (this.bounceOffset > bounceMax) {
                this.bounceOffset = bounceMax;
                this.scrollDirection = 0;
            } else if (this.bounceOffset < -SCROLL_ANIMATION_OVERFLOW) {
                this.bounceOffset = -SCROLL_ANIMATION_OVERFLOW;
                this.scrollDirection = 1;
            }

            this.bounceTimer += SCROLL_ANIMATION_LEN;
        }
    }

    /**
     * Draws one item: highlight or touch frame, its text, and for type 5 its current value label.
     */
    private void drawItem(final Graphics g, final int i, final int x, final int y, final int w, final int h, final int startX) {
        final int tWidth = this.itemTextWidth[i];
        int textX = this.itemExtra[i];

        if (this.layout == LAYOUT_VERTICAL && tWidth > 0) {
            textX = 0;
        }

        // If the item is selected, highlight it
        if (i == this.selected && this.layout == LAYOUT_HORIZONTAL && !Device.touchMode) {
            g.setColor(this.highlightColor);
            g.fillRect(startX + this.contentX, y, this.contentWidth, h);
        }
        // in touch mode every item gets a frame
        if (this.layout == LAYOUT_HORIZONTAL && i != -2 && Device.touchMode) {
            if (Rider.gameMode != 2 || i != 0) {
                if (i == this.selected) {
                    setFrame(null, 425728);
                } else {
                    setFrame(null, 3740165);
                }
            }
            // drawFrame leaves the clip set to the row, so the text below is clipped to it.
            drawFrame(g, startX + this.contentX, y, this.contentWidth, h);
        }

        // Draw actual text
        this.drawItemText(g, i, x + textX, y, tWidth, h);

        if (this.itemTypes[i] == 5) {
            // display value
            final int offsetXW = this.itemValueWidth[i];
            final int offsetXL = this.itemExtra2[i];
            // Value label sits at the right edge of the item, after the extra offset, with 3 px
            // padding and centered vertically.
            final int offsetX = x + w - offsetXW - offsetXL;

            final int idx = this.valueIndex[i];
            final String str;
            if (this.valueLabels[i] != null && (str = this.valueLabels[i][idx]) != null) {
                final int offsetY = y + (h - this.rowFontHeight >> 1);
                drawText(this.rowFontSpec, g, str, offsetX + offsetXL + 3, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws title text when i is -2, or item i's lines, in the matching font; vertical items draw
     * every visible line and others draw one marquee line.
     */
    private void drawItemText(final Graphics g, final int i, int x, final int y, final int w, final int h) {
        int fontHeight;
        Object[] font;
        String[] content;

        if (i == -2) {
            content = this.titleLines;
        } else {
            content = this.lines[i];
        }
        if (content == null) {
            return;
        }

        // add a tiny horizontal offset
        x += 3;

        // Select the font to write with
        if (i == -2) {
            fontHeight = this.titleHeight;
            font = this.titleFontSpec;
        } else if (this.layout == LAYOUT_HORIZONTAL) {
            fontHeight = this.rowFontHeight;
            font = this.rowFontSpec;
        } else {
            fontHeight = this.textFontHeight;
            font = this.textFontSpec;
        }

        // Draws only lines that meet the clip: lines of 15 px at textY 10 with clip 40..100 give
        // first 2 and last min(2 + 4, length).
        if (i != -2 && this.layout == LAYOUT_VERTICAL) {
            final int lineHeight = fontHeight + 3;
            final int textY = y;

            // Only display visible lines
            final int clipTop = g.getClipY();
            final int clipHeight = g.getClipHeight();

            int first = 0;
            if (textY < clipTop) {
                first = (clipTop - textY) / lineHeight;
            }
            int last = clipTop + clipHeight - (textY + first * lineHeight);
            if (last != 0) {
                last = (last - 1) / lineHeight + 1; // ceil(last/lineHeight)
            }
            last = Math.min(first + last, this.lines[i].length);

            final int indent = this.itemExtra[i];
            final int indentC = this.itemIndentCount[i];

            for (int j = first; j < last; j++) {
                final String t = this.lines[i][j];
                int lx = x;
                final int ly = textY + lineHeight * j;
                // Indented lines come first; other lines are centered, with the 3 px start offset
                // taken back.
                if (j < indentC) {
                    lx += indent;
                } else if ((this.alignFlags & TITLE_CENTER) != 0) {
                    // center
                    lx += (w - measureText(font, t) >> 1) - 3;
                }
                drawText(font, g, t, lx, ly, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Display one-liner
            final int textY = y + (h - fontHeight >> 1);

            // Check if the text fits without having to scroll
            final int tWidth = measureText(font, content[0]);
            // The text fits when it leaves 3 px on each side.
            final boolean fits = tWidth <= w - 6;

            final int oldClipX = g.getClipX();
            final int oldClipY = g.getClipY();
            final int oldClipW = g.getClipWidth();
            final int oldClipH = g.getClipHeight();

            // If text doesn't fit, set clip and scroll if appropriate
            if (!fits) {
                final int right = oldClipX + oldClipW;
                final int bottom = oldClipY + oldClipH;
                final int left = Math.max(oldClipX, x);
                final int top = Math.max(oldClipY, y);
                g.setClip(left, top, Math.max(left, Math.min(right, x + (w - 6))) - left,
                        Math.max(top, Math.min(bottom, y + h)) - top);

                // Shifts left by the bounce offset, capped at the overflow so the text ends at the
                // right edge.
                if (i == -2) {
                    // Title
                    if (this.titleBounce >= 0) {
                        x -= Math.min(tWidth - (this.titleWidth - 6), this.titleBounce);
                    }
                } else if (i == this.selected && (Rider.gameMode != 2 || i != 0) && this.itemBounce >= 0) {
                    // Item
                    x -= Math.min(tWidth - (this.itemTextWidth[i] - 6), this.itemBounce);
                }
            }

            // Draw the text
            drawText(font, g, content[0], x, textY, Graphics.TOP | Graphics.LEFT);

            // Restore previous clip
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    /**
     * Runs after the selection moves. Command key 0 is added only when the selected item's flag
     * is not 1. Command key 1 is always added when set. Vertical lists return to the top.
     */
    private void resetFocus() {
        // Clearing first removes commands left from the previous selection.
        Device.clearCommands();
        int t = 0;
        // Reads a flag only for a valid selection; otherwise t stays 0 and command 0 is added.
        if (this.itemFlags != null && this.selected < this.itemFlags.length && this.selected != -1) {
            t = this.itemFlags[this.selected];
        }
        if (this.commandKeys[0] != -1 && t != 1) {
            Device.addCommand(this.commandKeys[0], 0);
        }
        if (this.commandKeys[1] != -1) {
            Device.addCommand(this.commandKeys[1], 0);
        }
        if (this.layout == LAYOUT_VERTICAL) {
            this.scrollOffset = 0;
        }
        this.itemTimer = 0;
    }

    /**
     * Cyclic search starting after c that tries every index once, c itself last; -1 starts at 0.
     * With 4 items and c 3 it tries 0, 1, 2, 3.
     */
    private int nextSelectable(int c) {
        if (this.itemCount == 0) {
            return -1;
        }
        for (int i = this.itemCount; i > 0; --i) {
            c++;
            c %= this.itemCount;
            if (this.isSelectable(c)) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Adding itemCount - 1 steps back without going negative; c of -1 starts the search at the
     * last item.
     */
    private int prevSelectable(int c) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (c == -1) {
            c = 0;
        }
        for (int i = this.itemCount; i > 0; --i) {
            c += this.itemCount - 1;
            c %= this.itemCount;

            if (this.isSelectable(c)) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Item 0 cannot be selected in gameMode 2.
     */
    private boolean isSelectable(final int i) {
        if (Rider.gameMode == 2 && i == 0) {
            return false;
        }
        return this.itemTypes[i] == 0 || this.itemTypes[i] == 3 || this.itemTypes[i] == 4
                || this.itemTypes[i] == 5 || this.itemTypes[i] == 7;
    }

    /**
     * Splits label at each backslash-n marker, then fills lines greedily by char widths, breaking
     * at the last space, else after the rear-most '.' or '/', else before the char that
     * overflowed. With 5 px chars and width 12, "ab cd" gives "ab" and "cd".
     */
    private static String[] wrapLines(final String label, final int width, final int r, final int ii,
            final boolean addSpace) {
        // Characters after which a long word may break.
        final char[] c = { '.', '/' };

        // A bordered font is 2 px wider, so the room shrinks to match measureText.
        final int width2 = width - (((boolean[]) sharedFontSpec[FONT_CFG_BORDER])[0] ? 2 : 0);

        int s = 0;
        int e = 0;
        final int l = label.length();
        final Vector temp = new Vector();

        // An empty label still yields one empty line.
        if (label.length() == 0) {
            temp.addElement(label);
        }

        while (e < l) {

            // check for newlines
            e = label.indexOf("\\n", s);
            if (e == -1) {
                e = l;
            }

            boolean wantBreak = false;

            // break too long lines at the last space, or else after the
            // rear-most '.' or '/'
            while (!wantBreak) {
                int q = s;
                int w = 0;
                int lastSpace = -1;
                // Stops one char past the first that overflows, so q - 1 is the last char that
                // fitted.
                while (w <= width2 && q < e) {
                    final char ch = label.charAt(q);
                    w += ((Font) sharedFontSpec[FONT_CFG_FONT]).charWidth(ch);
                    q++;
                    if (ch == ' ') {
                        lastSpace = q;
                    }
                }

                if (q == e && w <= width2) {
                    // nothing to break, just add it to the array
                    wantBreak = true;
                } else if (lastSpace != -1) {
                    // break on lastspace
                    q = lastSpace - 1;
                } else {
                    // Without a space the overflowing char starts the next line unless a break
                    // char is found.
                    q = q - 1;

                    boolean done = false;
                    // look for the rear-most break
                    for (int k = q; k > s && !done; --k) {
                        final char ch = label.charAt(k);

                        for (int i = c.length; --i >= 0 && !done;) {
                            if (ch == c[i]) {
                                q = k + 1; // break after this character
                                done = true;
                            }
                        }
                    }
                }
                temp.addElement(label.substring(s, q));

                // A segment ending at a marker skips its two chars; at the string's end nothing is
                // skipped, so s reaches l and the loops end.
                if (wantBreak && q < l) {
                    // skip the newline marker
                    q += 2;
                } else if (lastSpace != -1) {
                    q++;
                }

                s = q;
            }
        }

        // Convert vector into a string array
        final String[] lines = new String[temp.size()];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = (String) temp.elementAt(i);
        }

        // Resets the font argument for the next caller.
        sharedFontSpec = null;

        return lines;
    }

    /**
     * Fills a font spec in place; a border color of -1 turns the outline off, and a bordered font
     * measures 2 px wider and taller.
     */
    public static void setFont(final Object[] target, final Font font, final int color, final int borderColor) {
        target[FONT_CFG_BORDER] = new boolean[1];
        target[FONT_CFG_COLORS] = new int[2];
        target[FONT_CFG_FONT] = font;

        ((int[]) target[FONT_CFG_COLORS])[0] = color;
        ((int[]) target[FONT_CFG_COLORS])[1] = borderColor;
        ((boolean[]) target[FONT_CFG_BORDER])[0] = borderColor != -1;
    }

    /**
     * Adds 2 for the outline so boxes hold the outlined text.
     */
    private static int measureText(final Object[] fontSpec, final String string) {
        return ((Font) fontSpec[FONT_CFG_FONT]).stringWidth(string)
                + (((boolean[]) fontSpec[FONT_CFG_BORDER])[0] ? 2 : 0);
    }

    public static final int fontHeight(final Object[] fontSpec) {
        return ((Font) fontSpec[FONT_CFG_FONT]).getHeight()
                + (((boolean[]) fontSpec[FONT_CFG_BORDER])[0] ? 2 : 0);
    }

    public static final void drawText(final Object[] fontSpec, final Graphics g, final String string, int x,
            int y, final int anchor) {

        // Draws in the spec's colors and puts the caller's color back, but leaves the spec's font
        // set.
        g.setFont((Font) fontSpec[FONT_CFG_FONT]);
        final int color = g.getColor();

        // Moves the text 1 px inward per anchor, then draws the border color at four 1 px offsets
        // to form the outline under the main text.
        if (((boolean[]) fontSpec[FONT_CFG_BORDER])[0]) {
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }
            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }

            g.setColor(((int[]) fontSpec[FONT_CFG_COLORS])[1]);

            g.drawString(string, x, y - 1, anchor);
            g.drawString(string, x - 1, y, anchor);
            g.drawString(string, x + 1, y, anchor);
            g.drawString(string, x, y + 1, anchor);
        }

        g.setColor(((int[]) fontSpec[FONT_CFG_COLORS])[0]);
        g.drawString(string, x, y, anchor);
        g.setColor(color);
    }

    /**
     * Creates the spring state in a three-slot Object[]: a fixed point copied from initial, a free
     * point straight above it by the rest length, and the variables scaled by 65536 to match the
     * shifts in stepSpring.
     */
    public static void initSpring(final Object[] target, final long[] initial) {
        target[SPRING_VARS] = new long[5];
        ((long[]) target[SPRING_VARS])[SPRING_MIN] = 196608L;
        ((long[]) target[SPRING_VARS])[SPRING_MAX] = 262144L;
        ((long[]) target[SPRING_VARS])[SPRING_POS] = 196608L;
        ((long[]) target[SPRING_VARS])[SPRING_CUR] = ((long[]) target[SPRING_VARS])[SPRING_POS];

        final long[] fixed = new long[2];
        Rider.copyVector(fixed, initial);
        target[SPRING_FIXED] = fixed;
        final long[] free = new long[2];
        Rider.setPointLong(free, ((long[]) target[SPRING_FIXED])[0],
                initial[1] - ((long[]) target[SPRING_VARS])[SPRING_POS]);
        target[SPRING_FREE] = free;
    }

    /**
     * Measures the current length between the points with an integer square root, with the
     * horizontal term divided by 500 * dt, and caps it. It then applies a damped pull toward the
     * rest length, eases back halfway when outside the bounds, and places the free point from the
     * fixed point along center scaled by the new length.
     */
    public static final void stepSpring(final Object[] target, final long dt, final long[] center) {
        final long[] fixed = (long[]) target[SPRING_FIXED];
        final long[] free = (long[]) target[SPRING_FREE];
        final long[] vars = (long[]) target[SPRING_VARS];

        vars[SPRING_CUR] = ((fixed[1] - free[1]) * (fixed[1] - free[1]) >> 16)
                + ((fixed[0] - free[0]) * (fixed[0] - free[0]) >> 16 << 16) / (500L * dt);
        vars[SPRING_CUR] = Rider.integerSqrt(vars[SPRING_CUR]);
        if (vars[SPRING_CUR] > 1310720L) {
            vars[SPRING_CUR] = 1310720L;
        }

        vars[SPRING_VELOCITY] = (vars[SPRING_VELOCITY] * springDamping >> 16)
                + ((vars[SPRING_POS] - vars[SPRING_CUR]) * springStiffness >> 16);
        vars[SPRING_CUR] = vars[SPRING_CUR] + (vars[SPRING_VELOCITY] * (dt << 1) >> 16);

        // Moves halfway back toward a violated bound: 1000 below the minimum moves up 500.
        if (vars[SPRING_CUR] < vars[SPRING_MIN]) {
            vars[SPRING_CUR] = vars[SPRING_CUR] + (vars[SPRING_MIN] - vars[SPRING_CUR] >> 1);
        }
        if (vars[SPRING_CUR] > vars[SPRING_MAX]) {
            vars[SPRING_CUR] = vars[SPRING_CUR] + (vars[SPRING_MAX] - vars[SPRING_CUR] >> 1);
        }

        free[1] = fixed[1] - (center[1] * vars[SPRING_CUR] >> 16);
        free[0] = fixed[0] - (center[0] * vars[SPRING_CUR] >> 16);
    }

    public static final void setMinBound(final Object[] target, final long value) {
        ((long[]) target[SPRING_VARS])[SPRING_MIN] = value;
    }

    public static final void setMaxBound(final Object[] target, final long value) {
        ((long[]) target[SPRING_VARS])[SPRING_MAX] = value;
    }

    /**
     * Sets both rest and current length, so the spring starts at rest.
     */
    public static final void setPosition(final Object[] target, final long value) {
        ((long[]) target[SPRING_VARS])[SPRING_POS] = value;
        ((long[]) target[SPRING_VARS])[SPRING_CUR] = value;
    }

    /**
     * Must run before buildPopup, which writes into this array.
     */
    public static void initSizes(final Object[] target) {
        target[SIZES] = new int[2];
    }

    public static final void createPopup(final Object[] target, final String caption, final String action) {
        // Sizes the popup to the full screen with no image.
        buildPopup(target, caption, action, null, Device.getScreenWidth(), Device.getScreenHeight());
    }

    /**
     * Records the size, loads the frame image, wraps the caption and subtracts its and the image's
     * height, then builds a one-item vertical list showing action in the height left. The item
     * type is 1, which cannot be selected. An image from an earlier build stays unless clearPopup
     * ran.
     */
    public static final void buildPopup(final Object[] target, final String caption, final String action,
            final Image img, final int reqWidth, final int reqHeight) {
        if (img != null) {
            target[POPUP_IMAGE] = img;
        }
        ((int[]) target[SIZES])[WIDTH] = reqWidth;
        ((int[]) target[SIZES])[HEIGHT] = reqHeight;

        target[FRAME_IMAGE] = Device.loadImage(-1);

        int heightLeft = reqHeight;
        if (caption != null) {
            target[POPUP_TEXTLINES] = wrapText(caption, Rider.textFont, reqWidth);
            // Each caption line takes the font height plus 2, and the block adds 3: two lines of a
            // 14 px font take 35.
            heightLeft -= 3 + (fontHeight(Rider.textFont) + 2) * ((String[]) target[POPUP_TEXTLINES]).length;
        }
        if (target[POPUP_IMAGE] != null) {
            heightLeft -= 3 + ((Image) target[POPUP_IMAGE]).getHeight();
        }

        target[WIDGET] = new ItemList();
        int align;
        // With nothing above it, the action is centred both ways; otherwise it is centred only
        // horizontally.
        if (caption == null && target[POPUP_IMAGE] == null) {
            heightLeft -= 3;
            align = TITLE_CENTER | CONTENT_CENTER_VERTICAL;
            ((ItemList) target[WIDGET]).setStyle(STYLE_POPUP);
        } else {
            align = TITLE_CENTER;
            ((ItemList) target[WIDGET]).setStyle(-1);
        }
        ((ItemList) target[WIDGET]).setup(LAYOUT_VERTICAL, 1, align);
        ((ItemList) target[WIDGET]).setFonts(Rider.textFont, Rider.popupFont, null);
        ((ItemList) target[WIDGET]).setItem(0, 1, action, -1);
        ((ItemList) target[WIDGET]).layout(reqWidth - 3 - 4, heightLeft - 4, false);
    }

    /**
     * Centres the popup on centerX, y.
     */
    public static final void paintPopup(final Object[] target, final Graphics g, final int centerX, int y,
            final int boxWidth) {
        // Converts the center point to the popup's top-left, then draws frame, caption lines,
        // image and action list downward.
        final int x = centerX - (((int[]) target[SIZES])[WIDTH] >> 1);
        y = y - (((int[]) target[SIZES])[HEIGHT] >> 1);

        setFrame((Image) target[FRAME_IMAGE], 3740165);
        drawFrame(g, x, y, ((int[]) target[SIZES])[WIDTH], ((int[]) target[SIZES])[HEIGHT]);

        if (target[POPUP_TEXTLINES] != null) {
            y += 3;
            for (int i = 0; i < ((String[]) target[POPUP_TEXTLINES]).length; i++) {
                drawText(Rider.textFont, g, ((String[]) target[POPUP_TEXTLINES])[i],
                        x + (((int[]) target[SIZES])[WIDTH] >> 1), y, Graphics.TOP | Graphics.HCENTER);
                y += fontHeight(Rider.textFont) + 2;
            }
            y += 3;
        }

        if (target[POPUP_IMAGE] != null) {
            g.drawImage((Image) target[POPUP_IMAGE], x + (((int[]) target[SIZES])[WIDTH] >> 1), y,
                    Graphics.TOP | Graphics.HCENTER);
            y += ((Image) target[POPUP_IMAGE]).getHeight();
        }

        if (target[WIDGET] != null) {
            ((ItemList) target[WIDGET]).paint(g, x, y);
        }
    }

    /**
     * Events reach the list, but the result tick returns is dropped in popupTick.
     */
    public static final void popupOnKey(final Object[] target, final int key, final int event) {
        ((ItemList) target[WIDGET]).onKey(key, event);
    }

    public static final void popupTick(final Object[] target, final int dt) {
        ((ItemList) target[WIDGET]).tick(dt);
    }

    /**
     * Drops the list and images and zeroes the size; the SIZES array stays for reuse.
     */
    public static final void clearPopup(final Object[] target) {
        target[WIDGET] = null;
        ((int[]) target[SIZES])[WIDTH] = 0;
        ((int[]) target[SIZES])[HEIGHT] = 0;
        target[FRAME_IMAGE] = null;
        target[POPUP_IMAGE] = null;
        target[POPUP_TEXTLINES] = null;
    }

    /**
     * Draws frame number frame from a horizontal strip of size-wide frames: anchors use the full
     * height and the frame width, the clip is cut to the visible part of that frame, and the strip
     * is shifted left by size * frame. Nothing is drawn when it lies outside the clip, and the
     * clip is restored.
     */
    public static void drawImageAligned(final Graphics g, int x, int y, final int anchor, final Image img,
            final int size, final int frame) {
        // adjust the given position to match the image
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= img.getHeight() >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= img.getHeight();
        }

        // Y cull
        final int clipY = g.getClipY();
        final int clipH = g.getClipHeight();
        if (y > clipY + clipH) {
            return;
        }
        int visibleH = img.getHeight();
        if (y + visibleH < clipY) {
            return;
        }

        // Y crop
        int visibleY = y;
        if (y + img.getHeight() > clipY + clipH) {
            visibleH = clipY + clipH - y;
        }
        if (y < clipY) {
            visibleY = clipY;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= size >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= size;
        }

        // X cull
        final int clipX = g.getClipX();
        if (x + size < clipX) {
            return;
        }
        final int clipW = g.getClipWidth();
        if (x > clipX + clipW) {
            return;
        }

        // X crop
        int visibleW = size;
        int visibleX = x;
        if (x < clipX) {
            visibleW -= clipX - visibleX;
            visibleX = clipX;
        }
        if (x + size > clipX + clipW) {
            visibleW -= x + size - (clipX + clipW);
        }

        // perform the draw
        g.setClip(visibleX, visibleY, visibleW, visibleH);
        g.drawImage(img, x - size * frame, y, Graphics.TOP | Graphics.LEFT);

        // restore clip
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Sets the image and fill color for the next drawFrame; a null image means a solid box.
     */
    private static void setFrame(final Image frame, final int color) {
        frameImage = frame;
        frameColor = color;
    }

    /**
     * Tiles corners and alternating edge columns, then fills the inside with frameColor when the
     * box is larger than two tiles each way. The clip is left set to the box.
     */
    private static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setClip(x, y, w, h);

        if (frameImage != null) {
            final int imgH = frameImage.getHeight();
            final int imgW = frameImage.getWidth() / 12;
            final int x3 = x + w - imgW;
            // Carries over between the edges, so the tile pattern continues around the box.
            int state = 0;

            // top
            drawImageAligned(g, x, y, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_TOPLEFT);
            for (int i = x + imgW; i < x3; i += imgW) {
                state++;
                state %= 2;
                drawImageAligned(g, i, y, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_TOP_1 + state);
            }
            drawImageAligned(g, x3, y, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_TOPRIGHT);

            // left and right
            final int y2 = y + h - imgH;
            for (int i = y + imgH; i < y2; i += imgH) {
                state++;
                state %= 2;
                drawImageAligned(g, x, i, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_LEFT_1 + state);
                drawImageAligned(g, x3, i, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_RIGHT_1 + state);
            }

            // bottom
            drawImageAligned(g, x, y2, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_BOTTOMLEFT);
            for (int i = x + imgW; i < x3; i += imgW) {
                state++;
                state %= 2;
                drawImageAligned(g, i, y2, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_BOTTOM_1 + state);
            }
            drawImageAligned(g, x3, y2, Graphics.TOP | Graphics.LEFT, frameImage, imgW, PART_BOTTOMRIGHT);

            // fill the inside
            g.setColor(frameColor);
            if (w > imgW << 1 && h > imgH << 1) {
                g.fillRect(x + imgW, y + imgH, w - (imgW << 1), h - (imgH << 1));
            }
        } else {
            g.setColor(frameColor);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Scales a delta down by a divisor that shrinks as currentScale nears 500, keeping at least 1
     * in magnitude for nonzero dt: factor 10 and scale 300 give divisor 20, so dt 50 gives 2 and
     * dt -5 gives -1.
     */
    public static int scaleValue(final int scaleFactor, final int scaleMin, final int currentScale, final int dt) {
        if (dt == 0) {
            return 0;
        }
        int scale = (500 - currentScale) / scaleFactor;
        if (scale <= 0) {
            scale = 1;
        }
        final int r = dt / scale;
        if (r == 0) {
            if (dt > 0) {
                return 1;
            }
            if (dt < 0) {
                return -1;
            }
        }
        return r;
    }

    /**
     * Dotted mode with spacing 1 draws every pixel.
     */
    public static void initDots() {
        lineMode = 1;
        dottedValue = 1;
    }

    /**
     * Sets a spacing of 6 in dotted mode and 5 otherwise.
     */
    public static void advanceDash() {
        dottedValue = 5;
        if (lineMode == 1) {
            dottedValue++;
        }
    }

    /**
     * Bresenham line with doubled deltas in the current color, stopping before the end point; in
     * dotted mode the count restarts with each call. From (0,0) to (4,2) it plots (0,0), (1,1),
     * (2,1), (3,2).
     */
    public static void drawDottedLine(final Graphics g, final int x1, int y1, final int x2, final int y2) {
        final int dx = x2 - x1;
        final int dxabs = Math.abs(dx) << 1;
        final int sdx = dx > 0 ? 1 : -1;
        final int dy = y2 - y1;
        final int dyabs = Math.abs(dy) << 1;
        final int sdy = dy > 0 ? 1 : -1;
        int x = x1;
        int dashcount = 0;

        if (dxabs > dyabs) {
            int d = dyabs - (dxabs >> 1);
            while (x != x2) {
                if (lineMode == 0) {
                    g.fillRect(x, y1, 1, 1);
                } else if (lineMode == 1 && dashcount++ % dottedValue == 0) {
                    // only every dottedValue pixels
                    g.fillRect(x, y1, 1, 1);
                }

                if (x == x2) {
                    return;
                }

                if (d >= 0) {
                    y1 += sdy;
                    d -= dxabs;
                }
                x += sdx;
                d += dyabs;
            }
        } else {
            int d = dxabs - (dyabs >> 1);
            while (y1 != y2) {
                if (lineMode == 0) {
                    g.fillRect(x, y1, 1, 1);
                } else if (lineMode == 1 && dashcount++ % dottedValue == 0) {
                    // only every dottedValue pixels
                    g.fillRect(x, y1, 1, 1);
                }

                if (y1 == y2) {
                    return;
                }

                if (d >= 0) {
                    x += sdx;
                    d -= dyabs;
                }
                y1 += sdy;
                d += dxabs;
            }
        }
    }

    /**
     * Draws the image at the anchor and returns its height; without one it draws a white triangle
     * of Device.markerSize rows, widening by 2 px per row, and ignores the anchor. Index 1 points
     * up, 2 down, 3 right and 4 left; other values draw nothing.
     */
    public static int drawMarker(final Graphics g, int sx, int sy, final int index, final Image markerImage,
            final int anchor) {
        int i;
        int size = Device.markerSize;

        if (markerImage != null) {
            size = markerImage.getHeight();
            g.drawImage(markerImage, sx, sy, anchor);
        } else {
            // draw a triangle pointing in the given direction
            g.setColor(0xffffff);
            if (index == 1) {
                sx -= size;
                for (i = 0; i < size; ++i) {
                    g.fillRect(sx, sy++, 1 + (i << 1), 1);
                    --sx;
                }
            } else if (index == 2) {
                sx -= size;
                sy += size;
                for (i = 0; i < size; ++i) {
                    g.fillRect(sx, sy, 1 + (i << 1), 1);
                    --sx;
                    --sy;
                }
            } else if (index == 3) {
                sy -= size;
                for (i = 0; i < size; ++i) {
                    g.fillRect(sx, sy, 1, 1 + (i << 1));
                    --sy;
                    --sx;
                }
            } else if (index == 4) {
                sy -= size;
                for (i = 0; i < size; ++i) {
                    g.fillRect(sx, sy, 1, 1 + (i << 1));
                    --sy;
                    ++sx;
                }
            }
        }
        return size;
    }

    /**
     * Reads the resource as 4-byte records and keeps the last two bytes of each, high byte first;
     * a trailing partial record is dropped, so 8 bytes give two shorts from bytes 2-3 and 6-7.
     */
    public static short[] readShorts(final int id) {
        final byte[] b = Device.loadBytes(id);
        final short[] x = new short[b.length >> 2];
        for (int i = 0; i < x.length; i++) {
            x[i] = (short) ((b[(i << 2) + 2] & 0xFF) << 8 | b[(i << 2) + 3] & 0xFF);
        }
        return x;
    }
}
