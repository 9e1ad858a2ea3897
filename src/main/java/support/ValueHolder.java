/*
 * A generic type that declares no fields or methods.
 */
package support;

public class ValueHolder<T> {
}
