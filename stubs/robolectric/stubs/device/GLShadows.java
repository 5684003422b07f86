// Stand-in for the device's GL bridge libraries (csglbridge10, csglbridge20) under Robolectric: every GL
// call succeeds and draws nothing. glGen* hand out distinct non-zero names, glGetError is GL_NO_ERROR,
// framebuffers are complete, glGetString answers, matrices read back as identity. GL calls with nothing
// to return keep Robolectric's default for natives (no-op).
package stubs.device;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class GLShadows {
	private static final AtomicInteger NAMES = new AtomicInteger(1);
	private static final int GL_FRAMEBUFFER_COMPLETE = 36053;
	private static volatile int maxActiveAttribute;

	private GLShadows() {
	}

	static void gen(int n, int[] names, int offset) {
		for (int i = 0; i < n; i++) {
			names[offset + i] = NAMES.getAndIncrement();
		}
	}

	static String string(int name, String version) {
		switch (name) {
		case 0x1F00: // GL_VENDOR
			return "Stand-in";
		case 0x1F01: // GL_RENDERER
			return "Stand-in renderer";
		case 0x1F02: // GL_VERSION
			return version;
		case 0x1F03: // GL_EXTENSIONS
			return "GL_OES_framebuffer_object GL_OES_packed_depth_stencil GL_OES_depth24";
		default:
			return null;
		}
	}

	/** Fills a square matrix (4x4 for 16 floats, 3x3 for 9) with the identity. */
	static void identity(float[] matrix, int offset) {
		int n = (int) Math.sqrt(matrix.length - offset);
		for (int i = 0; i < n * n; i++) {
			matrix[offset + i] = (i % (n + 1) == 0) ? 1 : 0;
		}
	}

	/** GL_MODELVIEW_MATRIX, GL_PROJECTION_MATRIX and GL_TEXTURE_MATRIX. */
	static boolean isMatrix(int pname) { return pname == 0xBA6 || pname == 0xBA7 || pname == 0xBA8; }

	/** GLBridge10: the OpenGL ES 1.1 bridge. */
	@Implements(className = "com.welronix.ui.gl.GLBridge10")
	public static class Bridge10 {
		@Implementation
		protected static void glGenTextures(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static void glGenBuffers(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static void glGenFramebuffers(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static void glGenRenderbuffers(int n, int[] names, int offset) { gen(n, names, offset); }

		/**
		 * The target is ignored and no attachment is looked at, unlike OpenGL ES, which reports an
		 * incomplete status when the bound framebuffer's attachments do not make it complete.
		 */
		@Implementation
		protected static int glCheckFramebufferStatus(int target) { return GL_FRAMEBUFFER_COMPLETE; }

		@Implementation
		protected static String glGetString(int name) { return string(name, "OpenGL ES-CM 1.1 Stand-in"); }

		/**
		 * Only the three matrix queries write into data; any other pname leaves the array as it
		 * was, where OpenGL ES writes the queried state or raises GL_INVALID_ENUM.
		 */
		@Implementation
		protected static void glGetFloatv(int pname, float[] data, int offset) {
			if (isMatrix(pname)) {
				identity(data, offset);
			}
		}

		/**
		 * Here, and in the other glIs* methods of both bridges, any non-zero name gives true, even
		 * one never generated or already deleted; OpenGL ES gives true only for a name that is
		 * currently an object of that kind.
		 */
		@Implementation
		protected static boolean glIsBuffer(int name) { return name != 0; }

		@Implementation
		protected static boolean glIsFramebuffer(int name) { return name != 0; }

		@Implementation
		protected static boolean glIsRenderbuffer(int name) { return name != 0; }

		@Implementation
		protected static boolean glIsTexture(int name) { return name != 0; }
	}

	/** GLBridge20: the OpenGL ES 2.0 bridge, which also keeps the matrix stacks. */
	@Implements(className = "com.welronix.ui.gl.GLBridge20")
	public static class Bridge20 {
		@Implementation
		protected static void glGenTextures(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static void glGenBuffers(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static void glGenFramebuffers(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static void glGenRenderbuffers(int n, int[] names, int offset) { gen(n, names, offset); }

		@Implementation
		protected static int glCheckFramebufferStatus(int target) { return GL_FRAMEBUFFER_COMPLETE; }

		@Implementation
		protected static String glGetString(int name) { return string(name, "OpenGL ES 2.0 Stand-in"); }

		@Implementation
		protected static void glGetFloatv(int pname, float[] data, int offset) {
			if (isMatrix(pname)) {
				identity(data, offset);
			}
		}

		@Implementation
		protected static void getMatrix(int type, float[] matrix) { identity(matrix, 0); }

		@Implementation
		protected static void getNormalMatrix(float[] matrix) { identity(matrix, 0); }

		@Implementation
		protected static void getProjectionModelViewMatrix(float[] matrix) { identity(matrix, 0); }

		@Implementation
		protected static void setMaxActiveAttribute(int maxAttrib) { maxActiveAttribute = maxAttrib; }

		@Implementation
		protected static int getMaxActiveAttribute() { return maxActiveAttribute; }

		@Implementation
		protected static boolean glIsBuffer(int name) { return name != 0; }

		@Implementation
		protected static boolean glIsFramebuffer(int name) { return name != 0; }

		@Implementation
		protected static boolean glIsRenderbuffer(int name) { return name != 0; }

		@Implementation
		protected static boolean glIsTexture(int name) { return name != 0; }
	}
}
