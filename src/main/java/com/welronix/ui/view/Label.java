package com.welronix.ui.view;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Font.GlyphInfo;
import com.welronix.ui.Font.TextLayoutInfo.LineLayoutInfo;
import com.welronix.ui.Font.TextLayoutInfo.LineLayoutInfo.CharLayoutInfo;
import com.welronix.ui.Font.TextLayoutInfo.LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TestLabViewLogger;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * View that displays text using a font texture atlas, one sprite per glyph.
 * <p>
 * Text that doesn't fit can be squished, shrunk or truncated with an ellipsis, depending on the display mode.
 */
public class Label extends AtlasSpriteGroup {
	public static enum DisplayMode {
		/**
		 * Text is only cropped
		 */
		CROP,

		/**
		 * Text that doesn't fit is cut off and ends with an ellipsis
		 */
		TRUNCATE,

		/**
		 * The font is shrunk so the text fits
		 */
		SHRINK,

		/**
		 * Text is squished horizontally to fit - tried before SHRINK
		 */
		SQUISH,

		/**
		 * All modes except truncation
		 */
		DONT_TRUNCATE,

		/**
		 * All modes except shrinking
		 */
		DONT_SHRINK,

		/**
		 * All modes except squishing
		 */
		DONT_SQUISH,

		/**
		 * All modes enabled
		 */
		ALL;

		/**
		 * CROP matches only itself, ALL matches every mode, and each DONT_ mode matches every mode
		 * except the one it names.
		 */
		boolean hasMode(DisplayMode mode) {
			if (this == mode) {
				return true;
			}
			if (this == CROP) {
				return false;
			}
			if (this == ALL) {
				return true;
			}

			switch (mode) {
			case TRUNCATE:
				return this != DONT_TRUNCATE;
			case SHRINK:
				return this != DONT_SHRINK;
			case SQUISH:
				return this != DONT_SQUISH;
			}
			return false;
		}
	}

	/**
	 * If the squish factor is below this, we'll either start shrinking the font or clipping the text or both before squishing more.
	 */
	private static final float SQUISH_THRESHOLD = 0.85f;

	private static Font labelFont = Layout.getDefaultProperties().getChildDictionary("ui.Label", true).getFont("font"); // some really really generic defaults

	private static final String ELLIPSIS = "...";

	private ArrayList<AtlasSprite> glyphSprites;

	private Font font;
	private Font displayFont;
	private Font lastDisplayFont;
	private CharSequence croppedText;
	private CharSequence text;
	private AnchorAlignment alignment;
	private boolean charactersNeedReplace;
	private boolean needsRelayout;
	private Font.TextLayoutInfo layout;
	private boolean wraps;
	private int textHeight;
	private boolean explicitSizeSet;
	private DisplayMode displayMode;
	private float squishFactor;
	private float tracking;

	{
		alignment = AnchorAlignment.TOP_LEFT;
		text = "";
		needsRelayout = true;
		displayMode = DisplayMode.ALL;
		squishFactor = 1f;
		tracking = 0;
	}

	public Label() {
		// No atlas yet; it is set once the display font is known.
		super((TextureAtlas) null);
		setupLabel(null);
	}

	protected Label(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	protected Label(Label label) {
		this();
		setFont(label.getFont());
		setText(label.getText());
		setDisplayMode(label.getDisplayMode());
		setTracking(label.getTracking());
		setAlignment(label.getAlignment());
		setWraps(label.getWraps());
		setColor(label.getColor());
		setSize(label.getSize());
		// Copied last because setSize above may mark the size as explicit.
		explicitSizeSet = label.explicitSizeSet;
	}

	public Label(Dictionary properties) {
		// No atlas yet; it is set once the display font is known.
		super((TextureAtlas) null);
		setupLabel(properties);
	}

	public Label copy() {
		return new Label(this);
	}

	private static String realStyle(String style) {
		if (style != null && style.length() != 0) {
			return style;
		}
		// A null or empty style uses the default label style.
		return "ui.Label";
	}

	public Label(String style) {
		this(Layout.getDefaultProperties().getMergedChildDictionary(realStyle(style), null));
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		setupLabel(stateLoader);
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putFont("font", getFont());
		stateSaver.putString("text", getText().toString());
		stateSaver.putAlignment("alignment", getAlignment());
		stateSaver.putBoolean("wraps", getWraps());
		stateSaver.putFloat("tracking", getTracking());
		// Stored by name to match DisplayMode.valueOf when loading.
		stateSaver.putString("displayMode", getDisplayMode().name());
		stateSaver.putBoolean("explicitSizeSet", explicitSizeSet);
	}

	public static Font labelFont() {
		return labelFont;
	}

	private void setupLabel(Dictionary properties) {

		displayMode = DisplayMode.ALL;
		squishFactor = 1f;

		setBufferMode(2);
		setVertexFormat(8193);
		setInteractionEnabled(false);

		if (properties != null) {
			setFont(properties.getFont("font"));
			setText(properties.getString("text"));
			setAlignment(properties.getAlignment("alignment"));
			setWraps(properties.getBoolean("wraps"));
			setTracking(properties.getFloat("tracking"));
			String displayModeString = properties.getString("displayMode", displayMode.name());
			try {
				// An unknown mode name keeps ALL.
				displayMode = DisplayMode.valueOf(displayModeString);
			} catch (Exception e) {
				// Ignore.
			}
			// Sizes from properties count as explicit unless the dictionary says otherwise.
			explicitSizeSet = properties.getBoolean("explicitSizeSet", true);
		}
		int chars = (this.text != null) ? this.text.length() : 0;
		// Presized to one sprite per character.
		glyphSprites = new ArrayList<AtlasSprite>(chars);
	}

	/************************************************************************************************************************
	 * Accessors
	 ************************************************************************************************************************/

	public Font getFont() {
		return (font != null) ? font : labelFont;
	}

	public void setFont(Font font) {
		if (font == null) {
			font = labelFont;
		}
		// Compared by identity; null means the default label font.
		if (this.font != font) {
			this.font = font;
			needsRelayout = true;
		}
	}

	public void setText(CharSequence text) {
		if (text == null) {
			text = "";
		}
		if (!this.text.equals(text)) {
			// setHasContent is called only when the text changes between empty and non-empty; its
			// argument is true when the new text is non-empty.
			boolean needsContent = (this.text.length() == 0);
			boolean hasContent = (text.length() == 0);
			if (needsContent != hasContent) {
				setHasContent(!hasContent);
			}
			needsRelayout = true;
			this.text = text;
		}

		// Logged even when the text is unchanged.
		TestLabViewLogger.logViewUpdated(this, false);
	}

	@Override
	public boolean getHasContent() {
		return (text != null && text.length() > 0);
	}

	public CharSequence getText() {
		return text;
	}

	public void setTracking(float tracking) {
		if (this.tracking != tracking) {
			this.tracking = tracking;
			needsRelayout = true;
		}
	}

	public float getTracking() {
		return tracking;
	}

	public CharSequence getCroppedText() {
		// Computed on demand when no layout has set it yet.
		if (croppedText == null) {
			// Make sure we're up to date
			updateDisplayString();
		}
		return croppedText;
	}

	/************************************************************************************************************************
	 * Layout Methods
	 ************************************************************************************************************************/

	/**
	 * Always returns an empty list
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IterableList<View> getSubviews() {
		return IterableList.getZeroList(View.class);
	}

	@Override
	public float getWidth() {
		// Make sure we're up to date
		if (!explicitSizeSet && needsRelayout) {
			updateLayout();
		}

		return super.getWidth();
	}

	@Override
	public float getHeight() {
		// Make sure we're up to date
		if (!explicitSizeSet && needsRelayout) {
			updateLayout();
		}

		return super.getHeight();
	}

	@Override
	public Size getSize() {
		// Make sure we're up to date
		if (!explicitSizeSet && needsRelayout) {
			updateLayout();
		}

		return super.getSize();
	}

	@Override
	public Rect getRect() {
		// Make sure we're up to date
		if (!explicitSizeSet && needsRelayout) {
			updateLayout();
		}

		return super.getRect();
	}

	@Override
	public Rect getBoundingBox() {
		// Make sure we're up to date
		if (!explicitSizeSet && needsRelayout) {
			updateLayout();
		}

		return super.getBoundingBox();
	}

	/**
	 * Sizes the Label to its text. The height becomes the text height; unless the Label wraps, the width becomes the text width.
	 */
	@Override
	public void sizeToFit() {
		Size size = super.getSize();
		if (!wraps) {
			explicitSizeSet = false;
		}
		// A Label whose size wasn't explicit is sized by updateLayout itself, and is then marked
		// as explicitly sized.
		if (needsRelayout) {
			updateLayout();
			if (!explicitSizeSet) {
				// updateLayout has already sized the Label.
				explicitSizeSet = true;
				return;
			}
		}

		size.height = textHeight;
		if (!wraps) {
			// Rounded to the nearest pixel. A wider text width invalidates the layout, since it
			// was made for the old width.
			float textWidth = (int) (getTextWidth() + 0.5f);
			if (textWidth > size.width) {
				needsRelayout = true;
			}
			size.width = textWidth;
		}
		setSize(size);
	}

	/**
	 * Sizes to fit and can optionally shrink the width to the widest line.
	 * 
	 * @param snugWidth If true and the Label wraps, the width is then set to the width of the widest line.
	 */
	public void sizeToFit(boolean snugWidth) {
		sizeToFit();
		if (snugWidth && wraps) {
			setWidth(getTextWidth());
		}
	}

	public boolean getWraps() {
		return wraps;
	}

	public void setWraps(boolean wraps) {
		if (wraps != this.wraps) {
			this.wraps = wraps;
			needsRelayout = true;
		}
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		// Compared against the superclass size so that the lazy-layout getters aren't triggered.
		if (super.getWidth() != width || super.getHeight() != height) {
			// A size change invalidates the layout and makes the size explicit.
			needsRelayout = true;
			explicitSizeSet = true;
		}
		super.setPositionAndSize(x, y, width, height);
	}

	/**
	 * @return the width, in pixels, of the text: the widest laid out line if the Label wraps, otherwise the advance of the whole string.
	 */
	public float getTextWidth() {
		if (wraps) {
			// Lay out first if needed.
			if (needsRelayout) {
				updateLayout();
			}
			int w = 0;
			if (layout != null) {
				for (LineLayoutInfo line : layout.lines()) {
					w = Math.max(w, line.visibleWidth());
				}
			}
			return w;
		}
		// Measures the whole text, not the cropped text, using the font of the last layout.
		Font measureFont = (displayFont != null) ? displayFont : getFont();
		return measureFont.getAdvanceForString(text, 0, text.length(), tracking);
	}

	public AnchorAlignment getAlignment() {
		return alignment;
	}

	public void setAlignment(AnchorAlignment alignment) {
		AnchorAlignment combo = this.alignment.mergeWithAlignment(alignment);
		// Relayout only when the merged alignment is a different object.
		if (combo != this.alignment) {
			this.alignment = combo;
			needsRelayout = true;
		}
	}

	/**
	 * Sets the display mode, which controls how text that doesn't fit is squished, shrunk or truncated.
	 * 
	 * @param displayMode The display mode.
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		if (displayMode != this.displayMode) {
			this.displayMode = displayMode;
			needsRelayout = true;
			// Resets the squish so an earlier mode's squish doesn't carry over.
			squishFactor = 1f;
		}
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	/**
	 * @return The number of rows of text. A trailing newline counts as an extra empty row; a non-wrapping or empty Label has one row.
	 */
	public int getNumberOfRows() {
		if (!wraps || text.length() == 0) {
			return 1;
		}
		if (needsRelayout) {
			updateLayout();
		}
		// A trailing newline adds an empty row after the laid out lines.
		boolean isEmptyTail = (text.charAt(text.length() - 1) == '\n');
		return layout.lines().size() + (isEmptyTail ? 1 : 0);
	}

	/**
	 * Lays out the text and rebuilds the glyph sprites if needed before rendering.
	 */
	@Override
	public void render() {
		// Lay out first if needed.
		if (needsRelayout) {
			updateLayout();
		}
		if (charactersNeedReplace) {
			rearrangeCharacterSprites();
		}
		super.render();
	}

	/**
	 * Fits the cropped text by horizontal scale: factor = frame width / text advance. With an 85
	 * wide frame, 100 gives 0.85 and fits; 80 gives 0.8, so squishFactor is clamped to 0.85 and
	 * false is returned so the caller can shrink or truncate. Factors above 1 are capped at 1, so
	 * text is never stretched.
	 */
	private boolean squishTextToFit() {
		float frameWidth = super.getWidth();
		float stringWidth = displayFont.getAdvanceForString(croppedText, 0, croppedText.length(), tracking);
		float factor = frameWidth / stringWidth;
		if (!displayMode.hasMode(DisplayMode.SQUISH)) {
			squishFactor = 1;
			return factor >= 1;
		}
		if (factor < SQUISH_THRESHOLD) {
			squishFactor = SQUISH_THRESHOLD;
		} else if (factor > 1) {
			squishFactor = 1;
			return true;
		} else {
			squishFactor = factor;
			return true;
		}
		return false;
	}

	/**
	 * Tries squish, then shrink, then truncate, each allowed by the display mode, and stops at the
	 * first step after which the text fits. Only the first line of the text is considered.
	 */
	private void updateDisplayString() {
		float maxWidth = super.getWidth();
		croppedText = firstLineOfText();

		displayFont = getFont();

		// First try to squish.
		if (displayMode.hasMode(DisplayMode.SQUISH)) {
			if (squishTextToFit()) {
				return;
			}
			// Width available to unsquished text once it is drawn at squishFactor: 85 / 0.85
			// allows 100 units.
			maxWidth = super.getWidth() / squishFactor;
		} else {
			squishFactor = 1;
		}

		if (displayMode.hasMode(DisplayMode.SHRINK)) {
			// Then set a font that will shrink to fit.
			Font shrunkenFont = Font.getFont(displayFont.getFace(), croppedText, (int) maxWidth);
			if (shrunkenFont.getSize() < displayFont.getSize()) {
				displayFont = shrunkenFont;
			}

			if (squishTextToFit()) {
				return;
			}
			maxWidth = super.getWidth() / squishFactor;
		}

		if (displayMode.hasMode(DisplayMode.TRUNCATE)) {
			// truncate
			short[] ellipsesGlyphs = new short[displayFont.getNumberOfGlyphsForString(ELLIPSIS, 0, ELLIPSIS.length())];
			displayFont.getGlyphsForString(ellipsesGlyphs, ELLIPSIS, 0, ELLIPSIS.length());
			int ellipsesWidth = displayFont.getAdvanceForGlyphs(ellipsesGlyphs, 0, ELLIPSIS.length(), tracking);
			short firstEllipsesGlyph = ellipsesGlyphs[0];
			LineLayoutInfo singleLine = displayFont.formatString(croppedText, Integer.MAX_VALUE, Dictionary.dictionaryWithObjectsAndKeys(tracking,
					"Tracking")).lines().get(0);
			CharLayoutInfo[] chars = singleLine.chars();
			int i = chars.length - 1;
			for (; i >= 0; --i) {
				int unclippedCharWidth = chars[i].getAdvance();
				// Skip characters that already end past the allowable width.
				if (unclippedCharWidth > maxWidth) {
					continue;
				}
				// Width of the character's last glyph, including tracking and kerning against the ellipsis.
				GlyphLayoutInfo[] glyphs = chars[i].glyphs();
				float lastGlyphWidthWithoutAdvance = displayFont.infoForGlyph(glyphs[glyphs.length - 1].getGlyph()).advance;
				float lastGlyphNeededWidth = lastGlyphWidthWithoutAdvance + displayFont.getSize() * tracking * .001f
						+ displayFont.getKerning(glyphs[glyphs.length - 1].getGlyph(), firstEllipsesGlyph);
				// Swaps the rounded advance of the character's last glyph for the width it needs
				// before the ellipsis: that advance plus tracking (size * tracking / 1000) plus
				// kerning against the first ellipsis glyph.
				int clippedWidth = unclippedCharWidth - Math.round(lastGlyphWidthWithoutAdvance) + Math.round(lastGlyphNeededWidth);
				// Check to see whether the string ending with this character, plus ellipses, will fit.
				if ((clippedWidth + ellipsesWidth) <= maxWidth) {
					// It did. We're done.
					break;
				}
			}
			// If no character fits, i is -1 and only the ellipsis is kept. The ellipsized text is
			// squished again to take up any leftover excess.
			croppedText = ellipsize(croppedText, i + 1);
			squishTextToFit();
		}
	}

	/**
	 * Returns the first prefixLength characters of seq plus an ellipsis, keeping spans.
	 */
	private static CharSequence ellipsize(CharSequence seq, int prefixLength) {
		if (seq instanceof SpannableString) {
			SpannableStringBuilder builder = new SpannableStringBuilder(seq);
			builder.delete(prefixLength, seq.length());
			builder.append(ELLIPSIS);
			return new SpannableString(builder);
		}
		// Plain sequences become a String and lose any spans.
		return seq.subSequence(0, prefixLength) + ELLIPSIS;
	}

	private CharSequence firstLineOfText() {
		CharSequence newText = text;
		int newlinePosition = 0;
		while (newlinePosition < text.length()) {
			if (text.charAt(newlinePosition) == '\n') {
				break;
			}
			newlinePosition++;
		}
		// Without a newline the text itself is returned, not a copy.
		if (newlinePosition < text.length()) {
			newText = text.subSequence(0, newlinePosition);
		}
		return newText;
	}

	/**
	 * Formats the text and, unless the size was set explicitly, sizes the Label to it. Called when needsRelayout is true
	 */
	private void updateLayout() {
		// explicitSizeSet is restored at the end, whatever the temporary setSize calls below did
		// to it.
		boolean hadExplicitSize = explicitSizeSet;
		if (!hadExplicitSize) {
			// Don't actually record the explicit size, but make our current size
			// large, so text is not clipped.
			setSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
		int width = (int) super.getWidth();
		int formatWidth = Integer.MAX_VALUE;

		if (!hadExplicitSize) {
			if (!wraps) {
				// If we have no explicitly set size and we don't wrap,
				// then let the text be as wide as needed.
				width = Integer.MAX_VALUE;
				// Set the height to a single line.
				setSize(Integer.MAX_VALUE, getFont().getLineHeight());
			} else {
				View superview = getSuperview();

				if (superview != null) {
					// Wrapping text with no explicit size may use the superview's width to the
					// right of this Label, never below 0, or the screen width without a superview.
					width = (int) Math.max(0, superview.getWidth() - getX());
				} else {
					width = (int) Director.screenSize.width;
				}
			}
		}

		if (wraps) {
			croppedText = text;
			displayFont = getFont();
			formatWidth = width;
		} else {
			updateDisplayString();
		}
		Dictionary formatDictionary = null;
		if (tracking != 0) {
			formatDictionary = new Dictionary();
			formatDictionary.putFloat("Tracking", tracking);
		}
		layout = displayFont.formatString(croppedText, formatWidth, formatDictionary);

		// Each line takes the rounded line height: 3 lines at 17.6 give 3 * 18 = 54.
		textHeight = layout.lines().size() * (int) (displayFont.getLineHeight() + 0.5f);
		if (!hadExplicitSize) {
			if (!wraps) {
				// Scale the width of the Label to fit the text.
				needsRelayout = false;
				setWidth((int) (getTextWidth() + 0.5f));
			} else {
				setSize(formatWidth, textHeight);
			}
		}
		charactersNeedReplace = true;
		needsRelayout = false;
		explicitSizeSet = hadExplicitSize;
	}

	private void rearrangeCharacterSprites() {
		// The atlas is only replaced when the display font object changes.
		if (displayFont != lastDisplayFont) {
			setAtlas(FontTextureAtlas.getAtlasForFont(displayFont));
			lastDisplayFont = displayFont;
		}
		removeAllSprites();

		charactersNeedReplace = false;

		int startX = 0;

		int rows = layout.lines().size();
		if (!wraps) {
			rows = Math.min(1, rows);
		}
		int lineHeight = (int) (displayFont.getLineHeight() + 0.5);
		int startY;
		switch (alignment.getVerticalComponent()) {
		case VCENTER:
			int baseline = (int) (displayFont.getCapHeight() + 0.5f);
			// Centers the block from the first line's cap top to the last baseline. Cap height 10,
			// line height 20, text height 40, view height 100: baseline 10, block 30, startY = 10
			// + 70 / 2 = 45.
			int block2 = (int) (textHeight - lineHeight + displayFont.getCapHeight() + 0.5f);
			startY = (int) (baseline + (super.getHeight() - block2) / 2f);
			break;
		case BOTTOM:
			// startY reduces to height - (rows - 1) * lineHeight + descent, putting the last line
			// at the bottom edge. rows is at most 1 when not wrapping.
			int block3 = (int) ((rows - 1) * lineHeight + displayFont.getAscent() - displayFont.getDescent());
			startY = (int) (super.getHeight() - (block3 - displayFont.getAscent()));
			break;
		default:
			// startY is the first line's baseline; glyph y offsets are added to it.
			startY = (int) (displayFont.getAscent() + 0.5f);
			break;
		}

		int spriteIndex = 0;
		RGBAColor tempColor = new RGBAColor(1, 1, 1, 1);
		boolean coloredText = false;
		if (text instanceof SpannableString) {
			SpannableString text = (SpannableString) this.text;
			int start = -1;
			// Scans color spans only within the cropped length. Any span with alpha above 0 that
			// isn't opaque white turns on vertex color.
			while (start < croppedText.length()) {
				int end = text.nextSpanTransition(start, croppedText.length() + 1, RGBAColor.class);
				if (end >= croppedText.length()) {
					end = croppedText.length();
				}
				RGBAColor[] spans = text.getSpans(start, end, RGBAColor.class);
				for (int i = 0; i < spans.length; i++) {
					if (spans[i] != null && spans[i].a > 0 && !tempColor.equals(spans[i])) {
						coloredText = true;
						end = croppedText.length();
						break;
					}
				}
				start = end + 1;
			}
		}
		// If the vertex format is not what we're expecting with respect to color,
		// change it.
		if (coloredText != ((getVertexFormat() & 0xf00) != 0)) {
			if (coloredText) {
				// We're expecting color in the vertex format, so set the format to
				// include it.
				setVertexFormat(getVertexFormat() | 0x300);
			} else {
				// We're not expecting color, so set the vertex format to not include color.
				setVertexFormat(getVertexFormat() & ~0xf00);
			}
		}

		int charOffset = 0;
		for (LineLayoutInfo line : layout.lines()) {
			int startXForLine = startX;
			int lineWidth;
			if (alignment.getHorizontalComponent() != AnchorAlignment.LEFT) {
				lineWidth = line.visibleWidth();
				if (alignment.getHorizontalComponent() == AnchorAlignment.RIGHT) {
					startXForLine = (int) (super.getWidth() / squishFactor) - lineWidth;
				} else {
					startXForLine = (int) ((super.getWidth() / squishFactor - lineWidth) / 2f);
				}
			}
			spriteIndex = recreateCharacters(line.chars(), charOffset, spriteIndex, startXForLine, startY, tempColor);
			startY += lineHeight;
			// The next line's characters start one past this line's endIndex.
			charOffset = line.endIndex() + 1;
		}
		// Pick the buffer mode by the number of sprites, unless it is 0.
		int bufferMode = getBufferMode();
		// Buffer mode 0 is left alone; otherwise fewer than 20 sprites use mode 2, and 20 or more
		// use mode 1.
		if (bufferMode != 0) {
			int spriteCount = getNumberOfChildren();
			int newBufferMode;
			if (spriteCount < 20) {
				newBufferMode = 2;
			} else {
				newBufferMode = 1;
			}
			if (bufferMode != newBufferMode) {
				setBufferMode(newBufferMode);
			}
		}
	}

	/**
	 * Creates sprites for one line's characters, coloring them by the RGBAColor spans of the cropped text. Returns the next sprite index.
	 */
	private int recreateCharacters(CharLayoutInfo[] chars, int startCharacter, int spriteIndex, int startX, int startY, RGBAColor tempColor) {
		// Without spans, end is length + 1 and is never reached, so tempColor is used unchanged.
		SpannableString text = null;
		int start = startCharacter;
		int end = croppedText.length() + 1;
		if (croppedText instanceof SpannableString) {
			text = (SpannableString) croppedText;
			end = text.nextSpanTransition(start - 1, text.length() + 1, RGBAColor.class);
		}
		boolean visible = true;
		for (CharLayoutInfo charInfo : chars) {
			// check color
			if (startCharacter == end) {
				// At each span transition the color is the product of all RGBAColor spans on that
				// character; alpha 0 hides the characters up to the next transition.
				RGBAColor[] rgb = text.getSpans(startCharacter, startCharacter + 1, RGBAColor.class);
				tempColor.set(1, 1, 1, 1);
				for (RGBAColor color : rgb) {
					tempColor.r *= color.r;
					tempColor.g *= color.g;
					tempColor.b *= color.b;
					tempColor.a *= color.a;
				}
				visible = tempColor.a > 0;
				end = text.nextSpanTransition(startCharacter, text.length() + 1, RGBAColor.class);
			}
			if (visible) {

				GlyphLayoutInfo[] glyphs = charInfo.glyphs();

				for (GlyphLayoutInfo glyphInfo : glyphs) {
					short glyph = glyphInfo.getGlyph();
					GlyphInfo glyphDisplayInfo = displayFont.infoForGlyph(glyph);

					// Glyphs with no width get no sprite and use no sprite index.
					if (glyphDisplayInfo.width <= 0) {
						continue;
					}

					float glyphX;
					// Formatting has already been offset for tracking, but not for squish factors.
					// If squishFactor is 1 then we can optimize and just do startX + glyphInfo.getAdvance() because the offset will be 0.
					if (squishFactor != 1) {
						glyphX = squishFactor * (startX + glyphInfo.getAdvance());
					} else {
						glyphX = startX + glyphInfo.getAdvance();
					}

					createGlyph(glyph, glyphDisplayInfo, spriteIndex, glyphX, startY, tempColor);
					++spriteIndex;
				}
			}

			++startCharacter;
		}
		return spriteIndex;
	}

	/*
	 * Reuses the sprite at spriteIndex if there is one, and places it for the given glyph.
	 */
	private void createGlyph(short glyph, GlyphInfo glyphDisplayInfo, int spriteIndex, float startX, float startY, RGBAColor tempColor) {
		AtlasSprite glyphSprite;

		// glyphSprites caches sprites by index across layouts, so sprites are reused rather than
		// allocated each time.
		if (glyphSprites.size() > spriteIndex) {
			glyphSprite = glyphSprites.get(spriteIndex);
		} else {
			glyphSprite = new AtlasSprite();
			glyphSprites.add(glyphSprite);
		}
		addSprite(glyphSprite);
		// get sub-image info
		glyphSprite.setSubtextureInfo(((FontTextureAtlas) getAtlas()).getInfoForGlyph(glyph));

		// position sprite
		glyphSprite.setPosition(startX + glyphDisplayInfo.xoffset, startY + glyphDisplayInfo.yoffset);
		glyphSprite.setScaleX(squishFactor);

		glyphSprite.setColor(tempColor);
	}

	@Override
	public String toString() {
		List<String> infoList = new ArrayList<String>();
		infoList.add("Font: " + getFont());
		infoList.add("Text: \"" + getText() + "\"");
		infoList.add("Display: " + displayMode);
		infoList.add("Wraps: " + wraps);

		String infoString = StringUtilities.componentsJoinedByString(infoList, ", ");
		return super.toString() + "; Label: {" + infoString + "}";
	}

	@Override
	protected boolean shouldSaveChildren() {
		return false;
	}
}
