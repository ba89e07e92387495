/*
 * Holds one motion sample: a timestamp, a user ID, an attitude as both a quaternion and Euler
 * angles, a location in local Cartesian and global coordinates, and a string-keyed map of
 * classifiers, each with a predicted label, a confidence and its own statistics map. The
 * constructor gives every component a fresh default object, so a new sample has no null parts.
 * Getters hand out the live internal objects, so a caller that changes them changes the sample.
 * Cloning copies attitude and location deeply but shares the classifiers map, and a cloned
 * Classifier likewise shares its statistics map.
 */
package com.torbenix.motiondnaapi;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Motion data sample.
 *
 * <p>{@link #getTimestamp()} returns the timestamp of the sample.
 *
 * <p>{@link #getAttitude()} gets the Attitude component of the MotionDna data.
 *
 * <p>{@link #getLocation()} gets the Location component of the MotionDna data.
 *
 * <p>{@link #getID()} returns the ID of the user.
 *
 * <p>{@link #getClassifiers()} returns a series of predictions, each with their own prediction and
 * statistics.
 */
public class MotionDna extends MotionDna_ext implements Serializable {

  protected Attitude attitude_;
  protected Location location_;
  protected String ID_;
  /**
   * The constructor leaves this at Java's default of 0.0.
   */
  protected double timestamp_;
  protected HashMap<String, Classifier> classifiers_;

  public MotionDna() {
    attitude_ = new Attitude();
    location_ = new Location();
    // Starting with an empty string rather than null means getID on a fresh sample returns a
    // usable value.
    ID_ = new String();
    classifiers_ = new HashMap<String, Classifier>();
  }

  @Override
  public MotionDna clone() {
    MotionDna m = new MotionDna();
    m.attitude_ = attitude_.clone();
    m.location_ = location_.clone();
    m.ID_ = ID_;
    m.timestamp_ = timestamp_;
    // The map is assigned, not copied, so adding or removing classifiers on either sample shows on
    // both, while the attitude and location set above are independent copies.
    m.classifiers_ = classifiers_;
    return m;
  }

  public Attitude getAttitude() {
    return attitude_;
  }

  /**
   * Returns the live map, so changes made through it reach this sample and every clone that shares
   * the map.
   */
  public HashMap<String, Classifier> getClassifiers() {
    return classifiers_;
  }

  public String getID() {
    return ID_;
  }

  public Location getLocation() {
    return location_;
  }

  public double getTimestamp() {
    return timestamp_;
  }

  public enum ErrorCode implements Serializable {
    NONE, ERROR_SENSOR_TIMING, ERROR_AUTHENTICATION_FAILED, ERROR_SENSOR_MISSING,
    ERROR_SDK_EXPIRED, ERROR_WRONG_FLOOR_INPUT, ERROR_PERMISSIONS
  }

  public enum NetworkCode implements Serializable {RAW_NETWORK_DATA, ROOM_CAPACITY_STATUS, EXCEEDED_ROOM_CONNECTION_CAPACITY, EXCEEDED_SERVER_ROOM_CAPACITY}

  public enum PowerConsumptionMode implements Serializable {SUPER_LOW_CONSUMPTION, LOW_CONSUMPTION, MEDIUM_CONSUMPTION, PERFORMANCE}

  public enum MotionType implements Serializable {STATIONARY, FIDGETING, FORWARD}

  public enum ExternalPositioningState implements Serializable {OFF, HIGH_ACCURACY, LOW_ACCURACY, EXTERNAL_UNDEFINED}

  public enum GlobalLocationAccuracy implements Serializable {LOW, HIGH}

  public static class Attitude implements Serializable {
    public Quaternion quaternion;
    public Euler euler;

    public Attitude() {
      this.quaternion = new Quaternion();
      this.euler = new Euler();
    }

    @Override
    public Attitude clone() {
      Attitude a = new Attitude();
      a.euler = euler.clone();
      a.quaternion = quaternion.clone();
      return a;
    }

    /**
     * Resets both representations in place, keeping the same Euler and Quaternion objects, so
     * references held elsewhere see the zeroed values.
     */
    public void clear() {
      euler.clear();
      quaternion.clear();
    }

  }

  public static class Euler implements Serializable {
    public double roll;
    public double pitch;
    public double yaw;

    @Override
    public Euler clone() {
      Euler e = new Euler();
      e.roll = roll;
      e.pitch = pitch;
      e.yaw = yaw;
      return e;
    }

    public void clear() {
      roll = 0.0;
      pitch = 0.0;
      yaw = 0.0;
    }

  }

  public static class Quaternion implements Serializable {
    public double w;
    public double x;
    public double y;
    public double z;

    @Override
    public Quaternion clone() {
      Quaternion q = new Quaternion();
      q.w = w;
      q.x = x;
      q.y = y;
      q.z = z;
      return q;
    }

    public void clear() {
      w = 0.0;
      x = 0.0;
      y = 0.0;
      z = 0.0;
    }

  }

  public static class Location implements Serializable {
    public CartesianLocation cartesian;
    public GlobalLocation global;

    public Location() {
      this.cartesian = new CartesianLocation();
      this.global = new GlobalLocation();
    }

    public Location clone() {
      Location l = new Location();
      l.cartesian = cartesian.clone();
      l.global = global.clone();
      return l;
    }

  }

  public static class CartesianLocation implements Serializable {
    public double x;
    public double y;
    public double z;
    public double heading;


    public CartesianLocation() {
      x = 0.0;
      y = 0.0;
      z = 0.0;
      heading = 0.0;
    }

    public CartesianLocation clone() {
      CartesianLocation cl = new CartesianLocation();
      cl.x = x;
      cl.y = y;
      cl.z = z;
      cl.heading = heading;
      return cl;
    }

    /**
     * Zeroes the position only; heading keeps its value, unlike GlobalLocation.clear, which also
     * resets heading and accuracy.
     */
    public void clear() {
      x = 0.0;
      y = 0.0;
      z = 0.0;
    }

  }

  public static class GlobalLocation implements Serializable {
    public double latitude;
    public double longitude;
    public double altitude;
    public double heading;
    public GlobalLocationAccuracy accuracy;

    public GlobalLocation() {
      latitude = 0.0;
      longitude = 0.0;
      altitude = 0.0;
      heading = 0.0;
      // The constructor and clear both set accuracy to LOW, so a cleared location matches a new
      // one.
      accuracy = GlobalLocationAccuracy.LOW;
    }

    public GlobalLocation clone() {
      GlobalLocation g = new GlobalLocation();
      g.latitude = latitude;
      g.longitude = longitude;
      g.altitude = altitude;
      g.heading = heading;
      g.accuracy = accuracy;
      return g;
    }

    public void clear() {
      latitude = 0.0;
      longitude = 0.0;
      altitude = 0.0;
      heading = 0.0;
      accuracy = GlobalLocationAccuracy.LOW;
    }

  }

  public static class Classifier implements Serializable {
    public Prediction prediction;
    public HashMap<String, PredictionStats> statistics;

    public Classifier() {
      this.prediction = new Prediction();
      this.statistics = new HashMap<String, PredictionStats>();
    }

    /**
     * Confidence is stored as the boxed Double passed in, so a null argument leaves it null rather
     * than the NaN default.
     */
    public Classifier(String label, Double confidence) {
      this.prediction = new Prediction();
      this.prediction.label = label;
      this.prediction.confidence = confidence;
      this.statistics = new HashMap<String, PredictionStats>();
    }

    public Classifier clone() {
      Classifier c = new Classifier();
      c.prediction.label = prediction.label;
      c.prediction.confidence = prediction.confidence;
      // Label and confidence are copied into a new Prediction, but the statistics map is shared,
      // so entries put into the clone also appear in the original.
      c.statistics = statistics;
      return c;
    }

    public String toString() {
      // The statistics map is printed by HashMap's toString, which calls PredictionStats.toString
      // per value; label A with one entry A of duration 12.5 and distance 8 gives "Prediction: A
      // Stats: {A=duration: 12.50 distance: 8.00}".
      return String.format("Prediction: %s Stats: %s", prediction.label, statistics);
    }

  }

  public static class Prediction implements Serializable {
    public String label;
    public Double confidence;

    /**
     * Package-private, so code outside this package gets a Prediction only through Classifier; the
     * label "None" and a NaN confidence mark a prediction that was never set.
     */
    Prediction() {
      label = new String("None");
      confidence = Double.NaN;
    }

  }

  public static class PredictionStats implements Serializable {
    public Double duration;
    public Double distance;
    public Double percentage;

    /**
     * NaN in all three fields marks statistics that were never filled in.
     */
    PredictionStats() {
      duration = Double.NaN;
      distance = Double.NaN;
      percentage = Double.NaN;
    }

    /**
     * The primitive arguments are autoboxed into the Double fields, so this constructor never
     * leaves a field null.
     */
    PredictionStats(double duration, double distance, double percentage) {
      this.duration = duration;
      this.distance = distance;
      this.percentage = percentage;
    }

    public String toString() {
      // Percentage is left out of the text; 3.456 prints as 3.46, and an unset NaN prints as NaN.
      return String.format("duration: %.2f distance: %.2f", duration, distance);
    }

  }


}
