/*
 * Loads bitmap fonts from a block-structured binary resource and uses them to measure text and lay
 * it out in lines. A static registry, built by initStatics from the layout's "fonts" dictionary,
 * maps each face to its sorted sizes and each "face_size" key to a descriptor; the static getFont
 * lookups build a Font from a descriptor on first use and cache it there. The private constructor
 * parses the file into metrics, glyph records, kerning pairs and a character-to-glyph map.
 * Measuring turns characters into glyph indices and sums rounded advances plus tracking and
 * kerning. formatString walks the text region by region, feeds a GlyphStream that records glyph
 * and character positions into a TextLayoutInfo, and breaks lines when the width is exceeded.
 */
package com.welronix.ui;

import android.text.SpannableString;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.Log;
import com.welronix.util.Rect;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are created only through the static getFont lookups, because the constructor is
 * private; each instance holds the parsed data of one font file.
 */
public class Font {
    /*
     * Keys for the flags dictionary passed to formatString.
     */

    /*
     * Indent of the first line, in pixels.
     */
    public static final String INDENT_POS_KEY = "IndentPos";

    /*
     * These define a hanging indent location. When wrapping a line of text that's too long,
     * this is used to determine how far to indent subsequent lines
     */
    public static final String HANGING_INDENT_IDX_KEY = "HangingIndentIdx"; //Position of the indent, in locations within the string, not widths
    /**
     * Pixel position that wrapped lines start at; formatString reads it with a default of 0, and a
     * HangingIndentSpan, or reaching the index given by HANGING_INDENT_IDX_KEY, replaces it.
     */
    public static final String HANGING_INDENT_POS_KEY = "HangingIndentPos";

    /**
     * The amount to add in the x direction to the advance of each glyph
     */
    public static final String TRACKING_KEY = "Tracking";

    /**
     * Set by readPages from the string that follows the page count in the pages block.
     */
    protected String imageName;
    /**
     * Face name to the sizes registered for it; loadFromLayout sorts each list ascending, which
     * getFont(face) and getFont(face, str, width) depend on.
     */
    protected static Map<String, List<Float>> fontFamilies;
    /**
     * Keyed by face and size with the size formatted without decimals, so 12.4 gives the same key
     * as 12; each descriptor holds "file" and, once built, "loadedFont".
     */
    protected static Map<String, Map<String, Object>> fonts;

    // U+2E80..U+A000 covers the CJK blocks, U+AC00..U+FB00 the Hangul syllables; each such
    // character is its own breakable region.
    private static Pattern nonbreakingCharacterRanges = Pattern.compile("(\\p{P})*" +
            "(\\p{P}|[\\u2e80-\\ua000]|[\\uac00-\\ufb00]|([^\\p{Pd}\\p{Pi}\\p{Ps} \\n([\\u2e80-\\ua000]|[\\uac00-\\ufb00])])+)" +
                    "( *(\\p{Pc}|\\p{Pd}|\\p{Pe}|\\p{Pf})+)?");

    /**
     * First read from the info block, then overwritten by the constructor with the requested size,
     * so tracking is scaled by the requested size.
     */
    private float pointSize;
    /**
     * capHeight, xHeight and the values below come from the common block of the file.
     */
    private float capHeight, xHeight;
    private float ascent, descent;
    private float lineHeight;
    /**
     * Like pointSize, first read from the info block and then replaced with the requested face.
     */
    private String face;

    /**
     * Number of 25-byte glyph records found in the glyphs block.
     */
    private int glyphCount;
    /**
     * Filled only by one-to-one mapping entries; a character counts as known to this font exactly
     * when it is a key here.
     */
    private Map<Character, Short> charToGlyphMap = new HashMap<Character, Short>();
    /**
     * Indexed directly by glyph number; every measuring method reads glyphs from this array.
     */
    private GlyphInfo[] glyphStorage;

    /**
     * Glyph used for characters that have no mapping; set by an any-to-one mapping entry and 0 if
     * the file has none.
     */
    private short defaultGlyph = 0;

    /**
     * First glyph to (second glyph to adjustment in pixels); readKernings replaces the whole table
     * whenever its block holds at least one pair.
     */
    private Map<Short, Map<Short, Float>> glyphToKerningTable = new HashMap<Short, Map<Short, Float>>();

    public float getLineHeight() {
        return lineHeight;
    }

    public float getXHeight() {
        return xHeight;
    }

    public String getImageName() {
        return imageName;
    }

    public String getFace() {
        return face;
    }

    public float getSize() {
        return pointSize;
    }

    public float getCapHeight() {
        return capHeight;
    }

    public float getAscent() {
        return ascent;
    }

    public float getDescent() {
        return descent;
    }

    /**
     * Raises a RuntimeException naming the requested index, the face and the size when the index
     * is negative or greater than glyphCount.
     */
    public GlyphInfo infoForGlyph(short glyph) {
        if (glyph < 0 || glyph > glyphCount) {
            throw new RuntimeException(String.format("Requested glyph (%d) beyound bounds (%d) (font = %s_%.0f)", glyph, glyphCount, face, pointSize));
        }
        return glyphStorage[glyph];
    }

    /**
     * Copies the n characters from start into a scratch array and writes one glyph per character
     * into glyphs from index 0; glyphs must hold at least n entries, and the return value is
     * always n.
     */
    public int getGlyphsForString(short[] glyphs, CharSequence str, int start, int n) {
        char[] charAry = new char[n];
        // For a String, getChars copies straight out of it without building a subsequence first.
        if (str instanceof String) {
            // this is the common case
            ((String) str).getChars(start, start + n, charAry, 0);
        } else {
            // fallback if for some odd reason this isn't a String.
            str.subSequence(start, start + n).toString().getChars(0, n, charAry, 0);
        }

        return getGlyphsForCharacters(glyphs, 0, charAry, n);
    }

    /**
     * The builder is created only when the first unknown character turns up, so fully mapped input
     * is returned without building one; after a deletion i is stepped back so the character that
     * shifted into i is checked next, e.g. "aXb" with X unmapped deletes index 1 and then checks
     * 'b' at index 1.
     */
    public String removeUnknownGlyphsFromString(CharSequence str) {
        StringBuilder sb = null;
        for (int i = 0; i < str.length(); i++) {
            char character = str.charAt(i);
            if (!charToGlyphMap.containsKey(character)) {
                if (sb == null) {
                    sb = new StringBuilder(str);
                    str = sb;
                }
                sb.deleteCharAt(i);
                i--;
            }
        }
        return str.toString();
    }

    /**
     * Writes one glyph per character starting at glyphs[start], with unmapped characters getting
     * defaultGlyph; the return value is therefore always n.
     */
    public int getGlyphsForCharacters(short[] glyphs, int start, char[] chars, int n) {
        int current = start;
        for (int i = 0; i < n; i++) {
            Short glyph = charToGlyphMap.get(Character.valueOf(chars[i]));
            if (glyph != null) {
                glyphs[current] = glyph.shortValue();
            } else {
                glyphs[current] = defaultGlyph;
            }
            current++;
        }

        return current - start;
    }

    /**
     * Looks up glyphStorage directly, without the range check done by infoForGlyph.
     */
    public GlyphInfo[] getGlyphInfos(short[] glyphs) {
        int len = glyphs.length;
        GlyphInfo[] infos = new GlyphInfo[len];

        for (int i = 0; i < len; i++) {
            infos[i] = glyphStorage[glyphs[i]];
        }

        return infos;
    }

    public int getGlyphCount() {
        return glyphCount;
    }

    /**
     * An unmapped character still costs one slot because getGlyphsForCharacters gives it
     * defaultGlyph, so the total equals n; end is inclusive, hence the minus one.
     */
    public int getNumberOfGlyphsForString(CharSequence str, int start, int n) {
        int total = 0;
        for (int i = start, end = n + start - 1; i <= end; i++) {
            int numberOfGlyphsForCharacter = getNumberOfGlyphsForCharacter(str.charAt(i));
            if (numberOfGlyphsForCharacter == 0) {
                numberOfGlyphsForCharacter = 1;
            }
            total += numberOfGlyphsForCharacter;
        }
        return total;
    }

    /**
     * Returns 0, 1, ... glyphCount - 1, i.e. every glyph index in the font.
     */
    public short[] getGlyphs() {
        short[] glyphs = new short[glyphCount];
        for (short i = 0; i < glyphCount; i++) {
            glyphs[i] = i;
        }
        return glyphs;
    }

    /**
     * Each mapped character produces exactly one glyph, so the answer is only ever 1 or 0.
     */
    public int getNumberOfGlyphsForCharacter(char character) {
        if (charToGlyphMap.containsKey(character)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Unlike getGlyphsForCharacters, an unmapped character gives null here rather than the default
     * glyph.
     */
    public short[] getGlyphsForCharacter(char character) {
        if (charToGlyphMap.containsKey(character)) {
            return new short[] {
                charToGlyphMap.get(character)
                    .shortValue()
            };
        } else {
            return null;
        }
    }

    /**
     * Walks from the end so that deleting a character never shifts indices still to be visited;
     * always returns a new string.
     */
    public String removeInvalidCharacters(String string) {
        StringBuilder resultString = new StringBuilder(string);
        for (int i = resultString.length() - 1; i >= 0; i--) {
            if (!charToGlyphMap.containsKey(resultString.charAt(i))) {
                resultString.deleteCharAt(i);
            }
        }
        return resultString.toString();
    }

    /**
     * @param str
     *            the string to measure
     * @return the advance as measured in the x direction, in pixels
     */
    public int getAdvanceForString(CharSequence str) {
        // Measures the whole string with no extra tracking.
        return getAdvanceForString(str, 0, str.length(), 0);
    }

    /**
     * tracking is in thousandths of the point size. A SpannableString whose TrackingSpans change
     * inside the range is laid out with formatString and measured by its first line; otherwise the
     * spans covering the range add to tracking, which then applies evenly to every glyph pair.
     */
    public int getAdvanceForString(CharSequence str, int start, int n, float tracking) {
        if (str instanceof SpannableString) {
            // If we have tracking with different components, we need to format
            // the string (which slow, and may not be right in certain cases
            // with custom fonts...)
            SpannableString spanStr = (SpannableString) str;
            int maxIdx = start + n;
            // nextSpanTransition returns the limit when no TrackingSpan starts or ends inside the
            // range, so a smaller value means the tracking changes part way through.
            if (spanStr.nextSpanTransition(start, maxIdx, TrackingSpan.class) < maxIdx) {
                // Integer.MAX_VALUE as the width keeps formatString from wrapping, so only a
                // newline can split off the first line.
                TextLayoutInfo info = formatString(str.subSequence(start, maxIdx), Integer.MAX_VALUE,
                        Dictionary.dictionaryWithObjectsAndKeys(
                                tracking, TRACKING_KEY));
                if (info.lines().size() > 0) {
                    TextLayoutInfo.LineLayoutInfo line = info.lines().get(0);
                    return line.width();
                }
                return 0;
            } else {
                // Each span here covers the whole range, so their sum applies to every glyph pair.
                TrackingSpan[] trackingSpans = spanStr.getSpans(start, maxIdx, TrackingSpan.class);
                for (TrackingSpan trackingSpan : trackingSpans) {
                    tracking += trackingSpan.tracking;
                }
            }
        }
        // Sized by getNumberOfGlyphsForString, which equals n for this font.
        short[] glyphs = new short[getNumberOfGlyphsForString(str, start, n)];
        getGlyphsForString(glyphs, str, start, n);
        return getAdvanceForGlyphs(glyphs, 0, glyphs.length, tracking);
    }

    /**
     * Each glyph adds its own advance, plus tracking and kerning to the next glyph when it has
     * one, rounded per glyph. Example: size 20 and tracking 50 give 1.0 px per gap; advances 10.4
     * and 9.6 with kerning -0.5 give round(10.9) = 11 plus round(9.6) = 10, total 21.
     */
    public int getAdvanceForGlyphs(short[] glyphs, int start, int length, float tracking) {
        int advance = 0;
        int i = start;
        int end = start + length;
        // Converts thousandths of the point size into pixels; e.g. 50 at size 20 is 1.0.
        tracking = pointSize * tracking * .001f;
        while (i < end) {
            float kerning = 0;
            if (i + 1 < end) {
                kerning = tracking + getKerning(glyphs[i], glyphs[i + 1]);
            }
            // each glyph's advance is rounded separately
            advance += Math.round(kerning + glyphStorage[glyphs[i]].advance);
            i++;
        }
        return advance;
    }

    /**
     * This can have negative values (m^ for instance)
     * 
     * @param str
     *            the string to measure
     */
    public Rect getBoundingBoxForString(CharSequence str, float tracking, Rect result) {
        // Unmapped characters take part through defaultGlyph, so the box covers every character of
        // the string.
        short[] glyphs = new short[getNumberOfGlyphsForString(str, 0, str.length())];
        getGlyphsForString(glyphs, str, 0, str.length());
        return getBoundingBoxForGlyphs(glyphs, tracking, result);
    }

    /**
     * Unions each glyph's bounding-box fields placed at its pen x, where the pen steps by the
     * previous glyph's rounded advance plus tracking and kerning; y values are not shifted. Empty
     * input yields a zero rect, and a non-null result is filled in and returned instead of a new
     * one.
     */
    public Rect getBoundingBoxForGlyphs(short[] glyphs, float tracking, Rect result) {
        if (result == null) {
            result = new Rect();
        }
        if (glyphs.length == 0) {
            result.set(0, 0, 0, 0);
            return result;
        }
        tracking = pointSize * tracking * .001f;
        int x = 0;
        int y0 = glyphStorage[glyphs[0]].boundingBoxY;
        int x0 = x + glyphStorage[glyphs[0]].boundingBoxX;
        int x1 = glyphStorage[glyphs[0]].boundingBoxX + glyphStorage[glyphs[0]].boundingBoxW;
        int y1 = glyphStorage[glyphs[0]].boundingBoxY + glyphStorage[glyphs[0]].boundingBoxH;
        int len = glyphs.length;
        for (int i = 1; i < len; i++) {
            float kerning = tracking + getKerning(glyphs[i - 1], glyphs[i]);
            GlyphInfo glyph = glyphStorage[glyphs[i]];
            // Same per-glyph rounding as getAdvanceForGlyphs, so the box lines up with the
            // measured advance.
            x += Math.round(kerning + glyphStorage[glyphs[i - 1]].advance);
            if (glyph.boundingBoxY < y0) {
                y0 = glyph.boundingBoxY;
            }
            if (glyph.boundingBoxH + glyph.boundingBoxY > y1) {
                y1 = glyph.boundingBoxH + glyph.boundingBoxY;
            }
            if (glyph.boundingBoxX + x < x0) {
                x0 = x + glyph.boundingBoxX;
            }
            if (x + glyph.boundingBoxX + glyph.boundingBoxW > x1) {
                x1 = x + glyph.boundingBoxX + glyph.boundingBoxW;
            }
        }
        return result.set(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Same walk as getBoundingBoxForGlyphs, but unions each glyph's xoffset, yoffset, width and
     * height rectangle instead of its bounding-box fields.
     */
    public Rect getActualBoundingBoxForGlyphs(short[] glyphs, float tracking, Rect result) {
        if (result == null) {
            result = new Rect();
        }
        if (glyphs.length == 0) {
            return result.set(0, 0, 0, 0);
        }
        tracking = pointSize * tracking * .001f;
        int x = 0;
        int y0 = glyphStorage[glyphs[0]].yoffset;
        int x0 = x + glyphStorage[glyphs[0]].xoffset;
        int x1 = glyphStorage[glyphs[0]].xoffset + glyphStorage[glyphs[0]].width;
        int y1 = glyphStorage[glyphs[0]].yoffset + glyphStorage[glyphs[0]].height;
        int len = glyphs.length;
        for (int i = 1; i < len; i++) {
            float kerning = tracking + getKerning(glyphs[i - 1], glyphs[i]);
            GlyphInfo glyph = glyphStorage[glyphs[i]];
            x += Math.round(kerning + glyphStorage[glyphs[i - 1]].advance);
            if (glyph.yoffset < y0) {
                y0 = glyph.yoffset;
            }
            if (glyph.height + glyph.yoffset > y1) {
                y1 = glyph.height + glyph.yoffset;
            }
            if (glyph.xoffset + x < x0) {
                x0 = x + glyph.xoffset;
            }
            if (x + glyph.xoffset + glyph.width > x1) {
                x1 = x + glyph.xoffset + glyph.width;
            }
        }
        return result.set(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Returns a kerning adjustment to be applied to the given character after the previous character, or 0 if there is no kerning
     * information.
     */
    public float getKerning(short previous, short current) {
        // Two-level lookup that yields 0 when either the first glyph or the pair is missing.
        Map<Short, Float> kerningMap = glyphToKerningTable.get(previous);
        Float kerning;
        if (kerningMap != null) {
            kerning = kerningMap.get(current);
            if (kerning != null) {
                return kerning.floatValue();
            }
        }
        return 0;
    }

    /**
     * Creates the inner map on first use and replaces any adjustment already stored for the pair.
     */
    public void setKerning(float kerning, short firstGlyph, short secondGlyph) {
        Map<Short, Float> kerningMap = glyphToKerningTable.get(firstGlyph);
        if (kerningMap == null) {
            kerningMap = new HashMap<Short, Float>();
            glyphToKerningTable.put(firstGlyph, kerningMap);
        }
        kerningMap.put(secondGlyph, kerning);
    }

    @Override
    public String toString() {
        // Appends face and size so log lines can tell loaded fonts apart.
        return super.toString() + " {" + getFace() + " " + getSize() + "}";
    }

    /*
     * Start static method section
     */

    public static void initStatics() {
        // Replaces both registries, which also drops every font cached in the old descriptors;
        // must run before any static lookup, since those read these maps directly.
        fontFamilies = new HashMap<String, List<Float>>();
        fonts = new HashMap<String, Map<String, Object>>();
        loadFromLayout();
    }

    /**
     * Each key of "filemap" is a font file; its face and size come from the matching "metadatamap"
     * entry, or, when either is missing, are parsed from a file name ending in ".bfnt".
     */
    private static void loadFromLayout() {
        Dictionary fontDict = Layout.getDefaultResources().getDictionary("fonts", false);
        if (fontDict == null) {
            Log.tagD("Font",
                    "No font resource information available. No text will be displayed. Did you include font information in the layout for this screen size? Is layout.plist included?");
            return;
        }
        Dictionary filemap = fontDict.getDictionary("filemap");
        Dictionary metadatamap = fontDict.getDictionary("metadatamap");
        for (String file : filemap.keySet()) {
            Dictionary metadata = metadatamap.getDictionary(file, true);
            String face = metadata.getString("face");
            // Presence of "size" is checked separately, so a missing key is never taken as a real
            // size.
            boolean haveSize = metadata.containsKey("size");
            float size = metadata.getFloat("size");

            if (face == null || !haveSize) {
                // Name fallback example: "font_Body_12.bfnt" has length 17 and last underscore at
                // 9, so sizeLen = 17 - 5 - 9 = 3, face = "Body" and size text = substring(10, 12)
                // = "12".
                if (!file.endsWith(".bfnt")) {
                    continue;
                }
                int lastUnderscore = file.lastIndexOf('_');
                if (lastUnderscore < 0) {
                    continue;
                }
                int totalLen = file.length();
                // Length of ".bfnt".
                int extensionLen = 5;
                int sizeLen = totalLen - extensionLen - lastUnderscore;
                // sizeLen counts the underscore too, so "Body_.bfnt" gives 1, passes here, and
                // then fails to parse an empty size and is skipped.
                if (sizeLen <= 0) {
                    continue;
                }

                int faceStart = 0;
                // The "font_" prefix is dropped, ignoring case, only when the last underscore lies
                // beyond it; "font_12.bfnt" (underscore at 4) keeps the face "font".
                if (lastUnderscore > 5 && "font_".equalsIgnoreCase(file.substring(0, 5))) {
                    faceStart = 5;
                }

                if (face == null) {
                    face = file.substring(faceStart, lastUnderscore);
                }
                if (!haveSize) {
                    String sizeStr = file.substring(lastUnderscore + 1, lastUnderscore + sizeLen);
                    try {
                        size = Float.parseFloat(sizeStr);
                        haveSize = true;
                    } catch (Exception e) {
                        continue;
                    }
                }
            }

            if (face != null && haveSize) {
                addFont(file, face, size);
            }
        }

        // Ascending order lets getFont(face) take the last entry as the largest size and lets the
        // width search step down from it.
        for (List<Float> sizes : fontFamilies.values()) {
            Collections.sort(sizes);
        }
    }

    /**
     * The size list may gain duplicates, while the descriptor map keeps one entry per rounded key,
     * so a later file with the same face and rounded size replaces the earlier descriptor.
     */
    private static void addFont(String filename, String face, float size) {
        List<Float> sizes = fontFamilies.get(face);
        if (sizes == null) {
            sizes = new ArrayList<Float>(4);
            fontFamilies.put(face, sizes);
        }
        sizes.add(Float.valueOf(size));

        Map<String, Object> fontDescriptor = new HashMap<String, Object>();
        fontDescriptor.put("file", filename);
        fonts.put(String.format("%s_%.0f", face, size), fontDescriptor);

    }

    /*
     * Accessor methods
     */
    public static Font getFont(String face, float size) {
        // The size is rounded into the key, so 12.4 and 12 find the same descriptor.
        String key = String.format("%s_%.0f", face, size);
        Map<String, Object> fontDescriptor = fonts.get(key);
        if (fontDescriptor == null) {
            return null;
        }
        // Locking the descriptor makes concurrent first calls build the font only once; after an
        // IOException null is returned and nothing is cached, so a later call tries again, while
        // RuntimeExceptions from the constructor propagate.
        synchronized (fontDescriptor) {
            Font font = (Font) fontDescriptor.get("loadedFont");
            if (font == null) {
                try {
                    font = new Font(face, size, fontDescriptor.get("file").toString());
                    fontDescriptor.put("loadedFont", font);
                } catch (IOException e) {
                    Log.tagE("Font", "Error loading font (%s): ", e, fontDescriptor.get("file"));
                }
            }
            return font;
        }
    }

    /**
     * Returns the font with the given face and size. If this method returns null, then there is no appropriate file to load.
     * 
     * @param face
     *            the font face
     * @param size
     *            the desired size of the font
     * @param exactOnly
     *            if true, don't look for a different size than the one requested; return null unless exactly that size exists
     * @return the Font object that was loaded
     */
    public static Font getFont(String face, float size, boolean exactOnly) {
        // Even here the size is rounded into the key by getFont(face, size).
        if (exactOnly) {
            return getFont(face, size);
        }
        List<Float> sizes = fontFamilies.get(face);
        if (sizes != null && sizes.size() > 0) {
            // Compares squared distance; the strict < keeps the earlier, smaller size on a tie,
            // e.g. sizes 10 and 14 with 12 requested give 10.
            float minDistance = Float.MAX_VALUE;
            float closestSize = sizes.get(0).floatValue();
            for (Float sizeInFamily : sizes) {
                float sizeDistance = (sizeInFamily.floatValue() - size);
                sizeDistance *= sizeDistance;
                if (sizeDistance < minDistance) {
                    minDistance = sizeDistance;
                    closestSize = sizeInFamily.floatValue();
                }
            }
            return getFont(face, closestSize);
        }

        return null;
    }

    public static Font getFont(String face) {
        List<Float> sizes = fontFamilies.get(face);
        // The list is sorted ascending, so the last element is the largest registered size.
        return getFont(face, sizes.get(sizes.size() - 1).floatValue());
    }

    /**
     * Tries sizes from largest down to index 1 and returns the first whose width for the string,
     * measured with no tracking, is at most desiredWidth; the smallest size is returned even when
     * it is still too wide. Example: sizes [10, 12, 16] where only 12 and 10 fit return 12.
     */
    public static Font getFont(String face, CharSequence str, int desiredWidth) {
        List<Float> sizes = fontFamilies.get(face);
        for (int i = sizes.size() - 1; i > 0; i--) {
            Font font = Font.getFont(face, sizes.get(i).floatValue());
            int width = font.getAdvanceForString(str);
            if (width <= desiredWidth) {
                return font;
            }
        }

        return getFont(face, sizes.get(0).floatValue());
    }

    /**
     * Read-only view over the live list, not a copy.
     */
    public static List<Float> sizesOfFont(String face) {
        List<Float> sizes = fontFamilies.get(face);
        if (sizes == null) {
            return null;
        }
        return Collections.unmodifiableList(sizes);
    }

    /**
     * Represents an amount of tracking associated with a substring in the String or CharSequence
     * passed to layout. Tracking is a horizontal shift applied to each character that changes the
     * horizontal spacing between characters.
     */
    public static class TrackingSpan {
        /**
         * In thousandths of the point size; overlapping spans add together on top of the base
         * tracking.
         */
        private final float tracking;

        public TrackingSpan(float tracking) {
            this.tracking = tracking;
        }
    }

    /**
     * Represents an additional amount to indent the first line in
     * {@link Font#formatString(CharSequence, int, Dictionary)}.
     */
    public static class IndentSpan {
        /**
         * Added to the INDENT_POS_KEY value for the first line only.
         */
        private final int indent;

        /**
         * Uses the first IndentSpan found; plain strings give 0.
         */
        public static int getIndent(CharSequence str) {
            if (str instanceof SpannableString) {
                IndentSpan[] indentSpans = ((SpannableString) str).getSpans(0,
                        str.length(), IndentSpan.class);
                if (indentSpans.length > 0) {
                    return indentSpans[0].indent;
                }
            }
            return 0;
        }

        public IndentSpan(int indent) {
            this.indent = indent;
        }
    }

    /**
     * Represents the position of a hanging indent when wrapping text lines. A hanging indent is an
     * position, counted from the left margin, that subsequent lines should be indented to when
     * wrapped. This allows you to, for example, have a bullet at the start of a line that gets
     * indented to include the bullet when wrapping.
     */
    public static class HangingIndentSpan {
        /**
         * -1 means the hanging position is the pen x reached at the span's start index; any other
         * value is a fixed pixel position.
         */
        private final int pos;

        /**
         * Only the first span found is used; text that is not a SpannableString gives null.
         */
        public static HangingIndentSpan getHangingIndent(CharSequence str) {
            if (str instanceof SpannableString) {
                HangingIndentSpan[] hangingIndentSpans = ((SpannableString) str).getSpans(0,
                        str.length(), HangingIndentSpan.class);
                if (hangingIndentSpans.length > 0) {
                    return hangingIndentSpans[0];
                }
            }
            return null;
        }

        /**
         * Selects the span-start mode described on pos.
         */
        public HangingIndentSpan() {
            pos = -1;
        }

        public HangingIndentSpan(int pos) {
            // Negative positions are clamped to 0, so -1 can only come from the no-argument
            // constructor.
            this.pos = Math.max(0, pos);
        }
    }

    /**
     * Built in a fixed order: addGlyph collects a character's glyphs, charFinished packs them into
     * a CharLayoutInfo, and lineFinished packs the pending characters into a LineLayoutInfo.
     */
    public static class TextLayoutInfo {
        public static class LineLayoutInfo {
            /**
             * width and visibleWidth are the last character's cumulative advance and visible
             * advance; endIndex is the text index where the next line begins.
             */
            private final int width, visibleWidth, endIndex;
            private final CharLayoutInfo[] chars;

            /**
             * advance is the line's pen x after this character, including any indent;
             * visibleAdvance is the pen x after the last character above a space.
             */
            public static class CharLayoutInfo {
                private final char c;
                private final int advance;
                private final int visibleAdvance;
                private final GlyphLayoutInfo[] glyphs;

                public static class GlyphLayoutInfo {
                    private final short glyph;
                    /**
                     * Pen x where this glyph starts on its line, after tracking and kerning
                     * against the previous glyph.
                     */
                    private final float advance;

                    public GlyphLayoutInfo(short glyph, float advance) {
                        this.glyph = glyph;
                        this.advance = advance;
                    }

                    public short getGlyph() {
                        return glyph;
                    }

                    public float getAdvance() {
                        return advance;
                    }
                }

                public CharLayoutInfo(char c, int advance, int visibleAdvance, GlyphLayoutInfo[] glyphs) {
                    this.c = c;
                    this.advance = advance;
                    this.visibleAdvance = visibleAdvance;
                    this.glyphs = glyphs;
                }

                public GlyphLayoutInfo[] glyphs() {
                    return glyphs;
                }

                public char getChar() {
                    return c;
                }

                public int getAdvance() {
                    return advance;
                }
            }

            public LineLayoutInfo(int endIndex, CharLayoutInfo[] chars) {
                // A line with no characters gets width 0.
                width = (chars.length > 0) ? chars[chars.length - 1].advance : 0;
                visibleWidth = (chars.length > 0) ? chars[chars.length - 1].visibleAdvance : 0;
                this.endIndex = endIndex;
                this.chars = chars;
            }

            public int width() {
                return width;
            }

            public int visibleWidth() {
                return visibleWidth;
            }

            public int endIndex() {
                return endIndex;
            }

            public CharLayoutInfo[] chars() {
                return chars;
            }
        }

        /**
         * Finished lines; chars and glyphs below hold work still pending for the current line and
         * character.
         */
        private List<LineLayoutInfo> lines = new ArrayList<LineLayoutInfo>();

        private List<LineLayoutInfo.CharLayoutInfo> chars = new ArrayList<LineLayoutInfo.CharLayoutInfo>();
        private List<LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo> glyphs = new ArrayList<LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo>();

        public TextLayoutInfo() {

        }

        public void addGlyph(short glyph, float advance) {
            glyphs.add(new LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo(glyph, advance));
        }

        /**
         * Snapshots the pending glyphs into the character and clears them for the next one.
         */
        public void charFinished(char c, int advance, int visibleAdvance) {
            LineLayoutInfo.CharLayoutInfo charLayoutInfo = new LineLayoutInfo.CharLayoutInfo(c, advance, visibleAdvance,
                    glyphs.toArray(new LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo[glyphs.size()]));
            chars.add(charLayoutInfo);
            glyphs.clear();
        }

        /**
         * Keeps only endIndex minus the previous line's endIndex pending characters, dropping
         * those laid out past the break and redone on the next line; e.g. 12 pending with the
         * break at 9 on a line starting at 0 keeps 9. A final end past the text keeps them all.
         */
        public void lineFinished(int endIndex) {
            int startIndex = 0;
            if (lines.size() > 0) {
                startIndex = lines.get(lines.size() - 1).endIndex();
            }
            int endCharIndex = Math.min(chars.size(), endIndex - startIndex);
            LineLayoutInfo lineLayoutInfo = new LineLayoutInfo(endIndex,
                    chars.subList(0, endCharIndex).toArray(new LineLayoutInfo.CharLayoutInfo[endCharIndex]));

            lines.add(lineLayoutInfo);
            chars.clear();
        }

        public List<LineLayoutInfo> lines() {
            return lines;
        }
    }

    /**
     * Null or empty text or a maxWidth of 0 gives a result with no lines. Regions matched by the
     * regex are not split unless they alone exceed the width: a line breaks before the region that
     * overflows it, or, if that region began the line, before the overflowing character.
     */
    public TextLayoutInfo formatString(CharSequence text, int maxWidth, Dictionary flags) {
        TextLayoutInfo result = new TextLayoutInfo();
        if (text == null || text.length() == 0 || maxWidth == 0) {
            return result;
        }

        int length = text.length();
        /*
         * Start up the string-specific values
         */
        if (flags == null) {
            flags = Dictionary.EMPTY_DICTIONARY;
        }
        // Index beyond any character; it stands for "no hanging index", "no further tracking
        // change" and the end of the last line.
        final int noSpan = length + 1;
        float baseTracking;
        int baseAdvance, hangingIndentPos, hangingIndent;
        baseTracking = flags.getFloat(TRACKING_KEY);
        // With the default noSpan the index is never reached, so the flag's pixel position stays
        // in force.
        hangingIndent = flags.getInt(HANGING_INDENT_IDX_KEY, noSpan);
        hangingIndentPos = flags.getInt(HANGING_INDENT_POS_KEY, 0);
        baseAdvance = flags.getInt(INDENT_POS_KEY) + IndentSpan.getIndent(text);
        HangingIndentSpan hangingIndentSpan = HangingIndentSpan.getHangingIndent(text);
        // A span overrides the flags: a fixed position disables the index, while -1 takes the
        // index from the span start.
        if (hangingIndentSpan != null) {
            if (hangingIndentSpan.pos >= 0) {
                hangingIndentPos = hangingIndentSpan.pos;
                hangingIndent = noSpan;
            } else {
                hangingIndentPos = 0;
                // getHangingIndent returns a span only for a SpannableString, so this cast holds.
                hangingIndent = ((SpannableString) text).getSpanStart(hangingIndentSpan);
            }
        }

        GlyphStream input = new GlyphStream();
        input.tracking = baseTracking;
        input.advance = baseAdvance;

        int nextTrackingIdx;
        if (text instanceof SpannableString) {
            // Starting the search at -1 finds a span that begins at index 0.
            nextTrackingIdx = ((SpannableString) text).nextSpanTransition(-1, noSpan, TrackingSpan.class);
        } else {
            nextTrackingIdx = noSpan;
        }

        /*
         * And start up the anti-wrapping iterators
         */

        Matcher anti_wrapping_regions = nonbreakingCharacterRanges.matcher(text);

        // lastWrapIndex is the text index where the current line began.
        int regionStart = 0, stringIndex = 0, lastWrapIndex = 0;
        while (regionStart < length) {
            boolean foundRegion = anti_wrapping_regions.find();
            int endOfLastWordIndex = length;
            // If no further region is found, or the matcher touched the end of input, the rest of
            // the text is handled as one region ending at length.
            if (!anti_wrapping_regions.hitEnd() && foundRegion) {
                endOfLastWordIndex = anti_wrapping_regions.end();
            }
            // Start of the current region; the preferred break point if the line overflows inside
            // it.
            int wrappingStringIdx = stringIndex;
            while (stringIndex < endOfLastWordIndex) {
                char nextChar = text.charAt(stringIndex);
                // The newline itself is not laid out, and the next line starts at pen x 0, not at
                // the hanging position.
                if (nextChar == '\n') {
                    stringIndex++;
                    result.lineFinished(stringIndex);
                    input.reset();
                    lastWrapIndex = stringIndex;
                    continue;
                }
                /*
                 * Update the tracking at each tracking span transition
                 */
                if (stringIndex >= nextTrackingIdx) {
                    // Tracking is recomputed from the base at each transition, summing every span
                    // that covers this index.
                    input.tracking = baseTracking;
                    SpannableString spanStr = (SpannableString) text;
                    // sum every tracking span covering this index
                    TrackingSpan[] trackingSpans = spanStr.getSpans(stringIndex, stringIndex + 1, TrackingSpan.class);
                    for (TrackingSpan trackingSpan : trackingSpans) {
                        input.tracking += trackingSpan.tracking;
                    }
                    // Next index where a tracking span starts or ends, after the current one.
                    nextTrackingIdx = spanStr.nextSpanTransition(stringIndex, noSpan, TrackingSpan.class);
                }

                /*
                 * Record the hanging indent position when its index is reached
                 */
                if (stringIndex == hangingIndent) {
                    // The pen x reached just before this character becomes the indent for every
                    // later wrapped line.
                    hangingIndentPos = input.advance;
                }

                // The character is laid out before the width check, so an overflowing character is
                // still recorded and then dropped by lineFinished.
                input.appendCharacter(nextChar, result);

                // The pen x after the character, not its visible advance, is compared, so trailing
                // spaces can also cause a break.
                if (input.advance > maxWidth) {
                    /*
                     * Wrap at the start of the current region if possible, otherwise after at
                     * least one character, then skip the following spaces
                     */
                    if (wrappingStringIdx > lastWrapIndex) {
                        // The region began after the line start, so the line breaks before the
                        // region and the region is redone on the next line.
                        stringIndex = wrappingStringIdx;
                    } else if (stringIndex <= lastWrapIndex) {
                        // The region began the line; if the overflow hit the line's first
                        // character, that character is kept so each line makes progress, otherwise
                        // the break falls just before the overflowing character.
                        stringIndex = lastWrapIndex + 1;
                    }
                    // Spaces after the break are consumed, and one newline right after them too,
                    // so a wrap does not leave an extra empty line.
                    while (stringIndex < length && text.charAt(stringIndex) == ' ') {
                        stringIndex++;
                    }
                    if (stringIndex < length && text.charAt(stringIndex) == '\n') {
                        stringIndex++;
                    }
                    result.lineFinished(stringIndex);
                    input.reset();
                    // Wrapped lines start at the hanging position rather than at 0.
                    input.advance = hangingIndentPos;

                    // Both move to the break so the rest of the current region becomes the new
                    // candidate break point.
                    lastWrapIndex = wrappingStringIdx = stringIndex;
                } else {
                    stringIndex++;
                }
            }
            // Skipping spaces after a wrap can move past the region's end; continuing from there
            // avoids laying those characters out again.
            if (wrappingStringIdx >= endOfLastWordIndex) {
                endOfLastWordIndex = wrappingStringIdx;
            }
            // regionStart records progress, which ends the outer loop once the text is used up.
            regionStart = stringIndex;
            stringIndex = endOfLastWordIndex;
        }

        // The closing line keeps every pending character; it is added even when the text ends in a
        // newline, giving an empty last line.
        result.lineFinished(noSpan);
        return result;
    }

    /**
     * Pen state for the current line: advance is pen x including indent, visibleAdvance stops at
     * the last character above a space, and buffer keeps the line's glyphs so each new glyph can
     * be kerned against the one before it.
     */
    private class GlyphStream {
        int advance;
        int visibleAdvance;
        // tracking is in path units per 1000 font size units (so tracking of 1 is 1/1000EM)
        public float tracking;
        /**
         * Reused one-character array for getGlyphsForCharacters.
         */
        char[] charBuffer = new char[] { (char) 0 };
        short[] buffer;
        int count;

        public GlyphStream() {
            // Starts with room for 128 glyphs and doubles when full.
            buffer = new short[128];
        }

        /**
         * Clears pen and glyph count but keeps tracking, so a tracking span in force carries on
         * into the next line; no kerning is applied across a line break.
         */
        public void reset() {
            advance = 0;
            visibleAdvance = 0;
            count = 0;
        }

        /**
         * Maps the character to its glyph, records each glyph's start x and then the character's
         * cumulative advance, and moves the pen.
         */
        public void appendCharacter(char character, TextLayoutInfo result) {
            if (count >= buffer.length) {
                short[] oldStream = buffer;
                buffer = new short[oldStream.length * 2];
                System.arraycopy(oldStream, 0, buffer, 0, oldStream.length);
            }
            charBuffer[0] = character;
            int numberOfGlyphs = getGlyphsForCharacters(buffer, count, charBuffer, 1);
            float size = pointSize;
            // Tracking in pixels for each glyph gap.
            float rawTrackingAdvance = tracking * size * .001f;

            for (int i = count; i < count + numberOfGlyphs; i++) {
                int j = advance;
                // The first glyph on a line has no predecessor and starts at the current pen x.
                if (i > 0) {
                    short curGlyph = buffer[i];
                    short prevGlyph = buffer[i - 1];
                    float prevAdvance = infoForGlyph(buffer[i - 1]).advance;
                    // The pen already includes round(prevAdvance); this swaps it for the rounded
                    // advance with tracking and kerning. Example: pen 11 after a 10.6 glyph, no
                    // tracking, kerning -1 gives 11 - 11 + round(9.6) = 10.
                    j -= Math.round(prevAdvance);
                    j += Math.round(prevAdvance + rawTrackingAdvance + getKerning(prevGlyph, curGlyph));
                }
                result.addGlyph(buffer[i], j);
            }
            if (count > 0) {
                // Measuring [previous, new] and subtracting [previous] alone adds round(prev +
                // tracking + kerning) + round(new) - round(prev); continuing the example with an
                // 8.2 glyph, 10 + 8 - 11 = 7 moves the pen from 11 to 18.
                advance += getAdvanceForGlyphs(buffer, count - 1, numberOfGlyphs + 1, tracking);
                advance -= getAdvanceForGlyphs(buffer, count - 1, 1, tracking);
            } else {
                advance += getAdvanceForGlyphs(buffer, 0, numberOfGlyphs, tracking);
            }

            // Only characters above the space code update visibleAdvance, so trailing spaces and
            // control characters leave visibleWidth unchanged.
            if (character > ' ') {
                visibleAdvance = advance;
            }

            result.charFinished(character, advance, visibleAdvance);
            // Counted only after placement, so the loop above indexes this character's glyphs from
            // the old count.
            count += numberOfGlyphs;
        }
    }

    /**
     * x, y, width and height locate the glyph in its page image, xoffset and yoffset place that
     * rectangle relative to the pen, advance is the pen step, and the bounding-box fields give a
     * separate rectangle.
     */
    public static class GlyphInfo {
        public final short x;
        public final short y;
        public final short width;
        public final short height;
        public final short xoffset;
        public final short yoffset;
        public final float advance;
        public final short boundingBoxX;
        public final short boundingBoxY;
        public final short boundingBoxW;
        public final short boundingBoxH;
        public final byte page;

        public GlyphInfo(short x, short y, short width, short height, short xoffset, short yoffset, float advance, short boundingBoxX, short boundingBoxY, short boundingBoxW, short boundingBoxH, byte page) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.xoffset = xoffset;
            this.yoffset = yoffset;
            this.advance = advance;
            this.boundingBoxX = boundingBoxX;
            this.boundingBoxY = boundingBoxY;
            this.boundingBoxW = boundingBoxW;
            this.boundingBoxH = boundingBoxH;
            this.page = page;
        }
    }

    /*
     * BFNT Loading code
     */

    private static final int COMMON_CODE = 0x02, INFO_CODE = 0x01, PAGES_CODE = 0x03, GLYPHS_CODE = 0x04, KERNINGS_CODE = 0x05, MAPPINGS_CODE = 0x06, UNPACKED_FONT_CODE = 0x07;

    /**
     * A missing resource raises a RuntimeException, and a file that fails to parse raises an
     * IOException.
     */
    private Font(String face, float size, String resourceName) throws IOException {
        InputStream fontInput = ResourceLoader.getInstance().loadResourceNamed(resourceName);
        if (fontInput == null) {
            Log.tagW("Font", "Couldn't find font %s_%.0f (%s, %s)", face, size, resourceName,
                    ResourceLoader.getInstance().fileNameForResourceNamed(
                            resourceName));
            throw new RuntimeException("Unable to load font");
        }
        boolean loaded = readBinaryFile(fontInput);
        fontInput.close();
        if (!loaded) {
            throw new IOException("Unable to read font " + resourceName);
        }
        // Set after parsing, so the requested face and size replace those from the info block and
        // match the registry key.
        this.face = face;
        this.pointSize = size;
    }

    /**
     * Expects "BMF" and version 5, then blocks of a type byte and an int length until the stream
     * ends; an EOFException finishes parsing as success, and any reader returning false stops it
     * as failure.
     */
    private boolean readBinaryFile(InputStream file) {
        LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(file);

        try {
            if (inputStream.readByte() != 'B' || inputStream.readByte() != 'M' || inputStream.readByte() != 'F') {
                Log.tagW("Font", "Header read error");
                return false;
            }
            byte fileVersion = inputStream.readByte();
            if (fileVersion != 0x5) {
                Log.tagW("Font", "Unsupported file version: %d", Integer.valueOf(fileVersion));
                return false;
            }
            while (true) {
                // Every block starts with its type and its length in bytes.
                int blockType = inputStream.readUnsignedByte();
                int blockLength = inputStream.readInt();
                switch (blockType) {
                    case INFO_CODE:
                        if (!readInfo(inputStream, blockLength)) {
                            return false;
                        }
                        break;

                    case COMMON_CODE:
                        if (!readCommon(inputStream, blockLength)) {
                            return false;
                        }
                        break;

                    case PAGES_CODE:
                        if (!readPages(inputStream, blockLength)) {
                            return false;
                        }
                        break;

                    case GLYPHS_CODE:
                        if (!readGlyphs(inputStream, blockLength)) {
                            return false;
                        }
                        break;

                    case KERNINGS_CODE:
                        if (!readKernings(inputStream, blockLength)) {
                            return false;
                        }
                        break;

                    case MAPPINGS_CODE:
                        if (!readMappings(inputStream, blockLength)) {
                            return false;
                        }
                        break;

                    case UNPACKED_FONT_CODE:
                        // The message uses whatever face and size an earlier info block has set.
                        throw new RuntimeException(String.format("Font file for \"%s\" size %.0f has not been optimized! Fonts must be optimized for release.",
                                face,
                                pointSize));

                    default:
                        Log.tagW("Font", "Unknown code in bfnt. (%d) Ignoring and skipping %d bytes.", blockType, blockLength);
                        // Unknown block types are skipped by their declared length so later blocks
                        // can still be read.
                        inputStream.skip(blockLength);
                }
            }
        } catch (EOFException eofException) {
            // All done!
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads an int length and that many bytes decoded as UTF-8; a length over 1,000,000 gives
     * null, which every caller treats as a failed block.
     */
    private static String readString(LittleEndianDataInputStream inputStream) throws IOException {
        int len = inputStream.readInt();
        if (len > 1000000) {
            Log.tagW("Font", "String length (%d) is ridiculous", Integer.valueOf(len));
            return null;
        }
        byte[] s = new byte[len];
        inputStream.read(s);
        return new String(s, "UTF-8");
    }

    private boolean readInfo(LittleEndianDataInputStream inputStream, int len) throws IOException {
        // Needs at least a float size and the string length prefix.
        if (len < 4 + 4) {
            return false;
        }
        pointSize = inputStream.readFloat();
        face = readString(inputStream);
        if (face == null) {
            return false;
        }
        return true;
    }

    private boolean readCommon(LittleEndianDataInputStream inputStream, int len) throws IOException {
        // Five floats, 20 bytes.
        if (len < 4 + 4 + 4 + 4 + 4) {
            return false;
        }
        lineHeight = inputStream.readFloat();
        ascent = inputStream.readFloat();
        descent = inputStream.readFloat();
        capHeight = inputStream.readFloat();
        xHeight = inputStream.readFloat();

        return true;
    }

    /**
     * The page count must be nonzero, and only one image name is read whatever its value.
     */
    private boolean readPages(LittleEndianDataInputStream inputStream, int len) throws IOException {
        if (len < 1 + 4) {
            return false;
        }
        int pages = inputStream.readUnsignedByte();
        if (pages == 0) {
            Log.tagW("Font", "No pages recorded; Illegal file");
            return false;
        }
        imageName = readString(inputStream);
        if (imageName == null) {
            return false;
        }
        return true;
    }

    private boolean readGlyphs(LittleEndianDataInputStream inputStream, int len) throws IOException {
        // 4 unsigned shorts, 2 shorts, a float, 4 shorts and a byte make 25 bytes, so a 250-byte
        // block holds 10 glyphs; leftover bytes are not counted.
        final int bytesPerGlyph = (2 * 4) + (2 * 2) + 4 + (2 * 4) + 1;
        final int totalGlyphs = len / bytesPerGlyph;

        glyphCount = totalGlyphs;
        glyphStorage = new GlyphInfo[totalGlyphs];

        for (int i = 0; i < totalGlyphs; i++) {
            int x = inputStream.readUnsignedShort();
            int y = inputStream.readUnsignedShort();
            int width = inputStream.readUnsignedShort();
            int height = inputStream.readUnsignedShort();
            short xoffset = inputStream.readShort();
            short yoffset = inputStream.readShort();
            float advance = inputStream.readFloat();
            short boundingBoxX = inputStream.readShort();
            short boundingBoxY = inputStream.readShort();
            short boundingBoxW = inputStream.readShort();
            short boundingBoxH = inputStream.readShort();
            byte page = inputStream.readByte();
            glyphStorage[i] = new GlyphInfo((short) x, (short) y, (short) width, (short) height, xoffset, yoffset, advance, boundingBoxX, boundingBoxY, boundingBoxW,
                    boundingBoxH, page);
        }

        return true;
    }

    private boolean readKernings(LittleEndianDataInputStream inputStream, int len) throws IOException {
        // Two shorts and a float, 8 bytes per pair, so an 80-byte block holds 10 pairs.
        final int bytesPerKerning = 2 + 2 + 4;
        final int totalKernings = len / bytesPerKerning;

        if (totalKernings > 0) {
            // A fresh table, so pairs from any earlier kerning block or from setKerning are
            // discarded.
            glyphToKerningTable = new HashMap<Short, Map<Short, Float>>();

            for (int i = 0; i < totalKernings; i++) {
                short firstGlyph = inputStream.readShort();
                short secondGlyph = inputStream.readShort();
                float kerning = inputStream.readFloat();
                Map<Short, Float> kerningMap = glyphToKerningTable.get(firstGlyph);
                if (kerningMap == null) {
                    kerningMap = new HashMap<Short, Float>();
                    glyphToKerningTable.put(firstGlyph, kerningMap);
                }
                kerningMap.put(secondGlyph, kerning);
            }
        }

        return true;
    }

    /**
     * Type byte values of the sub-blocks inside the mappings block.
     */
    private static final byte MAPPING_TYPE_ONE_TO_ONE = 0;
    private static final byte MAPPING_TYPE_ANY_TO_ONE = 1;

    /**
     * The block holds sub-blocks, each a type byte and a short count (3 bytes) followed by
     * entries; current counts the bytes consumed so the loop stops at len.
     */
    private boolean readMappings(LittleEndianDataInputStream inputStream, int len) throws IOException {
        int current = 0;
        while (current < len) {
            // Each sub-block starts with its mapping type.
            byte type = inputStream.readByte();

            // Number of entries in this mapping block
            short count = inputStream.readShort();

            int elementSize;
            switch (type) {
                case MAPPING_TYPE_ONE_TO_ONE: {
                    elementSize = 4;
                    for (int i = 0; i < count; i++) {
                        // Each one-to-one entry is a character and its glyph, 4 bytes.
                        char character = inputStream.readChar();
                        short glyph = inputStream.readShort();
                        charToGlyphMap.put(character, glyph);
                    }
                    break;
                }

                case MAPPING_TYPE_ANY_TO_ONE: {
                    elementSize = 2;
                    // The first any-to-one entry becomes the default glyph for every unmapped
                    // character.
                    defaultGlyph = inputStream.readShort();
                    if (count > 1) {
                        Log.tagD("Font", "Too many any-to-one mappings. Skipping.");
                        // Extra entries are 2 bytes each and are skipped unread.
                        inputStream.skip((count - 1) * 2);
                    }
                    break;
                }

                default: {
                    // The entry size of an unknown type isn't known, so the rest of the block is skipped.
                    elementSize = 0;
                    Log.tagD("Font", "Unknown mapping type: %d", type);
                    // Skips whatever follows this 3-byte header; setting current to len - 3 lets
                    // the += 3 below reach len and end the loop.
                    inputStream.skip(len - current - 3);
                    current = len - 3;
                }
            }

            // Example: a one-to-one sub-block with count 10 uses 3 + 4 * 10 = 43 bytes.
            current += 3 + (elementSize * count);
        }

        return true;
    }
}
