package com.pelrara.sametime.placessa;

/**
 * A place of the places directory and its occupancy.
 */
public class PlaceInfo {

  private String m_placeName;
  private String m_orgName;
  private int m_placeType;
  private boolean m_full;
  private boolean m_stageFull;
  private boolean m_canCreateStage;
  private boolean m_hasStage;
  private int m_userCount;
  private int m_stageUserCount;

  /**
   * Name, organization and type are fixed after construction; the flags and counts can change only
   * within this package.
   */
  public PlaceInfo(String placeName, String orgName, int placeType, boolean full, boolean stageFull,
                   boolean canCreateStage, boolean hasStage, int userCount, int stageUserCount) {
    m_placeName = placeName;
    m_orgName = orgName;
    m_placeType = placeType;
    m_full = full;
    m_stageFull = stageFull;
    m_canCreateStage = canCreateStage;
    m_hasStage = hasStage;
    m_userCount = userCount;
    m_stageUserCount = stageUserCount;
  }

  /**
   * Each setter changes one field only; the full flags are not derived from the counts.
   */
  void setFull(boolean full) {
    m_full = full;
  }

  void setStageFull(boolean stageFull) {
    m_stageFull = stageFull;
  }

  void setUserCount(int userCount) {
    m_userCount = userCount;
  }

  void setStageUserCount(int stageUserCount) {
    m_stageUserCount = stageUserCount;
  }
}
