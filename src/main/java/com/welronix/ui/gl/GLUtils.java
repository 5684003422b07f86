package com.welronix.ui.gl;

import com.welronix.util.Point;

/**
 * Matrices are float[16] in column-major order, as OpenGL stores them: row r, column c is at index
 * c*4 + r, so indices 12 to 14 hold the translation. Every method writes into an output array
 * supplied by the caller. That array must not be one of the inputs, because outputs are written
 * while inputs are still being read.
 */
public class GLUtils {

    /**
     * Maps an object-space point through model and then proj, divides by w, and maps the -1..1
     * range into the viewport {x, y, width, height}. Example: with view {0, 0, 640, 480}, NDC x =
     * 0 becomes 0.5 and then window x 320. results[2] is depth in 0..1 for points inside the clip
     * volume. On false, results is left unchanged.
     */
    public static boolean gluProject(float objx, float objy, float objz,
            float[] model, float[] proj,  int[] view,
            float[] results)
    {
        float x1 = model[0] * objx + model[4] * objy + model[8] * objz + model[12];
        float y1 = model[1] * objx + model[5] * objy + model[9] * objz + model[13];
        float z1 = model[2] * objx + model[6] * objy + model[10] * objz + model[14];
        float w1 = model[3] * objx + model[7] * objy + model[11] * objz + model[15];

        float x2 = proj[0] * x1 + proj[4] * y1 + proj[8] * z1 + proj[12] * w1;
        float y2 = proj[1] * x1 + proj[5] * y1 + proj[9] * z1 + proj[13] * w1;
        float z2 = proj[2] * x1 + proj[6] * y1 + proj[10] * z1 + proj[14] * w1;
        float w2 = proj[3] * x1 + proj[7] * y1 + proj[11] * z1 + proj[15] * w1;

        // Under a perspective projection w2 is zero for points in the eye's plane; dividing would
        // give infinity or NaN.
        if(w2 == 0.0f) return false;

        float w2p = 1.0f / w2;

        x2 = x2 * w2p * 0.5f + 0.5f;
        y2 = y2 * w2p * 0.5f + 0.5f;
        z2 = z2 * w2p * 0.5f + 0.5f;

        results[0] = x2 * view[2] + view[0];
        results[1] = y2 * view[3] + view[1];
        results[2] = z2;

        return true;
    }

    public static void multiply4x4_4x4(float[] m1, float[] m2, float[] result) {
        result[0] = m1[0] * m2[0] + m1[4] * m2[1] + m1[8] * m2[2] + m1[12] * m2[3];
        result[1] = m1[1] * m2[0] + m1[5] * m2[1] + m1[9] * m2[2] + m1[13] * m2[3];
        result[2] = m1[2] * m2[0] + m1[6] * m2[1] + m1[10] * m2[2] + m1[14] * m2[3];
        result[3] = m1[3] * m2[0] + m1[7] * m2[1] + m1[11] * m2[2] + m1[15] * m2[3];
        result[4] = m1[0] * m2[4] + m1[4] * m2[5] + m1[8] * m2[6] + m1[12] * m2[7];
        result[5] = m1[1] * m2[4] + m1[5] * m2[5] + m1[9] * m2[6] + m1[13] * m2[7];
        result[6] = m1[2] * m2[4] + m1[6] * m2[5] + m1[10] * m2[6] + m1[14] * m2[7];
        result[7] = m1[3] * m2[4] + m1[7] * m2[5] + m1[11] * m2[6] + m1[15] * m2[7];
        result[8] = m1[0] * m2[8] + m1[4] * m2[9] + m1[8] * m2[10] + m1[12] * m2[11];
        result[9] = m1[1] * m2[8] + m1[5] * m2[9] + m1[9] * m2[10] + m1[13] * m2[11];
        result[10] = m1[2] * m2[8] + m1[6] * m2[9] + m1[10] * m2[10] + m1[14] * m2[11];
        result[11] = m1[3] * m2[8] + m1[7] * m2[9] + m1[11] * m2[10] + m1[15] * m2[11];
        result[12] = m1[0] * m2[12] + m1[4] * m2[13] + m1[8] * m2[14] + m1[12] * m2[15];
        result[13] = m1[1] * m2[12] + m1[5] * m2[13] + m1[9] * m2[14] + m1[13] * m2[15];
        result[14] = m1[2] * m2[12] + m1[6] * m2[13] + m1[10] * m2[14] + m1[14] * m2[15];
        result[15] = m1[3] * m2[12] + m1[7] * m2[13] + m1[11] * m2[14] + m1[15] * m2[15];
    }

    /**
     * Shortcut for proj * model that drops terms assumed to be zero. It is correct only when proj
     * has zeros at indices 1, 2, 3, 4, 6 and 7 and model's bottom row is (0, 0, 0, 1). Any other
     * input silently gives a wrong product.
     */
    public static void multiplyProjModelView(float[] proj, float[] model, float[] result) {
        result[0] = proj[0] *model[0] + proj[8]*model[2];
        result[1] = proj[5] * model[1] + proj[9]*model[2];
        result[2] = proj[10] * model[2];
        result[3] = proj[11] * model[2];

        result[4] = proj[0] * model[4] + proj[8] * model[6];
        result[5] = proj[5] * model[5] + proj[9] * model[6];
        result[6] = proj[10] * model[6];
        result[7] = proj[11] * model[6];

        result[8] = proj[0] * model[8] + proj[8] * model[10];
        result[9] = proj[5] * model[9] + proj[9] * model[10];
        result[10] = proj[10] * model[10];
        result[11] = proj[11] * model[10];

        result[12] = proj[0] * model[12] + proj[8] * model[14] + proj[12];
        result[13] = proj[5] * model[13] + proj[9] * model[14] + proj[13];
        result[14] = proj[10] * model[14] + proj[14];
        result[15] = proj[11] * model[14] + proj[15];
    }

    /**
     * Product m1 * m2 for affine matrices. Both bottom rows are assumed to be (0, 0, 0, 1), so
     * those terms are dropped and the result's bottom row is written as (0, 0, 0, 1) whatever the
     * inputs hold.
     */
    public static void mutltipyModelViewModelView(float[] m1, float[] m2, float[] result) {
        result[0] = m1[0] * m2[0] + m1[4] * m2[1] + m1[8] * m2[2];
        result[1] = m1[1] * m2[0] + m1[5] * m2[1] + m1[9] * m2[2];
        result[2] = m1[2] * m2[0] + m1[6] * m2[1] + m1[10] * m2[2];
        result[3] = 0;
        result[4] = m1[0] * m2[4] + m1[4] * m2[5] + m1[8] * m2[6];
        result[5] = m1[1] * m2[4] + m1[5] * m2[5] + m1[9] * m2[6];
        result[6] = m1[2] * m2[4] + m1[6] * m2[5] + m1[10] * m2[6];
        result[7] = 0;
        result[8] = m1[0] * m2[8] + m1[4] * m2[9] + m1[8] * m2[10];
        result[9] = m1[1] * m2[8] + m1[5] * m2[9] + m1[9] * m2[10];
        result[10] = m1[2] * m2[8] + m1[6] * m2[9] + m1[10] * m2[10];
        result[11] = 0;
        result[12] = m1[0] * m2[12] + m1[4] * m2[13] + m1[8] * m2[14] + m1[12];
        result[13] = m1[1] * m2[12] + m1[5] * m2[13] + m1[9] * m2[14] + m1[13];
        result[14] = m1[2] * m2[12] + m1[6] * m2[13] + m1[10] * m2[14] + m1[14];
        result[15] = 1.0f;
    }
    
    /**
     * Inverse by cofactors: det is expanded from pairs of 2x2 minors, and each entry is a 3x3
     * cofactor scaled by 1/det. Only an exactly zero det is rejected, which leaves inverse
     * untouched. Nearly singular matrices pass and produce very large entries.
     */
    public static boolean invert4x4(float[] m, float[] inverse)
    {
        float det;
        det = (m[0] * m[5] - m[4] * m[1]) *
        (m[10] * m[15] - m[14] * m[11]) -
        (m[0] * m[9] - m[8] * m[1]) *
        (m[6] * m[15] - m[14] * m[7]) +
        (m[0] * m[13] - m[12] * m[1]) *
        (m[6] * m[11] - m[10] * m[7]) +
        (m[4] * m[9] - m[8] * m[5]) *
        (m[2] * m[15] - m[14] * m[3]) -
        (m[4] * m[13] - m[12] * m[5]) *
        (m[2] * m[11] - m[10] * m[3]) +
        (m[8] * m[13] - m[12] * m[9]) *
        (m[2] * m[7] - m[6] * m[3]);

        if (det == 0)
            return false;

        det = 1.0f / det;

        inverse[0] = det *  (m[5] * (m[10] * m[15] - m[14] * m[11]) +
                m[9] * (m[14] * m[7] - m[6] * m[15]) +
                m[13] * (m[6] * m[11] - m[10] * m[7]));
        inverse[1] = det * -(m[1] * (m[10] * m[15] - m[14] * m[11]) +
                m[9] * (m[14] * m[3] - m[2] * m[15]) +
                m[13] * (m[2] * m[11] - m[10] * m[3]));
        inverse[2] = det *  (m[1] * (m[6] * m[15] - m[14] * m[7]) +
                m[5] * (m[14] * m[3] - m[2] * m[15]) +
                m[13] * (m[2] * m[7] - m[6] * m[3]));
        inverse[3] = det * -(m[1] * (m[6] * m[11] - m[10] * m[7]) +
                m[5] * (m[10] * m[3] - m[2] * m[11]) +
                m[9] * (m[2] * m[7] - m[6] * m[3]));
        inverse[4] = det * -(m[4] * (m[10] * m[15] - m[14] * m[11]) +
                m[8] * (m[14] * m[7] - m[6] * m[15]) +
                m[12] * (m[6] * m[11] - m[10] * m[7]));
        inverse[5] = det *  (m[0] * (m[10] * m[15] - m[14] * m[11]) +
                m[8] * (m[14] * m[3] - m[2] * m[15]) +
                m[12] * (m[2] * m[11] - m[10] * m[3]));
        inverse[6] = det * -(m[0] * (m[6] * m[15] - m[14] * m[7]) +
                m[4] * (m[14] * m[3] - m[2] * m[15]) +
                m[12] * (m[2] * m[7] - m[6] * m[3]));
        inverse[7] = det *  (m[0] * (m[6] * m[11] - m[10] * m[7]) +
                m[4] * (m[10] * m[3] - m[2] * m[11]) +
                m[8] * (m[2] * m[7] - m[6] * m[3]));
        inverse[8] = det *  (m[4] * (m[9] * m[15] - m[13] * m[11]) +
                m[8] * (m[13] * m[7] - m[5] * m[15]) +
                m[12] * (m[5] * m[11] - m[9] * m[7]));
        inverse[9] = det * -(m[0] * (m[9] * m[15] - m[13] * m[11]) +
                m[8] * (m[13] * m[3] - m[1] * m[15]) +
                m[12] * (m[1] * m[11] - m[9] * m[3]));
        inverse[10] = det *  (m[0] * (m[5] * m[15] - m[13] * m[7]) +
                m[4] * (m[13] * m[3] - m[1] * m[15]) +
                m[12] * (m[1] * m[7] - m[5] * m[3]));
        inverse[11] = det * -(m[0] * (m[5] * m[11] - m[9] * m[7]) +
                m[4] * (m[9] * m[3] - m[1] * m[11]) +
                m[8] * (m[1] * m[7] - m[5] * m[3]));
        inverse[12] = det * -(m[4] * (m[9] * m[14] - m[13] * m[10]) +
                m[8] * (m[13] * m[6] - m[5] * m[14]) +
                m[12] * (m[5] * m[10] - m[9] * m[6]));
        inverse[13] = det *  (m[0] * (m[9] * m[14] - m[13] * m[10]) +
                m[8] * (m[13] * m[2] - m[1] * m[14]) +
                m[12] * (m[1] * m[10] - m[9] * m[2]));
        inverse[14] = det * -(m[0] * (m[5] * m[14] - m[13] * m[6]) +
                m[4] * (m[13] * m[2] - m[1] * m[14]) +
                m[12] * (m[1] * m[6] - m[5] * m[2]));
        inverse[15] = det *  (m[0] * (m[5] * m[10] - m[9] * m[6]) +
                m[4] * (m[9] * m[2] - m[1] * m[10]) +
                m[8] * (m[1] * m[6] - m[5] * m[2]));
        return true;
    }

    /**
     * Inverse of gluProject. It builds and inverts proj * model on every call and allocates two
     * arrays each time; Unprojector caches the inverse while the matrices stay fixed.
     */
    public static boolean gluUnProject(float winx, float winy, float winz,
                                       float[] model, float[] proj, int[] view,
                                       float[] objPos)
    {
        // Calculation for inverting a matrix, compute projection x modelview
        // and store in A[16]
        float[] A = new float[16];
        multiply4x4_4x4(proj, model, A);

        // Now compute the inverse of matrix A
        float[] m = new float[16];
        if (invert4x4(A, m)) {
            // Transformation of normalized coordinates between -1 and 1
            float[] in = new float[4];
            // Window to NDC: with view {0, 0, 640, 480}, winx 320 gives 0 and winx 640 gives 1. A
            // zero width or height yields infinity or NaN here rather than an exception.
            in[0] = (winx - (float)view[0])/(float)view[2]*2.0f - 1.0f;
            in[1] = (winy - (float)view[1])/(float)view[3]*2.0f - 1.0f;
            // winz 0 (near plane) maps to -1 and winz 1 (far plane) maps to 1.
            in[2] = 2.0f * winz - 1.0f;

            in[3] = m[3] * in[0] + m[7] * in[1] + m[11] * in[2] + m[15];
            if (in[3] == 0.0f)
                return false;
            float w = 1.0f / in[3];

            objPos[0] = (m[0] * in[0] + m[4] * in[1] + m[8] * in[2] + m[12]) * w;
            objPos[1] = (m[1] * in[0] + m[5] * in[1] + m[9] * in[2] + m[13]) * w;
            objPos[2] = (m[2] * in[0] + m[6] * in[1] + m[10] * in[2] + m[14]) * w;
        } else {
            return false;
        }

        return true;
    }
    
    /**
     * A class that simplifies getting the world coordinates of a screen point.
     * <p>
     * Use this class only when the projection and modelview matrices are not 
     * changing (otherwise, each call to an <code>unproject</code> method might as
     * well create a new instance, which will be slower than the GLUtils 
     * <code>gluUnProject</code> method).
     */
    public static class Unprojector {
        /**
         * Sentinel for a plane coordinate that is not given. The tests use !=, so any other value,
         * NaN included, counts as given.
         */
        public static final float UNKNOWN_VALUE = Float.NEGATIVE_INFINITY;
        private float[] pminv = new float[16];
        private int[] view;

        /**
         * Creates an <code>Unprojector</code> instance.
         * 
         * @param modelMatrix the model matrix
         * @param projMatrix the projection matrix
         * @param view the view, in the form {x, y, width, height}
         * 
         * @exception IllegalArgumentException if the matrix proj * model is not invertible
         */
        public Unprojector(float[] modelMatrix, float[] projMatrix, int[] view) {
            float[] pm = new float[16];
            multiply4x4_4x4(projMatrix, modelMatrix, pm);
            if (!invert4x4(pm, pminv))
                throw new IllegalArgumentException("(proj * model)^-1 is not defined. (matrix is not invertible)");
            // Only the reference is stored, so later changes to the caller's view array affect
            // every unproject call.
            this.view = view;
        }

        /**
         * Creates an <code>Unprojector</code> instance.
         * 
         * @param combinedMatrix the model matrix times the projection matrix (model * proj)
         * @param view the view, in the form {x, y, width, height}
         * 
         * @exception IllegalArgumentException if the matrix (model * proj) is not invertible
         */
        public Unprojector(float[] combinedMatrix, int[] view) {
            // This matrix is used exactly like the product the other constructor builds,
            // projection times model in column-major order, and it must be in that order for
            // unproject to invert gluProject.
            float[] m = new float[16];
            System.arraycopy(combinedMatrix, 0, m, 0, 16);
            if (!invert4x4(m, pminv))
                throw new IllegalArgumentException("(model*proj)^-1 is not defined. (matrix is not invertible)");
            this.view = view;
        }

        /**
         * Gets the world coordinates at the specified point within the view, with the 
         * specified z value.
         * 
         * @param winx the x point
         * @param winy the y point
         * @param winz the z value
         * @param objPos a <code>float[3]</code> array to store the coordinates in. Must not be 
         *        <code>null</code>.
         * 
         * @return <code>true</code> on success, <code>false</code> on failure 
         *         (and the value of objPos is not defined)
         */
        public boolean unproject(float winx, float winy, float winz, float[] objPos) {
            float u = (winx - (float)view[0])/(float)view[2]*2.0f - 1.0f;
            float v = (winy - (float)view[1])/(float)view[3]*2.0f - 1.0f;
            float w2 = 2.0f * winz - 1.0f;
            // Homogeneous w of the unprojected point. Zero means the point is at infinity, which
            // is reported as failure with objPos unchanged.
            float w = pminv[3] * u + pminv[7] * v + pminv[11] * w2 + pminv[15];
            
            if (w==0) return false;
            
            w = 1.0f / w;
            
            objPos[0] = (pminv[0] * u + pminv[4] * v + pminv[8] * w2 + pminv[12]) * w;
            objPos[1] = (pminv[1] * u + pminv[5] * v + pminv[9] * w2 + pminv[13]) * w;
            objPos[2] = (pminv[2] * u + pminv[6] * v + pminv[10] * w2 + pminv[14]) * w;
            
            return true;
        }
        
        /**
         * Gets the world coordinates at the specified point within the view that lie on 
         * the given plane. See {@link #unproject(float, float, float, float, float, float[])}.
         * 
         * @param screenPoint the x and y point
         * @param planeX the x-value of the plane, or {@value #UNKNOWN_VALUE}
         * @param planeY the y-value of the plane, or {@value #UNKNOWN_VALUE}
         * @param planeZ the z-value of the plane, or {@value #UNKNOWN_VALUE}
         * @param objPos a <code>float[3]</code> array to store the coordinates in. Must not be 
         *        <code>null</code>.
         * 
         * @return <code>true</code> on success, <code>false</code> on failure 
         *         (and the value of objPos is not defined)
         */
        public boolean unproject(Point screenPoint, float planeX, float planeY, float planeZ, float[] objPos) {
            return unproject(screenPoint.x, screenPoint.y, planeX, planeY, planeZ, objPos);
        }
        
        
        /**
         * Gets the world coordinates at the specified point within the view, given a plane defined.
         * 
         * Exactly one value of the <code>planeX/Y/Z</code> parameters must be given; the 
         * other two must be set to <code>UNKNOWN_VALUE</code> ({@value #UNKNOWN_VALUE}), which 
         * indicates that that value is not known.
         * <p>If <code>planeX</code> is not <code>UNKNOWN_VALUE</code>
         * ({@value #UNKNOWN_VALUE}), the x-value of the result will be set to planeX, similarly for 
         * <code>planeY</code> and <code>planeZ</code>.
         * <p>For example, if you want to know the world coordinates of the screen point <code>(314, 159)</code> 
         * that are on the y=2 plane, and the view is <code>{0, 0, 640, 480}</code>,
         * call:
         * <pre>
         * float[] worldCoords = new float[3];
         * unprojector.unproject(314, 159, Float.NEGATIVE_INFINITY, 2.0f, Float.NEGATIVE_INFINITY, worldCoords);
         * </pre>
         * <p>The resulting coordinates are stored in <code>retval</code>.
         * <p>If this call returns <code>false</code>, the value in <code>retval</code> will not be correct.
         * <p>This call may fail if the line from the eye point through the screen point (winX, winY) does 
         * not intersect the given plane, or if <code>planeX/Y/Z</code> are not exactly one value.
         *  
         * @param winx the x point
         * @param winy the y point
         * @param planeX The x-value of the plane, or {@value #UNKNOWN_VALUE} if 
         *               the plane is not an x value. If this value is not 
         *               {@value #UNKNOWN_VALUE}, then the x-axis will not be
         *               searched for a point on the plane; the plane will be
         *               assumed to be at the given x value.
         * @param planeY The y-value of the plane, or {@value #UNKNOWN_VALUE} if 
         *               the plane is not a y value.
         * @param planeZ The z-value of the plane, or {@value #UNKNOWN_VALUE} if
         *               the plane is not a z value.
         * @param retval a <code>float[3]</code> array to store the coordinates in.
         * 
         * @return <code>true</code> on success, <code>false</code> on failure
         */
        public boolean unproject(float winx, float winy, float planeX, float planeY, float planeZ, float[] retval)
        {
            // Unprojecting at the near plane (winz 0) and the far plane (winz 1) gives a point and
            // a direction for the ray through the screen point. Each call overwrites retval, so
            // after a false return it may hold either intermediate point.
            if (!unproject(winx, winy, 0, retval))
                return false;
            float x1 = retval[0];
            float y1 = retval[1];
            float z1 = retval[2];
            
            if (!unproject(winx, winy, 1.0f, retval))
                return false;
            float dx = retval[0] - x1;
            float dy = retval[1] - y1;
            float dz = retval[2] - z1;
            
            boolean ukX = (planeX != UNKNOWN_VALUE);
            boolean ukY = (planeY != UNKNOWN_VALUE);
            boolean ukZ = (planeZ != UNKNOWN_VALUE);
            float w;
            // A zero dx, dy or dz below means the ray runs parallel to the chosen plane and has no
            // single intersection.
            if (ukX && !ukY && !ukZ) {
                // moving in the x-direction
                if (dx==0)
                    return false;   // XXX: should this say true?
                // w is the ray parameter: 0 at the near plane and 1 at the far plane. Values
                // outside 0..1 are accepted, so the hit may lie beyond the far plane or in front
                // of the near one. Example: x1 = 0, dx = 10, planeX = 2.5 gives w = 0.25.
                w = (planeX - x1) / dx;
                retval[0] = planeX;
                retval[1] = y1 + w*dy;
                retval[2] = z1 + w*dz;
                return true;
            } else if (!ukX && ukY && !ukZ) { 
                // moving in the y-direction
                if (dy==0)
                    return false;   // XXX: should this say true?
                w = (planeY - y1) / dy;
                retval[0] = x1 + w*dx;
                retval[1] = planeY;
                retval[2] = z1 + w*dz;
                return true;
            } else if (!ukX && !ukY && ukZ) {
                // moving in the z-direction
                if (dz==0)
                    return false;   // XXX: should this say true?
                w = (planeZ - z1) / dz;
                retval[0] = x1 + w*dx;
                retval[1] = y1 + w*dy;
                retval[2] = planeZ;
                return true;
            } else {
                // not exactly one of planeX, planeY, planeZ was given
                return false;
            }
        }
        
    }

}
