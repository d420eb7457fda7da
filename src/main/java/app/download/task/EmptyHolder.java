/*
 * An empty public class with no fields or methods.
 */
package app.download.task;

public class EmptyHolder {
}
