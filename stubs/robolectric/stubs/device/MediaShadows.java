// Stand-in for the device's image decoders (csjpeg, and the texture readers of csleft) and its audio
// engine under Robolectric. Resources are read the way the native code reads them, through
// NativeResource's openNativeResource callback. Images report the real width and height of the bytes
// they were given (any format javax.imageio reads, e.g. a PNG or JPEG placeholder); bytes it cannot read,
// such as a real .ctx/.pvr container whose layout is native-only, report a plain 64x64 RGBA image.
// Sounds measure their length from Ogg Vorbis or WAV/AIFF headers (else one second) and report playback
// finished once that much time has passed on Robolectric's clock. No pixel or sample is ever drawn or
// played.
package stubs.device;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class MediaShadows {
	private static final String NATIVE_RESOURCE = "com.welronix.system.NativeResource";
	private static final int PLAIN_SIZE = 64;
	private static final int RGBA8888 = 0, RGB888 = 1, L8 = 8;
	private static final Map<Long, byte[]> OPENED = new ConcurrentHashMap<Long, byte[]>();

	private MediaShadows() {
	}

	/** The bytes of a NativeResource, or null if it could not be opened. */
	static byte[] read(Object resource) {
		long pointer = Natives.next();
		try {
			Natives.call(resource, "openNativeResource", new Class<?>[] { long.class }, pointer);
		} catch (RuntimeException e) {
			// not opened: no bytes
		}
		return OPENED.remove(pointer);
	}

	/** An image handle for a resource, or 0 if it could not be opened. */
	static long image(Object resource) {
		byte[] data = read(resource);
		return data == null ? 0 : Natives.put(Image.of(data));
	}

	/** A sound handle for a resource, or 0 if it could not be opened. */
	static long sound(Object resource) {
		byte[] data = read(resource);
		return data == null ? 0 : Natives.put(Sound.of(data));
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) >= 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static int nextPowerOfTwo(int n) { return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1; }

	/** A decoded (or plain) image: its size, format and, when decoded, its pixels. */
	static final class Image {
		final int width, height, format;
		private final BufferedImage pixels;

		Image(int width, int height, int format, BufferedImage pixels) {
			this.width = width;
			this.height = height;
			this.format = format;
			this.pixels = pixels;
		}

		/** Decodes the bytes, or gives a plain image if they are no image javax.imageio reads. */
		static Image of(byte[] data) {
			try {
				BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
				if (image != null) {
					boolean gray = image.getColorModel().getNumComponents() == 1;
					return new Image(image.getWidth(), image.getHeight(), gray ? L8 : RGBA8888, image);
				}
			} catch (IOException e) {
				// not an image; fall through to the plain size
			}
			return new Image(PLAIN_SIZE, PLAIN_SIZE, RGBA8888, null);
		}

		/** The pixels as RGBA bytes, or as one luminance byte each if internal and gray. */
		byte[] bytes(boolean internal) {
			boolean gray = internal && format == L8;
			byte[] out = new byte[width * height * (gray ? 1 : 4)];
			for (int y = 0; pixels != null && y < height; y++) {
				for (int x = 0; x < width; x++) {
					int argb = pixels.getRGB(x, y), i = y * width + x;
					if (gray) {
						out[i] = (byte) pixels.getRaster().getSample(x, y, 0);
					} else {
						out[4 * i] = (byte) (argb >> 16);
						out[4 * i + 1] = (byte) (argb >> 8);
						out[4 * i + 2] = (byte) argb;
						out[4 * i + 3] = (byte) (argb >>> 24);
					}
				}
			}
			return out;
		}
	}

	/** NativeResource: the native side of opening a resource keeps its bytes. */
	@Implements(className = NATIVE_RESOURCE)
	public static class NativeResourceShadow {
		@Implementation
		protected static void finishOpenWithData(long pointer, byte[] data, long length) {
			byte[] copy = new byte[(int) length];
			System.arraycopy(data, 0, copy, 0, copy.length);
			OPENED.put(pointer, copy);
		}

		@Implementation
		protected static void finishOpenWithFileDescriptor(long pointer, FileDescriptor fd, long offset, long length) throws IOException {
			FileInputStream in = new FileInputStream(fd);
			in.getChannel().position(offset);
			byte[] data = new byte[(int) length];
			new DataInputStream(in).readFully(data);
			OPENED.put(pointer, data);
		}

		@Implementation
		protected static void finishOpenWithNativeFileDescriptor(long pointer, int fd, long offset, long length) throws IOException {
			try (RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + fd, "r")) {
				byte[] data = new byte[(int) length];
				file.seek(offset);
				file.readFully(data);
				OPENED.put(pointer, data);
			}
		}

		@Implementation
		protected static boolean finishOpenWithAssetManager(long pointer, AssetManager assets, String path) {
			try {
				OPENED.put(pointer, readAll(assets.open(path)));
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Implementation
		protected static void finishOpenWithPath(long pointer, String path) throws IOException {
			OPENED.put(pointer, Files.readAllBytes(new File(path).toPath()));
		}
	}

	/** JPEGTextureDataProvider: a JPEG reader handle. */
	@Implements(className = "com.welronix.ui.gl.JPEGTextureDataProvider")
	public static class JPEGShadow {
		@Implementation
		protected static long openJPEG(@ClassName(NATIVE_RESOURCE) Object resource) {
			return image(resource);
		}

		@Implementation
		protected static void closeJPEG(long jpeg) { Natives.free(jpeg); }

		@Implementation
		protected static int getImageWidth(long jpeg) { return Natives.<Image>get(jpeg).width; }

		@Implementation
		protected static int getImageHeight(long jpeg) { return Natives.<Image>get(jpeg).height; }
	}

	/** ScaledImageDataProvider: scaled copies of images, and their cache files. */
	@Implements(className = "com.welronix.ui.gl.ScaledImageDataProvider")
	public static class ScaledImageShadow {
		@Implementation
		protected static long createProviderFromBitmap(Bitmap bitmap, int width, int height) {
			return Natives.put(new Image(width, height, RGBA8888, null));
		}

		@Implementation
		protected static long createProviderFromJPEG(long jpeg, int width, int height) {
			return Natives.put(new Image(width, height, RGB888, null));
		}

		@Implementation
		protected static long createProviderFromCTX(long reader, int width, int height) {
			return Natives.put(new Image(width, height, Natives.<Image>get(reader).format, null));
		}

		@Implementation
		protected static int getImageWidth(long provider) { return Natives.<Image>get(provider).width; }

		@Implementation
		protected static int getImageHeight(long provider) { return Natives.<Image>get(provider).height; }

		@Implementation
		protected static int getTextureWidth(long provider) { return nextPowerOfTwo(Natives.<Image>get(provider).width); }

		@Implementation
		protected static int getTextureHeight(long provider) { return nextPowerOfTwo(Natives.<Image>get(provider).height); }

		@Implementation
		protected static int getFormat(long provider) { return Natives.<Image>get(provider).format; }

		/** The cache file holds the 12-byte header only: width, height and format. */
		@Implementation
		protected static boolean writeImageToCacheDirectory(long provider, String fileName) {
			Image image = Natives.get(provider);
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName))) {
				out.writeInt(image.width);
				out.writeInt(image.height);
				out.writeInt(image.format);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Implementation
		protected static long createProviderFromCache(String fileName) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
				return Natives.put(new Image(in.readInt(), in.readInt(), in.readInt(), null));
			} catch (IOException e) {
				return 0;
			}
		}

		@Implementation
		protected static void nativeDestroy(long provider) { Natives.free(provider); }

		@Implementation
		protected static long openJPEG(@ClassName(NATIVE_RESOURCE) Object resource) {
			return image(resource);
		}

		@Implementation
		protected static int getJPEGWidth(long jpeg) { return Natives.<Image>get(jpeg).width; }

		@Implementation
		protected static int getJPEGHeight(long jpeg) { return Natives.<Image>get(jpeg).height; }

		@Implementation
		protected static void destroyJPEG(long jpeg) { Natives.free(jpeg); }
	}

	/** CompressedTextureReader: a texture file reader. */
	@Implements(className = "com.welronix.ui.CompressedTextureReader")
	public static class TextureReaderShadow {
		@Implementation
		protected static void destroyCompressedTexture(long reader) { Natives.free(reader); }

		@Implementation
		protected static long doNativeInitWithNativeResource(@ClassName(NATIVE_RESOURCE) Object file) {
			return image(file);
		}

		@Implementation
		protected static long doNativeInitWithBuffer(Buffer data) {
			byte[] copy = null;
			if (data instanceof ByteBuffer) {
				ByteBuffer bytes = ((ByteBuffer) data).duplicate();
				copy = new byte[bytes.remaining()];
				bytes.get(copy);
			}
			return Natives.put(Image.of(copy));
		}

		@Implementation
		protected static int getWidth(long reader) { return Natives.<Image>get(reader).width; }

		@Implementation
		protected static int getHeight(long reader) { return Natives.<Image>get(reader).height; }

		@Implementation
		protected static int getTextureWidth(long reader) { return nextPowerOfTwo(Natives.<Image>get(reader).width); }

		@Implementation
		protected static int getTextureHeight(long reader) { return nextPowerOfTwo(Natives.<Image>get(reader).height); }

		@Implementation
		protected static int getFormat(long reader) { return Natives.<Image>get(reader).format; }

		@Implementation
		protected static int getBitsPerPixel(long reader) { return Natives.<Image>get(reader).format == L8 ? 8 : 32; }

		@Implementation
		protected static byte[] getImageData(long reader) { return Natives.<Image>get(reader).bytes(false); }

		@Implementation
		protected static byte[] getImageDataInternalFormat(long reader) { return Natives.<Image>get(reader).bytes(true); }
	}

	/** CompressedTextureDataProvider: the padded copy prepared for upload. */
	@Implements(className = "com.welronix.ui.gl.CompressedTextureDataProvider")
	public static class TextureDataShadow {
		@Implementation
		protected static long prepareNativeData(long reader, int totalSize, boolean expandToPowerOfTwo) { return Natives.next(); }
	}

	/** A sound's length, as read from its header. */
	static final class Sound {
		final int sampleRate, channels;
		final long frames;
		int position;

		Sound(int sampleRate, int channels, long frames) {
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.frames = frames;
		}

		float seconds() { return frames / (float) sampleRate; }

		static Sound of(byte[] data) {
			if (data != null && data.length > 40 && data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S') {
				// Ogg Vorbis: rate and channels from the identification header, length from the
				// granule position of the last page.
				int header = 27 + (data[26] & 0xFF);
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				if (data.length > header + 16 && data[header] == 1 && data[header + 1] == 'v') {
					int channels = data[header + 11] & 0xFF;
					int rate = b.getInt(header + 12);
					for (int i = data.length - 27; i >= 0 && rate > 0; i--) {
						if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
							return new Sound(rate, channels, Math.max(0, b.getLong(i + 6)));
						}
					}
				}
			}
			try {
				AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
				if (format.getFrameLength() > 0) {
					return new Sound((int) format.getFormat().getSampleRate(), format.getFormat().getChannels(), format.getFrameLength());
				}
			} catch (Exception e) {
				// not a format javax.sound reads; fall through to the plain length
			}
			return new Sound(44100, 1, 44100);
		}
	}

	/** One playing instance of a sound effect, timed on Robolectric's clock. */
	static final class Instance {
		final Sound sound;
		boolean playing, loop;
		float pitch = 1, offset;
		long startedAt;

		Instance(Sound sound) {
			this.sound = sound;
		}

		synchronized float time() {
			playing();
			float t = offset + (playing ? (SystemClock.uptimeMillis() - startedAt) / 1000f * pitch : 0);
			float length = sound.seconds();
			return loop ? (length > 0 ? t % length : 0) : Math.min(t, length);
		}

		synchronized boolean playing() {
			if (playing && !loop && offset + (SystemClock.uptimeMillis() - startedAt) / 1000f * pitch >= sound.seconds()) {
				playing = false;
				offset = 0;
			}
			return playing;
		}

		/** Starts playing, from where a pause left off; an instance that is playing goes on. */
		synchronized void start() {
			if (!playing()) {
				play(true, offset);
			}
		}

		synchronized void play(boolean play, float newOffset) {
			offset = newOffset;
			startedAt = SystemClock.uptimeMillis();
			playing = play;
		}
	}

	/** SoundEffect: decoded sound effects and their playing instances. */
	@Implements(className = "com.welronix.system.sound.SoundEffect")
	public static class SoundEffectShadow {
		@Implementation
		protected static long createSoundEffect(@ClassName(NATIVE_RESOURCE) Object soundFile, String name, boolean polyphonic) {
			return sound(soundFile);
		}

		@Implementation
		protected static float getDuration(long soundEffect) { return Natives.<Sound>get(soundEffect).seconds(); }

		@Implementation
		protected static void destroySoundEffect(long soundEffect) { Natives.free(soundEffect); }

		@Implementation
		protected static long createInstance(long soundEffect) { return Natives.put(new Instance(Natives.<Sound>get(soundEffect))); }

		@Implementation
		protected static void destroyInstance(long instance) { Natives.free(instance); }

		@Implementation
		protected static void play(long instance) { Natives.<Instance>get(instance).start(); }

		@Implementation
		protected static void pause(long instance) {
			Instance i = Natives.get(instance);
			i.play(false, i.time());
		}

		@Implementation
		protected static void stop(long instance) { Natives.<Instance>get(instance).play(false, 0); }

		@Implementation
		protected static boolean getPlaying(long instance) { return Natives.<Instance>get(instance).playing(); }

		@Implementation
		protected static float getCurrentTime(long instance) { return Natives.<Instance>get(instance).time(); }

		@Implementation
		protected static void setCurrentTime(long instance, float secOffset) {
			Instance i = Natives.get(instance);
			i.play(i.playing(), secOffset);
		}

		@Implementation
		protected static void setLoop(long instance, boolean loop) {
			Instance i = Natives.get(instance);
			i.play(i.playing(), i.time());
			i.loop = loop;
		}

		@Implementation
		protected static void setPitch(long instance, float pitch) {
			Instance i = Natives.get(instance);
			i.play(i.playing(), i.time());
			i.pitch = pitch;
		}

		@Implementation
		protected static void setConfiguration(long instance, float volume, float pitch, boolean loop, int priority, float positionX, float positionY,
				float positionZ, float velocityX, float velocityY, float velocityZ) {
			setLoop(instance, loop);
			setPitch(instance, pitch);
		}
	}

	/** SoundFile: a sound file read frame by frame; its frames are silence. */
	@Implements(className = "com.welronix.system.sound.SoundFile")
	public static class SoundFileShadow {
		@Implementation
		protected static long doNativeInit(@ClassName(NATIVE_RESOURCE) Object resource) {
			return sound(resource);
		}

		@Implementation
		protected static void destroySoundFile(long ref) { Natives.free(ref); }

		@Implementation
		protected static int getSampleRate(long ref) { return Natives.<Sound>get(ref).sampleRate; }

		@Implementation
		protected static int getChannelCount(long ref) { return Natives.<Sound>get(ref).channels; }

		@Implementation
		protected static int getDuration(long ref) { return (int) Natives.<Sound>get(ref).frames; }

		@Implementation
		protected static void seek(long ref, int frameOffset) { Natives.<Sound>get(ref).position = frameOffset; }

		@Implementation
		protected static int tell(long ref) { return Natives.<Sound>get(ref).position; }

		@Implementation
		protected static int readFrames(long ref, byte[] samples, int offset, int frameCount) {
			Sound sound = Natives.get(ref);
			int frames = (int) Math.max(0, Math.min(frameCount, sound.frames - sound.position));
			Arrays.fill(samples, offset, offset + frames * sound.channels * 2, (byte) 0);
			sound.position += frames;
			return frames;
		}
	}
}
