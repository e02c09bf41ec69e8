package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/** Backend-specific data of a ticket. */
public class TicketExtension implements Serializable {
	public String data;
}
