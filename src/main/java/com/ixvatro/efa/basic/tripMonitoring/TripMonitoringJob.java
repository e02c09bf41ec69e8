/*
 * Tracks a set of monitored journeys and decides, from each journey's filter and the current
 * clock, which reported delays and disruptions count and whether any journey is currently outside
 * its monitoring window. Every check walks the journeys in list order and reads each journey's
 * filter. A threshold of -1 removes a journey from both the delay and the disruption checks. The
 * selectedWeekdays map is keyed by Calendar.DAY_OF_WEEK values. Disruptions are matched by their
 * add-info id against Note objects the caller supplies, while delays are judged by the filter
 * alone.
 */
package com.ixvatro.efa.basic.tripMonitoring;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PushProperty;
import com.ixvatro.efa.profile.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TripMonitoringJob extends Connection implements Serializable, Cloneable
{
    private PushProperty pushProperty;
    private String id = null;    
    /**
     * Starts empty. The second constructor stores the caller's list itself rather than a copy, and
     * getJourneys hands out that same list.
     */
    private ArrayList<TripMonitoringJourney> journeys = new ArrayList<TripMonitoringJourney>();
    
    /**
     * Starts true, so a new job stays push-active until setPushActive(false) is called.
     */
    private boolean isPushActive = true;
    
    public TripMonitoringJob() {
        super();
    }

    public TripMonitoringJob(String id, ArrayList<TripMonitoringJourney> journeys) {
		super();
		this.id = id;
		this.journeys = journeys;
	}
	
	public ArrayList<TripMonitoringJourney> getJourneys() {
		return journeys;
	}

    /**
     * Concatenates each journey's stops into a new list in journey order. A stop shared by several
     * journeys appears once per journey, and changing the returned list leaves the journeys
     * untouched.
     */
    public ArrayList<Odv> getStops() {
        ArrayList<Odv> stops = new ArrayList<Odv>();
        
        for (TripMonitoringJourney journey : journeys) {
            stops.addAll(journey.getStops());
        }
            
        return stops;
    }
    
    public PushProperty getPushProperty() {
        return pushProperty;
    }

    public void setPushProperty(PushProperty newPushProperty) {
        this.pushProperty = newPushProperty;
    }

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    /**
     * Returns each disruption whose note is present in notes and overlaps the journey's daily
     * window on one of the next seven selected weekdays, while the note is still valid now. A null
     * map gives an empty list, and a disruption whose id has no note is skipped.
     */
    public ArrayList<TripMonitoringDisruption> getValidDisruptions(HashMap<String, Note> notes) {
        ArrayList<TripMonitoringDisruption> validDisruptions = new ArrayList<TripMonitoringDisruption>();
 
		int minDayInWeek = Calendar.SUNDAY;
		int maxDayInWeek = Calendar.SATURDAY;
		
        if (notes != null) {
            for (TripMonitoringJourney journey : getJourneys()) {
                if (journey.getFilter().getThreshold() != -1) {
                    for (TripMonitoringDisruption disruption : journey.getDisruptions()) {
                        if (notes.containsKey(disruption.getAddInfoId())) {
                            Note note = notes.get(disruption.getAddInfoId());
                            // fromTime and toTime are HHmm numbers: the window is these times of day
                            // on today's date, in the default time zone.
                            Date from = new Date(new Date(DateTimeHelper.now()).getYear(), 0, 1, (int) journey.getFilter().getFromTime() / 100, (int) journey.getFilter().getFromTime() % 100);
                            from.setDate(new Date(DateTimeHelper.now()).getDate());
                            from.setMonth(new Date(DateTimeHelper.now()).getMonth());
                            from.setYear(new Date(DateTimeHelper.now()).getYear());
                            
                            // The window end is built the same way; a toTime of 1815, for example,
                            // gives hour 18 and minute 15.
                            Date to = new Date(new Date(DateTimeHelper.now()).getYear(), 0, 1, (int) journey.getFilter().getToTime() / 100, (int) journey.getFilter().getToTime() % 100);
                            to.setDate(new Date(DateTimeHelper.now()).getDate());
                            to.setMonth(new Date(DateTimeHelper.now()).getMonth());
                            to.setYear(new Date(DateTimeHelper.now()).getYear());


                            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

							// Checks today and the next six days, shifting the window one day per
							// pass. The break adds a disruption at most once per journey. A day
							// missing from selectedWeekdays counts as not selected.
							for (int i = 0; i < 7; i++) {
								// The note must start no later than the window's end, end no
								// earlier than its start, and not yet have expired. For a 0700 to
								// 0900 window, a note valid from 08:30 to 10:00 today matches on
								// the first pass if today is selected.
								if (Boolean.TRUE.equals(journey.getFilter().getSelectedWeekdays().get(currentDay)) && note.getValidFrom() <= to.getTime() && note.getValidUntil() >= from.getTime() && note.getValidUntil() >= DateTimeHelper.now()) {
									validDisruptions.add(disruption);
									break;
								}
								
								// Shifting with Calendar rather than adding a fixed number of
								// milliseconds keeps the same wall-clock time across
								// daylight-saving changes.
								Calendar fc = Calendar.getInstance();
								fc.setTime(from);
								fc.add(Calendar.DAY_OF_MONTH, 1);
								from = fc.getTime();

								Calendar tc = Calendar.getInstance();
								tc.setTime(to);
								tc.add(Calendar.DAY_OF_MONTH, 1);
								to = tc.getTime();
								
								// Calendar numbers days 1 (Sunday) to 7 (Saturday), so Saturday
								// wraps back to Sunday to keep the counter in step with the
								// shifted window.
								if (currentDay == maxDayInWeek) {
									currentDay = minDayInWeek;
								} else {
									currentDay++;
								}
							}
                        }
                    }
                }
            }
        }

        return validDisruptions;
    }

    /**
     * The check short-circuits, so delays are computed only when no disruption qualifies.
     */
    public boolean hasValidDisruptionsOrDelays(HashMap<String, Note> notes) {
        return !getValidDisruptions(notes).isEmpty() || !getValidDelays().isEmpty();
    }
    
    /**
     * Only today is considered, and unlike the disruption check a weekday absent from
     * selectedWeekdays counts as selected here. No notes are needed.
     */
    public ArrayList<TripMonitoringDelay> getValidDelays() {
        ArrayList<TripMonitoringDelay> validDelays = new ArrayList<TripMonitoringDelay>();
        for (Iterator<TripMonitoringJourney> journeysIt = journeys.iterator(); journeysIt.hasNext();) {
            TripMonitoringJourney journey = journeysIt.next();
            if((!journey.getFilter().getSelectedWeekdays().containsKey(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) ||
                    journey.getFilter().getSelectedWeekdays().get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) && journey.getFilter().getThreshold() != -1) {
                for (Iterator<TripMonitoringDelay> delaysIt = journey.getDelays().iterator(); delaysIt.hasNext();) {
                    TripMonitoringDelay delay = delaysIt.next();
                    // A delay qualifies when it reaches the threshold, for example 5 against a
                    // threshold of 3. A value of -9999 or a real-time status of 1 also qualifies,
                    // whatever the threshold.
                    if (delay.getDelay() >= journey.getFilter().getThreshold() || delay.getDelay() == -9999 || delay.getRealTimeStatus() == 1) {                        
                        validDelays.add(delay);
                    }
                }
            }
        }
        
        return validDelays;
    }
    
    /**
     * Returns true as soon as one journey is outside its window for today, so false means every
     * journey checked was inside; with no journeys the result stays true. When a journey throws,
     * the trace is printed and the result from the previous journey is kept.
     */
    public boolean isOutsideMonitoringHours() {
        boolean isOutsideMonitoringHours = true;
        Calendar currentTime = Calendar.getInstance();
        
        for (TripMonitoringJourney journey : journeys) {
            try {
                Date fromDate, toDate;

                // Pads the HHmm number to four digits before parsing, so 730 becomes "0730", which
                // parses as 07:30.
                String timeString = String.valueOf(journey.getFilter().getFromTime());

                while (timeString.length() < 4) {
                    timeString = "0" + timeString;
                }

                fromDate = new SimpleDateFormat("HHmm").parse(timeString);

                timeString = String.valueOf(journey.getFilter().getToTime());

                while (timeString.length() < 4) {
                    timeString = "0" + timeString;
                }

                toDate = new SimpleDateFormat("HHmm").parse(timeString);

                Calendar fromCalendar = Calendar.getInstance();
                fromCalendar.setTime(fromDate);
                // Parsing yields a time on the epoch day; these sets move that time of day onto
                // today's date.
                fromCalendar.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH));
                fromCalendar.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                fromCalendar.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));

                Calendar toCalendar = Calendar.getInstance();
                toCalendar.setTime(toDate);
                toCalendar.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH));
                toCalendar.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                toCalendar.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));

                // Here a day must be present and true in selectedWeekdays, and both window ends
                // are inclusive.
                if (journey.getFilter().getSelectedWeekdays().containsKey(currentTime.get(Calendar.DAY_OF_WEEK)) &&
                        journey.getFilter().getSelectedWeekdays().get(currentTime.get(Calendar.DAY_OF_WEEK)) &&
                        !fromCalendar.after(currentTime) && !toCalendar.before(currentTime)) {
                    isOutsideMonitoringHours = false;
                }
                else
                    isOutsideMonitoringHours = true;
                

                if (isOutsideMonitoringHours)
                    break;
            } catch (Exception e) {
                e.printStackTrace();   
            }
        }

        return isOutsideMonitoringHours;
    }
    
    /**
     * Deep-copies the job by serializing it to a byte array and reading it back, so journeys,
     * filters and their lists become new objects. If either caught exception occurs, the trace is
     * printed and null is returned.
     */
    @Override
    public TripMonitoringJob clone() {
        TripMonitoringJob job = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            job = (TripMonitoringJob)in.readObject();
        } 
        catch(IOException e) {
            e.printStackTrace();
        } 
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return job;
    }
	
    public boolean isPushActive() {
        return isPushActive;
    }
    
    public void setPushActive(boolean pushActive) {
        isPushActive = pushActive;
    }
}
