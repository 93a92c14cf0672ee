/*
 * Attaches one throwable to another as a suppressed exception through reflection, using a nested
 * holder that looks up Throwable's addSuppressed and getSuppressed methods once, when that holder
 * class is first initialized. addSuppressedSafely does nothing when the lookup found no method.
 * Any failure of the reflective call is rethrown undeclared, including the
 * InvocationTargetException that wraps errors raised by addSuppressed itself. createStrategy is
 * unrelated and just returns a new random-number source.
 */
package app.suppression;

import java.lang.reflect.Method;

public abstract class ThrowableSuppressor {
    public void addSuppressedSafely(Throwable cause, Throwable originalException) {
        try {
            // Reading this field runs SuppressionMethods' static initializer on first use, so the
            // method scan happens once per class loader.
            Method method = SuppressionMethods.addSuppressedMethod;
            // A null method means no matching overload was found, and the whole call becomes a
            // no-op.
            if (method != null) {
                // Throwable.addSuppressed rejects a null argument or self-suppression; invoke
                // wraps that error, and the catch below rethrows it.
                method.invoke(cause, originalException);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(thrown);
        }
    }

    public kotlin.random.Random createStrategy() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as-is without
        // being wrapped.
        throw (T) thrown;
    }

    // Throwable's suppression methods, looked up by reflection; null where missing.
    public static final class SuppressionMethods {

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;
        public static final SuppressionMethods INSTANCE = new SuppressionMethods();

        static {
            Method getSuppressed = null;
            Method addSuppressed = null;
            // getMethods includes inherited public methods in no guaranteed order, so the first
            // match in the array wins.
            Method[] methods = Throwable.class.getMethods();
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Method method = methods[i];
                if ("addSuppressed".equals(method.getName())) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // singleOrNull gives the element of a one-element array and null otherwise, so
                    // only an overload taking exactly one Throwable matches.
                    if (Throwable.class.equals(kotlin.collections.ArraysKt.singleOrNull(parameterTypes))) {
                        addSuppressed = method;
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = addSuppressed;
            int methodCount = methods.length;
            int j = 0;
            while (true) {
                if (j >= methodCount) {
                    break;
                }
                Method candidate = methods[j];
                // getSuppressed is matched by name alone, with no parameter check.
                if ("getSuppressed".equals(candidate.getName())) {
                    getSuppressed = candidate;
                    break;
                }
                j++;
            }
            getSuppressedMethod = getSuppressed;
        }
    }
}
