package com.ixvatro.efa.ticketing;

import android.content.Context;

/** Items chosen for purchase; what the cart shows of one. */
public class ShoppingCart {

	/** What the cart shows of an item. */
	public interface ShoppingCartItem {
		String getTitle();

		String getDescription(Context context);

		float getPrice();

		String getFormattedPrice();
	}
}
