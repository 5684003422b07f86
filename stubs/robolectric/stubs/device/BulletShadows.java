// Stand-in for the device's physics engine (the Bullet wrappers of csleft, pbachallenge.bullet.**) under
// Robolectric. Not a rebuild of Bullet, only what the game needs to play out a throw: bodies keep the
// transforms, velocities and motion states set on them; a step moves active bodies under gravity in
// fixed substeps (no rotation is integrated), keeps them out of static planes and boxes, calls the
// world's per-substep action callback and then writes bound motion states back. Shapes are reduced to
// their bounding boxes (upright cylinders for spheres and pins; triangle meshes do not collide). A body
// that touches a faster body moving towards it, and is no heavier, is hit and wakes up; such touches are
// the world's contacts. Two round bodies (ball, pins) hit elastically along the line of centres in the
// lane's plane (x, z), taken where they first touched: the touched one gets the push along that line
// (as much as the mover's speed along it for equal masses), the mover keeps the rest, so pins fly off
// sideways into their neighbours. Other touched bodies take on the mover's velocity. A ball resting on a
// box (the lane) and spinning about the lane's axis rubs on it across the lane: friction (the product of
// both bodies') against the sideways slip of its lowest point changes its sideways velocity and that
// spin, so a spun ball curves. Sliders keep a
// body's velocity on their axis, point to point constraints carry body B along with body A. Bodies sleep
// after two seconds of rest.
package stubs.device;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class BulletShadows {
	private static final String PACKAGE = "com.welronix.pbachallenge.bullet.";
	private static final int ACTIVE = 1, SLEEPING = 2, WANTS_DEACTIVATION = 3, NO_DEACTIVATION = 4, NO_SIMULATION = 5;
	private static final float SLEEP_TIME = 2;

	private BulletShadows() {
	}

	// ---- 4x4 matrices in OpenGL order (column major: x, y, z axes, then the origin) ----

	static float[] identity() {
		float[] m = new float[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		return m;
	}

	static void setRotation(float[] m, float x, float y, float z, float w) {
		float n = x * x + y * y + z * z + w * w, s = n > 0 ? 2 / n : 0;
		m[0] = 1 - s * (y * y + z * z);
		m[1] = s * (x * y + z * w);
		m[2] = s * (x * z - y * w);
		m[4] = s * (x * y - z * w);
		m[5] = 1 - s * (x * x + z * z);
		m[6] = s * (y * z + x * w);
		m[8] = s * (x * z + y * w);
		m[9] = s * (y * z - x * w);
		m[10] = 1 - s * (x * x + y * y);
	}

	/** Writes the rotation of m as a quaternion x, y, z, w at q[o]. */
	static void quaternion(float[] m, float[] q, int o) {
		float x, y, z, w, s;
		if (m[0] + m[5] + m[10] > 0) {
			s = (float) Math.sqrt(m[0] + m[5] + m[10] + 1) * 2;
			w = s / 4; x = (m[6] - m[9]) / s; y = (m[8] - m[2]) / s; z = (m[1] - m[4]) / s;
		} else if (m[0] > m[5] && m[0] > m[10]) {
			s = (float) Math.sqrt(1 + m[0] - m[5] - m[10]) * 2;
			w = (m[6] - m[9]) / s; x = s / 4; y = (m[4] + m[1]) / s; z = (m[8] + m[2]) / s;
		} else if (m[5] > m[10]) {
			s = (float) Math.sqrt(1 + m[5] - m[0] - m[10]) * 2;
			w = (m[8] - m[2]) / s; x = (m[4] + m[1]) / s; y = s / 4; z = (m[9] + m[6]) / s;
		} else {
			s = (float) Math.sqrt(1 + m[10] - m[0] - m[5]) * 2;
			w = (m[1] - m[4]) / s; x = (m[8] + m[2]) / s; y = (m[9] + m[6]) / s; z = s / 4;
		}
		q[o] = x;
		q[o + 1] = y;
		q[o + 2] = z;
		q[o + 3] = w;
	}

	/** out = R v, or R transposed times v. */
	static float[] rotate(float[] m, float[] v, boolean transposed) {
		float[] out = new float[3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				out[i] += (transposed ? m[i * 4 + j] : m[j * 4 + i]) * v[j];
			}
		}
		return out;
	}

	static float dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

	static void copy(float[] from, int fromOffset, float[] to, int toOffset, int n) { System.arraycopy(from, fromOffset, to, toOffset, n); }

	// ---- the simulated objects ----

	/** A shape reduced to its local bounding box, or a plane, or nothing solid. */
	static final class Shape {
		static final int BOX = 0, PLANE = 1, NONE = 2;
		int kind = BOX;
		boolean round, sphere;
		final float[] lo = new float[3], hi = new float[3], scale = { 1, 1, 1 }, normal = new float[3];
		float constant, margin = 0.04f;
		final List<Shape> children = new ArrayList<Shape>();
		final List<float[]> offsets = new ArrayList<float[]>();

		static Shape box(float x, float y, float z, boolean round) {
			Shape s = new Shape();
			s.hi[0] = x; s.hi[1] = y; s.hi[2] = z;
			s.lo[0] = -x; s.lo[1] = -y; s.lo[2] = -z;
			s.round = round;
			return s;
		}

		/** Grows the box to hold another box (given by its corners, already offset). */
		void include(float[] lo2, float[] hi2, boolean first) {
			for (int i = 0; i < 3; i++) {
				lo[i] = first ? lo2[i] : Math.min(lo[i], lo2[i]);
				hi[i] = first ? hi2[i] : Math.max(hi[i], hi2[i]);
			}
		}

		void compoundBounds() {
			round = !children.isEmpty();
			for (int c = 0; c < children.size(); c++) {
				Shape child = children.get(c);
				float[] off = offsets.get(c), lo2 = new float[3], hi2 = new float[3];
				for (int i = 0; i < 3; i++) {
					lo2[i] = child.lo[i] * child.scale[i] + off[i];
					hi2[i] = child.hi[i] * child.scale[i] + off[i];
				}
				include(lo2, hi2, c == 0);
				round &= child.round;
			}
		}

		void inertia(float mass, float[] result) {
			float x = (hi[0] - lo[0]) * scale[0], y = (hi[1] - lo[1]) * scale[1], z = (hi[2] - lo[2]) * scale[2];
			if (kind != BOX || mass == 0) {
				result[0] = result[1] = result[2] = 0;
			} else if (sphere) {
				result[0] = result[1] = result[2] = 0.1f * mass * x * x; // 2/5 m r^2
			} else {
				result[0] = mass / 12 * (y * y + z * z);
				result[1] = mass / 12 * (x * x + z * z);
				result[2] = mass / 12 * (x * x + y * y);
			}
		}
	}

	/** A motion state: its own matrix, or a model's matrix array it is bound to. */
	static final class Motion {
		final float[] matrix;
		final boolean originOnly;

		Motion(float[] matrix, boolean originOnly) {
			this.matrix = matrix;
			this.originOnly = originOnly;
		}

		void write(float[] m) {
			if (originOnly) {
				copy(m, 12, matrix, 12, 3);
			} else {
				copy(m, 0, matrix, 0, 16);
			}
		}
	}

	static final class Body {
		long handle;
		Shape shape;
		Motion motion;
		World world;
		float mass, linearDamping, angularDamping, friction, restitution, linearSleep, angularSleep, ccdRadius, ccdThreshold, resting;
		float[] m = identity(), v = new float[3], w = new float[3], gravity = new float[3], force = new float[3], torque = new float[3],
				inertia = new float[3], previous = new float[3];
		int state = ACTIVE;
		short group = 1, mask = -1;

		boolean isStatic() { return mass == 0; }

		boolean active() { return state != SLEEPING && state != NO_SIMULATION; }

		boolean moving() { return !isStatic() && active(); }

		void wake() {
			if (state == SLEEPING || state == WANTS_DEACTIVATION) {
				state = ACTIVE;
			}
			resting = 0;
		}

		/** The world bounding box: its center and half extents. */
		void bounds(float[] center, float[] extent) {
			float[] c = new float[3], e = new float[3];
			for (int i = 0; i < 3; i++) {
				c[i] = (shape.lo[i] + shape.hi[i]) / 2 * shape.scale[i];
				e[i] = Math.abs((shape.hi[i] - shape.lo[i]) / 2 * shape.scale[i]);
			}
			float[] rc = rotate(m, c, false);
			for (int i = 0; i < 3; i++) {
				center[i] = rc[i] + m[12 + i];
				extent[i] = Math.abs(m[i]) * e[0] + Math.abs(m[4 + i]) * e[1] + Math.abs(m[8 + i]) * e[2];
			}
		}

		float inverseInertia(int i) { return inertia[i] == 0 ? 0 : 1 / inertia[i]; }
	}

	static final class Constraint {
		Body a, b;
		float[] frame, pivotA, pivotB;
		float lowerLinear, upperLinear, lowerAngular, upperAngular;
	}

	/** One touch of two bodies in the last substep. */
	static final class Contact {
		Body a, b;
		float distance, impulse;
		float[] onA, onB, normalOnB;
	}

	static final class World {
		final List<Body> bodies = new ArrayList<Body>();
		final List<Constraint> constraints = new ArrayList<Constraint>();
		final List<Long> contacts = new ArrayList<Long>();
		final float[] gravity = { 0, -10, 0 };
		boolean action;
		float localTime;

		void step(Object javaWorld, float timeStep, int maxSubSteps, float fixedTimeStep) {
			int steps;
			if (maxSubSteps > 0) {
				localTime += timeStep;
				steps = (int) (localTime / fixedTimeStep);
				localTime -= steps * fixedTimeStep;
				steps = Math.min(steps, maxSubSteps);
			} else {
				fixedTimeStep = timeStep;
				steps = timeStep > 0 ? 1 : 0;
			}
			for (int i = 0; i < steps; i++) {
				substep(fixedTimeStep);
				if (action) {
					Natives.call(javaWorld, "nativeActionCallback", new Class<?>[] { float.class }, fixedTimeStep);
				}
				for (Body body : bodies) {
					deactivate(body, fixedTimeStep);
				}
			}
			// Motion states get the last substep's transform as it is; Bullet instead writes a
			// transform interpolated by the leftover local time.
			for (Body body : bodies) {
				if (body.motion != null && body.moving()) {
					body.motion.write(body.m);
				}
				body.force = new float[3];
				body.torque = new float[3];
			}
		}

		void substep(float dt) {
			for (long contact : contacts) {
				Natives.free(contact);
			}
			// Only the touches of the last substep are kept; Bullet's persistent manifolds carry
			// contact points from step to step while the bodies stay close.
			contacts.clear();
			for (Body body : bodies) {
				if (body.moving()) {
					copy(body.m, 12, body.previous, 0, 3);
					float linear = (float) Math.pow(1 - body.linearDamping, dt), angular = (float) Math.pow(1 - body.angularDamping, dt);
					for (int i = 0; i < 3; i++) {
						body.v[i] = (body.v[i] + (body.gravity[i] + body.force[i] / body.mass) * dt) * linear;
						// Torque is scaled by the local, unrotated inverse inertia here, while
						// Bullet uses the inverse inertia tensor turned into world space.
						body.w[i] = (body.w[i] + body.inverseInertia(i) * body.torque[i] * dt) * angular;
					}
				}
			}
			for (Constraint c : constraints) {
				if (c.frame != null && c.b.moving()) {
					// slider: only motion along the frame's x axis, relative to body A
					float[] axis = rotate(c.a != null ? c.a.m : c.b.m, new float[] { c.frame[0], c.frame[1], c.frame[2] }, false);
					float[] base = c.a != null ? c.a.v : new float[3];
					float along = (c.b.v[0] - base[0]) * axis[0] + (c.b.v[1] - base[1]) * axis[1] + (c.b.v[2] - base[2]) * axis[2];
					for (int i = 0; i < 3; i++) {
						c.b.v[i] = base[i] + along * axis[i];
					}
				}
			}
			for (Body body : bodies) {
				if (body.moving()) {
					for (int i = 0; i < 3; i++) {
						body.m[12 + i] += body.v[i] * dt;
					}
				}
			}
			for (Constraint c : constraints) {
				if (c.frame == null && c.b.moving()) {
					// point to point: body B's pivot follows body A's pivot
					float[] pa = rotate(c.a.m, c.pivotA, false), pb = rotate(c.b.m, c.pivotB, false);
					for (int i = 0; i < 3; i++) {
						c.b.m[12 + i] = c.a.m[12 + i] + pa[i] - pb[i];
						c.b.v[i] = c.a.v[i];
					}
				}
			}
			for (int i = 0; i < bodies.size(); i++) {
				for (int j = i + 1; j < bodies.size(); j++) {
					collide(bodies.get(i), bodies.get(j));
				}
			}
		}

		void collide(Body a, Body b) {
			// Unlike Bullet, a dynamic pair is not pushed apart and neither restitution nor
			// friction is used; only the velocities change, of the touched body alone or, for two
			// round bodies, of both.
			if (!(a.moving() || b.moving()) || (a.group & b.mask) == 0 || (b.group & a.mask) == 0
					|| a.shape.kind == Shape.NONE || b.shape.kind == Shape.NONE) {
				return;
			}
			if (a.isStatic() || b.isStatic()) {
				Body fixed = a.isStatic() ? a : b, body = a.isStatic() ? b : a;
				if (fixed.shape.kind == Shape.PLANE) {
					plane(fixed, body);
				} else {
					box(fixed, body);
				}
				return;
			}
			float[] ca = new float[3], ea = new float[3], cb = new float[3], eb = new float[3];
			a.bounds(ca, ea);
			b.bounds(cb, eb);
			boolean touching;
			if (a.shape.round && b.shape.round) {
				float dx = ca[0] - cb[0], dz = ca[2] - cb[2], r = Math.max(ea[0], ea[2]) + Math.max(eb[0], eb[2]);
				touching = dx * dx + dz * dz < r * r && Math.abs(ca[1] - cb[1]) < ea[1] + eb[1];
			} else {
				touching = true;
				for (int i = 0; i < 3; i++) {
					touching &= Math.abs(ca[i] - cb[i]) < ea[i] + eb[i];
				}
			}
			if (!touching) {
				return;
			}
			boolean aMoves = dot(a.v, a.v) >= dot(b.v, b.v);
			Body mover = aMoves ? a : b, other = aMoves ? b : a;
			float[] toOther = new float[3], relative = new float[3];
			for (int i = 0; i < 3; i++) {
				toOther[i] = (aMoves ? cb[i] - ca[i] : ca[i] - cb[i]);
				relative[i] = mover.v[i] - other.v[i];
			}
			float impulse = 0;
			if (dot(relative, toOther) > 0 && other.mass <= mover.mass && dot(other.v, other.v) < dot(mover.v, mover.v)) {
				impulse = other.mass * (float) Math.sqrt(dot(relative, relative));
				if (a.shape.round && b.shape.round) {
					// an elastic hit along the line of centres in the lane's plane (x, z), where they first touched
					float[] d = { toOther[0], 0, toOther[2] }, u = { relative[0], 0, relative[2] };
					float r = Math.max(ea[0], ea[2]) + Math.max(eb[0], eb[2]), uu = dot(u, u), du = dot(d, u);
					float back = uu > 0 ? (-du + (float) Math.sqrt(Math.max(0, du * du - uu * (dot(d, d) - r * r)))) / uu : 0;
					for (int i = 0; i < 3; i++) {
						d[i] += u[i] * back;
					}
					float across = (float) Math.sqrt(dot(d, d)), along = across > 0 ? Math.max(0, dot(relative, d) / across) : 0;
					impulse = 2 * along / (1 / mover.mass + 1 / other.mass);
					for (int i = 0; i < 3 && across > 0; i++) {
						mover.v[i] -= impulse / mover.mass * d[i] / across;
						other.v[i] += impulse / other.mass * d[i] / across;
					}
				} else {
					copy(mover.v, 0, other.v, 0, 3);
				}
				other.wake();
			}
			float[] n = new float[3];
			float length = (float) Math.sqrt(dot(toOther, toOther));
			for (int i = 0; i < 3; i++) {
				n[i] = length > 0 ? (aMoves ? -toOther[i] : toOther[i]) / length : (i == 1 ? 1 : 0); // from B towards A
			}
			float supportA = Math.abs(n[0]) * ea[0] + Math.abs(n[1]) * ea[1] + Math.abs(n[2]) * ea[2];
			float supportB = Math.abs(n[0]) * eb[0] + Math.abs(n[1]) * eb[1] + Math.abs(n[2]) * eb[2];
			float[] onA = new float[3], onB = new float[3];
			for (int i = 0; i < 3; i++) {
				onA[i] = ca[i] - n[i] * supportA;
				onB[i] = cb[i] + n[i] * supportB;
			}
			contact(a, b, length - supportA - supportB, impulse, onA, onB, n);
		}

		/** Keeps the body on the front side of a static plane. */
		void plane(Body fixed, Body body) {
			float[] n = rotate(fixed.m, fixed.shape.normal, false), c = new float[3], e = new float[3];
			body.bounds(c, e);
			float support = Math.abs(n[0]) * e[0] + Math.abs(n[1]) * e[1] + Math.abs(n[2]) * e[2];
			float distance = 0;
			for (int i = 0; i < 3; i++) {
				distance += n[i] * (c[i] - fixed.m[12 + i] - n[i] * fixed.shape.constant);
			}
			distance -= support;
			if (distance >= 0) {
				return;
			}
			// Overlap is undone by moving the body at once and only its velocity into the surface
			// is removed, with no bounce; Bullet resolves such contacts with impulses that use
			// restitution and friction. The same holds for static boxes below.
			float into = Math.min(0, dot(body.v, n));
			float[] onA = new float[3], onB = new float[3];
			for (int i = 0; i < 3; i++) {
				onA[i] = c[i] - n[i] * support;
				onB[i] = onA[i] - n[i] * distance;
				body.m[12 + i] -= distance * n[i];
				body.v[i] -= into * n[i];
			}
			contact(body, fixed, distance, -into * body.mass, onA, onB, n);
		}

		/** Pushes the body out of a static box, back across the face it came through. */
		void box(Body fixed, Body body) {
			float[] cs = new float[3], es = new float[3], c = new float[3], e = new float[3];
			fixed.bounds(cs, es);
			body.bounds(c, e);
			int axis = -1;
			float least = Float.MAX_VALUE;
			for (int pass = 0; pass < 2 && axis < 0; pass++) {
				for (int i = 0; i < 3; i++) {
					float depth = es[i] + e[i] - Math.abs(c[i] - cs[i]);
					if (depth <= 0) {
						return;
					}
					float before = c[i] - (body.m[12 + i] - body.previous[i]);
					if ((pass == 1 || Math.abs(before - cs[i]) >= es[i] + e[i]) && depth < least) {
						axis = i;
						least = depth;
					}
				}
			}
			for (int i = 0; i < 3 && body.shape.round; i++) {
				if (i != axis && Math.abs(c[i] - cs[i]) > es[i]) {
					return; // a round body whose center has passed the edge rolls off
				}
			}
			float sign = c[axis] >= cs[axis] ? 1 : -1, into = Math.min(0, sign * body.v[axis]);
			float[] n = new float[3], onA = c.clone(), onB = c.clone();
			n[axis] = sign;
			onA[axis] -= sign * e[axis];
			onB[axis] = cs[axis] + sign * es[axis];
			body.m[12 + axis] += sign * least;
			body.v[axis] -= sign * into;
			if (body.shape.sphere && axis == 1 && sign > 0 && body.w[2] != 0) {
				rub(body, fixed.friction * body.friction * -into * body.mass, e[1]);
			}
			contact(body, fixed, -least, -into * body.mass, onA, onB, n);
		}

		/**
		 * Friction under a ball that rests on a box (the lane) and spins about the lane's axis,
		 * across the lane only: an impulse against the sideways slip of the ball's lowest point, at
		 * most the given limit (friction times the push that holds it up), changes its sideways
		 * velocity and that spin, so a spun ball curves. Along the lane it still slides, keeping its
		 * speed, and a ball without that spin (a plain throw) slides as before.
		 */
		void rub(Body ball, float limit, float radius) {
			// the x of the lowest point's velocity v + w x (0, -radius, 0)
			float slip = ball.v[0] + ball.w[2] * radius;
			float impulse = Math.signum(slip) * Math.min(limit, Math.abs(slip) / (1 / ball.mass + radius * radius * ball.inverseInertia(2)));
			ball.v[0] -= impulse / ball.mass;
			ball.w[2] -= ball.inverseInertia(2) * radius * impulse;
		}

		void contact(Body a, Body b, float distance, float impulse, float[] onA, float[] onB, float[] normalOnB) {
			Contact c = new Contact();
			c.a = a;
			c.b = b;
			c.distance = distance;
			c.impulse = impulse;
			c.onA = onA;
			c.onB = onB;
			c.normalOnB = normalOnB;
			contacts.add(Natives.put(c));
		}

		void deactivate(Body body, float dt) {
			if (body.isStatic() || (body.state != ACTIVE && body.state != WANTS_DEACTIVATION)) {
				return;
			}
			if (dot(body.v, body.v) < body.linearSleep * body.linearSleep && dot(body.w, body.w) < body.angularSleep * body.angularSleep) {
				body.resting += dt;
			} else {
				body.resting = 0;
			}
			// A body that has rested long enough sleeps at once with its velocities zeroed; in
			// Bullet it first wants deactivation and sleeps only when every body of its simulation
			// island does.
			if (body.resting > SLEEP_TIME) {
				body.state = SLEEPING;
				body.v = new float[3];
				body.w = new float[3];
			}
		}

		void add(Body body, short group, short mask) {
			if (body.world != null) {
				return;
			}
			body.world = this;
			body.group = group;
			body.mask = mask;
			if (!body.isStatic()) {
				body.gravity = gravity.clone();
			}
			bodies.add(body);
		}
	}

	static Body body(long handle) { return Natives.get(handle); }

	static Shape shape(long handle) { return Natives.get(handle); }

	static Contact contact(long handle) { return Natives.get(handle); }

	// ---- linear math ----

	@Implements(className = PACKAGE + "linearmath.Transform")
	public static class TransformShadow {
		@Implementation
		protected static long createTransform() { return Natives.put(identity()); }

		@Implementation
		protected static long createTransform(float x, float y, float z, float w, float mx, float my, float mz) {
			float[] m = identity();
			BulletShadows.setRotation(m, x, y, z, w);
			m[12] = mx;
			m[13] = my;
			m[14] = mz;
			return Natives.put(m);
		}

		@Implementation
		protected static void destroyTransform(long transform) { Natives.free(transform); }

		@Implementation
		protected static void setFromOpenGLMatrix(long transform, float[] values) {
			float[] m = Natives.get(transform);
			copy(values, 0, m, 0, 16);
			m[3] = m[7] = m[11] = 0;
			m[15] = 1;
		}

		@Implementation
		protected static void getOpenGLMatrix(long transform, float[] values) { copy(Natives.<float[]>get(transform), 0, values, 0, 16); }

		@Implementation
		protected static void setIdentity(long transform) { copy(identity(), 0, Natives.<float[]>get(transform), 0, 16); }

		@Implementation
		protected static void getOrigin(long transform, float[] values) { copy(Natives.<float[]>get(transform), 12, values, 0, 3); }

		@Implementation
		protected static void setOrigin(long transform, float x, float y, float z) {
			float[] m = Natives.get(transform);
			m[12] = x;
			m[13] = y;
			m[14] = z;
		}

		@Implementation
		protected static void setRotation(long transform, float x, float y, float z, float w) {
			BulletShadows.setRotation(Natives.<float[]>get(transform), x, y, z, w);
		}
	}

	@Implements(className = PACKAGE + "linearmath.MotionState")
	public static class MotionStateShadow {
		@Implementation
		protected static long createMotionState(long matrix) { return Natives.put(new Motion(Natives.<float[]>get(matrix).clone(), false)); }

		@Implementation
		protected static void destroyMotionState(long element) { Natives.free(element); }

		@Implementation
		protected static void getWorldTransform(long element, long matrix) {
			copy(Natives.<Motion>get(element).matrix, 0, Natives.<float[]>get(matrix), 0, 16);
		}

		@Implementation
		protected static void setWorldTransform(long element, long matrix) { Natives.<Motion>get(element).write(Natives.<float[]>get(matrix)); }
	}

	/** BoundMotionState: bound to the model's own matrix array, read and written in place. */
	@Implements(className = PACKAGE + "linearmath.BoundMotionState")
	public static class BoundMotionStateShadow {
		@Implementation
		protected static long createMotionState(float[] matrix) { return Natives.put(new Motion(matrix, false)); }
	}

	/** RotationUnboundMotionState: bound to the model's matrix, but only the position is written. */
	@Implements(className = PACKAGE + "linearmath.RotationUnboundMotionState")
	public static class RotationUnboundMotionStateShadow {
		@Implementation
		protected static long createMotionState(float[] matrix) { return Natives.put(new Motion(matrix, true)); }
	}

	// ---- shapes ----

	@Implements(className = PACKAGE + "collision.shapes.CollisionShape")
	public static class CollisionShapeShadow {
		@Implementation
		protected static void destroyShape(long shape) { Natives.free(shape); }
	}

	@Implements(className = PACKAGE + "collision.shapes.ConvexShape")
	public static class ConvexShapeShadow {
		/**
		 * The margin is stored and returned but never enters collision here; Bullet pads convex
		 * shapes by it when finding contacts.
		 */
		@Implementation
		protected static void setMargin(long shape, float margin) { shape(shape).margin = margin; }

		@Implementation
		protected static float getMargin(long shape) { return shape(shape).margin; }

		@Implementation
		protected static void setLocalScaling(long shape, float[] scaling) { copy(scaling, 0, shape(shape).scale, 0, 3); }

		@Implementation
		protected static void getLocalScaling(long shape, float[] result) { copy(shape(shape).scale, 0, result, 0, 3); }
	}

	@Implements(className = PACKAGE + "collision.shapes.BoxShape")
	public static class BoxShapeShadow {
		@Implementation
		protected static long createBox(float x, float y, float z) { return Natives.put(Shape.box(x, y, z, false)); }

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] inertia) { shape(shape).inertia(mass, inertia); }
	}

	@Implements(className = PACKAGE + "collision.shapes.SphereShape")
	public static class SphereShapeShadow {
		@Implementation
		protected static long createSphere(float radius) {
			Shape s = Shape.box(radius, radius, radius, true);
			s.sphere = true;
			return Natives.put(s);
		}

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	@Implements(className = PACKAGE + "collision.shapes.CylinderShape")
	public static class CylinderShapeShadow {
		@Implementation
		protected static long createCylinder(int axis, float radius, float halfHeight) {
			// Only an upright cylinder (axis 1) counts as round; one along x or z collides as a
			// plain box, unlike Bullet's cylinder.
			return Natives.put(Shape.box(axis == 0 ? halfHeight : radius, axis == 1 ? halfHeight : radius, axis == 2 ? halfHeight : radius, axis == 1));
		}

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	@Implements(className = PACKAGE + "collision.shapes.MultiSphereShape")
	public static class MultiSphereShapeShadow {
		@Implementation
		protected static long createMultiSphereShape(float[] positions, float[] radii) {
			Shape s = Shape.box(0, 0, 0, true);
			for (int k = 0; k < radii.length; k++) {
				float[] lo = new float[3], hi = new float[3];
				for (int i = 0; i < 3; i++) {
					lo[i] = positions[3 * k + i] - radii[k];
					hi[i] = positions[3 * k + i] + radii[k];
				}
				s.include(lo, hi, k == 0);
			}
			return Natives.put(s);
		}

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	@Implements(className = PACKAGE + "collision.shapes.CompoundShape")
	public static class CompoundShapeShadow {
		@Implementation
		protected static long makeCompoundShape(boolean useQuantization) { return Natives.put(Shape.box(0, 0, 0, false)); }

		@Implementation
		protected static void addChildShape(long shape, long transform, long child) {
			Shape s = shape(shape);
			s.children.add(shape(child));
			// Only the child transform's origin is kept, its rotation dropped, and all children
			// merge into one box; Bullet keeps each child with its full transform.
			s.offsets.add(new float[] { Natives.<float[]>get(transform)[12], Natives.<float[]>get(transform)[13], Natives.<float[]>get(transform)[14] });
			s.compoundBounds();
		}

		@Implementation
		protected static void removeChildShape(long shape, int index) {
			Shape s = shape(shape);
			s.children.remove(index);
			s.offsets.remove(index);
			s.compoundBounds();
		}

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	@Implements(className = PACKAGE + "collision.shapes.PolyhedralConvexAabbCachingShape")
	public static class PolyhedralShapeShadow {
		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	@Implements(className = PACKAGE + "collision.shapes.ConvexHullShape")
	public static class ConvexHullShapeShadow {
		@Implementation
		protected static long createConvexHull(float[] points, int firstPoint, int pointCount) {
			Shape s = Shape.box(0, 0, 0, false);
			for (int k = 0; k < pointCount; k++) {
				float[] p = { points[3 * (firstPoint + k)], points[3 * (firstPoint + k) + 1], points[3 * (firstPoint + k) + 2] };
				s.include(p, p, k == 0);
			}
			return Natives.put(s);
		}

		@Implementation
		protected static void addPoint(long shape, float[] point) { shape(shape).include(point, point, false); }
	}

	@Implements(className = PACKAGE + "collision.shapes.StaticPlaneShape")
	public static class StaticPlaneShapeShadow {
		@Implementation
		protected static long createPlane(float x, float y, float z, float constant) {
			Shape s = new Shape();
			s.kind = Shape.PLANE;
			s.normal[0] = x;
			s.normal[1] = y;
			s.normal[2] = z;
			s.constant = constant;
			return Natives.put(s);
		}

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	@Implements(className = PACKAGE + "collision.shapes.TriangleIndexVertexArray")
	public static class TriangleIndexVertexArrayShadow {
		@Implementation
		protected static long makeNativeArray(short[] indices, float[] vertices) { return Natives.next(); }

		@Implementation
		protected static long makeNativeArray(byte[] indices, byte[] vertices) { return Natives.next(); }
	}

	/** TriangleMeshShape: the gutters; meshes do not collide in this stand-in. */
	@Implements(className = PACKAGE + "collision.shapes.TriangleMeshShape")
	public static class TriangleMeshShapeShadow {
		@Implementation
		protected static long makeNativeShape(long array, boolean useQuantizedAabbCompression) {
			Shape s = new Shape();
			s.kind = Shape.NONE;
			return Natives.put(s);
		}

		@Implementation
		protected static void calculateLocalInertia(long shape, float mass, float[] result) { shape(shape).inertia(mass, result); }
	}

	// ---- collision objects and rigid bodies ----

	@Implements(className = PACKAGE + "collision.dispatch.CollisionObject")
	public static class CollisionObjectShadow {
		@Implementation
		protected static void destroyObject(long object) {
			Body body = body(object);
			if (body != null && body.world != null) {
				body.world.bodies.remove(body);
			}
			Natives.free(object);
		}

		@Implementation
		protected static void setFriction(long object, float friction) { body(object).friction = friction; }

		@Implementation
		protected static float getFriction(long object) { return body(object).friction; }

		@Implementation
		protected static int getActivationState(long object) { return body(object).state; }

		@Implementation
		protected static void setActivationState(long object, int state) {
			Body body = body(object);
			if (body.state != NO_DEACTIVATION && body.state != NO_SIMULATION) {
				body.state = state;
			}
		}

		@Implementation
		protected static void forceActivationState(long object, int state) { body(object).state = state; }

		@Implementation
		protected static void activate(long object, boolean forceActivation) {
			Body body = body(object);
			if (forceActivation || !body.isStatic()) {
				setActivationState(object, ACTIVE);
				body.resting = 0;
			}
		}

		/**
		 * The swept sphere radius and motion threshold are only stored; no continuous collision
		 * detection runs here, while Bullet sweeps fast bodies so they don't pass through thin
		 * objects.
		 */
		@Implementation
		protected static float getCCDSweptSphereRadius(long object) { return body(object).ccdRadius; }

		@Implementation
		protected static void setCCDSweptSphereRadius(long object, float radius) { body(object).ccdRadius = radius; }

		@Implementation
		protected static float getCCDMotionThreshold(long object) { return body(object).ccdThreshold; }

		@Implementation
		protected static void setCCDMotionThreshold(long object, float threshold) { body(object).ccdThreshold = threshold; }
	}

	@Implements(className = PACKAGE + "collision.broadphase.BroadphaseProxy")
	public static class BroadphaseProxyShadow {
		@Implementation
		protected static short getCollisionFilterGroup(long object) { return body(object).group; }

		@Implementation
		protected static void setCollisionFilterGroup(long object, short group) { body(object).group = group; }

		@Implementation
		protected static short getCollisionFilterMask(long object) { return body(object).mask; }

		@Implementation
		protected static void setCollisionFilterMask(long object, short mask) { body(object).mask = mask; }
	}

	@Implements(className = PACKAGE + "dynamics.dynamics.RigidBody")
	public static class RigidBodyShadow {
		@Implementation
		protected static long createRigidBody(float mass, long motionState, long transform, long collisionShape, float[] localInertia, float linearDamping,
				float angularDamping, float friction, float restitution, float linearSleepingThreshold, float angularSleepingThreshold,
				boolean additionalDamping, float additionalDampingFactor, float additionalLinearDampingThresholdSqr,
				float additionalAngularDampingThresholdSqr, float additionalAngularDampingFactor) {
			// The additional damping arguments and the restitution are taken but never used;
			// Bullet applies extra damping to slow bodies when additionalDamping is true.
			Body body = new Body();
			body.mass = mass;
			body.motion = Natives.get(motionState);
			body.m = (body.motion != null ? body.motion.matrix : Natives.<float[]>get(transform)).clone();
			body.shape = shape(collisionShape);
			copy(localInertia, 0, body.inertia, 0, 3);
			body.linearDamping = linearDamping;
			body.angularDamping = angularDamping;
			body.friction = friction;
			body.restitution = restitution;
			body.linearSleep = linearSleepingThreshold;
			body.angularSleep = angularSleepingThreshold;
			body.handle = Natives.put(body);
			return body.handle;
		}

		@Implementation
		protected static void applyCentralForce(long object, float[] force) {
			for (int i = 0; i < 3; i++) {
				body(object).force[i] += force[i];
			}
		}

		@Implementation
		protected static void applyCentralImpulse(long object, float[] impulse) {
			Body body = body(object);
			for (int i = 0; i < 3 && body.mass > 0; i++) {
				body.v[i] += impulse[i] / body.mass;
			}
		}

		@Implementation
		protected static void applyForce(long object, float[] force, float[] relPos) {
			applyCentralForce(object, force);
			applyTorque(object, new float[] { relPos[1] * force[2] - relPos[2] * force[1], relPos[2] * force[0] - relPos[0] * force[2],
					relPos[0] * force[1] - relPos[1] * force[0] });
		}

		@Implementation
		protected static void applyGravity(long object) {
			Body body = body(object);
			for (int i = 0; i < 3; i++) {
				body.force[i] += body.gravity[i] * body.mass;
			}
		}

		@Implementation
		protected static void applyImpulse(long object, float[] impulse, float[] relPos) {
			applyCentralImpulse(object, impulse);
			applyTorqueImpulse(object, new float[] { relPos[1] * impulse[2] - relPos[2] * impulse[1], relPos[2] * impulse[0] - relPos[0] * impulse[2],
					relPos[0] * impulse[1] - relPos[1] * impulse[0] });
		}

		@Implementation
		protected static void applyTorque(long object, float[] torque) {
			for (int i = 0; i < 3; i++) {
				body(object).torque[i] += torque[i];
			}
		}

		@Implementation
		protected static void applyTorqueImpulse(long object, float[] torque) {
			Body body = body(object);
			for (int i = 0; i < 3; i++) {
				// As with torque, the local diagonal inertia is used without turning it into world
				// space, unlike Bullet.
				body.w[i] += body.inverseInertia(i) * torque[i];
			}
		}

		@Implementation
		protected static void clearForces(long object) {
			body(object).force = new float[3];
			body(object).torque = new float[3];
		}

		@Implementation
		protected static void getAngularVelocity(long object, float[] out) { copy(body(object).w, 0, out, 0, 3); }

		@Implementation
		protected static void getLinearVelocity(long object, float[] out) { copy(body(object).v, 0, out, 0, 3); }

		@Implementation
		protected static void getCenterOfMassPosition(long object, float[] out) { copy(body(object).m, 12, out, 0, 3); }

		@Implementation
		protected static void getCenterOfMassTransform(long object, float[] out) { copy(body(object).m, 0, out, 0, 16); }

		@Implementation
		protected static void getGravity(long object, float[] out) { copy(body(object).gravity, 0, out, 0, 3); }

		@Implementation
		protected static void getOrientation(long object, float[] out) { quaternion(body(object).m, out, 0); }

		@Implementation
		protected static boolean isInWorld(long object) { return body(object).world != null; }

		@Implementation
		protected static void setAngularVelocity(long object, float[] velocity) { copy(velocity, 0, body(object).w, 0, 3); }

		@Implementation
		protected static void setLinearVelocity(long object, float[] velocity) { copy(velocity, 0, body(object).v, 0, 3); }

		@Implementation
		protected static void setCenterOfMassPosition(long object, float[] position) { copy(position, 0, body(object).m, 12, 3); }

		@Implementation
		protected static void setCenterOfMassTransform(long object, long transform) {
			copy(Natives.<float[]>get(transform), 0, body(object).m, 0, 16);
		}

		@Implementation
		protected static void setCenterOfMassTransform(long object, float[] transform) {
			copy(transform, 0, body(object).m, 0, 16);
			body(object).m[15] = 1;
		}

		@Implementation
		protected static void setDamping(long object, float linearDamping, float angularDamping) {
			body(object).linearDamping = linearDamping;
			body(object).angularDamping = angularDamping;
		}

		@Implementation
		protected static void setGravity(long object, float[] gravity) { copy(gravity, 0, body(object).gravity, 0, 3); }

		/** As in Bullet, the body takes the motion state's transform. */
		@Implementation
		protected static void setMotionState(long object, long motionState) {
			Body body = body(object);
			body.motion = Natives.get(motionState);
			if (body.motion != null) {
				copy(body.motion.matrix, 0, body.m, 0, 16);
			}
		}

		@Implementation
		protected static void translate(long object, float[] v) {
			for (int i = 0; i < 3; i++) {
				body(object).m[12 + i] += v[i];
			}
		}

		/** 13 floats: linear velocity, angular velocity, position (z at 8), rotation quaternion. */
		@Implementation
		protected static void getPhysicsState(long object, float[] data) {
			Body body = body(object);
			copy(body.v, 0, data, 0, 3);
			copy(body.w, 0, data, 3, 3);
			copy(body.m, 12, data, 6, 3);
			quaternion(body.m, data, 9);
		}

		@Implementation
		protected static void setPhysicsState(long object, float[] data, int activationState) {
			Body body = body(object);
			copy(data, 0, body.v, 0, 3);
			copy(data, 3, body.w, 0, 3);
			copy(data, 6, body.m, 12, 3);
			BulletShadows.setRotation(body.m, data[9], data[10], data[11], data[12]);
			body.state = activationState;
		}
	}

	// ---- constraints ----

	@Implements(className = PACKAGE + "dynamics.constraintsolver.Constraint")
	public static class ConstraintShadow {
		@Implementation
		protected static void destroyConstraint(long constraint) { Natives.free(constraint); }
	}

	@Implements(className = PACKAGE + "dynamics.constraintsolver.Point2PointConstraint")
	public static class Point2PointConstraintShadow {
		@Implementation
		protected static long makeConstraint(long bodyA, long bodyB, float[] pivotInA, float[] pivotInB) {
			Constraint c = new Constraint();
			c.a = body(bodyA);
			c.b = body(bodyB);
			c.pivotA = pivotInA.clone();
			c.pivotB = pivotInB.clone();
			return Natives.put(c);
		}

		@Implementation
		protected static void setPivotA(long constraint, float[] pivot) { copy(pivot, 0, Natives.<Constraint>get(constraint).pivotA, 0, 3); }

		@Implementation
		protected static void setPivotB(long constraint, float[] pivot) { copy(pivot, 0, Natives.<Constraint>get(constraint).pivotB, 0, 3); }

		@Implementation
		protected static void getPivotInA(long constraint, float[] pivot) { copy(Natives.<Constraint>get(constraint).pivotA, 0, pivot, 0, 3); }

		@Implementation
		protected static void getPivotInB(long constraint, float[] pivot) { copy(Natives.<Constraint>get(constraint).pivotB, 0, pivot, 0, 3); }
	}

	/** SliderConstraint: the frame's x axis is the slider; the limits are kept but not enforced. */
	@Implements(className = PACKAGE + "dynamics.constraintsolver.SliderConstraint")
	public static class SliderConstraintShadow {
		private static Constraint c(long constraint) { return Natives.get(constraint); }

		@Implementation
		protected static long makeConstraint(long bodyA, long bodyB, long frameInA, long frameInB, boolean useLinearReferenceFrameA) {
			Constraint c = new Constraint();
			c.a = body(bodyA);
			c.b = body(bodyB);
			c.frame = Natives.<float[]>get(frameInA).clone();
			return Natives.put(c);
		}

		@Implementation
		protected static long makeConstraint(long body, long frameInB, boolean useLinearReferenceFrameA) {
			Constraint c = new Constraint();
			c.b = body(body);
			c.frame = Natives.<float[]>get(frameInB).clone();
			return Natives.put(c);
		}

		@Implementation
		protected static float getUpperLinLimit(long constraint) { return c(constraint).upperLinear; }

		@Implementation
		protected static void setUpperLinLimit(long constraint, float limit) { c(constraint).upperLinear = limit; }

		@Implementation
		protected static float getLowerLinLimit(long constraint) { return c(constraint).lowerLinear; }

		@Implementation
		protected static void setLowerLinLimit(long constraint, float limit) { c(constraint).lowerLinear = limit; }

		@Implementation
		protected static float getUpperAngLimit(long constraint) { return c(constraint).upperAngular; }

		@Implementation
		protected static void setUpperAngLimit(long constraint, float limit) { c(constraint).upperAngular = limit; }

		@Implementation
		protected static float getLowerAngLimit(long constraint) { return c(constraint).lowerAngular; }

		@Implementation
		protected static void setLowerAngLimit(long constraint, float limit) { c(constraint).lowerAngular = limit; }
	}

	// ---- the world and its contacts ----

	@Implements(className = PACKAGE + "dynamics.dynamics.DiscreteDynamicsWorld")
	public static class DiscreteDynamicsWorldShadow {
		@RealObject
		Object realWorld;

		private static World world(long world) { return Natives.get(world); }

		@Implementation
		protected static long createWorld() { return Natives.put(new World()); }

		@Implementation
		protected static void destroyWorld(long world) { Natives.free(world); }

		@Implementation
		protected static void addRigidBody(long world, long body) {
			boolean dynamic = !body(body).isStatic();
			world(world).add(body(body), (short) (dynamic ? 1 : 2), (short) (dynamic ? -1 : ~2));
		}

		@Implementation
		protected static void addRigidBody(long world, long body, short group, short mask) { world(world).add(body(body), group, mask); }

		@Implementation
		protected static void removeRigidBody(long world, long body) {
			if (world(world).bodies.remove(body(body))) {
				body(body).world = null;
			}
		}

		@Implementation
		protected static void addConstraint(long world, long constraint, boolean disableCollisionsBetweenLinkedBodies) {
			// The flag is ignored, so linked bodies still collide here; Bullet skips their pairs
			// when it is true.
			world(world).constraints.add(Natives.<Constraint>get(constraint));
		}

		@Implementation
		protected static void removeConstraint(long world, long constraint) { world(world).constraints.remove(Natives.<Constraint>get(constraint)); }

		@Implementation
		protected static void installNativeAction(long world) { world(world).action = true; }

		@Implementation
		protected static void removeNativeAction(long world) { world(world).action = false; }

		/** As in Bullet, only bodies that are awake take the new gravity. */
		@Implementation
		protected static void setGravity(long world, float x, float y, float z) {
			World w = world(world);
			w.gravity[0] = x;
			w.gravity[1] = y;
			w.gravity[2] = z;
			for (Body body : w.bodies) {
				if (body.moving()) {
					body.gravity = w.gravity.clone();
				}
			}
		}

		@Implementation
		protected void stepSimulation(long world, float timeStep, int maxSubSteps, float fixedTimeStep) {
			world(world).step(realWorld, timeStep, maxSubSteps, fixedTimeStep);
		}

		/** The contacts of the last substep between the bodies (zero-terminated lists, null for all). */
		@Implementation
		protected static Object getContacts(long world, long[] objectsA, long[] objectsB) throws ClassNotFoundException {
			List<Long> found = new ArrayList<Long>();
			for (long handle : world(world).contacts) {
				Contact c = contact(handle);
				if ((in(objectsA, c.a) && in(objectsB, c.b)) || (in(objectsA, c.b) && in(objectsB, c.a))) {
					found.add(handle);
				}
			}
			if (found.isEmpty()) {
				return null;
			}
			String manifold = PACKAGE + "dynamics.dynamics.DiscreteDynamicsWorld$InternalManifold";
			Object result = Array.newInstance(Class.forName(manifold), found.size());
			for (int i = 0; i < found.size(); i++) {
				Array.set(result, i, Natives.make(manifold, new Class<?>[] { long.class }, found.get(i)));
			}
			return result;
		}

		private static boolean in(long[] objects, Body body) {
			for (int i = 0; objects != null && objects[i] != 0; i++) {
				if (objects[i] == body.handle) {
					return true;
				}
			}
			return objects == null;
		}
	}

	/** Manifold: a contact of the last substep has one point. */
	@Implements(className = PACKAGE + "collision.narrowphase.Manifold")
	public static class ManifoldShadow {
		@Implementation
		protected static long getBody0(long manifold) { return contact(manifold).a.handle; }

		@Implementation
		protected static long getBody1(long manifold) { return contact(manifold).b.handle; }

		/**
		 * One point per contact, while a Bullet manifold holds up to four.
		 */
		@Implementation
		protected static int getNumContacts(long manifold) { return 1; }
	}

	@Implements(className = PACKAGE + "collision.narrowphase.ManifoldPoint")
	public static class ManifoldPointShadow {
		@Implementation
		protected static float getDistance(long manifold, int index) { return contact(manifold).distance; }

		/**
		 * The impulse is the estimate made when the touch was found, not a constraint solver
		 * result as in Bullet.
		 */
		@Implementation
		protected static float getAppliedImpulse(long manifold, int index) { return contact(manifold).impulse; }

		@Implementation
		protected static void getWorldPositionOnA(long manifold, int index, float[] components) { copy(contact(manifold).onA, 0, components, 0, 3); }

		@Implementation
		protected static void getWorldPositionOnB(long manifold, int index, float[] components) { copy(contact(manifold).onB, 0, components, 0, 3); }

		@Implementation
		protected static void getNormalWorldOnB(long manifold, int index, float[] components) {
			copy(contact(manifold).normalOnB, 0, components, 0, 3);
		}

		@Implementation
		protected static void getLocalPointA(long manifold, int index, float[] components) {
			Contact c = contact(manifold);
			copy(local(c.a, c.onA), 0, components, 0, 3);
		}

		@Implementation
		protected static void getLocalPointB(long manifold, int index, float[] components) {
			Contact c = contact(manifold);
			copy(local(c.b, c.onB), 0, components, 0, 3);
		}

		private static float[] local(Body body, float[] point) {
			return rotate(body.m, new float[] { point[0] - body.m[12], point[1] - body.m[13], point[2] - body.m[14] }, true);
		}
	}
}
