/*
 * Java handle for a native object whose only exposed property is Category, read and written
 * through native getters and setters on the object named by refnum. Construction and Seq
 * registration follow the same pattern as the other handles, and equals and hashCode depend on
 * Category alone.
 */
package minerel;

import go.Seq;

import java.util.Arrays;

public final class MatcherCategory implements Seq.Proxy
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

	MatcherCategory(int refnum)
	{
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public MatcherCategory()
	{
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof MatcherCategory))
			return false;
		MatcherCategory that = (MatcherCategory) o;
		String thisCategory = this.getCategory();
		String thatCategory = that.getCategory();
		// Null on both sides counts as equal; null on only one side does not.
		if (thisCategory == null) {
			if (thatCategory != null)
				return false;
		}
		else if (!thisCategory.equals(thatCategory))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {getCategory(), });
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("MatcherCategory").append("{");
		b.append("Category:").append(getCategory()).append(",");
		return b.append("}").toString();
	}

	public final native void setCategory(String v);

	public final native String getCategory();

}
