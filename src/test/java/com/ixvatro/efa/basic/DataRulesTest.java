/*
 * Checks, under Robolectric so the application context and its resources are available, the value
 * rules of the basic data classes. It covers how a line builds and parses its ids and decides
 * equality, how notes rank by priority, and how a leg measures its route and splits its turn
 * instructions. It also covers how a ticket describes, prices and copies itself, and how trip
 * extras, push properties and elevation data copy or round-trip. Each test builds its own objects;
 * only the AppConfig from setUp is shared, and the ticket test changes its currency code.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.*;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.util.TwoReturnValues;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The data rules of Line, Note, PartialTrip, Ticket, TripAddData, PushProperty, ElevationData. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	private AppConfig cfg;

	/**
	 * A new AppConfig is created and handed to AppConfig.init before every test, so each test
	 * starts from its defaults.
	 */
	@Before
	public void setUp() {
		cfg = new AppConfig();
		AppConfig.init(cfg);
	}

	/**
	 * Branch and id appear joined without a separator in the expected ids: branch 10 and id 123
	 * give "10123".
	 */
	private static Line line(String net, String branch, String id, String dir) {
		Line l = new Line();
		l.setNet(net);
		l.setBranch(branch);
		l.setId(id);
		l.setDirection(dir);
		return l;
	}

	@Test
	public void lineIdsPushIdsAndEquality() {
		assertEquals("ddb:10123:::", line("ddb", "10", "123", null).getEfaLineID());
		Line l = new Line();
		l.setFromEfaID("ddb:10123:E:H:j24");
		assertEquals("123", l.getId());
		assertEquals("ddb:10123:E:H:j24", l.getEfaLineID());
		// Parsing again replaces branch and id: 11 and 46A are joined into "1146A".
		l.setFromEfaID("vrr:11:46A:X:R:j25");
		assertEquals("vrr:1146A:X:R:j25", l.getEfaLineID());
		l.setFromEfaID("ddb:12:::"); // line part too short: branch and id stay
		// The net still comes from the new id, while branch 11 and id 46A remain from the previous
		// parse.
		assertEquals("ddb:1146A:::", l.getEfaLineID());

		assertEquals("ddb:10123:H", line("ddb", "10", "123", "H").getPushIdentifier());
		// An empty direction drops its part, and an empty net gives an empty identifier.
		assertEquals("ddb:10123", line("ddb", "10", "123", "").getPushIdentifier());
		assertEquals("", line("", "10", "123", "H").getPushIdentifier());
		Line pushed = line("ddb", "10", "123", "H");
		pushed.setPushProperty(new PushProperty(new ArrayList<String>(), "key1"));
		// A push property's key takes precedence over the identifier built from net, line and
		// direction.
		assertEquals("key1", pushed.getPushIdentifier());

		Line other = line("vrr", "10", "123", "H"); // the net is not compared
		assertEquals(pushed, other);
		assertEquals(pushed.hashCode(), other.hashCode());
		other.setName("S1");
		// The name takes part in equality even though the net does not.
		assertNotEquals(pushed, other);
	}

	private static Note note(String priority) {
		Note n = new Note();
		n.setPriority(priority);
		return n;
	}

	@Test
	public void notePriorities() {
		Note normal = note("normal"), high = note("high"), high2 = note("high"), none = note(null);
		ArrayList<Note> notes = new ArrayList<Note>(Arrays.asList(normal, high, high2));
		assertSame(high, Note.getMostImportantNote(notes)); // ties keep the earliest
		assertNull(Note.getMostImportantNote(null));
		assertTrue(Note.hasMinimumPriority(none, "normal")); // no priority counts as normal
		assertFalse(Note.hasMinimumPriority(none, "high"));
		// An unrecognised priority passes an "unknown" minimum but not a "veryLow" one.
		assertTrue(Note.hasMinimumPriority(note("odd"), "unknown"));
		assertFalse(Note.hasMinimumPriority(note("odd"), "veryLow"));
		notes.add(note("veryLow"));
		// Only normal, high and high2 reach "normal"; the added veryLow note is left out.
		assertEquals(3, Note.getNotes(notes, "normal").size());
		assertFalse(Note.hasNotes(notes, "veryHigh"));
	}

	private static TurnInstruction turn(String location, float distance) {
		TurnInstruction ti = new TurnInstruction();
		ti.setLocationName(location);
		ti.setDistance(distance);
		return ti;
	}

	private static Odv stop(String id, long planned) {
		Odv odv = new Odv(id, 0, 0);
		odv.setID(id);
		odv.setPlannedTime(planned);
		return odv;
	}

	@Test
	public void partialTripLengthsSegmentsCopyAndTimeInvariance() {
		PartialTrip pt = new PartialTrip();
		pt.setCoordString("0,0 300,400 300,1634");
		// The segments measure 500 and 1234 metres, 1734 in all, shown as "1.7".
		assertEquals("1.7", pt.getRouteLength());
		pt.setMot(107);
		// With mot 107 and no turn instructions, the distance falls back to the route's 1734
		// metres.
		assertEquals(1734f, pt.getITDistance(), 0.01f);
		pt.setTurnInstructions(new ArrayList<TurnInstruction>(Arrays.asList(
				turn("Ridge Trail", 1), turn("Ridge", 2), turn("", 4), turn("Lake", 8))));
		// With turn instructions, the distance is their sum: 1 + 2 + 4 + 8 = 15.
		assertEquals(15f, pt.getITDistance(), 0);
		List<TwoReturnValues<Integer, Float>> segments = pt.segmentHikingPath(true);
		assertEquals(3, segments.size());
		// The first two instructions form one segment with distance 1 + 2 = 3, so four
		// instructions give three segments.
		assertEquals(3f, segments.get(0).secondValue, 0);
		assertEquals(Integer.valueOf(3), segments.get(2).firstValue);
		assertEquals(4, pt.segmentHikingPath().size()); // no names: one segment each
		PartialTrip noRoute = new PartialTrip();
		noRoute.setCoordString(null);
		// Without coordinates the length is "n/a".
		assertEquals("n/a", noRoute.getRouteLength());
		noRoute.setMot(107);
		assertEquals(0f, noRoute.getITDistance(), 0); // cycle leg with neither turns nor route

		pt.setOrigin(stop("1", 100));
		pt.setDestination(stop("2", 200));
		pt.setLineName("46A");
		// The copy has its own stops and turn list but shares the line object.
		PartialTrip copy = pt.copy();
		assertNotSame(pt.getOrigin(), copy.getOrigin());
		assertSame(pt.getLine(), copy.getLine());
		copy.getTurnInstructions().clear();
		assertEquals(4, pt.getTurnInstructions().size());
		copy.setTowardsText("Airport");
		assertTrue(pt.timeInvariant(copy)); // towards is compared only when this trip has one
		assertFalse(copy.timeInvariant(pt));
		copy.getDestination().setPlannedTime(260);
		// Moving the copy's planned arrival from 200 to 260 breaks the invariance.
		assertFalse(pt.timeInvariant(copy));
	}

	@Test
	public void ticketDescriptionFareNamesOptionsAndCopy() {
		Ticket t = new Ticket();
		t.setTariffArea("1");
		Odv from = new Odv("Heuston", 0, 0);
		from.setPlaceName("Dublin");
		t.setOrigin(from);
		t.setVia("Athlone");
		t.setDestination(new Odv("Cork", 0, 0));
		t.setOwnerType("Adult");
		// The parts are joined with commas, and origin, via and destination with arrows.
		assertEquals("Zone 1, Dublin, Heuston → Athlone → Cork, Adult", t.getDescription(RuntimeEnvironment.getApplication()));
		Ticket bare = new Ticket();
		bare.setTariffArea("1");
		bare.setVia("");
		bare.setOwnerType("O");
		// An empty via and missing stops leave only the zone and the owner type.
		assertEquals("Zone 1, O", bare.getDescription(RuntimeEnvironment.getApplication()));

		t.setFare(2.5f);
		assertEquals("€2.50", t.getFormattedFare());
		cfg.Ticket_CurrencyCode = "GBP";
		// The symbol follows the config's currency code when the fare is formatted, not when it
		// was set.
		assertEquals("£2.50", t.getFormattedFare());
		assertEquals("Day Pass", Ticket.getTranslatedName("Day Pass")); // no translation: the key
		assertEquals("Day Pass", Ticket.getTranslatedNameChild("Day Pass"));

		t.addTicketOption(new TicketOption("bike", 2));
		t.addTicketOption(new TicketOption("class", 1));
		// Options are kept sorted by order, so class (1) comes before bike (2).
		assertEquals("class", t.getTicketOptions().get(0).type);
		Ticket copy = t.copy();
		assertEquals(t, copy);
		// The copy's options are rebound to the copy, and its origin is a new object.
		assertSame(copy, copy.findTicketOptionByType("bike").ticket);
		assertNotSame(t.getOrigin(), copy.getOrigin());
	}

	@Test
	public void tripAddDataCopyIsIndependent() {
		TripAddData data = new TripAddData();
		TripAddData.TripAddCO2Data co2 = data.new TripAddCO2Data();
		co2.name = "bike";
		data.getCo2Data().add(co2);
		// Missing parking data stays null in the copy.
		assertNull(data.copy().getParkingData());
		data.setParkingData(data.new TripAddParkingData());
		data.getParkingData().walkTimeToCar = 3;
		TripAddData copy = data.copy();
		assertNotSame(co2, copy.getCo2Data().get(0));
		assertEquals("bike", copy.getCo2Data().get(0).name);
		data.getParkingData().walkTimeToCar = 9;
		// Changing the original afterwards leaves the copy's value at 3.
		assertEquals(3, copy.getParkingData().walkTimeToCar);
	}

	@Test
	public void pushPropertyTimeIntervalCoversTheWholeWeek() throws Exception {
		PushProperty property = new PushProperty();
		property.setThreshold(15);
		JSONObject interval = property.getTimeIntervalsAsJSONArray().getJSONObject(0);
		assertEquals("0000", interval.getString("From"));
		assertEquals("2359", interval.getString("To"));
		assertEquals(15, interval.getInt("Threshold"));
		// A property with no intervals yields one spanning 0000 to 2359 on every day; 127 is all
		// seven day bits set.
		assertEquals("127", interval.getString("DaysOfWeek"));
	}

	@Test
	public void elevationAttributesRoundTrip() {
		ElevationData data = new ElevationData();
		data.setPixelWidth(300);
		data.setLength(1234.5);
		data.setTotalUpwardMeters(120);
		data.setMaxInclinePercent(7.5);
		data.setDdYAxisImage("axis.png");
		data.setSmallElevationUrl("small.png");
		ElevationData back = new ElevationData();
		back.fillFromAttributes(data.toAttributes());
		// Attributes written and read back reproduce the same attribute map.
		assertEquals(data.toAttributes(), back.toAttributes());

		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TripDistance", "1");
		attributes.put("TotalDistance", "2");
		attributes.put("TotalUpwardMeters", "");
		back.fillFromAttributes(attributes);
		assertEquals(2, back.getLength(), 0); // TotalDistance wins over TripDistance
		assertEquals(120, back.getTotalUpwardMeters(), 0); // an empty value keeps the current one
	}
}
