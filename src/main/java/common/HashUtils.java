package common;

/**
 * The name the base module (componentsbase) uses for com.obvotra.components.hashing.HashUtils.
 */
public class HashUtils extends com.obvotra.components.hashing.HashUtils {
}
