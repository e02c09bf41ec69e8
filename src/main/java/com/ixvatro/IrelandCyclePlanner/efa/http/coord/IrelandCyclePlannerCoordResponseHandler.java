/*
 * Adds bike-share availability text to coordinate lookup results for Dublin and regional bike
 * scheme stations.
 */
package com.ixvatro.IrelandCyclePlanner.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordResponseHandler;

import java.util.ArrayList;

public class IrelandCyclePlannerCoordResponseHandler extends CoordResponseHandler {

    public IrelandCyclePlannerCoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context)
    {
        super(possibleMatches, listener, context);
    }

    @Override
    protected void fillOdvInformationCustom(Odv odv)
    {
        // Matches the type JCDecaux-Dublin ignoring case, or any type that contains
        // regionalbikescheme with exact case. Other results keep their description.
        if (currentOdv.getType().equalsIgnoreCase("JCDecaux-Dublin") || currentOdv.getType().contains("regionalbikescheme"))
        {
            int freeVehicles = 0;

            // Any failure while reading the station details, such as absent details, leaves the
            // count at zero, which then shows as red.
            try
            {
                if (currentOdv.getCoordInfoDetails().station.freeVehicles.containsKey("bike"))
                    freeVehicles = currentOdv.getCoordInfoDetails().station.freeVehicles.get("bike").intValue();
            }
            catch (Exception e)
            {
                ;
            }

            String desc;

            // Zero is red, one or two is orange, and three or more is green. The colour code goes
            // directly before the count with no separator.
            if (freeVehicles == 0)
                desc = "#ff0000"; // red
            else if (freeVehicles <= 2)
                desc = "#ffbc2c";  // orange
            else
                desc = "#00b64e"; // green


            desc += freeVehicles + " " + I18n.get("JCDecaux-Dublin.FreeVehicles");

            desc += "\n";

            int emptySlots = 0;

            try
            {

                if (currentOdv.getCoordInfoDetails().station.emptySlots.containsKey("bike"))
                    emptySlots = currentOdv.getCoordInfoDetails().station.emptySlots.get("bike").intValue();
            }
            catch (Exception e) {
                ;
            }


            if (emptySlots == 0)
                desc += "#ff0000"; // red
            else if (emptySlots <= 2)
                desc += "#ffbc2c";  // orange
            else
                desc += "#00b64e"; // green

            desc += emptySlots + " " + I18n.get("JCDecaux-Dublin.EmptySlots");

            // For example, 5 free bikes and 0 empty slots give two lines: #00b64e followed by 5
            // and the free-vehicles label, then #ff0000 followed by 0 and the empty-slots label.
            currentOdv.setDescription(desc);
        }
    }
}
