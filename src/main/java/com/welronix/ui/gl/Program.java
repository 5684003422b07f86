/*
 * Wraps a vertex and fragment shader as a GL program that is linked lazily, and lets callers
 * describe, through Config objects, which vertex arrays and uniform values feed it. The
 * constructor only records the shaders and names. The first useProgram call links the program,
 * resolves one location per attribute and uniform name, then drops the names and shaders. A Config
 * indexes its bindings by each name's position in the constructor's arrays, and apply pushes them
 * through GLBridge and GLES20. The shared lastConfig field lets apply skip re-sending unchanged
 * uniforms when the same Config is applied repeatedly.
 */
package com.welronix.ui.gl;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES20;

import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/**
 * 
 * Represents a set of shaders linked together. Provides methods for configuring the shader at runtime, with optimization to avoid state change
 * when possible.
 * 
 */

public class Program {
	/**
	 * This enum describes the possible type of uniform.
	 */
	private enum UniformType {
		FLOAT_1X1,
		FLOAT_2X1,
		FLOAT_3X1,
		FLOAT_4X1,
		FLOAT_2X2,
		FLOAT_3X3,
		FLOAT_4X4,
		INT_1X1,
		INT_2X1,
		INT_3X1,
		INT_4X1,
		STANDARD_PROJECTION_MODEL_VIEW_MATRIX,
		STANDARD_MODEL_VIEW_MATRIX,
		STANDARD_TEXTURE_MATRIX,
		STANDARD_COLOR,
		STANDARD_NORMAL
	}

	/**
	 * Standard uniforms read live matrix and color state from GLBridge, which can change between
	 * draws, so apply re-sends them even when the Config itself is unchanged; caller-supplied
	 * values are skipped instead.
	 */
	static private boolean shouldAlwaysApplyUniform(UniformType type) {
		switch(type) {
		case STANDARD_COLOR:
		case STANDARD_MODEL_VIEW_MATRIX:
		case STANDARD_NORMAL:
		case STANDARD_PROJECTION_MODEL_VIEW_MATRIX:
		case STANDARD_TEXTURE_MATRIX:
			return true;
		default:
			return false;
		}
	}

	Shader vertexShader;
	Shader fragmentShader;
	String[] attributeNames;
	String[] uniformNames;
	boolean linked;
	boolean error;
	/**
	 * Location for each uniform name, filled by glGetUniformLocation at link time; -1 when the
	 * program has no such name.
	 */
	private int[] uniformMap;
	/**
	 * Location for each attribute name, filled by glGetAttribLocation at link time; -1 when the
	 * name is absent.
	 */
	private int[] attributeMap;
	/**
	 * Config most recently applied with this program; apply compares against it to decide whether
	 * its caller-supplied uniforms are still current in GL.
	 */
	private Config lastConfig;
	/**
	 * Deletes the GL program on the renderer thread, because GL calls only take effect where the
	 * context is current; the handle arrives as a long and is narrowed back to the int name.
	 */
	private static NativeObjectDestroyer DESTROYER_OF_PROGRAMS = new NativeObjectDestroyer() {
		@Override
		public void destroy(final long nativeObject) {
			Director.runOnRendererThread(new Runnable() {
				@Override
				public void run() {
					GLES20.glDeleteProgram((int)nativeObject);
				}
			});
		}
	};

	/**
	 * GL program object name; 0 before linking and after a failed first attempt has been deleted.
	 */
	private int name;

	/**
	 * Sizes the location maps from the name arrays so that Configs can be built before linking; a
	 * null name array throws NullPointerException at .length.
	 */
	public Program(Shader vertexShader, Shader fragmentShader, String[] attributeNames, String[] uniformNames) {
		if(vertexShader == null || fragmentShader == null) {
			throw new NullPointerException("vertexShader and fragmentShader required");
		}
		attributeMap = new int[attributeNames.length];
		uniformMap = new int[uniformNames.length];

		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
		this.attributeNames = attributeNames;
		this.uniformNames = uniformNames;
	}

	/**
	 * Single-element out-parameter for glGetProgramiv, shared by all instances rather than
	 * allocated on each link.
	 */
	private static final int[] LINK_RESULT = new int[1];
	/**
	 * Create the program, register it with the destroyer, attach the shaders and link it. If linking fails the first time,
	 * fall back to a trivial program without attributes or uniforms.
	 */
	private void createAndLinkProgram() {
		// Set first so that useProgram does not retry linking; the fallback path clears it and the
		// recursive call sets it again.
		linked = true;
		name = GLES20.glCreateProgram();
		GLES20.glAttachShader(name, vertexShader.getShaderName());
		GLES20.glAttachShader(name, fragmentShader.getShaderName());
		GLES20.glLinkProgram(name);
		GLES20.glGetProgramiv(name, GLES20.GL_LINK_STATUS, LINK_RESULT, 0);
		// Registered once the link result is known, so the GL program is reclaimed with this
		// object, except when a first failure deletes it below.
		if(LINK_RESULT[0] == GLES20.GL_TRUE || error) {
			new NativeObjectDestructionReference(this, name, DESTROYER_OF_PROGRAMS);
		}
		if(LINK_RESULT[0] != GLES20.GL_TRUE) {
			String infoLog = GLES20.glGetProgramInfoLog(name);
			Log.w("Link of program failed: %s", infoLog);
			// On the first failure, swap in shaders that put every vertex at the origin and output
			// transparent black, clear the name arrays so no lookups happen, and relink once;
			// setting error keeps a second failure from recursing again.
			if(!error) {
				Assert.isTrue(false, "Unable to link program: %s", infoLog);
				vertexShader = new Shader(GLES20.GL_VERTEX_SHADER, new String[] { "" +
						"void main()\n" +
						"{\n" +
						"    gl_Position = vec4(0,0,0,1);\n" +
						"}"
						});
				fragmentShader = new Shader(GLES20.GL_FRAGMENT_SHADER, new String[] { "" +
						"void main()\n" +
						"{\n" +
						"    gl_FragColor = vec4(0,0,0,0);\n" +
						"}"
						});
				GLES20.glDeleteProgram(name);
				name = 0;
				linked = false;
				error = true;
				attributeNames = new String[0];
				uniformNames = new String[0];
				// Zero-length maps give any Config created afterwards no attributes or uniforms,
				// so apply binds nothing for the fallback program.
				attributeMap = new int[attributeNames.length];
				uniformMap = new int[uniformNames.length];
				createAndLinkProgram();
			}
		} else {
			// Any name the linked program lacks keeps -1; uniform calls on location -1 are ignored
			// by GL.
			for(int i = 0; i < attributeNames.length; i++) {
				attributeMap[i] = GLES20.glGetAttribLocation(name, attributeNames[i]);
				if(attributeMap[i] == -1) {
					Log.w("Attribute named %s not found in program!", attributeNames[i]);
				}
			}
			for(int i = 0; i < uniformNames.length; i++) {
				uniformMap[i] = GLES20.glGetUniformLocation(name, uniformNames[i]);
				if(uniformMap[i] == -1) {
					Log.w("Uniform named %s not found in program!", uniformNames[i]);
				}
			}
			// The names and shaders are not needed once locations are resolved, so the references
			// are released.
			attributeNames = null;
			uniformNames = null;
			fragmentShader = null;
			vertexShader = null;
		}
	}

	/**
	 * Links on the first call, so the first call must be made on the thread holding the GL
	 * context; later calls only bind the program.
	 */
	public void useProgram() {
		if(!linked) {
			createAndLinkProgram();
		}
		GLES20.glUseProgram(name);
	}

	public static enum UniformSize {
		SIZE_1X1(1), SIZE_2X1(2), SIZE_3X1(3), SIZE_4X1(4),
		SIZE_2X2(4), SIZE_3X3(9), SIZE_4X4(16);

		private int elements;
		private UniformSize(int elements) {
			this.elements = elements;
		}

		/**
		 * Accepts arrays at least as long as the size needs, and apply uploads a count of one, so
		 * extra elements are ignored; for example, SIZE_3X3 with 8 elements throws and with 12
		 * passes.
		 */
		private void validate(int length) {
			if(length < elements) {
				throw new IndexOutOfBoundsException("value contains only " + length + " elements, " + elements + " required for " + this);
			}
		}
	}
	public static enum StandardVertexAttribute {
		VERTEX,
		NORMAL,
		COLOR,
		TEXTURE
	}

	public static enum StandardUniform {
		PROJECTION_MODEL_VIEW_MATRIX,
		MODEL_VIEW_MATRIX,
		TEXTURE_MATRIX,
		COLOR,
		NORMAL_MATRIX
	}

	/**
	 * Per-draw binding set for this program, indexed by each name's position in the constructor's
	 * arrays; apply throws IllegalStateException for any slot left unset.
	 */
	public class Config {
		private GLArray[] attributeBindings;
		private StandardVertexAttribute[] automaticallyBoundAttributes;
		private Object[] uniformData;
		private UniformType[] uniformType;
		//True if this Config's uniforms have been changed since it was applied.
		private boolean dirty;
		public Config() {
			// Arrays are sized from the program's maps as they stand when the Config is created.
			attributeBindings = new GLArray[attributeMap.length];
			automaticallyBoundAttributes = new StandardVertexAttribute[attributeMap.length];
			uniformType = new UniformType[uniformMap.length];
			uniformData = new Object[uniformMap.length];
		}

		/**
		 * The copy is shallow, so uniform arrays are shared with other. It starts with dirty
		 * false, but because lastConfig can never be the new object, its first apply still uploads
		 * every uniform.
		 */
		public Config(Config other) {
			attributeBindings = new GLArray[attributeMap.length];
			automaticallyBoundAttributes = new StandardVertexAttribute[attributeMap.length];
			uniformType = new UniformType[uniformMap.length];
			uniformData = new Object[uniformMap.length];
			if(other.getProgram() != Program.this) {
				throw new IllegalArgumentException("Only configs from this program can be copied");
			}
			System.arraycopy(other.attributeBindings, 0, attributeBindings, 0, attributeBindings.length);
			System.arraycopy(other.automaticallyBoundAttributes, 0, automaticallyBoundAttributes, 0, automaticallyBoundAttributes.length);
			System.arraycopy(other.uniformType, 0, uniformType, 0, uniformType.length);
			System.arraycopy(other.uniformData, 0, uniformData, 0, uniformData.length);
		}

		private Program getProgram() {
			return Program.this;
		}

		/**
		 * Binding an explicit array clears any standard binding at that slot, so each index holds
		 * exactly one of the two kinds.
		 */
		public void setAttribute(int location, GLArray array) {
			automaticallyBoundAttributes[location] = null;
			attributeBindings[location] = array;
		}

		public void setAttribute(int location, StandardVertexAttribute attribute) {
			attributeBindings[location] = null;
			automaticallyBoundAttributes[location] = attribute;
		}

		/**
		 * Stores the caller's array itself; changing its contents later without another setUniform
		 * call leaves dirty unchanged, so apply may not re-send it.
		 */
		public void setUniform(int location, UniformSize size, float[] data) {
			dirty = true;
			// Validation runs before the slot is written, so an array that is too short leaves the
			// previous value in place.
			size.validate(data.length);
			uniformData[location] = data;
			switch(size) {
			case SIZE_1X1:
				uniformType[location] = UniformType.FLOAT_1X1;
				break;
			case SIZE_2X1:
				uniformType[location] = UniformType.FLOAT_2X1;
				break;
			case SIZE_3X1:
				uniformType[location] = UniformType.FLOAT_3X1;
				break;
			case SIZE_4X1:
				uniformType[location] = UniformType.FLOAT_4X1;
				break;
			case SIZE_2X2:
				uniformType[location] = UniformType.FLOAT_2X2;
				break;
			case SIZE_3X3:
				uniformType[location] = UniformType.FLOAT_3X3;
				break;
			case SIZE_4X4:
				uniformType[location] = UniformType.FLOAT_4X4;
				break;
			}
		}
		/**
		 * GLES 2 has no integer matrix uniforms, so only vector sizes are accepted here.
		 */
		public void setUniform(int location, UniformSize size, int[] data) {
			dirty = true;
			size.validate(data.length);
			uniformData[location] = data;
			switch(size) {
			case SIZE_1X1:
				uniformType[location] = UniformType.INT_1X1;
				break;
			case SIZE_2X1:
				uniformType[location] = UniformType.INT_2X1;
				break;
			case SIZE_3X1:
				uniformType[location] = UniformType.INT_3X1;
				break;
			case SIZE_4X1:
				uniformType[location] = UniformType.INT_4X1;
				break;
			case SIZE_2X2:
			case SIZE_3X3:
			case SIZE_4X4:
				throw new IllegalArgumentException("SIZE_2X2, SIZE_3X3, and SIZE_4X4 are unsupported for ints!");
			}
		}

		/**
		 * Standard values are fetched from GLBridge at apply time; the cleared data slot is later
		 * reused as a scratch buffer by the matrix cases that need one.
		 */
		public void setUniform(int location, StandardUniform uniform) {
			dirty = true;
			uniformData[location] = null; //Mark for automatic retrieval each time, if necessary.
			switch(uniform) {
			case PROJECTION_MODEL_VIEW_MATRIX:
				uniformType[location] = UniformType.STANDARD_PROJECTION_MODEL_VIEW_MATRIX;
				break;
			case MODEL_VIEW_MATRIX:
				uniformType[location] = UniformType.STANDARD_MODEL_VIEW_MATRIX;
				break;
			case TEXTURE_MATRIX:
				uniformType[location] = UniformType.STANDARD_TEXTURE_MATRIX;
				break;
			case COLOR:
				uniformType[location] = UniformType.STANDARD_COLOR;
				break;
			case NORMAL_MATRIX:
				uniformType[location] = UniformType.STANDARD_NORMAL;
				break;
			}
		}

		/**
		 * Binds every attribute, then uploads the uniforms; call it after useProgram for this
		 * program, because glUniform calls target the program currently in use.
		 */
		public void apply() {
			for(int i = 0; i < attributeMap.length; i++) {
				int location = attributeMap[i];
				StandardVertexAttribute attr = automaticallyBoundAttributes[i];
				if(attr != null) {
					int standardLocation;
					// Standard attributes are named by the fixed-function array enums, and
					// GLBridge routes each one to this program's location.
					switch(attr) {
					case VERTEX:
						standardLocation = GL10.GL_VERTEX_ARRAY;
						break;
					case NORMAL:
						standardLocation = GL10.GL_NORMAL_ARRAY;
						break;
					case COLOR:
						standardLocation = GL10.GL_COLOR_ARRAY;
						break;
					case TEXTURE:
					default:
						standardLocation = GL10.GL_TEXTURE_COORD_ARRAY;
					}
					GLBridge.gl.bindStandardAttributeToLocation(standardLocation, location);
				} else {
					GLArray array = attributeBindings[i];
					if(array == null) {
						throw new IllegalStateException("Applied an invalid configuration. Attribute " +
								"at index " + i + " has not been set.");					}
					GLBridge.gl.glVertexAttribPointer(location, array, false);
				}
			}
			// Reports the highest attribute index in use to GLBridge; with zero attributes this
			// passes -1.
			GLBridge.gl.setMaxActiveAttribute(attributeMap.length - 1);
			//Apply all uniforms for the first run, or if this isn't the last Config to be applied, or
			//this Config has been modified since it was last applied.
			boolean firstRun = dirty || lastConfig != this;
			// Cleared before uploading: applying Config A twice in a row sends all of A's uniforms
			// the first time and only its standard ones the second, unless a setUniform call came
			// in between.
			dirty = false;
			lastConfig = this;
			for(int i = 0; i < uniformMap.length; i++) {
				int location = uniformMap[i];
				UniformType type = uniformType[i];
				if(type == null) {
					throw new IllegalStateException("Applied an invalid configuration. Uniform " +
					"at index " + i + " has not been set.");
				}
				if(!firstRun && !shouldAlwaysApplyUniform(type)) {
					continue;
				}
				switch(uniformType[i]) {
				case FLOAT_1X1:
					GLES20.glUniform1fv(location, 1, (float[])uniformData[i], 0);
					break;
				case FLOAT_2X1:
					GLES20.glUniform2fv(location, 1, (float[])uniformData[i], 0);
					break;
				case FLOAT_3X1:
					GLES20.glUniform3fv(location, 1, (float[])uniformData[i], 0);
					break;
				case FLOAT_4X1:
					GLES20.glUniform4fv(location, 1, (float[])uniformData[i], 0);
					break;
				case FLOAT_2X2:
					GLES20.glUniformMatrix2fv(location, 1, false, (float[])uniformData[i], 0);
					break;
				case FLOAT_3X3:
					GLES20.glUniformMatrix3fv(location, 1, false, (float[])uniformData[i], 0);
					break;
				case FLOAT_4X4:
					GLES20.glUniformMatrix4fv(location, 1, false, (float[])uniformData[i], 0);
					break;
				case INT_1X1:
					GLES20.glUniform1iv(location, 1, (int[])uniformData[i], 0);
					break;
				case INT_2X1:
					GLES20.glUniform2iv(location, 1, (int[])uniformData[i], 0);
					break;
				case INT_3X1:
					GLES20.glUniform3iv(location, 1, (int[])uniformData[i], 0);
					break;
				case INT_4X1:
					GLES20.glUniform4iv(location, 1, (int[])uniformData[i], 0);
					break;
				// The 16-float scratch array is allocated on first use and kept in the slot, so
				// later applies fill it in place without allocating.
				case STANDARD_PROJECTION_MODEL_VIEW_MATRIX: {
					if(uniformData[i] == null) {
						uniformData[i] = new float[16];
					}
					GLBridge.gl.getProjectionModelViewMatrix((float[])uniformData[i]);
					GLES20.glUniformMatrix4fv(location, 1, false, (float[])uniformData[i], 0);
					break;
				}
				case STANDARD_MODEL_VIEW_MATRIX:
					GLES20.glUniformMatrix4fv(location, 1, false, GLBridge.gl.getMatrix(GL10.GL_MODELVIEW), 0);
					break;
				case STANDARD_TEXTURE_MATRIX:
					GLES20.glUniformMatrix4fv(location, 1, false, GLBridge.gl.getMatrix(GL10.GL_TEXTURE), 0);
					break;
				case STANDARD_COLOR: {
					float[] color = GLBridge.gl.getColor();
					GLES20.glUniform4fv(location, 1, color, 0);
					break;
				}
				// The normal matrix is 3x3, so its scratch buffer holds 9 floats and is uploaded
				// with glUniformMatrix3fv.
				case STANDARD_NORMAL:
					if(uniformData[i] == null) {
						uniformData[i] = new float[9];
					}
					GLBridge.gl.getNormalMatrix((float[]) uniformData[i]);
					GLES20.glUniformMatrix3fv(location, 1, false, (float[]) uniformData[i], 0);
					break;
				}
			}
		}
	}
}
