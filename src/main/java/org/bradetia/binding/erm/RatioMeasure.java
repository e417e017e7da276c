package org.bradetia.binding.erm;

import java.io.Serializable;

/**
 * A ratio, e.g. the progress or executability of an activity (0.0 to 1.0).
 */
public final class RatioMeasure implements Comparable<RatioMeasure>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final double value;

	private RatioMeasure(double value)
	{
		this.value = value;
	}

	/**
	 * @param value the ratio
	 * @return the measure of that ratio
	 */
	public static RatioMeasure valueOf(double value)
	{
		return new RatioMeasure(value);
	}

	@Override
	public int compareTo(RatioMeasure other)
	{
		return Double.compare(value, other.value);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Double.compare rather than ==, so NaN equals itself and 0.0 differs from -0.0, keeping
		// equals consistent with compareTo and hashCode.
		return obj instanceof RatioMeasure && Double.compare(value, ((RatioMeasure) obj).value) == 0;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(value);
	}

	@Override
	public String toString()
	{
		return Double.toString(value);
	}
}
