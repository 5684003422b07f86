/*
 * Holds a mutable color as four public floats, red, green, blue and alpha, which the int
 * conversions map between 0..1 and 0..255. The class converts a color from packed ARGB ints and
 * from hue-saturation-value, packs it back into an ARGB int, and writes it into flat float arrays.
 * The set methods change the instance in place and return it for chaining.
 */
package com.welronix.util;

public class RGBAColor {
	public float r, g, b, a;
	
	/** Default initialization is transparent black. */
	public RGBAColor () {
		
	}
	
	/* Creates an RGBAColor from a packed ARGB value */
	public RGBAColor(int hexColor) {
		// Alpha is the top byte: 0x80FF0000 gives r 1, g 0, b 0 and a 128/255, about 0.502.
		this(((hexColor >> 16) & 0xff) / 255.0f, ((hexColor >> 8) & 0xff) / 255.0f, (hexColor & 0xff) / 255.0f, ((hexColor >> 24) & 0xff) / 255.0f);
	}
	
	public RGBAColor(float r, float g, float b, float a) {
		super();
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	public RGBAColor(RGBAColor color) {
		r = color.r;
		g = color.g;
		b = color.b;
		a = color.a;
	}
	
	/**
	 * Hue is wrapped into 0..360 and turned into clamped linear ramps, which are then blended
	 * toward white by 1 - s and scaled by v. For example, h 30 gives r 1.5 clamped to 1, g 0.5 and
	 * b 0; with s 0.5 and v 1 the result is r 1, g 0.75, b 0.5.
	 */
	public static RGBAColor createRGBAColorFromHSV(float h, float s, float v, float alpha) {
		while (h < 0)
			h += 360;
		while (h > 360)
			h -= 360;
		float r, g, b;
		if (h < 120) {
			r = (120 - h) / 60;
			g = h / 60;
			b = 0;
		} else if (h < 240) {
			r = 0;
			g = (240 - h) / 60;
			b = (h - 120) / 60;
		} else {
			r = (h - 240) / 60;
			g = 0;
			b = (360 - h) / 60;
		}
		r = (r > 1 ? 1 : r);
		g = (g > 1 ? 1 : g);
		b = (b > 1 ? 1 : b);
		r = (1 - s + s * r) * v;
		g = (1 - s + s * g) * v;
		b = (1 - s + s * b) * v;
		return new RGBAColor(r, g, b, alpha);
	}
	
	/**
	 * Truncates rather than rounds, so 0.5 becomes 127. Components must stay within 0..1, or their
	 * bits spill into the neighboring bytes.
	 */
	public int getPackedColor() {
		int ir = (int)(r * 255) << 16;
		int ig = (int)(g * 255) << 8;
		int ib = (int)(b * 255);
		int ia = (int)(a * 255) << 24;
		
		return ia | ir | ig | ib;
	}
	
	public float[] toFloatArray(boolean includeAlpha) {
		if (includeAlpha)
			return new float[] {r, g, b, a};
		return new float[] {r, g, b};
	}
	
	/**
	 * Writes 3 or 4 values starting at offset into the caller's array, which must have room, and
	 * returns that same array.
	 */
	public float[] toFloatArray(float[] array, int offset, boolean includeAlpha) {
		array[offset++] = r;
		array[offset++] = g;
		array[offset++] = b;
		if (includeAlpha)
			array[offset++] = a;
		return array;
	}
	
	public static float[] toFloatArray(boolean includeAlpha, RGBAColor... colors) {
		return toFloatArray(new float[colors.length * (includeAlpha ? 4 : 3)], 0, includeAlpha, colors);
	}
	
	/**
	 * Packs the colors back to back with a stride of 3 or 4.
	 */
	public static float[] toFloatArray(float[] array, int offset, boolean includeAlpha, RGBAColor... colors) {
		for (RGBAColor c: colors) {
			c.toFloatArray(array, offset, includeAlpha);
			offset += includeAlpha ? 4 : 3;
		}
		return array;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof RGBAColor))
			return false;
		RGBAColor c = (RGBAColor)o;
		// Exact float comparison, with no tolerance.
		return (c.r == r && c.g == g && c.b == b && c.a == a);
	}
	
	public RGBAColor set(RGBAColor c) {
		r = c.r;
		g = c.g;
		b = c.b;
		a = c.a;
		return this;
	}
	
	public RGBAColor set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}
	
	@Override
	public int hashCode() {
		return Float.floatToIntBits(r) + Float.floatToIntBits(g) * 47 + Float.floatToIntBits(b) * 29 + Float.floatToIntBits(a) * 173;
	}
	
	@Override
	public String toString() {
		return super.toString() + " {" + "r = " + r + "; g = " + g + "; b = " + b + "; a = " + a + "}";
	}
	
}
