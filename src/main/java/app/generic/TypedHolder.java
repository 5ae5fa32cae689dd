/*
 * Declares a method-free generic interface holding one empty abstract nested class.
 */
package app.generic;

public interface TypedHolder<R, T> {

    /**
     * Nested in an interface, so implicitly public and static.
     */
    abstract class Marker {
    }
}
