/*
 * Carries what ScanRecordParser read from one advertisement: the service UUIDs and the local name,
 * or null when none was found.
 */
package com.spark.halo.sleepsure.scan;

import java.util.List;
import java.util.UUID;

public class ScanRecordData {
  private List<UUID> uuids;
  private String name;

  public ScanRecordData(List<UUID> uuids, String name) {
    this.uuids = uuids;
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
