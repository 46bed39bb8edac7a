package util;

/**
 * Common base of the value objects (parameters, headers, settings, notifications); it adds no
 * members of its own.
 */
public abstract class ObjectBase {
}
