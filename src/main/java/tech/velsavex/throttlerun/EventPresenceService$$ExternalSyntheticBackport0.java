/*
 * Declares an empty public final class with no fields or methods.
 */
package tech.velsavex.throttlerun;

public final class EventPresenceService$$ExternalSyntheticBackport0 {
}
