/*
 * Receives the integer value each EventDispatcher.dispatch call forwards.
 */
package app.event;

public interface EventListener {
    void onEvent(int event);
}
