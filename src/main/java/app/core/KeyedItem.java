/*
 * A CoroutineContext2 element that exposes a Marker6 key.
 */
package app.core;

public interface KeyedItem extends CoroutineContext2 {
    Marker6 getKey();
}
