// Stand-in for the device's sprite and particle engine (in csleft) under Robolectric: sprites, sprite
// groups, particle producers and particle systems get handles, and their getters give back what was set.
// Nothing is drawn and no particle is simulated; render and update calls keep Robolectric's default for
// natives (no-op).
package stubs.device;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class SpriteShadows {
	private SpriteShadows() {
	}

	/** The state of one atlas sprite. */
	static final class Sprite {
		float x, y, scaleX = 1, scaleY = 1, rotation, anchorX, anchorY, red = 1, green = 1, blue = 1, opacity = 1;
		int width, height;
	}

	/** AtlasSprite: one sprite of an atlas. */
	@Implements(className = "com.welronix.ui.view.AtlasSprite")
	public static class AtlasSpriteShadow {
		private static Sprite s(long sprite) { return Natives.get(sprite); }

		@Implementation
		protected static long allocateAndInitializeNativeObject() { return Natives.put(new Sprite()); }

		@Implementation
		protected static void destroySprite(long sprite) { Natives.free(sprite); }

		/** The size of the sprite's subtexture. */
		@Implementation
		protected static void getSize(long sprite, @ClassName("com.welronix.util.Size") Object result) {
			Natives.setField(result, "width", s(sprite).width);
			Natives.setField(result, "height", s(sprite).height);
		}

		/** The scaled subtexture placed at the position by the anchor point (rotation left out). */
		@Implementation
		protected static void getBoundingBox(long sprite, @ClassName("com.welronix.util.Rect") Object result) {
			Sprite s = s(sprite);
			float w = s.width * s.scaleX, h = s.height * s.scaleY;
			Natives.setField(result, "x", s.x - s.anchorX * w);
			Natives.setField(result, "y", s.y - s.anchorY * h);
			Natives.setField(result, "width", w);
			Natives.setField(result, "height", h);
		}

		@Implementation
		protected static void setPositionScalingAndRotation(long sprite, float x, float y, float scaleX, float scaleY, float rotation) {
			Sprite s = s(sprite);
			s.x = x;
			s.y = y;
			s.scaleX = scaleX;
			s.scaleY = scaleY;
			s.rotation = rotation;
		}

		@Implementation
		protected static void setAnchorPoint(long sprite, float x, float y) {
			s(sprite).anchorX = x;
			s(sprite).anchorY = y;
		}

		@Implementation
		protected static void getAnchorPoint(long sprite, @ClassName("com.welronix.util.Point") Object result) {
			Natives.setField(result, "x", s(sprite).anchorX);
			Natives.setField(result, "y", s(sprite).anchorY);
		}

		@Implementation
		protected static void setSubtextureInfo(long sprite, int width, int height, float texMinX, float texMaxX, float texMinY, float texMaxY) {
			s(sprite).width = width;
			s(sprite).height = height;
		}

		@Implementation
		protected static void setPosition(long sprite, float x, float y) {
			s(sprite).x = x;
			s(sprite).y = y;
		}

		@Implementation
		protected static void getPosition(long sprite, @ClassName("com.welronix.util.Point") Object result) {
			Natives.setField(result, "x", s(sprite).x);
			Natives.setField(result, "y", s(sprite).y);
		}

		@Implementation
		protected static void setScale(long sprite, float x, float y) {
			s(sprite).scaleX = x;
			s(sprite).scaleY = y;
		}

		@Implementation
		protected static void setScaleX(long sprite, float scaleX) { s(sprite).scaleX = scaleX; }

		@Implementation
		protected static void setScaleY(long sprite, float scaleY) { s(sprite).scaleY = scaleY; }

		@Implementation
		protected static float getScaleX(long sprite) { return s(sprite).scaleX; }

		@Implementation
		protected static float getScaleY(long sprite) { return s(sprite).scaleY; }

		@Implementation
		protected static void setRotation(long sprite, float rad) { s(sprite).rotation = rad; }

		@Implementation
		protected static float getRotation(long sprite) { return s(sprite).rotation; }

		@Implementation
		protected static void setOpacity(long sprite, float opacity) { s(sprite).opacity = opacity; }

		@Implementation
		protected static float getOpacity(long sprite) { return s(sprite).opacity; }

		@Implementation
		protected static void setColor(long sprite, float r, float g, float b, float a) {
			Sprite s = s(sprite);
			s.red = r;
			s.green = g;
			s.blue = b;
			s.opacity = a;
		}

		@Implementation
		protected static void setRed(long sprite, float red) { s(sprite).red = red; }

		@Implementation
		protected static void setGreen(long sprite, float green) { s(sprite).green = green; }

		@Implementation
		protected static void setBlue(long sprite, float blue) { s(sprite).blue = blue; }

		@Implementation
		protected static float getRed(long sprite) { return s(sprite).red; }

		@Implementation
		protected static float getGreen(long sprite) { return s(sprite).green; }

		@Implementation
		protected static float getBlue(long sprite) { return s(sprite).blue; }
	}

	/** AtlasSpriteGroup: a group's vertex format (float positions, short texture coordinates) and buffer mode. */
	@Implements(className = "com.welronix.ui.view.AtlasSpriteGroup")
	public static class AtlasSpriteGroupShadow {
		@Implementation
		protected static long allocateAndInitializeNativeObject() { return Natives.put(new int[] { 0x2001, 0 }); }

		@Implementation
		protected static void destroyNativeObject(long group) { Natives.free(group); }

		@Implementation
		protected static int getVertexFormat(long group) { return Natives.<int[]>get(group)[0]; }

		@Implementation
		protected static void setVertexFormat(long group, int vertexFormat) { Natives.<int[]>get(group)[0] = vertexFormat; }

		@Implementation
		protected static int getBufferMode(long group) { return Natives.<int[]>get(group)[1]; }

		@Implementation
		protected static void setBufferMode(long group, int bufferMode) { Natives.<int[]>get(group)[1] = bufferMode; }
	}

	/** The settings of one particle producer; key frames by property and time. */
	static final class Producer {
		float x, y, z, sequenceLength, currentTime;
		boolean loops, randomizesVelocity, rotationFollowsVelocity;
		int animationStyle, randomSeed, particleType, blendingMode, sortOrder;
		String textureName;
		final Map<Integer, TreeMap<Float, Object>> keyFrames = new HashMap<Integer, TreeMap<Float, Object>>();

		TreeMap<Float, Object> frames(int property) {
			TreeMap<Float, Object> frames = keyFrames.get(property);
			if (frames == null) {
				keyFrames.put(property, frames = new TreeMap<Float, Object>());
			}
			return frames;
		}

		/** The value of the last key frame at or before the time, else the first one, else null. */
		Object value(int property, float time) {
			TreeMap<Float, Object> frames = frames(property);
			Map.Entry<Float, Object> entry = frames.floorEntry(time);
			return entry != null ? entry.getValue() : frames.isEmpty() ? null : frames.firstEntry().getValue();
		}
	}

	/** ParticleProducer: a producer's settings and key frames. */
	@Implements(className = "com.welronix.ui.particles.ParticleProducer")
	public static class ParticleProducerShadow {
		private static Producer p(long context) { return Natives.get(context); }

		@Implementation
		protected static long createNativeObject() { return Natives.put(new Producer()); }

		@Implementation
		protected static void destroyNativeObject(long context) { Natives.free(context); }

		@Implementation
		protected static void getPosition(long context, @ClassName("com.welronix.util.Point3D") Object out) {
			Natives.setField(out, "x", p(context).x);
			Natives.setField(out, "y", p(context).y);
			Natives.setField(out, "z", p(context).z);
		}

		@Implementation
		protected static void setPosition(long context, float x, float y, float z) {
			p(context).x = x;
			p(context).y = y;
			p(context).z = z;
		}

		@Implementation
		protected static float getSequenceLength(long context) { return p(context).sequenceLength; }

		@Implementation
		protected static void setSequenceLength(long context, float sequenceLength) { p(context).sequenceLength = sequenceLength; }

		@Implementation
		protected static float getCurrentTime(long context) { return p(context).currentTime; }

		@Implementation
		protected static void setCurrentTime(long context, float timeInSeconds) { p(context).currentTime = timeInSeconds; }

		@Implementation
		protected static boolean getLoops(long context) { return p(context).loops; }

		@Implementation
		protected static void setLoops(long context, boolean loops) { p(context).loops = loops; }

		@Implementation
		protected static int getAnimationStyle(long context) { return p(context).animationStyle; }

		@Implementation
		protected static void setAnimationStyle(long context, int animationStyle) { p(context).animationStyle = animationStyle; }

		@Implementation
		protected static String getTextureName(long context) { return p(context).textureName; }

		@Implementation
		protected static void setTextureName(long context, String textureName) { p(context).textureName = textureName; }

		@Implementation
		protected static boolean getRandomizesVelocity(long context) { return p(context).randomizesVelocity; }

		@Implementation
		protected static void setRandomizesVelocity(long context, boolean randomizeVelocity) { p(context).randomizesVelocity = randomizeVelocity; }

		@Implementation
		protected static int getRandomSeed(long context) { return p(context).randomSeed; }

		@Implementation
		protected static void setRandomSeed(long context, int seed) { p(context).randomSeed = seed; }

		@Implementation
		protected static int getParticleType(long context) { return p(context).particleType; }

		@Implementation
		protected static void setParticleType(long context, int particleType) { p(context).particleType = particleType; }

		@Implementation
		protected static int getBlendingMode(long context) { return p(context).blendingMode; }

		@Implementation
		protected static void setBlendingMode(long context, int blendingMode) { p(context).blendingMode = blendingMode; }

		@Implementation
		protected static int getSortOrder(long context) { return p(context).sortOrder; }

		@Implementation
		protected static void setSortOrder(long context, int sortOrder) { p(context).sortOrder = sortOrder; }

		@Implementation
		protected static boolean getRotationFollowsVelocity(long context) { return p(context).rotationFollowsVelocity; }

		@Implementation
		protected static void setRotationFollowsVelocity(long context, boolean flag) { p(context).rotationFollowsVelocity = flag; }

		/** The time of the next key frame after the time, or positive infinity past the last one. */
		@Implementation
		protected static float getNextKeyFrame(long context, int property, float time) {
			Float next = p(context).frames(property).higherKey(time);
			return next != null ? next : Float.POSITIVE_INFINITY;
		}

		@Implementation
		protected static void addKeyFrame(long context, int property, float time, float value) { p(context).frames(property).put(time, value); }

		@Implementation
		protected static void addKeyFrame(long context, int property, float time, byte red, byte green, byte blue, byte alpha) {
			p(context).frames(property).put(time, new byte[] { red, green, blue, alpha });
		}

		@Implementation
		protected static boolean removeKeyFrame(long context, int property, float time) { return p(context).frames(property).remove(time) != null; }

		@Implementation
		protected static void setProperty(long context, int property, float time, float value) { addKeyFrame(context, property, time, value); }

		@Implementation
		protected static void setProperty(long context, int property, float time, byte red, byte green, byte blue, byte alpha) {
			addKeyFrame(context, property, time, red, green, blue, alpha);
		}

		@Implementation
		protected static float getFloatProperty(long context, int property, float time) {
			Object value = p(context).value(property, time);
			return value instanceof Float ? (Float) value : 0;
		}

		/** A new RGBAColor of the color at the time; opaque white when none was set. */
		@Implementation
		protected static Object getColorProperty(long context, int property, float time) {
			Object value = p(context).value(property, time);
			byte[] c = value instanceof byte[] ? (byte[]) value : new byte[] { -1, -1, -1, -1 };
			return Natives.make("com.welronix.util.RGBAColor", new Class<?>[] { float.class, float.class, float.class, float.class },
					(c[0] & 0xFF) / 255f, (c[1] & 0xFF) / 255f, (c[2] & 0xFF) / 255f, (c[3] & 0xFF) / 255f);
		}
	}

	/** ParticleSystem2D: a system handle; producers are drawn by nothing. */
	@Implements(className = "com.welronix.ui.particles.ParticleSystem2D")
	public static class ParticleSystem2DShadow {
		@Implementation
		protected static long createNativeObject() { return Natives.next(); }
	}

	/** ParticleSystem3D: a system handle; producers are drawn by nothing. */
	@Implements(className = "com.welronix.ui.particles.ParticleSystem3D")
	public static class ParticleSystem3DShadow {
		@Implementation
		protected static long createNativeObject() { return Natives.next(); }
	}
}
