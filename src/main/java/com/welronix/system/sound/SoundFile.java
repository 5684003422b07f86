package com.welronix.system.sound;

import com.welronix.system.NativeResource;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/** SoundFile represents an audio file and allows for decoding
 * it via native methods.
 */
public class SoundFile {

	
	private long soundFile;
	private NativeObjectDestructionReference soundDestroyer;

	/**
	 * A zero handle from the native open throws here, so every constructed SoundFile starts with a
	 * valid handle.
	 */
	public SoundFile(String path) {
		soundFile = doNativeInit(new NativeResource(path));
		if (soundFile == 0) throw new RuntimeException("unable to initialize soundFile");
		// Frees the native handle if this object becomes unreachable without close().
		soundDestroyer = new NativeObjectDestructionReference(this, soundFile, DESTROYER_OF_SOUND_FILES);
	}

	/**
	 * @return The nominal number of samples per second for the file.
	 */
	public int getSampleRate() {
		assertOpen();
		return getSampleRate(this.soundFile);
	}

	/**
	 * @return The nominal number of channels within a frame for this soundFile
	 */
	public int getChannelCount() {
		assertOpen();
		return getChannelCount(this.soundFile);
	}

	/**
	 * @return The nominal number of Frames (aka samples assuming 1 channel)
	 * for this soundFile.
	 */
	public int getDuration() {
		// The value is in frames, not seconds. Seconds equal frames divided by the sample rate, so
		// 88200 frames at 44100 Hz is 2 seconds.
		assertOpen();
		return getDuration(soundFile);
	}

	public void seek(int frameOffset) {
		assertOpen();
		seek(soundFile, frameOffset);
	}

	public int tell() {
		assertOpen();
		return tell(soundFile);
	}

	/**
	 * sampleCount is passed as a frame count. The return value is the number of frames actually
	 * read.
	 */
	public int readFrames(byte samples[], int offset, int sampleCount) {
		assertOpen();
		return readFrames(soundFile, samples, offset, sampleCount);
	}

	/**
	 * Calling this again does nothing. invalidate keeps the destruction reference from freeing the
	 * handle a second time.
	 */
	public void close() {
		if (soundFile != 0) {
			destroySoundFile(soundFile);
			soundFile = 0;
			soundDestroyer.invalidate();
			soundDestroyer = null;
		}
	}
	
	/**
	 * Every accessor checks this, because after close() the handle is 0.
	 */
	private void assertOpen() {
		if (soundFile == 0) {
			throw new IllegalStateException("Cannot interact with SoundFile instances after calling close!");
		}
	}

	/** Opens the native sound file and returns a handle
	 * which is used by all other API calls to identify the SoundFile of interest,
	 * or 0 on failure.
	 **/
	private static native long doNativeInit(NativeResource resource);
	private static native void destroySoundFile(long ref);
	private static final NativeObjectDestroyer DESTROYER_OF_SOUND_FILES = new NativeObjectDestroyer() {
		@Override
		public void destroy(long ref) {
			destroySoundFile(ref);
		}
	};
	/**
	@return The nominal number of samples per second for the file.
	 */
	private native int getSampleRate(long soundFileId);
	
	/**
	 @return The nominal number of channels within a frame for this soundFileId
	 */
	private native int getChannelCount(long soundFileId);
	
	/**
	 @return The nominal number of Frames (aka samples assuming 1 channel)
	          for this soundFileId.
	 */
	private native int getDuration(long soundFileId);

	/** Attempts to seek to <code>frameOffset</code>.
	 */
	private native void seek(long soundFileId, int frameOffset);
	private native int tell(long soundFileId);

	/** Attempts to read <code>frameCount</code> frames of audio data from the audio file
	 into the specified samples array.
	 @return the number of frames of data placed into <code>samples</code>
	 */
	private native int readFrames(long natSoundFile, byte[] samples, int offset, int frameCount);
}
