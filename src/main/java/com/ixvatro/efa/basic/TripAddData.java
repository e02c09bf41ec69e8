/*
 * Groups optional per-trip extras: one parking-time record plus lists of CO2 emission ranges,
 * energy-consumption profiles and car-cost entries. The lists are final and start empty, so
 * callers fill them through the getters. copy() rebuilds every list entry by entry and duplicates
 * the parking record when one is set.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

public class TripAddData { 
	
	/**
	 * Stays null until setParkingData is called, and copy() only duplicates it when it is present.
	 */
	private TripAddParkingData parkingData = null;
	/**
	 * All three lists are final and returned live by their getters; callers add to the returned
	 * list instead of replacing it.
	 */
	private final ArrayList<TripAddCO2Data> co2Data = new ArrayList<TripAddCO2Data>();
	private final ArrayList<TripAddDataEnergyConsumption> energyConsumption = new ArrayList<TripAddDataEnergyConsumption>();
	private final ArrayList<TripAddDataCarCosts> carCosts = new ArrayList<TripAddDataCarCosts>();
	
	public TripAddData() {
		
	}
	
	/**
	 * Each entry is duplicated through its own copy(), which runs inside the source entry, so the
	 * new entry's enclosing instance is the source TripAddData rather than this one.
	 */
	private TripAddData(TripAddData tad) {
		for (TripAddDataCarCosts entry: tad.getCarCosts()) {
			this.getCarCosts().add(entry.copy());
		}
		for (TripAddCO2Data entry: tad.getCo2Data()) {
			this.getCo2Data().add(entry.copy());
		}
		for (TripAddDataEnergyConsumption entry: tad.getEnergyConsumption()) {
			this.getEnergyConsumption().add(entry.copy());
		}
		if (tad.getParkingData() != null) {
			this.setParkingData(tad.getParkingData().copy());
		}
	}
	
	public ArrayList<TripAddDataCarCosts> getCarCosts() {
		return carCosts;
	}
	public ArrayList<TripAddCO2Data> getCo2Data() {
		return co2Data;
	}
	public ArrayList<TripAddDataEnergyConsumption> getEnergyConsumption() {
		return energyConsumption;
	}
	public TripAddParkingData getParkingData() {
		return parkingData;
	}
	
	public void setParkingData(TripAddParkingData parkingData) {
		this.parkingData = parkingData;
	}
	
	public TripAddData copy() {
		return new TripAddData(this);
	}
	
	
	/**
	 * A non-static inner class, so creating one from outside needs an existing outer object, as in
	 * data.new TripAddParkingData().
	 */
	public class TripAddParkingData {
		/**
		 * All three times stay -1 until assigned.
		 */
		public int walkTimeToCar = -1;		// time to walk to parked car
		public int timeToFindCar = -1;		// time to find car spot
		public int walkTimeToDestination = -1;  // time to walk to destination
		
		private TripAddParkingData(TripAddParkingData input) {
			this.walkTimeToCar = input.walkTimeToCar;
			this.timeToFindCar = input.timeToFindCar;
			this.walkTimeToDestination = input.walkTimeToDestination;
		}
		
		public TripAddParkingData() {
			
		}
		
		/**
		 * Copies the three times field by field into a new record with the same enclosing instance
		 * as this one.
		 */
		public TripAddParkingData copy() {
			return new TripAddParkingData(this);
		}
	}
	
	public class TripAddDataEnergyConsumption {
		public String profileName;
		public double caloriesByWalking;
		public double caloriesByBike;
		
		public TripAddDataEnergyConsumption() {
			
		}

		private TripAddDataEnergyConsumption(TripAddDataEnergyConsumption input) {
			this.profileName = input.profileName;
			this.caloriesByWalking = input.caloriesByWalking;
			this.caloriesByBike = input.caloriesByBike;
		}

		public TripAddDataEnergyConsumption copy() {
			return new TripAddDataEnergyConsumption(this);
		}

	}
	
	public class TripAddDataCarCosts {
		public String name;
		public double deprecationCosts;
		public double totalCosts;
	
		public TripAddDataCarCosts() {
			
		}
		
		private TripAddDataCarCosts(TripAddDataCarCosts input) {
			this.name = input.name;
			this.deprecationCosts = input.deprecationCosts;
			this.totalCosts = input.totalCosts;
		}

		public TripAddDataCarCosts copy() {
			return new TripAddDataCarCosts(this);
		}
	}
	
	public class TripAddCO2Data {
		public String name;
		public double emissionLowerBoundary;
		public double emmissionUpperBoundary;
		
		public TripAddCO2Data() {
			
		}
		
		private TripAddCO2Data(TripAddCO2Data input) {
			this.name = input.name;
			this.emissionLowerBoundary = input.emissionLowerBoundary;
			this.emmissionUpperBoundary = input.emmissionUpperBoundary;
		}
		
		public TripAddCO2Data copy() {
			return new TripAddCO2Data(this);
		}
	}
}
