/*
 * Holds one monitored journey: its line, its stops, the delays and disruptions reported for it,
 * and a filter that TripMonitoringJob reads to decide which of those count. The delay and
 * disruption lists are created on first access. A null filter is replaced when it is read, so the
 * getters for these three never return null.
 */
package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TripMonitoringJourney implements Serializable    
{
    private ArrayList<TripMonitoringDelay> delays;
    private ArrayList<TripMonitoringDisruption> disruptions;

    private Line line = null;    
    private ArrayList<Odv> stops = new ArrayList<Odv>();
    
    private TripMonitoringJourneyFilter filter = new TripMonitoringJourneyFilter();

    /**
     * This is an inner, non-static class, so each filter keeps a reference to the journey that
     * created it, and serializing a filter also serializes that journey. A value of -1 marks a
     * field as unset: a threshold of -1 makes TripMonitoringJob skip the journey, and
     * JourneyCheckRequest omits times of -1.
     */
    public class TripMonitoringJourneyFilter implements Serializable
    {
        private int threshold = -1;
        /**
         * Both times hold a time of day as an HHmm number, for example 1815 for 18:15.
         */
        private long fromTime = -1;
        private long toTime = -1;
        private int weekdaysDecimal = -1;
        /**
         * A missing day counts as selected for delays but not for disruptions or monitoring hours.
         */
        private LinkedHashMap<Integer,Boolean> selectedWeekdays = new LinkedHashMap<Integer,Boolean>();
        
        /**
         * Two filters are equal when the threshold, both times and the weekday map all match.
         * weekdaysDecimal is not compared, and a non-filter argument, including null, gives false.
         */
        @Override
        public boolean equals(Object other) {
            
            if (!(other instanceof TripMonitoringJourneyFilter))
                return false;
            
            if (this.threshold != ((TripMonitoringJourneyFilter)other).threshold)
                return false;
            
            if (this.fromTime != ((TripMonitoringJourneyFilter)other).fromTime)
                return false;
            
            if (this.toTime != ((TripMonitoringJourneyFilter)other).toTime)
                return false;
            
            return this.selectedWeekdays.equals(((TripMonitoringJourneyFilter)other).selectedWeekdays);
        }
        
        public LinkedHashMap<Integer,Boolean> getSelectedWeekdays() {
            return selectedWeekdays;
        }
        
        public void setSelectedWeekdays(LinkedHashMap<Integer,Boolean> selectedWeekdays) {
            this.selectedWeekdays = selectedWeekdays;
        }
        
        public long getFromTime() {
            return fromTime;
        }
        
        public void setFromTime(long fromTime) {
            this.fromTime = fromTime;
        }
        
        public long getToTime() {
            return toTime;
        }
        
        public void setToTime(long toTime) {
            this.toTime = toTime;
        }
        
        public int getThreshold() {
            return threshold;
        }
        
        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }
        
        public int getWeekdaysDecimal() {
            return weekdaysDecimal;
        }
        
        public void setWeekdaysDecimal(int weekdaysDecimal) {
            this.weekdaysDecimal = weekdaysDecimal;
        }
    }
    
    /**
     * Recreates a default filter if the field was set to null.
     */
    public TripMonitoringJourneyFilter getFilter() {
        if (filter == null) {
            this.filter = new TripMonitoringJourneyFilter();
        }
        
        return filter;
    }

    public void setFilter(TripMonitoringJourneyFilter filter) {        
        this.filter = filter;
    }
    
    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public ArrayList<Odv> getStops() {
        return stops;
    }

    /**
     * The list is created on first access so callers can add to it directly; after
     * setDelays(null), the next read returns a fresh empty list.
     */
    public ArrayList<TripMonitoringDelay> getDelays() {
        if (delays == null) {
            delays = new ArrayList<TripMonitoringDelay>();
        }
        
        return delays;
    }
    
    public void setDelays(ArrayList<TripMonitoringDelay> delays) {
        this.delays = delays;
    }
    
    public ArrayList<TripMonitoringDisruption> getDisruptions() {
        if (disruptions == null) {
            disruptions = new ArrayList<TripMonitoringDisruption>();
        }
        
        return disruptions;
    }
    
    public void setDisruptions(ArrayList<TripMonitoringDisruption> disruptions) {
        this.disruptions = disruptions;
    }
}
