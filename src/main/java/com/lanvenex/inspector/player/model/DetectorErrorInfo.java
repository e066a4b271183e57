/*
 * Plain mutable holder for one player error's codes, position and details.
 */
package com.lanvenex.inspector.player.model;

public class DetectorErrorInfo {
  public String detailInfo;
  public Object infoModel;
  public int model;
  public int what;
  public int extra;
  public int position;
}
