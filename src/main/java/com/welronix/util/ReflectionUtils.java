/*
 * Static helpers that find and call methods, load classes and read constants by reflection.
 * findMethod walks up the superclass chain and makes the match accessible. The name-based
 * executeMethod overloads build the argument types, look the method up and hand it to the
 * Method-based overload. That overload invokes the method and passes any failure to Crashlytics,
 * Log.tagE and Assert.isTrue. MethodRunner wraps one lookup and one call as a Runnable.
 */
package com.welronix.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    /**
     * Passing a Class finds only static methods, and passing an instance finds only instance
     * methods; a match of the other kind gives null. Parameter types must match exactly, so
     * findMethod("abc", "valueOf", Object.class) finds String.valueOf(Object) but returns null
     * because that method is static.
     */
    public static Method findMethod(Object obj, String methodName, Class<?>... argTypes) {
        if (obj == null) return null;
        Class<?> testClass;
        boolean isClass;
        if (obj instanceof Class) {
            testClass = (Class<?>) obj;
            isClass = true;
        } else {
            testClass = obj.getClass();
            isClass = false;
        }

        Method testMethod = null;
        // Searches from obj's own class upward and stops at the first class that declares the
        // method, so a subclass override wins, and private methods of superclasses are found too.
        while (testClass != null && testMethod == null) {
            try {
                testMethod = testClass.getDeclaredMethod(methodName, argTypes);
            } catch (NoSuchMethodException e) {
                // Not declared here; keep searching the superclasses.
            }
            if (testMethod == null) {
                testClass = testClass.getSuperclass();
            }
        }
        if (testMethod != null) {
            if (isClass != Modifier.isStatic(testMethod.getModifiers())) {
                // We're calling a class method on an instance or vice versa
                return null;
            }
            testMethod.setAccessible(true);
        }
        return testMethod;
    }

    /**
     * Each argument's runtime class is used as its parameter type, so a method declared with a
     * primitive or supertype parameter is not matched here. A null argument has no class and is
     * refused.
     */
    public static boolean executeMethod(String methodName, Object obj, Object... args) {
        if (obj == null) return false;
        Class<?>[] types = null;
        if (args != null) {
            types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) return false;
                types[i] = args[i].getClass();
            }
        }
        return executeMethod(findMethod(obj, methodName, types), obj, args);
    }

    /**
     * args alternates value then type: ("x", String.class, 5, int.class) gives types [String, int]
     * and values ["x", 5]. This lets primitive or supertype parameters and null values be matched.
     */
    public static boolean executeMethodWithTypes(String methodName, Object obj, Object... args) {
        if (obj == null) {
            return false;
        }
        Class<?>[] types = null;
        Object[] values = null;
        if (args != null) {
            if (args.length % 2 == 1) {
                // Uneven list, need even for a type-value split
                return false;
            }
            types = new Class<?>[args.length / 2];
            values = new Object[args.length / 2];
            for (int i = 0; i < args.length; i+=2) {
                // Every odd slot must hold a Class object, or the call is refused.
                if (args[i + 1].getClass() != Class.class) {
                    return false;
                }
                types[i / 2] = (Class<?>) args[i + 1];
                values[i / 2] = args[i];
            }
        }
        return executeMethod(findMethod(obj, methodName, types), obj, values);
    }

    /**
     * A null method, as findMethod returns when nothing matches, just yields false. For a static
     * method invoke ignores obj, but obj must still be non-null. The result is true only when
     * invoke returns without throwing.
     */
    public static boolean executeMethod(Method method, Object obj, Object... args) {
        if (method == null || obj == null) return false;
        Throwable err = null;

        try {
            method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            err = e;
            // InvocationTargetException wraps what the target method threw, so its cause is
            // recorded to show the real failure.
            if (err.getCause() != null) {
                err = err.getCause();
            }
        } catch (Exception e) {
            err = e;
        }

        if (err != null) {
            String message = String.format("Method of name \"%s\" could not be executed on object of type %s (%s)", method.getName(), obj.getClass().getCanonicalName(), obj);
            FirebaseCrashlytics.getInstance().log(message);
            FirebaseCrashlytics.getInstance().recordException(err);
            Log.tagE("ReflectionUtils", "Method execution failed.", err);
            Assert.isTrue(false, message);
            return false;
        }

        return true;
    }

    /**
     * Returns null instead of throwing when no class has this name; only ClassNotFoundException is
     * caught.
     */
    public static Class<?> classForName(String name) {
        Class<?> result = null;
        try {
            result = Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Swallow this exception.
        }
        return result;
    }

    /**
     * Names are tried in order, and the first one that is a public field, own or inherited,
     * decides. A static field of exactly type gives its value; otherwise type's no-argument
     * constructor gives a fresh instance, also used when no name matches. Any exception gives
     * null. With names ("A", "B"), A absent and B a static String, B's value is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConst(Class<?> cls, Class<T> type, String... names) {
    	try {
	        Field field = null;
	        for (String fieldName : names) {
	        	try {
	        		field = cls.getField(fieldName);
	        	} catch (NoSuchFieldException e) {
	        		continue;
	        	}
	        	// The first field found decides; a non-static or mistyped one yields a new instance
	        	if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
	        		return type.newInstance();
	        	}
	        	break;
	        }
	        
	        if (field == null) {
	        	return type.newInstance();
	        }
	        return (T) field.get(null);
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * A Runnable subclass that runs the requested method when run().
     */
    public static class MethodRunner implements Runnable {
        private Object object;
        private Method method;

        /**
         * Create a new MethodRunner.
         * 
         * @param object
         *            The object to call the method on
         * @param methodName
         *            The name of the method to call (with no arguments)
         */
        public MethodRunner(Object object, String methodName) {
            this.object = object;
            // Resolved once, with no parameters; when nothing is found, run() calls executeMethod
            // with null, which does nothing and returns false.
            method = findMethod(object, methodName);
        }

        @Override
        public void run() {
            executeMethod(method, object);
        }

        @Override
        public String toString() {
            return "MethodRunner (" + method + ")";
        }
    }

}
