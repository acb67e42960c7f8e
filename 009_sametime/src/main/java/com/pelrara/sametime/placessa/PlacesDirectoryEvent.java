package com.pelrara.sametime.placessa;

/**
 * A change of the places directory: places added (-2147483647), a place removed (-2147483646), a
 * place updated (-2147483645), or the snapshot for one listener (-2147483644); or a request to
 * start (1) or stop (2) following the directory, or for a snapshot (3).
 */
public class PlacesDirectoryEvent extends PlacesServerEvent {

  private PlaceInfo[] m_places;
  private String m_placeName;
  private int m_placeType;
  private PlacesDirectoryListener m_snapshotListener;

  PlacesDirectoryEvent(Object source, int id, PlaceInfo[] places) {
    super(source, id);
    m_places = places;
  }

  PlacesDirectoryEvent(Object source, int id, String placeName, int placeType) {
    super(source, id);
    m_placeName = placeName;
    m_placeType = placeType;
  }

  PlacesDirectoryEvent(Object source, int id, PlaceInfo place) {
    // A single place is wrapped in a one-element array, so receivers always read an array.
    this(source, id, new PlaceInfo[] { place });
  }

  /**
   * Only the snapshot event (-2147483644) carries a listener: the one listener the snapshot is
   * for.
   */
  PlacesDirectoryEvent(Object source, int id, PlacesDirectoryListener snapshotListener, PlaceInfo[] places) {
    this(source, id, places);
    m_snapshotListener = snapshotListener;
  }

  PlacesDirectoryListener getSnapshotListener() {
    return m_snapshotListener;
  }
}
