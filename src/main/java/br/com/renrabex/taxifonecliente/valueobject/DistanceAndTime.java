package br.com.renrabex.taxifonecliente.valueobject;

/**
 * Length and duration of a route.
 */
public class DistanceAndTime {

    public Double distanceInKm;

    public Integer timeInMinutes;

    /**
     * True when the values come from a straight line estimate instead of a routing service.
     */
    public boolean isStraightLine;

    public DistanceAndTime() {
    }

    public DistanceAndTime(Double distanceInKm, Integer timeInMinutes, boolean isStraightLine) {
        this.distanceInKm = distanceInKm;
        this.timeInMinutes = timeInMinutes;
        this.isStraightLine = isStraightLine;
    }
}
