package com.pelrara.sametime.placessa;

import java.util.EventListener;

/**
 * A listener of the directory of places, the one a snapshot of the places is sent to.
 */
public interface PlacesDirectoryListener extends EventListener {
}
