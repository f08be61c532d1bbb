package com.talrovex.social;

/** Manifest class generated from analyzing Manifest.xml */
public final class Manifest {

  /** Permission class generated from Manifest.xml */
  public final static class permission {

    /** Permission entry */
    public static final java.lang.String C2D_MESSAGE = "com.extremedevelopers.battleofwarplanes.permission.C2D_MESSAGE";

    /** Permission entry */
    public static final java.lang.String RECEIVE_ADM_MESSAGE = "com.extremedevelopers.battleofwarplanes.permission.RECEIVE_ADM_MESSAGE";
  }
}
