package com.galvirix.tizi;

import java.util.ArrayList;
import java.util.List;

public class Utils
{
	/**
	 * Boxes an int array into a new list, e.g. for contains() and indexOf() on PIDs.
	 */
	public static List<Integer> asList(int[] values)
	{
		List<Integer> list = new ArrayList<Integer>(values.length);
		for (int value : values)
			list.add(value);
		return list;
	}
}
