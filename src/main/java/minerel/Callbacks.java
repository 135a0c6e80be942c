/*
 * Java handle for a native object that exposes no properties; constructors either create or adopt
 * a refnum and register it with Seq. With nothing to compare, equals returns true for any two
 * Callbacks and hashCode hashes an empty array, so every instance shares one hash code.
 */
package minerel;

import go.Seq;

import java.util.Arrays;

public final class Callbacks implements Seq.Proxy
{
	private final int refnum;

	static
	{
		Minerel.touch();
	}

	@Override
	public final int incRefnum()
	{
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	Callbacks(int refnum)
	{
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public Callbacks()
	{
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof Callbacks))
			return false;
		Callbacks that = (Callbacks) o;
		return true;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("Callbacks").append("{");
		return b.append("}").toString();
	}

}
