/*
 * Reads three values from a tracks+ probe result by reflection: maximum extension, hit normal and
 * hit sub-level. Each accessor Method is looked up on the first call and cached in a volatile
 * field. Any reflective or runtime failure permanently sets the failed flag and logs once. After
 * that, every call returns null at once, and the typed getters map it to NaN or null.
 */
package com.mivitix.tracksplusfix.friction;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;

import net.minecraft.core.Direction;

import org.slf4j.Logger;

/**
 * Reads {@code tracks+} probe results through reflection.
 */
public final class ProbeResultReader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each Method comes from the class of the first result passed in and is reused for all later
     * results.
     */
    private static volatile Method extensionAccessor;
    private static volatile Method normalAccessor;
    private static volatile Method subLevelAccessor;
    /**
     * Once set to true, this flag is never reset.
     */
    private static volatile boolean failed;

    private ProbeResultReader() {
    }

    public static boolean failed() {
        return failed;
    }

    public static double maxExtension(final Object result) {
        final Object value = call(result, 0);
        // A null result, a disabled reader or a non-Double value all give NaN.
        return value instanceof Double d ? d : Double.NaN;
    }

    public static Direction normal(final Object result) {
        return call(result, 1) instanceof Direction d ? d : null;
    }

    public static SubLevel hitSubLevel(final Object result) {
        return call(result, 2) instanceof SubLevel subLevel ? subLevel : null;
    }

    /**
     * which selects the accessor: 0 for maxExtension, 1 for normal, 2 for subLevel.
     */
    private static Object call(final Object result, final int which) {
        if (result == null || failed) {
            return null;
        }

        try {
            Method method = which == 0 ? extensionAccessor : which == 1 ? normalAccessor : subLevelAccessor;
            if (method == null) {
                // getDeclaredMethod searches only the result's own class, not its superclasses.
                // setAccessible lets a non-public accessor be invoked.
                method = result.getClass().getDeclaredMethod(which == 0 ? "maxExtension" : which == 1 ? "normal" : "subLevel");
                method.setAccessible(true);
                if (which == 0) {
                    extensionAccessor = method;
                } else if (which == 1) {
                    normalAccessor = method;
                } else {
                    subLevelAccessor = method;
                }
            }
            // A primitive double return comes back boxed, which is why maxExtension tests for
            // Double.
            return method.invoke(result);
        } catch (final ReflectiveOperationException | RuntimeException e) {
            // An exception thrown inside the accessor arrives wrapped in InvocationTargetException
            // and also disables reading.
            failed = true;
            LOGGER.warn("[tracks_plus_fix] Cannot read the Tracks+ probe result; track friction is disabled ({})", e.toString());
            return null;
        }
    }
}
