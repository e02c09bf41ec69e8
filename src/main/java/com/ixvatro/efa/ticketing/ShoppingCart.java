package com.ixvatro.efa.ticketing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Items chosen for purchase. */
public class ShoppingCart {

	/** What the cart shows of an item. */
	public interface ShoppingCartItem {
		String getTitle();

		String getDescription(Context context);

		float getPrice();

		String getFormattedPrice();
	}

	private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

	public List<ShoppingCartItem> getItems() {
		return items;
	}
}
