/*
 * Holds the attributes of a transit line together with its stop sequences and routes, and converts
 * between the line and colon-separated EFA line identifiers. setFromEfaID splits an identifier
 * into net, branch, id, extension, direction and project, and getEfaLineID joins those fields back
 * through a placeholder template. Equality comes in three strengths that compare different field
 * sets, and hashCode matches the strictest one. copy duplicates the stop sequences but keeps the
 * same PushProperty instance.
 */
package com.ixvatro.efa.basic;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

public class Line implements Serializable {

	private String branch;
	private String description;
	private String direction;
	private String id;
	private String lineVersion;
	/**
	 * Holds UNDEFINED_MOT until a transport mode is set.
	 */
	private int motType = UNDEFINED_MOT;
	private String name;
	private String number;
	private String net;
	private String project;
	private String destination;
	private String extension;
	/**
	 * Never reassigned. The setters replace its contents rather than the list itself, and
	 * getMainLineStopSequence treats the first entry as the main sequence.
	 */
	private ArrayList<LineStopSequence> lineStopSequences = new ArrayList<>();
	private PushProperty pushProperty;
	/**
	 * Tag and validity default to empty strings, and validFrom and validTo default to -1 until
	 * set.
	 */
	private String tag = "";
	private String validity = "";
	private long validFrom = -1;
	private long validTo = -1;

	/**
	 * Integer.MAX_VALUE marks an unknown transport mode.
	 */
	public static final int UNDEFINED_MOT = Integer.MAX_VALUE;

	// Field positions in a five-part EFA line ID (net:branchline:lineExt:dir:proj)
	public static final int LINEID_SUBNET_INDEX = 0;
	public static final int LINEID_LINEID_INDEX = 1;
	public static final int LINEID_LINE_EXT_INDEX = 2;
	public static final int LINEID_DIRECTION_INDEX = 3;
	public static final int LINEID_PROJECT_INDEX = 4;

	public Line() {

	}

	/**
	 * Copy constructor used by copy(). Strings and numbers are copied across, the stop sequences
	 * are duplicated entry by entry through LineStopSequence.copy, and the same PushProperty
	 * object is shared by both lines.
	 */
	private Line(Line other) {
		setBranch(other.getBranch());
		setDescription(other.getDescription());
		setDirection(other.getDirection());
		setExtension(other.getExtension());
		setId(other.getId());
		setLineVersion(other.getLineVersion());
		setMotType(other.getMotType());
		setName(other.getName());
		setNumber(other.getNumber());
		setNet(other.getNet());
		setProject(other.getProject());
		setDestination(other.getDestination());
		setLineStopSequence(other.getLineStopSequencesCopy());
		setTag(other.getTag());
		setValidity(other.getValidity());
		setValidFrom(other.getValidFrom());
		setValidTo(other.getValidTo());
		setPushProperty(other.getPushProperty());
	}

	@Override
	public boolean equals(Object o) {
		// Other Line instances go to the field comparison. Anything else falls back to identity,
		// which is false for a non-Line object.
		if (o instanceof Line) {
			return equals((Line) o);
		}
		return super.equals(o);
	}

	/**
	 * For each field, the first clause lets a null side pass, but the next two reject exactly one
	 * null, so id, branch, name, number and direction must each be equal or null on both sides.
	 * Example: id "1" against null fails, while null against null passes. net, project, motType
	 * and the remaining fields are ignored.
	 */
	public boolean equals(Line other) {
		return other != null
				&& ((id == null || other.id == null) || (id.equals(other.id))) && (!(id == null && other.id != null)) && (!(id != null && other.id == null))
				&& ((branch == null || other.branch == null) || branch.equals(other.branch)) && (!(branch == null && other.branch != null))
				&& (!(branch != null && other.branch == null))
				&& ((name == null || other.name == null) || name.equals(other.name)) && (!(name == null && other.name != null)) && (!(name != null && other.name == null))
				&& ((number == null || other.number == null) || number.equals(other.number)) && (!(number == null && other.number != null))
				&& (!(number != null && other.number == null))
				&& ((direction == null || other.direction == null) || direction.equals(other.direction)) && (!(direction == null && other.direction != null) && (!(direction != null && other.direction == null)));
	}

	/**
	 * Applies the same null rule to id, branch, net, project and direction. Name and number are
	 * not compared, so lines that differ only in those count as equal.
	 */
	public boolean equalsWithoutName(Line other) {
		return other != null
				&& ((id == null || other.id == null) || (id.equals(other.id))) && (!(id == null && other.id != null)) && (!(id != null && other.id == null))
				&& ((branch == null || other.branch == null) || branch.equals(other.branch)) && (!(branch == null && other.branch != null))
				&& (!(branch != null && other.branch == null))
				&& ((net == null || other.net == null) || net.equals(other.net)) && (!(net == null && other.net != null)) && (!(net != null && other.net == null))
				&& ((project == null || other.project == null) || project.equals(other.project)) && (!(project == null && other.project != null) && (!(project != null && other.project == null)))
				&& ((direction == null || other.direction == null) || direction.equals(other.direction)) && (!(direction == null && other.direction != null) && (!(direction != null && other.direction == null)));
	}

	/**
	 * Like equalsWithoutName, but also ignores project, so only id, branch, net and direction are
	 * compared.
	 */
	public boolean equalsWithoutNameAndProject(Line other) {
		return other != null
				&& ((id == null || other.id == null) || (id.equals(other.id))) && (!(id == null && other.id != null)) && (!(id != null && other.id == null))
				&& ((branch == null || other.branch == null) || branch.equals(other.branch)) && (!(branch == null && other.branch != null))
				&& (!(branch != null && other.branch == null))
				&& ((net == null || other.net == null) || net.equals(other.net)) && (!(net == null && other.net != null)) && (!(net != null && other.net == null))
				&& ((direction == null || other.direction == null) || direction.equals(other.direction)) && (!(direction == null && other.direction != null) && (!(direction != null && other.direction == null)));
	}

	/**
	 * Built from the same five fields as equals(Line), so lines it treats as equal hash alike. The
	 * two weaker comparisons use other fields and are not matched by this hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((branch == null) ? 0 : branch.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((number == null) ? 0 : number.hashCode());
		result = prime * result + ((direction == null) ? 0 : direction.hashCode());
		return result;
	}
	
	/**
	 * Replaces the push property with a new, empty one.
	 * Its values have to be set separately.
	 */
	public void initPushProperty() {
		// Drops the reference to any existing property, including one shared with a copy made by
		// copy().
		pushProperty = new PushProperty();
	}
	
	

	/**
	 * Covers every route point of every stop sequence. The Rect gets maxY as top and minY as
	 * bottom, and coordinates are truncated to int. With no points, left and bottom become
	 * Integer.MAX_VALUE and top and right Integer.MIN_VALUE.
	 */
	public Rect getBoundingBox() {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (LineStopSequence lineStopSequence : lineStopSequences) {
			for (Route route : lineStopSequence.getRoutes()) {
				for (RoutePoint rp : route.getPoints()) {
					minX = Math.min(minX, rp.x);
					maxX = Math.max(maxX, rp.x);
					minY = Math.min(minY, rp.y);
					maxY = Math.max(maxY, rp.y);
				}
			}
		}
		return new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
	}

	public String getBranch() {
		return branch;
	}

	public String getDescription() {
		return description;
	}

	public String getDestination() {
		return destination;
	}

	public String getDirection() {
		return direction;
	}

	/**
	 * Creates an EFA line identifier.
	 * 
	 * <b>Format</b>: Net:BranchLineID:LineExt:Direction:Project<br>
	 * Missing parts are left empty.
	 * 
	 * @return EFA line identifier.
	 */
	public String getEfaLineID() {
		// Each non-null field fills its placeholder, and any placeholders left are then blanked.
		// Example: net "ab", branch "12", id "345" and everything else null give "ab:12345:::".
		// "<line>" does not match inside "<lineExt>", so replacing it first leaves the extension
		// placeholder intact.
		String efaLineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";
		if (getNet() != null) {
			// replaceAll treats the value as a regex replacement string, so a '$' or '\' inside a
			// field is interpreted rather than copied.
			efaLineID = efaLineID.replaceAll("<net>", getNet());
		}
		if (getBranch() != null) {
			efaLineID = efaLineID.replaceAll("<branch>", getBranch());
		}
		if (getId() != null) {
			efaLineID = efaLineID.replaceAll("<line>", getId());
		}
		if (getExtension() != null) {
			efaLineID = efaLineID.replaceAll("<lineExt>", getExtension());
		}
		if (getDirection() != null) {
			efaLineID = efaLineID.replaceAll("<dir>", getDirection());
		}
		if (getProject() != null) {
			efaLineID = efaLineID.replaceAll("<proj>", getProject());
		}
		return efaLineID.replaceAll("<net>", "").replaceAll("<branch>", "").replaceAll("<line>", "").replaceAll("<lineExt>", "").replaceAll("<dir>", "").replaceAll("<proj>", "");
	}

	/**
	 * Creates a new EFA line identifier with customizable order.
	 * @param template Determined order, use &lt;net&gt; &lt;branch&gt; &lt;line&gt; &lt;lineExt&gt; &lt;dir&gt; &lt;proj&gt;
	 * @return EFA line identifier according to the requested order
	 */
	public String getEfaLineID(String template) {
		// Fills the caller's template the same way as the no-argument version. Text other than the
		// six known placeholders stays as written, and a null template throws
		// NullPointerException.
		String efaLineID = template;
		if (getNet() != null) {
			efaLineID = efaLineID.replaceAll("<net>", getNet());
		}
		if (getBranch() != null) {
			efaLineID = efaLineID.replaceAll("<branch>", getBranch());
		}
		if (getId() != null) {
			efaLineID = efaLineID.replaceAll("<line>", getId());
		}
		if (getExtension() != null) {
			efaLineID = efaLineID.replaceAll("<lineExt>", getExtension());
		}
		if (getDirection() != null) {
			efaLineID = efaLineID.replaceAll("<dir>", getDirection());
		}
		if (getProject() != null) {
			efaLineID = efaLineID.replaceAll("<proj>", getProject());
		}
		return efaLineID.replaceAll("<net>", "").replaceAll("<branch>", "").replaceAll("<line>", "").replaceAll("<lineExt>", "").replaceAll("<dir>", "").replaceAll("<proj>", "");
	}

	/**
	 * Extension of the line
	 * 
	 * @return The line extension.
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * Get the push identifier of this line.
	 * If a pushProperty with a key is given, return key.
	 * Otherwise net:branchid:direction, or an empty string.
	 * @return The push identifier.
	 */
	public String getPushIdentifier() {
		// A non-empty push key overrides the derived identifier.
		if (pushProperty != null && pushProperty.getKey() != null && !pushProperty.getKey().isEmpty()) {
			return pushProperty.getKey();
		}
		if (getNet() != null && getBranch() != null && getId() != null) {
			if (!getNet().isEmpty() && !getBranch().isEmpty() && !getId().isEmpty()) {
				if (getDirection() == null || getDirection().isEmpty()) {
					// Example: net "ab", branch "12" and id "345" give "ab:12345", or "ab:12345:H"
					// with direction "H". If any of net, branch or id is null or empty, the result
					// is "".
					return getNet() + ":" + getBranch() + getId();
				}else {
					return getNet() + ":" + getBranch() + getId() + ":" + getDirection();
				}
			}
		}
		return "";
	}
	public String getId() {
		return id;
	}

	public ArrayList<LineStopSequence> getLineStopSequences() {
		// Returns the live list, so changes made by the caller alter this line.
		return lineStopSequences;
	}

	/**
	 * First sequence, or null when none are set.
	 */
	public LineStopSequence getMainLineStopSequence() {
		if (lineStopSequences.size() == 0) {
			return null;
		}
		return lineStopSequences.get(0);
	}

	/**
	 * Duplicates each entry through its copy method so that a copied line does not share sequences
	 * with this one.
	 */
	private ArrayList<LineStopSequence> getLineStopSequencesCopy() {
		ArrayList<LineStopSequence> returnList = new ArrayList<>();
		for (LineStopSequence entry : lineStopSequences) {
			returnList.add(entry.copy());
		}
		return returnList;
	}
	
	public PushProperty getPushProperty() {
		return pushProperty;
	}
	
	
	public String getLineVersion() {
		return lineVersion;
	}

	public int getMotType() {
		return motType;
	}

	public String getName() {
		return name;
	}

	public String getNet() {
		return net;
	}

	public String getNumber() {
		return number;
	}

	public String getProject() {
		return project;
	}
	public String getTag() {
		return tag;
	}

	public String getValidity() {
		return validity;
	}

	public long getValidFrom() {
		return validFrom;
	}
	public long getValidTo() {
		return validTo;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Accepts five or six colon-separated fields; any other count leaves the line unchanged. Split
	 * with limit -1 keeps trailing empty fields, so "ab:12345:::" still yields five parts. A null
	 * efaID throws NullPointerException.
	 */
	public void setFromEfaID(String efaID) {
		String[] cols = efaID.split(":", -1);

		if (cols.length == 5) {
			// Branch is the first two characters of the line part
			String fullID = cols[LINEID_LINEID_INDEX];
			// Example: "12345" sets branch "12" and id "345". A line part of two characters or
			// fewer leaves branch and id untouched, while the other fields are still set.
			if (fullID.length() > 2) {
				setBranch(fullID.substring(0, 2));
				setId(fullID.substring(2, fullID.length()));
			}
			setDirection(cols[LINEID_DIRECTION_INDEX]);
			setExtension(cols[LINEID_LINE_EXT_INDEX]);
			setNet(cols[LINEID_SUBNET_INDEX]);
			setProject(cols[LINEID_PROJECT_INDEX]);
		} else if (cols.length == 6) {
			// Branch and line id in separate fields
			setBranch(cols[LINEID_SUBNET_INDEX + 1]);
			// Indices after the net are shifted by one, so the layout is
			// net:branch:line:lineExt:dir:proj. For example, "ab:12:345:x:H:p" gives id "345",
			// extension "x" and direction "H".
			setId(cols[LINEID_LINEID_INDEX + 1]);
			setDirection(cols[LINEID_DIRECTION_INDEX + 1]);
			setExtension(cols[LINEID_LINE_EXT_INDEX + 1]);
			setNet(cols[LINEID_SUBNET_INDEX]);
			setProject(cols[LINEID_PROJECT_INDEX + 1]);
		}
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setPushProperty(PushProperty pushProperty) {
		this.pushProperty = pushProperty;
	}

	/**
	 * Replaces all sequences with this single one.
	 */
	public void setLineStopSequence(LineStopSequence lineStopSequence) {
		lineStopSequences.clear();
		this.lineStopSequences.add(lineStopSequence);
	}

	/**
	 * Copies the elements into the existing internal list, so later changes to the argument list
	 * do not affect this line; the elements themselves are shared.
	 */
	public void setLineStopSequence(ArrayList<LineStopSequence> lineStopSequences) {
		this.lineStopSequences.clear();
		this.lineStopSequences.addAll(lineStopSequences);
	}

	public void setLineVersion(String lineVersion) {
		this.lineVersion = lineVersion;
	}

	public void setMotType(int motType) {
		this.motType = motType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}
	
	public void setValidTo(long validTo) {
		this.validTo = validTo;
	}
	
	@Override
	public String toString() {
		// Null fields are printed as "null".
		return name + " " + number + " --> " + direction + " (" + id + ")";
	}

	/**
	 * The returned line has its own stop sequence list, so changes to that list do not reach this
	 * one.
	 */
	public Line copy() {
		return new Line(this);
	}
}
