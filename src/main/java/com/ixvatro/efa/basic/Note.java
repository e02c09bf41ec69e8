/*
 * Holds a note with header, text, priority, validity windows, links and the lines and stops it
 * concerns, plus static helpers that rank and filter lists of notes by priority. Priority strings
 * are turned into levels 1 to 5 by getPriorityLevel, which hasMinimumPriority, getNotes, hasNotes
 * and getMostImportantNote all build on. The copy constructor, and copy() through it, gives a note
 * with its own lists and with copies of lines, stops, links, location and validities. Equality and
 * hashing rest on the same six text fields.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Note implements Serializable {
	/**
	 * Level 1 is the lowest recognised level, so as a minimum it passes every note whose priority
	 * is one of the five names or blank. It is a public, non-final static, so a change here
	 * affects every reader.
	 */
	public static String MINIMUM_ALERT_PRIORITY = "veryLow";

	/**
	 * Keeps the first note with the strictly highest level, so ties go to the earlier note. For
	 * priorities low, high, high it returns the first high note (level 4). A null or empty list
	 * gives null. Unlike hasMinimumPriority, a blank priority is not mapped to normal here and
	 * ranks at -1.
	 */
	public static Note getMostImportantNote(ArrayList<Note> _notes) {
		Note max = null;
		if (_notes != null) {
			for (Note n : _notes) {
				int max_prio = (max != null) ? getPriorityLevel(max.getPriority()) : -1;
				int n_prio = getPriorityLevel(n.getPriority());
				if (max == null || max_prio < n_prio) max = n;
			}
		}
		return max;
	}

	/**
	 * Always returns a new list, empty for null input, keeping input order. The notes themselves
	 * are not copied.
	 */
	public static ArrayList<Note> getNotes(ArrayList<Note> _notes, String _minimumPriority) {
		ArrayList<Note> retVal = new ArrayList<Note>();
		if (_notes != null) {
			for (Note n : _notes) {
				if (hasMinimumPriority(n, _minimumPriority))
					retVal.add(n);
			}
		}
		return retVal;
	}

	/**
	 * Matches the five names exactly and case-sensitively to 1 through 5. Any other string,
	 * including the empty string, gives -1.
	 */
	public static int getPriorityLevel(String _priority) {
		int priority_level = -1;
		if (_priority.equals("veryLow")) priority_level = 1;
		else if (_priority.equals("low")) priority_level = 2;
		else if (_priority.equals("normal")) priority_level = 3;
		else if (_priority.equals("high")) priority_level = 4;
		else if (_priority.equals("veryHigh")) priority_level = 5;
		return priority_level;
	}

	/**
	 * A null or empty note priority counts as normal (3). Example: minimum high (4) with a blank
	 * note priority gives 3 >= 4, which is false. An unrecognised minimum maps to -1, so then
	 * every note passes.
	 */
	public static boolean hasMinimumPriority(Note _note, String _minimumPriority) {
		int minimum_level = getPriorityLevel(_minimumPriority);
		String note_prio = "normal";
		if (_note.getPriority() != null && _note.getPriority().length() > 0)
			note_prio = _note.getPriority();
		int priority_level = getPriorityLevel(note_prio);
		return priority_level >= minimum_level;
	}

	/**
	 * Stops at the first note that meets the minimum, and returns false for a null or empty list.
	 */
	public static boolean hasNotes(ArrayList<Note> _notes, String _priority) {
		boolean has_notes = false;
		if (_notes != null) {
			for (Note n : _notes) {
				if (hasMinimumPriority(n, _priority)) {
					has_notes = true;
					break;
				}
			}
		}
		return has_notes;
	}

	private String appearance = null;

    /**
     * One validity window. copy() goes through the private two-argument constructor so that the
     * copy keeps both bounds.
     */
    public static class Validity implements Serializable {
        private Validity(long _validFrom, long _validUntil) {
            validFrom = _validFrom;
            validUntil = _validUntil;
        }

        public Validity() {
        }

        public Validity copy() {
            return new Validity(validFrom, validUntil);
        }

        public long validFrom;
        public long validUntil;
    }

	/**
	 * Kept in step with concernedLines by addConcernedLine: one mot entry per line added,
	 * duplicates included.
	 */
	private final ArrayList<Integer> concernedMots = new ArrayList<Integer>();
	private final ArrayList<Line> concernedLines = new ArrayList<Line>();
	private final ArrayList<Odv> concernedStops = new ArrayList<Odv>();
	private String id = "";
	private String header = "";
	private final ArrayList<Link> links = new ArrayList<Link>();
	private Odv location = null;
	private String mapSymbolType = null;
	private String priority = "normal";
	private String provider = null;
	private String referenceLink = "";
	private String subType = "";
	private String subject = "";
	private String text = "";
	private String type = "";
	private ArrayList<Validity> validities = new ArrayList<Validity>();
	/**
	 * -1 marks an unset time, as for creationTime.
	 */
	private long validFrom = -1;
	private long validUntil = -1;
	private long creationTime = -1;
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();

	public Note() {
	}

	/**
	 * Copies lists element by element with each element's copy(), so the new note's lists can
	 * change without touching the input. concernedMots is rebuilt through addConcernedLine rather
	 * than copied. Strings are shared, and generic attributes are put into this note's own map.
	 */
	public Note(Note _input) {
		setAppearance(_input.getAppearance());
		for (Line l : _input.getConcernedLines())
			addConcernedLine(l.copy());
		for (Odv o : _input.getConcernedStops())
			addConcernedStop(o.copy());
		setId(_input.getId());
		setHeader(_input.getHeader());
		for (Link l : _input.getLinks())
			links.add(l.copy());
		setLocation(_input.getLocation() != null ? _input.getLocation().copy() : null);
		setMapSymbolType(_input.getMapSymbolType());
		setPriority(_input.getPriority());
		setProvider(_input.getProvider());
		setReferenceLink(_input.getReferenceLink());
		setSubType(_input.getSubType());
		setSubject(_input.getSubject());
		setText(_input.getText());
		setType(_input.getType());
		for (Validity v : _input.getValidities())
			getValidities().add(v.copy());
		setValidFrom(_input.getValidFrom());
		setValidUntil(_input.getValidUntil());
		setCreationTime(_input.getCreationTime());
		for (Map.Entry<String, String> entry : _input.getGenericAttributes().entrySet())
			getGenericAttributes().put(entry.getKey(), entry.getValue());
	}

	/**
	 * Also records the line's mot type. Lines added through getConcernedLines().add instead would
	 * leave concernedMots out of step.
	 */
	public void addConcernedLine(Line _line) {
		concernedLines.add(_line);
		concernedMots.add(_line.getMotType());
	}

	public void addConcernedStop(Odv _stop) {
		concernedStops.add(_stop);
	}

	public void addValidity(Validity _val) {
		validities.add(_val);
	}

	/**
	 * Compares appearance, priority and provider null-safely, and header, reference link and text
	 * with equals on this note's values. Id, type, lines, stops, validities and times are ignored,
	 * so notes that differ only in those are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof Note) {
			Note n = (Note) obj;
			if (!(getAppearance() == null && n.getAppearance() != null || getAppearance() != null && n.getAppearance() == null || getAppearance() != null && n.getAppearance() != null && !getAppearance().equals(
					n.getAppearance())) &&
					!(getPriority() == null && n.getPriority() != null || getPriority() != null && n.getPriority() == null || getPriority() != null && n.getPriority() != null && !getPriority().equals(
							n.getPriority())) &&
					!(getProvider() == null && n.getProvider() != null || getProvider() != null && n.getProvider() == null || getProvider() != null && n.getProvider() != null && !getProvider().equals(
							n.getProvider())) &&
					getHeader().equals(n.getHeader()) && getReferenceLink().equals(n.getReferenceLink()) &&
					getText().equals(n.getText()))
				equal = true;
		}
		return equal;
	}

	/**
	 * Hashes the same six fields that equals compares, so equal notes hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getAppearance(), getPriority(), getProvider(), getHeader(), getReferenceLink(), getText());
	}

	public String getAppearance() {
		return appearance;
	}

	/**
	 * Returns the live list, not a copy, as do the other list and map getters.
	 */
	public ArrayList<Line> getConcernedLines() {
		return concernedLines;
	}

	public ArrayList<Integer> getConcernedMots() {
		return concernedMots;
	}

	public ArrayList<Odv> getConcernedStops() {
		return concernedStops;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public String getId() {
		return id;
	}

	public String getHeader() {
		return header;
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public Odv getLocation() {
		return location;
	}

	public String getMapSymbolType() {
		return mapSymbolType;
	}

	public String getPriority() {
		return priority;
	}

	public String getProvider() {
		return provider;
	}

	public String getReferenceLink() {
		return referenceLink;
	}

	public String getSubject() {
		return subject;
	}

	public String getSubType() {
		return subType;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public ArrayList<Validity> getValidities() {
		return validities;
	}

	/**
	 * Both name and direction must match the same concerned line exactly.
	 */
	public boolean isLineConcerned(String _lineName, String _direction) {
		boolean concerned = false;
		for (Line l : getConcernedLines()) {
			if (l.getName().equals(_lineName) && l.getDirection().equals(_direction)) {
				concerned = true;
				break;
			}
		}
		return concerned;
	}

	public void setAppearance(String _appearance) {
		appearance = _appearance;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Copies the given elements into the final list, so later changes to the caller's list do not
	 * reach this note.
	 */
	public void setLinks(ArrayList<Link> links) {
		this.links.clear();
		this.links.addAll(links);
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	public void setMapSymbolType(String _mapSymbolType) {
		mapSymbolType = _mapSymbolType;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setReferenceLink(String referenceLink) {
		this.referenceLink = referenceLink;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSubType(String _subType) {
		subType = _subType;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	@Override
	public String toString() {
		return getProvider() + " " + getReferenceLink();
	}

    /**
     * Goes through the copy constructor, so the result has its own lists.
     */
    public Note copy() {
        return new Note(this);
    }
}
