package de.ixlelia.privacyinspector.util;

/**
 * Empty marker interface.
 */
public interface Marker {
}
