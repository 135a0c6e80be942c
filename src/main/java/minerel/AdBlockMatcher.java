/*
 * Java handle for a matcher object that lives in native code and is known here only by the integer
 * refnum, so every rule, phrase, block-page, build and file call is a native method acting on that
 * object. The public constructor asks native code for a new object, and the package-private one
 * adopts a refnum handed over from native code; both register the handle with Seq. equals,
 * hashCode and toString read RulesCnt and BlockPageContent across the native boundary, so two
 * separate handles with equal values compare equal.
 */
package minerel;

import go.Seq;

import java.util.Arrays;

public final class AdBlockMatcher implements Seq.Proxy
{
	private final int refnum;

	/**
	 * Loading this class first runs Minerel's initialization, so native setup is done before any
	 * instance exists.
	 */
	static
	{
		Minerel.touch();
	}

	@Override
	public final int incRefnum()
	{
		// Bumps Seq's count for refnum before returning it, so the native object stays referenced
		// while the number is passed along.
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	AdBlockMatcher(int refnum)
	{
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public AdBlockMatcher()
	{
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof AdBlockMatcher))
			return false;
		AdBlockMatcher that = (AdBlockMatcher) o;
		if (this.getRulesCnt() != that.getRulesCnt())
			return false;
		String thisBlockPageContent = this.getBlockPageContent();
		String thatBlockPageContent = that.getBlockPageContent();
		if (thisBlockPageContent == null) {
			if (thatBlockPageContent != null)
				return false;
		}
		else if (!thisBlockPageContent.equals(thatBlockPageContent))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {getRulesCnt(), getBlockPageContent(), });
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("AdBlockMatcher").append("{");
		b.append("RulesCnt:").append(getRulesCnt()).append(",");
		// Each field is followed by a comma, giving e.g.
		// "AdBlockMatcher{RulesCnt:3,BlockPageContent:null,}".
		b.append("BlockPageContent:").append(getBlockPageContent()).append(",");
		return b.append("}").toString();
	}

	public final native void setRulesCnt(long v);

	public final native long getRulesCnt();

	public native void addRule(String p0, String p1, boolean p2);

	public native long phrasesCount();

	public native long rulesCount();

	public native boolean isContentSmallEnoughToFilter(long p0);

	public native void parseRulesZipArchive(String p0);

	public native boolean testContentTypeIsFiltrable(String p0);

	public native void disaleBypass();

	public native void enableBypass();

	public native void addBlockedPhrase(String p0, String p1);

	public native String getBlockPage(String p0, String p1, String p2);

	public final native void setBlockPageContent(String v);

	public final native String getBlockPageContent();

	public native void build();

	public native void saveToFile(String p0);

}
