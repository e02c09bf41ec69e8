package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;

import java.io.Serializable;

/** An option of a ticket (for example a class or a bike add-on), ordered by its order value. */
public class TicketOption implements Serializable {
	public Ticket ticket;
	public String type;
	public String name;
	private Integer order = 0;

	public TicketOption(String type, int order) {
		this.type = type;
		this.order = order;
	}

	/** A copy of other that belongs to the given ticket. */
	public TicketOption(TicketOption other, Ticket ticket) {
		this.ticket = ticket;
		this.type = other.type;
		this.name = other.name;
		this.order = other.order;
	}

	public Integer getOrder() {
		return order;
	}
}
