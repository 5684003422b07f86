package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

/**
 * Immutable inputs for one scripted roll, plus its expected pin count and expected first ball–pin
 * contact point. Only the x and z of that point are compared.
 */
public class GameplayPerformanceTestConfiguration
{
  private final float power;
  private final float angle;
  private final float spin;
  private final float position;
  private final int expectedScore;
  private final Vector3 expectedContactPosition;

  /**
   * Used when running a gameplay performance test
   * @param position the position where the ball starts across the lane
   * @param angle the angle of the shot
   * @param spin the initial spin of the ball
   */
  GameplayPerformanceTestConfiguration(final float power, final float position, final float angle, final float spin, final int expectedScore, final Vector3 expectedContactPosition)
  {
    this.power = power;
    this.angle = angle;
    this.spin = spin;
    this.position = position;
    this.expectedScore = expectedScore;
    this.expectedContactPosition = expectedContactPosition;
  }

  public float getPower()
  {
    return power;
  }

  public float getAngle()
  {
    return angle;
  }

  public float getSpin()
  {
    return spin;
  }

  public float getPosition()
  {
    return position;
  }

  public int getExpectedScore()
  {
    return expectedScore;
  }

  Vector3 getExpectedContactPosition()
  {
    return expectedContactPosition;
  }
}
