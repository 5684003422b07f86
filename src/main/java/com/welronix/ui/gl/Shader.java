/*
 * Wraps an OpenGL ES 2.0 shader whose source is either read from a named resource, optionally
 * prefixed with define lines, or joined from lines passed in directly. Compilation waits until
 * getShaderName is first called, so that call must happen where a GL context is current, and the
 * GL shader is deleted on the renderer thread once the Java object is collected.
 */
package com.welronix.ui.gl;

import android.opengl.GLES20;

import com.welronix.system.ResourceLoader;
import com.welronix.ui.Director;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.StringUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Shader {
    /**
     * Deletion is posted to the renderer thread because GL calls need the context that is current
     * there.
     */
    private static NativeObjectDestroyer DESTROYER_OF_SHADERS = new NativeObjectDestroyer() {
        public void destroy(final long nativePointer) {
            Director.runOnRendererThread(new Runnable() {
                public void run() {
                    GLES20.glDeleteShader((int) nativePointer);
                }
            });
        }
    };

    private int type;

    private String source;

    private boolean compiled;

    private int shaderName;

    /**
     * A scratch array for the compile status that is shared by all instances.
     */
    static final int[] COMPILE_RESULT = new int[1];

    public Shader(String resourceName, String... defines) {
        // Names ending in vs become vertex shaders; any other name is treated as a fragment
        // shader.
        if (resourceName.endsWith("vs")) {
            type = GLES20.GL_VERTEX_SHADER;
        } else {
            type = GLES20.GL_FRAGMENT_SHADER;
        }
        InputStream inputStream = ResourceLoader.getInstance().loadResourceNamed(resourceName);
        
        int[] outputLength = new int[1];
        byte[] data;
        try {
            data = IOUtils.streamToByteArray(inputStream, outputLength);
            source = new String(data, 0, outputLength[0], "UTF-8");
            
            if(defines != null && defines.length > 0)
            {
                // Defines are joined with newlines and placed before the source, so defines a and
                // b give a, newline, b, newline, then the body.
                source = String.format("%s\n%s", StringUtilities.componentsJoinedByString(Arrays.asList(defines), "\n"), source);
            }
        } catch (IOException e) {
            // On a read error source stays null, and checkSource then throws.
            e.printStackTrace();
        }

        checkSource();
    }

    public Shader(int shaderType, String... lines) {
        type = shaderType;
        source = StringUtilities.componentsJoinedByString(Arrays.asList(lines), "\n");
        checkSource();
    }

    int getShaderName() {
        if (!compiled) {
            createAndCompile();
        }
        return shaderName;
    }

    private void checkSource() {
        if (source == null || source.length() == 0) {
            throw new IllegalArgumentException("Source must be non-null and be non-empty.");
        }
    }

    private void createAndCompile() {
        // Set before any GL call, so a failed create or compile is never retried; getShaderName
        // then returns 0 or the name of a shader that did not compile.
        compiled = true;
        shaderName = GLES20.glCreateShader(type);
        if (shaderName == 0) {
            Log.tagW("Shader", "glCreateShader failed!");
            return;
        }
        new NativeObjectDestructionReference(this, shaderName, DESTROYER_OF_SHADERS);
        GLES20.glShaderSource(shaderName, source);
        GLES20.glCompileShader(shaderName);
        GLES20.glGetShaderiv(shaderName, GLES20.GL_COMPILE_STATUS, COMPILE_RESULT, 0);
        if (COMPILE_RESULT[0] != GLES20.GL_TRUE) {
            Log.tagW("Shader", "Shader compilation failed: %s", GLES20.glGetShaderInfoLog(shaderName));
            return;
        }
        // The source is only released once compilation succeeded.
        source = null;
    }

}
