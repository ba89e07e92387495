/*
 * Abstract base that gives subclasses one protected boolean flag.
 */
package com.torbenix.motiondnaapi;

public abstract class MotionDna_ext {
  protected boolean isHarambe_;
}
