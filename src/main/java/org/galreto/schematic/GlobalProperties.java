/*
 * Creates two shared numeric properties, "i" and "v", once at class load, each with a null first
 * argument and a NaN number.
 */
package org.galreto.schematic;

import org.galreto.jade.NumericProperty;

class GlobalProperties {

  public static NumericProperty steadyStateCurrent;
  public static NumericProperty steadyStateVoltage;

  static {
    steadyStateCurrent = new NumericProperty( null,
					      "i", 
       "The steady state current",
       Double.NaN);
    steadyStateVoltage = new NumericProperty( null,
					      "v", 
       "The steady state voltage",
       Double.NaN);
  }

}
