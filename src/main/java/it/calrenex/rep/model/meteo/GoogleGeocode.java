/*
 * Holds a single city string, with no XML annotations.
 */
package it.calrenex.rep.model.meteo;

public class GoogleGeocode {

    public String city;
}
