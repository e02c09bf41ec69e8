package com.ixvatro.efa.basic;

import java.io.Serializable;

/** How a leg that needs booking is booked. */
public class BookingInfo implements Serializable {
	public String phone;
	public String url;
	public String text;
}
